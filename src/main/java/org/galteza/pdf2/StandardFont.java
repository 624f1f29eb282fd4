package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * One of the 14 standard fonts every PDF viewer has, which are never embedded.
 * Their metrics are read from the Adobe Core 14 AFM files on the class path
 * (served by the Apache PDFBox jar).
 * <p>
 * The fonts are numbered: 0-3 Courier, Courier-Bold, Courier-Oblique, Courier-BoldOblique;
 * 4-7 Helvetica, Helvetica-Bold, Helvetica-Oblique, Helvetica-BoldOblique;
 * 8-11 Times-Roman, Times-Bold, Times-Italic, Times-BoldItalic; 12 Symbol; 13 ZapfDingbats.
 */
public final class StandardFont extends PDFFont {

    private static final String[] NAMES = {
        "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique",
        "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique",
        "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic",
        "Symbol", "ZapfDingbats"
    };

    // Other names PDF viewers accept for the standard fonts, and the resource names Acrobat
    // gives them in interactive forms; each is followed by the index of its font
    private static final Object[] ALIASES = {
        "CourierNew", new Integer(0), "CourierNew,Bold", new Integer(1), "CourierNew,Italic", new Integer(2),
        "CourierNew,BoldItalic", new Integer(3), "Arial", new Integer(4), "Arial,Bold", new Integer(5),
        "Arial,Italic", new Integer(6), "Arial,BoldItalic", new Integer(7), "TimesNewRoman", new Integer(8),
        "TimesNewRoman,Bold", new Integer(9), "TimesNewRoman,Italic", new Integer(10),
        "TimesNewRoman,BoldItalic", new Integer(11), "Symbol,Bold", new Integer(12), "Symbol,Italic", new Integer(12),
        "Symbol,BoldItalic", new Integer(12),
        "Cour", new Integer(0), "CoBo", new Integer(1), "CoOb", new Integer(2), "CoBO", new Integer(3),
        "Helv", new Integer(4), "HeBo", new Integer(5), "HeOb", new Integer(6), "HeBO", new Integer(7),
        "TiRo", new Integer(8), "TiBo", new Integer(9), "TiIt", new Integer(10), "TiBI", new Integer(11),
        "Symb", new Integer(12), "ZaDb", new Integer(13)
    };

    private static final Metrics[] metrics = new Metrics[14];

    private final int index;
    private final Metrics m;
    private FontEncoding encoding;

    /**
     * Create one of the standard 14 fonts.
     * @param index the number of the font, 0 to 13 (see above)
     */
    public StandardFont(int index) {
        if (index < 0 || index >= NAMES.length)
            throw new IllegalArgumentException("No standard font " + index);
        this.index = index;
        this.m = getMetrics(index);
        put("Subtype", new PDFName("Type1"));
        put("BaseFont", new PDFName(NAMES[index]));
        if (index == 12) {
            setEncoding(Encoding.STANDARD_FONT_12);
        } else if (index == 13) {
            setEncoding(Encoding.STANDARD_FONT_13);
        } else {
            setEncoding(new CompactFontData(m.names, CompactFontData.STANDARD_GLYPHS, true));
        }
    }

