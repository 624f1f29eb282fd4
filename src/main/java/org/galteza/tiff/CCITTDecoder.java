package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.CCITTInputStream;

/**
 * Decoder for CCITT fax compressed bilevel image data: modified Huffman RLE
 * (Compression 2), T.4 (Group 3, Compression 3) and T.6 (Group 4, Compression 4).
 */
final class CCITTDecoder extends ImageDecoder {

   private final boolean byteAligned, encodedEol, twoDimensional;

   /**
    * Create a new CCITTDecoder
    * @param byteAligned true if each row starts on a byte boundary (Compression 2)
    * @param encodedEol true if each EOL is followed by a bit telling whether the next
    * row is coded in one or two dimensions (T.4 two-dimensional coding)
    * @param twoDimensional true for pure two-dimensional coding (T.6)
    */
   CCITTDecoder(TiffImage image, boolean byteAligned, boolean encodedEol, boolean twoDimensional) throws IOException {
      super(image);
      if (bitsPerSample != 1 || samplesPerPixel != 1)
         throw new IOException("CCITT compression needs one bit per pixel");
      this.byteAligned = byteAligned;
      this.encodedEol = encodedEol;
      this.twoDimensional = twoDimensional;
   }

   boolean readsFillOrder() {
      return true;
   }

   /**
    * Decode a strip into rows of one bit per pixel in the sense of the image's
    * PhotometricInterpretation: with WhiteIsZero a 1 bit is black, with BlackIsZero
    * a 0 bit is black.
    */
   InputStream decodeStrip(InputStream in, int width) {
      boolean lsbFirst = image.getTagInt(Tag.FillOrder) == 2;
      boolean blackIsZero = image.getPhotoMetric() == 1;
      return new CCITTInputStream(in, width, twoDimensional, byteAligned, encodedEol, lsbFirst, !blackIsZero);
   }
}
