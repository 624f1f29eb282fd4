package org.galteza.pdf2;

import java.awt.Color;

/**
 * An AnnotationLink is a link area on the page.
 * AnnotationLinks can specify a <a href="PDFAction.html">PDFAction</a>
 * which defines what happens when the link is clicked, and can have
 * a border drawn with a specific <a href="PDFStyle.html">PDFStyle</a>.
 * When an action is set and the link is on a page, the page's
 * <a href="OutputProfile.html">OutputProfile</a> has the feature
 * <code>Actions</code> enabled.
 */
public final class AnnotationLink extends PDFAnnotation {

    private LayoutBox.Box box;
    private float offsetX, offsetY;

    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
    };

    /**
     * Create a new AnnotationLink.
     */
    public AnnotationLink() {
        super(strings[1]);
        setStyle(null);
        setPrintable(false);
    }

    /**
     * Set the action performed by this link
     * @param action the new action (or null to remove one)
     */
    public void setAction(PDFAction action) {
        if (action == null) {
            remove("");
        } else {
            put("", action);
            if (getPage() != null) {
                OutputProfile profile = getPage().getOutputProfile();
                profile.addFeature(OutputProfile.Feature.Actions);
                action.addFeatures(profile);
            }
        }
    }

    /**
     * Get the action performed by this link, or null if no action
     * @return the current action
     */
    public PDFAction getAction() {
        return getAction("");
    }

    void setBox(LayoutBox.Box box, float top, float bottom) {
        this.box = box;
        this.offsetX = top;
        this.offsetY = bottom;
    }

    public float[] getRectangle() {
        if (box != null) {
            // Resolve the rectangle from the layout box it was placed in
            LayoutBox.Box b = box;
            box = null;
            setRectangle(offsetX + b.getLeft(), offsetY + b.getTop(), offsetX + b.getRight(), offsetY + b.getBottom());
        }
        return super.getRectangle();
    }

    /**
     * Set the style used to draw the border of this link.
     * @param style the new style, or null to remove the border
     */
    public void setStyle(PDFStyle style) {
        if (style != null && style.getLineColor() != null && PDFStyle.isColorPaint(style.getLineColor())) {
            PDFArray border = new PDFArray(4);
            border.add(new PDFNumber(0));
            border.add(new PDFNumber(0));
            border.add(new PDFNumber(style.getLineWeighting()));
            put(strings[3], border);
            if (style.getLineDashOn() != 0)
            {
            PDFArray dash = new PDFArray(2);
            dash.add(new PDFNumber(style.getLineDashOn()));
            dash.add(new PDFNumber(style.getLineDashOff()));
            border.add(dash);
            }
            put("", new PDFArray((Color)style.getLineColor()));
            
            PDFDictionary bs = new PDFDictionary(strings[3]);
            put(strings[2], bs);
            bs.put("", new PDFNumber(style.getLineWeighting()));
            if (style.getFormStyle() == 0) {
                put("", new PDFName(""));
            } else if (style.getFormStyle() == 3) {
                put("", new PDFName(""));
                bs.put("", new PDFName(""));
            } else if (style.getFormStyle() == 2) {
                bs.put("", new PDFName(""));
	    } else if (style.getFormStyle() == 5) {
                put("", new PDFName(""));
	    } else if (style.getFormStyle() == 4) {
		put("",new PDFName(""));
            }
            if (style.getLineDashOn() != 0 && !bs.containsKey("")) {
                bs.put("",new PDFName(""));
                PDFArray dash = new PDFArray(2);
                dash.add(new PDFNumber(style.getLineDashOn()));
                dash.add(new PDFNumber(style.getLineDashOff()));
                bs.put("",dash);
            }
        } else {
            put(strings[3], new PDFArray(0f,0f,0f,0f));
            remove(strings[2]);
        }
    }

    /**
     * Control the actual area of the link that the user can click on.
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
        put(strings[0], array);
    }

    /**
     * Retrieve the actual area the user has to click on.
     * @return the corners, or null if not set
     */
    public float[] getCorners() {
        PDFArray array = getArray(strings[0]);
        if (array != null) {
            float[] b = new float[8];
            for (int i=0;i<8;i++) b[i] = array.get(i).floatValue();
            return b;
        }
        return null;
    }


    // XOR-decodes a constant string
    private static char[] toChars(String s) {
    char[] c = s.toCharArray();
        if (c.length == 1) c[0] ^= 0x36;
    return c;
    }


    private static String decode( char[] c ) {
        for (int i=0,l=c.length;i<l;i++) {
            switch (i % 5) {
                case 0: c[i] ^= 0x7d; break;
                case 1: c[i] ^= 0x39; break;
                case 2: c[i] ^= 0x62; break;
                case 3: c[i] ^= 0x15; break;
                case 4: c[i] ^= 0x36; break;
            }
        }
        return new String(c).intern();
    }
}
