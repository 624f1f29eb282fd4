package org.galteza.pdf2;

import java.util.List;
import java.util.StringTokenizer;

/**
 * A form field holding a text value, which the user can type into.
 */
public final class FormText extends FormElement {

    /** No type flags set. */
    public static final int TYPE_NORMAL = 0x0000;
    /**
     * Multi-line text. Line breaks can be given using the ASCII LineFeed character ('\n')
     * when using {@link #setValue(String) setValue()}.
     */
    public static final int TYPE_MULTILINE = 0x1000;
    /** Input is obfuscated, for use in typing passwords */
    public static final int TYPE_PASSWORD = 0x2000;
    /** Text is a file selection. */
    public static final int TYPE_FILESELECT = 0x4000;

    private static String[] strings = {
        decodeChars(decode("")), decodeChars(decode("")),
        decodeChars(decode("")), decodeChars(decode("")),
        decodeChars(decode("")), decodeChars(decode("")), decodeChars(decode("")),
        decodeChars(decode("")), decodeChars(decode("")),
        decodeChars(decode("")), decodeChars(decode("")),
        decodeChars(decode("")), decodeChars(decode("")),
        decodeChars(decode("")), decodeChars(decode("")), decodeChars(decode("")),
        decodeChars(decode("")), decodeChars(decode(""))
    };

    {
        put(strings[16], new PDFName(strings[15]));
        setFlag(23, true);
    }

    /**
     * Create a new FormText - it will initially have no annotations.
     */
    public FormText() {
    }

    /**
     * Create a new FormText with a text field occupying the specified area on the specified page
     * @param page the page to show the field on
     * @param x1 the first x coordinate of the field's rectangle
     * @param y1 the first y coordinate of the field's rectangle
     * @param x2 the second x coordinate of the field's rectangle
     * @param y2 the second y coordinate of the field's rectangle
     */
    public FormText(PDFPage page, float x1, float y1, float x2, float y2) {
        addAnnotation(page, x1, y1, x2, y2);
    }

    public WidgetAnnotation addAnnotation(PDFPage page, float x1, float y1, float x2, float y2) {
        WidgetAnnotation widget = new WidgetAnnotation();
        widget.attachField(this);
        widget.setRectangle(x1, y1, x2, y2);
        widget.setPage(page);
        getAnnotations().add(widget);
        return widget;
    }

    /**
     * Set the type of a field. The field type is a bitwise combination of the other <code>TYPE_</code> constants.
     * @throws IllegalStateException if the type is not {@link #TYPE_NORMAL} and the field has combs.
     */
    public void setType(int ft) {
        if (ft != TYPE_NORMAL && getNumberOfCombs() > 0)
            throw new IllegalStateException(strings[12]);
        put(strings[10], new PDFNumber((getNumber(strings[10]).intValue() & ~0x7000) | ft));
    }

    /** Return the field type. The field type is a bitwise combination of the <code>TYPE_</code> constants */
    public int getType() {
        return (getNumber(strings[10]).intValue() & 0x7000);
    }

    /**
     * Store a text value under the given key. If the value is empty or null, the key is removed.
     * @param val the new value. Unless TYPE_MULTILINE, the String must not contain line breaks.
     * @throws IllegalStateException If the field is of type TYPE_PASSWORD.
     * @throws IllegalArgumentException If val contains line breaks and TYPE_MULTILINE is not set,
     * or if val is longer than the maximum length.
     */
    private void storeValue(String key, String val) {
        if (val == null || val.length() == 0) {
            remove(key);
        } else {
            if (getType() == TYPE_PASSWORD)
                throw new IllegalStateException(strings[4]);
            if (val.indexOf('\n') >= 0 && getType() != TYPE_MULTILINE)
                throw new IllegalArgumentException(strings[1]);
            String v = val.replace('\n','\r');
            if (getMaxLength() != 0 && v.length() > getMaxLength())
                throw new IllegalArgumentException(strings[2] + getMaxLength() + strings[3] + v.length());
            put(key, new PDFString(v, getEncoding()));
        }
    }
    
