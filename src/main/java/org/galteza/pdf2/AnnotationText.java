package org.galteza.pdf2;

import java.awt.Color;

/**
 * An AnnotationText is used to place text directly on the page. The text is
 * laid out to fit the annotation's rectangle.
 */
public final class AnnotationText extends PDFAnnotation {
    private PDFStyle style;

    private static String[] strings = {
        decode(toChars("")),
	decode(toChars("")),
 	decode(toChars("")),
	decode(toChars("")) 
    };

    /**
     * Create a new AnnotationText with a 12pt standard font and black text.
     */
    public AnnotationText() {
        super(strings[0]);
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(10), 12);
        style.setFillColor(Color.black);
        setStyle(style);
    }

    /**
     * Set the text for this annotation.
     */
    public void setContents(String text) {
        super.setContents(text);
        remove(strings[1]);
    }

    /**
     * Set the style for this text annotation. A null style is ignored.
     */
     public void setStyle(PDFStyle setstyle) {
         if (setstyle != null) { 
             style = new PDFStyle(setstyle);
             style.setFont(Form.cachedFont(setstyle.getFont()), setstyle.getFontSize());
             remove(strings[1]);
        }
     }

    /**
     * Get the style for this text annotation
     */
    public PDFStyle getStyle() {
        if (style == null) {
            put(strings[2], getDictionary(strings[1]).get("").asDictionary().getDictionary(strings[3]));
            style = PDFStyle.readFromDictionary(this);
            remove(strings[2]);
        }
        return style;
    }

    /*
     * Called by the writer before the annotation is written: the styles are
     * stored and the appearance drawn.
     */
    void prerender(FormContext context) {
        super.prerender(context);
        drawAppearance(context);
    }

    /*
     * Builds the appearance from the contents and style if none exists yet.
     */
     void drawAppearance(FormContext context) {
        String text = getContents();
        float[] bbox = getRectangle();
        if (text == null || bbox == null) return;
        if (!containsKey(strings[1])) {
            PDFStyle.writeToDictionary(this, style);
            PDFCanvas content = new PDFCanvas(bbox[2]-bbox[0], bbox[3]-bbox[1], new PDFDictionary(), true);
            getOrCreateDictionary(strings[1]).put("", content);
            PDFStyle protostyle = new PDFStyle();
            protostyle.setFillColor(getColor());
            WidgetAnnotation.drawFormAppearance(content, false, false, protostyle, bbox, 0);

            LayoutBox box = new LayoutBox(content.getWidth());
            box.addText(text, getStyle(), null);
            content.drawLayoutBox(box, 0, content.getHeight());
        }
    }
    // XOR-decodes a constant string
    private static char[] toChars(String value) {
        char[] c = value.toCharArray();
        if (c.length == 1) c[0] ^= 0x0a;
        return c;
    }
    private static String decode(char[] response) {
        for (int i=0,max=response.length;i<max;i++) {
                switch (i % 5) {
                case 0: response[i] ^= 0x5e; break;
                case 1: response[i] ^= 0x59; break;
                case 2: response[i] ^= 0x1e; break;
                case 3: response[i] ^= 0x7f; break;
                case 4: response[i] ^= 0x0a; break;
                }
        }
        return new String(response).intern();
    }
}
