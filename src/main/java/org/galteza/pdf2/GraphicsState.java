package org.galteza.pdf2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;

/**
 * GraphicsState is an internal class holding the PDF graphics state
 * (the values saved by <code>q</code> and restored by <code>Q</code>)
 * while a content stream is painted or parsed.
 */
class GraphicsState implements Cloneable {
    private AffineTransform ctm;
    private Shape clip;
    private ColorSpace fillColorSpace, strokeColorSpace;
    private Paint fillPaint, strokePaint;
    private float fillAlpha, strokeAlpha;
    private float lineWidth, miterLimit;
    private int lineCap, lineJoin;
    private float[] dash;
    private float dashPhase;
    private AffineTransform textMatrix;
    private float charSpacing, wordSpacing, horizontalScaling, leading, rise;
    private int renderMode;
    private Font font;
    private float fontSize;
    private PDFFont pdfFont;

    /**
     * Create a new GraphicsState with the initial values the PDF
     * specification gives: identity transform, no clip, black
     * DeviceGray fill and stroke, line width 1, miter limit 10,
     * solid lines and 100% horizontal text scaling.
     */
    GraphicsState() {
        ctm = new AffineTransform();
        textMatrix = new AffineTransform();
        fillColorSpace = strokeColorSpace = DeviceGrayColorSpace.getInstance();
        fillPaint = strokePaint = Color.black;
        fillAlpha = strokeAlpha = 1f;
        lineWidth = 1f;
        miterLimit = 10f;
        dash = null;
        horizontalScaling = 100f;
    }

    /**
     * Return a copy of this state. The transforms and the dash array
     * are copied, as the painter changes them in place.
     */
    public Object clone() {
        try {
            GraphicsState gs = (GraphicsState)super.clone();
            gs.ctm = new AffineTransform(ctm);
            gs.textMatrix = new AffineTransform(textMatrix);
            if (dash != null)
                gs.dash = (float[])dash.clone();
            return gs;
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    // Transform and clip

    AffineTransform getCTM() {
        return ctm;
    }
    void setTransform(AffineTransform t) {
        ctm = new AffineTransform(t);
    }
    void concatenateCTM(AffineTransform t) {
        ctm.concatenate(t);
    }
    Shape getClip() {
        return clip;
    }
    void setClip(Shape clip) {
        this.clip = clip;
    }

    // Colour

    ColorSpace getFillColorSpace() {
        return fillColorSpace;
    }
    void setFillColorSpace(ColorSpace cs) {
        fillColorSpace = cs;
    }
    ColorSpace getStrokeColorSpace() {
        return strokeColorSpace;
    }
    void setStrokeColorSpace(ColorSpace cs) {
        strokeColorSpace = cs;
    }
    Paint getFillPaint() {
        return fillPaint;
    }
    void setFillPaint(Paint p) {
        fillPaint = p;
    }
    Paint getStrokePaint() {
        return strokePaint;
    }
    void setStrokePaint(Paint p) {
        strokePaint = p;
    }
    float getFillAlpha() {
        return fillAlpha;
    }
    void setFillAlpha(float a) {
        fillAlpha = a;
    }
    float getStrokeAlpha() {
        return strokeAlpha;
    }
    void setStrokeAlpha(float a) {
        strokeAlpha = a;
    }

    // Line style

    void setLineWidth(float w) {
        lineWidth = w;
    }
    void setLineCap(int cap) {
        lineCap = cap;
    }
    void setLineJoin(int join) {
        lineJoin = join;
    }
    void setMiterLimit(float limit) {
        miterLimit = limit;
    }

    /**
     * Set the dash pattern. An empty array (or null) means a solid line.
     */
    void setDash(float[] pattern, float phase) {
        dash = (pattern == null || pattern.length == 0) ? null : (float[])pattern.clone();
        dashPhase = phase;
    }

    /**
     * Return a Stroke for the current line width, cap, join, miter limit and
     * dash pattern. The PDF cap and join codes are the same as BasicStroke's.
     */
    Stroke getStroke() {
        int cap = (lineCap >= 0 && lineCap <= 2) ? lineCap : BasicStroke.CAP_BUTT;
        int join = (lineJoin >= 0 && lineJoin <= 2) ? lineJoin : BasicStroke.JOIN_MITER;
        float width = Math.max(lineWidth, 0f);
        float miter = Math.max(miterLimit, 1f);
        float[] d = dash;
        if (d != null) {
            boolean positive = false;
            for (int i=0;i<d.length;i++) {
                if (d[i] < 0)
                    d = null;
                if (d == null)
                    break;
                if (d[i] > 0)
                    positive = true;
            }
            if (!positive)
                d = null;
        }
        if (d == null)
            return new BasicStroke(width, cap, join, miter);
        return new BasicStroke(width, cap, join, miter, d, Math.max(dashPhase, 0f));
    }

    // Text state

    AffineTransform getTextMatrix() {
        return textMatrix;
    }
    void setTextMatrix(AffineTransform t) {
        textMatrix = new AffineTransform(t);
    }
    float getCharSpacing() {
        return charSpacing;
    }
    void setCharSpacing(float f) {
        charSpacing = f;
    }
    float getWordSpacing() {
        return wordSpacing;
    }
    void setWordSpacing(float f) {
        wordSpacing = f;
    }
    /**
     * The horizontal scaling as a percentage, 100 being normal.
     */
    float getHorizontalScaling() {
        return horizontalScaling;
    }
    void setHorizontalScaling(float f) {
        horizontalScaling = f;
    }
    float getLeading() {
        return leading;
    }
    void setLeading(float f) {
        leading = f;
    }
    int getRenderMode() {
        return renderMode;
    }
    void setRenderMode(int mode) {
        renderMode = mode;
    }
    float getRise() {
        return rise;
    }
    void setRise(float f) {
        rise = f;
    }

    /**
     * Set the AWT font and the font size. The font kept is the given
     * font derived at that size (null if no AWT font could be found).
     */
    void setFont(Font font, float size) {
        this.font = font == null ? null : font.deriveFont(size);
        this.fontSize = size;
    }
    Font getFont() {
        return font;
    }
    float getFontSize() {
        return fontSize;
    }
    PDFFont getPDFFont() {
        return pdfFont;
    }
    void setPDFFont(PDFFont font) {
        pdfFont = font;
    }
}
