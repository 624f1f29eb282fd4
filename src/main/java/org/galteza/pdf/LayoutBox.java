package org.galteza.pdf;

import java.util.Locale;

/**
 * A rectangular region within a PDF Document which automatically formats text to the
 * available width. The LayoutBox does not have a specific height, although the
 * height of populated LayoutBoxes can be found using the {@link #getHeight()}
 * method.
 */

public class LayoutBox extends PDFWrapper {

    public static final int CLEAR_NONE  = 0;
    public static final int CLEAR_LEFT  = 1;
    public static final int CLEAR_RIGHT = 2;

    final org.galteza.pdf2.LayoutBox delegate;

    Object unwrap() {
        return delegate;
    }

    LayoutBox(org.galteza.pdf2.LayoutBox delegate) {
        this.delegate = delegate;
    }

    /**
     * Create a new LayoutBox with the specified width.
     */
    public LayoutBox(float width) {
        this.delegate = new org.galteza.pdf2.LayoutBox(width);
    }

    /**
     * Create a new LayoutBox with the specified width and language.
     */
    public LayoutBox(float width, Locale lang) {
        this.delegate = new org.galteza.pdf2.LayoutBox(width, lang);
    }

    /**
     * Set the default style of this object.
     */
    public void setStyle(PDFStyle style) {
        delegate.setStyle(style.delegate);
    }

    /**
     * Add a unit of text to this object. The text in the unit will always be
     * rendered in the same style.
     * @param word the actual text to add
     * @param style the style the word will be drawn with
     * @param language the locale for this item
     */
    public Text addText(String word, PDFStyle style, Locale language) {
        return (Text)wrap(delegate.addText(word, style.delegate, language));
    }

    /**
     * Add a unit of text to this object. The text in the unit will always be
     * rendered in the same style.
     * @param word the actual text to add
     * @param offset the index of the start character of where <code>text</code> begins
     * @param length the number of characters in <code>text</code>
     * @param style the style the run of text will be drawn with
     * @param language the locale for this item
     */
    public Text addText(char[] word, int offset, int length, PDFStyle style, Locale language) {
        return (Text)wrap(delegate.addText(word,offset,length,style.delegate,language));
    }

    /**
     * Add a text object that should be kept together across a linebreak
     * The text in the unit will always be
     * rendered in the same style.
     * @param word the actual text to add
     * @param style the style the word will be drawn with
     * @param language the locale for this item
     * @see #addText(String,PDFStyle,Locale)
     */
    public Text addTextNoBreak(String word, PDFStyle style, Locale language) {
        return (Text)wrap(delegate.addTextNoBreak(word, style.delegate, language));
    }

    /**
     * Add a text object that should be kept together across a linebreak
     * The text in the unit will always be
     * rendered in the same style.
     * @param word the actual text to add
     * @param offset the index of the start character of where <code>text</code> begins
     * @param length the number of characters in <code>text</code>
     * @param style the style the run of text will be drawn with
     * @param language the locale for this item
     * @see #addText(char[],int,int,PDFStyle,Locale)
     */
    public Text addTextNoBreak(char[] word, int offset, int length, PDFStyle style, Locale language) {
        return (Text)wrap(delegate.addTextNoBreak(word,offset,length,style.delegate,language));
    }

    /**
     * Force a linebreak, much like the &lt;br&gt; tag in HTML.
     * @param style the style of the newline
     */
    public void addLineBreak(PDFStyle style) {
        delegate.addLineBreak(style.delegate);
    }

    /**
     * Add a {@link Box} to the LayoutBox with the given width and height.
     * The Box contents can be configured at a later stage.
     */
    public Box addBoxInline(float width, float height, int clear) {
        return (Box)wrap(delegate.addBoxInline(width,height,clear));
    }

    /**
     * Add a full width {@link Box} to the LayoutBox with the given height.
     * The Box contents can be configured at a later stage.
     */
    public Box addBoxFullWidth(float height) {
        return (Box)wrap(delegate.addBoxFullWidth(height));
    }

    /**
     * Add a {@link Box} floating to the left of the LayoutBox with the given width and height.
     * The Box contents can be configured at a later stage.
     */
    public Box addBoxLeft(float width, float height, int clear) {
        return (Box)wrap(delegate.addBoxLeft(width,height,clear));
    }

    /**
     * Add a {@link Box} floating to the right side of the LayoutBox with the given width and height.
     * The Box contents can be configured at a later stage.
     */
    public Box addBoxRight(float width, float height, int clear) {
        return (Box)wrap(delegate.addBoxRight(width,height,clear));
    }

    /**
     * Add a tab, using the given list of tab positions.
     * @param tabs the tab positions
     * @return the horizontal position the tab was placed
     */
    public float addTab(float[] tabs) {
        return delegate.addTab(tabs);
    }

