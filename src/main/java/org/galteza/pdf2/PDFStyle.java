package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Represents the appearance of some content. PDFStyles are used throughout the
 * PDF framework to define how text and objects should look. They can be
 * created with the new operator and an arbitrary set of methods used to create
 * any combination of text and graphic styles.
 *
 */
public final class PDFStyle implements Cloneable {

    /**
     * A constant used for text alignment. If a <tt>PDFStyle</tt>'s <tt>getTextAlign</tt> method
     * returns this or if this value is used in a constructor, the text should be left justified,
     * that is, left aligned.
     * @see getTextAlign
     */
    public static final int TEXTALIGN_LEFT=1;

    /**
     * A constant used for text alignment. If a <tt>PDFStyle</tt>'s <tt>getTextAlign</tt> method
     * returns this or if this value is used in a constructor, the text should be right justified,
     * that is, right aligned.
     * @see getTextAlign
     */
    public static final int TEXTALIGN_RIGHT=2;

    /** 
     * A constant used for text alignment. If a <tt>PDFStyle</tt>'s <tt>getTextAlign</tt> method
     * returns this or if this value is used in a constructor, the text should be centered on the
     * the horizontal point. It should be used by itself, for example it is incorrect to specify
     * two or more of <tt>TEXTALIGN_CENTER</tt>, <tt>TEXTALIGN_LEFT</tt> and <tt>TEXTALIGN_RIGHT</tt>.
     * @see getTextAlign
     */
    public static final int TEXTALIGN_CENTER=4;

    /**
     * A constant used for text justification. If a <tt>PDFStyle</tt>'s <tt>getTextAlign</tt> method
     * returns this or if this value is used in a constructor, each line of text in a <i>multi-line</i>
     * block of text should be flush with both the left and right margins for the text,
     * except for the last line which will be flush with the left margin only.
     * <p>
     * If you wish to specify that the last line of text should be flushed with both the left and
     * right margins, you can use <tt>TEXTALIGN_JUSTIFY_ALL</tt> instead
     * @see setTextAlign
     */
    public static final int TEXTALIGN_JUSTIFY=8;

    /**
     * A constant used for text justification. If a <tt>PDFStyle</tt>'s <tt>getTextAlign</tt> method
     * returns this or if this value is used in a constructor, each line of text in the <i>multi-line</i>
     * block of text should be flush with both the left and right margins for the text.
     * For all other single lines of text, this option has no effect.
     *
     * @see setTextAlign
     * @see #TEXTALIGN_JUSTIFY
     */
    public static final int TEXTALIGN_JUSTIFY_ALL=128;

    /** 
     * A constant used to specify text vertical alignment. Specifies that the
     * baseline of the text is anchored to the point. It should be used by itself,
     * for example it is incorrect to specify two or more of <tt>TEXTALIGN_BASELINE</tt>,
     * <tt>TEXTALIGN_TOP</tt>, <tt>TEXTALIGN_MIDDLE</tt> and <tt>TEXTALIGN_BOTTOM</tt>.
     */
    public static final int TEXTALIGN_BASELINE=0x00;

    /** 
     * A constant used to specify text vertical alignment. 
     * Specifies that the top of the text is anchored to the point. It should 
     * be used by itself, for example it is incorrect to specify two or more 
     * of <tt>TEXTALIGN_BASELINE</tt>, <tt>TEXTALIGN_TOP</tt>, 
     * <tt>TEXTALIGN_MIDDLE</tt> and <tt>TEXTALIGN_BOTTOM</tt>.
     */
    public static final int TEXTALIGN_TOP=0x10;

    /** 
     * A constant used to specify text vertical alignment. 
     * Specifies that the vertical center of the text is anchored to the point. 
     * It should be used by itself, for example it is incorrect to specify two 
     * or more of <tt>TEXTALIGN_BASELINE</tt>, <tt>TEXTALIGN_TOP</tt>, 
     * <tt>TEXTALIGN_MIDDLE</tt> and <tt>TEXTALIGN_BOTTOM</tt>.
     */
    public static final int TEXTALIGN_MIDDLE=0x20;

    /** 
     * A constant used to specify text vertical alignment. 
     * Specifies that the bottom of the text is anchored to the point. It should 
     * be used by itself, for example it is incorrect to specify two or more 
     * of <tt>TEXTALIGN_BASELINE</tt>, <tt>TEXTALIGN_TOP</tt>, 
     * <tt>TEXTALIGN_MIDDLE</tt> and <tt>TEXTALIGN_BOTTOM</tt>.
     */
    public static final int TEXTALIGN_BOTTOM=0x40;

    /** 
     * Specifies that the end of an open path should
     * be drawn as a butt cap, and should be used by itself, for example it is
     * incorrect to specify two or more of <tt>LINECAP_BUTT</tt>, <tt>LINECAP_ROUND</tt>
     * and <tt>LINECAP_SQUARE</tt>.
     */
    public static final int LINECAP_BUTT=0;

    /** 
     * Specifies that the end of an open path should
     * be drawn as a rounded cap, and should be used by itself, for example it is
     * incorrect to specify two or more of <tt>LINECAP_BUTT</tt>, <tt>LINECAP_ROUND</tt>
     * and <tt>LINECAP_SQUARE</tt>.
     */
    public static final int LINECAP_ROUND=1;

    /** 
     * Specifies that the end of an open path should
     * be drawn as a square cap, and should be used by itself, for example it is
     * incorrect to specify two or more of <tt>LINECAP_BUTT</tt>, <tt>LINECAP_ROUND</tt>
     * and <tt>LINECAP_SQUARE</tt>.
     */
    public static final int LINECAP_SQUARE=2;

    /** 
     * Specifies that the joining of two path segments
     * should be as a sharp mitered joint, and should be used by itself, for 
     * example it is incorrect to specify two or more of <tt>LINEJOIN_MITER</tt>, 
     * <tt>LINEJOIN_ROUND</tt> and <tt>LINEJOIN_BEVEL</tt>.
     */
    public static final int LINEJOIN_MITER=0;

    /** 
     * Specifies that the joining of two path segments
     * should be as a rounded joint, and should be used by itself, for 
     * example it is incorrect to specify two or more of <tt>LINEJOIN_MITER</tt>, 
     * <tt>LINEJOIN_ROUND</tt> and <tt>LINEJOIN_BEVEL</tt>.
     */
    public static final int LINEJOIN_ROUND=1;