    public void setValue(String name) {
        storeValue("", name);
        setFieldValue(name);
    }

    /**
     * Set the default text. The value is the text as you would like it to
     * appear when the field is not being edited.
     * @param name the new value. Unless TYPE_MULTILINE, the String must not contain line breaks.
     * @throws IllegalArgumentException If the value contains line breaks and TYPE_MULTILINE is not set.
     */
    public void setDefaultValue(String name) {
        storeValue(strings[17], name);
    }    

    /** Retrieve the value of the field. This is the text as shown in the field when it is not being edited by the user. */
    public String getValue() {
        if (!containsKey(""))
            return null;
        return getString("").getText(getEncoding()).replace('\r','\n');
    }

    /** Retrieve the default text */
    public String getDefaultValue() {
        if (!containsKey(strings[17]))
            return null;
        return getString(strings[17]).getText(getEncoding()).replace('\r','\n');
    }
    
    /** Set whether the field is scrollable. */
    public void setScrollable(boolean b) {
        setFlag(24, !b);
    }
    
    /** Return whether the field is scrollable. */
    public boolean isScrollable() {
        return !getFlag(24);
    }
    
    /** 
     * Set the number of Comb lines. If set, the maximum length must already have been set and the type must be {@link #TYPE_NORMAL}.
     * The max length will then be set to the comb number. Pass 0 to remove the combs.
     * @see #setMaxLength
     * @see #setType
     */
    public void setNumberOfCombs(int combs) {
        if (combs < 0)
            throw new IllegalArgumentException(strings[8]);
        if (combs > 0) {
            if (getMaxLength() == 0 || getType() != TYPE_NORMAL)
                throw new IllegalStateException(strings[9]);
            setMaxLength(combs);
            setFlag(25, true);
        } else {
            setFlag(25, false);
            setMaxLength(0);
        }
    }

    /**
     * Return the number of Combs in the field, if comb formatting is enabled. 
     * @see #setNumberOfCombs 
     */
    public int getNumberOfCombs() {
        return (getFlag(25) ? getNumber(strings[11]).intValue() : 0);
    }

    /**
     * Set the maximum text length. Set this to 0 or less for no limit.
     * @throws IllegalStateException if the field has combs.
     * @see #setNumberOfCombs
     */
    public void setMaxLength(int len) {
        if (getNumberOfCombs() > 0)
            throw new IllegalStateException(strings[13]);
        if (len > 0)
            put(strings[11], new PDFNumber(len));
        else
            remove(strings[11]);
    }

    /** Return the maximum text length. */
     public int getMaxLength() {
        PDFNumber len = getNumber(strings[11]);
        return (len==null || getFlag(25)) ? 0 : len.intValue();
     }
     
     boolean usesRichText() {
        return false;
     }
     
     private String getRichTextValue() {
        if (!containsKey(strings[14]))
            return null;
        return getString(strings[14]).getText(getEncoding()).replace('\r','\n');
     }

    PDFArray getAppearanceArray() {
        return getArray(strings[0]);
    }

    void updateAppearance(FormContext fc) {
        super.updateAppearance(fc);
        if (usesRichText())
            put(strings[0], new PDFArray(2));
        List annots = getAnnotations();
        for (int i=0;i<annots.size();i++) {
            WidgetAnnotation wa = (WidgetAnnotation)annots.get(i);
            float[] bbox = wa.getContentBounds();
            PDFCanvas canvas = wa.createAppearance("", null);
            PDFStyle fs = new PDFStyle(wa.getTextStyle());
            if (fs.getFont() instanceof StandardFont)
                fs.setTextLineSpacing(0.9625f);
            drawText(canvas, fs, bbox, 
                usesRichText() ? getRichTextValue() : getValue(),
                wa.getBackgroundStyle().getFillColor() != null || wa.getBackgroundStyle().getLineColor() != null
            );
            canvas.flush();
        }
    }

