package org.galteza.pdf2;

import java.awt.Color;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A Note is a flag icon which displays text in an associated popup on the page.
 */
public final class AnnotationNote extends PDFAnnotation {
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
 	decode(toChars("")),
  	decode(toChars(""))
    };

    /**
     * Create a new AnnotationNote
     */ 
    public AnnotationNote() {
        super(strings[23]);
        setType(strings[22], Color.yellow);
        setFlag(4, true);
        setFlag(5, true);
    }

    /**
     * Set the type of symbol displayed
     * @param type the symbol
     * @param color the colour of the symbol
     */
    public void setType(String type, Color color) {
        put(strings[6], new PDFName(type));
        put(strings[4], new PDFArray(color));
        ResourceBundle rb;
        try {
            rb = ResourceBundle.getBundle(strings[7] + type);
            PDFCanvas canvas = new PDFCanvas(Float.parseFloat(rb.getString(strings[2])),
                                             Float.parseFloat(rb.getString(strings[5])));
            PDFStyle style = new PDFStyle();
            style.setFillColor(color);
            canvas.setStyle(style);
            canvas.applyStyle();
            canvas.writeObject(PDFObject.fromString(rb.getString(strings[3])));
            getOrCreateDictionary(strings[1]).put("", canvas);
            PopupAnnotation popup = new PopupAnnotation(this);
            put(strings[0], popup);
        } catch (MissingResourceException e) {
        }
    }

    /**
     * Retrieve the type of symbol displayed
     * @return the type
     */
    public String getType() {
        return getName(strings[6]).getValue();
    }

    /** @inheriteddoc */
    public void setRectangle(float left, float top, float right, float bottom) {
        if (right < left) { float v=left; left=right; right=v; }
        if (bottom < top) { float v=top; top=bottom; bottom=v; }
	if (containsKey(strings[0])) {
	PopupAnnotation pn = (PopupAnnotation)getDictionary(strings[0]);
	pn.setRectangle(left, top, right, bottom);
	PDFArray llUr = getDictionary(strings[1])
	.get("").asDictionary().getArray(strings[21]);
	super.setRectangle(left, top, left+llUr.get(2).floatValue(), top+llUr.get(3).floatValue());
        } else {
        	super.setRectangle(left, top, right, bottom);
        }
    }

    /** @inheriteddoc */
    public float[] getRectangle() {
        if (containsKey(strings[0])) {
            return ((PopupAnnotation)getDictionary(strings[0])).getRectangle();
        }
        return super.getRectangle();
    }

    /**
     * Set whether this note is initially opened
     * @param isOpen the new open value
     */
    public void setOpen(boolean isOpen) {
        PdfBoolean bog = isOpen ? PdfBoolean.TRUE : PdfBoolean.FALSE;
        put(strings[8], bog);
        if (containsKey(strings[0])) {
            getDictionary(strings[0]).put(strings[8], bog);
        }
    }

    /**
     * Returns the open setting for this annotation
     * @return a boolean representing the opened state
     */
    public boolean isOpen() {
        return containsKey(strings[8]) ? getBoolean(strings[8]).getValue() : false;
    }


    /**
     * Set the status of the note.
     * @param value the new status, which must be one of the supported values
     */
    public void setStatus(String value) {
        if (value == null) throw new IllegalArgumentException(strings[13]);
        value = value.intern();
        if (value != strings[12] &&
            value != strings[11] &&
            value != strings[10] &&
            value != strings[14] &&
            value != strings[19] && 
		value != strings[16] &&
            value != strings[15]) { 
		throw new IllegalArgumentException(strings[18]);
	}
        if (!value.equals(getStatus())) {
            touch();
            put(strings[17], new PDFName(value));
            put(strings[20], new PDFName(value == strings[11] ||
				       value == strings[10] ? strings[11] : strings[9]));
        }
    }

    /**
     * Get the status of the note, or null if no status is set.
     */
    public String getStatus() {

        String status = null;
        if (containsKey(strings[20])) {
            String state = getString(strings[20]).getText(TextEncoding.DEFAULT);
            status = containsKey(strings[17]) ?
                getString(strings[17]).getText(TextEncoding.DEFAULT) :
                state.equals(strings[11]) ?
                strings[10] : strings[12];
        }
        return status;
    }

    // XOR-decodes a constant string
    private static char[] toChars(String value) {
        char[] c = value.toCharArray();
        if (c.length == 1) c[0] ^= 0x28;
        return c;
    }
    private static String decode(char[] response) {
        for (int i=0,max=response.length;i<max;i++) {
                switch (i % 5) {
                case 0: response[i] ^= 0x0f; break;
                case 1: response[i] ^= 0x25; break;
                case 2: response[i] ^= 0x33; break;
                case 3: response[i] ^= 0x33; break;
                case 4: response[i] ^= 0x28; break;
                }
        }
        return new String(response).intern();
    }

}
