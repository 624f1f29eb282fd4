/*
 * Supplies glyph widths and fixed layout metrics for a font described by a PDF font dictionary
 * whose entries this object holds. A caller runs either resolve or applyFont first. Each sets the
 * encoding, resolve from a standard or CID font and applyFont from a font program built by
 * createFontProgram, and then calls buildWidths. buildWidths fills a map from UTF-16 character to
 * width, taken from the dictionary's width array, from a standard font, or from a descendant
 * font's range list. getRight looks up that map and falls back to defaultWidth. The other metric
 * methods return constants.
 */
package org.galteza.pdf2;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

@SuppressWarnings({"all"})
final class WidthTableFont extends PDFFont {

    // Font loaded from a PDF font dictionary, providing glyph widths
    // from its width tables.

    private LongMap widths;
    // Width returned for characters missing from the map. buildWidths resets it to 0 and sets it
    // only on the descendant-font path, to strings[24] or 1000.
    private int defaultWidth;

    // Copies the dictionary's entries into this font so that the getters below read from them.
    WidthTableFont(PDFDictionary dict) {
        putAll(dict);
    }

    // When the type name is the same instance as strings[16], a CID font is built; otherwise
    // loadStandardFont is used. This font then takes on the chosen font's encoding and builds
    // widths from its own entries.
    PDFFont resolve() {
        PDFFont font;
        String type = getName(strings[1]).getValue();
        if (type == strings[16]) {
            font = loadTrueTypeFont();
        } else {
            font = loadStandardFont();
        }
        setEncoding(font.getEncoding());
        widths = buildWidths();
        return font;
    }

    // A dictionary argument is replaced by the strings[6] name inside this font's strings[5]
    // dictionary. A null or non-name result gives BUILT_IN, and a name matching neither known
    // entry throws.
    private Encoding resolveEncoding(PDFObject obj) {
        if (obj != null) {
            if (obj instanceof PDFDictionary) {
                obj = getDictionary(strings[5]).getName(strings[6]);
            }
            if (obj != null && obj instanceof PDFName){
                if (obj.equals(strings[12])) return Encoding.ALTERNATE;
                else if (obj.equals(strings[4])) return Encoding.COMMON;
                throw new IllegalArgumentException(strings[28] + obj + strings[27]);
            }
        }
        return Encoding.BUILT_IN;
    }

    /**
     * Resolve to a standard font if the base font names one, otherwise
     * use this font with its own encoding
     */
    private PDFFont loadStandardFont() {
        String name = getName(strings[8]).getValue();
        PDFFont font = StandardFont.forName(name);
        if (font == null) {
            font = this;
            setEncoding(resolveEncoding(get(strings[5])));
        } else {
            // Copies this dictionary's entries into the standard font, so it carries the same
            // keys. Font indexes 13 and 12 get fixed encodings, and for any other font a BUILT_IN
            // result becomes STANDARD.
            font.putAll(this);
            if (((StandardFont)font).getFontIndex() == 13) {
                font.setEncoding(Encoding.STANDARD_FONT_13);
            } else if (((StandardFont)font).getFontIndex() == 12) {
                font.setEncoding(Encoding.STANDARD_FONT_12);
            } else {
                Encoding enc = resolveEncoding(get(strings[5]));
                if (enc == Encoding.BUILT_IN) {
                    enc = Encoding.STANDARD;
                }
                font.setEncoding(enc);
            }
        }
        return font;
    }

    private PDFFont loadTrueTypeFont() {
        getArray(strings[10]).getDictionary(0).getDictionary(strings[20]);
        // The CMap is built only when a strings[0] stream exists; otherwise null is passed to
        // CIDFont.
        CMap cmap = getStream(strings[0]) == null ? null : new CMap(getStream(strings[0]));
        setEncoding(new CIDFont(cmap, getName(strings[5]).getValue()));
        return this;
    }

    // An alternative to resolve: the encoding comes from createFontProgram rather than from a
    // standard font, and widths are rebuilt against it.
    PDFFont applyFont() {
        setEncoding(createFontProgram());
        widths = buildWidths();
        return this;
    }

