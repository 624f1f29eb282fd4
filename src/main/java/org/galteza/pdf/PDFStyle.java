package org.galteza.pdf;

import java.awt.Color;
import java.awt.Paint;

/**
 * A set of attributes for text or graphics, such as the font, fill and line
 * colors, line weight and text alignment. This class wraps an
 * {@link org.galteza.pdf2.PDFStyle}.
 */
public class PDFStyle extends PDFWrapper implements Cloneable {

    /** Align left */
    public static final int TEXTALIGN_LEFT = 0x01;
    /** Align Right */
    public static final int TEXTALIGN_RIGHT = 0x02;
    /** Align center */
    public static final int TEXTALIGN_CENTER = 0x04;
    /** Justify */
    public static final int TEXTALIGN_JUSTIFY = 0x08;
    /** Align to the baseline */
    public static final int TEXTALIGN_BASELINE = 0x00;
    /** Align to the top */
    public static final int TEXTALIGN_TOP = 0x10;
    /** Align to the middle */
    public static final int TEXTALIGN_MIDDLE = 0x20;
    /** Align to the bottom */
    public static final int TEXTALIGN_BOTTOM = 0x40;

    /** Butt linecap */
    public static final int LINECAP_BUTT = 0;
    /** Round linecap */
    public static final int LINECAP_ROUND = 1;
    /** Square linecap */
    public static final int LINECAP_SQUARE = 2;

    /** Miter linejoin */
    public static final int LINEJOIN_MITER = 0;
    /** Round linejoin */
    public static final int LINEJOIN_ROUND = 1;
    /** Bevel linejoin */
    public static final int LINEJOIN_BEVEL = 2;

    /** Font style: filled */
    public static final int FONTSTYLE_FILLED = 0;
    /** Font style: outlined */
    public static final int FONTSTYLE_OUTLINE = 1;
    /** Font style: filled and outlined */
    public static final int FONTSTYLE_FILLEDOUTLINE = 2;
    /** Font style: invisible */
    public static final int FONTSTYLE_INVISIBLE = 3;

    /** NonZero Winding paint method */
    public static final int PAINTMETHOD_NONZEROWINDING=0;
    /** EvenOdd paint method */
    public static final int PAINTMETHOD_EVENODD=1;

    final org.galteza.pdf2.PDFStyle delegate;

    Object unwrap() { return delegate; }

    PDFStyle(org.galteza.pdf2.PDFStyle delegate) { 
        this.delegate = delegate;
    }

    /**
     * Construct a new PDFStyle with default settings.
     */
    public PDFStyle() {
        delegate = new org.galteza.pdf2.PDFStyle();
    }

    /**
     * Set the text justification ratio.
     * @param align the justification ratio
     */
    public void setTextJustificationRatio(float align) { delegate.setTextJustificationRatio(align); }

    /**
     * Set whether text should be underlined.
     * @param underline true if text should be underlined
     */
    public void setTextUnderline(boolean underline) { delegate.setTextUnderline(underline); }

    /**
     * Set whether text should be struck out.
     * @param strike true if text should be struck out
     */
    public void setTextStrikeOut(boolean strike) { delegate.setTextStrikeOut(strike); }

    /**
     * Set the linecap to use for stroking vector lines.
     * @param linecap one of LINECAP_BUTT (0), LINECAP_ROUND (1) or LINECAP_SQUARE (2)
     */
    public void setLineCap(int linecap) { delegate.setLineCap(linecap); }

    /**
     * Set the linejoin to use for stroking vector lines.
     * @param linejoin one of LINEJOIN_MITER (0), LINEJOIN_ROUND (1) or LINEJOIN_BEVEL (2)
     */
    public void setLineJoin(int linejoin) { delegate.setLineJoin(linejoin); }

    /**
     * Set the dash pattern and phase for lines drawn using this style.
     * @param dashon The length of each "dash"
     * @param dashoff The length of each "gap"
     * @param dashphase The offset at which the pattern starts
     */
    public void setLineDash(float dashon, float dashoff, float dashphase) { 
        delegate.setLineDash(dashon, dashoff, dashphase);
    }

    /**
     * Set the line weight
     */
    public void setLineWeighting(float weight) { delegate.setLineWeighting(weight); }

    /**
     * Set the line spacing multiplier.
     * @param leading the line spacing expressed as a fraction of the font size
     */
    public void setTextLineSpacing(float leading) { delegate.setTextLineSpacing(leading); }

    /**
     * Set the alignment of text.
     * @param align a combination of the TEXTALIGN_ flags
     */
    public void setTextAlign(int align) { delegate.setTextAlign(align); }

    /**
     * Set super- or subscript
     * @param ratio the proportion of the font size to move the text up
     */
    public void setTextRise(float ratio) { delegate.setTextRise(ratio); }

