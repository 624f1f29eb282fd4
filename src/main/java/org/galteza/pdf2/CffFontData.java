/*
 * Reads a CFF font program fully into memory and parses it once: the header's Name, Top DICT,
 * String and Global Subr INDEXes, then the first font's Top DICT, its Private DICT (or one per
 * FDArray entry for a CID-keyed font), its charset and its built-in encoding. The results are kept
 * as offsets into the raw bytes and as lookup tables. Callers then turn a Unicode character into a
 * glyph index through getGlyph and fetch that glyph's charstring, subroutines and widths.
 * getCharString records which Private DICT the glyph uses in a shared field, and getLocalSubr,
 * getDefaultWidth and getNominalWidth read that field, so a glyph's charstring must be asked for
 * before its local subroutines or widths.
 */
package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.ByteBuffer;

/**
 * The data of a CFF (Compact Font Format, Adobe Technical Note 5176) font program:
 * its names, glyph names, charstrings, subroutines, widths and font matrix. The
 * first font of the CFF data is read; CID-keyed fonts are read with their FDArray.
 */
final class CffFontData {

    /**
     * The CFF standard encoding: the glyph name of each code (null where unused). It is the
     * same as the Adobe StandardEncoding.
     */
    static final String[] STANDARD_ENCODING = CompactFontData.STANDARD_GLYPHS;

    // The CFF standard strings (TN 5176, Appendix A). SIDs 1 to 149 are the names of the
    // StandardEncoding, in code order; the rest follow.
    private static final String[] STANDARD_STRINGS;
    static {
        // Listed in SID order: they take the SIDs just after the last StandardEncoding name, so
        // inserting or moving one shifts every SID that sidName resolves from this part.
        String[] rest = {
            "onesuperior", "logicalnot", "mu", "trademark", "Eth", "onehalf", "plusminus", "Thorn", "onequarter",
            "divide", "brokenbar", "degree", "thorn", "threequarters", "twosuperior", "registered", "minus", "eth",
            "multiply", "threesuperior", "copyright", "Aacute", "Acircumflex", "Adieresis", "Agrave", "Aring",
            "Atilde", "Ccedilla", "Eacute", "Ecircumflex", "Edieresis", "Egrave", "Iacute", "Icircumflex",
            "Idieresis", "Igrave", "Ntilde", "Oacute", "Ocircumflex", "Odieresis", "Ograve", "Otilde", "Scaron",
            "Uacute", "Ucircumflex", "Udieresis", "Ugrave", "Yacute", "Ydieresis", "Zcaron", "aacute",
            "acircumflex", "adieresis", "agrave", "aring", "atilde", "ccedilla", "eacute", "ecircumflex",
            "edieresis", "egrave", "iacute", "icircumflex", "idieresis", "igrave", "ntilde", "oacute",
            "ocircumflex", "odieresis", "ograve", "otilde", "scaron", "uacute", "ucircumflex", "udieresis",
            "ugrave", "yacute", "ydieresis", "zcaron", "exclamsmall", "Hungarumlautsmall", "dollaroldstyle",
            "dollarsuperior", "ampersandsmall", "Acutesmall", "parenleftsuperior", "parenrightsuperior",
            "twodotenleader", "onedotenleader", "zerooldstyle", "oneoldstyle", "twooldstyle", "threeoldstyle",
            "fouroldstyle", "fiveoldstyle", "sixoldstyle", "sevenoldstyle", "eightoldstyle", "nineoldstyle",
            "commasuperior", "threequartersemdash", "periodsuperior", "questionsmall", "asuperior", "bsuperior",
            "centsuperior", "dsuperior", "esuperior", "isuperior", "lsuperior", "msuperior", "nsuperior",
            "osuperior", "rsuperior", "ssuperior", "tsuperior", "ff", "ffi", "ffl", "parenleftinferior",
            "parenrightinferior", "Circumflexsmall", "hyphensuperior", "Gravesmall", "Asmall", "Bsmall", "Csmall",
            "Dsmall", "Esmall", "Fsmall", "Gsmall", "Hsmall", "Ismall", "Jsmall", "Ksmall", "Lsmall", "Msmall",
            "Nsmall", "Osmall", "Psmall", "Qsmall", "Rsmall", "Ssmall", "Tsmall", "Usmall", "Vsmall", "Wsmall",
            "Xsmall", "Ysmall", "Zsmall", "colonmonetary", "onefitted", "rupiah", "Tildesmall", "exclamdownsmall",
            "centoldstyle", "Lslashsmall", "Scaronsmall", "Zcaronsmall", "Dieresissmall", "Brevesmall",
            "Caronsmall", "Dotaccentsmall", "Macronsmall", "figuredash", "hypheninferior", "Ogoneksmall",
            "Ringsmall", "Cedillasmall", "questiondownsmall", "oneeighth", "threeeighths", "fiveeighths",
            "seveneighths", "onethird", "twothirds", "zerosuperior", "foursuperior", "fivesuperior", "sixsuperior",
            "sevensuperior", "eightsuperior", "ninesuperior", "zeroinferior", "oneinferior", "twoinferior",
            "threeinferior", "fourinferior", "fiveinferior", "sixinferior", "seveninferior", "eightinferior",
            "nineinferior", "centinferior", "dollarinferior", "periodinferior", "commainferior", "Agravesmall",
            "Aacutesmall", "Acircumflexsmall", "Atildesmall", "Adieresissmall", "Aringsmall", "AEsmall",
            "Ccedillasmall", "Egravesmall", "Eacutesmall", "Ecircumflexsmall", "Edieresissmall", "Igravesmall",
            "Iacutesmall", "Icircumflexsmall", "Idieresissmall", "Ethsmall", "Ntildesmall", "Ogravesmall",
            "Oacutesmall", "Ocircumflexsmall", "Otildesmall", "Odieresissmall", "OEsmall", "Oslashsmall",
            "Ugravesmall", "Uacutesmall", "Ucircumflexsmall", "Udieresissmall", "Yacutesmall", "Thornsmall",
            "Ydieresissmall", "001.000", "001.001", "001.002", "001.003", "Black", "Bold", "Book", "Light",
            "Medium", "Regular", "Roman", "Semibold"
        };
        // The first 150 slots hold .notdef and the encoded names that the loop below fills; rest
        // is copied in after them.
        STANDARD_STRINGS = new String[150 + rest.length];
        STANDARD_STRINGS[0] = ".notdef";
        int sid = 1;
        // Walking codes 0 to 255 and skipping nulls turns the sparse encoding table into
        // consecutive SIDs: the first named code gets SID 1, the next named one SID 2, and so on.
        for (int code = 0; code < 256; code++) {
            if (STANDARD_ENCODING[code] != null)
                STANDARD_STRINGS[sid++] = STANDARD_ENCODING[code];
        }
        // sid now points just past the last encoding name, so the remaining strings continue the
        // numbering from there.
        System.arraycopy(rest, 0, STANDARD_STRINGS, sid, rest.length);
    }

