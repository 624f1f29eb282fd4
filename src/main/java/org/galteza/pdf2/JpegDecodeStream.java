/*
 * Decodes JPEG image data into a stream of raw interleaved pixel bytes, one byte per color
 * component. Decoding is deferred until the first read, when initialize picks the decoder from the
 * component count. One- and three-component data goes through the AWT toolkit. Other component
 * counts first pass through filterHeaders, which copies the marker segments and records the Adobe
 * color transform and the inverted flag. ImageIO then reads the raw raster, and decodeWithImageIO
 * converts its samples, using that shared state for four-component pixels. The whole image is
 * decoded into memory before the first byte is returned.
 */
package org.galteza.pdf2;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.galteza.util.SeekableByteArrayOutputStream;

@SuppressWarnings({"all"})
final class JpegDecodeStream extends InputStream {

    // source is replaced by the header-copying stream before ImageIO decoding; decoded stays null
    // until initialize succeeds, and the read methods use that null as their "not yet decoded"
    // test.
    private InputStream source, decoded;
    // colorTransform holds byte 11 of an Adobe APP14 payload; when it is 2, four-component pixels
    // are converted from YCCK in decodeWithImageIO.
    private int width, height, components, colorTransform;

    // Set by filterHeaders when a 0xffed segment is seen; it decides whether convertYcc inverts
    // the color channels or the black channel.
    private boolean inverted;

    /**
     * Create a stream decoding the JPEG data in source, which has
     * the specified number of color components.
     */
    JpegDecodeStream(InputStream source, int width, int height, int components) {
        this.source = source;
        this.width = width;
        this.height = height;
        this.components = components;
    }
    
    // Runs one decoder and keeps any failure in e so that both branches share one rethrow path.
    // Throwables that are not Exceptions are wrapped in an IOException whose message is strings[1]
    // plus the error.
    private void initialize() throws IOException {
        Exception e = null;
        // One- and three-component images are decoded by the toolkit with no header scan, so
        // colorTransform and inverted are left unset on this path.
        if ((components == 3 || components == 1)) {
            try {
                decoded = decodeWithToolkit(source);
            } catch (Throwable e1) {
                if (e1 instanceof Exception) {
                    e = (Exception)e1;
                } else {
                    e = new IOException(strings[1] + e1);
                }
            }
        } else {
            source = filterHeaders(source);
            try {
                decoded = decodeWithImageIO(source);
            } catch (Throwable e1) {
                if (e1 instanceof Exception) {
                    e = (Exception)e1;
                } else {
                    e = new IOException(strings[1] + e1);
                }
            }
        }
        // IOExceptions are rethrown as they are; any other captured Exception is rethrown through
        // a RuntimeException cast.
        if (e != null) {
            if (e instanceof IOException) {
                throw (IOException)e;
            } else {
                throw (RuntimeException)e;
            }
        }
    }

    // Reads two bytes, writes them to out, and returns them as a big-endian value. For 0xff 0xd8
    // it gives 0xffd8. At end of stream both reads give -1, so the result is (-1 << 8) + -1 =
    // -257, and the negative test in filterHeaders catches it.
    private int copyUnsignedShort(InputStream in, OutputStream out) throws IOException {
        int a = in.read();
        int b = in.read();
        out.write(a);
        out.write(b);
        return (a << 8) + b;
    }

    // Copies one byte and returns it, so a caller can both keep a segment byte and pass it on.
    private int copyByte(InputStream in, OutputStream out) throws IOException {
        int a = in.read();
        out.write(a);
        return a;
    }

