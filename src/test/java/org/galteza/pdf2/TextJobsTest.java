package org.galteza.pdf2;

import static org.galteza.pdf2.PDFReaderTest.assertStops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Locale;

import org.junit.Test;

/**
 * The text jobs, each from its own start as far as it runs: drawing and laying out
 * text on a page, styles, the standard, Type 1, OpenType and CJK fonts, fonts made from
 * a font dictionary, and rich text. The hidden string tables are empty, so every key the
 * first commit's lines use is "": the jobs stop where that first matters.
 */
public class TextJobsTest {

    /** Debian's fonts-dejavu-core, which .ci/run installs */
    static final String TTF = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    static PDFStyle style(PDFFont font, float size) {
        PDFStyle s = new PDFStyle();
        s.setFont(font, size);
        s.setFillColor(java.awt.Color.black);
        return s;
    }

    /*
     * PDFPage.drawText(s,x,y) and beginText both start by finding the page's canvas, which
     * was stored under "" and overwritten by the Contents array.
     */
    @Test
    public void pageTextStopsLookingForItsCanvas() {
        PDFPage page = new PDFPage(595, 842);
        assertStops(() -> page.drawText("Hello, world", 100, 700), ClassCastException.class, "PDFPage.getCanvas");
        assertStops(() -> page.beginText(50, 50, 300, 800), ClassCastException.class, "PDFPage.getCanvas");
    }

    /*
     * A LayoutBox wraps its text, and a page canvas starts drawing it; it stops when the
     * font's BaseFont is read back from "", which holds the encoding.
     */
    @Test
    public void layoutBoxIsLaidOutThenStopsAtTheBaseFontKey() {
        LayoutBox box = new LayoutBox(150);
        box.addText("The quick brown fox jumps over the lazy dog. Café, naïve.", style(new StandardFont(4), 12), Locale.ENGLISH);
        box.flush();
        assertEquals("naïve.", ((LayoutBox.Text)box.getBoxes()[box.getBoxes().length - 1]).getText());
        assertEquals(2, box.getBoxes()[box.getBoxes().length - 1].getLineNumber());
        PDFCanvas canvas = new PDFCanvas(300, 300, null, false);
        assertStops(() -> canvas.drawLayoutBox(box, 10, 290), ClassCastException.class, "PDFDictionary.getName");
    }

    /*
     * Floats side by side: text beside them starts right of every left float still
     * there, and the laid-out height takes in every float, on either side.
     */
    @Test
    public void floatsSideBySideKeepTheirSpace() {
        LayoutBox box = new LayoutBox(300);
        box.addBoxLeft(50, 100, LayoutBox.CLEAR_NONE);
        box.addBoxLeft(30, 100, LayoutBox.CLEAR_NONE);
        box.addBoxLeft(20, 20, LayoutBox.CLEAR_NONE);
        box.addText("aaaa bbbb cccc dddd eeee ffff gggg hhhh iiii jjjj kkkk llll mmmm nnnn oooo pppp", style(new StandardFont(0), 10), Locale.ENGLISH);
        box.flush();
        int beside = 0;
        for (LayoutBox.Box b : box.getBoxes()) {
            if (b instanceof LayoutBox.Text && b.getTop() <= -20 && b.getTop() > -100) {
                assertEquals(((LayoutBox.Text)b).getText(), 80, b.getLeft(), 0.001f);
                beside++;
            }
        }
        assertTrue(beside > 0);

        LayoutBox right = new LayoutBox(200);
        right.addBoxRight(40, 100, LayoutBox.CLEAR_NONE);
        right.addBoxRight(40, 20, LayoutBox.CLEAR_NONE);
        right.addText("aaaa bbbb", style(new StandardFont(0), 10), Locale.ENGLISH);
        right.flush();
        assertEquals(100, right.getHeight(), 0.001f);
    }