    // The predefined Expert and ExpertSubset charsets (TN 5176, Appendix C): the SIDs of the
    // glyphs in order, given as runs from first to last
    private static final int[] EXPERT_CHARSET = sidRuns(new int[] { 0, 1, 229, 238, 13, 15, 99, 99, 239, 248,
        27, 28, 249, 266, 109, 110, 267, 318, 158, 158, 155, 155, 163, 163, 319, 326, 150, 150, 164, 164,
        169, 169, 327, 378 });
    private static final int[] EXPERT_SUBSET_CHARSET = sidRuns(new int[] { 0, 1, 231, 232, 235, 238, 13, 15,
        99, 99, 239, 248, 27, 28, 249, 251, 253, 266, 109, 110, 267, 270, 272, 272, 300, 302, 305, 305,
        314, 315, 158, 158, 155, 155, 163, 163, 320, 326, 150, 150, 164, 164, 169, 169, 327, 346 });

    /**
     * Expands inclusive (first, last) pairs into every SID of each run, in order; for example {2,
     * 4, 9, 9} gives {2, 3, 4, 9}. The first pass only counts, so the array is sized exactly.
     */
    private static int[] sidRuns(int[] runs) {
        int n = 0;
        for (int i = 0; i < runs.length; i += 2)
            n += runs[i + 1] - runs[i] + 1;
        int[] sids = new int[n];
        n = 0;
        for (int i = 0; i < runs.length; i += 2) {
            for (int sid = runs[i]; sid <= runs[i + 1]; sid++)
                sids[n++] = sid;
        }
        return sids;
    }

