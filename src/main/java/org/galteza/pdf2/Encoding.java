package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A single-byte encoding: a table of 256 codes, each standing for one Unicode
 * character (0 where the code is unused). Used for simple fonts, and as the
 * base of {@link TextEncoding}.
 */
class Encoding extends FontEncoding {

    private final char[] table;
    private final String pdfName;
    private Map reverse;

    /** MacRomanEncoding. */
    static final Encoding ALTERNATE = new Encoding(CompactFontData.toChars(CompactFontData.ALTERNATE_GLYPHS, CompactFontData.ALTERNATE_UNICODE), "MacRomanEncoding");
    /** WinAnsiEncoding. */
    static final Encoding COMMON = new Encoding(CompactFontData.toChars(CompactFontData.COMMON_GLYPHS, CompactFontData.COMMON_UNICODE), "WinAnsiEncoding");
    /** The Adobe StandardEncoding, the built-in encoding of the standard Latin fonts. */
    static final Encoding STANDARD = new Encoding(CompactFontData.toChars(CompactFontData.STANDARD_GLYPHS, null), null);
    /** The built-in encoding of a font whose encoding isn't known: read as StandardEncoding. */
    static final Encoding BUILT_IN = new Encoding(CompactFontData.toChars(CompactFontData.STANDARD_GLYPHS, null), null);
    /** The built-in encoding of the standard font 12, Symbol. */
    static final Encoding STANDARD_FONT_12 = new Encoding(CompactFontData.toChars(CompactFontData.NAMED_FONT_GLYPHS, null), null);
    /** The built-in encoding of the standard font 13, ZapfDingbats. */
    static final Encoding STANDARD_FONT_13 = new Encoding(CompactFontData.toChars(CompactFontData.SPECIAL_GLYPHS, null), null);

    /** Text strings: PDFDocEncoding where it will do, UTF-16 otherwise. As a font encoding, WinAnsiEncoding. */
    static final TextEncoding TEXT = new TextEncoding(COMMON);
    /** The default encoding of text strings and of form field fonts: the same as {@link #TEXT}. */
    static final TextEncoding DEFAULT = TEXT;
    /** Plain strings (URIs, names): the same as {@link #TEXT}. */
    static final TextEncoding PLAIN = TEXT;
    /** Text strings in PDFDocEncoding, or UTF-16 where it won't do: the same as {@link #TEXT}. */
    static final TextEncoding PDF_DOC = TEXT;
    /** Dates: the same as {@link #TEXT}. */
    static final TextEncoding DATE = TEXT;
    /** The text strings of form field options: the same as {@link #TEXT}. */
    static final TextEncoding STRING_ENCODING = TEXT;
    /** Text strings that are always written as UTF-16BE. */
    static final TextEncoding UNICODE = new TextEncoding(COMMON);
    /** Strings drawn in ZapfDingbats, such as the symbol of a check box: its built-in encoding. */
    static final Encoding SYMBOL = STANDARD_FONT_13;
    /** The encoding of the ZapfDingbats font of check boxes and radio buttons: its built-in one. */
    static final Encoding FONT_ENCODING = STANDARD_FONT_13;

    Encoding(char[] table, String pdfName) {
        this.table = table;
        this.pdfName = pdfName;
    }

    /**
     * Return the table of this encoding: for each of the 256 codes, the Unicode
     * character it stands for, or 0 if it is unused.
     */
    char[] getCharTable() {
        return table;
    }

    /**
     * Return the name of this encoding as used in a font's /Encoding entry,
     * or null if it is a font's built-in encoding.
     */
    String getEncodingName() {
        return pdfName;
    }

    /**
     * A table is the same for every font that uses it.
     */
    boolean isCustom() {
        return false;
    }

    /**
     * A shared table belongs to no single font, so there is no font to record.
     */
    void setFont(PDFFont font) {
    }

    /**
     * Return the code for a character, or -1 if this encoding can't encode it.
     */
    int getCode(int ch) {
        if (ch <= 0 || ch > 0xffff)
            return -1;
        Map r = reverse;
        if (r == null) {
            r = new HashMap();
            for (int i = 255; i >= 0; i--) {
                if (table[i] != 0)
                    r.put(new Character(table[i]), new Integer(i));
            }
            reverse = r;
        }
        Integer code = (Integer)r.get(new Character((char)ch));
        if (code == null) {
            int n = PDFFont.normalizeChar(ch);
            if (n != ch)
                code = (Integer)r.get(new Character((char)n));
        }
        return code == null ? -1 : code.intValue();
    }

    /**
     * Return true if this encoding has a code for the character.
     */
    boolean canEncode(int ch) {
        return getCode(ch) >= 0;
    }

    void encode(StringBuffer codes, FilterOutputStream out) throws IOException {
        for (int i = 0, l = codes.length(); i < l; i++) {
            int code = getCode(codes.charAt(i));
            if (code >= 0) {
                out.write(code);
            } else {
                PDF.logWarning("Encoding", "No code for character U+" + Integer.toHexString(codes.charAt(i)) + " in this encoding; it is left out");
            }
        }
    }

    String decode(byte[] data, int off, int len) {
        StringBuffer sb = new StringBuffer(len);
        for (int i = off; i < off + len; i++) {
            int code = data[i] & 0xff;
            sb.append(table[code] != 0 ? table[code] : (char)code);
        }
        return sb.toString();
    }

    /**
     * Return the bytes that stand for a string in this encoding.
     */
    byte[] getBytes(String s) {
        byte[] b = new byte[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            int code = getCode(s.charAt(i));
            if (code >= 0)
                b[n++] = (byte)code;
        }
        if (n == b.length)
            return b;
        byte[] ret = new byte[n];
        System.arraycopy(b, 0, ret, 0, n);
        return ret;
    }

    /**
     * Write a string, in this encoding, to a stream.
     */
    void write(String s, OutputStream out) throws IOException {
        out.write(getBytes(s));
    }

    /**
     * Return the value written for this encoding as a font's /Encoding entry:
     * its name, or for a built-in encoding an encoding dictionary without
     * differences, which stands for the font's own encoding.
     */
    PDFObject toEncodingObject() {
        if (pdfName != null)
            return new PDFName(pdfName);
        PDFDictionary dict = new PDFDictionary("Encoding");
        return dict;
    }
}
