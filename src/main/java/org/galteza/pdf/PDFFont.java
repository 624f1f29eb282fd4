package org.galteza.pdf;

import java.util.Locale;

public class PDFFont extends PDFWrapper {
    final org.galteza.pdf2.PDFFont font;
    Object unwrap() {
        return font;
    }
    PDFFont(org.galteza.pdf2.PDFFont font) {
        this.font = font;
    }
    public boolean isDefined(char c) { return font.isDefined(c); }
    public int getCharWidth(char c) { return font.getCharWidth(c); }
    public float getLeft(String s) { return font.getLeft(s); }
    public float getRight(String s) { return font.getRight(s); }
    public float getTop(String s) { return font.getTop(s); }
    public float getBottom(String s) { return font.getBottom(s); }
    public float getAscender() { return font.getAscender(); }
    public float getDescender() { return font.getDescender(); }
    public float getDefaultLeading() { return font.getDefaultLeading(); }
    public float getUnderlineThickness() { return font.getUnderlineThickness(); }
    public float getUnderlinePosition() { return font.getUnderlinePosition(); }
    public float getStrikeoutThickness() { return font.getStrikeoutThickness(); }
    public float getStrikeoutPosition() { return font.getStrikeoutPosition(); }
    public float getSubscriptSize() { return font.getSubscriptSize(); }
    public float getSuperscriptPosition() { return font.getSuperscriptPosition(); }
    public float getSubscriptPosition() { return font.getSubscriptPosition(); }
    public boolean isHorizontal() { return font.isHorizontal(); }
    public boolean isMonospace() { return font.isMonospace(); }
    public Object clone() {
        PDFFont v = null;
        try { v = (PDFFont)super.clone(); } catch (CloneNotSupportedException e) {}
        return v;
    }

    /**
     * Return the name of the Font, ie "Helvetica-Bold".
     */
    public final String getBaseName() {
        return font.getBaseName();
    }

    /**
     * "Kern" a single combination of two characters - that is, return
     * the spacing adjustment between the two characters when rendered in a paragraph.
     */
    public int getKerning(char c,char c1) {
        return font.getKerning(c,c1);
    }

    /**
     * Replace common character combinations with their Unicode ligature equivalents.
     *
     * @param l the locale of the text
     */
    public String ligaturize(String s,Locale l) {
        return font.ligaturize(s,l);
    }
    /**
     * Replace common character combinations with their Unicode ligature equivalents. This method
     * does the same as the <code>ligaturize(String,Locale)</code> method, but works on
     * character arrays instead.
     * 
     * @param c the character array to read the string from
     * @param start the first character in the array to include in the conversion
     * @param end one greater than the last character in the array to include in the conversion
     * @param l the locale of the text
     * @return new value of <code>end</code>
     */
    public int ligaturize(char[] c,int start,int end,Locale l) {
        return font.ligaturize(c,start,end,l);
    }

    public boolean requote(char[] c,int start,int end,Locale l) {
        return font.requote(c,start,end,l);
    }

}