    /**
     * The whole CFF program; every offset held in the fields below indexes into this array.
     */
    private final byte[] data;
    /**
     * Consulted only by getGlyph, to turn a character into a code, a glyph name or a CID before
     * the font's own tables are tried.
     */
    private final FontEncoding encoding;
    private String fontName, familyName;
    private float italicAngle;
    /**
     * The default used when the Top DICT gives no six-value matrix.
     */
    private double[] fontMatrix = { 0.001, 0, 0, 0.001, 0, 0 };
    /**
     * Offsets are absolute positions in data, as readIndex computes them.
     */
    private int[][] charStrings;              // { offset, length } for each glyph
    private int[][] globalSubrs;
    private int[][][] localSubrs;             // for each Private DICT
    private float[] defaultWidths, nominalWidths;
    /**
     * For a CID-keyed font, the FDArray index of each glyph; otherwise null and the single Private
     * DICT is at index 0.
     */
    private int[] fdSelect;                   // Private DICT of each glyph, null if there is one
    /**
     * For a CID-keyed font these are CIDs, which getGlyph searches to find the glyph of a CID.
     */
    private int[] sids;                       // the SID (or the CID) of each glyph
    private boolean cidKeyed;
    /**
     * Zero means the code has no glyph, since glyph 0 is .notdef.
     */
    private final int[] codeToGlyph = new int[256];
    /**
     * Filled only for fonts that are not CID-keyed; glyph name to glyph index.
     */
    private final Map nameToGlyph = new HashMap();
    private String[] strings;
    /**
     * Set by getCharString and read by getLocalSubr, getDefaultWidth and getNominalWidth.
     */
    private int current;                      // the Private DICT of the glyph whose charstring was asked for last

    /**
     * Read a CFF font program.
     * @param in the CFF data
     * @param encoding the encoding of the font that uses the program, or null for its own
     */
    CffFontData(InputStream in, FontEncoding encoding) throws IOException {
        // The stream is read to its end first, because parsing jumps between absolute offsets.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0;)
            out.write(buf, 0, n);
        this.data = out.toByteArray();
        this.encoding = encoding;
        // Offsets that point past the data surface as an IOException.
        try {
            parse();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("The CFF data is damaged: " + e);
        }
    }

    // ------------------------------------------------------------------------------

    private int u8(int off) { return data[off] & 0xff; }
    /**
     * Big-endian, unsigned.
     */
    private int u16(int off) { return (u8(off) << 8) | u8(off + 1); }

    /**
     * Reads a big-endian number of size bytes, as INDEX offsets are stored with one to four bytes.
     */
    private int offset(int off, int size) {
        int v = 0;
        for (int i = 0; i < size; i++)
            v = (v << 8) | u8(off + i);
        return v;
    }

    // Read an INDEX at pos: the { offset, length } of each item; end[0] receives the end of the INDEX
    private int[][] readIndex(int pos, int[] end) {
        // An empty INDEX is just its two-byte count, with no offSize or offset array.
        int count = u16(pos);
        if (count == 0) {
            if (end != null)
                end[0] = pos + 2;
            return new int[0][];
        }
        int offSize = u8(pos + 2);
        // INDEX offsets count from one, relative to the byte before the item data, hence the minus
        // one. With count 2 and offSize 1 at pos 100, the offsets occupy 103 to 105, data starts
        // at 106 and base is 105, so offset 1 gives 106.
        int base = pos + 3 + (count + 1) * offSize - 1;
        int[][] items = new int[count][];
        for (int i = 0; i < count; i++) {
            // Each item's length is the difference of consecutive offsets; the extra count+1th
            // offset closes the last item.
            int a = offset(pos + 3 + i * offSize, offSize), b = offset(pos + 3 + (i + 1) * offSize, offSize);
            items[i] = new int[] { base + a, b - a };
        }
        // The last offset marks where the next INDEX starts, which is how parse chains the header
        // INDEXes.
        if (end != null)
            end[0] = base + offset(pos + 3 + count * offSize, offSize);
        return items;
    }

