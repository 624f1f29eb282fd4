package org.galteza.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.galteza.graph.output.ImageOutput;
import org.galteza.graph.output.PDFOutput;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the charts, drawn as a user draws them. The report generator hands the
 * charts its own licence when it is loaded, so the charts here are made after it.
 */
public class ChartRulesTest {

    @BeforeClass
    public static void loadTheReportGenerator() throws Exception {
        Class.forName("org.galteza.report.ReportParser");
    }

    // An image output that keeps the text it is given to draw
    private static class TextRecorder extends ImageOutput {
        final List texts = new ArrayList();
        TextRecorder() { super(300, 300, Color.white); }
        public void text(String text, double x, double y, Style s) {
            texts.add(text);
            super.text(text, x, y, s);
        }
    }

    @Test
    public void theHighestYValueCapsTheAxis() throws Exception {
        BarGraph g = new BarGraph();
        g.set("a", 10);
        g.set("b", 100);
        g.optionMaxY(50);
        TextRecorder o = new TextRecorder();
        o.render(g);
        assertTrue(o.texts.toString(), o.texts.contains("50"));
        assertFalse(o.texts.toString(), o.texts.contains("60"));
        assertFalse(o.texts.toString(), o.texts.contains("90"));
    }

    // The area taken by the red slices of a pie tilted by the given X rotation
    private static double[] redExtent(PieGraph g) throws Exception {
        ImageOutput o = new ImageOutput(300, 300, Color.white);
        o.render(g);
        BufferedImage im = (BufferedImage)o.getImage();
        int minx = 300, maxx = -1, miny = 300, maxy = -1;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                int rgb = im.getRGB(x, y);
                if (((rgb >> 16) & 255) > 100 && ((rgb >> 8) & 255) < 60 && (rgb & 255) < 60) {
                    minx = Math.min(minx, x); maxx = Math.max(maxx, x);
                    miny = Math.min(miny, y); maxy = Math.max(maxy, y);
                }
            }
        }
        return new double[] { maxx - minx, maxy - miny };
    }

    @Test
    public void pieTiltAndInlinePercentages() throws Exception {
        // Tilting a pie about the X axis flattens it from top to bottom
        PieGraph g = new PieGraph();
        g.set("a", 1);
        g.set("b", 3);
        g.setColor("a", Color.red);
        g.setColor("b", Color.red);
        g.optionDisplayKey(Graph.KEY_NONE);
        g.optionXRotation(60);
        double[] extent = redExtent(g);
        assertTrue(extent[0] + "x" + extent[1], extent[0] > extent[1] * 1.3);

        // Percentages inside the slices while no key text is drawn at all
        g = new PieGraph();
        g.set("a", 1);
        g.set("b", 3);
        g.optionDisplayKey(Graph.KEY_NONE);
        g.optionKeyStyle(null);
        g.optionDisplayPercentage(PieGraph.PERCENTAGE_INLINE);
        TextRecorder o = new TextRecorder();
        o.render(g);
        assertEquals(0, o.texts.size());
    }

    @Test
    public void theBaseOfAPieSliceCoversTheSameArcAsItsTop() {
        Style s = new Style(Color.red);
        s.setGraph(new PieGraph());
        BoundingBox top = new Pie("top", new Point(0, 0, 0), 0, 90, 150, 20, Pie.TOPWALL, s).getBoundingBox();
        BoundingBox base = new Pie("base", new Point(0, 0, 0), 0, 90, 150, 20, Pie.BASEWALL, s).getBoundingBox();
        assertEquals(top.getMaxY(), base.getMaxY(), 1e-9);
        assertEquals(top.getMaxX(), base.getMaxX(), 1e-9);
        assertEquals(150, base.getMaxY(), 1e-9);
    }

    @Test
    public void pdfTextInAnUnmappedFontIsMeasuredInTheStandardFontOfItsStyle() {
        Style bold = new Style(Color.black, "Unmapped", java.awt.Font.BOLD, 10f);
        bold.setGraph(new BarGraph());
        PDFOutput o = new PDFOutput(null, 0, 0, 400, 300);
        org.galteza.pdf.PDFStyle helveticaBold = new org.galteza.pdf.PDFStyle();
        helveticaBold.setFont(new org.galteza.pdf.StandardFont(org.galteza.pdf.StandardFont.HELVETICABOLD), 10f);
        double width = helveticaBold.getTextRight("Hello") - helveticaBold.getTextLeft("Hello");
        assertEquals(width, o.getTextBox("Hello", bold).getWidth(), 1e-3);
    }
}
