package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.galteza.tiff.Tag;
import org.galteza.tiff.Tiff;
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

    /**
     * Create an image from JPEG, PNG, GIF or TIFF data (or any other format the
     * Java Image I/O API reads). JPEG data is kept as it is; other images are stored
     * as their samples, with the alpha channel, if any, as a soft mask. For a TIFF
     * holding several images, the first is used (see {@link PDFImageSet} for the others).
     * @throws IllegalArgumentException if the data is not an image in a known format
     */
    public PDFImage(byte[] data) throws IOException {
        initialize();
        load(data);
    }

    /**
     * Create an image from JPEG, PNG, GIF or TIFF data read from a stream, as
     * {@link #PDFImage(byte[])}. The stream is read to its end but not closed.
     * @throws IllegalArgumentException if the data is not an image in a known format
     */
    public PDFImage(InputStream in) throws IOException {
        initialize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out, new byte[8192]);
        load(out.toByteArray());
    }

    /**
     * Create an image from a <code>java.awt.Image</code>, waiting until it is loaded.
     * @throws InterruptedException if interrupted while waiting for the image
     * @throws IllegalArgumentException if the image cannot be loaded
     */
    public PDFImage(Image image) throws InterruptedException {
        initialize();
        if (image instanceof BufferedImage) {
            setImage((BufferedImage)image);
        } else {
            PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
            if (!pg.grabPixels() || pg.getWidth() <= 0 || pg.getHeight() <= 0) {
                throw new IllegalArgumentException("The image could not be loaded");
            }
            BufferedImage bi = new BufferedImage(pg.getWidth(), pg.getHeight(), BufferedImage.TYPE_INT_ARGB);
            bi.setRGB(0, 0, pg.getWidth(), pg.getHeight(), (int[])pg.getPixels(), 0, pg.getWidth());
            setImage(bi);
        }
    }

    /**
     * Create an image from a single image of a TIFF file.
     */
    public PDFImage(TiffImage image) throws IOException {
        initialize();
        setImage(image.getImage(true));
        readResolution(image);
    }

    // Take the resolution of a TIFF image, unless it gives none or only an aspect ratio (unit 1)
    private void readResolution(TiffImage image) {
        if (image.getTagInt(Tag.ResolutionUnit) != 1 && image.getXResolution() > 0 && image.getYResolution() > 0) {
            dpiX = image.getXResolution();
            dpiY = image.getYResolution();
        }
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
                boolean base = i == 1 && b.get(0) instanceof PDFName && "Indexed".equals(((PDFName)b.get(0)).getValue());
                b.add(i == 0 || base ? expandColorSpace(o, resources) : o);
            }
            return b;
        }
        return cs;
    }

    private void load(byte[] data) throws IOException {
        if (data.length > 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            loadJPEG(data);
        } else if (data.length > 4 && ((data[0] == 'I' && data[1] == 'I' && data[2] == 42 && data[3] == 0)
                                      || (data[0] == 'M' && data[1] == 'M' && data[2] == 0 && data[3] == 42))) {
            TiffImage image = new Tiff(data).getImage(0);
            setImage(image.getImage(true));
            readResolution(image);
        } else {
            ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
            Iterator readers = iis == null ? null : ImageIO.getImageReaders(iis);
            if (readers == null || !readers.hasNext()) {
                if (iis != null) {
                    iis.close();
                }
                throw new IllegalArgumentException("Not an image in a known format");
            }
            ImageReader reader = (ImageReader)readers.next();
            try {
                reader.setInput(iis);
                BufferedImage bi = reader.read(0);
                setImage(bi);
                readResolution(reader.getImageMetadata(0));
            } finally {
                reader.dispose();
                iis.close();
            }
        }
    }

    // Take the resolution from the standard metadata of an image read by Image I/O
    private void readResolution(IIOMetadata metadata) {
        if (metadata == null || !metadata.isStandardMetadataFormatSupported()) {
            return;
        }
        org.w3c.dom.Node root = metadata.getAsTree("javax_imageio_1.0");
        double x = pixelSize(root, "HorizontalPixelSize"), y = pixelSize(root, "VerticalPixelSize");
        if (x > 0 && y > 0) {
            dpiX = 25.4 / x;
            dpiY = 25.4 / y;
        }
    }

    // Return the size of a pixel in mm from the standard metadata tree, or 0
    private static double pixelSize(org.w3c.dom.Node node, String name) {
        for (org.w3c.dom.Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) {
                try {
                    return Double.parseDouble(((org.w3c.dom.Element)n).getAttribute("value"));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            double d = pixelSize(n, name);
            if (d > 0) {
                return d;
            }
        }
        return 0;
    }

    // Keep JPEG data as it is, reading the size, components and resolution from its markers
    private void loadJPEG(byte[] data) {
        JpegInfo info = new JpegInfo(data);
        if (info.width <= 0 || info.height <= 0 || info.components == 0) {
            throw new IllegalArgumentException("Invalid JPEG data: no frame header");
        }
        PDFDictionary d = getDictionary();
        d.put("Width", new PDFNumber(info.width));
        d.put("Height", new PDFNumber(info.height));
        d.put("BitsPerComponent", new PDFNumber(info.bits));
        if (info.components == 1) {
            d.put("ColorSpace", new PDFName("DeviceGray"));
        } else if (info.components == 3) {
            d.put("ColorSpace", new PDFName("DeviceRGB"));
        } else if (info.components == 4) {
            d.put("ColorSpace", new PDFName("DeviceCMYK"));
            if (info.adobe) {
                // Adobe applications store CMYK JPEGs inverted
                PDFArray decode = new PDFArray(8);
                for (int i = 0; i < 4; i++) {
                    decode.add(new PDFNumber(1));
                    decode.add(new PDFNumber(0));
                }
                d.put("Decode", decode);
            }
        } else {
            throw new IllegalArgumentException("JPEG data with " + info.components + " components is not supported");
        }
        d.put("Filter", new PDFName("DCTDecode"));
        if (info.densityX > 0 && info.densityY > 0 && (info.units == 1 || info.units == 2)) {
            dpiX = info.units == 1 ? info.densityX : info.densityX * 2.54;
            dpiY = info.units == 1 ? info.densityY : info.densityY * 2.54;
        }
        setData(data);
    }

    /*
     * The markers of JPEG data: the frame size and components, the JFIF density
     * and whether an Adobe marker is present.
     */
    private static final class JpegInfo {
        int width, height, components, bits = 8, units, densityX, densityY;
        boolean adobe;

        JpegInfo(byte[] b) {
            int p = 2;
            while (p + 4 <= b.length) {
                if ((b[p] & 0xFF) != 0xFF) {
                    p++;
                    continue;
                }
                int m = b[p + 1] & 0xFF;
                if (m == 0xFF) {
                    p++;
                    continue;
                }
                if (m == 0x01 || m == 0xD8 || (m >= 0xD0 && m <= 0xD7)) {
                    p += 2;
                    continue;
                }
                if (m == 0xD9 || m == 0xDA) {
                    break;
                }
                int len = u16(b, p + 2);
                int s = p + 4;
                if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC && s + 6 <= b.length) {
                    bits = b[s] & 0xFF;
                    height = u16(b, s + 1);
                    width = u16(b, s + 3);
                    components = b[s + 5] & 0xFF;
                } else if (m == 0xE0 && len >= 16 && s + 12 <= b.length && b[s] == 'J' && b[s + 1] == 'F' && b[s + 2] == 'I' && b[s + 3] == 'F' && b[s + 4] == 0) {
                    units = b[s + 7] & 0xFF;
                    densityX = u16(b, s + 8);
                    densityY = u16(b, s + 10);
                } else if (m == 0xEE && len >= 14 && s + 12 <= b.length && b[s] == 'A' && b[s + 1] == 'd' && b[s + 2] == 'o' && b[s + 3] == 'b' && b[s + 4] == 'e') {
                    adobe = true;
                }
                p += 2 + len;
            }
        }

        private static int u16(byte[] b, int i) {
            return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
        }
    }

    /*
     * Store a BufferedImage as samples: gray or CMYK images keep their color space,
     * any other becomes RGB. Transparency is stored as a soft mask.
     */
    private void setImage(BufferedImage bi) {
        int w = bi.getWidth(), h = bi.getHeight();
        ColorModel cm = bi.getColorModel();
        ColorSpace cs = cm.getColorSpace();
        Raster raster = bi.getRaster();
        PDFDictionary d = getDictionary();
        d.put("Width", new PDFNumber(w));
        d.put("Height", new PDFNumber(h));
        d.put("BitsPerComponent", new PDFNumber(8));
        byte[] data;
        int[] row = new int[w];
        byte[] alpha = null;
        if (cm.hasAlpha()) {
            alpha = new byte[w * h];
            boolean translucent = false;
            for (int y = 0; y < h; y++) {
                bi.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    int a = row[x] >>> 24;
                    alpha[y * w + x] = (byte)a;
                    translucent |= a != 255;
                }
            }
            if (!translucent) {
                alpha = null;
            }
        }
        if ((cs.getType() == ColorSpace.TYPE_GRAY || cs.getType() == ColorSpace.TYPE_CMYK)
            && !(cm instanceof java.awt.image.IndexColorModel) && raster.getNumBands() >= cm.getNumColorComponents()) {
            int n = cm.getNumColorComponents();
            data = new byte[w * h * n];
            int[] px = new int[raster.getNumBands()];
            for (int y = 0, i = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    raster.getPixel(x, y, px);
                    for (int c = 0; c < n; c++) {
                        int max = (1 << cm.getComponentSize(c)) - 1;
                        data[i++] = (byte)(max == 255 ? px[c] : (px[c] * 255 + max / 2) / max);
                    }
                }
            }
            d.put("ColorSpace", new PDFName(n == 1 ? "DeviceGray" : "DeviceCMYK"));
        } else {
            data = new byte[w * h * 3];
            for (int y = 0, i = 0; y < h; y++) {
                bi.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    int rgb = row[x];
                    data[i++] = (byte)(rgb >> 16);
                    data[i++] = (byte)(rgb >> 8);
                    data[i++] = (byte)rgb;
                }
            }
            d.put("ColorSpace", new PDFName("DeviceRGB"));
        }
        setData(data);
        if (alpha != null) {
            PDFStream mask = new PDFStream();
            PDFDictionary md = mask.getDictionary();
            md.put("Type", new PDFName("XObject"));
            md.put("Subtype", new PDFName("Image"));
            md.put("Width", new PDFNumber(w));
            md.put("Height", new PDFNumber(h));
            md.put("ColorSpace", new PDFName("DeviceGray"));
            md.put("BitsPerComponent", new PDFNumber(8));
            mask.setData(alpha);
            d.put("SMask", mask);
        }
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
     * null if none is needed. None is: an image carries its transparency in its own
     * soft mask or mask.
     */
    String getGraphicsStateName() {
        return null;
    }

    /**
     * Decode the image into a BufferedImage with an alpha channel. A stencil mask is
     * painted in <code>maskColor</code>. Soft masks, stencil masks and color-key masks
     * of the image are applied as its alpha channel.
     * @throws IllegalStateException if the image data cannot be decoded (JPX and JBIG2 data)
     */
    BufferedImage createImage(Color maskColor) throws IOException {
        int w = (int)getWidth(), h = (int)getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] argb = new int[w * h];
        if (isMask()) {
            int rgb = (maskColor == null ? Color.black : maskColor).getRGB() & 0xFFFFFF;
            float[] decode = decodeArray(getDictionary(), 1, 1, false);
            byte[] data = readSamples(this);
            for (int y = 0, i = 0; y < h; y++) {
                int rowStart = y * ((w + 7) / 8);
                for (int x = 0; x < w; x++, i++) {
                    int bit = rowStart + x / 8 < data.length ? (data[rowStart + x / 8] >> (7 - x % 8)) & 1 : 1;
                    boolean paint = decode[0] == 0 ? bit == 0 : bit == 1;
                    argb[i] = paint ? 0xFF000000 | rgb : 0;
                }
            }
        } else {
            int filters = parseFilters(getDictionary().get("Filter"));
            boolean dct = false;
            for (int f = filters; f > 0; f >>= 4) {
                int code = f & 15;
                if (code == 9 || code == 10) {
                    throw new IllegalStateException("Cannot decode " + (code == 9 ? "JPX" : "JBIG2") + " image data");
                }
                dct |= code == 7;
            }
            PDFColorSpace cs = getImageColorSpace();
            if (cs == null) {
                throw new IllegalStateException("Image without a color space");
            }
            byte[] samples = readSamples(this);
            if (dct) {
                // the data is still DCT-encoded: decode it to samples
                InputStream in = new JpegDecodeStream(new ByteArrayInputStream(samples), w, h, cs.getNumComponents());
                ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                copyStream(in, out2, new byte[8192]);
                samples = out2.toByteArray();
            }
            decodeSamples(cs, samples, argb, w, h);
            applyMasks(argb, w, h);
        }
        out.setRGB(0, 0, w, h, argb, 0, w);
        return out;
    }

    // Return the data of an image, decoded
    private static byte[] readSamples(FormXObject image) throws IOException {
        InputStream in = image.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copyStream(in, out, new byte[8192]);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    // Return the Decode array, or its default
    private static float[] decodeArray(PDFDictionary d, int n, int bpc, boolean indexed) {
        float[] decode = new float[n * 2];
        PDFArray a = d.getArray("Decode");
        for (int i = 0; i < n; i++) {
            if (a != null && a.size() >= n * 2) {
                decode[i * 2] = a.getNumber(i * 2).floatValue();
                decode[i * 2 + 1] = a.getNumber(i * 2 + 1).floatValue();
            } else {
                decode[i * 2] = 0;
                decode[i * 2 + 1] = indexed ? (1 << bpc) - 1 : 1;
            }
        }
        return decode;
    }

    // Convert samples in a PDF color space to ARGB
    private void decodeSamples(PDFColorSpace cs, byte[] data, int[] argb, int w, int h) {
        PDFDictionary d = getDictionary();
        int bpc = d.getNumber("BitsPerComponent") == null ? 8 : d.getNumber("BitsPerComponent").intValue();
        int n = cs.getNumComponents();
        boolean indexed = cs.isProfiled();
        float[] decode = decodeArray(d, n, bpc, indexed);
        int max = (1 << bpc) - 1;
        int rowBits = w * n * bpc;
        int rowBytes = (rowBits + 7) / 8;
        ColorSpace jcs = cs.getColorSpace();
        byte[] lookup = indexed ? cs.getProfile() : null;
        int baseN = jcs.getNumComponents();
        float[] comps = new float[n];
        float[] base = new float[baseN];
        Map cache = new HashMap();
        for (int y = 0, i = 0; y < h; y++) {
            int bitPos = y * rowBytes * 8;
            for (int x = 0; x < w; x++, i++) {
                long key = 0;
                for (int c = 0; c < n; c++) {
                    int s = sample(data, bitPos, bpc);
                    bitPos += bpc;
                    key = key * (max + 1) + s;
                    comps[c] = decode[c * 2] + s * (decode[c * 2 + 1] - decode[c * 2]) / max;
                }
                Integer known = (Integer)cache.get(Long.valueOf(key));
                if (known != null) {
                    argb[i] = known.intValue();
                    continue;
                }
                float[] rgb;
                if (indexed) {
                    int index = Math.max(0, Math.min(Math.round(comps[0]), lookup.length / baseN - 1));
                    for (int c = 0; c < baseN; c++) {
                        base[c] = (lookup[index * baseN + c] & 0xFF) / 255f;
                    }
                    rgb = jcs.toRGB(base);
                } else {
                    for (int c = 0; c < n; c++) {
                        comps[c] = Math.max(jcs.getMinValue(c), Math.min(jcs.getMaxValue(c), comps[c]));
                    }
                    rgb = jcs.toRGB(comps);
                }
                int v = 0xFF000000 | (clamp(rgb[0]) << 16) | (clamp(rgb[1]) << 8) | clamp(rgb[2]);
                if (cache.size() < 65536) {
                    cache.put(Long.valueOf(key), Integer.valueOf(v));
                }
                argb[i] = v;
            }
        }
    }

    private static int clamp(float f) {
        return Math.max(0, Math.min(255, Math.round(f * 255)));
    }

    // Read a sample of bpc bits at a bit position; missing data reads as 0
    private static int sample(byte[] data, int bitPos, int bpc) {
        if (bpc == 8) {
            int i = bitPos >> 3;
            return i < data.length ? data[i] & 0xFF : 0;
        }
        if (bpc == 16) {
            int i = bitPos >> 3;
            return i + 1 < data.length ? ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF) : 0;
        }
        int i = bitPos >> 3;
        if (i >= data.length) {
            return 0;
        }
        int shift = 8 - (bitPos & 7) - bpc;
        return (data[i] >> shift) & ((1 << bpc) - 1);
    }

    // Apply the soft mask, stencil mask or color-key mask of the image as alpha
    private void applyMasks(int[] argb, int w, int h) throws IOException {
        PDFDictionary d = getDictionary();
        PDFObject smask = d.get("SMask");
        PDFObject mask = d.get("Mask");
        if (smask instanceof FormXObject) {
            FormXObject m = (FormXObject)smask;
            PDFDictionary md = m.getDictionary();
            int mw = md.getNumber("Width").intValue(), mh = md.getNumber("Height").intValue();
            int bpc = md.getNumber("BitsPerComponent") == null ? 8 : md.getNumber("BitsPerComponent").intValue();
            byte[] data = readSamples(m);
            int max = (1 << bpc) - 1;
            int rowBytes = (mw * bpc + 7) / 8;
            for (int y = 0; y < h; y++) {
                int my = y * mh / h;
                for (int x = 0; x < w; x++) {
                    int mx = x * mw / w;
                    int a = sample(data, my * rowBytes * 8 + mx * bpc, bpc) * 255 / max;
                    argb[y * w + x] = (a << 24) | (argb[y * w + x] & 0xFFFFFF);
                }
            }
        } else if (mask instanceof FormXObject) {
            FormXObject m = (FormXObject)mask;
            PDFDictionary md = m.getDictionary();
            int mw = md.getNumber("Width").intValue(), mh = md.getNumber("Height").intValue();
            float[] decode = decodeArray(md, 1, 1, false);
            byte[] data = readSamples(m);
            int rowBytes = (mw + 7) / 8;
            for (int y = 0; y < h; y++) {
                int my = y * mh / h;
                for (int x = 0; x < w; x++) {
                    int mx = x * mw / w;
                    int i = my * rowBytes + mx / 8;
                    int bit = i < data.length ? (data[i] >> (7 - mx % 8)) & 1 : 0;
                    boolean paint = decode[0] == 0 ? bit == 0 : bit == 1;
                    if (!paint) {
                        argb[y * w + x] &= 0xFFFFFF;
                    }
                }
            }
        } else if (mask instanceof PDFArray) {
            PDFArray ranges = (PDFArray)mask;
            PDFColorSpace cs = getImageColorSpace();
            int n = cs.getNumComponents();
            int bpc = d.getNumber("BitsPerComponent") == null ? 8 : d.getNumber("BitsPerComponent").intValue();
            if (ranges.size() >= n * 2 && !isDCT()) {
                byte[] data = readSamples(this);
                int rowBytes = (w * n * bpc + 7) / 8;
                for (int y = 0, i = 0; y < h; y++) {
                    int bitPos = y * rowBytes * 8;
                    for (int x = 0; x < w; x++, i++) {
                        boolean masked = true;
                        for (int c = 0; c < n; c++) {
                            int s = sample(data, bitPos, bpc);
                            bitPos += bpc;
                            masked &= s >= ranges.getNumber(c * 2).intValue() && s <= ranges.getNumber(c * 2 + 1).intValue();
                        }
                        if (masked) {
                            argb[i] &= 0xFFFFFF;
                        }
                    }
                }
            }
        }
    }

    private boolean isDCT() {
        for (int f = parseFilters(getDictionary().get("Filter")); f > 0; f >>= 4) {
            if ((f & 15) == 7) {
                return true;
            }
        }
        return false;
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