    /**
     * Set the color used to fill in vector shapes or text glyphs. A
     * {@link ColorPattern} is passed on as the pattern it wraps.
     * @param fillColor a Paint to use in filling, or null
     */
    public void setFillColor(Paint fillColor) {
        if (fillColor != null && fillColor instanceof ColorPattern) {
            fillColor = ((ColorPattern)fillColor).pattern;
        }
        delegate.setFillColor(fillColor);
    }

    /**
     * Set the color used to stroke vector lines.
     * @param lineColor the color to use in stroking
     */
    public void setLineColor(Color lineColor) {
        delegate.setLineColor(lineColor);
    }

    /**
     * Set the paint method to use when drawing a vector shape.
     * @param paintMethod PAINTMETHOD_NONZEROWINDING; any other value selects PAINTMETHOD_EVENODD
     */
    public void setPaintMethod(int paintMethod) {
        delegate.setPaintMethod(paintMethod == PAINTMETHOD_NONZEROWINDING ? 0 : 1);
    }

    /**
     * Set the font and font size to use in text drawn in this style.
     * @param font the font to use, or null
     * @param fontSize the size to draw the font, in points
     */
    public void setFont(PDFFont font, float fontSize) {
        delegate.setFont(font == null ? null : font.font, fontSize);
    }

    /**
     * Add a backup font.
     * @param bakFt a fallback font
     */
    public void addBackupFont(PDFFont bakFt) {
        delegate.addBackupFont(bakFt == null ? null : bakFt.font);
    }

    /**
     * Get a backup font.
     * @param index the index of the backup font to retrieve
     */
    public PDFFont getBackupFont(int index) {
        return (PDFFont)PDFWrapper.wrap(delegate.getBackupFont(index));
    }

    /**
     * Set the way the text is drawn. Unknown values are treated as FONTSTYLE_FILLED.
     * @param method one of FONTSTYLE_FILLED (0), FONTSTYLE_OUTLINE (1),
     * FONTSTYLE_FILLEDOUTLINE (2) or FONTSTYLE_INVISIBLE (3)
     */
    public void setFontStyle(int method) {
        delegate.setFontStyle(method == PDFStyle.FONTSTYLE_OUTLINE ? 1 :
                              method == PDFStyle.FONTSTYLE_FILLEDOUTLINE ? 2 :
                              method == PDFStyle.FONTSTYLE_INVISIBLE ? 3 :
                              0);
    }

    /**
     * Set the text indent.
     * @param minimumSize the indent
     */
    public void setTextIndent(float minimumSize) { delegate.setTextIndent(minimumSize); }

    /**
     * Get the horizontal length of a string with these settings.
     * @param text the text
     * @return the length of the text
     */
    public float getTextLength(String text) { return delegate.getTextLength(text); }

    /**
     * Get the horizontal length of a string of text specified as a character array.
     * @param chars an array of char containing the text
     * @param offset the offset within the array to start at
     * @param len the number of characters
     * @return the length of the text
     */
    public float getTextLength(char[] chars, int offset, int len) { return delegate.getTextLength(chars, offset, len); }

    /**
     * Get the left edge of the given text.
     * @param text the text to measure
     */
    public float getTextLeft(String text) { return delegate.getTextLeft(text); }

    /**
     * Get the right edge of the given text.
     * @param text the text to measure
     */
    public float getTextRight(String text) { return delegate.getTextRight(text); }

    /**
     * Get the top of the given text.
     */
    public float getTextTop(String text) { return delegate.getTextTop(text); }

    /**
     * Get the bottom of the given text.
     */
    public float getTextBottom(String text) { return delegate.getTextBottom(text); }

    /**
     * Get the font leading used for text drawn with this style
     */
    public float getFontLeading() { return delegate.getFontLeading(); }

    /**
     * Get the line weight.
     * @return the weight
     */
    public float getLineWeighting() { return delegate.getLineWeighting(); }

    /**
     * Get the paint method attribute.
     * @return always PAINTMETHOD_EVENODD
     */
    public int getPaintMethod() { return 1; }

    /**
     * Get the text line spacing multiplier
     * @return the text line spacing, as a relative value
     */
    public float getTextLineSpacing() { return delegate.getTextLineSpacing(); }

    /**
     * Get the text justification ratio
     * @return always 0.5
     */
    public float getTextJustificationRatio() { return 0.5f; }


    /**
     * Get if to underline text.
     * @return always false
     */
    public boolean getTextUnderline() { return false; }

    /**
     * Get if to strike out text.
     * @return always false
     */
    public boolean getTextStrikeOut() { return false; }

    /**
     * Get the color used to fill in vector shapes or text glyphs.
     * @return the fill color
     */
    public Paint getFillColor() { return delegate.getFillColor(); }