    private void drawText(PDFCanvas canvas, PDFStyle fs, float[] bbox, String val, boolean clip) {
        float width = bbox[2] - bbox[0];
        float height = bbox[3] - bbox[1];
        if (val!=null) {
            // A font size of 0 means the size is chosen to fit the field
            if (fs.getFontSize() == 0 && !usesRichText()) {
                if (getType()==TYPE_MULTILINE) { // Do a two-pass adjust on font-size
                    fs.setFont(fs.getFont(), 1);
                    LayoutBox box = new LayoutBox(width / height);
                    StringTokenizer st = new StringTokenizer(val, strings[7], true);
                    while (st.hasMoreTokens()) {
                        String p = st.nextToken();
                        if (p.equals("\r") || p.equals("\n")) {
                            box.addLineBreak(fs);
                        } else {
                            box.addText(p.toCharArray(), 0, p.length(), fs, null);
                        }
                    }
                    box.flush();
                    float fontSize = (height - 1f) / (box.getHeight() + 0.75f);
                    if (fontSize > 12f) fontSize = 12f;
                    if (fontSize < 4f) fontSize = 4f;
                    fs.setFont(fs.getFont(), fontSize);
                } else {
                    fs.setFont(fs.getFont(), height * 0.865f);
                    float len = fs.getTextLength(val);
                    if (len > width) {
                        fs.setFont(fs.getFont(), fs.getFontSize() * (width/len));
                    }
                }
            }
            canvas.writeObject(PDFObject.fromString(strings[6]));
            if (clip) { 
                canvas.save();
                canvas.clipRectangle(bbox[0], bbox[1], bbox[2], bbox[3]);
            }
            canvas.setStyle(fs);
            if (getNumberOfCombs() == 0) {
                LayoutBox box = new LayoutBox(width);
                if (usesRichText() && PDF.libraryAvailable) {
                    new XmlContentParser.RichTextHandler().parseString(val, box, fs, getAppearanceArray());
                } else {
                    if (getType() == TYPE_MULTILINE) {
                        StringTokenizer st = new StringTokenizer(val, strings[7], true);
                        while (st.hasMoreTokens()) {
                            String p = st.nextToken();
                            if (p.equals("\r") || p.equals("\n")) {
                                box.addLineBreak(fs);
                            } else {
                                box.addText(p.toCharArray(), 0, p.length(), fs, null);
                            }
                        }
                    } else {
                        box.addTextNoBreak(val.toCharArray(), 0, val.length(), fs, null);
                    }
                }
                box.flush();
                float top = bbox[3];
                if (getType() == TYPE_MULTILINE)
                    top -= fs.getFontSize() / 3f;
                else 
                    top -= (height - box.getHeight()) / 2f;
                canvas.drawLayoutBox(box, (fs.getTextAlign() == 2) ? 0 : bbox[0] * 2, top - 1f);
            } else {
                for (int i=0;i<Math.min(getNumberOfCombs(), val.length());i++) {
                    char[] ch = val.toCharArray();
                    LayoutBox box = new LayoutBox(width / getNumberOfCombs());
                    fs.setTextAlign(4);
                    box.addTextNoBreak(ch, i, 1, fs, null);
                    box.flush();
                    float top = bbox[3] - (height - box.getHeight()) / 2f;
                    canvas.drawLayoutBox(box, bbox[0] + i * (width / getNumberOfCombs()), top - 2f);
                }
            }
            if (clip)
                canvas.restore();
            canvas.writeObject(PDFObject.fromString(strings[5]));
        }
    }
     
    private static char[] decode(String oldchar) {
        char[] newchar = oldchar.toCharArray();
        if (newchar.length == 1)
            newchar[0] ^= 9;
        return newchar;
    }
    
    private static String decodeChars(char[] in) {
        char[] out = in;
        for (int i=0,len=out.length;i<len;i++) {
            switch (i%5) {
                case 0: out[i] ^= 41; break;
                case 1: out[i] ^= 62; break;
                case 2: out[i] ^= 27; break;
                case 3: out[i] ^= 22; break;
                default: out[i] ^= 9; break;
            }
        }
        return new String(out).intern();
    }
}
