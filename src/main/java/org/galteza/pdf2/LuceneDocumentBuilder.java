package org.galteza.pdf2;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

/**
 * LuceneDocumentBuilder is an internal class that builds a Lucene
 * {@link Document} for a search index from a parsed PDF. The document
 * can hold:
 * <ul>
 * <li><code>contents</code>: the text of every page, indexed but not stored</li>
 * <li>one field for each entry of the document information
 * ({@link PDF#getInfo}) - text is indexed and stored, dates are stored
 * as Lucene date strings - and <code>pages</code>, the number of pages</li>
 * <li><code>thumbnail</code>: the first page as a PNG image of at most
 * 128 pixels each way, stored</li>
 * </ul>
 */
class LuceneDocumentBuilder {

    /**
     * The largest width or height of the thumbnail, in pixels
     */
    private static final int THUMBSIZE = 128;

    private final PDFParser parser;
    private final boolean bodyText, pdfData, thumb;

    /**
     * @param parser the parser of the PDF
     * @param bodyText whether to index the text of the pages
     * @param pdfData whether to add the document information
     * @param thumb whether to store a thumbnail of the first page
     */
    LuceneDocumentBuilder(PDFParser parser, boolean bodyText, boolean pdfData, boolean thumb) {
        this.parser = parser;
        this.bodyText = bodyText;
        this.pdfData = pdfData;
        this.thumb = thumb;
    }

    /**
     * Build the document.
     */
    Document build() {
        int pages = parser.getNumberOfPages();
        String text = null;
        if (bodyText && parser.isExtractable()) {
            StringBuffer sb = new StringBuffer();
            for (int i=0;i<pages;i++) {
                sb.append(parser.getPageExtractor(i).getTextAsStringBuffer());
                sb.append('\n');
            }
            text = sb.toString();
        }
        Map info = pdfData ? parser.pdf.getInfo() : null;
        BufferedImage image = null;
        if (thumb && pages > 0) {
            PagePainter painter = parser.getPagePainter(0);
            java.awt.print.PageFormat pf = parser.getPageFormat(0);
            double size = Math.max(pf.getWidth(), pf.getHeight());
            float dpi = (float)(THUMBSIZE * 72 / size);
            image = painter.getImage(dpi);
        }
        return build(text, info, pages, image);
    }

    /**
     * Build the document from what was read from the PDF.
     * @param text the text of the pages, or null to leave it out
     * @param info the document information, or null to leave it and the page count out
     * @param pages the number of pages
     * @param thumbnail the image of the first page, or null to leave it out
     */
    static Document build(String text, Map info, int pages, BufferedImage thumbnail) {
        Document doc = new Document();
        if (text != null)
            doc.add(new TextField("contents", text, Field.Store.NO));
        if (info != null) {
            for (Iterator i = info.entrySet().iterator();i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                String key = (String)e.getKey();
                Object value = e.getValue();
                if (key == null || key.length() == 0 || value == null)
                    continue;
                if (value instanceof Calendar)
                    value = ((Calendar)value).getTime();
                if (value instanceof Date) {
                    doc.add(new StringField(key, DateTools.dateToString((Date)value, DateTools.Resolution.SECOND), Field.Store.YES));
                } else if (value instanceof String) {
                    doc.add(new TextField(key, (String)value, Field.Store.YES));
                } else {
                    doc.add(new StringField(key, value.toString(), Field.Store.YES));
                }
            }
            doc.add(new IntPoint("pages", pages));
            doc.add(new StoredField("pages", pages));
        }
        if (thumbnail != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(thumbnail, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e.toString());
            }
            doc.add(new StoredField("thumbnail", out.toByteArray()));
        }
        return doc;
    }
}
