package org.galteza.pdf2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.galteza.util.BidiString;
import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;
import org.junit.Test;

/**
 * The rules the text jobs rest on: widths and kerning from the AFM files, line breaking,
 * tabs, bidi and backup-font runs, TrueType subsets, CID widths and CFF charstrings.
 */
public class TextRulesTest {

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private static byte[] ttf() throws Exception {
        return ImageRulesTest.read(new java.io.FileInputStream(TextJobsTest.TTF));
    }

    /*
     * Helvetica.afm: A 667, V 667, T 611, R 722; KPX A V -70, V A -80, A T -120, T A -120;
     * g has B 40 -220 499 538, so its bottom is the second number (lly), not the first.
     */
    @Test
    public void widthsAndKerningFromTheAfm() throws Exception {
        StandardFont helvetica = new StandardFont(4);
        assertEquals(667, helvetica.getCharWidth('A'));
        assertEquals(-70, helvetica.getKerning('A', 'V'));
        assertEquals((667 + 667 - 70) / 1000f, helvetica.getRight("AV"), 0.0001f);
        assertEquals(-0.22f, helvetica.getBottom("g"), 0.0001f);
        assertEquals(0.538f, helvetica.getTop("g"), 0.0001f);
        // each kerning pair becomes a position adjustment in the text array
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        char[] text = "AVATAR".toCharArray();
        helvetica.writeTextArray(text, 0, text.length, 0, 0, out);
        assertEquals("[(A)70(V)80(A)120(T)120(AR)", out.toString("ISO-8859-1"));
        // Symbol has its own encoding: alpha is code 0x61
        StandardFont symbol = new StandardFont(12);
        assertEquals(631, symbol.getCharWidth('\u03b1'));
        assertFalse(symbol.isDefined('A'));
    }

    private static String line(LayoutBox box, int n) {
        StringBuilder sb = new StringBuilder();
        for (LayoutBox.Box b : box.getBoxes()) {
            if (b.getLineNumber() == n && b instanceof LayoutBox.Text)
                sb.append(((LayoutBox.Text)b).getText());
        }
        return sb.toString();
    }

    @Test
    public void linesBreakBetweenWordsWithinTheWidth() {
        PDFStyle s = TextJobsTest.style(new StandardFont(4), 12);
        s.setTextAlign(PDFStyle.TEXTALIGN_LEFT);
        String text = "The quick brown fox jumps over the lazy dog; a well-known pangram.";
        LayoutBox box = new LayoutBox(100);
        box.addText(text, s, Locale.ENGLISH);
        box.flush();
        StringBuilder all = new StringBuilder();
        int lines = box.getBoxes()[box.getBoxes().length - 1].getLineNumber() + 1;
        assertEquals(4, lines);
        for (int i = 0; i < lines; i++) {
            String l = line(box, i);
            all.append(l);
            assertTrue(l, s.getTextLength(l.trim()) <= 100);
            assertTrue(l, i == lines - 1 || l.endsWith(" ") || l.endsWith("-"));
        }
        assertEquals(text, all.toString());
        for (LayoutBox.Box b : box.getBoxes())
            assertTrue(b.getRight() <= 100.001f || ((LayoutBox.Text)b).getText().endsWith(" "));
        // a justified line is spread to the width; the last line is not
        s.setTextAlign(PDFStyle.TEXTALIGN_JUSTIFY);
        box = new LayoutBox(100);
        box.addText(text, s, Locale.ENGLISH);
        box.flush();
        LayoutBox.Text first = (LayoutBox.Text)box.getBoxes()[0];
        assertTrue(first.getWordSpacing() > 0);
        assertEquals(0f, ((LayoutBox.Text)box.getBoxes()[box.getBoxes().length - 1]).getWordSpacing(), 0);
        // a wrapped line of one glyph gets no character spacing
        box = new LayoutBox(30);
        box.addText("W", s, Locale.ENGLISH);
        box.addBoxInline(25, 10, 0);
        box.flush();
        assertEquals(0f, ((LayoutBox.Text)box.getBoxes()[0]).getCharSpacing(), 0);
        assertEquals(s.getTextLength("W"), box.getBoxes()[0].getRight(), 0.001f);
        // a word wider than the box is broken between its characters
        box = new LayoutBox(40);
        box.addText("Wonderful", s, Locale.ENGLISH);
        box.flush();
        assertEquals("Wonde", line(box, 0).replace("\u200b", ""));
        assertEquals("rful", line(box, 1).replace("\u200b", ""));
    }