    /**
     * Return true if this text object is empty
     */
    public boolean isEmpty()  {
        return delegate.isEmpty();
    }

    /**
     * Return the height of this object.
     */
    public float getHeight() {
        return delegate.getHeight();
    }

    /**
     * Return true if this text object has been flushed.
     */
    public boolean isFlushed() {
        return delegate.isFlushed();
    }

    /**
     * Flush this LayoutBox.
     */
    public void flush() {
        delegate.flush();
    }

    /**
     * Get a list of Boxes in this LayoutBox.
     */
    public Box[] getBoxes() {
        org.galteza.pdf2.LayoutBox.Box[] def = delegate.getBoxes();
        Box[] ret = new Box[def.length];
        for (int i=0;i<ret.length;i++)
            ret[i] = (Box)wrap(def[i]);
        return ret;
    }

    /**
     * Return the default style of this LayoutBox.
     */
    public PDFStyle getStyle() {
        return (PDFStyle)wrap(delegate.getStyle());
    }

    /**
     * Split this LayoutBox at the given position, returning the split-off part.
     */
    public LayoutBox splitAt(float position) {
        return (LayoutBox)wrap(delegate.splitAt(position));
    }

    /**
     * Return the number of lines in the LayoutBox
     */
    public int getNumberOfLines() {
        return delegate.getNumberOfLines();
    }

    /**
     * A {@link LayoutBox} is composed of one or more Boxes,
     * being the individual chunks of text or floating images that
     * are laid out in the LayoutBox.
     */
    public static class Box extends PDFWrapper {

        final org.galteza.pdf2.LayoutBox.Box delegate;

        Box(org.galteza.pdf2.LayoutBox.Box delegate) {
            this.delegate = delegate;
        }

        Object unwrap() {
            return delegate;
        }

        /**
         * Return the line number this Box is placed in.
         */
        public final int getLineNumber() {
            return delegate.getLineNumber();
        }

        /**
         * Return the left-hand position of this Box.
         */
        public final float getLeft() {
            return delegate.getLeft();
        }

        /**
         * Return the right-hand position of this Box.
         */
        public final float getRight() {
            return delegate.getRight();
        }

        /**
         * Return the top side of this Box.
         */
        public final float getTop() {
            return delegate.getTop();
        }

        /**
         * Return the bottom side of this Box.
         */
        public final float getBottom() {
            return delegate.getBottom();
        }

        /**
         * Return the top of the line this Box is contained in.
         */
        public final float getLineTop() {
            return delegate.getLineTop();
        }

        /**
         * Return the bottom of the line this box is contained in.
         */
        public final float getLineBottom() {
            return delegate.getLineBottom();
        }

        private static String[] strings = {
            decode(toChars("")), 
            decode(toChars("")),  
            decode(toChars("")),  
            decode(toChars("")), 
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))         
        };

        public String toString() {
              return strings[1] + getLeft() + strings[5] + getRight() + strings[4] + getTop() + strings[6] + getBottom() + strings[3] + getLineTop() + strings[0] + getLineBottom() + strings[2] + getLineNumber();
        }

        /**
         * Set the image of this Box. See {@link org.galteza.pdf2.LayoutBox.Box#setImage}
         * for details
         */
        public void setImage(PDFImage image) {
            delegate.setImage(image.delegate);
        }

        /**
         * Return the image associated with this Box, if any
         */
        public PDFImage getImage() {
            return (PDFImage)wrap(delegate.getImage());
        }

        /*
         * String decoding helpers
         */
        private static char[] toChars(String s) {
            char[] c=s.toCharArray();
            if (c.length==1)
                c[0] ^= 125;
            return c;
        }
        private static String decode(char[] c) {
            for(int i=0,len=c.length;i<len;i++)
                c[i] ^= "<\030\005,}".charAt(i%5);
            return (new String(c)).intern();
        }
    }

    /**
     * A {@link Box} containing a run of text.
     */
    public static class Text extends Box {
        Text(org.galteza.pdf2.LayoutBox.Text delegate) {
           super(delegate);
        }
        public PDFStyle getStyle() {
            return (PDFStyle)wrap(((org.galteza.pdf2.LayoutBox.Text)delegate).getStyle());
        }
        /**
         * Get the text associated with this Text object. See the warnings under
         * {@link #setText} before calling this method.
         */
        public String getText() {
            return ((org.galteza.pdf2.LayoutBox.Text)delegate).getText();
        }
        /**
         * If this Text is the result of hyphenation, return the other text item
         */
        public Text getNextTwin() {
            return (Text)wrap(((org.galteza.pdf2.LayoutBox.Text)delegate).getNextTwin());
        }
        /**
         * Set the text associated with this Text item. This method
         * should be used with caution.
         */
        public void setText(String text) {
             ((org.galteza.pdf2.LayoutBox.Text)delegate).setText(text);
        }
    }
}
