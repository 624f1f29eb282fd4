/*
 * Holds the position of one laid-out text box and the line it sits on. A wrapper built from a
 * LayoutBox.Box copies the box's values on the first getter or moveBy call and then drops the box,
 * so later reads and shifts work on the copied fields. moveBy shifts the box and renumbers its
 * line. union merges two wrappers into one bounding box when they share a line number.
 */
package org.galteza.report;

import org.galteza.pdf2.LayoutBox;

final class LayoutBoxWrapper {

    /**
     * Every value starts at zero; union fills such a wrapper in directly.
     */
    public LayoutBoxWrapper() {
    }

    public LayoutBoxWrapper(LayoutBox.Box box) {
        this.box = box;
    }

    public String toString() {
        return labels[4] + getLeft() + labels[6] + getTop() + labels[1] + getRight() + labels[5] + getBottom() + labels[3] + lineTop + labels[2] + lineBottom + labels[0] + lineNumber + "";
    }

    // Copy the values out of the box and release it
    private void loadFromBox() {
        // Setting box to null at the end marks the values as loaded, so each wrapper copies from
        // its box only once.
        left = box.getLeft();
        right = box.getRight();
        top = box.getTop();
        bottom = box.getBottom();
        lineTop = box.getLineTop();
        lineBottom = box.getLineBottom();
        lineNumber = box.getLineNumber();
        box = null;
    }

    public float getLeft() {
        if (box != null) {
            loadFromBox();
        }
        return left;
    }

    public float getRight() {
        if (box != null) {
            loadFromBox();
        }
        return right;
    }

    public float getTop() {
        if (box != null) {
            loadFromBox();
        }
        return top;
    }

    public float getBottom() {
        if (box != null) {
            loadFromBox();
        }
        return bottom;
    }

    public float getWidth() {
        if (box != null) {
            loadFromBox();
        }
        // Width is right - left and height is top - bottom; union likewise treats top as the
        // larger value and bottom as the smaller.
        return right - left;
    }

    public float getHeight() {
        if (box != null) {
            loadFromBox();
        }
        return top - bottom;
    }

    public float getLineNumber() {
        if (box != null) {
            loadFromBox();
        }
        return lineNumber;
    }

    public void moveBy(float dx, float dy, int lines) {
        // Loading first makes the shift apply to the box's real values rather than to zeros.
        if (box != null) {
            loadFromBox();
        }
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
        lineTop += dy;
        lineBottom += dy;
        lineNumber -= lines;
    }

    public static LayoutBoxWrapper union(LayoutBoxWrapper w1, LayoutBoxWrapper w2) {
        // Both wrappers are loaded before use. w1 may be null, in which case w2 is returned as it
        // is.
        if (w1 != null && w1.box != null) {
            w1.loadFromBox();
        }
        if (w2.box != null) {
            w2.loadFromBox();
        }
        if (w1 == null) {
            return w2;
        }
        // Boxes on the same line give their bounding box, with the line extents taken from w2. For
        // example, (left 0, bottom 0, right 5, top 10) and (4, 2, 9, 12) give (0, 0, 9, 12).
        if (w2.lineNumber == w1.lineNumber) {
            LayoutBoxWrapper result = new LayoutBoxWrapper();
            result.left = (w1.left < w2.left) ? w1.left : w2.left;
            result.bottom = (w1.bottom < w2.bottom) ? w1.bottom : w2.bottom;
            result.right = (w1.right > w2.right) ? w1.right : w2.right;
            result.top = (w1.top > w2.top) ? w1.top : w2.top;
            result.lineTop = w2.lineTop;
            result.lineBottom = w2.lineBottom;
            result.lineNumber = w1.lineNumber;
            return result;
        } else {
            // Boxes on different lines can't be joined
            return null;
        }
    }
    private LayoutBox.Box box;
    private float left, top, right, bottom, lineTop, lineBottom;
    private int lineNumber;
    private static String[] labels = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };
    /**
     * Only one-character strings are changed here, XORed with one fixed key.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x44;
        }
        return chars;
    }
    /**
     * Each char is XORed with a key chosen by its index modulo 5, and the result is interned.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            int key;
            switch (i%5) {
                case 0 : key = 0x6e; break;
                case 1 : key = 0x1f; break;
                case 2 : key = 0x2e; break;
                case 3 : key = 0x15; break;
                default: key = 0x44;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
