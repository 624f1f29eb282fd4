/*
 * Round-trip tests for the `Tiff` reader and writer, with ImageIO's TIFF plugin as the other side.
 * `imageio` and `handmade` build input files: the first through ImageIO with optional compression
 * and extra fields, the second byte by byte for layouts ImageIO will not write. `write` produces
 * files with `Tiff`, which `readImageIO` reads back. `assertSamePixels` compares the decoded
 * images with the drawn originals channel by channel, within a per-test tolerance.
 */
package org.galteza.tiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.Test;

/**
 * Reads TIFF files written by the JDK's ImageIO TIFF writer, and writes TIFF files
 * which ImageIO reads back. One test a job, then one for each fault mended.
 */
public class TiffTest {

    /**
     * Draws a white background, a black oval, a red rectangle and a blue diagonal, so every page
     * has flat areas, curved edges and one-pixel lines; for the palette and bilevel types,
     * `BufferedImage` maps these colours onto its own palette.
     */
    public static BufferedImage draw(int type, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, type);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.fillOval(3, 2, width / 2, height - 4);
        g.setColor(Color.RED);
        g.fillRect(width / 2, 2, width / 3, height / 3);
        g.setColor(Color.BLUE);
        g.drawLine(0, height - 1, width - 1, 0);
        g.dispose();
        return img;
    }

    /** Write pages with ImageIO, with a compression type and extra fields (or null) */
    static byte[] imageio(BufferedImage[] pages, String compression, TIFFField[] extra) throws IOException {
        // Takes the first TIFF writer ImageIO registers; the JDK provides one through
        // `javax.imageio.plugins.tiff`.
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        w.setOutput(ios);
        // With compression null the writer's defaults are kept; `readsPagesAndTags` expects that
        // default to be Compression 1.
        ImageWriteParam p = w.getDefaultWriteParam();
        if (compression != null) {
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionType(compression);
        }
        // A write sequence lets several images go into one file, each as its own IFD, in array
        // order.
        w.prepareWriteSequence(null);
        for (BufferedImage img : pages) {
            IIOMetadata md = null;
            if (extra != null) {
                // Starts from the writer's default metadata for this image type and parameters, so
                // the extra fields are added to, not substituted for, the standard tags.
                TIFFDirectory dir = TIFFDirectory.createFromMetadata(w.getDefaultImageMetadata(new ImageTypeSpecifier(img), p));
                for (TIFFField f : extra)
                    dir.addTIFFField(f);
                md = dir.getAsMetadata();
            }
            w.writeToSequence(new IIOImage(img, null, md), p);
        }
        w.endWriteSequence();
        ios.close();
        return out.toByteArray();
    }

    static byte[] imageio(BufferedImage img, String compression) throws IOException {
        return imageio(new BufferedImage[] { img }, compression, null);
    }

    /** Write images with Tiff, each with a Compression tag unless it is 0 */
    static byte[] write(BufferedImage[] pages, int compression) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same `Tiff` class is used for both reading and writing: built on an output stream it
        // writes, built on a byte array it parses.
        Tiff t = new Tiff(out);
        for (BufferedImage img : pages) {
            TiffImage ti = new TiffImage(img);
            // With 0, no Compression tag is set and the writer picks one; `writesMultiPageTiff`
            // checks that a bilevel page then gets 4.
            if (compression != 0)
                ti.setTagInt(Tag.Compression, compression);
            t.addImage(ti);
        }
        // The bytes are taken only after `close`, once every page has been written out.
        t.close();
        return out.toByteArray();
    }

    /** Read all pages of a TIFF file with ImageIO */
    static BufferedImage[] readImageIO(byte[] data) throws IOException {
        ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
        r.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
        // Passing true makes the reader scan the whole file, so the count covers every IFD, not
        // just the ones already seen.
        int n = r.getNumImages(true);
        BufferedImage[] pages = new BufferedImage[n];
        for (int i = 0; i < n; i++)
            pages[i] = r.read(i);
        return pages;
    }

    /**
     * Checks size, then each pixel's ARGB value one 8-bit channel at a time, alpha included; a
     * pixel fails when any channel differs by more than the tolerance. With tolerance 2,
     * 0xff0a0a0a against 0xff0c0a0a passes.
     */
    static void assertSamePixels(String msg, BufferedImage expected, BufferedImage actual, int tolerance) {
        assertEquals(msg, expected.getWidth(), actual.getWidth());
        assertEquals(msg, expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                int e = expected.getRGB(x, y), a = actual.getRGB(x, y);
                for (int shift = 0; shift < 32; shift += 8) {
                    int d = Math.abs(((e >> shift) & 0xff) - ((a >> shift) & 0xff));
                    // The failure message shows both whole ARGB values in hex, plus the
                    // coordinates.
                    if (d > tolerance)
                        assertEquals(msg + " at " + x + "," + y, Integer.toHexString(e), Integer.toHexString(a));
                }
            }
        }
    }

    /** A big-endian TIFF with the strip first, then one IFD of entries {tag, type (3 or 4), values...} */
    static byte[] handmade(byte[] strip, int[]... entries) throws IOException {
        // Entry values too big for the 4-byte value field are collected in `extra` and appended
        // after the IFD.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(), extra = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo), ex = new DataOutputStream(extra);
        // The strip starts right after the 8-byte header, and its length is rounded up to an even
        // number so the IFD starts on a word boundary: a 9-byte strip puts the IFD at 18.
        int ifd = 8 + ((strip.length + 1) & ~1);
        // "MM", then 42: a big-endian TIFF header, followed by the IFD's offset.
        out.writeInt(0x4d4d002a);
        out.writeInt(ifd);
        out.write(strip);
        if (strip.length % 2 == 1)
            out.write(0);
        // Where `extra` begins: after the entry count (2), the entries (12 bytes each) and the
        // next-IFD offset (4). With the IFD at 20 and 10 entries, this is 146.
        int extraPos = ifd + 2 + entries.length * 12 + 4;
        out.writeShort(entries.length);
        for (int[] e : entries) {
            // Type 3 (SHORT) values are written in 2 bytes, any other type in 4, as LONG. The
            // count is the number of values after the tag and type.
            int count = e.length - 2, size = e[1] == 3 ? 2 : 4;
            out.writeShort(e[0]);
            out.writeShort(e[1]);
            out.writeInt(count);
            // Values go inline when they fit in 4 bytes; otherwise the entry gets an offset into
            // `extra`. For example, three 8-bit BitsPerSample shorts take 6 bytes and go to
            // `extra`.
            DataOutputStream d = count * size <= 4 ? out : ex;
            if (d == ex)
                out.writeInt(extraPos + extra.size());
            for (int i = 2; i < e.length; i++) {
                if (size == 2) d.writeShort(e[i]); else d.writeInt(e[i]);
            }
            // Inline values are padded with zeros to fill the 4-byte value field; a single SHORT
            // gets 2 zero bytes.
            for (int i = count * size; d == out && i < 4; i++)
                out.write(0);
        }
        // Next-IFD offset 0: this is the only IFD.
        out.writeInt(0);
        out.write(extra.toByteArray());
        return bo.toByteArray();
    }

    /**
     * Reads band 0 of the raster, the raw sample rather than a colour-converted RGB value.
     */
    static int gray(BufferedImage img, int x, int y) {
        return img.getRaster().getSample(x, y, 0);
    }

    // J1: pages, tags and metadata
    @Test
    public void readsPagesAndTags() throws IOException {
        BufferedImage a = draw(BufferedImage.TYPE_INT_RGB, 40, 30);
        BufferedImage b = draw(BufferedImage.TYPE_BYTE_GRAY, 25, 35);
        // XResolution as the RATIONAL 300/1, so `getXResolution` has to divide numerator by
        // denominator.
        TIFFField res = new TIFFField(new TIFFTag("XResolution", 282, 1 << TIFFTag.TIFF_RATIONAL), TIFFTag.TIFF_RATIONAL, 1, new long[][] { { 300, 1 } });
        Tiff t = new Tiff(imageio(new BufferedImage[] { a, b }, null, new TIFFField[] { res }));
        assertEquals(2, t.getNumImages());
        TiffImage p0 = t.getImage(0), p1 = t.getImage(1);
        assertEquals(40, p0.getWidth());
        assertEquals(30, p0.getHeight());
        assertEquals(3, p0.getNumComponents());
        assertEquals(8, p0.getBitsPerComponent());
        // Photometric 2 is RGB, and 1 (for the gray page) is BlackIsZero; Compression 1 is none.
        assertEquals(2, p0.getPhotoMetric());
        assertEquals(1, p0.getCompressionType());
        assertEquals(300, p0.getXResolution(), 0.001);
        assertTrue(p0.containsTag(Tag.StripOffsets));
        assertEquals(25, p1.getWidth());
        assertEquals(1, p1.getNumComponents());
        assertEquals(1, p1.getPhotoMetric());
    }

    // J2: decode to pixels, each compression ImageIO writes
    @Test
    public void decodesEveryCompression() throws IOException {
        BufferedImage rgb = draw(BufferedImage.TYPE_INT_RGB, 61, 43);
        // Tolerance 0: every one of these compressions is lossless, so the decoded pixels must
        // match exactly.
        for (String c : new String[] { null, "PackBits", "LZW", "Deflate", "ZLib" })
            assertSamePixels(c, rgb, new Tiff(imageio(rgb, c)).getImage(0).getImage(false), 0);
        BufferedImage bw = draw(BufferedImage.TYPE_BYTE_BINARY, 203, 57);
        for (String c : new String[] { "CCITT RLE", "CCITT T.4", "CCITT T.6", "LZW", "PackBits" })
            assertSamePixels(c, bw, new Tiff(imageio(bw, c)).getImage(0).getImage(false), 0);
        BufferedImage gray = draw(BufferedImage.TYPE_BYTE_GRAY, 30, 20);
        assertSamePixels("gray", gray, new Tiff(imageio(gray, "Deflate")).getImage(0).getImage(false), 0);
        BufferedImage indexed = draw(BufferedImage.TYPE_BYTE_INDEXED, 30, 20);
        assertSamePixels("indexed", indexed, new Tiff(imageio(indexed, "LZW")).getImage(0).getImage(false), 0);
    }

    // J2: tiles, Predictor 2, FillOrder 2 and WhiteIsZero
    @Test
    public void decodesLayoutsAndPredictor() throws IOException {
        BufferedImage rgb = draw(BufferedImage.TYPE_INT_RGB, 61, 43);
        // Predictor 2 stores horizontal differences, which the reader has to add back up along
        // each row after decompressing.
        TIFFField pred = new TIFFField(new TIFFTag("Predictor", 317, 1 << TIFFTag.TIFF_SHORT), 2);
        for (String c : new String[] { "LZW", "ZLib" }) {
            TiffImage ti = new Tiff(imageio(new BufferedImage[] { rgb }, c, new TIFFField[] { pred })).getImage(0);
            assertEquals(2, ti.getTagInt(Tag.Predictor));
            assertSamePixels(c + " predictor", rgb, ti.getImage(false), 0);
        }
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        w.setOutput(ios);
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
        // 16x16 tiles on a 61x43 image give 4 columns and 3 rows of tiles, with partial tiles at
        // the right and bottom edges.
        p.setTiling(16, 16, 0, 0);
        w.write(null, new IIOImage(rgb, null, null), p);
        ios.close();
        TiffImage tiled = new Tiff(out.toByteArray()).getImage(0);
        assertTrue(tiled.containsTag(Tag.TileOffsets));
        assertSamePixels("tiled", rgb, tiled.getImage(false), 0);

        BufferedImage bw = draw(BufferedImage.TYPE_BYTE_BINARY, 203, 57);
        // FillOrder 2 puts each byte's bits in reverse order, and PhotometricInterpretation 0
        // makes 0 white; both are added to the bilevel page, and the reader still has to return
        // the drawn pixels.
        TIFFField fill = new TIFFField(new TIFFTag("FillOrder", 266, 1 << TIFFTag.TIFF_SHORT), 2);
        TIFFField wiz = new TIFFField(new TIFFTag("PhotometricInterpretation", 262, 1 << TIFFTag.TIFF_SHORT), 0);
        for (String c : new String[] { null, "CCITT T.6", "CCITT T.4" }) {
            TiffImage ti = new Tiff(imageio(new BufferedImage[] { bw }, c, new TIFFField[] { fill, wiz })).getImage(0);
            assertEquals(2, ti.getTagInt(Tag.FillOrder));
            assertSamePixels(c + " fill order 2", bw, ti.getImage(false), 0);
        }
    }

    // J2: YCbCr samples, whole and subsampled 2x2, converted to RGB
    @Test
    public void decodesYCbCr() throws IOException {
        BufferedImage rgb = draw(BufferedImage.TYPE_INT_RGB, 21, 13);
        // PhotometricInterpretation 6 labels the samples as YCbCr, so they are converted to RGB,
        // and the tolerance of 2 allows for rounding in that conversion.
        TIFFField ycc = new TIFFField(new TIFFTag("PhotometricInterpretation", 262, 1 << TIFFTag.TIFF_SHORT), 6);
        TiffImage whole = new Tiff(imageio(new BufferedImage[] { rgb }, null, new TIFFField[] { ycc })).getImage(0);
        assertEquals(6, whole.getPhotoMetric());
        assertSamePixels("YCbCr", rgb, whole.getImage(false), 2);

        // two data units of 2x2 pixels: a grey ramp, then blue
        byte[] strip = { 10, 20, 30, 40, (byte) 128, (byte) 128, 29, 29, 29, 29, (byte) 255, 107 };
        // Tags for a 4x2 image: 8-bit samples, 3 per pixel, Compression 1, Photometric 6, the
        // strip at offset 8, 2 rows per strip, and YCbCrSubsampling 2,2. Each 2x2 block is four Y
        // values followed by one Cb and one Cr, so the two blocks take 12 bytes.
        BufferedImage img = new Tiff(handmade(strip, new int[] { 256, 3, 4 }, new int[] { 257, 3, 2 }, new int[] { 258, 3, 8, 8, 8 },
            new int[] { 259, 3, 1 }, new int[] { 262, 3, 6 }, new int[] { 273, 4, 8 }, new int[] { 277, 3, 3 }, new int[] { 278, 4, 2 },
            new int[] { 279, 4, strip.length }, new int[] { 530, 3, 2, 2 })).getImage(0).getImage(false);
        // With Cb and Cr at 128 (no chroma), each pixel's R, G and B all equal its Y value: 10
        // becomes 0x0a0a0a.
        assertEquals(0x0a0a0a, img.getRGB(0, 0) & 0xffffff);
        assertEquals(0x141414, img.getRGB(1, 0) & 0xffffff);
        assertEquals(0x1e1e1e, img.getRGB(0, 1) & 0xffffff);
        assertEquals(0x282828, img.getRGB(1, 1) & 0xffffff);
        BufferedImage blue = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        // The second block, for pixels 2 to 3 of both rows, must come out near pure blue,
        // 0x0000ff.
        blue.setRGB(0, 0, 2, 2, new int[] { 0xff, 0xff, 0xff, 0xff }, 0, 2);
        assertSamePixels("blue", blue, img.getSubimage(2, 0, 2, 2), 2);
    }

    // J2: PackBits literal, repeat and no-op (-128) codes
    @Test
    public void decodesPackBitsCodes() throws IOException {
        // PackBits: 2 copies the next 3 bytes (1, 2, 3); -128 does nothing; -2 repeats the next
        // byte 3 times (9); -5 repeats the next byte 6 times (7). That gives the 12 bytes of a 6x2
        // gray image.
        byte[] strip = { 2, 1, 2, 3, -128, -2, 9, -5, 7 };
        BufferedImage img = new Tiff(handmade(strip, new int[] { 256, 3, 6 }, new int[] { 257, 3, 2 }, new int[] { 258, 3, 8 },
            new int[] { 259, 3, 32773 }, new int[] { 262, 3, 1 }, new int[] { 273, 4, 8 }, new int[] { 278, 4, 2 },
            new int[] { 279, 4, strip.length })).getImage(0).getImage(false);
        int[] row0 = { 1, 2, 3, 9, 9, 9 };
        for (int x = 0; x < 6; x++) {
            assertEquals(row0[x], gray(img, x, 0));
            assertEquals(7, gray(img, x, 1));
        }
    }

    // J3: write a BufferedImage as a multi-page TIFF, read it back with ImageIO
    @Test
    public void writesMultiPageTiff() throws IOException {
        BufferedImage rgb = draw(BufferedImage.TYPE_INT_RGB, 50, 40);
        BufferedImage bw = draw(BufferedImage.TYPE_BYTE_BINARY, 77, 33);
        BufferedImage gray = draw(BufferedImage.TYPE_BYTE_GRAY, 20, 60);
        // 0 lets the writer pick; 1 is none, 8 Deflate, 32773 PackBits. ImageIO must read all
        // three pages back exactly.
        for (int c : new int[] { 0, 1, 8, 32773 }) {
            BufferedImage[] pages = readImageIO(write(new BufferedImage[] { rgb, bw, gray }, c));
            assertEquals(3, pages.length);
            assertSamePixels("rgb " + c, rgb, pages[0], 0);
            assertSamePixels("bw " + c, bw, pages[1], 0);
            assertSamePixels("gray " + c, gray, pages[2], 0);
        }
        // and our own reader reads what we write
        Tiff t = new Tiff(write(new BufferedImage[] { bw, rgb }, 0));
        assertEquals(4, t.getImage(0).getCompressionType());
        assertSamePixels("own", bw, t.getImage(0).getImage(false), 0);
        assertSamePixels("own", rgb, t.getImage(1).getImage(false), 0);
    }

    // A ClipPath (BYTE) with integer X/YClipPathUnits is readable; op 3 is scaled once
    @Test
    public void readsClipPath() throws IOException {
        // The clip path is stored as a BYTE field, with the X and Y units as LONG values 2 and 4;
        // the assertion prints the whole path string if the start differs.
        byte[] path = { 3, 8, 0, 0, 0, 0, 0, 3, 0, 0, 0, 5 };
        TIFFField clip = new TIFFField(new TIFFTag("ClipPath", 343, 1 << TIFFTag.TIFF_BYTE), TIFFTag.TIFF_BYTE, path.length, path);
        TIFFField xu = new TIFFField(new TIFFTag("XClipPathUnits", 344, 1 << TIFFTag.TIFF_LONG), TIFFTag.TIFF_LONG, 1, new long[] { 2 });
        TIFFField yu = new TIFFField(new TIFFTag("YClipPathUnits", 345, 1 << TIFFTag.TIFF_LONG), TIFFTag.TIFF_LONG, 1, new long[] { 4 });
        BufferedImage img = draw(BufferedImage.TYPE_BYTE_GRAY, 10, 10);
        TiffImage ti = new Tiff(imageio(new BufferedImage[] { img }, null, new TIFFField[] { clip, xu, yu })).getImage(0);
        assertTrue(ti.getClipPath(), ti.getClipPath().startsWith("6.0 20.0"));
    }

    // YCbCr (JPEG) is converted to RGB once
    @Test
    public void decodesYCbCrJpegOnce() throws IOException {
        BufferedImage rgb = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(new Color(200, 40, 40));
        g.fillRect(0, 0, 32, 16);
        g.setColor(new Color(40, 40, 200));
        g.fillRect(0, 16, 32, 16);
        g.dispose();
        TiffImage ti = new Tiff(imageio(rgb, "JPEG")).getImage(0);
        assertEquals(6, ti.getPhotoMetric());
        BufferedImage out = ti.getImage(false);
        // Tolerance 12 allows for JPEG loss; rows 4 and 28 are well away from the colour change at
        // row 16.
        for (int y : new int[] { 4, 28 })  // away from the edge, where the chroma is blurred
            assertSamePixels("jpeg", rgb.getSubimage(0, y, 32, 1), out.getSubimage(0, y, 32, 1), 12);

        // old-style JPEG (Compression 6): one JFIF stream, said to hold YCbCr or RGB
        ByteArrayOutputStream jfif = new ByteArrayOutputStream();
        // The strip is a complete JFIF file. Tags 513 and 514 point at it with its offset and
        // length, as well as StripOffsets and StripByteCounts.
        ImageIO.write(rgb, "jpeg", jfif);
        byte[] strip = jfif.toByteArray();
        // The same data is labelled YCbCr and then RGB; both must decode to the drawn colours, so
        // the reader cannot convert the colours a second time.
        for (int photometric : new int[] { 6, 2 }) {
            out = new Tiff(handmade(strip, new int[] { 256, 3, 32 }, new int[] { 257, 3, 32 }, new int[] { 258, 3, 8, 8, 8 },
                new int[] { 259, 3, 6 }, new int[] { 262, 3, photometric }, new int[] { 273, 4, 8 }, new int[] { 277, 3, 3 },
                new int[] { 279, 4, strip.length }, new int[] { 513, 4, 8 }, new int[] { 514, 4, strip.length })).getImage(0).getImage(false);
            for (int y : new int[] { 4, 28 })
                assertSamePixels("old jpeg " + photometric, rgb.getSubimage(0, y, 32, 1), out.getSubimage(0, y, 32, 1), 12);
        }
    }

    // An RGBA page read without alpha is RGB, not CMYK
    @Test
    public void dropsAlphaToRgb() throws IOException {
        // `draw` covers the whole ARGB image with opaque colours, so every alpha is 0xff, and
        // comparisons with or without an alpha channel can both use tolerance 0.
        BufferedImage argb = draw(BufferedImage.TYPE_INT_ARGB, 20, 20);
        TiffImage ti = new Tiff(imageio(argb, "LZW")).getImage(0);
        BufferedImage noAlpha = ti.getImage(false);
        assertEquals(3, noAlpha.getColorModel().getNumComponents());
        assertSamePixels("no alpha", argb, noAlpha, 0);
        assertSamePixels("alpha", argb, ti.getImage(true), 0);
    }

    // A bilevel image whose palette has 0 = black keeps its colours under CCITT
    // A 2-colour palette with 8-bit pixels is not sent raw to the 1-bit encoder
    @Test
    public void writesBilevelPalettes() throws IOException {
        BufferedImage bw = draw(BufferedImage.TYPE_BYTE_BINARY, 45, 21);
        assertSamePixels("binary", bw, readImageIO(write(new BufferedImage[] { bw }, 4))[0], 0);
        // An 8-bit palette of 2 entries, 0 black and 1 white: the pixels are 8 bits wide, but only
        // the values 0 and 1 occur.
        byte[] lut = { 0, (byte) 255 };
        IndexColorModel cm = new IndexColorModel(8, 2, lut, lut, lut);
        BufferedImage idx = new BufferedImage(45, 21, BufferedImage.TYPE_BYTE_INDEXED, cm);
        idx.getGraphics().drawImage(bw, 0, 0, null);
        assertSamePixels("indexed", bw, readImageIO(write(new BufferedImage[] { idx }, 0))[0], 0);
        assertSamePixels("indexed ccitt", bw, readImageIO(write(new BufferedImage[] { idx }, 4))[0], 0);
    }

    // J3: the fax encoder's long runs (make-up codes up to 2560 and beyond) and every coding mode
    @Test
    public void encodesLongFaxRuns() throws IOException {
        // Rows 6000 pixels wide, so runs can be longer than 2560 pixels and need more than one
        // make-up code.
        BufferedImage bw = new BufferedImage(6000, 40, BufferedImage.TYPE_BYTE_BINARY);
        java.util.Random r = new java.util.Random(1);
        for (int y = 0; y < 40; y++) {
            int a = r.nextInt(3000), b = a + r.nextInt(3000);
            for (int x = 0; x < 6000; x++) {
                // Each row has one black run from a to b (up to 5999 pixels long), diagonal
                // stripes, and random noise below row 30. The fixed seed makes every run
                // reproducible.
                boolean black = (x >= a && x < b) || (y > 30 && r.nextInt(3) == 0) || (x / 7 + y / 3) % 5 == 0;
                bw.setRGB(x, y, black ? 0xff000000 : 0xffffffff);
            }
        }
        assertSamePixels("long runs", bw, readImageIO(write(new BufferedImage[] { bw }, 4))[0], 0);
    }

    // PackBits rows of RGB bytes, ARGB as R,G,B,A, BGR banks in RGB order
    @Test
    public void writesSampleOrder() throws IOException {
        int[] types = { BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_INT_BGR };
        for (int type : types) {
            BufferedImage img = draw(type, 37, 19);
            // Half-transparent red in one corner. With tolerance 0, the alpha must be written
            // unassociated and must come back with the colour unchanged.
            if (img.getColorModel().hasAlpha())
                img.setRGB(0, 0, 0x80ff0000);   // unassociated alpha
            assertSamePixels("type " + type, img, readImageIO(write(new BufferedImage[] { img }, 32773))[0], 0);
        }
    }

    // PackBits runs stop at the end of each row of bytes (here 4-bit pixels, 10 bytes a row)
    @Test
    public void packBitsRunsStopAtRowEnds() throws IOException {
        byte[] lut = new byte[16];
        for (int i = 0; i < 16; i++)
            lut[i] = (byte) (i * 17);
        // 16-level gray in 4-bit pixels: 20 pixels are 10 bytes a row, and 6 rows are 60 bytes.
        BufferedImage img = new BufferedImage(20, 6, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, lut, lut, lut));
        byte[] file = write(new BufferedImage[] { img }, 32773);
        TiffImage ti = new Tiff(file).getImage(0);
        // The single strip is parsed straight out of the file bytes, between StripOffsets and
        // StripOffsets plus StripByteCounts.
        int pos = ti.getTagInt(Tag.StripOffsets), end = pos + ti.getTagInt(Tag.StripByteCounts), decoded = 0;
        while (pos < end) {
            int code = file[pos];
            // A code from 0 up copies code+1 literal bytes, and the next position is past those
            // bytes. A negative code repeats the next byte 1-code times, and the next position is
            // 2 bytes on.
            int n = code >= 0 ? code + 1 : 1 - code;
            pos += code >= 0 ? n + 1 : 2;
            // A run's first and last bytes must fall in the same 10-byte row. A run of 3 starting
            // at byte 8 would end at byte 10, in the next row, and fail.
            assertTrue("run across a row end at " + decoded, decoded / 10 == (decoded + n - 1) / 10);
            decoded += n;
        }
        // The runs must add up to exactly 6 rows of 10 bytes.
        assertEquals(60, decoded);
    }

    // A resolution set on a new image can be read
    @Test
    public void readsResolutionSet() {
        TiffImage ti = new TiffImage(draw(BufferedImage.TYPE_INT_RGB, 4, 4));
        ti.setResolution(150, 300);
        assertEquals(150, ti.getXResolution(), 0);
        assertEquals(300, ti.getYResolution(), 0);
    }

    // Up to four SBYTE values are stored in the entry itself
    @Test
    public void readsInlineSignedBytes() throws IOException {
        // Three SBYTE values take 3 bytes, which fit in the entry's 4-byte value field, so the
        // reader has to take them from the entry itself. Negative values check sign extension.
        TIFFField f = new TIFFField(new TIFFTag("Private", 50000, 1 << TIFFTag.TIFF_SBYTE), TIFFTag.TIFF_SBYTE, 3, new byte[] { -1, 2, -3 });
        TiffImage ti = new Tiff(imageio(new BufferedImage[] { draw(BufferedImage.TYPE_BYTE_GRAY, 5, 5) }, null, new TIFFField[] { f })).getImage(0);
        // Field type 6 (SBYTE) is given with the tag, so the bytes are read as signed.
        int[] v = ti.getTagIntArray(new Tag(50000, "Private", 6));
        assertEquals(3, v.length);
        assertEquals(-1, v[0]);
        assertEquals(2, v[1]);
        assertEquals(-3, v[2]);
    }

    // ReferenceBlackWhite is a RATIONAL tag
    @Test
    public void writesReferenceBlackWhiteAsRational() throws IOException {
        TiffImage ti = new TiffImage(draw(BufferedImage.TYPE_INT_RGB, 4, 4));
        // 255/1 written as a RATIONAL must come back as the double 255.
        ti.setTagRational(Tag.ReferenceBlackWhite, 255, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Tiff t = new Tiff(out);
        t.addImage(ti);
        t.close();
        assertEquals(255, new Tiff(out.toByteArray()).getImage(0).getTagDouble(Tag.ReferenceBlackWhite), 0);
    }

    // LZW with an explicit Predictor of 1 (none) on a bilevel image
    @Test
    public void acceptsPredictorOne() throws IOException {
        BufferedImage bw = draw(BufferedImage.TYPE_BYTE_BINARY, 31, 17);
        // Predictor 1 means no prediction. It is written explicitly next to LZW on a 1-bit image,
        // and the reader must accept it and leave the pixels unchanged.
        TIFFField pred = new TIFFField(new TIFFTag("Predictor", 317, 1 << TIFFTag.TIFF_SHORT), 1);
        TiffImage ti = new Tiff(imageio(new BufferedImage[] { bw }, "LZW", new TIFFField[] { pred })).getImage(0);
        assertEquals(1, ti.getTagInt(Tag.Predictor));
        assertSamePixels("predictor 1", bw, ti.getImage(false), 0);
    }
}
