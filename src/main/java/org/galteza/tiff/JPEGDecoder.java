package org.galteza.tiff;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decoder for JPEG compressed image data: Compression 7, where each strip or tile
 * is a JPEG stream which may take its tables from the JPEGTables tag, and the old
 * Compression 6, for images holding one complete JFIF stream.
 * The samples are returned as they are coded (for YCbCr images, as YCbCr samples
 * with one of each for every pixel), without colour conversion.
 */
final class JPEGDecoder extends ImageDecoder {

   private final byte[] tables;

   JPEGDecoder(TiffImage image) throws IOException {
      super(image);
      if (bitsPerSample != 8)
         throw new IOException("JPEG compression needs 8 bits per sample, not " + bitsPerSample);
      tables = image.getCompressionType() == 7 ? image.getTagByteArray(Tag.JPEGTables) : null;
   }

   /**
    * JPEG upsamples subsampled components itself
    */
   boolean isSubsampled() {
      return false;
   }

   InputStream openStream(boolean convertYCbCr, boolean includeAlpha) throws IOException {
      if (image.getCompressionType() == 6)
         return decodeStrip(image.getUncompressedImageInputStream(), image.getWidth());
      return super.openStream(convertYCbCr, includeAlpha);
   }

   InputStream decodeStrip(InputStream in, int width) throws IOException {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      if (tables != null && tables.length > 4) {
         // The tables stream without its EOI, then the strip without its SOI
         bo.write(tables, 0, tables.length - 2);
         if (in.read() != 0xff || in.read() != 0xd8)
            throw new IOException("JPEG strip does not start with SOI");
      }
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) >= 0; )
         bo.write(buf, 0, n);
      in.close();

      Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
      if (!readers.hasNext())
         throw new IOException("No JPEG reader available");
      ImageReader reader = (ImageReader) readers.next();
      ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bo.toByteArray()));
      Raster raster;
      try {
         reader.setInput(iis, true, true);
         if (image.getCompressionType() == 6 && image.getPhotoMetric() != 6 && samplesPerPixel == 3) {
            // an old-style JFIF stream is YCbCr coded whatever the TIFF says: let the reader convert it
            BufferedImage bi = reader.read(0);
            raster = bi.getRaster();
         }
         else {
            raster = reader.readRaster(0, null);
         }
      }
      finally {
         reader.dispose();
         iis.close();
      }
      int w = raster.getWidth(), h = raster.getHeight(), bands = raster.getNumBands();
      byte[] out = new byte[w * h * bands];
      int[] row = new int[w * bands];
      for (int y = 0, o = 0; y < h; y++) {
         raster.getPixels(raster.getMinX(), raster.getMinY() + y, w, 1, row);
         for (int i = 0; i < row.length; i++)
            out[o++] = (byte) row[i];
      }
      return new ByteArrayInputStream(out);
   }
}
