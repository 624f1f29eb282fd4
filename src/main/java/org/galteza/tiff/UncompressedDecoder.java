package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoder for uncompressed image data (Compression 1)
 */
final class UncompressedDecoder extends ImageDecoder {

   UncompressedDecoder(TiffImage image) throws IOException {
      super(image);
   }

   /**
    * The data is stored as it is, so the stream is returned unchanged
    */
   InputStream decodeStrip(InputStream in, int width) {
      return in;
   }
}
