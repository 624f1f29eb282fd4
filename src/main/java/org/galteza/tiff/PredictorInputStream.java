package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteQueueInputStream;

/**
 * An InputStream which undoes the TIFF horizontal differencing predictor
 * (Predictor 2): each sample after the first pixel of a row is stored as the
 * difference from the same sample of the pixel before it.
 */
class PredictorInputStream extends ByteQueueInputStream {

   private final int samplesPerPixel;
   private final byte[] row;

   /**
    * Create a new PredictorInputStream
    * @param in the stream of differenced samples
    * @param columns the number of pixels in each row
    * @param bitsPerSample the number of bits in each sample, which must be 8
    * @param samplesPerPixel the number of samples in each pixel
    */
   PredictorInputStream(InputStream in, int columns, int bitsPerSample, int samplesPerPixel) {
      super(in, columns * samplesPerPixel);
      if (bitsPerSample != 8)
         throw new IllegalArgumentException("Predictor 2 needs 8 bits per sample, not " + bitsPerSample);
      this.samplesPerPixel = samplesPerPixel;
      this.row = new byte[columns * samplesPerPixel];
   }

   /**
    * Read and undo the differencing of the next row. A short last row is
    * decoded as far as it goes.
    */
   protected void fillQueue(int minCapacity) throws IOException {
      int n = 0;
      while (n < row.length) {
         int r = in.read(row, n, row.length - n);
         if (r < 0)
            break;
         n += r;
      }
      for (int i = samplesPerPixel; i < n; i++)
         row[i] += row[i - samplesPerPixel];
      push(row, 0, n);
   }
}