    // Read a DICT: a Map of operator (Integer, escaped operators as 1200 + n) to its operands (double[])
    private Map readDict(int pos, int len) {
        Map dict = new HashMap();
        // Operands pile up here until an operator byte binds them all and starts a new list.
        double[] operands = new double[48];
        int n = 0;
        int end = pos + len;
        while (pos < end) {
            int b0 = u8(pos++);
            // Bytes 0 to 21 are operators; 12 is an escape whose next byte n gives 1200 + n, so 12
            // 7 becomes 1207.
            if (b0 <= 21) {
                int op = b0;
                if (b0 == 12)
                    op = 1200 + u8(pos++);
                double[] ops = new double[n];
                System.arraycopy(operands, 0, ops, 0, n);
                // A repeated operator replaces the operands stored for it earlier.
                dict.put(new Integer(op), ops);
                n = 0;
            } else if (b0 == 28) {
                // The short cast sign-extends the 16-bit value, so 0xFFFF reads as -1.
                operands[n++] = (short)u16(pos);
                pos += 2;
            } else if (b0 == 29) {
                operands[n++] = (u16(pos) << 16) | u16(pos + 2);
                pos += 4;
            } else if (b0 == 30) {
                // A real number packs one character per nibble until nibble 15. Bytes e2 a2 5f
                // give the nibbles e, 2, a, 2, 5, f, read as "-2.25"; nibble 13 adds nothing.
                StringBuffer sb = new StringBuffer();
                boolean done = false;
                while (!done) {
                    int b = u8(pos++);
                    for (int k = 0; k < 2 && !done; k++) {
                        int nib = k == 0 ? b >> 4 : b & 15;
                        if (nib <= 9) sb.append((char)('0' + nib));
                        else if (nib == 10) sb.append('.');
                        else if (nib == 11) sb.append('E');
                        else if (nib == 12) sb.append("E-");
                        else if (nib == 14) sb.append('-');
                        else if (nib == 15) done = true;
                    }
                }
                operands[n++] = sb.length() == 0 ? 0 : Double.parseDouble(sb.toString());
            } else if (b0 >= 32 && b0 <= 246) {
                // One-byte integers 32 to 246 stand for -107 to 107; byte 139 is 0.
                operands[n++] = b0 - 139;
            } else if (b0 >= 247 && b0 <= 250) {
                // Two-byte positive integers: 247 followed by 0 gives 108, and 250 followed by 255
                // gives 1131.
                operands[n++] = (b0 - 247) * 256 + u8(pos++) + 108;
            } else if (b0 >= 251 && b0 <= 254) {
                // The negative mirror of the case above: 251 followed by 0 gives -108.
                operands[n++] = -(b0 - 251) * 256 - u8(pos++) - 108;
            }
            // Keeps n inside the buffer: further operands keep overwriting the last slot. Byte
            // values no branch handles are skipped.
            if (n == operands.length)
                n--;
        }
        return dict;
    }

    private static double get(Map dict, int op, int index, double def) {
        double[] v = (double[])dict.get(new Integer(op));
        // The default also applies when the operator has fewer operands than index needs.
        return v == null || v.length <= index ? def : v[index];
    }

    /**
     * SIDs below the standard count name standard strings; higher SIDs index the font's String
     * INDEX, and SIDs past both give null.
     */
    private String sidName(int sid) {
        if (sid < STANDARD_STRINGS.length)
            return STANDARD_STRINGS[sid];
        int i = sid - STANDARD_STRINGS.length;
        return i < strings.length ? strings[i] : null;
    }