    /**
     * Return the standard font with the given name, or one of the other names PDF viewers
     * accept for it, or null if it names none of them.
     */
    static StandardFont forName(String name) {
        if (name == null)
            return null;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name))
                return new StandardFont(i);
        }
        for (int i = 0; i < ALIASES.length; i += 2) {
            if (ALIASES[i].equals(name))
                return new StandardFont(((Integer)ALIASES[i + 1]).intValue());
        }
        return null;
    }

    /**
     * Return the number of this font, 0 to 13.
     */
    int getFontIndex() {
        return index;
    }

    /**
     * Return the bold version of this font (Symbol and ZapfDingbats have none, and return themselves).
     */
    public PDFFont versionBold() {
        return index < 12 ? new StandardFont(index | 1) : this;
    }

    /**
     * Return the italic version of this font (Symbol and ZapfDingbats have none, and return themselves).
     */
    public PDFFont versionItalic() {
        return index < 12 ? new StandardFont(index | 2) : this;
    }

    /**
     * Return the regular version of this font.
     */
    public PDFFont versionRegular() {
        return index < 12 ? new StandardFont(index & ~3) : this;
    }

    void setEncoding(FontEncoding e) {
        super.setEncoding(e);
        encoding = e;
    }

    protected int getLeft(int c) {
        return 0;
    }

    protected int getRight(int c) {
        Integer w = (Integer)m.widths.get(c);
        if (w == null)
            return 0;
        if (encoding instanceof Encoding && !((Encoding)encoding).canEncode(c))
            return 0;
        return w.intValue();
    }

    protected int getTop(int c) {
        Integer v = (Integer)m.tops.get(c);
        return v == null ? 0 : v.intValue();
    }

    protected int getBottom(int c) {
        Integer v = (Integer)m.bottoms.get(c);
        return v == null ? 0 : v.intValue();
    }

    public int getKerning(int c1, int c2) {
        if (c1 > 0xffff || c2 > 0xffff)
            return 0;
        Integer k = (Integer)m.kerning.get(((long)c1 << 16) + c2);
        return k == null ? 0 : k.intValue();
    }

    // The conventional leading, sub- and superscript and strikeout values of this package's Type 1 fonts
    public float getDefaultLeading() { return 1.2f; }
    public float getSubscriptPosition() { return -0.2f; }
    public float getSuperscriptPosition() { return 0.6f; }
    public float getSubscriptSize() { return 0.6f; }
    public float getStrikeoutPosition() { return m.xHeight > 0 ? m.xHeight / 2000f : 0.25f; }
    public float getStrikeoutThickness() { return m.underlineThickness / 1000f; }

    public float getUnderlineThickness() { return m.underlineThickness / 1000f; }
    public float getUnderlinePosition() { return m.underlinePosition / 1000f; }
    public float getAscender() { return m.ascender / 1000f; }
    public float getDescender() { return m.descender / 1000f; }

    public boolean isMonospace() { return m.fixedPitch; }

    /**
     * The delegate is the font used where the encoding must not change once written, as in
     * form fields: a standard Latin font then uses WinAnsiEncoding.
     */
    PDFFont getDelegate() {
        StandardFont d = new StandardFont(index);
        if (index < 12)
            d.setEncoding(Encoding.COMMON);
        return d;
    }

    // --------------------------------------------------------------------------------

    private static Metrics getMetrics(int index) {
        synchronized (metrics) {
            if (metrics[index] == null) {
                try {
                    metrics[index] = new Metrics(NAMES[index]);
                } catch (IOException e) {
                    throw new IllegalStateException("Can't read the metrics of " + NAMES[index] + ": " + e);
                }
            }
            return metrics[index];
        }
    }

    /**
     * The metrics of one font, read from its AFM file.
     */
    private static final class Metrics {
        final LongMap widths = new SparseArray();
        final LongMap tops = new SparseArray();
        final LongMap bottoms = new SparseArray();
        LongMap kerning = new ClosableBinaryHeap();
        final Map names = new HashMap();         // Character -> glyph name
        final Map chars = new HashMap();         // glyph name -> Character
        int ascender, descender, capHeight, xHeight;
        int underlinePosition = -100, underlineThickness = 50;
        int bboxBottom, bboxTop;
        boolean fixedPitch;

        Metrics(String fontName) throws IOException {
            boolean hasAscender = false, hasDescender = false;
            BufferedReader r = new BufferedReader(new InputStreamReader(CompactFontData.openResource(CompactFontData.AFM_PATH + fontName + ".afm"), "ISO-8859-1"));
            try {
                String s;
                int section = 0;    // 1 in the character metrics, 2 in the kerning pairs
                while ((s = r.readLine()) != null) {
                    s = s.trim();
                    if (s.length() == 0)
                        continue;
                    String key = s.indexOf(' ') > 0 ? s.substring(0, s.indexOf(' ')) : s;
                    String value = s.substring(key.length()).trim();
                    if (key.equals("StartCharMetrics")) {
                        section = 1;
                    } else if (key.equals("EndCharMetrics")) {
                        section = 0;
                    } else if (key.equals("StartKernPairs") || key.equals("StartKernPairs0")) {
                        section = 2;
                    } else if (key.equals("EndKernPairs")) {
                        section = 0;
                    } else if (section == 1) {
                        readCharMetrics(s);
                    } else if (section == 2) {
                        if (key.equals("KPX")) {
                            StringTokenizer tok = new StringTokenizer(value);
                            Character c1 = (Character)chars.get(tok.nextToken());
                            Character c2 = (Character)chars.get(tok.nextToken());
                            int k = (int)Float.parseFloat(tok.nextToken());
                            if (c1 != null && c2 != null)
                                kerning.put(((long)c1.charValue() << 16) + c2.charValue(), new Integer(k));
                        }
                    } else if (key.equals("Ascender")) {
                        ascender = (int)Float.parseFloat(value);
                        hasAscender = true;
                    } else if (key.equals("Descender")) {
                        descender = (int)Float.parseFloat(value);
                        hasDescender = true;
                    } else if (key.equals("CapHeight")) {
                        capHeight = (int)Float.parseFloat(value);
                    } else if (key.equals("XHeight")) {
                        xHeight = (int)Float.parseFloat(value);
                    } else if (key.equals("UnderlinePosition")) {
                        underlinePosition = (int)Float.parseFloat(value);
                    } else if (key.equals("UnderlineThickness")) {
                        underlineThickness = (int)Float.parseFloat(value);
                    } else if (key.equals("IsFixedPitch")) {
                        fixedPitch = value.equals("true");
                    } else if (key.equals("FontBBox")) {
                        StringTokenizer tok = new StringTokenizer(value);
                        tok.nextToken();
                        bboxBottom = (int)Float.parseFloat(tok.nextToken());
                        tok.nextToken();
                        bboxTop = (int)Float.parseFloat(tok.nextToken());
                    }
                }
            } finally {
                r.close();
            }
            // Symbol and ZapfDingbats give no ascender or descender; their bounding box stands in
            if (!hasAscender)
                ascender = bboxTop;
            if (!hasDescender)
                descender = bboxBottom;
            kerning = ((ClosableBinaryHeap)kerning).getClosedClone();
            widths.close();
            tops.close();
            bottoms.close();
        }

        // A line such as "C 65 ; WX 667 ; N A ; B 14 0 654 718 ;"
        private void readCharMetrics(String s) {
            int width = 0, bottom = 0, top = 0;
            String name = null;
            StringTokenizer fields = new StringTokenizer(s, ";");
            while (fields.hasMoreTokens()) {
                StringTokenizer tok = new StringTokenizer(fields.nextToken());
                if (!tok.hasMoreTokens())
                    continue;
                String k = tok.nextToken();
                if (k.equals("WX") || k.equals("W0X")) {
                    width = (int)Float.parseFloat(tok.nextToken());
                } else if (k.equals("N")) {
                    name = tok.nextToken();
                } else if (k.equals("B")) {
                    tok.nextToken();                                    // llx
                    bottom = (int)Float.parseFloat(tok.nextToken());    // lly
                    tok.nextToken();                                    // urx
                    top = (int)Float.parseFloat(tok.nextToken());       // ury
                }
            }
            if (name == null)
                return;
            char c = CompactFontData.charForName(name);
            if (c == 0)
                return;
            Character ch = new Character(c);
            if (!names.containsKey(ch))
                names.put(ch, name);
            chars.put(name, ch);
            widths.put(c, new Integer(width));
            tops.put(c, new Integer(top));
            bottoms.put(c, new Integer(bottom));
        }
    }
}
