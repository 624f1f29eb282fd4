package org.galteza.pdf2;

import static org.galteza.pdf2.PDFReaderTest.assertStops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;

import org.galteza.util.IdentityMap;
import org.junit.Test;

/**
 * The render, print and extract jobs, each from its own start as far as it runs. Every
 * job starts with new PDFParser(pdf), and no PDF can be made: new PDF(reader) stops in
 * PDF.setInfoValue, its hidden info keys being empty. The painter and the extractor are
 * then run through their own API on a page holding only its box, under "" (the name of
 * every box and of the contents, their table being empty): each goes as far as reading
 * the page's content, which would be stored under that same key.
 */
public class RenderJobsTest {

    static PDFPage boxOnly() {
        PDFPage page = new PDFPage();
        page.put("", new PDFArray(0f, 0f, 200f, 100f));
        return page;
    }

    static PagePainter painter(boolean printable) {
        return new PagePainter(boxOnly(), new IdentityMap(), printable, new ResourceMap());
    }

    @Test
    public void everyJobStopsBeforeItsParser() throws Exception {
        assertStops(() -> new PDFParser(null), NullPointerException.class, "PDFParser.<init>");
    }

    /*
     * A page image gets a raster for its colour model (a palette of 5 to 8 entries a 4-bit
     * one), then stops reading the content.
     */
    @Test
    public void renderPageImage() {
        byte[] grey = { 0, 51, 102, (byte)153, (byte)204, (byte)255 };
        IndexColorModel six = new IndexColorModel(3, 6, grey, grey, grey);
        assertStops(() -> painter(true).getImage(72, six), ClassCastException.class, "PDFArray.getItem",
            "PDFPage.getContentStream", "PagePainter.renderSubImage", "PagePainter.getSubImage");
        assertStops(() -> painter(true).getSubImage(0, 0, 50, 50, 300), ClassCastException.class, "PDFArray.getItem",
            "PDFPage.getContentStream", "PagePainter.renderSubImage");
    }

    /*
     * A region painted onto the caller's graphics: its background fills the region alone
     * (corners given in either order), the default hints are set, then it stops.
     */
    @Test
    public void paintRegionOntoGraphics() {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        PagePainter pp = painter(true);
        pp.setBackground(Color.blue);
        pp.setRenderingHints(new RenderingHints(PagePainter.KEY_SHAPETEXT, PagePainter.VALUE_SHAPETEXT_OFF));
        // the points (100,50)-(150,75) at 72 DPI: pixels x 0-49, y 0-24
        assertStops(() -> pp.drawSubImage(g, 150, 75, 100, 50, 72), ClassCastException.class, "PDFArray.getItem",
            "PDFPage.getContentStream", "PagePainter.drawSubImage");
        assertEquals(0x0000ff, image.getRGB(49, 24) & 0xffffff);
        assertEquals(0, image.getRGB(50, 0) & 0xffffff);
        assertEquals(0, image.getRGB(0, 25) & 0xffffff);
        assertSame(PagePainter.VALUE_COLORCONVERTRGB_OFF, g.getRenderingHint(PagePainter.KEY_COLORCONVERTRGB));
        assertSame(PagePainter.VALUE_SHAPETEXT_OFF, g.getRenderingHint(PagePainter.KEY_SHAPETEXT));
    }

    /*
     * Printing through the JDK's stream print service (PostScript): the painter is the
     * Printable and stops reading the content. A document that forbids printing is refused.
     * The page is scaled to the paper before the content is read.
     */
    @Test
    public void printPage() throws Exception {
        StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript");
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(factories[0].getPrintService(new ByteArrayOutputStream()));
        job.setPrintable(painter(true));
        assertStops(job::print, ClassCastException.class, "PDFArray.getItem", "PDFPage.getContentStream", "PagePainter.print");
        Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
        assertEquals(Printable.NO_SUCH_PAGE, painter(true).print(g, new PageFormat(), 1));
        assertStops(() -> painter(false).print(g, new PageFormat(), 0), IllegalStateException.class, "PagePainter.print");

        // a 200x100 page on 100x100 paper is shrunk to fit, centred
        Paper paper = new Paper();
        paper.setSize(100, 100);
        paper.setImageableArea(0, 0, 100, 100);
        PageFormat small = new PageFormat();
        small.setPaper(paper);
        Graphics2D g2 = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
        assertStops(() -> painter(true).print(g2, small, 0), ClassCastException.class, "PagePainter.print");
        assertEquals(new Rectangle2D.Double(0, 25, 100, 50),
            g2.getTransform().createTransformedShape(new Rectangle2D.Double(0, 0, 200, 100)).getBounds2D());
        // so is one whose box does not start at the origin
        PDFPage moved = new PDFPage();
        moved.put("", new PDFArray(100f, 100f, 300f, 200f));
        Graphics2D g3 = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
        assertStops(() -> new PagePainter(moved, new IdentityMap(), true, new ResourceMap()).print(g3, small, 0),
            ClassCastException.class, "PagePainter.print");
        assertEquals(new Rectangle2D.Double(0, 25, 100, 50),
            g3.getTransform().createTransformedShape(new Rectangle2D.Double(100, 100, 200, 100)).getBounds2D());
    }

    @Test
    public void writeTiffPage() {
        assertStops(() -> painter(true).createTiff(72, PDFParser.BLACKANDWHITE), ClassCastException.class, "PDFArray.getItem",
            "PDFPage.getContentStream", "PagePainter.createTiff");
    }

    /*
     * The extractor reads the page in its constructor; it stops asking the page its width.
     */
    @Test
    public void extractTextAndImages() {
        assertStops(() -> new PageExtractor(boxOnly(), new IdentityMap()), ClassCastException.class, "PDFArray.getItem",
            "PDFPage.getWidth", "PageExtractor.<init>");
    }

    /*
     * The painter's engine on a content stream: its operators are blanked literals, so it
     * matches none; each token is kept as an operand and dropped at the end. Nothing is
     * drawn or recorded, the state is unchanged, and a scan for output-profile features
     * reports the operators as unknown.
     */
    @Test
    public void paintContentStream() throws Exception {
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        GraphicsState gs = new GraphicsState();
        List records = new ArrayList();
        OutputProfile features = new OutputProfile(OutputProfile.Default, null);
        byte[] content = "1 0 0 rg 2 0 0 2 0 0 cm 0 0 10 10 re f BT /F1 12 Tf (Hi) Tj ET".getBytes(StandardCharsets.ISO_8859_1);
        new ContentStreamPainter().paintStream(new ContentStream(new ByteArrayInputStream(content)), new PDFDictionary(),
            image.createGraphics(), gs, records, null, new ResourceMap(), features);
        assertEquals(0, image.getRGB(5, 5) & 0xffffff);
        assertEquals(new AffineTransform(), gs.getCTM());
        assertEquals(Color.black, gs.getFillPaint());
        assertTrue(records.isEmpty());
        assertTrue(features.isSet(OutputProfile.Feature.UnknownStreamOperator));
        assertFalse(features.isSet(OutputProfile.Feature.StreamContainsText));
    }
}