    // Chooses a font program from the type name. strings[16] tries an embedded program,
    // strings[17] or a missing font file builds one from a glyph list, strings[14] reads its
    // embedded stream, and any other type throws. The == tests match only when the type name is
    // the same instance as the entry.
    private FontEncoding createFontProgram() {
        FontEncoding fontProgram = null;
        String fontName = null;
        if (containsKey(strings[8])) {
            fontName = getName(strings[8]).getValue();
        }
        String type = getName(strings[1]).getValue();
        PDFDictionary fontFile = containsKey(strings[20]) ? getDictionary(strings[20]) : null;
        if (type == strings[16]) {
            InputStream in = null;
            // Any failure leaves fontProgram null and is handled by the fallback below. If the
            // stream was never opened, in is null, and the close in finally throws, which its
            // inner catch absorbs.
            try {
                in = getArray(strings[10]).getDictionary(0).getDictionary(strings[20]).getStream(strings[11]).getInputStream();
                fontProgram = new OpenTypeFont(in, 2).getEncoding();
            } catch (Exception e) {
            } finally {
                try {
                    in.close();
                } catch (Exception e) {}
            }
            if (fontProgram == null) {
                if (containsKey(strings[0])) {
                    fontProgram = new CIDFont(new CMap(getStream(strings[0])), getName(strings[5]).getValue());
                } else {
                    fontProgram = new BuiltInFont(getName(strings[5]).getValue());
                }
            }
        } else if (type == strings[17] || fontFile == null) {
            // Encoding names are checked before the base font name. Only the strings[13] font also
            // swaps in a different width map.
            LongMap stdwidths = CompactFontData.DEFAULT_MAP;
            //
            // There is no usable font program, so build one from a known glyph list
            //
            String ttfontname = null;
            if (get(strings[5]) instanceof PDFName) {
                ttfontname = getName(strings[5]).getValue();
            } else if (get(strings[5]) instanceof PDFDictionary && getDictionary(strings[5]).containsKey(strings[6])) {
                ttfontname = getDictionary(strings[5]).getName(strings[6]).getValue();
            }

            String[] glyphset;
            if (ttfontname == strings[2]) {
                glyphset = CompactFontData.STANDARD_GLYPHS;
            } else if (ttfontname == strings[4]) {
                glyphset = CompactFontData.COMMON_GLYPHS;
            } else if (ttfontname == strings[12]) {
                glyphset = CompactFontData.ALTERNATE_GLYPHS;
            } else if (ttfontname == strings[21]) {
                glyphset = CompactFontData.EXTRA_GLYPHS;
            } else if (fontName == strings[13]) {
                glyphset = CompactFontData.SPECIAL_GLYPHS;
                stdwidths = CompactFontData.SPECIAL_MAP;
            } else if (fontName == strings[19]) {
                glyphset = CompactFontData.NAMED_FONT_GLYPHS;
            } else if (StandardFont.forName(fontName) != null) {
                glyphset = CompactFontData.STANDARD_GLYPHS;
            } else {
                // An unrecognized font starts with the standard glyph names. These are replaced by
                // names read from the strings[7] or strings[9] stream. If reading fails, the trace
                // is printed and the standard names are kept.
                glyphset = CompactFontData.STANDARD_GLYPHS;
                if (fontFile != null) {
                    if (fontFile.containsKey(strings[7])) {
                        InputStream in = fontFile.getStream(strings[7]).getInputStream();
                        try {
                            glyphset = new CffFontData(in, null).getGlyphNames();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) { }
                        }
                    } else if (fontFile.containsKey(strings[9])) {
                        InputStream in = fontFile.getStream(strings[9]).getInputStream();
                        try {
                            glyphset = new CffFontData(in, null).getGlyphNames();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                in.close();
                            } catch (IOException e) { }
                        }
                    }
                }
            }
            fontProgram = new CompactFontData(stdwidths, glyphset, true);
            // A differences array is applied only when the encoding entry is a dictionary, not a
            // bare name.
            if (get(strings[5]) instanceof PDFDictionary) {
                PDFArray differences = getDictionary(strings[5]).getArray(strings[18]);
                ((CompactFontData)fontProgram).applyDifferences(differences);
            }
        } else if (type == strings[14]) {
            if (fontFile.containsKey(strings[11])) {
                InputStream in = fontFile.getStream(strings[11]).getInputStream();
                try {
                    fontProgram = new OpenTypeFont(in, 1, this).getEncoding();
                } catch (IOException e) { 
                    throw new RuntimeException(strings[15] + e);
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) { }
                }
            } else {
                // An empty font file returns a program with common glyph names and a null width
                // map.
                return new CompactFontData((LongMap) null, CompactFontData.COMMON_GLYPHS, true);
            }
        } else {
            throw new UnsupportedOperationException(type + strings[3]);
        }
        return fontProgram;
    }

    // Produces a new map each call and sets defaultWidth as a side effect. The encoding must
    // already be set, because every path reads the character table or CID mapping from it.
    LongMap buildWidths() {
        defaultWidth = 0;
        LongMap widths = new SparseArray();
        if (containsKey(strings[23])) {
            // FirstChar and LastChar default to 0 and 255. Widths are multiplied by the first
            // matrix number times 1000. A first number of 0.002, for example, gives scale 2,
            // turning 500 into 1000.
            int firstChar = containsKey(strings[22]) ? getNumber(strings[22]).intValue() : 0;
            int lastChar = containsKey(strings[26]) ? getNumber(strings[26]).intValue() : 255;
            float scale = 1;
            if (containsKey(strings[25])) {
                scale = getArray(strings[25]).getNumber(0).floatValue() * 1000;
            }
            PDFArray array = getArray(strings[23]);
            char[] utf16 = null;
            if (getEncoding() instanceof CompactFontData) {
                utf16 = ((CompactFontData)getEncoding()).getCharTable(false);
            } else {
                utf16 = ((Encoding)getEncoding()).getCharTable();
            }
            for (int i = 0; i < 256; i++) {
                // A code is used only when it maps to a nonzero character inside the range, and
                // the first code seen for a character wins. With firstChar 32, code 65 reads array
                // index 33.
                if (utf16[i] != 0 && i >= firstChar && i <= lastChar && !widths.containsKey(utf16[i])) {
                    widths.put(utf16[i], new Short((short)(array.getNumber(i - firstChar).intValue() * scale)));
                }
            }
        } else if (getName(strings[1]).equals(strings[17])) {
            StandardFont font = StandardFont.forName(getName(strings[8]).getValue());
            if (font != null) {
                char[] utf16 = null;
                if (getEncoding() instanceof CompactFontData) {
                    utf16 = ((CompactFontData)getEncoding()).getCharTable(false);
                } else {
                    utf16 = ((Encoding)getEncoding()).getCharTable();
                }
                for (int i = 0; i < utf16.length; i++) {
                    if (utf16[i] != 0) {
                        widths.put(utf16[i], new Short((short)font.getRight(utf16[i])));
                    }
                }
            }
        } else if (containsKey(strings[10])) {
            PDFDictionary cidfont = getArray(strings[10]).getDictionary(0);
            PDFArray array = cidfont.getArray("");
            CIDFont font = (CIDFont)getEncoding();
            byte[] high = new byte[2];
            // The descendant's list mixes two forms. "10 [500 600]" gives CIDs 10 and 11 widths
            // 500 and 600, and "20 25 700" gives CIDs 20 through 25 width 700. i advances past
            // each token as it is read. CIDs that cidToChar rejects are skipped.
            for (int i = 0; i < array.size(); ) {
                int cFirst = array.getNumber(i++).intValue();
                if (array.get(i) instanceof PDFArray) {
                    PDFArray a = array.getArray(i++);
                    for (int j = 0; j < a.size(); j++) {
                        try {
                            widths.put(font.cidToChar(cFirst + j), new Short((short)a.getNumber(j).intValue()));
                        } catch (CharConversionException e) { }
                    }
                } else {
                    int cLast = array.getNumber(i++).intValue();
                    int cWidth = array.getNumber(i++).intValue();
                    for (int j = cFirst; j <= cLast; j++) {
                        try {
                            widths.put(font.cidToChar(j), new Short((short)cWidth));
                        } catch (CharConversionException e) { }
                    }
                }
            }
            defaultWidth = cidfont.containsKey(strings[24]) ? cidfont.getNumber(strings[24]).intValue() : 1000;
        }
        return widths;
    }

    protected int getLeft(int c) {
        return 0;
    }
    protected int getRight(int c) {
        // Characters with no entry get defaultWidth, which is 0 unless the descendant-font path
        // set it.
        Short s = (Short)widths.get(c);
        return s == null ? defaultWidth : s.shortValue();
    }
    // Top and bottom are fixed at 800 and 200, matching the ascender 0.8 and descender 0.2 below.
    protected int getTop(int c) {
        return 800;
    }
    protected int getBottom(int c) {
        return 200;
    }
    public float getDefaultLeading() {
        return 1.2f;
    }
    public float getStrikeoutThickness() {
        return .05f;
    }
    public float getStrikeoutPosition() {
        return .26f;
    }
    public float getSubscriptSize() {
        return .7f;
    }
    public float getSuperscriptPosition() {
        return .7f;
    }
    public float getSubscriptPosition() {
        return -.22f;
    }
    public float getUnderlineThickness() {
        return .05f;
    }
    public float getUnderlinePosition() {
        return -.1f;
    }
    public float getAscender() {
        return .8f;
    }
    public float getDescender() {
        return .2f;
    }
    public int getKerning(int ch, int ch2) {
        return 0;
    }
    public boolean isMonospace() {
        return false;
    }
    String getBaseFontName() {
        // Prefers the strings[29] name when present and falls back to strings[8].
        return getName(containsKey(strings[29]) ? strings[29] : strings[8]).getValue();
    }
    PDFFont getDelegate() {
        return this;
    }
    boolean hasWidths() {
        // False until resolve or applyFont has built the map, and still false if no character
        // received a width.
        return widths != null && !widths.isEmpty();
    }

    // -----------------------------------------------------------------------

    // Decodes the masked string constants
    private static char[] toChars(String s) {
        // A one-character string has its character XORed with 0x21 here, before decode applies its
        // own key as well.
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x21;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        // XORs each character with a key chosen by its index modulo 5 (87, 63, 112, 39, 33).
        // Interning lets the == comparisons in this class match equal values from the same pool.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 33;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    // Filled once when the class loads; all lookups, type tests and messages in this class read
    // entries by index.
    private static String[] strings = {
        /* 0 */ decode(toChars("")),
        /* 1 */ decode(toChars("")),
        /* 2 */ decode(toChars("")),
        /* 3 */ decode(toChars("")),
        /* 4 */ decode(toChars("")),
        /* 5 */ decode(toChars("")),
        /* 6 */ decode(toChars("")),
        /* 7 */ decode(toChars("")),
        /* 8 */ decode(toChars("")),
        /* 9 */ decode(toChars("")),
        /* 10 */ decode(toChars("")),
        /* 11 */ decode(toChars("")),
        /* 12 */ decode(toChars("")),
        /* 13 */ decode(toChars("")),
        /* 14 */ decode(toChars("")),
        /* 15 */ decode(toChars("")),
        /* 16 */ decode(toChars("")),
        /* 17 */ decode(toChars("")),
        /* 18 */ decode(toChars("")),
        /* 19 */ decode(toChars("")),
        /* 20 */ decode(toChars("")),
        /* 21 */ decode(toChars("")),
        /* 22 */ decode(toChars("")),
        /* 23 */ decode(toChars("")),
        /* 24 */ decode(toChars("")),
        /* 25 */ decode(toChars("")),
        /* 26 */ decode(toChars("")),
        /* 27 */ decode(toChars("")),
        /* 28 */ decode(toChars("")),
        /* 29 */ decode(toChars("")),
    };

}
