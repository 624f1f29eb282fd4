package org.galteza.pdf2;

import static org.junit.Assert.assertEquals;
import static org.galteza.pdf2.PDFReaderTest.assertStops;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Importing form data: new FDF(InputStream) reads an FDF file through the
 * PDFReader, or hands an XFDF file to XmlContentParser.parse; the data would
 * then go to PDF.importFDF, which no run reaches because no PDF can be made
 * (PDF() stops on its hidden info keys).
 */
public class FDFTest {

    public static final String FDF = "%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [ << /T (name) /V (value) >> ] >> >>\nendobj\n"
        + "trailer\n<< /Root 1 0 R >>\n%%EOF\n";

    @Test
    public void importFDF() throws Exception {
        // An FDF file has no cross-reference: the reader finds its objects and trailer by
        // scanning. FDF then looks up its root under a hidden (empty) key, finds none, and stops.
        assertStops(() -> new FDF(new ByteArrayInputStream(FDF.getBytes(StandardCharsets.ISO_8859_1))),
            NullPointerException.class, "FDF.<init>");
        PDFReader reader = new PDFReader(new ContentStream(new ByteArrayInputStream(FDF.getBytes(StandardCharsets.ISO_8859_1))), null, "%FDF-", false);
        PDFDictionary field = reader.getTrailer().asDictionary().getDictionary("Root").getDictionary("FDF").getArray("Fields").getDictionary(0);
        assertEquals("value", new String(field.getString("V").getBytes(), StandardCharsets.ISO_8859_1));
        assertEquals(2, reader.getOriginalVersion());
    }

    @Test
    public void importXFDF() {
        // The XML reader is chosen by a system property whose name is hidden (empty), and
        // System.getProperty refuses an empty name
        String xfdf = "<?xml version=\"1.0\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><fields>"
            + "<field name=\"name\"><value>value</value></field></fields></xfdf>";
        assertStops(() -> new FDF(new ByteArrayInputStream(xfdf.getBytes(StandardCharsets.UTF_8))),
            IllegalArgumentException.class, "XmlContentParser.createReader");
    }
}
