package org.galteza.pdf2;

import java.io.CharConversionException;
import java.io.FilterOutputStream;
import java.io.IOException;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * The two-byte encoding of a composite (Type 0) font. Each character is written as
 * the two-byte code of its glyph; for an embedded OpenType font the code is the
 * glyph index, for a font read from a document the code its CMap gives. The glyphs
 * used are recorded for subsetting, and their text for the ToUnicode CMap.
 */
final class CIDFont extends FontEncoding {

    private CMap cmap;
    private final String encodingName;
    private final LongMap used = new SparseArray();

    /**
     * Create the encoding.
     * @param cmap the CMap that maps codes to Unicode text, or null to build one as text is encoded
     * @param encodingName the name of the CMap written as the font's /Encoding, such as Identity-H
     */
    CIDFont(CMap cmap, String encodingName) {
        this.cmap = cmap;
        this.encodingName = encodingName;
    }

    /**
     * Return the CMap that maps the codes of this encoding to Unicode text.
     */
    CMap getCMap() {
        return cmap;
    }

    /**
     * Return the Unicode character of a CID.
     * @throws CharConversionException if the CID has no single character
     */
    char cidToChar(int cid) throws CharConversionException {
        String s = cmap == null ? null : cmap.getUnicode(cid);
        if (s == null || s.length() != 1)
            throw new CharConversionException("CID " + cid + " has no single Unicode character");
        return s.charAt(0);
    }

    /**
     * Return the glyphs used so far, as the keys of a LongMap.
     */
    LongMap getSubsetGlyphs() {
        return used;
    }

    /**
     * Return the glyphs to embed when the font isn't subset: null, meaning every glyph of the font.
     */
    LongMap getGlyphs() {
        return null;
    }

    // The code of a character: the glyph index for an OpenType font, otherwise from the CMap
    private int getCode(int ch) {
        PDFFont font = getFont();
        if (font instanceof OpenTypeFont) {
            return ch > 0xffff ? -1 : ((OpenTypeFont)font).getGlyphId((char)ch);
        }
        if (cmap != null) {
            int code = cmap.getCode(ch > 0xffff ? new String(Character.toChars(ch)) : String.valueOf((char)ch));
            if (code >= 0)
                return code;
        }
        return -1;
    }

    /**
     * The codes are the glyphs of one font.
     */
    boolean isCustom() {
        return true;
    }

    void encode(StringBuffer codes, FilterOutputStream out) throws IOException {
        for (int i = 0, l = codes.length(); i < l; i++) {
            int ch = codes.charAt(i);
            if (ch >= 0xd800 && ch <= 0xdbff && i + 1 < l)
                ch = Character.toCodePoint((char)ch, codes.charAt(++i));
            int code = getCode(ch);
            if (code < 0) {
                PDF.logWarning("CIDFont", "No glyph for character U+" + Integer.toHexString(ch) + "; it is left out");
                continue;
            }
            if (cmap == null)
                cmap = new CMap();
            if (cmap.getUnicode(code) == null)
                cmap.put(code, new String(Character.toChars(ch)));
            used.put(code, PDFObject.MARKER);
            out.write(code >> 8);
            out.write(code & 0xff);
        }
    }

    String decode(byte[] data, int off, int len) {
        StringBuffer sb = new StringBuffer(len / 2);
        for (int i = off; i + 1 < off + len; i += 2) {
            int code = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
            String s = cmap == null ? null : cmap.getUnicode(code);
            if (s != null)
                sb.append(s);
            else
                sb.append((char)0xfffd);
        }
        return sb.toString();
    }

    PDFObject toEncodingObject() {
        return new PDFName(encodingName);
    }
}
