package org.galteza.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.color.ColorSpace;

import org.galteza.pdf.ColorPattern;

/**
 * A little class that makes available some generic functions related to adjusting <code>Paint</code>
 * and <code>Color</code> objects.
 */
public class PaintMixer {

    /**
     * Adjust the brightness of a Color by the given offset number
     */
    public static Color adjustColorBrightness(Color color, float adjustment, float lowest, float highest) {
        ColorSpace cs = null;
        float[] f;
        try {
            cs = color.getColorSpace();
            if (cs == Color.red.getColorSpace())
                cs = null;
        } catch (Throwable e) {
            cs = null;
        }
        f = new float[3];
        int alpha = color.getAlpha();
        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), f);
        f[2] += adjustment;
        if (highest > 1)
            highest = 1;
        if (lowest < 0)
            lowest = 0;
        if (f[2] > highest)
            f[2] = highest;
        if (f[2] < lowest)
            f[2] = lowest;
        int rgb = Color.HSBtoRGB(f[0], f[1], f[2]);
        if (cs != null) {
            try {
                f[0] = ((rgb >> 16) & 0xff) / 255f;
                f[1] = ((rgb >> 8) & 0xff) / 255f;
                f[2] = (rgb & 0xff) / 255f;
                f = cs.fromRGB(f);
                color = new Color(cs, f, alpha / 255f);
            } catch (Throwable e) {
                cs = null;
            }
        }
        if (cs == null)
            color = new Color((rgb & 0xffffff) + (alpha << 24), true);
        return color;
    }

    /**
     * Adjust the brightness of a Paint by the given offset number
     */
    public static Paint adjustBrightness(Paint paint, float adjustment, float lowest, float highest) {
        if (paint instanceof Color) {
            return adjustColorBrightness((Color)paint, adjustment, lowest, highest);
        } else if (paint instanceof GradientPaint) {
            Color c1 = adjustColorBrightness(((GradientPaint)paint).getColor1(), adjustment, lowest, highest);
            Color c2 = adjustColorBrightness(((GradientPaint)paint).getColor2(), adjustment, lowest, highest);
            return new GradientPaint(((GradientPaint)paint).getPoint1(), c1, ((GradientPaint)paint).getPoint2(), c2, ((GradientPaint)paint).isCyclic());
        } else {
            try {
                if (paint instanceof ColorPattern) {
                    return ((ColorPattern)paint).adjustBrightness(adjustment, lowest, highest);
                }
            } catch (Throwable t) {
            }
            return paint;
        }
    } 

    /**
     * Return a copy of a <code>Color</code>
     */
    public static Color colorClone(Color color) {
        Color nc = null;
        try {
            ColorSpace cs = color.getColorSpace();
            float[] fa = color.getColorComponents(null);
            nc = new Color(cs, fa, color.getAlpha() / 255f);
        } catch (Throwable t) {
            nc = new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
        }
        return nc;
    }

    /**
     * A function to return the color of a GradientPaint at a given point along the paint axis,
     * where 0.0 is GradientPaint.getColor1(), 1.0 is GradientPaint.getColor2() and 0.5 is a color somewhere
     * between the two. The result take into account the current ColorSpace and the value
     * is clipped to the range 0-1.
     */
    public static Color getColorAt(GradientPaint paint, double twh) {
        Color c1 = paint.getColor1();
        Color c2 = paint.getColor2();

        Color color;
        if (twh < 0)
            twh = 0.0;
        if (twh > 1.0)
            twh = 1.0;

        try {
            if (c1.getColorSpace() != c2.getColorSpace())
                throw new Exception();

            float c1comp[] = c1.getColorComponents(null);
            float c2comp[] = c2.getColorComponents(null);
            float[] compo = c1comp;
            for (int i=0;i<c1comp.length;i++) {
                compo[i] = (float)(c1comp[i] + ((c2comp[i] - c1comp[i]) * twh));
            }
            color = new Color(c1.getColorSpace(), compo, (float)(c1.getAlpha() + ((c2.getAlpha() - c1.getAlpha()) * twh)));
        } catch (Throwable t) {
            int dr = (int)((c2.getRed() - c1.getRed()) * twh);
            int dg = (int)((c2.getGreen() - c1.getGreen()) * twh);
            int db = (int)((c2.getBlue() - c1.getBlue()) * twh);
            int da = (int)((c2.getAlpha() - c1.getAlpha()) * twh);
            color = new Color(c1.getRed() + dr, c1.getGreen() + dg, c1.getBlue() + db, c1.getAlpha() + da);
        }
        return color;
    }
}
