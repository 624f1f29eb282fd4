package org.galteza.pdf2;

import java.awt.color.ColorSpace;

/**
 * A color space with a single component that selects a color from a
 * lookup table over a base color space: the PDF Indexed color space.
 * The component is the table index divided by 256, as the painter
 * passes it; each table entry holds one byte for each component of the
 * base color space, mapped onto that component's range.
 */
class ProfiledColorSpace extends ColorSpace {

    private final ColorSpace base;
    private final byte[] lookup;
    private final int ncomps, hival;

    /**
     * @param base the base color space
     * @param lookup the lookup table, one byte per base component for each entry
     */
    ProfiledColorSpace(ColorSpace base, byte[] lookup) {
        super(TYPE_GRAY, 1);
        this.base = base;
        this.lookup = lookup;
        this.ncomps = base.getNumComponents();
        this.hival = lookup.length / ncomps - 1;
    }

    /**
     * Return the components in the base color space for the given component.
     */
    private float[] toBase(float[] f) {
        int index = Math.round(f[0] * 256);
        if (index < 0)
            index = 0;
        if (index > hival)
            index = hival;
        float[] out = new float[ncomps];
        for (int i=0;i<ncomps;i++) {
            float min = base.getMinValue(i), max = base.getMaxValue(i);
            out[i] = min + (lookup[index * ncomps + i] & 0xFF) * (max - min) / 255f;
        }
        return out;
    }

    public float[] toRGB(float[] f) {
        return base.toRGB(toBase(f));
    }

    public float[] toCIEXYZ(float[] f) {
        return base.toCIEXYZ(toBase(f));
    }

    /**
     * Return the component of the table entry closest to the given RGB color.
     */
    public float[] fromRGB(float[] rgb) {
        int best = 0;
        float bestdist = Float.MAX_VALUE;
        for (int i=0;i<=hival;i++) {
            float[] c = toRGB(new float[] { i / 256f });
            float dist = 0;
            for (int j=0;j<3;j++)
                dist += (c[j] - rgb[j]) * (c[j] - rgb[j]);
            if (dist < bestdist) {
                bestdist = dist;
                best = i;
            }
        }
        return new float[] { best / 256f };
    }

    public float[] fromCIEXYZ(float[] xyz) {
        return fromRGB(getInstance(CS_sRGB).fromCIEXYZ(xyz));
    }
}
