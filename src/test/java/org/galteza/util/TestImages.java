/*
 * Encodes test images with the JDK's ImageIO writers into byte arrays. It can also pull the single
 * strip of a TIFF file out, so that the decoders under test receive raw compressed data.
 */
package org.galteza.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Test helper: writes images (drawn by TiffTest.draw) with the JDK's own encoders. */
final class TestImages {

    static byte[] write(BufferedImage img, String format, String compression) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName(format).next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
        w.setOutput(ios);
        ImageWriteParam p = w.getDefaultWriteParam();
        // A named compression, such as "LZW", needs explicit mode. Without one, progressive mode
        // is turned off, so a GIF is written without interlacing and its rows decode in raster
        // order.
        if (compression != null) {
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionType(compression);
        } else {
            p.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        }
        w.write(null, new IIOImage(img, null, null), p);
        // Closing the cache stream flushes it into the byte array before toByteArray reads it.
        ios.close();
        return out.toByteArray();
    }

    /** The data of the single strip of a TIFF file */
    static byte[] tiffStrip(byte[] tiff) throws IOException {
        ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
        r.setInput(new MemoryCacheImageInputStream(new java.io.ByteArrayInputStream(tiff)));
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(r.getImageMetadata(0));
        // Tag 273 holds the strip offsets and 279 the strip byte counts. With exactly one strip,
        // the compressed data is a single contiguous range.
        if (dir.getTIFFField(273).getCount() != 1) throw new IllegalStateException("more than one strip");
        int offset = (int)dir.getTIFFField(273).getAsLong(0);
        int length = (int)dir.getTIFFField(279).getAsLong(0);
        return Arrays.copyOfRange(tiff, offset, offset + length);
    }
}
