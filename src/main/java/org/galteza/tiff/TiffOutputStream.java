package org.galteza.tiff;

import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.CountingOutputStream;

/**
 * An OutputStream which writes the values stored in a TIFF file, big-endian
 * (the "MM" byte order which {@link Tiff} declares in the header), and counts the
 * bytes written so that offsets within the file can be calculated.
 */
class TiffOutputStream extends CountingOutputStream {

   /**
    * Create a new TiffOutputStream. Positions are counted from the first byte
    * written to this stream.
    */
   TiffOutputStream(OutputStream out) {
      super(out);
   }

   /**
    * Return the number of bytes written to this stream so far
    */
   int position() {
      return tell();
   }

   /**
    * Write a BYTE value
    */
   void writeByte(int b) throws IOException {
      write(b & 0xff);
   }

   /**
    * Write a SHORT value, two bytes
    */
   void writeShort(int v) throws IOException {
      write((v >> 8) & 0xff);
      write(v & 0xff);
   }

   /**
    * Write a LONG value, four bytes
    */
   void writeInt(int v) throws IOException {
      write((v >> 24) & 0xff);
      write((v >> 16) & 0xff);
      write((v >> 8) & 0xff);
      write(v & 0xff);
   }

   /**
    * Write a RATIONAL value, a numerator and a denominator
    */
   void writeRational(int numerator, int denominator) throws IOException {
      writeInt(numerator);
      writeInt(denominator);
   }

   /**
    * Write an ASCII value: the characters of the string, one byte each,
    * followed by the terminating NUL, so <code>s.length()+1</code> bytes in all.
    */
   void writeAscii(String s) throws IOException {
      for (int i = 0, len = s.length(); i < len; i++)
         write(s.charAt(i) & 0xff);
      write(0);
   }
}
