/*
 * Checks LZWInputStream against the JDK's own encoders. Each test draws an image, encodes it
 * through TestImages, cuts the raw LZW code stream out of the file and expects the decoder to give
 * back the raster's bytes exactly. The TIFF test decodes one strip. The GIF test walks the GIF
 * blocks by hand to reach the image data.
 */
package org.galteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.tiff.TiffTest;
import org.junit.Test;

public class LZWInputStreamTest {

    /**
     * Reads one byte at a time until read() returns a negative value, so only the single-byte read
     * path of the decoder is exercised.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) out.write(b);
        return out.toByteArray();
    }

    @Test
    public void decodesTiffLzwStrip() throws IOException {
        BufferedImage img = TiffTest.draw(BufferedImage.TYPE_BYTE_GRAY, 61, 40);
        byte[] strip = TestImages.tiffStrip(TestImages.write(img, "tiff", "LZW"));
        byte[] pixels = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();
        // TIFF LZW codes for 8-bit samples start 9 bits wide.
        LZWInputStream in = new LZWInputStream(new ByteArrayInputStream(strip), 9, LZWInputStream.VARIATION_TIFF);
        assertArrayEquals(pixels, readAll(in));
    }

    @Test
    public void decodesGifImageData() throws IOException {
        BufferedImage img = TiffTest.draw(BufferedImage.TYPE_BYTE_INDEXED, 70, 33);
        byte[] gif = TestImages.write(img, "gif", null);
        // walk the GIF blocks to the image data: header, screen descriptor, colour table, extensions
        int pos = 13;
        // Bit 0x80 of the screen descriptor's packed byte flags a global colour table of 3 << (n +
        // 1) bytes; n = 7 gives 768.
        if ((gif[10] & 0x80) != 0) pos += 3 << ((gif[10] & 7) + 1);
        // Each 0x21 extension is skipped past its introducer and label, then sub-block by
        // sub-block up to the zero terminator.
        while (gif[pos] == 0x21) {
            pos += 2;
            while (gif[pos] != 0) pos += (gif[pos] & 0xff) + 1;
            pos++;
        }
        assertEquals(0x2c, gif[pos]);
        // A local colour table is sized the same way from the image descriptor's packed byte, and
        // the 10 descriptor bytes are then skipped.
        if ((gif[pos + 9] & 0x80) != 0) pos += 3 << ((gif[pos + 9] & 7) + 1);
        pos += 10;
        // The minimum code size plus one is the first code width; 8 gives 9.
        int codeSize = gif[pos++];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Concatenates the data sub-blocks without their length bytes, since the decoder expects
        // one continuous code stream.
        while (gif[pos] != 0) {
            data.write(gif, pos + 1, gif[pos] & 0xff);
            pos += (gif[pos] & 0xff) + 1;
        }
        LZWInputStream in = new LZWInputStream(new ByteArrayInputStream(data.toByteArray()), codeSize + 1, LZWInputStream.VARIATION_GIF);
        byte[] pixels = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();
        assertArrayEquals(pixels, readAll(in));
        // reused after a reset, still reading the GIF bit order
        in.reset(new ByteArrayInputStream(data.toByteArray()));
        assertArrayEquals(pixels, readAll(in));
    }
}
