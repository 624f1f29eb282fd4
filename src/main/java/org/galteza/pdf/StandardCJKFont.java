package org.galteza.pdf;

/**
 * One of the standard Adobe Chinese, Japanese and Korean fonts.
 */
public class StandardCJKFont extends PDFFont implements Cloneable {

    public static final int STSONG = 0;
    public static final int MSUNG = 1;
    public static final int MHEI = 2;
    public static final int HEISEIMIN = 3;
    public static final int HEISEIKAKUGO = 4;
    public static final int HYGOTHIC = 5;
    public static final int HYSMYEONGJO = 6;

    /** Regular font style */
    public static final int REGULAR = 0;
    /** Bold font style */
    public static final int BOLD = 1;
    /** Italic font style */
    public static final int ITALIC = 2;

    /** 
     * Create a new Standard CJK Font
     * @param fontCode the font required, one of the font constants
     * @param fontStyle one of REGULAR, BOLD or ITALIC
     */
    public StandardCJKFont(int fontCode, int fontStyle) {
	super(new org.galteza.pdf2.StandardCJKFont(fontCode,fontStyle));
    }
}