    private void parse() throws IOException {
        // The first header byte is the major version; the third gives the header size, which is
        // where the Name INDEX begins.
        if (data.length < 4 || u8(0) != 1)
            throw new IOException("Not CFF data");
        int[] end = new int[1];
        // The four INDEXes follow one another, each starting at the end[0] that the previous call
        // leaves.
        int[][] names = readIndex(u8(2), end);
        int[][] topDicts = readIndex(end[0], end);
        int[][] stringIndex = readIndex(end[0], end);
        globalSubrs = readIndex(end[0], end);
        if (names.length == 0 || topDicts.length == 0)
            throw new IOException("The CFF data holds no font");
        // Only the first font of the CFF data is used.
        fontName = new String(data, names[0][0], names[0][1], java.nio.charset.StandardCharsets.ISO_8859_1);
        strings = new String[stringIndex.length];
        for (int i = 0; i < strings.length; i++)
            strings[i] = new String(data, stringIndex[i][0], stringIndex[i][1], java.nio.charset.StandardCharsets.ISO_8859_1);

        Map top = readDict(topDicts[0][0], topDicts[0][1]);
        // A Top DICT without the charstring type operator means Type 2, so only an explicit other
        // value is refused.
        if (get(top, 1206, 0, 2) != 2)
            throw new IOException("Only Type 2 charstrings are supported");
        double[] m = (double[])top.get(new Integer(1207));
        if (m != null && m.length == 6)
            fontMatrix = m;
        italicAngle = (float)get(top, 1202, 0, 0);
        int family = (int)get(top, 3, 0, -1);
        // Falls back to the font name when the Top DICT has no family SID.
        familyName = family >= 0 ? sidName(family) : fontName;
        int csOffset = (int)get(top, 17, 0, -1);
        if (csOffset < 0)
            throw new IOException("The CFF font has no CharStrings");
        // The CharStrings INDEX also fixes the glyph count that the charset, FDSelect and encoding
        // loops are bounded by.
        charStrings = readIndex(csOffset, null);
        int numGlyphs = charStrings.length;
        // Only the presence of this operator matters; it marks the font CID-keyed.
        cidKeyed = top.containsKey(new Integer(1230));

        if (cidKeyed) {
            // Each FDArray entry is a font DICT whose Private DICT supplies the local subroutines
            // and widths of the glyphs FDSelect assigns to it.
            int[][] fds = readIndex((int)get(top, 1236, 0, 0), null);
            localSubrs = new int[fds.length][][];
            defaultWidths = new float[fds.length];
            nominalWidths = new float[fds.length];
            for (int i = 0; i < fds.length; i++) {
                Map fd = readDict(fds[i][0], fds[i][1]);
                readPrivate(fd, i);
            }
            fdSelect = new int[numGlyphs];
            int fs = (int)get(top, 1237, 0, 0);
            int format = u8(fs);
            // Format 0 has one FD byte per glyph.
            if (format == 0) {
                for (int g = 0; g < numGlyphs; g++)
                    fdSelect[g] = u8(fs + 1 + g);
            } else if (format == 3) {
                // Format 3 stores ranges of a two-byte first glyph and an FD byte; each range ends
                // where the next one starts, and the last is closed by the sentinel glyph that
                // follows the ranges.
                int ranges = u16(fs + 1);
                for (int r = 0; r < ranges; r++) {
                    int first = u16(fs + 3 + r * 3), fd = u8(fs + 5 + r * 3);
                    int next = u16(fs + 6 + r * 3);
                    for (int g = first; g < next && g < numGlyphs; g++)
                        fdSelect[g] = fd;
                }
            } else {
                throw new IOException("FDSelect format " + format + " is not supported");
            }
        } else {
            // A name-keyed font has one Private DICT, referenced from the Top DICT itself.
            localSubrs = new int[1][][];
            defaultWidths = new float[1];
            nominalWidths = new float[1];
            readPrivate(top, 0);
        }

        // charset: the SID (or CID) of each glyph
        sids = new int[numGlyphs];
        int charset = (int)get(top, 15, 0, 0);
        // Charset values 0, 1 and 2 name predefined charsets; any other value is an offset.
        // Charset 0 gives each glyph the SID equal to its index.
        if (charset == 0) {
            for (int g = 0; g < numGlyphs; g++)
                sids[g] = g;
        } else if (charset == 1 || charset == 2) {
            int[] predefined = charset == 1 ? EXPERT_CHARSET : EXPERT_SUBSET_CHARSET;
            // Glyphs beyond the predefined list keep SID 0.
            for (int g = 0; g < numGlyphs && g < predefined.length; g++)
                sids[g] = predefined[g];
        } else {
            int format = u8(charset);
            int p = charset + 1;
            // Glyph 0 is .notdef and is not stored in a custom charset, so reading starts at glyph
            // 1.
            int g = 1;
            if (format == 0) {
                for (; g < numGlyphs; g++, p += 2)
                    sids[g] = u16(p);
            } else {
                while (g < numGlyphs) {
                    int first = u16(p);
                    // Format 1 stores the count left in one byte, format 2 in two; a range covers
                    // left + 1 glyphs, so first 34 with left 2 gives SIDs 34, 35 and 36.
                    int left = format == 1 ? u8(p + 2) : u16(p + 2);
                    p += format == 1 ? 3 : 4;
                    for (int k = 0; k <= left && g < numGlyphs; k++)
                        sids[g++] = first + k;
                }
            }
        }
        if (!cidKeyed) {
            // Walking backwards means the lowest glyph index wins when two glyphs share a name,
            // since it is put last.
            for (int g = numGlyphs - 1; g >= 0; g--) {
                String name = sidName(sids[g]);
                if (name != null)
                    nameToGlyph.put(name, new Integer(g));
            }
            // Read only after nameToGlyph is built, because the standard encoding and encoding
            // supplements find glyphs by name.
            readEncoding((int)get(top, 16, 0, 0));
        }
    }