    @Test
    public void tabsFloatsBidiAndBackupFontRuns() {
        PDFStyle s = TextJobsTest.style(new StandardFont(4), 12);
        s.setTextAlign(PDFStyle.TEXTALIGN_LEFT);
        LayoutBox box = new LayoutBox(300);
        box.addText("x", s, null);
        assertEquals(60f, box.addTab(new float[] { 60, 120 }), 0);
        box.addText("y", s, null);
        box.flush();
        LayoutBox.Box[] boxes = box.getBoxes();
        assertEquals(60f, boxes[boxes.length - 1].getLeft(), 0.001f);

        // a box floated left pushes the text beside it
        box = new LayoutBox(200);
        box.addBoxLeft(50, 30, LayoutBox.CLEAR_NONE);
        box.addText("beside", s, null);
        box.flush();
        assertEquals(50f, box.getBoxes()[1].getLeft(), 0.001f);

        // Hebrew in a right-to-left paragraph is stored in visual order
        box = new LayoutBox(300);
        box.addText("\u05e9\u05dc\u05d5\u05dd hello", s, new Locale("he"));
        box.flush();
        assertEquals("hello \u05dd\u05d5\u05dc\u05e9", line(box, 0).trim());

        // a character the font lacks is set in the backup font, in a run of its own
        PDFStyle t = TextJobsTest.style(new StandardFont(8), 12);
        t.addBackupFont(new StandardFont(12));
        LayoutBox.Text text = new LayoutBox(300).addText("Hi \u03b1\u03b2", t, null);
        StringBuilder runs = new StringBuilder();
        for (text.resetRun(); text.nextRun(); )
            runs.append(((StandardFont)text.getRunStyle().getFont()).getFontIndex()).append(' ');
        assertEquals("8 12 ", runs.toString());
    }

    @Test
    public void bidiReordersAndShapes() {
        char[] c = "abc \u05d0\u05d1\u05d2".toCharArray();
        assertEquals(0, BidiString.bidiStatus(c, 0, c.length));
        BidiString b = new BidiString(c, 0, c.length);
        b.bidi(Locale.ENGLISH);
        b.changeInline();
        assertEquals("abc \u05d2\u05d1\u05d0", new String(c));
        // Arabic: lam-alef joins into one ligature, beh-yeh-teh take initial, medial, final forms
        char[] a = "\u0644\u0627 \u0628\u064a\u062a".toCharArray();
        b = new BidiString(a, 0, a.length);
        b.bidi(new Locale("ar"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.getLength(); i++)
            sb.append(b.getCharacter(i));
        assertEquals("\ufe96\ufef4\ufe91 \ufefb", sb.toString());
        assertEquals(4, b.getStatus());
    }

    /*
     * A /Differences entry that gives a code another glyph takes the code from the old glyph,
     * whose character then gets a code that shows it.
     */
    @Test
    public void differencesTakeTheCodeFromTheOldGlyph() {
        CompactFontData encoding = new CompactFontData((Map)null, CompactFontData.COMMON_GLYPHS, true);
        PDFArray differences = new PDFArray(2);
        differences.add(new PDFNumber(65));
        differences.add(new PDFName("B"));
        encoding.applyDifferences(differences);
        assertEquals(65, encoding.getCode('B'));
        int code = encoding.getCode('A');
        assertEquals('A', encoding.getCharTable(false)[code]);
    }

    /*
     * A subset TrueType file keeps every glyph index but empties the glyphs not used; the JDK
     * reads it back.
     */
    @Test
    public void subsetKeepsOnlyTheGlyphsUsed() throws Exception {
        byte[] data = ttf();
        FontProgram program = new FontProgram(data, 1, null);
        program.setSubsetLevel(2);
        LongMap glyphs = new SparseArray();
        glyphs.put(program.getGlyphId('H'), PDFObject.MARKER);
        glyphs.put(program.getGlyphId('\u00e9'), PDFObject.MARKER);   // a composite: e and acute
        program.prepare(glyphs, false, null);
        assertTrue(program.getFontName().matches("[A-Z]{6}\\+DejaVuSans"));
        byte[] subset = ImageRulesTest.read(((PDFStream)program.get("FontFile2")).getInputStream());
        assertTrue(subset.length < data.length / 2);
        Font font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(subset)).deriveFont(1000f);
        assertEquals(program.getGlyphCount(), font.getNumGlyphs());
        assertFalse(outline(font, program.getGlyphId('H')).isEmpty());
        assertFalse(outline(font, program.getGlyphId('\u00e9')).isEmpty());
        assertFalse(outline(font, program.getGlyphId('e')).isEmpty());      // component of eacute
        assertTrue(outline(font, program.getGlyphId('Z')).isEmpty());
    }

