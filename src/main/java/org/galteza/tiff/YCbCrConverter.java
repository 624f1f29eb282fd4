package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteQueueInputStream;

/**
 * An InputStream which converts 8-bit YCbCr samples, one Y, Cb and Cr sample
 * (and optionally an alpha sample) for each pixel, to RGB, following section 21
 * of the TIFF 6.0 specification with the default ReferenceBlackWhite (full range).
 */
class YCbCrConverter extends ByteQueueInputStream {

   private final int samples;
   private final double lumaRed, lumaGreen, lumaBlue;
   private final byte[] buf = new byte[4096 * 3];   // a whole number of pixels of 3 or 4 samples

   /**
    * Create a new YCbCrConverter
    * @param in the YCbCr samples
    * @param includeAlpha true if each pixel has a fourth (alpha) sample, which is passed on unchanged
    * @param coefficients the YCbCrCoefficients: LumaRed, LumaGreen and LumaBlue
    */
   YCbCrConverter(InputStream in, boolean includeAlpha, double[] coefficients) {
      super(in, 4096 * 3);
      this.samples = includeAlpha ? 4 : 3;
      this.lumaRed = coefficients[0];
      this.lumaGreen = coefficients[1];
      this.lumaBlue = coefficients[2];
      if (lumaGreen == 0)
         throw new IllegalArgumentException("LumaGreen must not be 0");
   }

   private static byte clamp(double v) {
      int i = (int) Math.round(v);
      return (byte) (i < 0 ? 0 : (i > 255 ? 255 : i));
   }

   /**
    * Read and convert as many whole pixels as fit in the buffer
    */
   protected void fillQueue(int minCapacity) throws IOException {
      int n = 0;
      do {
         int r = in.read(buf, n, buf.length - n);
         if (r < 0)
            break;
         n += r;
      } while (n % samples != 0 || n == 0);
      n -= n % samples;   // an incomplete last pixel is dropped
      for (int i = 0; i < n; i += samples) {
         double y = buf[i] & 0xff;
         double cb = (buf[i + 1] & 0xff) - 128;
         double cr = (buf[i + 2] & 0xff) - 128;
         double r = y + (2 - 2 * lumaRed) * cr;
         double b = y + (2 - 2 * lumaBlue) * cb;
         double g = (y - lumaBlue * b - lumaRed * r) / lumaGreen;
         buf[i] = clamp(r);
         buf[i + 1] = clamp(g);
         buf[i + 2] = clamp(b);
      }
      push(buf, 0, n);
   }
}
