/*
 * Wraps TrueType/OpenType font data in a FontProgram and builds the PDF font dictionary around it,
 * in one of three modes chosen at construction. In mode 1 the program sits directly in this
 * dictionary; in mode 2 it sits in a single descendant dictionary held in a one-element array;
 * mode -1 adds neither. Most metric and glyph queries are passed straight to the program. Before
 * output, prerender collects the glyphs in use, so the program can subset itself and, in mode 2,
 * so a width table can be built.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.galteza.util.IdentityMap;
import org.galteza.util.LongMap;
import org.galteza.util.SeekableByteArrayOutputStream;
import org.galteza.util.SparseArray;

/**
 * An embeddable font read from TrueType or OpenType data.
 */
public final class OpenTypeFont extends PDFFont {

    /**
     * Font mode: -1, 1 or 2. The constructor may change it from 1 to 2, and later code uses it to
     * decide where the program is stored.
     */
    private int mode;
    private FontProgram program;

    private static String[] strings = {
        decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")), decodeConstant(encodeConstant("")), decodeConstant(encodeConstant(""))
    };

    /**
     * Create a new Font object from the supplied TrueType/OpenType data.
     * @param in the font data to read in.
     * @param embedded the font mode, one of -1, 1 or 2.
     * @throws IOException if the font data can't be read.
     * @throws IllegalArgumentException if the mode isn't one of the recognised values.
     */
    public OpenTypeFont(InputStream in, int embedded) throws IOException, IllegalArgumentException {
        // Passing no font dictionary means the program is built with a null dictionary.
        this(in, embedded, null);
    }

    OpenTypeFont(InputStream in, int embedded, PDFDictionary fontdict) throws IOException, IllegalArgumentException {
        mode = embedded;
        if (mode!=-1 && mode!=1 && mode!=2)
            throw new IllegalArgumentException(strings[15]);
        SeekableByteArrayOutputStream sbaos = new SeekableByteArrayOutputStream();
        // The whole stream is read into memory first, because FontProgram takes a byte array
        // rather than a stream.
        PDFObject.copyStream(in, sbaos, new byte[1024]);
        PDFDictionary fd = null;
        // An empty dictionary gets a fresh one. A non-empty one is first stored inside its own
        // sub-dictionary under a second key, and that sub-dictionary is what the program receives.
        if (fontdict != null) {
            if (fontdict.size() == 0) {
                fd = new PDFDictionary();
            } else {
                fontdict.getDictionary(strings[4]).put(strings[18], fontdict);
                fd = fontdict.get(strings[4]);
            }
        }
        program = new FontProgram(sbaos.getUnderlyingByteArray(), mode, fd);
        setEncoding((FontEncoding)program.createEncoding(strings[21]));
        if (mode == 1) {
            // If building the mode 1 entries throws IllegalStateException, the trace is printed
            // and the font drops to mode 2, so the next block runs instead.
            try {
                if (program.hasCffOutlines())
                    put(strings[13], new PDFName(strings[8]));
                else
                    put(strings[13], new PDFName(strings[10]));
                put(strings[4], program);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mode = 2;
            }
        }
        if (mode == 2) {
            // Mode 2 layout: an indirect descendant dictionary with its own nested dictionary and
            // the program, wrapped in a one-element array stored on this font. The type name on
            // each side depends on whether the outlines are CFF.
            PDFDictionary fonts = new PDFDictionary();
            fonts.setIndirect();
            fonts.put(strings[1], new PDFName(strings[14]));
            fonts.put(strings[12], new PDFNumber(0));
            PDFDictionary descendants = new PDFDictionary();
            descendants.put(strings[2], new PDFString(strings[5], TextEncoding.DEFAULT));
            descendants.put(strings[20], new PDFString(strings[9], TextEncoding.DEFAULT));
            descendants.put(strings[3], new PDFNumber(0));
            fonts.put(strings[19], descendants);
            fonts.put(strings[4], program);
            fonts.put(strings[11], new PDFName(program.getFontName()));
            if (program.hasCffOutlines())
                fonts.put(strings[13], new PDFName(strings[6]));
            else
                fonts.put(strings[13], new PDFName(strings[16]));
            PDFArray fontsarray = new PDFArray(1);
            fontsarray.add(fonts);
            put(strings[13], new PDFName(strings[7]));
            put(strings[11], program.get(strings[17]));
            put(strings[0], fontsarray);
        }
        // Every mode starts subset and embedded. setEmbed forces embedding in mode 2 whatever is
        // passed.
        setSubset(true);
        setEmbed(true);
    }

