package org.galteza.tiff;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream which converts 8-bit YCbCr samples, one Y, Cb and Cr sample
 * (and optionally an alpha sample) for each pixel, to RGB, following section 21
 * of the TIFF 6.0 specification with the default ReferenceBlackWhite (full range).
 */
class YCbCrConverter extends FilterInputStream {

   private final int samples;
   private final double lumaRed, lumaGreen, lumaBlue;
   private final byte[] buf = new byte[4096 * 3];   // a whole number of pixels of 3 or 4 samples
   private int length, pos;

   /**
    * Create a new YCbCrConverter
    * @param in the YCbCr samples
    * @param includeAlpha true if each pixel has a fourth (alpha) sample, which is passed on unchanged
    * @param coefficients the YCbCrCoefficients: LumaRed, LumaGreen and LumaBlue
    */
   YCbCrConverter(InputStream in, boolean includeAlpha, double[] coefficients) {
      super(in);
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
   private boolean fill() throws IOException {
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
      length = n;
      pos = 0;
      return n > 0;
   }

   public int read() throws IOException {
      if (pos == length && !fill())
         return -1;
      return buf[pos++] & 0xff;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0)
         return 0;
      if (pos == length && !fill())
         return -1;
      int n = Math.min(len, length - pos);
      System.arraycopy(buf, pos, b, off, n);
      pos += n;
      return n;
   }

   public long skip(long n) throws IOException {
      long skipped = 0;
      while (skipped < n && read() >= 0)
         skipped++;
      return skipped;
   }

   public int available() {
      return length - pos;
   }

   public boolean markSupported() {
      return false;
   }
}
