package org.galteza.pdf2;

import java.awt.color.ColorSpace;

/**
 * The PDF DeviceGray color space, as a Java {@link ColorSpace}. A gray
 * level g is the RGB color (g,g,g); RGB colors are converted to gray
 * by their luminance.
 */
public final class DeviceGrayColorSpace extends ColorSpace {

    private static final DeviceGrayColorSpace instance = new DeviceGrayColorSpace();

    private DeviceGrayColorSpace() {
        super(TYPE_GRAY, 1);
    }

    /**
     * Return the single instance of this color space.
     */
    public static DeviceGrayColorSpace getInstance() {
        return instance;
    }

    public float[] toRGB(float[] gray) {
        float g = clamp(gray[0]);
        return new float[] { g, g, g };
    }

    public float[] fromRGB(float[] rgb) {
        return new float[] { clamp(0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2]) };
    }

    public float[] toCIEXYZ(float[] gray) {
        return getInstance(CS_sRGB).toCIEXYZ(toRGB(gray));
    }

    public float[] fromCIEXYZ(float[] xyz) {
        return fromRGB(getInstance(CS_sRGB).fromCIEXYZ(xyz));
    }

    private static float clamp(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }
}
