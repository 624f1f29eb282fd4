package org.galteza.pdf;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * A ColorSpace for CMYK color values.
 *
 */
public class CMYKColorSpace extends ColorSpace {

    private org.galteza.pdf2.CMYKColorSpace pdfColorSpace;

    private CMYKColorSpace() {
        super(TYPE_CMYK,4);
        pdfColorSpace = org.galteza.pdf2.CMYKColorSpace.getInstance();
    }

    /**
     * Obtain a Singleton instance of the CMYKColorSpace.
     * @return the instance
     */
    public static CMYKColorSpace getInstance() {
        return instance;
    }

    static final CMYKColorSpace instance = new CMYKColorSpace();

    public float[] toRGB(float[] cmyk) {
        return pdfColorSpace.toRGB(cmyk);
    }

    public float[] fromRGB(float[] rgb) {
        return pdfColorSpace.fromRGB(rgb);
    }

    public float[] fromCIEXYZ(float[] xyz) {
        return pdfColorSpace.fromCIEXYZ(xyz);
    }

    public float[] toCIEXYZ(float[] cmyk) {
        return pdfColorSpace.toCIEXYZ(cmyk);
    }

    /**
     * Return a Color object from values expressed in this ColorSpace.
     *
     * @param c the Cyan proportion
     * @param m the Magenta proportion
     * @param y the Yellow proportion
     * @param k the Black proportion
     * @return a new Color object
     */
    public static Color getColor(float c, float m, float y, float k) {
        return org.galteza.pdf2.CMYKColorSpace.getColor(c,m,y,k);
    }

 }
