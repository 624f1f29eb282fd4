package org.galteza.pdf2;

import static org.galteza.pdf2.PDFReaderTest.assertStops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.galteza.pdf2.OutputProfile.Feature;
import org.junit.Test;

/**
 * The jobs of creating, drawing on and saving a document, each from its own start
 * as far as it runs. The hidden string tables are empty, so every dictionary key the
 * first commit's lines set is "": the jobs stop where that first matters.
 */
public class DocumentJobsTest {

    /*
     * new PDF() sets the Producer in the info dictionary under an empty key, which
     * setInfoValue refuses. Copying (new PDF(PDF)), the document information, XMP,
     * viewer preferences and render all start from a PDF, so they stop here too.
     */
    @Test
    public void createDocumentStopsAtTheEmptyInfoKey() {
        assertStops(() -> new PDF(), IllegalArgumentException.class, "PDF.setInfoValue");
    }

    /*
     * A page is made, but its MediaBox, Resources and Contents are all put under ""
     * and the last one wins, so the canvas to draw on is not found.
     */
    @Test
    public void drawOnPageStopsLookingForItsCanvas() {
        PDFPage page = new PDFPage(200, 300);
        assertTrue(page.get("") instanceof PDFArray);
        assertStops(() -> page.drawLine(0, 0, 10, 10), ClassCastException.class, "PDFPage.getCanvas");
    }

    /*
     * A canvas stores its resources and its form entries under "", then reads the
     * resources back and finds a name.
     */
    @Test
    public void canvasStopsReadingBackItsResources() {
        assertStops(() -> new PDFCanvas(100, 100), ClassCastException.class, "PDFDictionary.getDictionary");
    }

    @Test
    public void outputProfileRules() {
        try {
            OutputProfile.Default.addFeature(Feature.HasTitle);
            fail("the shared profiles cannot be changed");
        } catch (IllegalStateException e) {
            // expected
        }
        OutputProfile p = new OutputProfile(OutputProfile.Default, null);
        assertEquals("Default", p.getProfileName());
        assertTrue(p.isRequired(Feature.UncompressedXRef));
        assertEquals(4, p.getVersion());
        p.addFeature(Feature.OptionalContent);
        assertEquals("a feature raises the version it needs", 5, p.getVersion());
        assertEquals("PDF-1.5", Feature.ALL[p.getVersion()].toString());
        p.addFeature(Feature.ALL[p.getVersion()]);
        p.removeFrom(Feature.ALL[5], null);
        assertFalse("the writer's own features can be removed", p.isSet(Feature.ALL[5]));
        p.removeFrom(Feature.OptionalContent, null);
        assertTrue("content features stay", p.isSet(Feature.OptionalContent));

        OutputProfile old = new OutputProfile(OutputProfile.Acrobat4Compatible, "old");
        assertTrue(old.isDenied(Feature.Transparency) && old.isDenied(Feature.CompressedXRef) && !old.isDenied(Feature.HasTitle));
        try {
            old.addFeature(Feature.Transparency);
            fail("PDF 1.4 is denied to Acrobat 4");
        } catch (IllegalStateException e) {
            // expected
        }
        assertEquals(3, old.getVersion());

        p.scan(new ByteArrayInputStream("BT /F1 12 Tf (a) Tj ET q 0 0 m 1 1 l S Q zz".getBytes(StandardCharsets.ISO_8859_1)));
        assertTrue(p.isSet(Feature.StreamContainsText) && p.isSet(Feature.StreamContainsPathOperators) && p.isSet(Feature.UnknownStreamOperator));
        assertFalse(p.isSet(Feature.InlineImage));
    }

    @Test
    public void xmpMetadataRoundTrip() throws Exception {
        XMPMetadata m = new XMPMetadata();
        m.setUuid("0f8fad5b-d9cb-469f-a165-70867728950e");
        m.setValue("dc:title", "A <title> & more");
        m.setValue("pdf:Producer", "p");
        m.setValue("pdf:Producer", null);
        StringWriter w = new StringWriter();
        m.writeTo(w);
        XMPMetadata read = new XMPMetadata(new StringReader(w.toString()));
        assertTrue(read.isValid());
        assertEquals("A <title> & more", read.getValue("dc:title"));
        assertEquals("uuid:0f8fad5b-d9cb-469f-a165-70867728950e", read.getValue("xmpMM:DocumentID"));
        assertNull(read.getValue("pdf:Producer"));
        assertFalse(new XMPMetadata(new StringReader("<x:xmpmeta")).isValid());
    }
}