    boolean isCompact() {
        return mode == 2;
    }

    /**
     * After the superclass copy, the program field is read back from the copied entries, at the
     * place the constructor stored it for this mode. This keeps the field and the dictionary entry
     * the same object.
     */
    PDFObject copy(IdentityMap lookup) { 
        OpenTypeFont ret = (OpenTypeFont)super.copy(lookup);
        ret.program = (FontProgram)(isCompact() ? ((PDFDictionary)ret.getArray(strings[0]).get(0)).get(strings[4]) : ret.get(strings[4]));
        return ret;
    }

    /** 
     * Set whether the full font should be copied over, or only enough to display the glyphs used in the document.
     * <p>
     * Default is <code>true</code>.
     * @param subset true to subset the font.
     */
    public void setSubset(boolean subset) {
        // Level 2 is used for mode 1 and level 1 for the other modes. Turning subsetting off is
        // level 0.
        setSubsetLevel(subset ? (mode == 1 ? 2 : 1) : 0);
    }

    /* 
     * Set the subset level of the font program. 0 means no subsetting.
     */
    void setSubsetLevel(int level) {
        program.setSubsetLevel(level);
    }

    boolean isSubset() {
        return program.isSubset();
    }

    public void setEmbed(boolean embed) {
        program.setEmbedded(embed || mode == 2);
    }

    boolean allowsEmbedding() {
        return program.allowsEmbedding();
    }

    /**
     * Refreshes the stored base name from the program before the superclass reads it.
     */
    public String getBaseName() {
        program.getFontName();
        put(strings[11], program.get(strings[17]));
        return super.getBaseName();
    }

    /**
     * Synchronized, so two threads can't prepare the same program at once. Mode 1 turns every
     * character of the encoding into a glyph ID. Mode 2 takes the glyph set from the CID encoding,
     * using only the subset glyphs when subsetting is on.
     */
    synchronized void prerender(FormContext fc) {
        if (isPrerenderRequired()) {
            if (mode == 1) {
                getBaseName();
                LongMap glyphs = new SparseArray();
                char[] c;
                if (getEncoding() instanceof CompactFontData) {
                    c = ((CompactFontData)getEncoding()).getCharacters(isSubset());
                } else {
                    c = ((TextEncoding)getEncoding()).getCharacters();
                }
                for (int i=0;i<c.length;i++) { // Finds Glyph IDs
                    glyphs.put(program.getGlyphId(c[i]), PDFObject.MARKER);
                }
                program.prepare(glyphs, false, fc);
            } else {
                CIDFont cidf = (CIDFont)getEncoding();
                LongMap glyphs = program.isSubset() ? cidf.getSubsetGlyphs() : cidf.getGlyphs();
                // Runs are built with a default width of 0, so glyphs whose width is 0 are left
                // out of the table.
                getArray(strings[0]).getDictionary(0).put("", buildGlyphRuns(glyphs, 0));
                program.prepare(glyphs, true, fc);
            }
            super.prerender(fc);
        }
    }

    /**
     * Builds a width array of entries of the forms "start [w1 w2 ...]" and "first last w", leaving
     * out values equal to def. With a null map, every glyph from 0 to the glyph count is included.
     * Each sorted code fills ga from just after the previous code up to itself, so gaps take the
     * next code's width. Example with codes 1 and 4, widths 500 and 600, def 0: ga is
     * [0,500,600,600,600], and the output is 0 [0 500] 2 4 600.
     */
    private PDFArray buildGlyphRuns(LongMap glyphs, int def) {
        PDFArray w2 = new PDFArray(20);
        long[] lg;
        if (glyphs != null) {
            lg = glyphs.keyArray();
            Arrays.sort(lg);
        } else {
            lg = new long[program.getGlyphCount()];
            for (int i=0;i<lg.length;i++)
                lg[i] = i;
        }

        // Create a dense array of values by code, counting runs of equal values in len. Runs are
        // written to w2 as ranges, other values as lists; values equal to def are left out.
        short[] ga = new short[(int)lg[lg.length-1] + 1];
        short[] len = new short[ga.length];
        for (int i=0;i<lg.length;i++) {
            short g = (short)program.getGlyphWidth((int)lg[i]);
            if (g==0) g = (short)def;
            int min = (int)(i==0 ? lg[i] : lg[i-1]+1);
            int max = (int)lg[i];
            for (int j=min;j<=max;j++) {
                ga[j] = g;
                // len[j] counts the equal values just before j, and the increment on len[j-len[j]]
                // keeps the run length, minus one, at the run's first index. For three equal
                // values, len[0] ends as 2.
                if (j>0 && ga[j] == ga[j-1]) {
                    len[j] = (short)(len[j-1]+1);
                    len[j-len[j]]++;
                }
            }
        }
        int i = 0;
        while (i<len.length) {
            if (len[i] > 0) {
                if (ga[i] != def) {
                    w2.add(new PDFNumber(i));
                    w2.add(new PDFNumber(i+len[i]));
                    w2.add(new PDFNumber(ga[i]));
                }
                // Skips the whole run, including the in-run len values, which are not starts.
                i += len[i] + 1;
            } else {
                PDFArray runs = new PDFArray(5);
                int start = i;
                while (i<len.length && len[i] == 0)
                    runs.add(new PDFNumber(ga[i++]));
                // Trailing default widths are trimmed. A list made up only of defaults is not
                // written.
                while (runs.size() > 0 && runs.getNumber(runs.size()-1).intValue() == def)
                    runs.remove(runs.size()-1);
                if (runs.size() > 0) {
                    w2.add(new PDFNumber(start));
                    w2.add(runs);
                }
            }
        }
        return w2;
    }

