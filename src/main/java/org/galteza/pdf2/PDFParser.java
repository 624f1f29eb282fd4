package org.galteza.pdf2;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.lucene.document.Document;
import org.galteza.tiff.Tiff;
import org.galteza.util.IdentityMap;

/**
 * Parse, render and extract information from a PDF file
 */
public class PDFParser implements Pageable {
    final PDF pdf;
    private IdentityMap identityMap;
    private ResourceMap pagePaintCache;

    /**
     * A Color Model suitable for 1-bit images
     */
    public static final ColorModel BLACKANDWHITE = new IndexColorModel(1, 2, new byte[] { 0,-1 }, new byte[] { 0,-1 }, new byte[] { 0,-1 });
    public static final ColorModel GRAYSCALE = new ComponentColorModel(DeviceGrayColorSpace.getInstance(), new int[] { 8 }, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);    
    public static final ColorModel RGB = new ComponentColorModel(Color.red.getColorSpace(), new int[] { 8,8,8 }, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    public static final ColorModel RGBA = new ComponentColorModel(Color.red.getColorSpace(), new int[] { 8,8,8,8 }, true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
    public static final ColorModel CMYK = new ComponentColorModel(CMYKColorSpace.getInstance(), new int[] { 8,8,8,8 }, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

    private static String[] strings = {decodeString(toCharBuffer("")),
                               decodeString(toCharBuffer("")),
                               decodeString(toCharBuffer("")),
                               decodeString(toCharBuffer(""))
                               };
    
    public PDFParser(PDF pdf) {
        if (pdf == null)
            throw new NullPointerException(strings[1]);
        if (!PDF.allowsFullOutputProfile())
            throw new Error(strings[0]);
        this.pdf = pdf;
        this.pagePaintCache = new ResourceMap();
        this.identityMap = new IdentityMap();
    }

    public PagePainter getPagePainter(int i) {
        return new PagePainter(pdf.getPage(i), identityMap, isPrintable(), pagePaintCache);
    }
    
    /**
     * Return a PageExtractor for the given page
     * @throws IllegalStateException iff {@link #isExtractable()} returns false
     * @see PageExtractor
     */
    public PageExtractor getPageExtractor(int i) {
        if (isExtractable())
            return new PageExtractor(pdf.getPage(i), identityMap);
        throw new IllegalStateException(strings[2]);
    }

    /**
     * Return whether printing is permitted by the PDF or not.
     */
    public boolean isPrintable() {
        EncryptionHandler eh = pdf.getEncryptionHandler();
        if (eh!=null && eh instanceof StandardEncryptionHandler) {
            return (((StandardEncryptionHandler)eh).getPrint() != 0);
        } else {
            return true;
        }
    }

    /**
     * Return whether extraction is permitted by the PDF or not.
     */
    public boolean isExtractable() {
        EncryptionHandler eh = pdf.getEncryptionHandler();
        if (eh!=null && eh instanceof StandardEncryptionHandler) {
            return (((StandardEncryptionHandler)eh).getExtract() == 0x210);
        } else {
            return true;
        }
    }

    /**
     * Write the file as a multi-page TIFF image.
     *
     * @param out An OutputStream to write the TIFF data to
     * @param dpi The resolution of the image in DPI
     * @param cm The ColorModel of the rendered pages
     */
    public void writeAsTIFF(OutputStream out, int dpi, ColorModel cm) throws IOException {
        this.writeAsTIFF(out, dpi, cm, null);
    }
    
    /**
     * Write the file as a multi-page TIFF image.
     *
     * @param out An OutputStream to write the TIFF data to
     * @param dpi The resolution of the image in DPI
     * @param cm The ColorModel of the rendered pages
     * @param hints RenderingHints for each page rendered.
     */
    public void writeAsTIFF(OutputStream out, int dpi, ColorModel cm, RenderingHints hints) throws IOException {
        Tiff t = new Tiff(out);
        for (int i=0;i<getNumberOfPages();i++) {
            PagePainter pp = getPagePainter(i);
            pp.setRenderingHints(hints);
            if (cm.getTransparency()==Transparency.TRANSLUCENT)
                pp.setBackground(null);
            t.addImage(pp.createTiff(dpi, cm));
        }
        t.close();
    }

    public int getNumberOfPages() {
        return pdf.getNumberOfPages();
    }

    public PageFormat getPageFormat(int i) {
        PDFPage page = pdf.getPage(i);
        float[] bbox = page.getBox(strings[3]);
        page.flush();
        float width = bbox[2] - bbox[0];
        float height = bbox[3] - bbox[1];
        int orientation = PageFormat.PORTRAIT;
        if (width > height) {
            float tmp = width;
            width = height;
            height = tmp;
            orientation = PageFormat.LANDSCAPE;
        }
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        paper.setSize(width, height);
        paper.setImageableArea(0, 0, width, height);
        pf.setPaper(paper);
        pf.setOrientation(orientation);
        return pf;
    }

    public Printable getPrintable(int i) {
        return this.getPagePainter(i);
    }

    public Document getLuceneDocument(boolean bodyText, boolean pdfData, boolean thumb) {
        return new LuceneDocumentBuilder(this, bodyText, pdfData, thumb).build();
    }

    private static char[] toCharBuffer(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1)
            c[0] ^= 0xc;
        return c;
    }

    private static String decodeString(char[] s) {
        char[] result = s;
        for (int i = 0; i < s.length; i++) {
            result[i] ^= new int[][] { {33}, {68}, {72}, {64}, {12} }[i % 5][0];
        }
        return new String(result).intern();
    }
}
