package org.galteza.pdf2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.MissingResourceException;

/**
 * An AnnotationStamp is a display element which can be used to represent physical "stamps"
 * on the page. The stamp graphics are loaded as resources by name.
 */

public final class AnnotationStamp extends PDFAnnotation {
    // Canvases already loaded, keyed on type and size
    private static final HashMap cache = new HashMap();

    private static String[] strings = {
        decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
    };

    AnnotationStamp() {
        super(strings[4]);
    }

    /**
     * Create a new AnnotationStamp
     * @param type the type of stamp to show
     * @param size the size of the stamp
     * @throws IllegalArgumentException if no stamp of that type exists
     */
    public AnnotationStamp(String type, float size) {
        this();
        PDFCanvas form = null;
        WeakReference ref = (WeakReference)cache.get(type+" "+size);
        if (ref != null) form = (PDFCanvas)ref.get();
        if (form == null) {
            try {
            	form = new PDFCanvas(type, size);
            } catch (MissingResourceException e) {
            	try {
            		form = new PDFCanvas(strings[2] + type, size);
		} catch (MissingResourceException e2) {
            		throw new IllegalArgumentException(e.toString());
	    	}
            }
            form.flush();
            synchronized (cache) {
                ref = (WeakReference)cache.get(type+" "+size);
                if (ref == null || ref.get() == null) {
                    cache.put(type+" "+size, new WeakReference(form));
                }
            }
        }
        if (form.getProperties().containsKey(strings[3])) {
            put(strings[1], new PDFName((String)form.getProperties().get(strings[3])));
        } else {
            put(strings[1], new PDFName(type.substring( type.lastIndexOf("") + 1)));
        }

        getOrCreateDictionary(strings[0]).put("", form);
    }


    /**
     * Create a stamp with the given type, drawn with the given canvas.
     * @param type the stamp
     * @param form the form to show
     */
    public AnnotationStamp(String type, PDFCanvas form) {
        this();
        put(strings[1], new PDFName(type));
        getOrCreateDictionary(strings[0]).put("", form);
    }

    /**
     * Get the type of stamp
     * @return the type
     */
    public String getType() {
        return containsKey(strings[1]) ? getName(strings[1]).getValue() : strings[5];
    }

    /**
     * Get the recommended width for the stamp.
     * @return the width
     */
    public float getRecommendedWidth() {
    	return ((PDFCanvas)getDictionary(strings[0]).get("")).getWidth();
    }

    /**
     * Get the recommended height for the stamp.
     * @return the height
     */
    public float getRecommendedHeight() {
    	return ((PDFCanvas)getDictionary(strings[0]).get("")).getHeight();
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
                case 0: response[i] ^= 0x3a; break;
                case 1: response[i] ^= 0x0a; break;
                case 2: response[i] ^= 0x5e; break;
                case 3: response[i] ^= 0x63; break;
                case 4: response[i] ^= 0x10; break;
                }
        }
        return new String(response).intern();
    }
}