    /** 
     * Specifies that the joining of two path segments
     * should be a beveled joint, and should be used by itself, for example it is
     * incorrect to specify two or more of <tt>LINEJOIN_MITER</tt>, 
     * <tt>LINEJOIN_ROUND</tt> and <tt>LINEJOIN_BEVEL</tt>.
     */
    public static final int LINEJOIN_BEVEL=2;

    /**
     * Specifies that text should be filled with
     * the style's fill colour. This constant should be used by itself, for example
     * it is incorrect to specify two or more of <tt>FONTSTYLE_FILLED</tt>, <tt>FONTSTYLE_OUTLINE</tt>, 
     * <tt>FONTSTYLE_FILLEDOUTLINE</tt> and <tt>FONTSTYLE_INVISIBLE</tt>.
     * @see getFontStyle
     * @see FONTSTYLE_OUTLINE
     * @see FONTSTYLE_FILLEDOUTLINE
     * @see FONTSTYLE_INVISIBLE
     */
    public static final int FONTSTYLE_FILLED=0;

    /**
     * Specifies that text should be outlined with
     * the style's line colour. This constant should be used by itself, for
     * example it is incorrect to specify two or more of <tt>FONTSTYLE_FILLED</tt>, 
     * <tt>FONTSTYLE_OUTLINE</tt>, <tt>FONTSTYLE_FILLEDOUTLINE</tt> and 
     * <tt>FONTSTYLE_INVISIBLE</tt>.
     * @see getFontStyle
     * @see FONTSTYLE_FILLED
     * @see FONTSTYLE_FILLEDOUTLINE
     * @see FONTSTYLE_INVISIBLE
     */
    public static final int FONTSTYLE_OUTLINE=1;

    /**
     * Specifies that text should be outlined and
     * filled with the style's line and fill colours. This constant should be 
     * used by itself, for example it is incorrect to specify two or more of 
     * <tt>FONTSTYLE_FILLED</tt>, <tt>FONTSTYLE_OUTLINE</tt>, 
     * <tt>FONTSTYLE_FILLEDOUTLINE</tt> and <tt>FONTSTYLE_INVISIBLE</tt>.
     *
     * @see getFontStyle
     * @see FONTSTYLE_FILLED
     * @see FONTSTYLE_OUTLINE
     * @see FONTSTYLE_INVISIBLE
     */
    public static final int FONTSTYLE_FILLEDOUTLINE=2;

    /**
     * Specifies that text should not be displayed. This constant should be 
     * used by itself, for example it is incorrect to specify two or more of 
     * <tt>FONTSTYLE_FILLED</tt>, <tt>FONTSTYLE_OUTLINE</tt>, 
     * <tt>FONTSTYLE_FILLEDOUTLINE</tt> and <tt>FONTSTYLE_INVISIBLE</tt>.
     * @see FONTSTYLE_FILLED
     * @see FONTSTYLE_OUTLINE
     * @see FONTSTYLE_FILLEDOUTLINE
     */
    public static final int FONTSTYLE_INVISIBLE=3;

    /**
     * Specifies a paint rule defining how filling is done. The Non-Zero Winding 
     * rule fills every point of the object that is within the path. The Even-Odd
     * rule fills every area that is within the path an odd number of times. The 
     * latter is useful for filling hollow shapes, for example the area between 
     * two identical concentric circles.
     * @see setPaintMethod
     */
    public static final int PAINTMETHOD_NONZEROWINDING=0;

    /**
     * Specifies a paint rule defining how filling is done. The Non-Zero Winding 
     * rule fills every point of the object that is within the path. The Even-Odd
     * rule fills every area that is within the path an odd number of times. The 
     * latter is useful for filling hollow shapes, for example the area between 
     * two identical concentric circles.
     * @see setPaintMethod
     */
    public static final int PAINTMETHOD_EVENODD=1;

    /** A constant for the 'style' attribute of a form field */
    public static final int FORMSTYLE_SOLID=0;

    /** A constant for the 'style' attribute of a form field */
    public static final int FORMSTYLE_INSET=1;

    /** A constant for the 'style' attribute of a form field */
    public static final int FORMSTYLE_BEVEL=2;

    /** A constant for the 'style' attribute of a form field */
    public static final int FORMSTYLE_UNDERLINE=3;

    /** A constant for the 'style' attribute of a form field */
    public static final int FORMSTYLE_INVERT=4;

    /** A constant for the 'style' attribute of a form field */
    public static final int FORMSTYLE_OUTLINE=5;

    /** A constant to specify that radiobuttons should be drawn as a tick */
    public static final char FORMRADIOBUTTONSTYLE_CHECK=0x2714;

    /** A constant to specify that radiobuttons should be drawn as a filled circle */
    public static final char FORMRADIOBUTTONSTYLE_CIRCLE=0x25cf;

    /** A constant to specify that radiobuttons should be drawn as a cross */
    public static final char FORMRADIOBUTTONSTYLE_CROSS=0x2718;

    /** A constant to specify that radiobuttons should be drawn as a filled square */
    public static final char FORMRADIOBUTTONSTYLE_SQUARE=0x25a0;

    /** A constant to specify that radiobuttons should be drawn as a filled diamond */
    public static final char FORMRADIOBUTTONSTYLE_DIAMOND=0x25c6;

    /** A constant to specify that radiobuttons should be drawn as a filled star */
    public static final char FORMRADIOBUTTONSTYLE_STAR=0x2605;

    public static final PDFStyle LINKSTYLE = new PDFStyle();
    static {
        LINKSTYLE.setTextUnderline(true);
    }