    private static Rectangle2D outline(Font font, int gid) {
        return font.createGlyphVector(FRC, new int[] { gid }).getGlyphOutline(0).getBounds2D();
    }

    /*
     * The W array of a CID font gives every glyph used its advance (glyphs in between that
     * are not used may share a range).
     */
    @Test
    public void cidWidthsGiveEachGlyphItsAdvance() throws Exception {
        OpenTypeFont font = new OpenTypeFont(new ByteArrayInputStream(ttf()), 2);
        Font awt = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(ttf())).deriveFont(1000f);
        LongMap glyphs = new SparseArray();
        String text = "Hello, WWW iii \u00e9";
        for (int i = 0; i < text.length(); i++)
            glyphs.put(font.getGlyphId(text.charAt(i)), PDFObject.MARKER);
        Method m = OpenTypeFont.class.getDeclaredMethod("buildGlyphRuns", LongMap.class, int.class);
        m.setAccessible(true);
        PDFArray w = (PDFArray)m.invoke(font, glyphs, 0);
        Map widths = new HashMap();
        for (int i = 0; i < w.size(); ) {
            int first = w.getNumber(i).intValue();
            if (w.get(i + 1) instanceof PDFArray) {
                PDFArray list = w.getArray(i + 1);
                for (int k = 0; k < list.size(); k++)
                    widths.put(first + k, list.getNumber(k).intValue());
                i += 2;
            } else {
                for (int c = first; c <= w.getNumber(i + 1).intValue(); c++)
                    widths.put(c, w.getNumber(i + 2).intValue());
                i += 3;
            }
        }
        for (int i = 0; i < text.length(); i++) {
            int gid = font.getGlyphId(text.charAt(i));
            float advance = awt.createGlyphVector(FRC, new int[] { gid }).getGlyphMetrics(0).getAdvance();
            assertEquals("glyph " + gid, Math.round(advance), ((Integer)widths.get(gid)).intValue());
        }
    }

    /*
     * Text read from XML has its entities decoded once more; an ampersand that starts none is
     * kept as it is, at the end of the text too, and the text after it is not lost.
     */
    @Test
    public void xmlTextKeepsAnAmpersandThatStartsNoEntity() throws Exception {
        Method m = XmlContentParser.class.getDeclaredMethod("unescape", String.class);
        m.setAccessible(true);
        String[] texts = { "&lt;b&gt; &amp; &#x41;&#66;", "<b> & AB", "R&D; sales", "R&D; sales", "Fish &", "Fish &", "Fish & chips", "Fish & chips" };
        for (int i = 0; i < texts.length; i += 2)
            assertEquals(texts[i + 1], ((PDFString)m.invoke(new XmlContentParser(), texts[i])).getText(TextEncoding.DEFAULT));
    }

    // ------------------------------------------------------------------------------
    // A CFF font built here: one local subroutine, glyphs using hflex, hflex1 and flex1, a default
    // width of 600 (the nominal width left at 0) and a last glyph that gives its own width, 250

    private static byte[] num(int v) {
        return v >= -107 && v <= 107 ? new byte[] { (byte)(v + 139) } : new byte[] { 28, (byte)(v >> 8), (byte)v };
    }

    private static byte[] charString(int... ops) {
        // ops: numbers, with operators given as -1000 - op (escaped operators as -2000 - op)
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : ops) {
            if (v <= -2000) {
                out.write(12);
                out.write(-2000 - v);
            } else if (v <= -1000) {
                out.write(-1000 - v);
            } else {
                out.write(num(v), 0, num(v).length);
            }
        }
        return out.toByteArray();
    }

    private static byte[] index(byte[]... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(items.length);
        if (items.length == 0)
            return out.toByteArray();
        out.write(1);
        int off = 1;
        out.write(off);
        for (byte[] item : items)
            out.write(off += item.length);
        for (byte[] item : items)
            out.write(item, 0, item.length);
        return out.toByteArray();
    }

    private static byte[] int5(int v) {
        return new byte[] { 29, (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v };
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static final int RMOVETO = -1021, RLINETO = -1005, CALLSUBR = -1010, RETURN = -1011, ENDCHAR = -1014;
    private static final int HFLEX = -2034, HFLEX1 = -2036, FLEX1 = -2037;

    private static byte[] buildCff(int charset) throws Exception {
        byte[] subrs = index(charString(RMOVETO, 100, 0, RLINETO, 0, 100, RLINETO, RETURN));
        byte[] charStrings = index(
            charString(ENDCHAR),
            // the arguments of the subroutine's rmoveto are pushed by the caller, below its number
            charString(10, 20, -107, CALLSUBR, -100, 0, RLINETO, ENDCHAR),
            charString(0, 0, RMOVETO, 10, 10, 50, 10, 10, 10, 10, HFLEX, ENDCHAR),
            charString(0, 0, RMOVETO, 10, 10, 10, 10, 10, 10, 10, -5, 10, HFLEX1, ENDCHAR),
            charString(500, 0, RMOVETO, 10, 10, 0, 10, 0, 10, 0, 10, -10, 10, 10, FLEX1, ENDCHAR),
            charString(250, ENDCHAR),
            // a 16.16 fixed operand of -10.0 (0xfff6.0000)
            cat(charString(0, 0, RMOVETO), new byte[] { (byte)255, (byte)0xff, (byte)0xf6, 0, 0 }, charString(0, RLINETO, ENDCHAR)));
        byte[] priv = cat(int5(12), new byte[] { 19 }, int5(600), new byte[] { 20 });
        int csOffset = 4 + 6 + 28 + 2 + 2;
        int privOffset = csOffset + charStrings.length;
        byte[] top = cat(int5(csOffset), new byte[] { 17 }, int5(priv.length), int5(privOffset), new byte[] { 18 },
            int5(charset), new byte[] { 15 });
        return cat(new byte[] { 1, 0, 4, 1 }, index("T".getBytes("ISO-8859-1")), index(top), index(), index(),
            charStrings, priv, subrs);
    }

    // The points of a glyph's outline in font units (y up), each segment's end point
    private static float[] points(CffFont font, int glyph) {
        GlyphVector gv = font.deriveFont(1000f).createGlyphVector(FRC, new int[] { glyph });
        PathIterator it = gv.getGlyphOutline(0).getPathIterator(null);
        float[] c = new float[6], pts = new float[64];
        int n = 0;
        for (; !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            int k = type == PathIterator.SEG_CUBICTO ? 4 : type == PathIterator.SEG_QUADTO ? 2 : 0;
            if (type != PathIterator.SEG_CLOSE) {
                pts[n++] = Math.round(c[k]);
                pts[n++] = -Math.round(c[k + 1]);
            }
        }
        return java.util.Arrays.copyOf(pts, n);
    }

    @Test
    public void cffSubroutinesShareTheStackAndFlexEndsLevel() throws Exception {
        CffFont font = new CffFont(new ByteArrayInputStream(buildCff(0)), null);
        // a subroutine carries on from the caller's point with the caller's operands
        assertArrayEquals(new float[] { 10, 20, 110, 20, 110, 120, 10, 120 }, points(font, 1), 0);
        // hflex: (10,0)(20,50)(30,50) then (40,50)(50,0)(60,0), back at the start height
        assertArrayEquals(new float[] { 0, 0, 30, 50, 60, 0 }, points(font, 2), 0);
        // hflex1 ends at the start height as well
        assertArrayEquals(new float[] { 0, 0, 30, 20, 60, 0 }, points(font, 3), 0);
        // flex1 whose deltas go mostly up ends at the start x, whatever the absolute position
        assertArrayEquals(new float[] { 500, 0, 510, 30, 500, 60 }, points(font, 4), 0);
        // a negative fixed operand keeps its sign
        assertArrayEquals(new float[] { 0, 0, -10, 0 }, points(font, 6), 0);
    }

    @Test
    public void cffAdvanceIsTheNominalPlusTheGlyphWidthOrTheDefault() throws Exception {
        Font font = new CffFont(new ByteArrayInputStream(buildCff(0)), null).deriveFont(1000f);
        // no width in the charstring: the default width
        assertEquals(600, font.createGlyphVector(FRC, new int[] { 2 }).getGlyphMetrics(0).getAdvance(), 0);
        // a width in the charstring: added to the nominal width, here 0
        assertEquals(250, font.createGlyphVector(FRC, new int[] { 5 }).getGlyphMetrics(0).getAdvance(), 0);
    }

    @Test
    public void cffPredefinedCharsetsNameTheGlyphs() throws Exception {
        // ISOAdobe: glyph n has SID n; Expert: space, exclamsmall, Hungarumlautsmall...; ExpertSubset: space, dollaroldstyle...
        assertEquals(3, new CffFontData(new ByteArrayInputStream(buildCff(0)), null).getGlyphByName("quotedbl"));
        assertEquals(3, new CffFontData(new ByteArrayInputStream(buildCff(1)), null).getGlyphByName("Hungarumlautsmall"));
        assertEquals(3, new CffFontData(new ByteArrayInputStream(buildCff(2)), null).getGlyphByName("dollarsuperior"));
    }
}
