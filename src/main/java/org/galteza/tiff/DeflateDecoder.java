/*
 * Inflates each strip or tile and, when Predictor is 2, undoes horizontal differencing on the
 * inflated bytes; a Predictor above 2 is refused when the decoder is made.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Decoder for Deflate (zlib) compressed image data (Compression 8, and the
 * older code 32946), with the horizontal differencing Predictor 2
 */
final class DeflateDecoder extends ImageDecoder {

   private final boolean usePredictor;

   DeflateDecoder(TiffImage image) throws IOException {
      super(image);
      int predictor = image.getTagInt(Tag.Predictor);
      if (predictor > 2)
         throw new IOException("Unsupported Predictor " + predictor);
      if (predictor == 2 && bitsPerSample != 8)
         throw new IOException("Predictor 2 needs 8 bits per sample, not " + bitsPerSample);
      usePredictor = predictor == 2;
   }

   InputStream decodeStrip(InputStream in, int width) {
      in = new InflaterInputStream(in);
      // With PlanarConfiguration 2 each strip holds one plane, so the predictor steps one sample
      // per pixel rather than samplesPerPixel.
      if (usePredictor)
         in = new PredictorInputStream(in, width, bitsPerSample, image.getTagInt(Tag.PlanarConfiguration) == 2 ? 1 : samplesPerPixel);
      return in;
   }
}