    private static String[] encodedStrings = {
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), 
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))
    };    

    private char paintMethod;
    private Paint fillColor;
    private Paint lineColor;
    private int textAlign,fontStyle;
    private int lineCap,lineJoin;
    private int rotation;
    private byte formStyle;
    private float trackKerning,textIndent,textJustificationRatio,textRise;
    private float textLineSpacing,fontSize;
    private float lineWeighting,lineDashPhase;
    private float lineDashOn,lineDashOff,textStretch;
    private boolean textUnderline,textStrikeOut,textSmallCaps;
    private ArrayList backupFonts;
    private PDFFont font;
    private char formRadioButtonStyle;
    private char formCheckboxStyle;

    /**
     * Create a new PDFStyle with defaults. Note that no fill colour, line
     * colour or font is set by default.
     */
    public PDFStyle() {
        textLineSpacing = 1f;
        textStretch = 1f;
        textJustificationRatio = 0.5f;
        lineWeighting = 1f;
        paintMethod = ' ';
        formRadioButtonStyle = FORMRADIOBUTTONSTYLE_CIRCLE;
        formCheckboxStyle = FORMRADIOBUTTONSTYLE_CHECK;
    }

    /**
     * Create a new PDFStyle with the same settings as an existing one. This constructor is a 
     * copy constructor - use it to create duplicates, or use the no-args constructor if you
     * wish to create a PDFStyle from scratch setting all the settings yourself. <i>Note 
     * that immediately after creating it, the two styles will have exactly the same settings -
     * as the styles of individual PDF components are changed (as some components must do to
     * display themselves correctly), the two will start to diverge.</i>
     */
    public PDFStyle(PDFStyle other) {
        this.paintMethod = other.paintMethod;
        this.fillColor = other.fillColor;
        this.lineColor = other.lineColor;
        this.textAlign = other.textAlign;
        this.fontStyle = other.fontStyle;
        this.lineCap = other.lineCap;
        this.lineJoin = other.lineJoin;
        this.rotation = other.rotation;
        this.formStyle = other.formStyle;
        this.trackKerning = other.trackKerning;
        this.textIndent = other.textIndent;
        this.textJustificationRatio = other.textJustificationRatio;
        this.textRise = other.textRise;
        this.textLineSpacing = other.textLineSpacing;
        this.fontSize = other.fontSize;
        this.lineWeighting = other.lineWeighting;
        this.lineDashPhase = other.lineDashPhase;
        this.lineDashOn = other.lineDashOn;
        this.lineDashOff = other.lineDashOff;
        this.textStretch = other.textStretch;
        this.textUnderline = other.textUnderline;
        this.textStrikeOut = other.textStrikeOut;
        this.textSmallCaps = other.textSmallCaps;
        this.backupFonts = other.backupFonts == null ? null : new ArrayList(other.backupFonts);
        this.font = other.font;
        this.formRadioButtonStyle = other.formRadioButtonStyle;
        this.formCheckboxStyle = other.formCheckboxStyle;
    }

    void setTextAlignFromString(String s) {
        boolean bRight = (s==encodedStrings[74] || s==encodedStrings[67] || s==encodedStrings[73] || s==encodedStrings[72] || s==encodedStrings[66] || s==encodedStrings[68]);
        boolean bLeft = (s==encodedStrings[71] || s==encodedStrings[69] || s==encodedStrings[70]);
        setTextAlign(bRight ? TEXTALIGN_RIGHT : (bLeft ? TEXTALIGN_LEFT : TEXTALIGN_JUSTIFY));
    }

    /**
     * Sets the fill colour used for this style. You must set this to a non-null value to get filled
     * text or vector graphics. The colour can be a standard java <tt>Color</tt>,
     * a <tt>GradientPaint</tt> or a <tt>PDFPattern</tt>. A fully transparent colour is stored as null.
     * @param c The required fill colour
     * @throws IllegalArgumentException if <tt>c</tt> is not a <tt>Color</tt>, a <tt>GradientPaint</tt> or a <tt>PDFPattern</tt>
     */
    public void setFillColor(Paint c) { 
        if (c == null) {
            fillColor = c;
        } else if (c instanceof Color) {
            fillColor = ((Color)c).getAlpha() == 0 ? null : c; 
        } else if (c instanceof GradientPaint || c instanceof PDFPattern) { 
            fillColor = c;
        } else {
            throw new IllegalArgumentException(encodedStrings[63]);
        }
    }

    /**
     * Sets the line colour used for this style. You must set this to a non-null value to outline 
     * other PDF objects such as Line, Rectangle or Ellipse. The colour can be a standard java 
     * <tt>Color</tt>, a <tt>GradientPaint</tt> or a <tt>PDFPattern</tt>. A fully transparent colour is stored as null.
     * @param c The required line colour
     * @throws IllegalArgumentException if <tt>c</tt> is not a <tt>Color</tt>, a <tt>GradientPaint</tt> or a <tt>PDFPattern</tt>
     */
    public void setLineColor(Paint c) { 
        if (c == null) {
            lineColor = c;
        } else if (c instanceof Color) {
            lineColor = ((Color)c).getAlpha() == 0 ? null : c; 
        } else if (c instanceof GradientPaint || c instanceof PDFPattern) { 
            lineColor = c;
        } else {
            throw new IllegalArgumentException(encodedStrings[94]);
        }
    }

    /**
     * Sets the width of lines defined using this style
     * @param f The thickness of the line
     */
    public void setLineWeighting(float f) { lineWeighting = f; }

    /**
     * Sets the dashing pattern to be used in drawing the lines. Set both the 
     * "on" and "off" parameters to zero if you wish to disable line dashing.
     * @param on The distance to leave the "pen" on the page while drawing
     * @param off The distance to lift the "pen" from the page while drawing
     * @param phase The phase of the dash pattern at the start of the line
     */
    public void setLineDash(float on, float off, float phase) { 
        if (on <= 0 || off <= 0) {
            on = off = phase = 0;
        } else if (phase < 0) {
            phase = 0;
        } else {
            phase = phase % (on + off);
        }
        lineDashOn = on; lineDashOff = off; lineDashPhase = phase; 
    }

    /**
     * Sets the font and font size to use for text in the style object.
     * @param newfont The font to be applied.
     * @param newsize The font size
     */
    public void setFont(PDFFont newfont, float newsize) { this.font = newfont; this.fontSize = newsize; }

    /**
     * Set whether a block of text is justified
     * @param align The required text alignment. For valid values see the <tt>TEXTALIGN_</tt> fields of this class
     */
    public void setTextAlign(int align) { textAlign = align; }

    /** 
     * Set the spacing between lines as a multiple of the font's default leading.
     * @param newspacing The required spacing between lines
     */
    public void setTextLineSpacing(float newspacing) { textLineSpacing = newspacing; }

    /** 
     * Set the indentation of text.
     * @param i The required indentation
     */
    public void setTextIndent(float i) { textIndent = i; }

    /** 
     * Sets the justification ratio, limited to the range 0 to 1. Defaults to 0.5.
     * @param newjustify The required justification ratio
     */
    public void setTextJustificationRatio(float newjustify) {
        if (newjustify < 0f) { newjustify = 0f; }
        else if (newjustify > 1f) { newjustify = 1f; }
        textJustificationRatio = newjustify;
    }

    /** 
     * Sets the style used to draw text, and can be used for effects such as 
     * "outlined" text. Possible values are as defined in the <tt>FONTSTYLE_</tt>
     * constants of this class. Values out of range are treated as <tt>FONTSTYLE_FILLED</tt>.
     * @param newstyle The required font style
     */ 
    public void setFontStyle(int newstyle) { if (newstyle < 0 || newstyle > FONTSTYLE_INVISIBLE) { newstyle = 0; } fontStyle = newstyle; }

    /**
     * Sets whether the text should be underlined
     * @param newstyle The required underline setting
     */
    public void setTextUnderline(boolean newstyle) { textUnderline = newstyle; }

    /**
     * Sets whether the text should be struck out
     * @param newstyle The required setting
     */
    public void setTextStrikeOut(boolean newstyle) { textStrikeOut = newstyle; }

    /**
     * Sets whether the text should written in SMALL CAPITALS, ie lowercase letters drawn as
     * uppercase at size * 0.8 points.
     *
     * @param newstyle <code>true</code> if the text should be drawn in small caps.
     */
    public void setTextSmallCaps(boolean newstyle) { textSmallCaps = newstyle; }

    /** 
     * Sets the amount of extra spacing included between characters, in
     * 1/1000ths of the font size. Negative values move characters closer together.
     *
     * @param newspacing The required spacing
     */
    public void setTrackKerning(float newspacing) { trackKerning = newspacing; }

    /** 
     * Sets the text rise, in ems - ie, move characters up or down in order to indicate
     * a superscript or subscript.
     * @param newrise The required rise
     * @see setFont
     */
    public void setTextRise(float newrise) { textRise = newrise; }

    /** 
     * Sets the stretch - causes the characters to be wider or narrower. Allowed values
     * are any positive number; values over 1 cause the text to be extended. Note this
     * parameter does not affect the up/down <i>height</i> of the character, unlike
     * the <tt>setTextRise</tt> method.
     *
     * @param newstretch 1 for the normal "style" of the font, != 1 for a stretched version.
     * @throws IllegalArgumentException if the stretch is not positive
     */
    public void setTextStretch(float newstretch) { 
        if (newstretch <= 0) { throw new IllegalArgumentException(encodedStrings[65]); } 
        textStretch = newstretch; 
    }

    /** 
     * Add a backup font to the font. If <tt>font</tt> doesn't have a glyph for a particular
     * character used, each backup font is asked in turn until one contains the glyph.
     * 
     * @param backupfont the required <tt>PDFFont</tt>
     * @throws NullPointerException if the font is null
     */
    public void addBackupFont(PDFFont backupfont) {
        if (backupFonts == null) { backupFonts = new ArrayList(5); }
        if (backupfont == null) { throw new NullPointerException(encodedStrings[15]); }
        backupFonts.add(backupfont);
    }

    /* Set the backup font at a particular index */
    void setBackupFont(int k, PDFFont backupfont) {
        backupFonts.set(k, backupfont);
    }

    /**
     * Set the form style. This is only required for objects
     * representing a Form field. Ignored otherwise. The following 
     * constants are supported:
     * <dl>
     * <dd>FORMSTYLE_SOLID
     * <dd>FORMSTYLE_INSET
     * <dd>FORMSTYLE_BEVEL
     * <dd>FORMSTYLE_UNDERLINE
     * <dd>FORMSTYLE_INVERT
     * <dd>FORMSTYLE_OUTLINE
     * </dl>
     */
    public void setFormStyle(int bcstyle) { formStyle = (byte)bcstyle; }

    /**
     * Specifies the character to use to draw a radiobutton
     * @param c the character to use. See the <tt>FORMRADIOBUTTONSTYLE_</tt> constants
     */
    public void setFormRadioButtonStyle(char c) { formRadioButtonStyle = c; }

    /**
     * Specifies the character to use to draw a checkbox
     * @param c the character to use. See the <tt>FORMRADIOBUTTONSTYLE_</tt> constants
     */
    public void setFormCheckboxStyle(char c) { formCheckboxStyle = c; }

    /** Sets the paint method (how overlapping or overly large shapes are filled).
     * Possible values are:
     * <dl>
     * <dd><b>PDFStyle.PAINTMETHOD_NONZEROWINDING</b>
     * <dd><b>PDFStyle.PAINTMETHOD_EVENODD</b>
     * </dl>
     * The default is PAINTMETHOD_NONZEROWINDING
     */
    public void setPaintMethod(int method) { paintMethod = method == PAINTMETHOD_NONZEROWINDING ? ' ' : '*'; }
    /** Sets the line cap style (one of the LINECAP_ constants) */
    public void setLineCap(int c) { lineCap = c; }
    /** Sets the line join style (one of the LINEJOIN_ constants) */
    public void setLineJoin(int c) { lineJoin = c; }

    private int getFillAlpha() {
        return fillColor == null || !(fillColor instanceof Color) ? 255 : ((Color)fillColor).getAlpha();
    }

    private int getLineAlpha() {
        return lineColor == null || !(lineColor instanceof Color) ? 255 : ((Color)lineColor).getAlpha();
    }

    /** Gets the line cap style */
    public int getLineCap() {return lineCap;}
    /** Gets the line join style */
    public int getLineJoin() {return lineJoin;}
    /** Gets the line colour used on the style */
    public Paint getLineColor() { return lineColor; }
    /** Gets the fill colour used on the style */
    public Paint getFillColor() { return fillColor; }
    /** Gets the paint method used on the style */
    char getPaintMethod() { return paintMethod;}
    /** Gets the font size */
    public float getFontSize() { return fontSize; }
    /** Gets whether the text is underlined in the style*/
    boolean isTextUnderline() { return textUnderline; }
    /** Gets whether the text is struck out in the style*/
    boolean isTextStrikeOut() { return textStrikeOut; }
    /** Gets whether small capitals is set in the style */
    boolean isTextSmallCaps() { return textSmallCaps; }
    /** Gets the line spacing in the style */
    public float getTextLineSpacing() {return textLineSpacing;}
    /** Gets the line weighting (width) in the style */
    public float getLineWeighting() {return lineWeighting;}
    /** Gets the kerning used in the style (see the setTrackKerning method) */
    float getTrackKerning() {return trackKerning;}
    /** Gets the text alignment style (See the TEXTALIGN_ constants) */
    int getTextAlign() {return textAlign;}
    /** Gets the text indent amount in  the style */
    public float getTextIndent() {return textIndent;}
    /** Gets the font leading used in the style, ie the spacing between lines in points */
    public float getFontLeading() { return getFont()==null ? 0f : getFont().getDefaultLeading() * fontSize * getTextLineSpacing(); }
    /** Gets the text style (See the FONTSTYLE_ constants) */
    public int getFontStyle() {return fontStyle;}
    /** Gets the text rise in ems of the style */
    float getTextRise() {return textRise;}
    /** Gets the text stretch in the style */
    float getTextStretch() {return textStretch;}
    /** Gets the line dash 'on' */
    public float getLineDashOn() {return lineDashOn;}
    /** Gets the line dash 'off' */
    public float getLineDashOff() {return lineDashOff;}
    /** Gets the line dash phase */
    public float getLineDashPhase() {return lineDashPhase;}
    /** Gets the active font in the style. This may return null */
    public PDFFont getFont() { return font;}
    /** Gets a backup font given its index, counting from 0. If no such backup font
     * is defined (including if no backup fonts have been set), null is returned 
     */
    public PDFFont getBackupFont(int i) {
        return backupFonts==null || i < 0 || i >= backupFonts.size() ? null : (PDFFont) backupFonts.get(i);
    }
    /** Gets the Justification ratio for the style */
    float getTextJustificationRatio() {return textJustificationRatio;}
    /** Gets the Form style */
    public int getFormStyle() {return(formStyle);}
    /** Gets the Form character used to draw a radiobutton */
    public char getFormRadioButtonStyle() {return(formRadioButtonStyle);}
    /** Gets the Form character used to draw a checkbox */
    public char getFormCheckboxStyle() {return(formCheckboxStyle);}

    /**
     * Return the required text rotation
     *
     * @return the rotation, in degrees
     */
    int getRotation() {
        return rotation;
    }

    /**
     * Set the rotation of the text, and therefore the direction of 
     * writing. Valid values are 0,90,180 or 270; other values are ignored
     */
    void setRotation(int r) {
        r = (r + 3600) % 360;
        if (r==0 || r==90 || r==180 || r==270) {
            rotation = r;
        }
    }

    /**
     * Gets the length of the supplied text in this style, after
     * applying the font's ligatures.
     * @param text The text to check
     */
    public float getTextLength(String text) {
        char[] chars = text.toCharArray();
        getFont().ligaturize(chars, 0, chars.length, null);
        return getTextLength(chars, 0, chars.length);
    }

    /**
     * Gets the left edge of the supplied text relative to the start
     * position. This is always 0.
     * @param text The text to check
     */
    public float getTextLeft(String text) { return 0; }

    /**
     * Gets the right edge of the supplied text relative to the start
     * position, which is the length of the text.
     * @param text The text to check
     */
    public float getTextRight(String text) { return getTextLength(text); }

    /**
     * Gets the top of the supplied text relative to the baseline,
     * in points.
     * @param text The text to check
     */
    public float getTextTop(String text) { return getFont().getTop(text) * fontSize; }

    /**
     * Gets the bottom of the supplied text relative to the baseline,
     * in points.
     * @param text The text to check
     */
    public float getTextBottom(String text) { return getFont().getBottom(text) * fontSize; }

    /**
     * Get the advanceWidth of the character with the given code in the appropriate units
     */
    float getCharacterWidth(int charcode) {
        return getFont().getCharWidth(charcode) * textStretch * fontSize / 1000f;
    }

    /**
     * Writes to the two parallel arrays provided the advance width and kerning
     * of each character in the subarray, if the arrays are not null. Returns
     * the total length.
     */
    public float getTextWidths(char[] chars, int off, int len, float[] advanceWidths, float[] kerning) {
        float length = 0f;
        int index = 0;
        PDFFont font = getFont();
        int m = off + len;
        // Precalculated scale value
        float mscale = fontSize * textStretch / 1000f;
        float smallmscale = mscale * 0.8f;
        boolean fontsubst = false;
        for (int k = off ; k < m; k++) {
            int charcode = chars[k];
            // Combine a surrogate pair into a single code point
            if (charcode >= 0xd800 && charcode <= 0xdbff) {
                charcode = PDFFont.combineSurrogates(charcode, chars[++k]);
            } else {
                if (textSmallCaps) {
                    char c = Character.toUpperCase((char)charcode);
                    if (c == charcode) {
                        fontsubst = false;
                    } else {
                        charcode = c;
                        fontsubst = true;
                    }
                }
            }
            PDFFont currentfont = font;
            float width, kern;
            // Characters of a zero-width type get no advance or kerning
            if (!PDFFont.isZeroWidthType(PDFFont.getCharType(charcode))) {
                // Calculate the width of the first character
                width = currentfont.getCharWidth(charcode) * (fontsubst ? smallmscale : mscale);
                int q = 0;
                // If the font doesn't have a width for the character, and it doesn't
                // actually define the character either, try the backup fonts until one does,
                // falling back to the main font if none of them do
                while (width == 0 && !currentfont.isDefined(charcode)) {
                    currentfont = getBackupFont(q);
                    if (currentfont == null) {
                        currentfont = font;
                        break;
                    }
                    width = currentfont.getCharWidth(charcode) * (fontsubst ? smallmscale : mscale);
                    q++;
                }
                if (k < m-1) {
                    int nextcharcode = chars[k+1];
                    if (nextcharcode >= 0xd800 && nextcharcode <= 0xdbff) {
                        nextcharcode = PDFFont.combineSurrogates(nextcharcode, chars[k+2]);
                    }        
                    kern = currentfont.getPairAdjustment(charcode, nextcharcode, 0f, 0f);
                    kern = kern * (fontsubst ? smallmscale : mscale) + trackKerning * mscale;
                } else {
                    kern = trackKerning * fontSize / 1000f;
                }
            } else {
                width = 0f;
                kern = 0f;
            }
            length += width + kern;
            if (advanceWidths != null) {
                advanceWidths[index] = width;
                kerning[index] = kern;
                if (charcode > 0xffff) { index++; }
                index++;
            }
        }
        return length;
    }

    /**
     * Get the length of a string as it would be displayed in points
     */
    public float getTextLength(char[] chars, int offset, int len) {
        float length = 0;
        PDFFont font = getFont();
        if (font != null && len != 0) {
            if (!font.isHorizontal()) {
                throw new RuntimeException(encodedStrings[64]);
            }
            if (backupFonts == null && !isTextSmallCaps()) {
                length = font.measureChars(chars, offset, len);
                length = (length + trackKerning * len / 1000) * fontSize * textStretch;
            } else {
                return getTextWidths(chars, offset, len, null, null);
            }
        }
        return length < 0 ? -length : length;
    }

	/**
	 * Return a clone of this style, adjusted to the correct settings
	 * for superscript, using the size and position given by the font.
     *
	 * @return the superscripted style
	 */
	public PDFStyle superscriptClone() {
		PDFStyle newstyle = new PDFStyle(this); 
        if (font != null) {
            newstyle.fontSize = fontSize * font.getSubscriptSize();
            newstyle.textRise = font.getSuperscriptPosition();
        }
        return newstyle;
	}

	/**
	 * Return a clone of this style, adjusted to the correct settings
	 * for subscript, using the size and position given by the font.
     *
	 * @return the subscripted style
	 */
	public PDFStyle subscriptClone() {
		PDFStyle newstyle = new PDFStyle(this); 
        if (font != null) {
            newstyle.fontSize = fontSize * font.getSubscriptSize();
            newstyle.textRise = font.getSubscriptPosition();
        }
        return newstyle;
	}

	public Object clone() {
		PDFStyle style = null;
		try {
			style = (PDFStyle)super.clone(); 
            style.backupFonts = backupFonts == null ? null : new ArrayList(style.backupFonts);
		} catch (CloneNotSupportedException e) { }
		return style;
	}

    /* Writes paint1 if it differs from paint2; returns true if anything was written */
    private boolean writePaintChange(PDFCanvas out, Paint paint1, Paint paint2, boolean fill) {
        boolean same = paint1.equals(paint2);
	    if (same && paint1 instanceof Color) {
            same = ((Color)paint1).getColorSpace() == ((Color)paint2).getColorSpace();
        }
        if (!same) {
            if (paint1 instanceof Color) {
                writeColor(out, (Color)paint1, paint2 instanceof Color ? (Color)paint2 : null, fill);
            } else if (paint1 instanceof GradientPaint) {
                PDFShading shading = PDFShading.fromGradientPaint((GradientPaint)paint1);
                out.writeString(encodedStrings[1]);
                out.writeObject(shading);
                out.writeString(encodedStrings[0]);
            } else if (paint1 instanceof PDFPattern) {
                PDFCanvas c = ((PDFPattern)paint1).getCanvas();
                out.writeString(encodedStrings[1]);
                out.writeObject(c);
                out.writeString(encodedStrings[0]);
            }
            return true;
        }
        return false;
    }

    /* Write a standard java colour */
    private void writeColor(PDFCanvas out, Color color, Color color2, boolean fill) {
        PDFColorSpace cs = PDFColorSpace.forColorSpace(color.getColorSpace());
        if (cs == PDFColorSpace.DEVICE_RGB) {
            out.getOutputProfile().addFeature(OutputProfile.Feature.ColorSpaceDeviceRGB);
            out.writeFloat(color.getRed() / 255f);
            out.writeSpace();
            out.writeFloat(color.getGreen() / 255f);
            out.writeSpace();
            out.writeFloat(color.getBlue() / 255f);
            out.writeString(fill ? encodedStrings[82] : encodedStrings[81]);
            out.registerResource(PDFColorSpace.DEFAULT);
        } else if (cs == PDFColorSpace.DEVICE_GRAY) {
            out.getOutputProfile().addFeature(OutputProfile.Feature.ColorSpaceDeviceGray);
            out.writeFloat(color.getRed() / 255f);
            out.writeString(fill ? encodedStrings[84] : encodedStrings[83]);
        } else if (cs == PDFColorSpace.DEVICE_CMYK) {
            out.getOutputProfile().addFeature(OutputProfile.Feature.ColorSpaceDeviceCMYK);
			float[] comps = new float[4];
			color.getColorComponents(comps);
			if (comps[0] == 0f && comps[1] == 0f && comps[2] == 0f) {
                // Black only, so write it as a gray value
                out.writeFloat(1 - comps[3]);
                out.writeString(fill ? encodedStrings[84] : encodedStrings[83]);
            } else {
                out.writeFloat(comps[0]);
                out.writeSpace();
                out.writeFloat(comps[1]);
                out.writeSpace();
                out.writeFloat(comps[2]);
                out.writeSpace();
                out.writeFloat(comps[3]);
                out.writeString(fill ? encodedStrings[79] : encodedStrings[77]);
            }
        } else {
            // Generic colour space. Use a ColorSpace object
            boolean csequal = color.getColorSpace().equals(color2 == null ? null : color2.getColorSpace());
            if (!csequal) {
                out.writeObject(cs);
                out.writeString(fill ? encodedStrings[75] : encodedStrings[80]);
            }
            float[] comps = color.getColorComponents(null);
            for (int i=0;i<comps.length;i++) {
                out.writeFloat(comps[i]);
                out.writeSpace();
            }
            out.writeString(fill ? encodedStrings[76] : encodedStrings[78]);
        }
    }

    // Create a Dictionary for the specified alpha values
    static final PDFDictionary createAlphaState(int stroke, int fill) {
            if (stroke < 0) { stroke = 0; }
            if (stroke > 0xff) { stroke = 0xff; }
            if (fill < 0) { fill = 0; }
            if (fill > 0xff) { fill = 0xff; }
            PDFDictionary dict = new PDFDictionary(encodedStrings[98]);
            dict.put(encodedStrings[97], new PDFNumber(stroke / 255f));
            dict.put(encodedStrings[95], new PDFNumber(fill / 255f));
            dict.put(encodedStrings[96], PDFKeyword.GSTATE_FLAG);
            return dict;
    }

	/**
	 * Write to the PDFCanvas the changes needed to go from the
	 * "start" style to this one, updating "start" to match as it goes.
	 */
	void writeChanges(PDFStyle start, PDFCanvas out) {
        if (start == this) {
            return;
        }

        if (getLineAlpha() != start.getLineAlpha() || getFillAlpha() != start.getFillAlpha()) {
            PDFDictionary alphastate = createAlphaState(getLineAlpha(), getFillAlpha());
            out.writeObject(alphastate);
            out.writeString(encodedStrings[14]);
        }

		boolean changedStyle = false;
	    if (getFillColor() != null && writePaintChange(out, getFillColor(), start.getFillColor(), true)) {
            // Update in the start style, so we can chain through several changes
            start.setFillColor(getFillColor());
            changedStyle = true;
        }
	    if (getLineColor() != null && writePaintChange(out, getLineColor(), start.getLineColor(), false)) {
            // Update in the start style, so we can chain through several changes
            start.setLineColor(getLineColor());
            changedStyle = true;
        }
		if (font != null) {
			if (font != start.getFont() || fontSize != start.fontSize) {
				out.writeObject(font); out.writeFloat(fontSize);
                out.writeString(encodedStrings[5]);
                changedStyle = true;
                start.setFont(font,fontSize);
			}
			if (textStretch != start.textStretch) {
				out.writeFloat(textStretch * 100); 
                out.writeString(encodedStrings[11]);
                start.textStretch = textStretch;
                changedStyle = true;
			}
			if (textRise != start.textRise) {
				out.writeFloat(textRise * fontSize);
                out.writeString(encodedStrings[9]);
                start.textRise = textRise;
                changedStyle = true;
			}
			if (fontStyle != start.fontStyle) {
				out.writeInt(fontStyle);
                out.writeString(encodedStrings[8]);
                start.fontStyle = fontStyle;
                changedStyle = true;
			}
		}
		if (lineDashPhase != start.lineDashPhase || lineDashOn != start.lineDashOn || lineDashOff != start.lineDashOff) {
			PDFArray array = new PDFArray(2);
			if (lineDashOn != 0 && lineDashOff != 0) {
				array.add(new PDFNumber(lineDashOn)); 
				array.add(new PDFNumber(lineDashOff)); 
			}
			out.writeObject(array);
            out.writeFloat(lineDashPhase);
            out.writeString(encodedStrings[13]);
			start.lineDashOn = lineDashOn;
			start.lineDashOff = lineDashOff;
			start.lineDashPhase = lineDashPhase;
            changedStyle = true;
		}
		if (lineCap != start.lineCap) {
            out.writeInt(lineCap);
            out.writeString(encodedStrings[12]);
			start.lineCap = lineCap;
            changedStyle = true;
		}
		if (lineJoin != start.lineJoin) {
			out.writeInt(lineJoin);
            out.writeString(encodedStrings[10]);
			start.lineJoin = lineJoin;
            changedStyle = true;
		}
		if (lineWeighting != start.lineWeighting) {
			if (lineWeighting == 0f) {
				out.getOutputProfile().addFeature(OutputProfile.Feature.ZeroWidthLine);
			} else if (lineWeighting < 0.2) {
				out.getOutputProfile().addFeature(OutputProfile.Feature.Hairline);
			}
			out.writeFloat(lineWeighting);
            out.writeString(encodedStrings[7]);
			start.lineWeighting = lineWeighting;
            changedStyle = true;
		}
		if (changedStyle) {
            out.writeString("\n");
        }
	}

    /**
     * Returns a String representing the style
     */
	public String toString() {
		String alignstyles[] = {encodedStrings[49], encodedStrings[38], encodedStrings[16], "", encodedStrings[60], "", "", "", encodedStrings[50]};
        String vertstyles[] = {"", encodedStrings[36], encodedStrings[40], "", encodedStrings[21]};
		String capstyles[] = {"", encodedStrings[35], encodedStrings[53]};
		String joinstyles[] = {"", encodedStrings[35], encodedStrings[29]};
		String fontstyles[] = {"", encodedStrings[32], encodedStrings[59], encodedStrings[31]};
		String formstyles[] = {encodedStrings[56], encodedStrings[51], encodedStrings[42], encodedStrings[46], encodedStrings[61], encodedStrings[52], encodedStrings[32]};
		String t = encodedStrings[48] + Integer.toHexString(System.identityHashCode(this)) + " ";
		if (lineColor != null) {
			t = t + encodedStrings[22] + colorToHex(lineColor) + " ";
		}
		if (fillColor != null) {
			t = t + encodedStrings[37] + colorToHex(fillColor) + " ";
		}
		if (textIndent != 0) {
			t = t + encodedStrings[18] + textIndent + " ";
		}
		if (font != null) {
			t = t + encodedStrings[47] + font.get(encodedStrings[57]) + "" + fontSize + encodedStrings[54] ;
            if ((textAlign & 0x8f)!=0 && font!=null) {
                int align = textAlign & 0x8f;
                if (align == 128) { align = 0; }
                t = t + encodedStrings[20] + alignstyles[align] + " ";
            }
            if ((textAlign & 0x70)!=0 && font!=null) {
                t = t + encodedStrings[45] + vertstyles[(textAlign & 0x70)>>4] + " ";
            }
        }
        if (textLineSpacing != 1f) {
            t = t + encodedStrings[26]+textLineSpacing + " ";
        }
        if (textJustificationRatio != 0.5) { /* Default ratio is 0.5 */
            t = t + encodedStrings[58]+textJustificationRatio + " ";
        }
		if (lineCap != LINECAP_BUTT) {
			t = t + encodedStrings[24] + capstyles[lineCap] + " ";
		}
		if (lineJoin != LINEJOIN_MITER) {
			t = t + encodedStrings[19] + joinstyles[lineJoin] + " ";
		}
		if (fontStyle != FONTSTYLE_FILLED) {
			t = t + encodedStrings[23] + fontstyles[fontStyle] + " ";
		}
		if (textUnderline) {
			t = t + encodedStrings[44];
		}
		if (textStrikeOut) {
			t = t + encodedStrings[30];
		}
		if (textSmallCaps) {
			t = t + encodedStrings[41];
		}
		if (textRise != 0f) {
			t = t + encodedStrings[28]+textRise + " ";
		}
		if (trackKerning != 0) {
			t = t + encodedStrings[33] + trackKerning + " ";
		}
		if (textStretch != 1f) {
			t = t + encodedStrings[39] + textStretch + " ";
		}
		if (formRadioButtonStyle != FORMRADIOBUTTONSTYLE_CIRCLE) {
			t = t + encodedStrings[34] + Integer.toHexString(formRadioButtonStyle) + " ";
		}
		if (formCheckboxStyle != FORMRADIOBUTTONSTYLE_CHECK) {
			t = t + encodedStrings[17] + Integer.toHexString(formCheckboxStyle) + " ";
		}
		if (formStyle != FORMSTYLE_SOLID) {
			t = t + encodedStrings[27] + formstyles[formStyle] + " " ;
		}
		if (lineWeighting != 1f) {
			t = t + encodedStrings[62] + lineWeighting + " ";
		}
		if (lineDashOn != 0 && lineDashOn != 0) {
			t = t + encodedStrings[55]+lineDashOn+" "+lineDashOff+encodedStrings[43]+lineDashPhase+encodedStrings[25];
		}
		return t.substring(0,t.length()-1) + "";
	}

    // Return a Color as an rgb hex descriptor
    private final static String colorToHex(Paint c) {
        char[] hex = {};
        if (c instanceof Color) {
            String colorstring;
            if (c == null) { 
                colorstring = encodedStrings[6];
            } else {
                colorstring = "" + hex[((Color)c).getRed()>>4] + hex[((Color)c).getRed()&15]
                              + hex[((Color)c).getGreen()>>4] + hex[((Color)c).getGreen()&15]
                              + hex[((Color)c).getBlue()>>4] + hex[((Color)c).getBlue()&15];
            }
            return colorstring;
        } else {
            return c.toString();
        }
    }

    /**
     * Read the style information from a dictionary - usually this
     * will be a Form field dictionary, though it may also be an appearance
     * dictionary.
     */
    static PDFStyle readFromDictionary(PDFDictionary dict) {
        PDFStyle style = null;
        PDFString formstring = dict.getString(encodedStrings[4]);
        if (formstring == null && dict instanceof RadioChoiceField) {
            PDFDictionary kid = dict.getDictionary(encodedStrings[91]);
            while (kid != null) {
                if (kid.containsKey(encodedStrings[4])) {
                    break;
                }
                kid = kid.getDictionary(encodedStrings[91]);
            }
            if (kid == null) {
                formstring = new PDFString(encodedStrings[86], TextEncoding.DEFAULT);
            } else {
                formstring = kid.getString(encodedStrings[4]);
            }
        }
        if (formstring != null) {
            String fontname = null;
            float fontsize = 0;
            Paint fontpaint = CMYKColorSpace.BLACK;
            style = new PDFStyle();
            ArrayList list = new ArrayList();
            StringTokenizer tokens = new StringTokenizer(formstring.getText(TextEncoding.DEFAULT), " ");
            while (tokens.hasMoreTokens()) {
                list.add(tokens.nextToken());
            }
            String strings[] = (String[])list.toArray(new String[0]);
            for (int i = 0; i < strings.length; i++) {
                if (strings[i].equals(encodedStrings[87])) {
                    fontsize = Float.parseFloat(strings[i-1]);
                    fontname = PDFName.decodeName(strings[i-2]);
                } else if (strings[i].equals("")) {
                    float k = Float.parseFloat(strings[i-1]);
                    fontpaint = k == 0 ? (Paint)CMYKColorSpace.BLACK : CMYKColorSpace.getColor(0f,0f,0f,1f-k);
                } else if (strings[i].equals(encodedStrings[92])) {
                    float r = Float.parseFloat(strings[i-3]);
                    float grn = Float.parseFloat(strings[i-2]);
                    float b = Float.parseFloat(strings[i-1]);
                    fontpaint = r+grn+b == 0 ? (Paint)Color.black : (Paint)new Color(r,grn,b);
                }
            }
            if (dict instanceof RadioChoiceField) {
                fontname = encodedStrings[90];
            }
            PDFDictionary fontdict = (PDFDictionary)dict.getResource(encodedStrings[89], fontname);
            PDFFont font = FontFactory.loadFont(fontdict, FontFactory.getFontCache(dict.getPDF()), true);
            if (font == null) { // Failed to resolve reference, make one up
                PDFFont parent = StandardFont.forName(fontname);
                if (parent == null) {
                    parent = StandardCJKFont.findFont(fontname);
                    if (parent == null) {
                        PDF.logWarning(encodedStrings[85], encodedStrings[93] +fontname+ encodedStrings[88]);
                        parent = new StandardFont(4);
                    }
                }
                font = Form.cachedFont(parent);
            }
            FontFactory.getFontCache(dict.getPDF()).putFont(fontdict, font);
            style.setFillColor(fontpaint);
            style.setFont(font, fontsize);
            if (dict instanceof FormText || (dict instanceof WidgetAnnotation && ((WidgetAnnotation)dict).getField() instanceof FormText)) {
                if (dict.getNumber("") != null) {
                    int align = dict.getNumber("").intValue();
                    style.setTextAlign(align == 2 ? TEXTALIGN_RIGHT : (align == 1 ? TEXTALIGN_CENTER : TEXTALIGN_LEFT));
                }
            }
        }
        return style;
    }

    /**
     * Write style information to a Dictionary - usually this
     * will be a Form field dictionary, though it may also be an appearance
     * dictionary
     */
    static void writeToDictionary(PDFDictionary dict, PDFStyle style) {
        if (style != null) {
            Color fontcolor = (Color)style.getFillColor();
            ByteArrayOutputStream buf = new ByteArrayOutputStream(30);
            try {
                PDFName.writeName(style.getFont().getBaseFontName(), buf);
                buf.write(' ');
                PDFNumber.write(style.getFontSize(), buf);
                PDFObject.writeString(encodedStrings[5], buf);
                if (fontcolor.getColorSpace().getNumComponents() == 1) { // b/w
                    float blackwhite = fontcolor.getColorComponents(null)[0];
                    PDFNumber.write(blackwhite, buf); 
                    PDFObject.writeString(encodedStrings[3], buf);
                } else {
                    PDFNumber.write(fontcolor.getRed() / 255f, buf);
                    buf.write(' ');
                    PDFNumber.write(fontcolor.getGreen() / 255f, buf);
                    buf.write(' ');
                    PDFNumber.write(fontcolor.getBlue() / 255f, buf);
                    PDFObject.writeString(encodedStrings[2], buf);
                }
            } catch (IOException e) { }
            dict.put(encodedStrings[4], new PDFString(buf.toByteArray()));
            dict.remove("");
            if (dict instanceof FormText || (dict instanceof WidgetAnnotation && ((WidgetAnnotation)dict).getField() instanceof FormText)) {
                int align = style.getTextAlign() & 0x8f;
                if (align == TEXTALIGN_RIGHT) {
                    dict.put("", new PDFNumber(2));
                } else if (align == TEXTALIGN_CENTER) {
                    dict.put("", new PDFNumber(1));
                }
            }
        }
    }

    /**
     * Returns true if the Paint is a regular Java Color object
     */
    static final boolean isColorPaint(Paint p) {
        return p instanceof Color;
    }

	private static char[] xorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length == 1) { c[0] ^= '}'; }
		return c;
	}
	
	private static String xorDecode(char[] c) {
		for (int i=0,l=c.length;i<l;i++) {
			char q = 0;
			switch(i%5) {
				case 0: q = (char)60; break;
				case 1: q = (char)126; break;
				case 2: q = (char)74; break;
				case 3: q = (char)53; break;
				case 4: q = (char)125; break;
			}
			c[i] ^= q;
		}
		return new String(c).intern();
	}
}
