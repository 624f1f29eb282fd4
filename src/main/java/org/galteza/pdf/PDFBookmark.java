package org.galteza.pdf;

import java.awt.Color;
import java.util.List;

public class PDFBookmark extends PDFWrapper {

    private final org.galteza.pdf2.PDFBookmark bookmark;

    // Masked string constants, decoded when the class is loaded
    private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    Object unwrap() {
        return bookmark;
    }

    PDFBookmark(org.galteza.pdf2.PDFBookmark bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * Construct a Bookmark with the specified name and
     * {@link PDFAction}. A typical bookmark looks like this:
     * <code><pre>PDFBookmark b = 
     *  new PDFBookmark("See Herring",PDFAction.goTo(herringPage));</pre></code>
     */
    public PDFBookmark(String name, PDFAction action) {
        this(name,action,false);
    }

    public PDFBookmark(String name, PDFAction action, boolean open) {
        bookmark = new org.galteza.pdf2.PDFBookmark(name, action==null ? null : action.action, open);
    }

    public List getBookmarks() {
        return new WrappedList(bookmark.getBookmarks());
    }

    /**
     * @param color the color of the text, or null for default.
     */
    public void setColor(Color color) {
        bookmark.setColor(color);
    }

    /**
     * @param bold whether or not the text is rendered <b>bold</b> 
     * @param italic whether or not the text is rendered <i>italicized</i>
     */
    public void setStyle(boolean bold, boolean italic) {
        bookmark.setStyle(bold,italic);
    }

    public void setAction(PDFAction action) {
        bookmark.setAction(action==null ? null : action.action);
    }
    public PDFAction getAction() {
        return (PDFAction)PDFWrapper.wrap(bookmark.getAction());
    }

    public void setName(String name) {
        bookmark.setName(name);
    }
    public String getName() {
        return bookmark.getName();
    }

    public String toString() {
        String ret = strings[0] + getName() + "";
        if (getAction() != null) {
            ret += strings[2] + getAction() + "";
        }
        ret += strings[1];
        return ret;
    }

    // Flips the first character of a single-character string before decoding
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x50;
        }
        return cs;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 80;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