    public boolean isDefined(int ch) {
        // The program takes a char, so code points above 0xFFFF are reported as undefined, and the
        // metric methods below return 0 for them.
        return (ch > 0xffff) ? false : program.hasGlyph((char)ch);
    }

    public int getKerning(int co1, int co2) {
        return (co1 > 0xffff || co2 > 0xffff) ? 0 : program.getKerning((char)co1, (char)co2);
    }

    protected int getLeft(int ch) {
        return ch > 0xffff ? 0 : program.getLeft((char)ch);
    }

    protected int getRight(int ch) {
        return ch > 0xffff ? 0 : program.getRight((char)ch);
    }

    protected int getTop(int ch) {
        return ch > 0xffff ? 0 : program.getTop((char)ch);
    }

    protected int getBottom(int ch) {
        return ch > 0xffff ? 0 : program.getBottom((char)ch);
    }

    public float getDefaultLeading() {
        return program.getDefaultLeading();
    }

    public float getDescender() {
        return program.getDescender();
    }

    public float getAscender() {
        return program.getAscender();
    }

    public float getUnderlinePosition() {
        return program.getUnderlinePosition();
    }

    public float getUnderlineThickness() {
        return program.getUnderlineThickness();
    }

    public float getStrikeoutPosition() {
        return program.getStrikeoutPosition();
    }

    public float getStrikeoutThickness() {
        return program.getStrikeoutThickness();
    }

    public float getSuperscriptPosition() {
        return program.getSuperscriptPosition();
    }

    public float getSubscriptPosition() {
        return program.getSubscriptPosition();
    }

    public float getSubscriptSize() {
        return program.getSubscriptSize();
    }

    public boolean isMonospace() {
        return program.isMonospace();
    }

    /**
     * In mode 2, or with a TextEncoding, this font itself is switched to full, embedded output and
     * returned. Otherwise a copy gets a full encoding and full embedding, and this font is left
     * unchanged.
     */
    PDFFont getDelegate() {
        if (mode==2 || getEncoding() instanceof TextEncoding) {
            setSubset(false);
            setEmbed(true);
            return this;
        }
        OpenTypeFont ret = (OpenTypeFont)copy(new IdentityMap());
        ret.setEncoding(program.createFullEncoding());
        ret.setSubset(false);
        ret.setEmbed(true);
        return ret;
    }

    InputStream getFontStream() {
        return program.getFontStream();
    }

    int getGlyphId(char ch) {
        return program.getGlyphId(ch);
    }

    InputStream getGlyphData(int gid) {
        return program.getGlyphData(gid);
    }

    private static char[] encodeConstant(String oldchar) {
        char[] newchar = oldchar.toCharArray();
        // Only one-character inputs are altered here.
        if (newchar.length == 1)
            newchar[0] ^= 0x56;
        return newchar;
    }

    /**
     * Alters the passed array in place and returns the interned string.
     */
    private static String decodeConstant(char[] in) {
        char[] out = in;
        for (int i=0,len=out.length;i<len;i++) {
            switch (i%5) {
                case 0: out[i] ^= 63; break;
                case 1: out[i] ^= 127; break;
                case 2: out[i] ^= 50; break;
                case 3: out[i] ^= 87; break;
                default: out[i] ^= 86; break;
            }
        }
        return new String(out).intern();
    }
}
