/*
 * Checks the rules under the image and colour jobs by building inputs by hand and comparing the
 * dictionaries, stored bytes, decoded pixels and numbers the library gives back. The static
 * helpers turn plain Java values into PDF objects (dict, object), drain streams and arrays for
 * comparison (read, numbers), forge header-only JPEG marker sequences (jpegHeaders) and wrap
 * function evaluation (evaluate, stream). Each test builds its own inputs from these helpers.
 * Expected values are worked by hand from the PDF formulas, with tolerances wherever rounding or
 * lossy coding enters.
 */
package org.galteza.pdf2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.junit.Test;

/**
 * The rules the image and colour jobs rest on: the image dictionary taken from the
 * headers, soft masks, stencil and colour-key masks, decoding images back, colour
 * conversions and PDF functions.
 */
public class ImageRulesTest {

    // A dictionary from key/value pairs: numbers, "/names", float arrays, booleans or objects
    static PDFDictionary dict(Object... kv) {
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and every key must be a String or the cast fails.
        PDFDictionary d = new PDFDictionary();
        for (int i = 0; i < kv.length; i += 2) {
            d.put((String)kv[i], object(kv[i + 1]));
        }
        return d;
    }

    /**
     * Dispatches on the runtime type, and the order matters: Integer is tested before Number, so 8
     * goes to the int constructor while .5f goes to the float one.
     */
    static PDFObject object(Object v) {
        if (v instanceof PDFObject) {
            return (PDFObject)v;
        } else if (v instanceof Integer) {
            return new PDFNumber(((Integer)v).intValue());
        } else if (v instanceof Number) {
            return new PDFNumber(((Number)v).floatValue());
        } else if (v instanceof Boolean) {
            return ((Boolean)v).booleanValue() ? PdfBoolean.TRUE : PdfBoolean.FALSE;
        } else if (v instanceof float[]) {
            PDFArray a = new PDFArray(4);
            for (float f : (float[])v) {
                a.add(new PDFNumber(f));
            }
            return a;
        } else if (v instanceof Object[]) {
            PDFArray a = new PDFArray(4);
            for (Object o : (Object[])v) {
                a.add(object(o));
            }
            return a;
        }
        // Anything else must be a String whose first character is dropped, so "/DeviceRGB" becomes
        // the name DeviceRGB; a non-String throws ClassCastException here.
        return new PDFName(((String)v).substring(1));
    }

    /**
     * Reads every element as a number, so this suits only arrays of numbers such as Decode.
     */
    static float[] numbers(PDFArray a) {
        float[] f = new float[a.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = a.getNumber(i).floatValue();
        }
        return f;
    }

