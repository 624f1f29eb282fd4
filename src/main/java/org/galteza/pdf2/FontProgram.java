package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * The program of a TrueType or OpenType font, which is also its FontDescriptor:
 * the sfnt tables are read for the metrics, the character map, the glyphs and
 * the kerning pairs; when the document is written the font file is embedded,
 * reduced to the glyphs used if it is subset.
 * <p>
 * Fonts with TrueType outlines are embedded as FontFile2, and subset by leaving
 * the unused glyphs empty (so glyph indices don't change). Fonts with CFF outlines
 * are embedded whole, as an OpenType FontFile3.
 */
final class FontProgram extends PDFDictionary {

    private final byte[] data;
    private final int mode;
    private final Map tables = new HashMap();      // tag -> int[] { offset, length }

    private int unitsPerEm, numGlyphs, indexToLocFormat;
    private int xMin, yMin, xMax, yMax;
    private int ascender, descender, lineGap;
    private int[] advances;
    private final int[] cmap = new int[65536];
    private final LongMap kerning = new SparseArray();
    private float italicAngle;
    private int underlinePosition, underlineThickness;
    private boolean fixedPitch;
    private int fsType, weightClass;
    private int strikeoutSize, strikeoutPosition, subscriptSize, subscriptOffset, superscriptOffset;
    private int capHeight, xHeight;
    private String postScriptName;

    private int subsetLevel;
    private boolean embedded = true;
    private String subsetTag;

    /**
     * Read a TrueType or OpenType font program.
     * @param data the sfnt data
     * @param mode 1 for a simple font, 2 for a CID font (-1 is taken as 1)
     * @param descriptor the descriptor of a font read from a document, whose entries are kept, or null
     */
    FontProgram(byte[] data, int mode, PDFDictionary descriptor) {
        super("FontDescriptor");
        this.data = data;
        this.mode = mode;
        if (descriptor != null)
            putAll(descriptor);
        readTables();
        describe("FontName", new PDFName(postScriptName));
        describe("Flags", new PDFNumber((fixedPitch ? 1 : 0) | (mode == 2 ? 4 : 32) | (italicAngle != 0 ? 64 : 0)));
        describe("FontBBox", new PDFArray(scale(xMin), scale(yMin), scale(xMax), scale(yMax)));
        describe("ItalicAngle", new PDFNumber(italicAngle));
        describe("Ascent", new PDFNumber(scale(ascender)));
        describe("Descent", new PDFNumber(scale(descender)));
        describe("CapHeight", new PDFNumber(scale(capHeight)));
        if (xHeight != 0)
            describe("XHeight", new PDFNumber(scale(xHeight)));
        // Fonts don't record their stem width; this is the usual estimate from the weight class
        describe("StemV", new PDFNumber(10 + (int)(220 * Math.pow((weightClass - 50) / 900f, 2))));
    }

    // Set a descriptor entry, unless the descriptor of a font read from a document has it
    private void describe(String key, PDFObject value) {
        if (!containsKey(key))
            put(key, value);
    }

    private int scale(int v) {
        return Math.round(v * 1000f / unitsPerEm);
    }

    // ------------------------------------------------------------------------------
    // Reading

    private int u8(int off) { return data[off] & 0xff; }
    private int u16(int off) { return ((data[off] & 0xff) << 8) | (data[off + 1] & 0xff); }
    private int s16(int off) { return (short)u16(off); }
    private long u32(int off) { return ((long)u16(off) << 16) | u16(off + 2); }

    private int table(String tag) {
        int[] t = (int[])tables.get(tag);
        return t == null ? -1 : t[0];
    }

    private int tableLength(String tag) {
        int[] t = (int[])tables.get(tag);
        return t == null ? 0 : t[1];
    }

    private void readTables() {
        if (data.length < 12)
            throw new IllegalArgumentException("Not a TrueType or OpenType font");
        long version = u32(0);
        if (version != 0x00010000L && version != 0x74727565L && version != 0x4f54544fL)
            throw new IllegalArgumentException("Not a TrueType or OpenType font (version 0x" + Long.toHexString(version) + ")");
        int n = u16(4);
        for (int i = 0; i < n; i++) {
            int rec = 12 + i * 16;
            String tag = new String(data, rec, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            int off = (int)u32(rec + 8), len = (int)u32(rec + 12);
            if (off >= 0 && len >= 0 && off + len <= data.length)
                tables.put(tag, new int[] { off, len });
        }
        int head = table("head"), hhea = table("hhea"), maxp = table("maxp"), hmtx = table("hmtx");
        if (head < 0 || hhea < 0 || maxp < 0 || hmtx < 0)
            throw new IllegalArgumentException("The font lacks a head, hhea, maxp or hmtx table");
        unitsPerEm = u16(head + 18);
        xMin = s16(head + 36);
        yMin = s16(head + 38);
        xMax = s16(head + 40);
        yMax = s16(head + 42);
        indexToLocFormat = s16(head + 50);
        ascender = s16(hhea + 4);
        descender = s16(hhea + 6);
        lineGap = s16(hhea + 8);
        int numberOfHMetrics = u16(hhea + 34);
        numGlyphs = u16(maxp + 4);
        advances = new int[numGlyphs];
        for (int g = 0; g < numGlyphs; g++)
            advances[g] = u16(hmtx + 4 * Math.min(g, numberOfHMetrics - 1));

        int post = table("post");
        if (post >= 0) {
            italicAngle = (int)u32(post + 4) / 65536f;
            underlinePosition = s16(post + 8);
            underlineThickness = s16(post + 10);
            fixedPitch = u32(post + 12) != 0;
        } else {
            underlinePosition = -unitsPerEm / 10;
            underlineThickness = unitsPerEm / 20;
        }
        int os2 = table("OS/2");
        weightClass = 400;
        strikeoutSize = underlineThickness;
        strikeoutPosition = unitsPerEm / 4;
        subscriptSize = unitsPerEm * 2 / 3;
        subscriptOffset = unitsPerEm / 5;
        superscriptOffset = unitsPerEm * 3 / 5;
        if (os2 >= 0) {
            weightClass = u16(os2 + 4);
            fsType = u16(os2 + 8);
            subscriptSize = s16(os2 + 12);
            subscriptOffset = s16(os2 + 16);
            superscriptOffset = s16(os2 + 24);
            strikeoutSize = s16(os2 + 26);
            strikeoutPosition = s16(os2 + 28);
            if (u16(os2) >= 2 && tableLength("OS/2") >= 90) {
                xHeight = s16(os2 + 86);
                capHeight = s16(os2 + 88);
            }
        }
        readCmap();
        readKerning();
        readName();
        if (capHeight == 0) {
            int h = getGlyphId('H');
            capHeight = h > 0 ? glyphBounds(h)[3] : ascender;
        }
        if (xHeight == 0) {
            int x = getGlyphId('x');
            if (x > 0)
                xHeight = glyphBounds(x)[3];
        }
    }

    private void readCmap() {
        int cmapTable = table("cmap");
        if (cmapTable < 0)
            return;
        int n = u16(cmapTable + 2);
        int best = -1, bestScore = 0;
        boolean symbol = false;
        for (int i = 0; i < n; i++) {
            int rec = cmapTable + 4 + i * 8;
            int platform = u16(rec), encoding = u16(rec + 2);
            int sub = cmapTable + (int)u32(rec + 4);
            int format = u16(sub);
            int score = 0;
            if (platform == 3 && encoding == 10 && format == 12) score = 5;
            else if (platform == 3 && encoding == 1 && format == 4) score = 4;
            else if (platform == 0 && (format == 4 || format == 12)) score = 3;
            else if (platform == 3 && encoding == 0 && format == 4) score = 2;
            else if (platform == 1 && encoding == 0 && format == 0) score = 1;
            if (score > bestScore) {
                bestScore = score;
                best = sub;
                symbol = platform == 3 && encoding == 0;
            }
        }
        if (best < 0)
            return;
        int format = u16(best);
        if (format == 4) {
            int segX2 = u16(best + 6);
            int ends = best + 14, starts = ends + segX2 + 2, deltas = starts + segX2, offsets = deltas + segX2;
            for (int s = 0; s < segX2; s += 2) {
                int end = u16(ends + s), start = u16(starts + s), delta = s16(deltas + s), ro = u16(offsets + s);
                for (int c = start; c <= end && c != 0xffff; c++) {
                    int g;
                    if (ro == 0) {
                        g = (c + delta) & 0xffff;
                    } else {
                        int p = offsets + s + ro + 2 * (c - start);
                        g = p + 1 < data.length ? u16(p) : 0;
                        if (g != 0)
                            g = (g + delta) & 0xffff;
                    }
                    if (g < numGlyphs)
                        cmap[c] = g;
                }
            }
        } else if (format == 12) {
            long groups = u32(best + 12);
            for (int i = 0; i < groups; i++) {
                int rec = best + 16 + i * 12;
                long start = u32(rec), end = u32(rec + 4), g = u32(rec + 8);
                for (long c = start; c <= end && c <= 0xffff; c++, g++) {
                    if (g < numGlyphs)
                        cmap[(int)c] = (int)g;
                }
            }
        } else if (format == 0) {
            for (int c = 0; c < 256; c++)
                cmap[c] = u8(best + 6 + c);
        }
        if (symbol) {
            // a symbol font maps its codes into U+F000 to U+F0FF; show them as the low codes too
            for (int c = 0; c < 256; c++) {
                if (cmap[c] == 0)
                    cmap[c] = cmap[0xf000 + c];
            }
        }
    }

    private void readKerning() {
        int kern = table("kern");
        if (kern < 0 || u16(kern) != 0)
            return;
        int n = u16(kern + 2);
        int sub = kern + 4;
        for (int i = 0; i < n && sub + 6 <= data.length; i++) {
            int length = u16(sub + 2), coverage = u16(sub + 4);
            if ((coverage >> 8) == 0 && (coverage & 1) == 1 && (coverage & 4) == 0) {
                int pairs = u16(sub + 6);
                for (int p = 0; p < pairs; p++) {
                    int rec = sub + 14 + p * 6;
                    kerning.put(((long)u16(rec) << 16) | u16(rec + 2), new Integer(s16(rec + 4)));
                }
            }
            sub += length;
        }
    }

    private void readName() {
        int name = table("name");
        String full = null;
        if (name >= 0) {
            int n = u16(name + 2), strings = name + u16(name + 4);
            for (int i = 0; i < n; i++) {
                int rec = name + 6 + i * 12;
                int platform = u16(rec), id = u16(rec + 6), len = u16(rec + 8), off = strings + u16(rec + 10);
                if ((id != 6 && id != 4) || off + len > data.length)
                    continue;
                String s;
                if (platform == 3 || platform == 0)
                    s = new String(data, off, len, java.nio.charset.StandardCharsets.UTF_16BE);
                else if (platform == 1)
                    s = new String(data, off, len, java.nio.charset.StandardCharsets.ISO_8859_1);
                else
                    continue;
                if (id == 6 && postScriptName == null)
                    postScriptName = s;
                else if (id == 4 && full == null)
                    full = s;
            }
        }
        if (postScriptName == null && full != null)
            postScriptName = full;
        if (postScriptName == null)
            throw new IllegalArgumentException("The font has no name");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < postScriptName.length(); i++) {
            char c = postScriptName.charAt(i);
            if (c > 32 && c < 127 && "[](){}<>/%".indexOf(c) < 0)
                sb.append(c);
        }
        postScriptName = sb.toString();
    }

    // The offset and length of a glyph in the glyf table; length 0 for an empty glyph
    private int[] glyphLocation(int gid) {
        int loca = table("loca"), glyf = table("glyf");
        if (loca < 0 || glyf < 0 || gid < 0 || gid >= numGlyphs)
            return new int[] { 0, 0 };
        int start, end;
        if (indexToLocFormat == 0) {
            start = u16(loca + gid * 2) * 2;
            end = u16(loca + gid * 2 + 2) * 2;
        } else {
            start = (int)u32(loca + gid * 4);
            end = (int)u32(loca + gid * 4 + 4);
        }
        if (end < start || glyf + end > data.length)
            return new int[] { 0, 0 };
        return new int[] { glyf + start, end - start };
    }

    // xMin, yMin, xMax, yMax of a glyph in font units (all 0 for an empty glyph)
    private int[] glyphBounds(int gid) {
        if (hasCffOutlines())
            return cffGlyphBounds(gid);
        int[] loc = glyphLocation(gid);
        if (loc[1] < 10)
            return new int[4];
        return new int[] { s16(loc[0] + 2), s16(loc[0] + 4), s16(loc[0] + 6), s16(loc[0] + 8) };
    }

    private java.awt.Font awtFont;

    // CFF outlines carry no bounds of their own: the JDK's font code draws the glyph to measure it
    private synchronized int[] cffGlyphBounds(int gid) {
        try {
            if (awtFont == null)
                awtFont = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new ByteArrayInputStream(data)).deriveFont((float)unitsPerEm);
            java.awt.geom.Rectangle2D r = awtFont.createGlyphVector(new java.awt.font.FontRenderContext(null, false, false), new int[] { gid }).getGlyphOutline(0).getBounds2D();
            return new int[] { (int)Math.floor(r.getMinX()), (int)Math.floor(-r.getMaxY()), (int)Math.ceil(r.getMaxX()), (int)Math.ceil(-r.getMinY()) };
        } catch (java.awt.FontFormatException e) {
            throw new IllegalStateException("The JDK can't read the CFF outlines of " + postScriptName + ": " + e.getMessage());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    // ------------------------------------------------------------------------------
    // Encoding and naming

    /**
     * Create the encoding of the font: for a simple font, codes given out to the glyphs as
     * they are used (on the base of WinAnsiEncoding); for a CID font, two-byte glyph indices.
     */
    Object createEncoding(String encodingName) {
        if (mode == 2)
            return new CIDFont(null, encodingName == null || encodingName.length() == 0 ? "Identity-H" : encodingName);
        return new CompactFontData((Map)null, CompactFontData.COMMON_GLYPHS, true);
    }

    /**
     * Create an encoding whose codes never change: WinAnsiEncoding.
     */
    FontEncoding createFullEncoding() {
        return Encoding.DEFAULT;
    }

    /**
     * Return true if the glyphs are CFF outlines rather than TrueType ones.
     */
    boolean hasCffOutlines() {
        return tables.containsKey("CFF ");
    }

    /**
     * Return the PostScript name of the font, with its subset tag if it is subset, and set it
     * as the descriptor's FontName.
     */
    String getFontName() {
        String name = isSubset() ? getSubsetTag() + "+" + postScriptName : postScriptName;
        put("FontName", new PDFName(name));
        return name;
    }

    private String getSubsetTag() {
        if (subsetTag == null) {
            int h = postScriptName.hashCode() * 31 + System.identityHashCode(this);
            char[] c = new char[6];
            for (int i = 0; i < 6; i++) {
                c[i] = (char)('A' + ((h & 0x7fffffff) % 26));
                h = h * 1103515245 + 12345;
            }
            subsetTag = new String(c);
        }
        return subsetTag;
    }

    /**
     * Set how far the font is subset: 0 not at all, more to embed only the glyphs used.
     */
    void setSubsetLevel(int level) {
        subsetLevel = level;
    }

    /**
     * Return true if only the glyphs used are embedded. Fonts with CFF outlines are always
     * embedded whole.
     */
    boolean isSubset() {
        return subsetLevel > 0 && embedded && !hasCffOutlines();
    }

    /**
     * Set whether the font program is embedded.
     */
    void setEmbedded(boolean embed) {
        embedded = embed;
    }

    /**
     * Return true unless the font's licence flags forbid embedding it.
     */
    boolean allowsEmbedding() {
        return (fsType & 0x000f) != 0x0002;
    }

    // ------------------------------------------------------------------------------
    // Metrics

    int getGlyphId(char c) {
        return cmap[c];
    }

    int getGlyphCount() {
        return numGlyphs;
    }

    int getNumGlyphs() {
        return numGlyphs;
    }

    /**
     * Return the advance of a glyph, in 1/1000 em.
     */
    int getGlyphWidth(int gid) {
        return gid < 0 || gid >= numGlyphs ? 0 : scale(advances[gid]);
    }

    /**
     * Return the advance of a glyph, in 1/1000 em.
     */
    float getAdvance(int gid) {
        return gid < 0 || gid >= numGlyphs ? 0 : advances[gid] * 1000f / unitsPerEm;
    }

    boolean hasGlyph(char c) {
        return cmap[c] != 0;
    }

    boolean canDisplay(char c) {
        return cmap[c] != 0;
    }

    int getUnitsPerEm() {
        return unitsPerEm;
    }

    int getKerning(char c1, char c2) {
        Integer k = (Integer)kerning.get(((long)cmap[c1] << 16) | cmap[c2]);
        return k == null ? 0 : scale(k.intValue());
    }

    /**
     * The left edge of a character's advance, which is its origin.
     */
    int getLeft(char c) {
        return 0;
    }

    int getRight(char c) {
        return cmap[c] == 0 ? 0 : getGlyphWidth(cmap[c]);
    }

    int getTop(char c) {
        return cmap[c] == 0 ? 0 : scale(glyphBounds(cmap[c])[3]);
    }

    int getBottom(char c) {
        return cmap[c] == 0 ? 0 : scale(glyphBounds(cmap[c])[1]);
    }

    float getDefaultLeading() { return (ascender - descender + lineGap) / (float)unitsPerEm; }
    float getAscender() { return ascender / (float)unitsPerEm; }
    float getDescender() { return descender / (float)unitsPerEm; }
    float getUnderlinePosition() { return underlinePosition / (float)unitsPerEm; }
    float getUnderlineThickness() { return underlineThickness / (float)unitsPerEm; }
    float getStrikeoutPosition() { return strikeoutPosition / (float)unitsPerEm; }
    float getStrikeoutThickness() { return strikeoutSize / (float)unitsPerEm; }
    float getSuperscriptPosition() { return superscriptOffset / (float)unitsPerEm; }
    float getSubscriptPosition() { return -subscriptOffset / (float)unitsPerEm; }
    float getSubscriptSize() { return subscriptSize / (float)unitsPerEm; }

    boolean isMonospace() {
        return fixedPitch;
    }

    // ------------------------------------------------------------------------------
    // Data and embedding

    /**
     * Return the whole font file.
     */
    InputStream getFontStream() {
        return new ByteArrayInputStream(data);
    }

    /**
     * Return the glyf data of a glyph (empty for an empty glyph or a font with CFF outlines).
     */
    InputStream getGlyphData(int gid) {
        int[] loc = glyphLocation(gid);
        return new ByteArrayInputStream(data, loc[0], loc[1]);
    }

    /**
     * Build the font file stream, subset to the glyphs given (null for every glyph) if the
     * font is subset, and store it in this descriptor; or remove it if the font isn't embedded.
     * @param glyphs the glyph indices used, as the keys of a LongMap
     * @param cid true if the font is a CID font
     * @param context the document being written
     */
    void prepare(LongMap glyphs, boolean cid, FormContext context) {
        remove("FontFile2");
        remove("FontFile3");
        if (!embedded)
            return;
        PDFStream stream = new PDFStream();
        if (hasCffOutlines()) {
            stream.setData(data);
            stream.getDictionary().put("Subtype", new PDFName("OpenType"));
            put("FontFile3", stream);
        } else {
            byte[] file = isSubset() && glyphs != null ? subset(glyphs, cid) : data;
            stream.setData(file);
            stream.getDictionary().put("Length1", new PDFNumber(file.length));
            put("FontFile2", stream);
        }
        getFontName();
    }

    // Write a font file with the tables a PDF viewer needs, in which every glyph not used
    // (nor a component of one used) is empty
    private byte[] subset(LongMap glyphs, boolean cid) {
        boolean[] keep = new boolean[numGlyphs];
        keep[0] = true;
        long[] keys = glyphs.keyArray();
        List todo = new ArrayList();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] >= 0 && keys[i] < numGlyphs && !keep[(int)keys[i]]) {
                keep[(int)keys[i]] = true;
                todo.add(new Integer((int)keys[i]));
            }
        }
        // add the components of composite glyphs
        while (!todo.isEmpty()) {
            int gid = ((Integer)todo.remove(todo.size() - 1)).intValue();
            int[] loc = glyphLocation(gid);
            if (loc[1] < 10 || s16(loc[0]) >= 0)
                continue;
            int p = loc[0] + 10, end = loc[0] + loc[1];
            while (p + 4 <= end) {
                int flags = u16(p), component = u16(p + 2);
                if (component < numGlyphs && !keep[component]) {
                    keep[component] = true;
                    todo.add(new Integer(component));
                }
                p += 4 + ((flags & 1) != 0 ? 4 : 2);
                if ((flags & 8) != 0)
                    p += 2;
                else if ((flags & 0x40) != 0)
                    p += 4;
                else if ((flags & 0x80) != 0)
                    p += 8;
                if ((flags & 0x20) == 0)
                    break;
            }
        }
        // new glyf and loca (long offsets)
        ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        byte[] loca = new byte[(numGlyphs + 1) * 4];
        for (int g = 0; g < numGlyphs; g++) {
            putInt(loca, g * 4, glyf.size());
            if (keep[g]) {
                int[] loc = glyphLocation(g);
                glyf.write(data, loc[0], loc[1]);
                while ((glyf.size() & 3) != 0)
                    glyf.write(0);
            }
        }
        putInt(loca, numGlyphs * 4, glyf.size());
        byte[] head = copyTable("head");
        head[8] = head[9] = head[10] = head[11] = 0;
        head[50] = 0;
        head[51] = 1;

        TreeMap out = new TreeMap();
        String[] wanted = { "OS/2", "cmap", "cvt ", "fpgm", "hhea", "hmtx", "maxp", "name", "post", "prep" };
        for (int i = 0; i < wanted.length; i++) {
            if (tables.containsKey(wanted[i]) && !(cid && wanted[i].equals("cmap")))
                out.put(wanted[i], copyTable(wanted[i]));
        }
        out.put("head", head);
        out.put("loca", loca);
        out.put("glyf", glyf.toByteArray());
        byte[] file = writeSfnt(out);
        // the checksum adjustment of the head table makes the whole file sum to 0xB1B0AFBA
        int headOffset = findTable(file, "head");
        putInt(file, headOffset + 8, (int)(0xb1b0afbaL - checksum(file, 0, file.length)));
        return file;
    }

    private byte[] copyTable(String tag) {
        int[] t = (int[])tables.get(tag);
        return Arrays.copyOfRange(data, t[0], t[0] + t[1]);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte)(v >> 24);
        b[off + 1] = (byte)(v >> 16);
        b[off + 2] = (byte)(v >> 8);
        b[off + 3] = (byte)v;
    }

    private static long checksum(byte[] b, int off, int len) {
        long sum = 0;
        for (int i = 0; i < len; i += 4) {
            long v = 0;
            for (int k = 0; k < 4; k++)
                v = (v << 8) | (off + i + k < off + len ? b[off + i + k] & 0xff : 0);
            sum = (sum + v) & 0xffffffffL;
        }
        return sum;
    }

    private static int findTable(byte[] file, String tag) {
        int n = ((file[4] & 0xff) << 8) | (file[5] & 0xff);
        for (int i = 0; i < n; i++) {
            int rec = 12 + i * 16;
            if (new String(file, rec, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals(tag))
                return ((file[rec + 8] & 0xff) << 24) | ((file[rec + 9] & 0xff) << 16) | ((file[rec + 10] & 0xff) << 8) | (file[rec + 11] & 0xff);
        }
        return -1;
    }

    private byte[] writeSfnt(TreeMap out) {
        int n = out.size();
        int pow = 1, log = 0;
        while (pow * 2 <= n) {
            pow *= 2;
            log++;
        }
        int size = 12 + 16 * n;
        for (java.util.Iterator it = out.values().iterator(); it.hasNext();)
            size += (((byte[])it.next()).length + 3) & ~3;
        byte[] file = new byte[size];
        System.arraycopy(data, 0, file, 0, 4);
        file[4] = (byte)(n >> 8);
        file[5] = (byte)n;
        file[6] = (byte)((pow * 16) >> 8);
        file[7] = (byte)(pow * 16);
        file[8] = (byte)(log >> 8);
        file[9] = (byte)log;
        file[10] = (byte)((n * 16 - pow * 16) >> 8);
        file[11] = (byte)(n * 16 - pow * 16);
        int rec = 12, off = 12 + 16 * n;
        for (java.util.Iterator it = out.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            byte[] t = (byte[])e.getValue();
            byte[] tag = ((String)e.getKey()).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            System.arraycopy(tag, 0, file, rec, 4);
            putInt(file, rec + 4, (int)checksum(t, 0, t.length));
            putInt(file, rec + 8, off);
            putInt(file, rec + 12, t.length);
            System.arraycopy(t, 0, file, off, t.length);
            rec += 16;
            off += (t.length + 3) & ~3;
        }
        return file;
    }
}