    /*
     * A style measures text in its font, and a character its font lacks in its backup font.
     * Times-Roman: H 722 e 444 l 278 l 278 o 500 space 250; Symbol: alpha 631 beta 549.
     */
    @Test
    public void styleMeasuresWithBackupFonts() {
        PDFStyle s = style(new StandardFont(8), 12);
        s.addBackupFont(new StandardFont(12));
        assertEquals((2472 + 631 + 549) * 12 / 1000f, s.getTextLength("Hello \u03b1\u03b2"), 0.001f);
        assertEquals(7.2f, s.superscriptClone().getFontSize(), 0.001f);
    }

    @Test
    public void standardFontsReadTheirAfmMetrics() {
        for (int i = 0; i < 14; i++)
            assertTrue(new StandardFont(i).getAscender() > 0);
        assertEquals(0.6f, new StandardFont(0).getRight("i"), 0);
        assertTrue(new StandardFont(0).isMonospace());
        assertEquals(5, StandardFont.forName("Helvetica-Bold").getFontIndex());
        assertEquals(10, StandardFont.forName("TimesNewRoman,Italic").getFontIndex());
    }

    /*
     * Type 1 metrics are read by matching each AFM line against hidden keywords: with ""
     * every line matches the first, and its number is read from the whole line.
     */
    @Test
    public void type1FontStopsReadingItsAfm() {
        assertStops(() -> {
            try {
                new Type1Font(TextJobsTest.class.getResourceAsStream("/org/apache/pdfbox/resources/afm/Helvetica.afm"), null);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }, NumberFormatException.class, "Type1Font.parseMetrics");
    }

    /*
     * An OpenType font measures through its font program, but its encoding, stored under "",
     * is overwritten by the other entries, so writing text stops on reading it back.
     */
    @Test
    public void openTypeFontMeasuresThenStopsAtItsEncoding() throws Exception {
        OpenTypeFont font = new OpenTypeFont(new FileInputStream(TTF), 1);
        java.awt.Font awt = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new java.io.File(TTF)).deriveFont(1f);
        float width = (float)awt.getStringBounds("Hello", new java.awt.font.FontRenderContext(null, false, true)).getWidth();
        assertEquals(width, font.getRight("Hello"), 0.001f);
        char[] text = "Hello".toCharArray();
        assertStops(() -> {
            try {
                font.writeTextArray(text, 0, text.length, 0, 0, new java.io.ByteArrayOutputStream());
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }, ClassCastException.class, "PDFFont.getEncoding");
    }

    /*
     * The CJK fonts load their metrics from a bundle whose name is hidden.
     */
    @Test
    public void cjkFontStopsLoadingItsMetrics() {
        assertStops(() -> new StandardCJKFont(0, StandardCJKFont.REGULAR), Error.class, "StandardCJKFont.loadMetrics");
    }

    @Test
    public void ligaturesAndQuotes() {
        StandardFont times = new StandardFont(8);
        assertEquals("of\ufb01ce \ufb02y", times.ligaturize("office fly", Locale.ENGLISH));   // Times has fi and fl, no ffi
        assertEquals("office fly", new StandardFont(0).ligaturize("office fly", Locale.ENGLISH));
        // the locale's quotes are hidden; apostrophes inside a word still curl
        assertEquals("it\u2019s", times.requote("it's", Locale.ENGLISH));
    }

    /*
     * A font read from a document's font dictionary looks up its Subtype under "".
     */
    @Test
    public void fontFromDictionaryStopsAtItsSubtype() {
        PDFDictionary dict = new PDFDictionary("Font");
        dict.put("Subtype", new PDFName("Type1"));
        dict.put("BaseFont", new PDFName("Helvetica"));
        assertStops(() -> FontFactory.createFont(dict, null, false), NullPointerException.class, "WidthTableFont.resolve");
    }

    /*
     * Rich text for a form field is parsed with a reader whose factory is named by a hidden
     * system property.
     */
    @Test
    public void richTextStopsMakingItsReader() {
        LayoutBox box = new LayoutBox(200);
        assertStops(() -> new XmlContentParser.RichTextHandler().parseString("<body><p>Hello <b>bold</b></p></body>", box, style(new StandardFont(4), 12), new PDFArray(1)),
            IllegalArgumentException.class, "XmlContentParser.createReader");
    }
}
