/*
 * Checks `CCITTInputStream` against fax strips written by the JDK TIFF writer in three modes:
 * modified Huffman, Group 3 with EOL codes, and Group 4. `check` decodes the strip byte by byte
 * and compares the result with the source image's packed raster.
 */
package org.galteza.util;

import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.galteza.tiff.TiffTest;
import org.junit.Test;

/**
 * Decodes fax data written by the JDK's TIFF writer. The bilevel image's palette has
 * index 0 black, so the decoder is asked for 0 = black (blackIs1 false) to give back the same bits.
 */
public class CCITTInputStreamTest {

    private static final int WIDTH = 203, HEIGHT = 57;

    /**
     * The three flags choose the decoding mode. RLE is one-dimensional and byte-aligned; T.4 is
     * one-dimensional with EOL codes; T.6 is two-dimensional.
     */
    private static void check(String compression, boolean twoDimensional, boolean byteAligned, boolean encodedEol) throws IOException {
        BufferedImage img = TiffTest.draw(BufferedImage.TYPE_BYTE_BINARY, WIDTH, HEIGHT);
        // `TestImages` writes the image as a TIFF with the given compression, then extracts the
        // raw strip bytes for the decoder.
        byte[] strip = TestImages.tiffStrip(TestImages.write(img, "tiff", compression));
        byte[] expected = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();
        CCITTInputStream in = new CCITTInputStream(new ByteArrayInputStream(strip), WIDTH, twoDimensional, byteAligned, encodedEol, false, false);
        byte[] actual = new byte[expected.length];
        for (int i = 0; i < actual.length; i++) {
            // One decoded byte for each byte of the packed 1-bit raster: 26 bytes a row, for 57
            // rows.
            actual[i] = (byte)in.read();
        }
        // For a width of 203, each row is 26 bytes, and 203 % 8 = 3, so `pad` is 0xe0. It keeps
        // only the 3 real pixels in each row's last byte before comparing, so the padding bits are
        // ignored.
        int stride = (WIDTH + 7) / 8;
        byte pad = (byte)(0xff << (8 - WIDTH % 8));
        for (int i = stride - 1; i < actual.length; i += stride) {
            actual[i] &= pad;
        }
        assertArrayEquals(compression, expected, actual);
    }

    @Test
    public void decodesModifiedHuffman() throws IOException {
        check("CCITT RLE", false, true, false);
    }

    @Test
    public void decodesGroup3() throws IOException {
        check("CCITT T.4", false, false, true);
    }

    @Test
    public void decodesGroup4() throws IOException {
        check("CCITT T.6", true, false, false);
    }
}
