package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * The PDF DeviceCMYK color space, as a Java {@link ColorSpace}. Colors
 * are converted to and from RGB with the plain device formulas
 * (red = (1-cyan) &times; (1-black) and so on).
 */
public final class CMYKColorSpace extends ColorSpace {

    private static final CMYKColorSpace instance = new CMYKColorSpace();

    /**
     * Black (0,0,0,1) in CMYK.
     */
    public static final Color BLACK = getColor(0, 0, 0, 1);

    /**
     * White (0,0,0,0) in CMYK.
     */
    public static final Color WHITE = getColor(0, 0, 0, 0);

    private CMYKColorSpace() {
        super(TYPE_CMYK, 4);
    }

    /**
     * Return the single instance of this color space.
     */
    public static CMYKColorSpace getInstance() {
        return instance;
    }

    /**
     * Return an opaque Color in this color space.
     */
    public static Color getColor(float c, float m, float y, float k) {
        return getColor(c, m, y, k, 1f);
    }

    /**
     * Return a Color in this color space with the given alpha.
     */
    public static Color getColor(float c, float m, float y, float k, float alpha) {
        return new Color(instance, new float[] { c, m, y, k }, alpha);
    }

    public float[] toRGB(float[] cmyk) {
        float k = clamp(cmyk[3]);
        return new float[] {
            (1 - clamp(cmyk[0])) * (1 - k),
            (1 - clamp(cmyk[1])) * (1 - k),
            (1 - clamp(cmyk[2])) * (1 - k)
        };
    }

    public float[] fromRGB(float[] rgb) {
        float r = clamp(rgb[0]), g = clamp(rgb[1]), b = clamp(rgb[2]);
        float k = 1 - Math.max(r, Math.max(g, b));
        if (k >= 1f)
            return new float[] { 0, 0, 0, 1 };
        return new float[] {
            (1 - r - k) / (1 - k),
            (1 - g - k) / (1 - k),
            (1 - b - k) / (1 - k),
            k
        };
    }

    public float[] toCIEXYZ(float[] cmyk) {
        return getInstance(CS_sRGB).toCIEXYZ(toRGB(cmyk));
    }

    public float[] fromCIEXYZ(float[] xyz) {
        return fromRGB(getInstance(CS_sRGB).fromCIEXYZ(xyz));
    }

    private static float clamp(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }
}
