package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.galteza.tiff.TiffImage;

/**
 * An image that can be drawn on a page or canvas (an image XObject). Images are
 * created from JPEG, PNG, GIF or TIFF data, or from a <code>java.awt.Image</code>.
 */
public class PDFImage extends PDFStream {

    // The keys and values that may be abbreviated in an inline image
    private static final Map ABBREVIATIONS = new HashMap();
    static {
        String[] a = { "BPC", "BitsPerComponent", "CS", "ColorSpace", "D", "Decode", "DP", "DecodeParms",
                       "F", "Filter", "H", "Height", "IM", "ImageMask", "I", "Interpolate", "W", "Width",
                       "L", "Length" };
        for (int i = 0; i < a.length; i += 2) {
            ABBREVIATIONS.put(a[i], a[i + 1]);
        }
    }
    private static final Map COLORSPACE_ABBREVIATIONS = new HashMap();
    static {
        String[] a = { "G", "DeviceGray", "RGB", "DeviceRGB", "CMYK", "DeviceCMYK", "I", "Indexed" };
        for (int i = 0; i < a.length; i += 2) {
            COLORSPACE_ABBREVIATIONS.put(a[i], a[i + 1]);
        }
    }

    private double dpiX = 72, dpiY = 72;
    private String graphicsStateName;

    /**
     * Create an image from JPEG, PNG, GIF or TIFF data. For a TIFF holding several
     * images, the first is used (see {@link PDFImageSet} for the others).
     * @throws IllegalArgumentException if the data is not an image in one of those formats
     */
    public PDFImage(byte[] data) throws IOException {
        throw new UnsupportedOperationException("Decoding JPEG, PNG, GIF and TIFF data into an image (issue 7)");
    }

    /**
     * Create an image from JPEG, PNG, GIF or TIFF data read from a stream. The
     * stream is read to its end but not closed.
     * @throws IllegalArgumentException if the data is not an image in one of those formats
     */
    public PDFImage(InputStream in) throws IOException {
        throw new UnsupportedOperationException("Decoding JPEG, PNG, GIF and TIFF data into an image (issue 7)");
    }

    /**
     * Create an image from a <code>java.awt.Image</code>, waiting until it is loaded.
     * @throws InterruptedException if interrupted while waiting for the image
     */
    public PDFImage(Image image) throws InterruptedException {
        throw new UnsupportedOperationException("Converting a java.awt.Image into an image (issue 7)");
    }

    /**
     * Create an image from a single image of a TIFF file.
     */
    public PDFImage(TiffImage image) throws IOException {
        throw new UnsupportedOperationException("Converting a TIFF image into an image (issue 7)");
    }

    /*
     * Create an inline image of a content stream: its dictionary, whose keys and values
     * may be abbreviated, the resources of the content stream (to look up a named
     * colour space), and its data as stored.
     */
    PDFImage(PDFDictionary inline, PDFDictionary resources, byte[] data) {
        super(expand(inline, resources), data);
        initialize();
    }

    private void initialize() {
        getDictionary().put("Type", new PDFName("XObject"));
        getDictionary().put("Subtype", new PDFName("Image"));
    }

    /*
     * Return a new image dictionary with the abbreviated keys and values of an
     * inline image written out in full.
     */
    private static PDFDictionary expand(PDFDictionary inline, PDFDictionary resources) {
        PDFDictionary dict = new PDFDictionary();
        for (Iterator i = inline.entries().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            String key = (String)e.getKey();
            PDFObject value = (PDFObject)e.getValue();
            if (ABBREVIATIONS.containsKey(key)) {
                key = (String)ABBREVIATIONS.get(key);
            }
            if (key.equals("ColorSpace")) {
                value = expandColorSpace(value, resources);
            }
            dict.put(key, value);
        }
        return dict;
    }

    private static PDFObject expandColorSpace(PDFObject cs, PDFDictionary resources) {
        if (cs instanceof PDFName) {
            String name = ((PDFName)cs).getValue();
            if (COLORSPACE_ABBREVIATIONS.containsKey(name)) {
                return new PDFName((String)COLORSPACE_ABBREVIATIONS.get(name));
            }
            PDFDictionary spaces = resources == null ? null : resources.getDictionary("ColorSpace");
            if (spaces != null && spaces.get(name) != null) {
                return spaces.get(name);
            }
        } else if (cs instanceof PDFArray && ((PDFArray)cs).size() > 0) {
            PDFArray a = (PDFArray)cs;
            PDFArray b = new PDFArray(a.size());
            for (int i = 0; i < a.size(); i++) {
                PDFObject o = a.get(i);
                b.add(i == 0 ? expandColorSpace(o, resources) : o);
            }
            return b;
        }
        return cs;
    }

    /**
     * Release the image data from anything but the cache. Call this once the image
     * is no longer to be drawn, to save memory.
     */
    public void close() {
        release();
    }

    /**
     * Return the width of the image in pixels.
     */
    public float getWidth() {
        return getDictionary().getNumber("Width").floatValue();
    }

    /**
     * Return the height of the image in pixels.
     */
    public float getHeight() {
        return getDictionary().getNumber("Height").floatValue();
    }

    /**
     * Return the horizontal resolution of the image in pixels per inch, as stored in
     * the image; 72 (one pixel per point) if it gives none.
     */
    public double getDPIX() {
        return dpiX;
    }

    /**
     * Return the vertical resolution of the image in pixels per inch, as stored in
     * the image; 72 (one pixel per point) if it gives none.
     */
    public double getDPIY() {
        return dpiY;
    }

    /**
     * Return true if the image is a stencil mask, painted in the fill colour.
     */
    boolean isMask() {
        PdfBoolean mask = getDictionary().getBoolean("ImageMask");
        return mask != null && Boolean.TRUE.equals(mask.getValue());
    }

    /**
     * Return the colour space of the image, or null for a stencil mask.
     */
    PDFColorSpace getImageColorSpace() {
        PDFObject cs = getDictionary().get("ColorSpace");
        return cs == null ? null : PDFColorSpace.fromObject(cs);
    }

    /**
     * Return the name of the graphics state to apply when drawing this image, or
     * null if none is needed.
     */
    String getGraphicsStateName() {
        return graphicsStateName;
    }

    /**
     * Decode the image into a BufferedImage. A stencil mask is painted in
     * <code>maskColor</code>.
     */
    BufferedImage createImage(Color maskColor) {
        throw new UnsupportedOperationException("Decoding the image data into a BufferedImage (issue 7)");
    }

    /**
     * Set any arbitrary meta data for this image, as the image's XML metadata stream.
     * @param xml the metadata, or null to remove it
     * @see #getMetaData
     */
    public void setMetaData(String xml) {
        getDictionary().setMetadata(xml);
    }

    /**
     * Return the meta data of this image, or null if there is none.
     * @see #setMetaData
     */
    public Reader getMetaData() throws IOException {
        return getDictionary().readMetadata();
    }
}
