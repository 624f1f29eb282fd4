package org.galteza.pdf2;

import java.awt.Color;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An AnnotationFile is an icon representing a file attached to the page.
 */

public final class AnnotationFile extends PDFAnnotation {

    private static String[] strings = {
        decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
    };

    /**
     * Create a new AnnotationFile
     */
    public AnnotationFile() {
        super(strings[3]);
        setPrintable(false);
    }

    /**
     * Set the type of icon to display. The icon is loaded from a resource
     * bundle named after the type.
     * @param typeName the name of the icon type to display
     * @param color The colour of the icon.
     * @throws IllegalArgumentException if no icon of that type exists
     */
    public void setType(String typeName, Color color) {
        ResourceBundle rb;
        PDFCanvas canvas;
        try {
            rb = ResourceBundle.getBundle(strings[4] + typeName);
            canvas = new PDFCanvas(Float.parseFloat(rb.getString(strings[8])),
                                   Float.parseFloat(rb.getString(strings[9])));
            PDFStyle style = new PDFStyle();
            style.setFillColor(color);
            canvas.setStyle(style);
            canvas.applyStyle();
            canvas.writeObject(PDFObject.fromString(rb.getString(strings[6])));

            getOrCreateDictionary(strings[7]).put("", canvas);
            put(strings[5], new PDFName(typeName));
            put("", new PDFArray(color));
        } catch (MissingResourceException e) {
            throw new IllegalArgumentException(""+typeName+strings[10]);
        }
    }

    /**
     * Set the file to display for this annotation
     * @param file the file to display
     */
    public void setFile(EmbeddedFile file) {
        put(strings[0], file);
        put(strings[2], new PDFString(file.getName(), TextEncoding.DEFAULT));
        setType(strings[1], Color.red);
    }

    /**
     * Get the file to display for this annotation
     * @return the file to display
     */
    public EmbeddedFile getFile() {
        return (EmbeddedFile)getDictionary(strings[0]);
    }

    // XOR-decodes a constant string
    private static char[] toChars(String value) {
        char[] c = value.toCharArray();
        if (c.length == 1) c[0] ^= 0x10;
        return c;
    }
    private static String decode(char[] response) {
        for (int i=0,max=response.length;i<max;i++) {
                switch (i % 5) {
                case 0: response[i] ^= 0x48; break;
                case 1: response[i] ^= 0x0d; break;
                case 2: response[i] ^= 0x6f; break;
                case 3: response[i] ^= 0x2a; break;
                case 4: response[i] ^= 0x10; break;
                }
        }
        return new String(response).intern();
    }

}
