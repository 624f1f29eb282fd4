package org.galteza.tiff;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import org.galteza.util.CCITTOutputStream;
import org.galteza.util.RLEOutputStream;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * Represents a single image in a Tiff file.
 *
 * <p>When you have obtained a {@link TiffImage} object, you can interrogate it for Tag information
 * using the <code>getXXX</code> and <code>containsTag</code> methods or through the generic method
 * {@link #getTags}; and most importantly you can read the images themselves using
 * {@link #getImage getImage()} and decompressed image data using
 * {@link #getImageInputStream getImageInputStream()}.</p>
 *
 * <p>You can also create a new TIFF image from a {@link BufferedImage} using
 * {@link #TiffImage(BufferedImage)}, and set tags on it.</p>
 */
public class TiffImage {
   
   final Tiff tiff;
   private ImageDecoder decoder;
   private BufferedImage image;
   private Map tags;
   private int nextIFDOffset;
   
   private static String unscramble(char[] s) {
      for (int i = 0, len=s.length; i < len; i++)
         s[i] ^= ("\u000eMC\\d".charAt(i%5));
      return new String(s).intern();
   }
   private static char[] xorChars(String p0) {
      final char[] chars = p0.toCharArray();
      if (chars.length == 1)
         chars[0] ^= (((int) 100));
      return (chars);
   }
   
   static private String[] strings =
      { unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
        unscramble(xorChars("")),
    };

   /**
    * Create a new TIFF image from a BufferedImage
    */
   public TiffImage(BufferedImage image) {
      this.image = image;
      this.tiff = null;
      tags = new TreeMap();
      ColorModel colorModel = image.getColorModel();
      ColorSpace colorSpace = colorModel.getColorSpace();
      SampleModel sampleModel = image.getSampleModel();
      setTagInt(Tag.ImageWidth, image.getWidth());
      setTagInt(Tag.ImageLength, image.getHeight());
      if (colorModel instanceof IndexColorModel) {
         setTagInt(Tag.SamplesPerPixel, 1); // ignore alpha for this image type
         final int mapSize = Math.max(((IndexColorModel) colorModel).getMapSize(), 1 << colorModel.getPixelSize()); // 2**BitsPerSample entries
         setTagInt(Tag.PhotometricInterpretation, 3);
         int[] args = new int[mapSize*3];
         for (int i = 0; i < ((IndexColorModel) colorModel).getMapSize(); i++) {
            final int rgb = ((IndexColorModel) colorModel).getRGB(i);
            args[i] = ((rgb >> 16) & 0xff) * 257; // 0-255 to 0-65535
            args[mapSize+i] = ((rgb >> 8) & 0xff) * 257;
            args[mapSize+mapSize+i] = ((rgb) & 0xff) * 257;
         }
         setTagIntArray(Tag.ColorMap, args);
      }
      else {
         if (colorModel.hasAlpha()) {
            setTagInt(Tag.ExtraSamples, colorModel.isAlphaPremultiplied() ? 1 : 2); // associated or unassociated alpha
         }
         final int numComponents = colorSpace.getNumComponents();
         setTagInt(Tag.SamplesPerPixel, numComponents + (colorModel.hasAlpha() ? 1 : 0));
         setTagInt(Tag.PhotometricInterpretation, (numComponents==1 ? 1 : (numComponents==3 ? 2 : 5)));
      }
      int[] bits = new int[getTagInt(Tag.SamplesPerPixel)];
      for (int i = 0; i < bits.length; i++) {
         bits[i] = colorModel.getPixelSize() / bits.length; // assume all components are of the same size
      }
      setTagIntArray(Tag.BitsPerSample, bits);
   }

   /**
    * Write the IFD followed by the image data to <code>out</code>
    */
   void write(boolean data, boolean reducedResolution, TiffOutputStream out) throws IOException {
      ColorModel colorModel = image.getColorModel();
      ColorSpace colorSpace = colorModel.getColorSpace();
      SampleModel sampleModel = image.getSampleModel();
      if (reducedResolution)
         setTagInt(Tag.NewSubFileType, 1);
      int numComponents = colorModel.getNumComponents();
      boolean isTransparent = getTagInt(Tag.ExtraSamples)==1;
      int width = getWidth();
      int height = getHeight();
 
      // Choose compression
      int compressionType = getCompressionType();
      if (compressionType==32773 && getTagInt(Tag.BitsPerSample)==1) {
         compressionType=4;
      }
      if (compressionType==0) {
         if (colorModel instanceof IndexColorModel && ((IndexColorModel) colorModel).getMapSize()==2 && colorModel.getPixelSize()==1) {
            compressionType = 4;
         }
         else {
            compressionType = 1;
         }
      }

      SeekableByteArrayOutputStream imageData = new SeekableByteArrayOutputStream();
      OutputStream imageOut;
      if (compressionType==4 && (!(colorModel instanceof IndexColorModel) || ((IndexColorModel) colorModel).getMapSize() != 2 || colorModel.getPixelSize() != 1)) {
         // Convert to monochrome if input not already monochrome index model
         setTagInt(Tag.SamplesPerPixel, 1); // ignore alpha for this image type
         setTagInt(Tag.BitsPerSample, 1);
         setTagInt(Tag.PhotometricInterpretation, 0);
         imageOut = new CCITTOutputStream(imageData, width, false);
         for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x+= 8) {
               int b = 0;
               for (int i = 7; i>=0; i--) {
                  if (x + (7-i) >= width) continue; // padding bits past the end of the row
                  final int rgb = image.getRGB(x + (7-i), y);
                  if (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff) < 384)
                     b |= (1<<i);
               }
               imageOut.write(b);
            }
         }
      }
      else {
         // Compress image data and write it
         if (compressionType==8) // Deflate
            imageOut = new BufferedOutputStream(new DeflaterOutputStream(imageData));
         else if (compressionType==32773) // PackBits
            imageOut = new RLEOutputStream(imageData, (width * getTagInt(Tag.SamplesPerPixel) * getTagInt(Tag.BitsPerSample) + 7) / 8); // row length in bytes
         else if (compressionType==4) { // CCITT
            imageOut = new CCITTOutputStream(imageData, width, ((IndexColorModel) colorModel).getRed(0) < ((IndexColorModel) colorModel).getRed(1)); // invert when 0 is black
            setTagInt(Tag.PhotometricInterpretation, 0);
         }
         else if (compressionType==1) // None
            imageOut = imageData;
         else
            throw new IOException(strings[15] + Tag.compressionName(compressionType) + "");
         DataBuffer buffer = image.getRaster().getDataBuffer();
         if (buffer.getDataType() == DataBuffer.TYPE_BYTE && sampleModel.getNumBands() == 1) {
            final byte[][] bank = ((DataBufferByte) buffer).getBankData();
            for (int i = 0; i < bank.length; i++) {
               imageOut.write(bank[i]);
            }
         }
         else if (buffer.getDataType() == DataBuffer.TYPE_USHORT) {
            final short[][] bank = ((DataBufferUShort) buffer).getBankData();
            for (int i = 0; i < bank.length; i++) {
               for (int j = 0; j < bank[i].length; j++) {
                  imageOut.write((bank[i][j] >> 8) & 0xff);
                  imageOut.write(bank[i][j] & 0xff);
               }
            }
         }
         else if (buffer.getDataType() == DataBuffer.TYPE_INT || buffer.getDataType() == DataBuffer.TYPE_BYTE) {
            // Samples in the order of the color model (R,G,B then alpha), whatever order the bank holds them in
            final Raster raster = image.getRaster();
            final int[] row = new int[width * sampleModel.getNumBands()];
            for (int y = 0; y < height; y++) {
               raster.getPixels(0, y, width, 1, row);
               for (int j = 0; j < row.length; j++)
                  imageOut.write(row[j]);
            }
         }
      }
      setTagInt(Tag.Compression, compressionType);
      imageOut.close();

      if (getPhotoMetric() != 3) {
         removeTag(Tag.ColorMap);
      }
      setTagIntArray(Tag.RowsPerStrip, new int[] { height });
      setTagIntArray(Tag.StripByteCounts, new int[] { imageData.size() });
      int[] stripOffsets = new int[1];
      setTagIntArray(Tag.StripOffsets, stripOffsets);
      SeekableByteArrayOutputStream stripOut = new SeekableByteArrayOutputStream();
      writeIFD(new TiffOutputStream(stripOut), 0, tags);
      stripOffsets[0] = out.position() + stripOut.size();
      writeIFD(out, data ? imageData.size() : 0, tags);
      imageData.writeTo(out);
      while ((out.position() & 0x3) != 0) out.write(0);
   }
   
   private static void writeIFD(TiffOutputStream out, int trailerLength, Map tags) throws IOException {
      int pos = out.position();
      out.writeShort(tags.size());
      
      int trailerOffset = ((out.position() + tags.size() * 12 + 4 + 3) & ~0x3);
      SeekableByteArrayOutputStream trailer = new SeekableByteArrayOutputStream();
      SeekableByteArrayOutputStream tmpOut = new SeekableByteArrayOutputStream();
      for (Iterator i = tags.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = (Map.Entry) i.next();
         Tag tag = (Tag) entry.getKey();
         int type = tag.getDataType();
         tmpOut.reset();
         final TiffOutputStream tiffOut = new TiffOutputStream(tmpOut);
         int count;
         // Write the data for this entry (really only important for when it's over four bytes)
         if (type == 2) {
            String s = (String) entry.getValue();
            tiffOut.writeAscii(s);
            count = s.length()+1;
         }
         else if (type == 5) {
            final Rational[] r = (Rational[]) entry.getValue();
            for (int j = 0, len=(count=r.length); j < len; j++)
               tiffOut.writeRational(r[j].numerator, r[j].denominator);
         }
         else {
            int[] args;
            try {
               args = (int[]) entry.getValue();
            }
            catch (ClassCastException e) {
               final byte[] b = (byte[]) entry.getValue(); // byte array valued tags
               args = new int[b.length];
               for (int j = 0; j < b.length; j++) 
                  args[j] = b[j] & 0xff;
            }
            for (int j = 0, len=(count=args.length); j < len;j++) {
               if (type==1) {
                  tiffOut.writeByte(args[j]);
               }
               else if (type==3) {
                  tiffOut.writeShort(args[j]);
               }
               else if (type==4) {
                  tiffOut.writeInt(args[j]);
               }
               else if (type==7) {
                  tiffOut.writeByte(args[j]);
               }
            }
         }
         // Now write the basic entry info (code, type, count, data)
         out.writeShort(tag.getTagCode());
         out.writeShort(type);
         out.writeInt(count);
         if (tmpOut.size() < 5) {
            // Data can go directly after the entry
            while (tmpOut.size() != 4) tmpOut.write(0);
            tmpOut.writeTo(out);
         }
         else {
            // Data needs to go in the trailer
            out.writeInt(trailerOffset + trailer.size());
            tmpOut.writeTo(trailer);
            while ((trailer.tell() & 0x3) != 0) trailer.write(0);
         }
      }
      // Offset of the next IFD, which follows the aligned trailer and the trailing data
      out.writeInt(trailerLength==0 ? 0 : ((((out.position() + 4 + trailer.size() + 3) & ~0x3) + trailerLength + 3) & ~0x3));
      while (((out.position() - pos) & 0x3) != 0) out.write(0);
      trailer.writeTo(out);
   }
   
   /**
    * Create a TiffImage instance from a "real" TIFF
    */
   TiffImage(Tiff tiff, int offset) {
      this.tiff = tiff;
      tiff.reader.setPosition(offset);
      final int numentries = tiff.reader.readUnsignedShort();
      nextIFDOffset = tiff.reader.intAt(offset + 2 + (numentries * 12));
      tags = new TreeMap();
      for (int j = 0; j < numentries; j++) {
         final int tagCode = tiff.reader.readUnsignedShort();
         int type = tiff.reader.readUnsignedShort();
         final int count = tiff.reader.readInt();
         Tag tag = Tag.lookup(tagCode, type);
         if (tag == Tag.XMPMetaData || tag == Tag.Photoshop) {
            type = 7;
         }            
         final int basePos = tiff.reader.getPosition();
         try {
            if (count < 0 || count > tiff.reader.getBytes().length)
               throw new IllegalArgumentException("Tag count " + count + " exceeds file length");
            if (type == 2) {
               int pos = basePos;
               if (count > 4) {
                  pos = tiff.reader.readInt();
               }
               char[] c = new char[count-1]; // A tiff string is always null terminated
               for (int i = 0; i < count-1; i++) {
                  c[i] = (char) tiff.reader.byteAt(pos+i);
               }
               putTag(tag, new String(c));
               if (count <= 4) tiff.reader.setPosition(basePos+4);
            }
            else if (type == 7) {
               byte[] bytes = new byte[count];
               if (count > 4) {
                  int pos = tiff.reader.readInt();
                  tiff.reader.setPosition(pos);
               }
               byte[] b = tiff.reader.readBytes(count);
               System.arraycopy(b, 0, bytes, 0, bytes.length);
               putTag(tag, bytes);
               tiff.reader.setPosition(basePos+4);
            }
            else {
               if ((count > 4 && (type == 1 || type == 6 || type == 5)) ||
                   (count > 2 && (type == 8 || type == 3)) ||
                   (count > 1 && type != 1 && type != 6 && type != 5 && type != 8 && type != 3) ||
                   type == 12 || type == 10 || type == 5) {
                  int offset2 = tiff.reader.readInt();
                  tiff.reader.setPosition(offset2);
               }
               if (type == 5 || type == 10 || type == 11 || type == 12) {
                  double[] r = new double[count];
                  for (int i = 0; i < count; i++) {
                     if (type==5) {
                        r[i] = tiff.reader.readRational();
                     }
                     else if (type==10) {
                        r[i] = tiff.reader.readSignedRational();
                     }
                     else if (type==11) {
                        r[i] = tiff.reader.readFloat();
                     }
                     else if (type==12) {
                        r[i] = tiff.reader.readDouble();
                     }
                  }
                  putTag(tag, r);
               }
               else {
                  int[] args = new int[count];
                  for (int i = 0; i < count; i++) {
                     if (type==1) {
                        args[i] = tiff.reader.readUnsignedByte();
                     }
                     else if (type==3) {
                        args[i] = tiff.reader.readUnsignedShort();
                     }
                     else if (type==4) {
                        args[i] = tiff.reader.readInt();
                     }
                     else if (type==6) {
                        args[i] = tiff.reader.readByte();
                     }
                     else if (type==8) {
                        args[i] = tiff.reader.readShort();
                     }
                     else if (type==9) {
                        args[i] = tiff.reader.readInt();
                     }
                  }
                  putTag(tag, args);
               }
               tiff.reader.setPosition(basePos+4);
            }
         }
         catch (Exception e) {
            e.printStackTrace();
            System.err.println(strings[8] + tag);
            tiff.reader.setPosition(basePos+4); // skip it and continue
         }
      }
   }
   
   int getNextIFDOffset() {
      return nextIFDOffset;
   }

   /**
    * Return the {@link Tag Tags} in this image.
    *
    * @see #toString
    * @see Tag
    * @return an Iterator containing Tag objects
    */
   public Iterator getTags() {
      return tags.keySet().iterator();
   }
   
   /**
    * Returns a string representation of this TiffImage - useful for debugging purposes
    */
   public String toString() {
      String s = "";
      for (Iterator i = tags.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = (Map.Entry) i.next();
         final Tag tag = (Tag) entry.getKey();
         final int type = tag.getDataType();
         Object value = entry.getValue();
         if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            if (len == 0)
               value = strings[19];
            else if (len == 1)
               value = Array.get(value, 0);
            else {
               String val = "";
               for (int j = 0, ulen=(Math.min(len, 4)); j < ulen; j++)
                  val += Array.get(value, j) + "";
               if (len <= 4)
                  val = val.substring(0, val.length()-1);
               else {
                  val += strings[18];  
               	  if (len > 6) val += Array.get(value, len-2) + "" + Array.get(value, len-1);
               }
               value = "" + val + "";  
            }
         }
         else if (value instanceof String)
            value = "" + value + "";
         if (tag == Tag.Compression)
            value = Tag.compressionName(getTagInt(tag));
         else if (tag == Tag.PhotometricInterpretation)
            value = Tag.photometricName(getTagInt(tag));
         s += tag+""+value+"\t";  
      }
      return "" + s.substring(0, s.length()-1) + "";  
   }

   /**
    * Remove this tag from the image
    */
   public void removeTag(Tag tag) {
      tags.remove(tag);
   }

   /**
    * Return true if this image contains contains the specified {@link Tag}
    */
   public boolean containsTag(Tag tag) {
      return tags.containsKey(tag);
   }

   /**
    * Return the value of an integer tag, or 0 if the tag is not found.
    */
   public int getTagInt(Tag tag) {
      final int[] args = (int[]) tags.get(tag);
      return args==null || args.length == 0 ? 0 : args[0];
   } 

   /**
    * Return the value of a rational tag, or 0 if the tag is not found.
    */
   public double getTagDouble(Tag tag) {
      final double[] r = getTagDoubleArray(tag);
      return r==null || r.length == 0 ? 0 : r[0];
   } 

   /**
    * Return the string value of a tag, or null if not found
    */
   public String getTagString(Tag tag) {
      return (String) tags.get(tag);
   } 

   /**
    * Return the byte array value of a tag, or null if not found
    */
   public byte[] getTagByteArray(Tag tag) {
      final Object val = tags.get(tag);
      if (val instanceof int[]) { // stored in the file as BYTE, such as ClipPath
         final int[] args = (int[]) val;
         byte[] b = new byte[args.length];
         for (int i = 0; i < args.length; i++)
            b[i] = (byte) args[i];
         return b;
      }
      return (byte[]) val;
   } 

   /**
    * Return the integer array value of a tag, or null if not found
    */
   public int[] getTagIntArray(Tag tag) {
      return (int[]) tags.get(tag);
   } 

   /**
    * Get double array of a tag, or null if not found
    */
   public double[] getTagDoubleArray(Tag tag) {
      final Object val = tags.get(tag);
      if (val instanceof Rational[]) { // set by setTagRational
         final Rational[] r = (Rational[]) val;
         double[] d = new double[r.length];
         for (int i = 0; i < r.length; i++)
            d[i] = r[i].numerator / (double) r[i].denominator;
         return d;
      }
      if (val instanceof int[]) { // stored in the file as an integer type
         final int[] args = (int[]) val;
         double[] d = new double[args.length];
         for (int i = 0; i < args.length; i++)
            d[i] = args[i];
         return d;
      }
      return (double[]) val;
   } 
   
   /**
    * Set a tag to an integer value.
    * @exception ClassCastException if the tag is not the right type
    */
   public void setTagInt(Tag tag, int val) {
      setTagIntArray(tag, new int[] { val });
   }
   
   /**
    * Set a tag to an integer array.
    * @exception ClassCastException if the tag is not the right type
    */
   public void setTagIntArray(Tag tag, int[] val) {
      if (tag.getDataType()==2 || tag.getDataType()==5)
         throw new ClassCastException();
      putTag(tag, val);
   }

   /**
    * Set a tag to a byte array.
    * @exception ClassCastException if the tag is not the right type
    */
   public void setTagByteArray(Tag tag, byte[] val) {
      if (tag.getDataType()!=1)
         throw new ClassCastException();
      putTag(tag, val);
   }

   /**
    * Set a tag to a rational value
    * @exception ClassCastException if the tag is not the right type
    */
   public void setTagRational(Tag tag, int numerator, int denominator) {
      if (tag.getDataType()!=5)
         throw new ClassCastException();
      putTag(tag, new Rational[] { new Rational(numerator, denominator) });
   }

   /**
    * Set a tag to a string value
    * @exception ClassCastException if the tag is not the right type
    */
   public void setTagString(Tag tag, String s) {
      if (tag.getDataType()!=2)
         throw new ClassCastException();
      putTag(tag, s);
   }

   private void putTag(Tag tag, Object val) {
      tags.put(tag, val);
   } 

   /**
    * Convenience method to set X/Y resolution.
    */
   public void setResolution(int x, int y) {
      setTagRational(Tag.XResolution, x, 1);
      setTagRational(Tag.YResolution, y, 1);
   }

   /**
    * Return the compression type for this image, as defined by the
    * {@link Tag#Compression Compression Tag}. Most compressed image data can be
    * read by {@link #getImage} and returned as an AWT BufferedImage.
    */
   public int getCompressionType() {
      return getTagInt(Tag.Compression);
   }

   /**
    * Return the horizontal resolution of the image in dpi, or 0 if
    * not defined.
    */
   public double getXResolution() {
      return getTagDouble(Tag.XResolution) * (getTagInt(Tag.ResolutionUnit) == 3 ? 2.54 : 1);
   }
   
   /**
    * Return the vertical resolution of the image in dpi, or 0 if
    * not defined.
    */
   public double getYResolution() {
      return getTagDouble(Tag.YResolution) * (getTagInt(Tag.ResolutionUnit) == 3 ? 2.54: 1);
   }
   
   /**
    * Return the width of the image in pixels
    */
   public int getWidth() {
      return getTagInt(Tag.ImageWidth);
   }

   /**
    * Return the height of the image in pixels
    */
   public int getHeight() {
      return getTagInt(Tag.ImageLength);
   }

   /**
    * Return the number of sample components stored per pixel, as defined
    * by the {@link Tag#SamplesPerPixel Samples Per Pixel Tag}
    */
   public int getNumComponents() {
      final int ncomp = getTagInt(Tag.SamplesPerPixel);
      return ncomp == 0 ? 1 : ncomp;
   }

   /**
    * Return the number of bits stored per sample component, as defined by
    * the {@link Tag#BitsPerSample Bits per Sample Tag}
    */
   public int getBitsPerComponent() {
      final int bpc = getTagInt(Tag.BitsPerSample);
      return bpc == 0 ? 1 : bpc;
   }

   /**
    * Return the value of the {@link Tag#PhotometricInterpretation Photometric Interpretation Tag}.
    */
   public int getPhotoMetric() {
      return getTagInt(Tag.PhotometricInterpretation);
   }

   /**
    * Return true if the image is translucent, either because it has the
    * {@link Tag#ExtraSamples Extra Samples Tag} or because it is four-component RGB.
    */
   public boolean isTranslucent() {
      return containsTag(Tag.ExtraSamples) ||
             getNumComponents() == 4 && getPhotoMetric()==2;
   }

   /**
    * Get the index color model array, as defined by the
    * {@link Tag#ColorMap Color Map Tag}, expanded to a byte array of RGB values.
    */
   public byte[] getColorMap() {
      final int[] args = getTagIntArray(Tag.ColorMap);
      if (args == null || args.length == 0)
         return null;
      byte[] b = new byte[args.length];
      final int len = b.length / 3;
      for (int i = 0; i < b.length; i++) {
         b[i * 3 % b.length + i / len] = (byte) (args[i] >> 8);
      }
      return b;
   }

   /**
    * Get the embedded XMP metadata, as defined by the
    * {@link Tag#XMPMetaData XMP Tag}.
    */
   public byte[] getXMPMetaData() {
      return containsTag(Tag.XMPMetaData) ? getTagByteArray(Tag.XMPMetaData) : null;
   }

   /**
    * Get the decoded path data, as defined by the
    * {@link Tag#ClipPath ClipPath Tag} or the {@link Tag#Photoshop Photoshop Tag}.
    */
   public String getClipPath() {
      final byte[] clipPath = getTagByteArray(Tag.ClipPath);
      if (clipPath != null) {
         return parseClipPath(clipPath);
      }
      final byte[] photoshop = getTagByteArray(Tag.Photoshop);
      if (photoshop != null) {
         return parsePhotoshopClipPath(photoshop);
      }
      return null;
   }

   /**
    * Returns the embedded ICC color profile as an AWT ICC_ColorSpace, or null if no
    * embedded profile or it cannot be read.
    */
   public ICC_ColorSpace getColorSpace() {
      if (containsTag(Tag.ICCProfile)) {
         final byte[] d = getTagByteArray(Tag.ICCProfile);
         try {
            ICC_Profile pro = ICC_Profile.getInstance(d);
            return new ICC_ColorSpace(pro);
         }
         catch (Throwable e) {
            e.printStackTrace();
         }
      }
      return null;
   }

   /**
    * Return true if this is a JFIF image
    */
   public boolean isJFIF() {
      return getTagInt(Tag.JPEGInterchangeFormat) != 0 &&
             (getTagInt(Tag.Compression) == 6 || getTagInt(Tag.Compression) == 7) &&
             getTagIntArray(Tag.StripOffsets).length==1;
   }

   /**
    * Write the decompressed pixel samples for this image to <code>out</code>.
    * Nothing is written unless at least one of the flags is true.
    *
    * @param out the stream to write the samples to
    * @param convertYCbCr if true, YCbCr images will be converted to RGB.
    * @param includeAlpha if true, the alpha channel is included in the pixel data
    */
   public void writeSamplesTo(OutputStream out, boolean convertYCbCr, boolean includeAlpha) throws IOException {
      if (convertYCbCr || includeAlpha) {
         InputStream in;
         if (convertYCbCr)
            in = getYCbCrToRGBImageInputStream(includeAlpha);
         else
            in = getImageInputStream(convertYCbCr, includeAlpha);
         int p = 0;
         byte[] buf = new byte[8192];
         int j;
         while ((j = in.read(buf)) >= 0) {
            out.write(buf, 0, j);
            p += j;
         }
         in.close();
      }
   }

   /**
    * Write the stored data of this image, as returned by
    * {@link #getUncompressedImageInputStream}, to <code>out</code>.
    */
   public void writeUncompressedSamplesTo(OutputStream out) throws IOException {
      byte[] buf = new byte[8192];
      InputStream in = getUncompressedImageInputStream();
      int j;
      while ((j = in.read(buf)) >= 0)
         out.write(buf, 0, j);
   }

   /**
    * Return an InputStream of the decoded samples of this image.
    *
    * @param convertYCbCr if true, YCbCr images are converted to RGB
    * @param includeAlpha if true, the alpha channel is included
    * @exception IOException if this image type cannot be decoded
    */
   public InputStream getImageInputStream(boolean convertYCbCr, boolean includeAlpha) throws IOException {
      return getDecoder().openStream(convertYCbCr, includeAlpha);
   }

   /**
    * Return an InputStream for the data as stored in the file: the embedded
    * JPEG stream for JFIF images, otherwise the bytes of the single strip.
    * @exception IOException if the image does not consist of a single strip
    */
   public InputStream getUncompressedImageInputStream() throws IOException {
      if (isJFIF()) {
         int offset = getTagInt(Tag.JPEGInterchangeFormat);
         int len = getTagInt(Tag.JPEGInterchangeFormatLength);
         if (len == 0) {
            int stripOffset = getTagInt(Tag.StripOffsets);
            len = getTagInt(Tag.StripByteCounts) - (offset - stripOffset);
         }
         return new ByteArrayInputStream(tiff.reader.getBytes(), offset, len);
      }
      else {
         final int[] offsets = getTagIntArray(Tag.StripOffsets);
         final int[] sizes = getTagIntArray(Tag.StripByteCounts);
         if (offsets == null || offsets.length != 1)
            throw new IOException(strings[7]);
         return new ByteArrayInputStream(tiff.reader.getBytes(), offsets[0], sizes[0]);
      }
   }

   // Create the decoder for this image's compression type on first use
   private ImageDecoder getDecoder() throws IOException {
      if (decoder == null) {
         int[] argv = getTagIntArray(Tag.BitsPerSample);
         int bps = argv == null ? 1 : argv[0];
         for (int i = 1; argv!=null && i < argv.length; i++) 
            if (argv[i] != bps)
               throw new IOException(strings[13]);
         if (bps != 1 && bps != 2 && bps != 4 && bps != 8)
            throw new IOException(strings[14] + bps + strings[16]);
         int compression = getTagInt(Tag.Compression); 
         switch(compression) {
            case 1: decoder = new UncompressedDecoder(this); break;
            case 2: decoder = new CCITTDecoder(this, true, false, false); break;
            case 3:
               if ((getTagInt(Tag.T4Options) & 0x02) != 0)
                  throw new IOException(strings[11]);
               decoder = new CCITTDecoder(this, false, (getTagInt(Tag.T4Options) & 0x01) != 0, false); break;
			   case 4: if ((getTagInt(Tag.T6Options) & 0x02) != 0)
                  throw new IOException(strings[17]);
			      decoder = new CCITTDecoder(this, false, true, true); break;
            case 5: decoder = new TiffLzwDecoder(this); break;
            case 6: if (isJFIF())
                       decoder = new JPEGDecoder(this);
                    else
				            throw new IOException(strings[12]);
				        break;
            case 7: decoder = new JPEGDecoder(this); break;
            case 0x8:
            case 0x80b2: decoder = new DeflateDecoder(this); break;
            case 0x8005: decoder = new PackBitsDecoder(this); break;
            default: throw new IOException(strings[15] + Tag.compressionName(compression) + "");
         }
      }
      return decoder;
   }

   /**
    * Return the image as an AWT BufferedImage
    *
    * @param includeAlpha if true and the image is translucent, the returned
    * image includes the alpha channel
    */
   public BufferedImage getImage(boolean includeAlpha) throws IOException {
      if (getBitsPerComponent()!=1 && getBitsPerComponent()!=8)
         System.out.println(strings[21]); 
      includeAlpha &= isTranslucent();

      // Construct an AWT image
      int numcomponents = getNumComponents();
      int bitspercomponent = getBitsPerComponent();
      int width = getWidth();
      int height = getHeight();
      int photoMetric = getPhotoMetric();
      if (!includeAlpha && isTranslucent() && numcomponents > 1)
         numcomponents--; // the decoder leaves the alpha samples out
      int numreadcomponents = numcomponents - (includeAlpha ? 1 : 0);
      int datasize = (width * numcomponents * bitspercomponent + 7) / 8;
      ColorSpace colorSpace = getColorSpace();
      byte[] colorMap = getColorMap();

      ByteArrayOutputStream bfo = new ByteArrayOutputStream(datasize * height);
      writeSamplesTo(bfo, true, includeAlpha);

      byte[] data = bfo.toByteArray();
      if (photoMetric == 0) {
         // WhiteIsZero: invert the samples
         for (int i = 0; i < data.length; i++) 
            data[i] = (byte)~data[i];
       	photoMetric = 1; // and handle it as BlackIsZero below
      }
      if (includeAlpha && colorMap != null) {
         byte[] ndata = new byte[(width*height) * 4];
         for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
               int a = data[((y*width)+x)*2] & 0xff;
               ndata[((y*width)+x)*4] = colorMap[a*3];
               ndata[((y*width)+x)*4+1] = colorMap[a*3+1];
               ndata[((y*width)+x)*4+2] = colorMap[a*3+2];
               ndata[((y*width)+x)*4+3] = data[((y*width)+x)*2+1];
            }
         }
         colorMap = null;
         photoMetric = 2;
         numreadcomponents = 3;
         numcomponents = 4;
         datasize = numcomponents * width;
         data = ndata;
      }
      // Pick a default color space when no ICC profile is embedded
      if (colorSpace==null) {
         if (numreadcomponents == 1)
            colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
         else if (numreadcomponents == 3) {
            colorSpace = Color.red.getColorSpace(); // YCbCr samples were converted to RGB above
         }
         else if (numreadcomponents == 4) {
            colorSpace = CMYKColorSpace2.getInstance();
         }
      }
      if (colorSpace == null)
         throw new IOException(strings[22] + numreadcomponents + strings[20]); 
      int[] bits = new int[numcomponents];
      for (int i = 0; i < bits.length; i++) {
         bits[i] = bitspercomponent;
      }
      ColorModel colorModel;
      if (bitspercomponent == 1) {
         byte[] color = new byte[] { (byte) 0, (byte) 255 };
         colorModel = new IndexColorModel(1, 2, color, color, color);
      }
      else if (colorMap != null) {
         colorModel = new IndexColorModel(8, colorMap.length/3, colorMap, 0, false);
      }
      else {
         int trans = includeAlpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE;
         int sample = includeAlpha ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_BYTE;
         colorModel = new ComponentColorModel(colorSpace, bits, includeAlpha, false, trans, sample);
      }
      SampleModel sampleModel;
      if (colorModel instanceof IndexColorModel) {
         sampleModel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, bitspercomponent, datasize, 0);
      }
      else {
         for (int i = 0; i < bits.length; i++) {
            bits[i] = i;
         }
         sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, numcomponents, datasize, bits);
      }
      WritableRaster raster = Raster.createWritableRaster(sampleModel, new DataBufferByte(data, data.length), null);
      return new BufferedImage(colorModel, raster, false, new Hashtable());
   }

   /**
    * Return an InputStream for the decompressed images. This is equivalent to
    * <code>getImageInputStream(true, includeAlpha)</code>, with the additional step that it
    * converts YCbCr data to RGB.
    */
   public InputStream getYCbCrToRGBImageInputStream(boolean includeAlpha) throws IOException {
       if (getPhotoMetric() == 6) {
        // YCbCr
        double[] k;
        if (containsTag(Tag.YCbCrCoefficients))
           k = getTagDoubleArray(Tag.YCbCrCoefficients);
        else
           k = new double[] { 0.299d, 0.587d, 0.114d };
        return new YCbCrConverter(getImageInputStream(true, includeAlpha), includeAlpha, k);
     }    
     return getImageInputStream(true, includeAlpha);
   }
   
   private static class CMYKColorSpace2 extends ColorSpace {
      static final CMYKColorSpace2 INSTANCE = new CMYKColorSpace2();
      
	   // For calibrated RGB
      private static final double[] xyzAdaptMatrix = {0.984494, -0.006002, 0.000000, -0.054637, 1.004788, 0.000000, 0.067667, 0.001210, 1.319622};
      private static final double[] xyzAdaptInverse = {1.016089, 0.006069, 0.000000, 0.055260, 0.995564, 0.000000, -0.052154, -0.001224, 0.757788};

      private static final double[] rgbToXyzMatrix = {0.412424, 0.212656, 0.0193324, 0.357579, 0.715158, 0.119193, 0.180464, 0.0721856, 0.950444};
      private static final double[] xyzToRgbMatrix = {3.240710, -0.969258, 0.0556352, -1.537260, 1.875990, -0.203996, -0.498571, 0.0415557, 1.057070};

      
      public static CMYKColorSpace2 getInstance() {
         return INSTANCE;
      }

      private CMYKColorSpace2() {
         super(9, 4);
      }

      public float[] toRGB(float[] v) {
         float C = v[0]+v[3]; if (C>1) C=1;
         float M = v[1]+v[3]; if (M>1) M=1;
         float Y = v[2]+v[3]; if (Y>1) Y=1;
         float w = (1-C) * (1-M) * (1-Y);
         float r = C * (1-M) * (1-Y);
         float g = (1-C) * M * (1-Y);
         float b = (1-C) * (1-M) * Y;
         float c = (1-C) * M * Y;
         float m = C * (1-M) * Y;
         float y = C * M * (1-Y);
         float red = (float) (Math.max(0.0, Math.min(1.0, w + .9137*g + .9961*b + .9882*c)));
         float green = (float) (Math.max(0.0, Math.min(1.0, w + .6196*r + b + .5176*m)));
         float blue = (float) (Math.max(0.0, Math.min(1.0, w + .7804*r + .5412*g + .0667*c + .2118*m + .4863*y)));
         return new float[] { red, green, blue };
      }

      public float[] fromRGB(float[] v) {
         float[] ret = new float[4];
         ret[3] = v[0] > v[2] ? (1 - Math.max(v[0], v[1])) : (1 - Math.max(v[2], v[1]));

         // Conversion when k is 1, causes a / by 0
         if (ret[3] == 1) {
            ret[0] = 0;
            ret[1] = 0;
            ret[2] = 0;
         } else {
            // Normal computation.
            ret[0] = (1f - v[0] - ret[3]) / (1f - ret[3]);
            ret[1] = (1f - v[1] - ret[3]) / (1f - ret[3]);
            ret[2] = (1f - v[2] - ret[3]) / (1f - ret[3]);
         }

         // Bounds checking.
         if (ret[0] < 0) ret[0] = 0;
         else if (ret[0] > 1) ret[0] = 1;
         if (ret[1] < 0) ret[1] = 0;
         else if (ret[1] > 1) ret[1] = 1;
         if (ret[2] < 0) ret[2] = 0;
         else if (ret[2] > 1) ret[2] = 1;
         if (ret[3] < 0) ret[3] = 0;
         else if (ret[3] > 1) ret[3] = 1;
         return ret;
      }

      private static float[] multiplyMatrix(float[] xyz, double[] m) {
         float[] n = new float[3];
         double x = xyz[0]*m[0] + xyz[1]*m[3] + xyz[2]*m[6];
         double y = xyz[0]*m[1] + xyz[1]*m[4] + xyz[2]*m[7];
         double z = xyz[0]*m[2] + xyz[1]*m[5] + xyz[2]*m[8];
         return new float[] { (float) x, (float) y, (float) z };
      }

      private static float[] xyzToRgb(float[] xyz) {
         float[] X = multiplyMatrix(xyz, xyzAdaptMatrix);
         float[] ret = multiplyMatrix(X, xyzToRgbMatrix);
         for (int i = 0; i < 3; i++) {
            ret[i] = (float) (ret[i] > 0.0031308 ? ((1.055 * Math.pow(ret[i], 1/2.4)) - 0.055) : (12.92 * ret[i]));
            if (ret[i] < 0) ret[i] = 0;
            else if (ret[i] > 1) ret[i] = 1;
         }
         return ret;
      }

      private static float[] rgbToXyz(float[] rgb) {
         float[] plain = new float[3];
         for (int i = 0; i < 3; i++) {
            plain[i] = (float) (rgb[i] > 0.04045 ? Math.pow((rgb[i] + 0.055) / 1.055, 2.4) : (rgb[i] / 12.92));
         }
         float[] X = multiplyMatrix(plain, rgbToXyzMatrix);
         return multiplyMatrix(X, xyzAdaptInverse);
      }

      public float[] fromCIEXYZ(float[] xyz) {
         return fromRGB(xyzToRgb(xyz));
      }

      public float[] toCIEXYZ(float[] rgb) {
         return rgbToXyz(toRGB(rgb));
      }
   }

    private static class Rational {
        Rational(int numerator, int denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }
        int numerator;
        int denominator;
    }

    private String parseClipPath(byte[] data) {
       double xres = getTagDouble(Tag.XClipPathUnits);
       double yres = getTagDouble(Tag.YClipPathUnits);
       StringBuffer sb = new StringBuffer();
       int pos = 0;
       while (pos < data.length) {
          int op = data[pos++] & 0xff;
          int fmt = data[pos++] & 0xff;
          pos++;
          int siz = data[pos++] & 0xff;
          int y,x;
          switch (op) {
          case 2: sb.append(strings[9]); break;
          case 4: x = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                  y = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                  sb.append(new Float((x*xres)));
                  sb.append(" "+new Float((y*yres)));
                  sb.append(strings[10]);
                  break;
          case 9: int ceil = pos + siz;
                  while (pos < ceil) {
                     x = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                     y = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                     sb.append(new Float((x*xres)));
                     sb.append(" "+new Float((y*yres)));
                     sb.append(strings[10]);
                  }
                  break;
          case 10: ceil = pos + siz;
                   int xaccum = 0;
                   int yaccum = 0;
                   while (pos < ceil) {
                      xaccum+=(fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                      yaccum+=(fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                      sb.append(new Float((xaccum*xres)));
                      sb.append(" "+new Float((yaccum*yres)));
                      sb.append(strings[10]);
                   }
                   break;
          case 3: x = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                  y = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                  sb.append(new Float((x*xres)));
                  sb.append(" "+new Float((y*yres)));
                  sb.append(strings[4]);
                  break;
          case 8: x = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                  y = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                  int c1x = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                  int c1y = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                  int c2x = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                  int c2y = (fmt==6)?(int)data[pos++]:((fmt==7)?((data[pos++]<<8)+(data[pos++]&0xff)):((data[pos++]<<24)+((data[pos++]&0xff)<<16)+((data[pos++]&0xff)<<8)+(data[pos++]&0xff)));
                  sb.append(new Float((x*xres)));
                  sb.append(" "+new Float((y*yres)));
                  sb.append(" "+new Float((c1x*xres)));
                  sb.append(" "+new Float((c1y*yres)));
                  sb.append(" "+new Float((c2x*xres)));
                  sb.append(" "+new Float((c2y*yres)));
                  sb.append(strings[2]);
                  break;
          }
       }
       return sb.toString();
    }

	/**
	 * Parses Photoshop path information to generate a path string that covers the clip path.
	 * @param data uninterpreted byte array from Photoshop block
	 */
	private String parsePhotoshopClipPath(byte[] data) {
		try {
         // Photoshop TIFFs may include multiple paths, stored here by name.
         // Resource 2999 selects a path by name; otherwise the most
         // recently read path is used.
			Map clipPaths = new HashMap();
         String selectedName = null;
   
         int curPos = 0;
         while (curPos<data.length) {
            // Retrieve header of next section
      		if (data[curPos] != 0x38 || data[curPos+1] != 0x42 || data[curPos+2] != 0x49 || data[curPos+3] != 0x4D) // 8BIM
      			throw new IllegalArgumentException(strings[5]+curPos);
            int type = ((data[curPos+4]&0xff) << 8) + (data[curPos+5]&0xff);
            String name = new String(data, curPos+7, data[curPos+6]&0xff, strings[3]);
            curPos = (curPos + 7 + name.length() + 1) & ~1; // name is padded to an even length
            int len = ((data[curPos]&0xff) << 24) + ((data[curPos+1]&0xff) << 16) + ((data[curPos+2]&0xff) << 8) + ((data[curPos+3] & 0xff) << 0);
            curPos += 4;
            
            if (type >= 2000 && type < 2999) {
               // This is a path
         		boolean brandNew = true;
         		boolean closePath = false;
         		byte[] record = new byte[26];
          		float[] v = new float[6];
          		String coord = "";

         		StringBuffer sb = new StringBuffer();
         		DecimalFormat df = new DecimalFormat(strings[6]);
         		
               for (int pos=0; pos<len; pos+=26) {
         			System.arraycopy(data, curPos+pos, record, 0, 26);
         			int selector = ((record[0]&0xff) << 8) + (record[1]&0xff);
         			for (int i=0; i<6; i++) {
         				v[i] = record[i*4+2]
                         + ((((record[i*4+3])&0xFF)<<16) + (((record[i*4+4])&0xFF)<<8) + ((record[i*4+5])&0xFF))/(float)0x1000000;
         				if ((i%2)==0) {
         					v[i]=1f-v[i];
         				}
         			}
                  if (selector==1 || selector==2 || selector==4 || selector==5) {
         				if (brandNew) {
         					if (closePath) sb.append(strings[0]);
         					sb.append(df.format(v[3])+" "+df.format(v[2])+strings[4]);
         					brandNew = false;
         					closePath = (selector==1 || selector==2);
         				}
         				else {
         					sb.append(coord+df.format(v[1])+" "+df.format(v[0])+" "+df.format(v[3])+" "+df.format(v[2])+strings[2]);
         				}
         				coord = df.format(v[5]) + " " + df.format(v[4]) + " ";
         			}
         			else {
         				brandNew = true;
         			}
         		}
         		sb.append("");
               clipPaths.put(name, sb.toString());
               selectedName = name;
            }
            else if (type == 2999) {
               selectedName = new String(data, curPos+1, data[curPos]&0xff, strings[3]);
            }
            curPos+=len;
            curPos = (curPos + 1) & ~1; // align to word boundary
         }
         return (String) clipPaths.get(selectedName);
      }
      catch (IOException e) {
         throw new Error(strings[1]);
      }
	}
   
}