    private void readPrivate(Map dict, int index) {
        // The Private operator's operands are the DICT's size and then its offset.
        double[] p = (double[])dict.get(new Integer(18));
        localSubrs[index] = new int[0][];
        if (p == null || p.length < 2)
            return;
        int size = (int)p[0], off = (int)p[1];
        Map priv = readDict(off, size);
        defaultWidths[index] = (float)get(priv, 20, 0, 0);
        nominalWidths[index] = (float)get(priv, 21, 0, 0);
        // The Subrs offset is relative to the start of the Private DICT.
        int subrs = (int)get(priv, 19, 0, 0);
        if (subrs > 0)
            localSubrs[index] = readIndex(off + subrs, null);
    }

    private void readEncoding(int enc) {
        // Each code of the standard encoding finds its glyph through its name; names the font
        // lacks leave the code at 0.
        if (enc == 0) {
            for (int code = 0; code < 256; code++) {
                Integer g = STANDARD_ENCODING[code] == null ? null : (Integer)nameToGlyph.get(STANDARD_ENCODING[code]);
                codeToGlyph[code] = g == null ? 0 : g.intValue();
            }
        } else if (enc > 1) {
            int format = u8(enc);
            int p = enc + 1;
            // The low seven bits give the format and the high bit flags supplements. In format 0
            // the nth listed code maps to glyph n, counting from 1.
            if ((format & 0x7f) == 0) {
                int n = u8(p++);
                for (int g = 1; g <= n; g++)
                    codeToGlyph[u8(p++)] = g;
            } else {
                int ranges = u8(p++);
                int g = 1;
                for (int r = 0; r < ranges; r++) {
                    int first = u8(p), left = u8(p + 1);
                    p += 2;
                    // Codes past 255 are dropped rather than written outside the table.
                    for (int k = 0; k <= left && first + k < 256; k++)
                        codeToGlyph[first + k] = g++;
                }
            }
            // Each supplement is three bytes: a code, then the SID of the glyph name it also maps
            // to.
            if ((format & 0x80) != 0) {
                int sups = u8(p++);
                for (int s = 0; s < sups; s++, p += 3) {
                    Integer g = (Integer)nameToGlyph.get(sidName(u16(p + 1)));
                    if (g != null)
                        codeToGlyph[u8(p)] = g.intValue();
                }
            }
        }
        // the Expert encoding (1) is not read: codes then find their glyphs by name alone
    }

    // ------------------------------------------------------------------------------

    /**
     * Return the glyph name of each code of the font's built-in encoding (null where unused).
     */
    String[] getGlyphNames() {
        // Codes without a glyph stay null; for a CID-keyed font every entry is null, as no
        // encoding was read and glyphs have no names.
        String[] ret = new String[256];
        for (int code = 0; code < 256; code++) {
            if (codeToGlyph[code] != 0)
                ret[code] = getGlyphName(codeToGlyph[code]);
        }
        return ret;
    }

    private String getGlyphName(int g) {
        return cidKeyed ? null : sidName(sids[g]);
    }

    /**
     * Return the font matrix, flipped for Java's downward y axis, as the six values an
     * AffineTransform takes.
     */
    double[] getFontMatrix() {
        double[] m = fontMatrix;
        // Negating the second, fourth and sixth values flips y: the default matrix becomes {
        // 0.001, 0, 0, -0.001, 0, 0 }.
        return new double[] { m[0], -m[1], m[2], -m[3], m[4], -m[5] };
    }

    /**
     * Return the size of the font: its matrix makes the em one unit.
     */
    float getFontSize() {
        return 1f;
    }

