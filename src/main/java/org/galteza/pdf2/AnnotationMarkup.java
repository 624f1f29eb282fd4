package org.galteza.pdf2;

import java.awt.Color;

/**
 * Common superclass for markup annotations in PDF.
 * <p>
 * The subtype passed to the constructor must be one of the supported markup types,
 * otherwise an IllegalArgumentException is thrown.
 */

public class AnnotationMarkup extends PDFAnnotation {
    private static String[] strings = {
        decode(toChars("")), 
        decode(toChars("")), 
    	decode(toChars("")),
	decode(toChars("")),
 	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars(""))
    };

    public AnnotationMarkup(String subtype) {
        super(subtype);
        setColor(Color.yellow);
        setFlag(4, true);
        setFlag(5, true);
	String intern = (subtype == null) ? null : subtype.intern();
	if (intern != strings[0] && intern != strings[4] && intern != strings[3] && intern != strings[1]) {
		throw new IllegalArgumentException(strings[2]);
	}
    }

    /** Returns the markup type of this annotation. */
    public String getType() {
    	return getName(strings[7]).getValue();
    }
    /**
     * Control the actual area marked up by the annotation.
     * Each corner defines a point on the "text box", with xN and yN being
     * its coordinates in the PDF page.
     * @param x1 x coordinate of first corner
     * @param y1 y coordinate of first corner
     * @param x2 x coordinate of second corner
     * @param y2 y coordinate of second corner
     * @param x3 x coordinate of third corner
     * @param y3 y coordinate of third corner
     * @param x4 x coordinate of fourth corner
     * @param y4 y coordinate of fourth corner
     */
    public void setCorners(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        PDFArray array = new PDFArray(8);
        array.add(new PDFNumber(x4));
        array.add(new PDFNumber(y4));
        array.add(new PDFNumber(x3));
        array.add(new PDFNumber(y3));
        array.add(new PDFNumber(x1));
        array.add(new PDFNumber(y1));
        array.add(new PDFNumber(x2));
        array.add(new PDFNumber(y2));
        put(strings[6], array);
        super.setRectangle(x1, y1, x3, y3);
    }
    /**
     * Retrieve the corners of the area marked up by the annotation.
     */
    public float[] getCorners() {
        PDFArray array = getArray(strings[6]);
        float[] floats = new float[8];
        for (int i=0;i<8;i++) {
            floats[i] = array.get(i).floatValue();
        }
        return floats;
    }
    /**
     * Set the colour of the highlighted area
     */
    public void setColor(Color color) {
        super.setColor(color);
        remove(strings[5]);
    }

    // XOR-decodes a constant string
    private static char[] toChars(String value) {
        char[] c = value.toCharArray();
	if (c.length == 1) c[0] ^= 0x56;
        return c;
    }
    private static String decode(char[] response) {
	for (int i=0,max=response.length;i<max;i++) {
		switch (i % 5) {
		case 0: response[i] ^= 0x36; break;
		case 1: response[i] ^= 0x59; break;
		case 2: response[i] ^= 0x22; break;
		case 3: response[i] ^= 0x42; break;
		case 4: response[i] ^= 0x56; break;
		}
	}
	return new String(response).intern();
    }
}
