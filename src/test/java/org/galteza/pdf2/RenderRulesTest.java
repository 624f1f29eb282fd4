package org.galteza.pdf2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.BasicStroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.util.BytesRef;
import org.junit.Test;

/**
 * The rules the render and extract jobs rest on: the graphics state the painter saves
 * and changes, the PDF functions of shadings, and the Lucene document for a search index.
 */
public class RenderRulesTest {

    /*
     * A saved state (q) is a copy: the painter then changes the CTM and the text matrix in
     * place (cm, Td), which must not reach the saved one. A dash with a negative or no
     * positive length is solid.
     */
    @Test
    public void graphicsStateCopiesAndStrokes() {
        GraphicsState gs = new GraphicsState();
        float[] dash = { 3, 1 };
        gs.setDash(dash, 1);
        GraphicsState saved = (GraphicsState)gs.clone();
        gs.getCTM().translate(10, 20);
        gs.getTextMatrix().translate(5, 0);
        dash[0] = 9;
        assertEquals(new AffineTransform(), saved.getCTM());
        assertEquals(new AffineTransform(), saved.getTextMatrix());
        assertArrayEquals(new float[] { 3, 1 }, ((BasicStroke)saved.getStroke()).getDashArray(), 0);

        gs.setDash(new float[] { 0, 0 }, 0);
        assertNull(((BasicStroke)gs.getStroke()).getDashArray());
        gs.setDash(new float[] { 2, -1 }, 0);
        assertNull(((BasicStroke)gs.getStroke()).getDashArray());
    }

    /*
     * An array of functions gives one output each; inputs are clipped to the Domain first.
     */
    @Test
    public void functionArraysAndDomain() {
        PDFDictionary red = ImageRulesTest.dict("FunctionType", 2, "Domain", new float[] { 0, 1 }, "C0", new float[] { 1 },
                                                "C1", new float[] { 0 }, "N", 2);
        PDFDictionary green = ImageRulesTest.dict("FunctionType", 2, "Domain", new float[] { 0, .5f }, "N", 1);
        double[] out = ImageRulesTest.evaluate(ImageRulesTest.object(new Object[] { red, green }), .8);
        assertEquals(1 - .64, out[0], 1e-6);
        assertEquals(.5, out[1], 1e-6);
        assertEquals(0, out[2], 0);
    }

    /*
     * The document has the page text indexed but not stored, each information entry stored
     * (text searchable, dates as Lucene date strings, others as they are; empty keys left
     * out), the page count as a point and a stored value, and the thumbnail as a PNG.
     */
    @Test
    public void luceneDocumentFields() throws Exception {
        Calendar created = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        created.clear();
        created.set(2026, Calendar.DECEMBER, 17, 8, 5, 9);
        Map info = new HashMap();
        info.put("Title", "Quarterly Figures");
        info.put("CreationDate", created);
        info.put("Trapped", Boolean.FALSE);
        info.put("", "hidden");
        BufferedImage thumb = new BufferedImage(90, 128, BufferedImage.TYPE_INT_RGB);
        Document doc = LuceneDocumentBuilder.build("Revenue grew\n", info, 3, thumb);
        ByteBuffersDirectory dir = new ByteBuffersDirectory();
        IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()));
        w.addDocument(doc);
        w.close();
        IndexSearcher searcher = new IndexSearcher(DirectoryReader.open(dir));
        assertEquals(1, searcher.count(new TermQuery(new Term("contents", "revenue"))));
        assertEquals(1, searcher.count(new TermQuery(new Term("Title", "quarterly"))));
        assertEquals(1, searcher.count(IntPoint.newExactQuery("pages", 3)));
        assertEquals(0, searcher.count(IntPoint.newExactQuery("pages", 2)));

        Document stored = searcher.storedFields().document(0);
        assertNull(stored.get("contents"));
        assertEquals("Quarterly Figures", stored.get("Title"));
        assertEquals("20261217080509", stored.get("CreationDate"));
        assertEquals("false", stored.get("Trapped"));
        assertNull(stored.get(""));
        assertEquals(3, stored.getField("pages").numericValue().intValue());
        BytesRef png = stored.getBinaryValue("thumbnail");
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(png.bytes, png.offset, png.length));
        assertEquals(90, back.getWidth());
        assertEquals(128, back.getHeight());

        Document bare = LuceneDocumentBuilder.build(null, null, 3, null);
        assertEquals(0, bare.getFields().size());
    }
}