    /**
     * Drains the whole stream through copyStream with a 256-byte scratch buffer, so stored sample
     * data can be compared byte for byte.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PDFObject.copyStream(in, out, new byte[256]);
        return out.toByteArray();
    }

    // The markers of a JPEG file: an optional JFIF density, an optional Adobe marker, the frame header
    static byte[] jpegHeaders(int units, int dx, int dy, boolean adobe, int width, int height, int components) {
        // A negative units leaves out the JFIF APP0 segment, a false adobe leaves out APP14, and
        // components 0 leaves out the SOF0 frame header entirely.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xFF); b.write(0xD8);
        if (units >= 0) {
            // The densities are written as 16-bit big-endian values, so dx 300 becomes the bytes
            // 0x01 0x2C.
            b.writeBytes(new byte[] { (byte)0xFF, (byte)0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 2, (byte)units,
                                      (byte)(dx >> 8), (byte)dx, (byte)(dy >> 8), (byte)dy, 0, 0 });
        }
        if (adobe) {
            // Only the presence of this APP14 segment matters to the tests: with four components
            // it is what brings the inverted Decode.
            b.writeBytes(new byte[] { (byte)0xFF, (byte)0xEE, 0, 14, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, 0 });
        }
        if (components > 0) {
            // The SOF0 length is 8 plus 3 per component, e.g. 20 for four components; height is
            // written before width, each as two big-endian bytes, at 8-bit precision.
            b.writeBytes(new byte[] { (byte)0xFF, (byte)0xC0, 0, (byte)(8 + 3 * components), 8, (byte)(height >> 8), (byte)height,
                                      (byte)(width >> 8), (byte)width, (byte)components });
            for (int i = 0; i < components; i++) {
                // Each component gets id i + 1, sampling 1x1 and quantisation table 0.
                b.writeBytes(new byte[] { (byte)(i + 1), 0x11, 0 });
            }
        }
        // A bare SOS segment of length 2 followed at once by EOI, so only the markers carry
        // information and no scan data exists.
        b.writeBytes(new byte[] { (byte)0xFF, (byte)0xDA, 0, 2, (byte)0xFF, (byte)0xD9 });
        return b.toByteArray();
    }

    /*
     * JPEG data is kept as it is, with DCTDecode; size, colour space, the inverted
     * Decode of Adobe CMYK and the JFIF density (per inch or per cm) come from the markers.
     */
    @Test
    public void jpegDictionaryComesFromItsMarkers() throws IOException {
        // Adobe CMYK without JFIF: the size must come from SOF0 and the stream must be the input
        // bytes unchanged.
        byte[] cmyk = jpegHeaders(-1, 0, 0, true, 300, 200, 4);
        PDFImage image = new PDFImage(cmyk);
        PDFDictionary d = image.getDictionary();
        assertEquals(300, d.getNumber("Width").intValue());
        assertEquals(200, d.getNumber("Height").intValue());
        assertEquals(8, d.getNumber("BitsPerComponent").intValue());
        assertEquals("DeviceCMYK", d.getName("ColorSpace").getValue());
        assertEquals("DCTDecode", d.getName("Filter").getValue());
        // Each of the four components gets Decode 1 0, inverting it.
        assertArrayEquals(new float[] { 1, 0, 1, 0, 1, 0, 1, 0 }, numbers(d.getArray("Decode")), 0);
        assertArrayEquals(cmyk, read(image.getInputStream()));
        // With no JFIF segment the resolution falls back to 72.
        assertEquals(72, image.getDPIX(), 0);

        // The same frame without the Adobe marker gets no Decode, so the inversion hangs on that
        // marker alone.
        d = new PDFImage(jpegHeaders(-1, 0, 0, false, 3, 2, 4)).getDictionary();
        assertNull(d.get("Decode"));

        // Units 1 is dots per inch, so 300 and 150 are taken as they stand; one component maps to
        // DeviceGray.
        image = new PDFImage(jpegHeaders(1, 300, 150, false, 3, 2, 1));
        assertEquals("DeviceGray", image.getDictionary().getName("ColorSpace").getValue());
        assertEquals(300, image.getDPIX(), 0);
        assertEquals(150, image.getDPIY(), 0);
        // Units 2 is dots per centimetre: 100 times 2.54 gives 254 per inch; three components map
        // to DeviceRGB.
        image = new PDFImage(jpegHeaders(2, 100, 100, false, 3, 2, 3));
        assertEquals("DeviceRGB", image.getDictionary().getName("ColorSpace").getValue());
        assertEquals(254, image.getDPIX(), 1e-9);
        // Units 0 gives only an aspect ratio, so the density 3 is ignored and 72 is used.
        assertEquals(72, new PDFImage(jpegHeaders(0, 3, 3, false, 3, 2, 3)).getDPIY(), 0);

        // Two components have no device space, a file without a frame has no size, and three ASCII
        // bytes form no JPEG; each must throw IllegalArgumentException.
        for (byte[] bad : new byte[][] { jpegHeaders(-1, 0, 0, false, 3, 2, 2), jpegHeaders(1, 1, 1, false, 0, 0, 0), "GIF".getBytes() }) {
            try {
                new PDFImage(bad);
                fail("accepted a bad image");
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /*
     * Other images are stored as samples: grey and CMYK keep their space, the rest is
     * RGB; translucent pixels give a soft mask of the alpha, opaque ones none. The
     * resolution comes from the PNG pHYs chunk and the TIFF resolution tags.
     */
    @Test
    public void sampledImagesKeepTheirSpaceAlphaAndResolution() throws Exception {
        // Grey is stored one byte per pixel in raster order, so the samples read back as 0 then
        // 200.
        BufferedImage grey = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
        grey.getRaster().setSample(1, 0, 0, 200);
        PDFImage image = new PDFImage(grey);
        assertEquals("DeviceGray", image.getDictionary().getName("ColorSpace").getValue());
        assertArrayEquals(new byte[] { 0, (byte)200 }, read(image.getInputStream()));

        // A raster on the library's CMYK space: the four samples must pass through with no
        // conversion.
        ComponentColorModel cm = new ComponentColorModel(CMYKColorSpace.getInstance(), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        WritableRaster r = cm.createCompatibleWritableRaster(1, 1);
        r.setPixel(0, 0, new int[] { 10, 20, 30, 40 });
        image = new PDFImage(new BufferedImage(cm, r, false, null));
        assertEquals("DeviceCMYK", image.getDictionary().getName("ColorSpace").getValue());
        assertArrayEquals(new byte[] { 10, 20, 30, 40 }, read(image.getInputStream()));

        // Half-transparent red then opaque blue: the colour stream holds RGB without alpha (255 0
        // 0, 0 0 255), while the alpha goes to the SMask as grey 0x80 then 0xFF.
        BufferedImage argb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        argb.setRGB(0, 0, 0x80FF0000);
        argb.setRGB(1, 0, 0xFF0000FF);
        image = new PDFImage(argb);
        assertArrayEquals(new byte[] { (byte)255, 0, 0, 0, 0, (byte)255 }, read(image.getInputStream()));
        PDFStream mask = (PDFStream)image.getDictionary().get("SMask");
        assertEquals("DeviceGray", mask.getDictionary().getName("ColorSpace").getValue());
        assertArrayEquals(new byte[] { (byte)0x80, (byte)0xFF }, read(mask.getInputStream()));
        // Joining the SMask back onto the samples restores the exact ARGB values, alpha included.
        BufferedImage back = image.createImage(null);
        assertEquals(0x80FF0000, back.getRGB(0, 0));
        assertEquals(0xFF0000FF, back.getRGB(1, 0));
        // Once every pixel is opaque no SMask is written at all.
        argb.setRGB(0, 0, 0xFFFF0000);
        assertNull(new PDFImage(argb).getDictionary().get("SMask"));

        // pHYs counts pixels per metre: 11811 times 0.0254 is about 299.9994 and 5906 gives about
        // 150.01, hence the tolerance of .1.
        ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
        IIOMetadata md = w.getDefaultImageMetadata(new ImageTypeSpecifier(grey), null);
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0"), phys = new IIOMetadataNode("pHYs");
        phys.setAttribute("pixelsPerUnitXAxis", "11811");
        phys.setAttribute("pixelsPerUnitYAxis", "5906");
        phys.setAttribute("unitSpecifier", "meter");
        root.appendChild(phys);
        md.mergeTree("javax_imageio_png_1.0", root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        w.setOutput(ios);
        w.write(new IIOImage(grey, null, md));
        ios.close();
        image = new PDFImage(out.toByteArray());
        assertEquals(300, image.getDPIX(), .1);
        assertEquals(150, image.getDPIY(), .1);

        // Resolution written by the library's own TIFF writer must come back exactly.
        out = new ByteArrayOutputStream();
        Tiff tiff = new Tiff(out);
        TiffImage page = new TiffImage(grey);
        page.setResolution(200, 100);
        tiff.addImage(page);
        tiff.close();
        image = new PDFImage(out.toByteArray());
        assertEquals(200, image.getDPIX(), 1e-9);
        assertEquals(100, image.getDPIY(), 1e-9);
    }

    /*
     * Inline images have their abbreviations written out; a stencil mask paints set
     * bits (or clear ones, with Decode [1 0]) in the fill colour; an Indexed image looks
     * up its palette; a colour-key Mask makes matching samples transparent.
     */
    @Test
    public void decodingImagesAppliesMasksAndPalettes() throws IOException {
        // The name P maps to an Indexed space over DeviceRGB with high value 1 and a two-entry
        // palette, red then blue.
        PDFDictionary resources = dict("ColorSpace", dict("P", new Object[] { "/Indexed", "/DeviceRGB", 1, new PDFString(new byte[] { -1, 0, 0, 0, 0, -1 }) }));
        // The inline keys IM, W, H and BPC must be expanded, since Width is read under its full
        // name; 0x0F leaves pixels 0 to 3 clear and 4 to 7 set, and with the default Decode pixel
        // 0 comes out in the fill colour while pixel 7 is fully transparent.
        PDFImage stencil = new PDFImage(dict("IM", true, "W", 8, "H", 1, "BPC", 1), resources, new byte[] { 0x0F });
        assertEquals(8, stencil.getDictionary().getNumber("Width").intValue());
        assertTrue(stencil.isMask());
        BufferedImage bi = stencil.createImage(Color.green);
        assertEquals(0xFF00FF00, bi.getRGB(0, 0));
        assertEquals(0, bi.getRGB(7, 0));
        // Decode 1 0 swaps the meaning of the bits, so pixel 0 turns transparent.
        stencil = new PDFImage(dict("IM", true, "W", 8, "H", 1, "BPC", 1, "D", new float[] { 1, 0 }), resources, new byte[] { 0x0F });
        assertEquals(0, stencil.createImage(Color.green).getRGB(0, 0));

        // Two 1-bit pixels in 0x40: pixel 0 is index 0, red, and pixel 1 is index 1, blue; CS P is
        // looked up through the resources.
        PDFImage indexed = new PDFImage(dict("W", 2, "H", 1, "BPC", 1, "CS", "/P"), resources, new byte[] { 0x40 });
        assertTrue(indexed.getImageColorSpace().isProfiled());
        bi = indexed.createImage(null);
        assertEquals(0xFFFF0000, bi.getRGB(0, 0));
        assertEquals(0xFF0000FF, bi.getRGB(1, 0));

        // Mask 0 10 hides every sample from 0 to 10 inclusive, so 5 and 0 vanish while 11 stays as
        // opaque grey 0x0B; G is the inline abbreviation for DeviceGray, so no resources are
        // needed.
        PDFImage keyed = new PDFImage(dict("W", 3, "H", 1, "BPC", 8, "CS", "/G", "Mask", new float[] { 0, 10 }), null, new byte[] { 5, 11, 0 });
        bi = keyed.createImage(null);
        assertEquals(0, bi.getRGB(0, 0) >>> 24);
        assertEquals(0xFF0B0B0B, bi.getRGB(1, 0));
        assertEquals(0, bi.getRGB(2, 0) >>> 24);
    }

    /*
     * DCT data is decoded through JpegDecodeStream. Grey and RGB go through the AWT
     * toolkit; four-component data needs the Image I/O reader whose format name is
     * hidden, so it stops there.
     */
    @Test
    public void jpegImagesDecodeThroughJpegDecodeStream() throws IOException {
        // The loop below sets every sample to 100 on the raster itself, overwriting whatever the
        // fill drew, so the image is a uniform grey.
        BufferedImage grey = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
        grey.getGraphics().setColor(Color.white);
        grey.getGraphics().fillRect(0, 0, 8, 8);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                grey.getRaster().setSample(x, y, 0, 100);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(grey, "jpeg", out);
        // JPEG is lossy, so the centre pixel may stray by 2 from 100; red equal to blue shows it
        // decoded as grey.
        int rgb = new PDFImage(out.toByteArray()).createImage(null).getRGB(4, 4);
        assertEquals(100, rgb & 255, 2);
        assertEquals(rgb & 255, rgb >> 16 & 255);

        // Header-only four-component data: decoding is expected to end with NoSuchElementException
        // inside decodeWithImageIO.
        PDFImage cmyk = new PDFImage(jpegHeaders(-1, 0, 0, false, 8, 8, 4));
        PDFReaderTest.assertStops(() -> cmyk.createImage(null), NoSuchElementException.class, "JpegDecodeStream.decodeWithImageIO");
    }

    /*
     * Device colours convert by the plain formulas; a Separation converts its tint
     * through its tint transform into the alternate space; an Indexed component is the
     * palette index divided by 256.
     */
    @Test
    public void colourConversions() {
        // Each RGB channel is (1 - colorant)(1 - k): CMYK 0 .5 1 .5 gives .5, .25 and 0; the
        // reverse takes k as 1 minus the largest channel, and pure black gives k 1 with no
        // colorants.
        CMYKColorSpace cmyk = CMYKColorSpace.getInstance();
        assertArrayEquals(new float[] { 1, 1, 1 }, cmyk.toRGB(new float[] { 0, 0, 0, 0 }), 0);
        assertArrayEquals(new float[] { .5f, .25f, 0 }, cmyk.toRGB(new float[] { 0, .5f, 1, .5f }), 1e-6f);
        assertArrayEquals(new float[] { 0, .5f, 1, .5f }, cmyk.fromRGB(new float[] { .5f, .25f, 0 }), 1e-6f);
        assertArrayEquals(new float[] { 0, 0, 0, 1 }, cmyk.fromRGB(new float[] { 0, 0, 0 }), 0);
        // Grey from RGB weighs red by .299.
        assertEquals(.299f, DeviceGrayColorSpace.getInstance().fromRGB(new float[] { 1, 0, 0 })[0], 1e-6);

        // Type 2 with N 1 interpolates linearly from C0 to C1: tint 1 gives CMYK 0 .5 1 0, that is
        // RGB 1 .5 0, and tint .5 gives 0 .25 .5 0, that is 1 .75 .5.
        PDFDictionary fn = dict("FunctionType", 2, "Domain", new float[] { 0, 1 }, "C0", new float[] { 0, 0, 0, 0 },
                                "C1", new float[] { 0, .5f, 1, 0 }, "N", 1);
        PDFColorSpace sep = PDFColorSpace.fromObject(object(new Object[] { "/Separation", "/Gold", "/DeviceCMYK", fn }));
        assertEquals("Gold", sep.getName(0));
        assertEquals(1, sep.getNumComponents());
        assertArrayEquals(new float[] { 1, .5f, 0 }, sep.toRGB(new float[] { 1 }), 1e-6f);
        assertArrayEquals(new float[] { 1, .75f, .5f }, sep.toRGB(new float[] { .5f }), 1e-6f);
        // Going back from RGB must land within one 8-bit step of the tint.
        assertEquals(.5f, sep.fromRGB(new float[] { 1, .75f, .5f })[0], 1 / 255f);
        // forColorSpace must hand back the very same object for the AWT space a Separation wraps.
        assertTrue(sep == PDFColorSpace.forColorSpace(sep.getColorSpace()));

        // An ICC space written out and parsed back must convert like the AWT linear RGB space to
        // within 1e-3.
        ColorSpace linear = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
        PDFColorSpace icc = PDFColorSpace.fromObject(PDFColorSpace.forColorSpace(linear).getObject());
        assertArrayEquals(linear.toRGB(new float[] { .2f, .5f, .8f }), icc.toRGB(new float[] { .2f, .5f, .8f }), 1e-3f);
        // N 4 with three bytes that form no profile: the space falls back to the CMYK instance
        // that N selects.
        PDFStream unreadable = new PDFStream(dict("N", 4), new byte[] { 1, 2, 3 });
        icc = PDFColorSpace.fromObject(object(new Object[] { "/ICCBased", unreadable }));
        assertTrue(icc.getColorSpace() == CMYKColorSpace.getInstance());

        // Palette entries black then red: the component 1/256 is index 1, red, and a near-red RGB
        // maps back to exactly that index.
        ProfiledColorSpace palette = new ProfiledColorSpace(ColorSpace.getInstance(ColorSpace.CS_sRGB), new byte[] { 0, 0, 0, -1, 0, 0 });
        assertArrayEquals(new float[] { 1, 0, 0 }, palette.toRGB(new float[] { 1 / 256f }), 1e-6f);
        assertArrayEquals(new float[] { 1 / 256f }, palette.fromRGB(new float[] { .9f, .1f, 0 }), 0);
    }

    /**
     * A fixed four-slot output array, enough for a CMYK result; the tests read only the leading
     * slots.
     */
    static double[] evaluate(PDFObject function, double... in) {
        double[] out = new double[4];
        ColorUtil.evaluate(in, out, function);
        return out;
    }

    static PDFStream stream(PDFDictionary d, String data) {
        return new PDFStream(d, data.getBytes());
    }

    /*
     * Sampled functions interpolate their table; stitching functions pick and
     * re-encode a sub-function; calculator functions run their PostScript program,
     * with the outputs clipped to the range.
     */
    @Test
    public void pdfFunctions() {
        // Samples 0 and 255 over Domain 0 1: input .25 falls a quarter of the way along, 63.75 /
        // 255 = .25.
        PDFStream sampled = new PDFStream(dict("FunctionType", 0, "Domain", new float[] { 0, 1 }, "Range", new float[] { 0, 1 },
                                                "Size", new float[] { 2 }, "BitsPerSample", 8), new byte[] { 0, (byte)255 });
        assertEquals(.25, evaluate(sampled, .25)[0], 1e-9);

        PDFDictionary up = dict("FunctionType", 2, "Domain", new float[] { 0, 1 }, "C0", new float[] { 0 }, "C1", new float[] { 1 }, "N", 1);
        // Bounds .5 splits the domain and Encode maps the first half onto 0..1 and the second onto
        // 1..0: .1 gives .2, while .6 gives t = .2 reversed to .8.
        PDFDictionary stitch = dict("FunctionType", 3, "Domain", new float[] { 0, 1 }, "Functions", new Object[] { up, up },
                                    "Bounds", new float[] { .5f }, "Encode", new float[] { 0, 1, 1, 0 });
        assertEquals(.2, evaluate(stitch, .1)[0], 1e-6);
        assertEquals(.8, evaluate(stitch, .6)[0], 1e-6);

        PDFDictionary range2 = dict("FunctionType", 4, "Domain", new float[] { 0, 1, 0, 1 }, "Range", new float[] { 0, 1, 0, 1 });
        // Inputs .25 .5: 2 copy add leaves .25 .5 .75, 3 1 roll gives .75 .25 .5, and sub abs
        // gives .75 .25.
        double[] out = evaluate(stream(range2, "{ 2 copy add 3 1 roll sub abs }"), .25, .5);
        assertEquals(.75, out[0], 1e-9);
        assertEquals(.25, out[1], 1e-9);
        // Inputs .9 .5: .9 > .5 runs pop 2, leaving 2 .5, then exch pop 0 gives 2 0; the 2 is
        // clipped to the Range maximum of 1.
        out = evaluate(stream(range2, "{ exch dup .5 gt { pop 2 } { 1 index mul } ifelse exch pop 0 }"), .9, .5);
        assertEquals(1, out[0], 1e-9);
        // Inputs .4 .5: the else branch multiplies by the copied .5, giving .2, then exch pop 0
        // leaves .2 0.
        out = evaluate(stream(range2, "{ exch dup .5 gt { pop 2 } { 1 index mul } ifelse exch pop 0 }"), .4, .5);
        assertEquals(.2, out[0], 1e-9);
        PDFDictionary range1 = dict("FunctionType", 4, "Domain", new float[] { 0, 1 }, "Range", new float[] { -1, 400 });
        // 1 0 atan is 90 degrees; exch pop drops the input 0, and Range -1..400 leaves 90
        // untouched.
        assertEquals(90, evaluate(stream(range1, "{ 1 0 atan exch pop }"), 0)[0], 1e-9);
        // 15 2 idiv is 7, 3 1 bitshift is 6, add gives 13, and 7 and gives 5.
        assertEquals(5, evaluate(stream(range1, "{ pop 15 2 idiv 3 1 bitshift add 7 and }"), 0)[0], 0);
        // Input 1 equals 1 and 5 mod 2 equals 1, so and is true and the if branch pushes 1.
        assertEquals(1, evaluate(stream(range1, "{ 1 eq 5 2 mod 1 eq and { 1 } { 0 } ifelse }"), 1)[0], 0);
        try {
            // pop empties the stack, leaving mul without operands; the evaluator must throw
            // IllegalArgumentException.
            evaluate(stream(range1, "{ pop mul }"), 0);
            fail("ran a program that underflows");
        } catch (IllegalArgumentException e) {
        }
    }
}