    /**
     * Get the color used to stroke vector lines.
     * @return the stroke color as a java.awt.Color.
     */
    public Color getLineColor() {
        return (Color)delegate.getLineColor();
    }

    /**
     * Get the font set for this style
     * @return the font used for this style
     */
    public PDFFont getFont() { return (PDFFont)PDFWrapper.wrap(delegate.getFont()); }

    /**
     * Get the font size set for this style
     * @return the font size used for this style
     */
    public float getFontSize() { return delegate.getFontSize(); }

    /**
     * Get the way lines are joined
     * @return the line join, one of LINEJOIN_MITER (0), LINEJOIN_ROUND (1) or LINEJOIN_BEVEL (2)
     */
    public int getLineJoin() { return delegate.getLineJoin(); }

    /**
     * Get the way lines are capped
     * @return the line cap, one of LINECAP_BUTT (0), LINECAP_ROUND (1) or LINECAP_SQUARE (2)
     */
    public int getLineCap() { return delegate.getLineCap(); }

    /**
     * Get the style's dash pattern.
     * @return The length of each "dash" and each "gap"
     */
    public float[] getLineDashPattern() {
        float[] f= new float[2];
        f[0] = delegate.getLineDashOn();
        f[1] = delegate.getLineDashOff();
        return f;
    }

    /**
     * Get the style's dash pattern phase.
     * @return The initial offset of the dash pattern
     */
    public float getLineDashPhase() {
        return delegate.getLineDashPhase();
    }

    /**
     * Get the way text is aligned
     * @return always 0
     * @see #setTextAlign
     */
    public int getTextAlign() { return 0; }

    /**
     * Get the way the font is drawn
     * @return the font style
     */
    public int getFontStyle() { 
        int i = delegate.getFontStyle();
        if (i == 1) return FONTSTYLE_OUTLINE;
        if (i == 2) return FONTSTYLE_FILLEDOUTLINE;
        if (i == 3) return FONTSTYLE_INVISIBLE;
        return FONTSTYLE_FILLED; 
    }

    /**
     * Get the amount the text is raised above the baseline
     * @return always 0
     * @see #setTextRise
     */
    public float getTextRise() { return 0; }

    /**
     * Get the amount to kern between glyphs
     * @return always 0
     * @see #setTrackKerning
     */
    public float getTrackKern() { return 0; }

    /**
     * Get the text indent.
     * @return the indent
     */
    public float getTextIndent() { return delegate.getTextIndent(); }

    /**
     * Create a copy of this PDFStyle.
     * @return a clone of this object, as a Object
     */
    public Object clone() { return PDFWrapper.wrap(delegate.clone()); }

    /**
     * Create a copy of this PDFStyle. This is the same as {@link #clone}, but
     * no cast is needed.
     * @return a clone of this object, as a PDFStyle
     */
    public PDFStyle styleClone() { return (PDFStyle)clone(); }

    /**
     * Create a superscript copy of this style.
     * @return the new superscript PDFStyle
     */
    public PDFStyle superscriptClone() { return new PDFStyle(delegate.superscriptClone()); }

    /**
     * Create a subscript copy of this style.
     * @return the new subscript PDFStyle
     */
    public PDFStyle subscriptClone() { return new PDFStyle(delegate.subscriptClone()); }

    /**
     * Set the amount of kerning to apply between all glyphs.
     * @param kern the track kerning
     */
    public void setTrackKerning(float kern) { delegate.setTrackKerning(kern); }

    /**
     * Set the form style. Unknown values are treated as FORMSTYLE_SOLID.
     * @param formStyle one of the FORMSTYLE_ constants
     */
    public void setFormStyle(int formStyle) {
        delegate.setFormStyle(formStyle == FORMSTYLE_SOLID ? 0 :
                              formStyle == FORMSTYLE_BEVEL ? 2 :
                              formStyle == FORMSTYLE_INSET ? 1 :
                              formStyle == FORMSTYLE_UNDERLINE ? 3 :
                              0);
    }

    /**
     * Get the form style.
     * @return one of the FORMSTYLE_ constants
     */
    public int getFormStyle() {
        int i = delegate.getFormStyle();
        if (i == 0) return FORMSTYLE_SOLID;
        if (i == 2) return FORMSTYLE_BEVEL;
        if (i == 1) return FORMSTYLE_INSET;
        if (i == 3) return FORMSTYLE_UNDERLINE;
        return FORMSTYLE_SOLID;
    }

    public static final PDFStyle LINKSTYLE = new PDFStyle();
    public static final int FORMSTYLE_SOLID = 0;
    public static final int FORMSTYLE_INSET = 1;
    public static final int FORMSTYLE_BEVEL = 2;
    public static final int FORMSTYLE_UNDERLINE = 3;
    static {
        LINKSTYLE.setTextUnderline(true);
    }

}
