package org.galteza.pdf;

/**
 * One of the 14 standard fonts built into PDF readers.
 */
public class StandardFont extends PDFFont {

    /** Courier Bold  */
    public static final int COURIERBOLD = 0;
    /** Courier Bold Oblique */
    public static final int COURIERBOLDOBLIQUE = 1;
    /** Courier Oblique */
    public static final int COURIEROBLIQUE = 2;
    /** Courier */
    public static final int COURIER = 3;
    /** Helvetica Bold  */
    public static final int HELVETICABOLD = 4;
    /** Helvetica Bold Oblique */
    public static final int HELVETICABOLDOBLIQUE = 5;
    /** Helvetica Oblique */
    public static final int HELVETICAOBLIQUE = 6;
    /** Helvetica */
    public static final int HELVETICA = 7;
    /** Symbol */
    public static final int SYMBOL = 8;
    /** Times Bold  */
    public static final int TIMESBOLD = 9;
    /** Times Bold Italic */
    public static final int TIMESBOLDITALIC = 10;
    /** Times Italic */
    public static final int TIMESITALIC = 11;
    /** Times */
    public static final int TIMES = 12;
    /** Zapf Dingbats */
    public static final int ZAPFDINGBATS = 13;

    // Maps the font constants of this class to the codes of org.galteza.pdf2.StandardFont
    private static final int[] fontCodes = { 1, 3, 2, 0, 5, 7, 6, 4, 12, 9, 11, 10, 8, 13 };

    /**
     * Create a new StandardFont
     * @param fontCode one of the font constants of this class
     */
    public StandardFont(int fontCode) {
	super(new org.galteza.pdf2.StandardFont(fontCodes[fontCode]));
    }

    /**
     * Get the italic version of this font.
     * @return the italic version of this font
     */
    public PDFFont versionItalic() {
	return (PDFFont)PDFWrapper.wrap(((org.galteza.pdf2.StandardFont)font).versionItalic());
    }

    /**
     * Get the bold version of this font.
     * @return the bold version of this font
     */
    public PDFFont versionBold() {
	return (PDFFont)PDFWrapper.wrap(((org.galteza.pdf2.StandardFont)font).versionBold());
    }

    /**
     * Get the regular version of this font.
     * @return the regular version of this font
     */
    public PDFFont versionRegular() {
	return(PDFFont)PDFWrapper.wrap(((org.galteza.pdf2.StandardFont)font).versionRegular());
    }
}
