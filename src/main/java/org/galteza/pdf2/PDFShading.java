package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.Point2D;

/**
 * A shading pattern: a pattern dictionary (PatternType 2) holding an
 * axial shading, used as a fill or line color. It is written as a
 * Pattern resource of the canvas that uses it.
 */
class PDFShading extends PDFDictionary {

    private PDFShading() {
        super("Pattern");
    }

    /**
     * Create a shading pattern from a GradientPaint: an axial shading
     * between the paint's two points, from its first to its second color,
     * extended past both ends. The colors are written in DeviceCMYK if
     * both are CMYK colors, otherwise in DeviceRGB; the alpha of the
     * colors is not part of a shading.
     */
    static PDFShading fromGradientPaint(GradientPaint paint) {
        Color c1 = paint.getColor1(), c2 = paint.getColor2();
        boolean cmyk = c1.getColorSpace() instanceof CMYKColorSpace && c2.getColorSpace() instanceof CMYKColorSpace;
        float[] f1 = cmyk ? c1.getColorComponents(null) : c1.getRGBColorComponents(null);
        float[] f2 = cmyk ? c2.getColorComponents(null) : c2.getRGBColorComponents(null);

        PDFDictionary function = new PDFDictionary();
        function.put("FunctionType", new PDFNumber(2));
        function.put("Domain", numbers(new float[] { 0, 1 }));
        function.put("C0", numbers(f1));
        function.put("C1", numbers(f2));
        function.put("N", new PDFNumber(1));

        Point2D p1 = paint.getPoint1(), p2 = paint.getPoint2();
        PDFDictionary shading = new PDFDictionary();
        shading.put("ShadingType", new PDFNumber(2));
        shading.put("ColorSpace", new PDFName(cmyk ? "DeviceCMYK" : "DeviceRGB"));
        shading.put("Coords", new PDFArray((float)p1.getX(), (float)p1.getY(), (float)p2.getX(), (float)p2.getY()));
        shading.put("Function", function);
        PDFArray extend = new PDFArray(2);
        extend.add(PdfBoolean.TRUE);
        extend.add(PdfBoolean.TRUE);
        shading.put("Extend", extend);

        PDFShading pattern = new PDFShading();
        pattern.put("PatternType", new PDFNumber(2));
        pattern.put("Shading", shading);
        return pattern;
    }

    private static PDFArray numbers(float[] f) {
        PDFArray a = new PDFArray(f.length);
        for (int i=0;i<f.length;i++)
            a.add(new PDFNumber(f[i]));
        return a;
    }
}