    private InputStream filterHeaders(InputStream in) throws IOException {

        // Copy the marker segments up to the start of scan, noting the color
        // transform from an Adobe segment and setting this.inverted if a 0xffed
        // segment is seen.

        SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream();
        // The first two bytes are copied without being checked; the marker loop starts after them.
        copyUnsignedShort(in, out);
        int marker;
        // Each pass copies one marker and its segment. The loop stops once the 0xffda marker has
        // been copied, and the scan data after it is not parsed.
        while ((marker = copyUnsignedShort(in, out)) != 0xffda) {
            if (marker < 0) {
                throw new EOFException();           // end of stream before start of scan
            }
            // The length field counts its own two bytes, so a stored length of 16 leaves 14
            // payload bytes to copy.
            int len = copyUnsignedShort(in, out) - 2;
            if (len < 0) {
                throw new IOException();            // segment length shorter than the length field
            }
            if (marker == 0xffee) {
                byte[] h = new byte[len];
                for (int i = 0; i < h.length; i++) {
                    h[i] = (byte)copyByte(in, out);
                }
                // The payload must begin with the ASCII bytes of "Adobe" and be at least 12 bytes
                // long; h[11] is then the transform flag.
                if (h.length >= 12 && h[0] == 0x41 && h[1] == 0x64 && h[2] == 0x6f && h[3] == 0x62 && h[4] == 0x65) {
                    colorTransform = h[11];
                }
                // The Adobe payload has already been copied byte by byte, so the loop ends here,
                // and every byte after it is passed on below without further scanning.
                break;
            } else if (marker == 0xffed) {
                inverted = true;
            }
            for (int i = 0; i < len; i++) {
                copyByte(in, out);              // copy segment
            }
        }
        // In either branch the copied header bytes come first, followed by the unread remainder of
        // in. In the second branch the remainder is also copied into the same buffer, so a single
        // array-backed stream is returned.
        if (PDF.javaMinorVersion == 5) {
            // Copied headers followed by the rest of the source
            return new SequenceInputStream(out.getUnderlyingByteArrayAsInputStream(), in);
        } else {
            PDFObject.copyStream(in, out, new byte[1024]);
            return out.getUnderlyingByteArrayAsInputStream();
        }
    }

    // Each read overload decodes on first use and then delegates. If initialize throws, decoded
    // stays null and the next read calls it again.
    public int read() throws IOException {
        if (decoded == null) initialize();
        return decoded.read();
    }
    public int read(byte[] b) throws IOException {
        if (decoded == null) initialize();
        return decoded.read(b, 0, b.length);
    }
    public int read(byte[] b, int off, int len) throws IOException {
        if (decoded == null) initialize();
        return decoded.read(b, off, len);
    }
    
    // Buffers all of in, has the toolkit decode it, and draws the result into a BufferedImage
    // whose raster layout matches the requested component count.
    private InputStream decodeWithToolkit(InputStream in) throws IOException {

        SeekableByteArrayOutputStream out = new SeekableByteArrayOutputStream();
        PDFObject.copyStream(in, out, new byte[1024]);

        Image img = null;
        try {
            img = Toolkit.getDefaultToolkit().createImage(out.getUnderlyingByteArray());
            img = new ImageIcon(img).getImage();            // wait for it to finish resolving that image
        } catch (Throwable e) {
            throw new IOException(strings[2] + e);
        }
        // The output size comes from the decoded image itself, not from the width and height given
        // to the constructor.
        BufferedImage rendered = new BufferedImage(img.getWidth(null), img.getHeight(null),
                                                   components == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_ARGB);
        Graphics g = rendered.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        Raster r = rendered.getRaster();
        byte[] data = null;

        if (components == 1) {
            data = ((DataBufferByte)r.getDataBuffer()).getData();
        } else if (components == 3) {
            // The raster holds packed ARGB ints. For example, 0xff102030 yields the bytes 0x10,
            // 0x20 and 0x30, and the alpha byte is dropped, so the output is three bytes per
            // pixel.
            int[] idata = ((DataBufferInt)r.getDataBuffer()).getData();
            data = new byte[idata.length*3];
            for (int i = 0; i < idata.length; i++) {
                byte red = (byte)(idata[i] >> 16);
                byte green = (byte)(idata[i] >> 8);
                byte blue = (byte)(idata[i]);
                data[i*3+0] = red;
                data[i*3+1] = green;
                data[i*3+2] = blue;
            }
        }
        return new ByteArrayInputStream(data);
    }

