/*
 * Expands PackBits-compressed strips through a stream whose literal and repeat counters keep a run
 * going across read calls. Because of this, a run split between two reads continues where it
 * stopped.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoder for PackBits run-length compressed image data (Compression 32773)
 */
final class PackBitsDecoder extends ImageDecoder {

   PackBitsDecoder(TiffImage image) throws IOException {
      super(image);
   }

   InputStream decodeStrip(InputStream in, int width) {
      return new PackBitsInputStream(in);
   }

   /**
    * Expands PackBits data: a code n from 0 to 127 is followed by n+1 literal bytes,
    * a code n from -127 to -1 by one byte to repeat 1-n times, and -128 is skipped.
    */
   private static final class PackBitsInputStream extends InputStream {
      private final InputStream in;
      private int literal, repeat, value;

      PackBitsInputStream(InputStream in) {
         this.in = in;
      }

      public int read() throws IOException {
         // Loops so that a -128 code, which sets neither counter, is passed over and the next code
         // is read.
         while (literal == 0 && repeat == 0) {
            int code = in.read();
            if (code < 0)
               return -1;
            // Reinterprets the unsigned byte as signed: 0xFE becomes -2, so repeat is 1-(-2) = 3
            // copies.
            code = (byte) code;
            if (code >= 0) {
               literal = code + 1;
            }
            else if (code != -128) {
               value = in.read();
               if (value < 0)
                  return -1;
               repeat = 1 - code;
            }
         }
         if (literal > 0) {
            literal--;
            return in.read();
         }
         repeat--;
         return value;
      }

      public int read(byte[] b, int off, int len) throws IOException {
         int n = 0;
         while (n < len) {
            if (repeat > 0) {
               // Fills a pending repeat in bulk, capped by the space left in b.
               int r = Math.min(repeat, len - n);
               for (int i = 0; i < r; i++)
                  b[off + n + i] = (byte) value;
               repeat -= r;
               n += r;
            }
            else if (literal > 0) {
               int r = in.read(b, off + n, Math.min(literal, len - n));
               if (r < 0)
                  break;
               literal -= r;
               n += r;
            }
            else {
               // With no run pending, the single-byte read takes in the next code and returns its
               // first byte.
               int c = read();
               if (c < 0)
                  break;
               b[off + n++] = (byte) c;
            }
         }
         // Gives -1 only when nothing was copied for a nonzero len, as InputStream requires.
         return n == 0 && len > 0 ? -1 : n;
      }

      public void close() throws IOException {
         in.close();
      }
   }
}
