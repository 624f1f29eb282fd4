package org.galteza.tiff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The base class of the decoders for each TIFF compression type. A subclass
 * decodes the data of one strip or tile in {@link #decodeStrip}; this class finds
 * the strips or tiles of the image, puts the decoded data together into rows of
 * samples, and deals with FillOrder, PlanarConfiguration, YCbCr subsampling and
 * the alpha channel.
 */
abstract class ImageDecoder {

   protected final TiffImage image;
   protected final int bitsPerSample;
   protected final int samplesPerPixel;

   private static final byte[] REVERSED = new byte[256];
   static {
      for (int i = 0; i < 256; i++)
         REVERSED[i] = (byte) (Integer.reverse(i) >>> 24);
   }

   /**
    * Create a new decoder for an image read from a TIFF file
    * @exception IOException if the image cannot be decoded
    */
   ImageDecoder(TiffImage image) throws IOException {
      if (image.tiff == null)
         throw new IOException("Image was not read from a TIFF file");
      this.image = image;
      this.bitsPerSample = image.getBitsPerComponent();
      this.samplesPerPixel = image.getNumComponents();
   }

   /**
    * Return a stream of the decoded data of one strip or tile.
    * @param in the data of the strip or tile, as stored in the file
    * @param width the width in pixels of the strip or tile, which for a strip is
    * the width of the image and for a tile is the TileWidth. It is not an index.
    */
   abstract InputStream decodeStrip(InputStream in, int width) throws IOException;

   /**
    * Return true if {@link #decodeStrip} honours the FillOrder itself, false if
    * the data must be bit-reversed before it is passed in when FillOrder is 2.
    */
   boolean readsFillOrder() {
      return false;
   }

   /**
    * Return true if YCbCr data decoded by this decoder is stored subsampled, as
    * the YCbCrSubSampling tag says; false if the decoder returns whole pixels.
    */
   boolean isSubsampled() {
      return true;
   }

   /**
    * Return the decoded samples of the whole image, row by row and pixel by pixel
    * (PlanarConfiguration 1), each row starting on a byte boundary.
    * @param convertYCbCr if true, subsampled YCbCr data is expanded to one Y, Cb and Cr
    * sample for each pixel, ready for conversion to RGB; if false it is returned as stored
    * @param includeAlpha if false, the extra (alpha) samples are removed
    */
   InputStream openStream(boolean convertYCbCr, boolean includeAlpha) throws IOException {
      final byte[] data = image.tiff.reader.getBytes();
      final int width = image.getWidth();
      final int height = image.getHeight();
      final int spp = samplesPerPixel;
      final int bps = bitsPerSample;
      if (width <= 0 || height <= 0)
         throw new IOException("Invalid image size " + width + "x" + height);
      final boolean planar = image.getTagInt(Tag.PlanarConfiguration) == 2 && spp > 1;

      int subH = 1, subV = 1;
      if (image.getPhotoMetric() == 6 && isSubsampled()) {
         int[] ss = image.getTagIntArray(Tag.YCbCrSubSampling);
         subH = ss != null && ss.length > 0 ? ss[0] : 2;
         subV = ss != null && ss.length > 1 ? ss[1] : 2;
      }
      final boolean subsampled = subH != 1 || subV != 1;
      if (subsampled && (bps != 8 || spp != 3 || planar || subH <= 0 || subV <= 0))
         throw new IOException("Unsupported YCbCr subsampling " + subH + "x" + subV);

      final boolean tiled = image.containsTag(Tag.TileOffsets);
      final int unitW, unitH;
      final int[] offsets, counts;
      if (tiled) {
         unitW = image.getTagInt(Tag.TileWidth);
         unitH = image.getTagInt(Tag.TileLength);
         offsets = image.getTagIntArray(Tag.TileOffsets);
         counts = image.getTagIntArray(Tag.TileByteCounts);
      }
      else {
         int rps = image.getTagInt(Tag.RowsPerStrip);
         unitW = width;
         unitH = rps <= 0 || rps > height ? height : rps;
         offsets = image.getTagIntArray(Tag.StripOffsets);
         counts = image.getTagIntArray(Tag.StripByteCounts);
      }
      if (offsets == null || unitW <= 0 || unitH <= 0)
         throw new IOException("Image has no strip or tile layout");

      final int across = (width + unitW - 1) / unitW;
      final int down = (height + unitH - 1) / unitH;
      final int planes = planar ? spp : 1;
      final int unitSpp = planar ? 1 : spp;
      final int unitRowBytes = (int) (((long) unitW * unitSpp * bps + 7) / 8);
      final int rowBytes = (int) (((long) width * unitSpp * bps + 7) / 8);
      final boolean reverse = image.getTagInt(Tag.FillOrder) == 2 && !readsFillOrder();
      ByteArrayOutputStream raw = subsampled && !convertYCbCr ? new ByteArrayOutputStream() : null;
      byte[][] planeData = new byte[planes][raw == null ? rowBytes * height : 0];

      for (int p = 0; p < planes; p++) {
         for (int ty = 0; ty < down; ty++) {
            for (int tx = 0; tx < across; tx++) {
               int index = (p * down + ty) * across + tx;
               if (index >= offsets.length)
                  throw new IOException("Missing strip or tile " + index);
               int rows = tiled ? unitH : Math.min(unitH, height - ty * unitH);
               int expected;
               if (subsampled)
                  expected = ((unitW + subH - 1) / subH) * ((rows + subV - 1) / subV) * (subH * subV + 2);
               else
                  expected = unitRowBytes * rows;

               int off = offsets[index];
               if (off < 0 || off > data.length)
                  throw new IOException("Strip or tile " + index + " lies outside the file");
               int len = counts != null && index < counts.length ? counts[index] : data.length - off;
               len = Math.max(0, Math.min(len, data.length - off));
               InputStream in;
               if (reverse) {
                  byte[] b = new byte[len];
                  for (int i = 0; i < len; i++)
                     b[i] = REVERSED[data[off + i] & 0xff];
                  in = new ByteArrayInputStream(b);
               }
               else {
                  in = new ByteArrayInputStream(data, off, len);
               }
               byte[] unit = readUpTo(decodeStrip(in, unitW), expected);

               if (raw != null) {
                  raw.write(unit, 0, unit.length);
                  continue;
               }
               if (subsampled)
                  unit = upsample(unit, unitW, rows, subH, subV);
               int copyRows = Math.min(rows, height - ty * unitH);
               int x0 = (int) (((long) tx * unitW * unitSpp * bps) / 8);
               int copyBytes = Math.min(unitRowBytes, rowBytes - x0);
               for (int r = 0; r < copyRows; r++)
                  System.arraycopy(unit, r * unitRowBytes, planeData[p], (ty * unitH + r) * rowBytes + x0, copyBytes);
            }
         }
      }
      if (raw != null)
         return new ByteArrayInputStream(raw.toByteArray());

      byte[] out = planar ? interleave(planeData, width, height, bps) : planeData[0];
      int extra = numExtraSamples();
      if (!includeAlpha && extra > 0 && extra < spp)
         out = removeSamples(out, width, height, spp, spp - extra, bps);
      return new ByteArrayInputStream(out);
   }

   /**
    * Return the number of extra (alpha) samples in each pixel
    */
   private int numExtraSamples() {
      if (!image.isTranslucent())
         return 0;
      int[] extra = image.getTagIntArray(Tag.ExtraSamples);
      return extra == null || extra.length == 0 ? 1 : extra.length;
   }

   /**
    * Read <code>len</code> bytes from a decoded stream. If the stream ends early
    * the rest of the array is left zero.
    */
   private static byte[] readUpTo(InputStream in, int len) throws IOException {
      byte[] b = new byte[len];
      int pos = 0;
      while (pos < len) {
         int n = in.read(b, pos, len - pos);
         if (n < 0)
            break;
         pos += n;
      }
      in.close();
      return b;
   }

   /**
    * Expand subsampled YCbCr data units (subH*subV luma samples, then Cb and Cr)
    * to a Y, Cb and Cr sample for each pixel
    */
   private static byte[] upsample(byte[] in, int width, int rows, int subH, int subV) {
      byte[] out = new byte[width * rows * 3];
      int blocksAcross = (width + subH - 1) / subH;
      int blocksDown = (rows + subV - 1) / subV;
      int pos = 0;
      for (int by = 0; by < blocksDown; by++) {
         for (int bx = 0; bx < blocksAcross; bx++) {
            int lumaPos = pos;
            byte cb = in[pos + subH * subV];
            byte cr = in[pos + subH * subV + 1];
            for (int v = 0; v < subV; v++) {
               for (int h = 0; h < subH; h++) {
                  int x = bx * subH + h;
                  int y = by * subV + v;
                  byte luma = in[lumaPos++];
                  if (x < width && y < rows) {
                     int o = (y * width + x) * 3;
                     out[o] = luma;
                     out[o + 1] = cb;
                     out[o + 2] = cr;
                  }
               }
            }
            pos += subH * subV + 2;
         }
      }
      return out;
   }

   /**
    * Interleave separate planes of samples (PlanarConfiguration 2) into pixels
    */
   private static byte[] interleave(byte[][] planes, int width, int height, int bps) {
      int spp = planes.length;
      int planeRowBytes = (width * bps + 7) / 8;
      int rowBytes = (width * spp * bps + 7) / 8;
      byte[] out = new byte[rowBytes * height];
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            for (int s = 0; s < spp; s++) {
               int v = getSample(planes[s], y * planeRowBytes * 8 + x * bps, bps);
               setSample(out, y * rowBytes * 8 + (x * spp + s) * bps, bps, v);
            }
         }
      }
      return out;
   }

   /**
    * Keep only the first <code>keep</code> samples of each pixel
    */
   private static byte[] removeSamples(byte[] in, int width, int height, int spp, int keep, int bps) {
      int inRowBytes = (width * spp * bps + 7) / 8;
      int outRowBytes = (width * keep * bps + 7) / 8;
      byte[] out = new byte[outRowBytes * height];
      if (bps == 8) {
         int o = 0;
         for (int y = 0; y < height; y++) {
            int i = y * inRowBytes;
            for (int x = 0; x < width; x++, i += spp, o += keep)
               System.arraycopy(in, i, out, o, keep);
         }
         return out;
      }
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            for (int s = 0; s < keep; s++) {
               int v = getSample(in, y * inRowBytes * 8 + (x * spp + s) * bps, bps);
               setSample(out, y * outRowBytes * 8 + (x * keep + s) * bps, bps, v);
            }
         }
      }
      return out;
   }

   private static int getSample(byte[] b, int bit, int bps) {
      int v = 0;
      for (int i = 0; i < bps; i++, bit++)
         v = (v << 1) | ((b[bit >> 3] >> (7 - (bit & 7))) & 1);
      return v;
   }

   private static void setSample(byte[] b, int bit, int bps, int v) {
      for (int i = bps - 1; i >= 0; i--, bit++) {
         if (((v >> i) & 1) != 0)
            b[bit >> 3] |= (byte) (0x80 >> (bit & 7));
      }
   }
}