    private InputStream decodeWithImageIO(InputStream in) throws IOException {

        // Uses the first reader registered under the format name in strings[0]. setUseCache(false)
        // makes ImageIO buffer the stream in memory rather than in a temporary file.
        ImageReader cns = (ImageReader)ImageIO.getImageReadersByFormatName(strings[0]).next();
        ImageIO.setUseCache(false);
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        cns.setInput(iis, true);
        // readRaster returns the stored samples with no color conversion applied, so the loop
        // below does the conversion itself.
        Raster r = cns.readRaster(0, cns.getDefaultReadParam());
        iis.close();
        
        int w = r.getWidth(), h = r.getHeight();

        // Output is interleaved row by row, and p advances by components per pixel. For a 2×2
        // four-component image that is 16 bytes, and the pixel at x=1, y=1 starts at offset 12.
        byte[] data = new byte[w * h * components];
        int[] pixel = new int[components];

        int p = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                r.getPixel(x, y, pixel);
                if (components == 4) {
                    // The second and third samples are centered by subtracting 128 before the YCCK
                    // conversion; with any other transform the four samples are copied unchanged.
                    if (colorTransform == 2) {
                        convertYcc(pixel[0], pixel[1] - 128, pixel[2] - 128, pixel[3], data, p);
                    } else {
                        data[p + 0] = (byte)pixel[0];
                        data[p + 1] = (byte)pixel[1];
                        data[p + 2] = (byte)pixel[2];
                        data[p + 3] = (byte)pixel[3];
                    }
                } else if (components == 3) {
                    // Fixed-point YCbCr to RGB with 16 fractional bits (91881/65536 ≈ 1.402). For
                    // samples (100, 128, 178), the offsets are 0 and 50, giving red 100 + 70 =
                    // 170, green 100 − 35 = 65 and blue 100. The results are not clamped, so the
                    // byte cast keeps only the low eight bits.
                    int y2 = pixel[0],
                        cr = pixel[1] - 128,
                        cb = pixel[2] - 128;

                    int red =   y2 + (91881 *  cb >> 16),
                        green = y2 - (22554 *  cr + 46802 * cb >> 16),
                        blue =  y2 + (116130 * cr >> 16);
                    data[p + 0] = (byte)red;
                    data[p + 1] = (byte)green;
                    data[p + 2] = (byte)blue;
                } else if (components == 1) {
                    data[p] = (byte)pixel[0];
                }
                p += components;
            }
        }
        return new ByteArrayInputStream(data);
    }
    
    // Uses the same fixed-point formulas as the three-component case and clamps each result to
    // 0..255 before storing four bytes at offset.
    private void convertYcc(int y, int cb, int cr, int k, byte[] out, int offset) {
        int red =   y + (91881 *  cr >> 16),
            green = y - (22554 *  cb + 46802 * cr >> 16),
            blue =  y + (116130 * cb >> 16);
        if (inverted) {                 // inverted => color kept, black inverted
            out[offset+0] = (byte)(red   < 0 ? 0 : (red > 255 ? 255 : red));
            out[offset+1] = (byte)(green < 0 ? 0 : (green > 255 ? 255 : green));
            out[offset+2] = (byte)(blue  < 0 ? 0 : (blue > 255 ? 255 : blue));
            out[offset+3] = (byte)(255 - (k < 0 ? 0 : (k > 255 ? 255 : k)));
        } else {
            // Without the flag, the color channels are inverted and black is kept. For example, a
            // computed red of 300 clamps to 255 and is stored as 0.
            out[offset+0] = (byte)(255 - (red   < 0 ? 0 : (red > 255 ? 255 : red)));
            out[offset+1] = (byte)(255 - (green < 0 ? 0 : (green > 255 ? 255 : green)));
            out[offset+2] = (byte)(255 - (blue  < 0 ? 0 : (blue > 255 ? 255 : blue)));
            out[offset+3] = (byte)(k < 0 ? 0 : (k > 255 ? 255 : k));
        }
    }

    // -----------------------------------------------------------------------

    // Decodes the masked string constants
    private static char[] toChars(String s) {
        // A one-character string has its character XORed with 0x2e here, before decode applies its
        // own key as well.
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x2e;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        // XORs each character with a key chosen by its index modulo 5 (21, 100, 91, 95, 46). Index
        // 7, for example, uses 91. Interning makes equal results the same instance.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 46;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    // Filled once when the class loads; initialize, decodeWithToolkit and decodeWithImageIO read
    // entries by index.
    private static String[] strings = {
        /* 0 */ decode(toChars("")),
        /* 1 */ decode(toChars("")),
        /* 2 */ decode(toChars("")),
    };
}
