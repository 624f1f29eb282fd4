package org.galteza.tiff;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream which undoes the TIFF horizontal differencing predictor
 * (Predictor 2): each sample after the first pixel of a row is stored as the
 * difference from the same sample of the pixel before it.
 */
class PredictorInputStream extends FilterInputStream {

   private final int samplesPerPixel;
   private final byte[] row;
   private int rowLength, pos;

   /**
    * Create a new PredictorInputStream
    * @param in the stream of differenced samples
    * @param columns the number of pixels in each row
    * @param bitsPerSample the number of bits in each sample, which must be 8
    * @param samplesPerPixel the number of samples in each pixel
    */
   PredictorInputStream(InputStream in, int columns, int bitsPerSample, int samplesPerPixel) {
      super(in);
      if (bitsPerSample != 8)
         throw new IllegalArgumentException("Predictor 2 needs 8 bits per sample, not " + bitsPerSample);
      this.samplesPerPixel = samplesPerPixel;
      this.row = new byte[columns * samplesPerPixel];
   }

   /**
    * Read and undo the differencing of the next row. A short last row is
    * decoded as far as it goes.
    */
   private boolean fillRow() throws IOException {
      int n = 0;
      while (n < row.length) {
         int r = in.read(row, n, row.length - n);
         if (r < 0)
            break;
         n += r;
      }
      for (int i = samplesPerPixel; i < n; i++)
         row[i] += row[i - samplesPerPixel];
      rowLength = n;
      pos = 0;
      return n > 0;
   }

   public int read() throws IOException {
      if (pos == rowLength && !fillRow())
         return -1;
      return row[pos++] & 0xff;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0)
         return 0;
      if (pos == rowLength && !fillRow())
         return -1;
      int n = Math.min(len, rowLength - pos);
      System.arraycopy(row, pos, b, off, n);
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
      return rowLength - pos;
   }

   public boolean markSupported() {
      return false;
   }
}