    /**
     * Return the glyph that shows a Unicode character, or 0 if there is none. The glyph is
     * found through the encoding of the font that uses the program, then the glyph name of the
     * character, then the built-in encoding.
     */
    int getGlyph(char c) {
        // A CID-keyed glyph is found by a reverse CMap lookup from the character to its code, then
        // the code's CID, then a linear search of the charset for that CID; any miss gives 0.
        if (cidKeyed) {
            int cid = -1;
            if (encoding instanceof CIDFont && ((CIDFont)encoding).getCMap() != null) {
                CMap cmap = ((CIDFont)encoding).getCMap();
                int code = cmap.getCode(String.valueOf(c));
                if (code >= 0)
                    cid = cmap.getCid(code);
            }
            if (cid < 0)
                return 0;
            for (int g = 0; g < sids.length; g++) {
                if (sids[g] == cid)
                    return g;
            }
            return 0;
        }
        // For a name-keyed font the lookups go from most to least specific, and the first non-zero
        // glyph wins.
        if (encoding instanceof CompactFontData) {
            int g = getGlyphByName(((CompactFontData)encoding).getCodeGlyphName(c));
            if (g != 0)
                return g;
        }
        String name = (String)CompactFontData.AGL_NAMES.get(new Character(c));
        int g = getGlyphByName(name);
        if (g == 0) {
            // The uniXXXX form pads to four upper-case hex digits, so 0xE9 looks up "uni00E9".
            String hex = Integer.toHexString(c).toUpperCase();
            while (hex.length() < 4)
                hex = "0" + hex;
            g = getGlyphByName("uni" + hex);
        }
        if (g == 0 && encoding instanceof Encoding) {
            // The first code whose character in the table equals c supplies the glyph through the
            // built-in encoding.
            char[] table = ((Encoding)encoding).getCharTable();
            for (int code = 0; code < 256 && g == 0; code++) {
                if (table[code] == c)
                    g = codeToGlyph[code];
            }
        }
        // Last resort: a character below 256 is taken as a code of the built-in encoding.
        if (g == 0 && c < 256)
            g = codeToGlyph[c];
        return g;
    }

    /**
     * Return the glyph with the given name, or 0 if there is none.
     */
    int getGlyphByName(String name) {
        if (name == null)
            return 0;
        Integer g = (Integer)nameToGlyph.get(name);
        return g == null ? 0 : g.intValue();
    }

    String getFamilyName() {
        return familyName;
    }

    String getFontName() {
        return fontName;
    }

    String getPSName() {
        return fontName;
    }

    float getItalicAngle() {
        return italicAngle;
    }

    int getNumGlyphs() {
        return charStrings.length;
    }

    /**
     * Return the charstring of a glyph. The glyph's Private DICT then gives the local
     * subroutines and widths.
     */
    ByteBuffer getCharString(int glyph) {
        // An out-of-range FD number is clamped to the last Private DICT; glyphs past the FDSelect
        // table use the first.
        current = fdSelect == null || glyph >= fdSelect.length ? 0 : Math.min(fdSelect[glyph], localSubrs.length - 1);
        int[] cs = charStrings[glyph];
        return new ByteBuffer(data, cs[0], cs[1]);
    }

    private static int bias(int count) {
        // The bias lets charstrings store subroutine numbers from a negative base: with 500
        // subroutines the bias is 107, so index -107 gives subroutine 0.
        return count < 1240 ? 107 : count < 33900 ? 1131 : 32768;
    }

    /**
     * Return a global subroutine, from the index as a charstring gives it (before the bias is added).
     */
    ByteBuffer getGlobalSubr(int index) {
        // Global subroutines are the same for every glyph, so current plays no part here.
        int[] s = globalSubrs[index + bias(globalSubrs.length)];
        return new ByteBuffer(data, s[0], s[1]);
    }

    /**
     * Return a local subroutine of the current glyph, from the index as its charstring gives it.
     */
    ByteBuffer getLocalSubr(int index) {
        int[][] subrs = localSubrs[current];
        int[] s = subrs[index + bias(subrs.length)];
        return new ByteBuffer(data, s[0], s[1]);
    }

    float getDefaultWidth() {
        // The width defaults of the Private DICT chosen by the last getCharString call.
        return defaultWidths[current];
    }

    float getNominalWidth() {
        return nominalWidths[current];
    }
}
