package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * RadialShadingPaint is an internal Paint for radial (type 3) shadings: the
 * colors run out from the centre of the bounding rectangle of the
 * shading's circles to the edge of that rectangle.
 */
class RadialShadingPaint implements Paint {

    private final RadialGradientPaint paint;

    /**
     * @param bounds the rectangle the shading covers
     * @param colors the colors, from the centre outwards
     * @param fractions where each color lies between the centre (0) and
     * the edge (1). If there is one fraction fewer than there are colors,
     * the first color lies at the centre and the fractions place the others.
     */
    RadialShadingPaint(Rectangle2D bounds, Color[] colors, float[] fractions) {
        float[] f;
        if (fractions.length == colors.length) {
            f = (float[])fractions.clone();
        } else if (fractions.length == colors.length - 1) {
            f = new float[colors.length];
            System.arraycopy(fractions, 0, f, 1, fractions.length);
        } else {
            throw new IllegalArgumentException("Color and fraction counts differ");
        }
        // RadialGradientPaint needs strictly increasing fractions
        for (int i=1;i<f.length;i++) {
            if (f[i] <= f[i-1])
                f[i] = Math.min(1f, f[i-1] + 1e-6f);
        }
        for (int i=f.length-2;i>=0;i--) {
            if (f[i] >= f[i+1])
                f[i] = f[i+1] - 1e-6f;
        }
        Point2D centre = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
        float radius = (float)Math.max(bounds.getWidth(), bounds.getHeight()) / 2;
        if (radius <= 0)
            radius = 1e-6f;
        paint = new RadialGradientPaint(centre, radius, f, colors);
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public int getTransparency() {
        return paint.getTransparency();
    }
}
