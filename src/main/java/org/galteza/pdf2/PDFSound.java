package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * This class represents a fragment of sound. It provides simple fields
 * like type and rate, although the data itself is not interpreted.
 */
public final class PDFSound extends FormXObject {

  private String type;

  private static String[] strings = {decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               };
  
  PDFSound() { 
    type = strings[11];
  }

  /**
   * Read a Sound from an InputStream.
   */
  public PDFSound(InputStream in) throws IOException {
      readStream(in);
      flush();
      in = getInputStream();
      getDictionary().put(strings[13],new PDFName(strings[12]));
      getDictionary().put("",new PDFNumber(readDataLength(in)));
      in.close();
  }

  public int getRate() {
    return getDictionary().getNumber("").intValue();
  }

  public String getType() {
    if (type==strings[11]) {
      byte[] b = new byte[20];
      type = null;
      try {
        getStream().read(b);
        if (b[0]=='R' && b[1]=='I' && b[2]=='F' && b[3]=='F' && b[8]=='W' && b[9]=='A' && b[10]=='V' && b[11]=='E') {
          type = strings[4];
        } else if (b[0]=='.' && b[1]=='s' && b[2]=='n' && b[3]=='d') {
          type = strings[3];
        } else if (b[0]=='F' && b[1]=='O' && b[2]=='R' && b[3]=='M' && b[8]=='A' && b[9]=='I' && b[10]=='F' && (b[11]=='F' || b[11]=='C')) {
          type = (b[11]=='F') ? strings[8] : strings[7];
        } else {
          type = null;
        }
      } catch (IOException e) { }
    }
    return type;
  }

  public InputStream getStream() {
    return getInputStream();
  }

  // Reads the file header, sets the type and returns the sample rate stored in it
  private int readDataLength(InputStream in) throws IOException {
    byte[] b = new byte[12];
    int len = 0;
    in.read(b);
    if (b[0]=='R' && b[1]=='I' && b[2]=='F' && b[3]=='F' && b[8]=='W' && b[9]=='A' && b[10]=='V' && b[11]=='E') {
      type = strings[4];
      in.skip(12); // fmt chunk
      in.read(b);
      len = ((b[3]&0xFF)<<24) + ((b[2]&0xFF)<<16)+((b[1]&0xFF)<<8)+(b[0]&0xFF);
    } else if (b[0]=='.' && b[1]=='s' && b[2]=='n' && b[3]=='d') {
      in.skip(4);
      in.read(b);
      len = ((b[0]&0xFF)<<24) + ((b[1]&0xFF)<<16)+((b[2]&0xFF)<<8)+(b[3]&0xFF);
      type = strings[3];
    } else if (b[0]=='F' && b[1]=='O' && b[2]=='R' && b[3]=='M' && b[8]=='A' && b[9]=='I' && b[10]=='F' && (b[11]=='F' || b[11]=='C')) {
      // AIFF files
      type = (b[11]=='F') ? strings[8] : strings[7];
      b = new byte[8];
      int offset = 0;
      do {
          in.skip(offset);
          if (in.read(b) < b.length)
              throw new IOException(strings[6] + type + strings[10]);
          String codec = bytesToString(b,0,4);
          offset = ((b[4]&0xFF)<<24)+((b[5]&0xFF)<<16)+((b[6]&0xFF)<<8)+(b[7]&0xFF);
          if (codec.equals(strings[5]))
              break;
      } while (true);

      in.skip(8); // skip number of channels (2), number of samples (4), bits per sample (2)
      b = new byte[10];
      int r = in.read(b);
      if (r==10) {
          len = (int)readExtendedFloat(b);
      } else {
        throw new IOException(strings[6] + type + strings[10]);
      }
    } else {
      throw new IOException(strings[9]);
    }
    return len;
  }
  
  /*
   * Converts an 80 bit IEEE Extended Floating Point Number, as used in AIFF
   * files, to a double. The number has three fields:
   *
   * s: sign bit
   * e: exponent
   * f: mantissa
   */
  private static final double readExtendedFloat(byte[] b) {
    long m = 0;
    long s = ((long)b[0])>>7; // Get MSB only so >>> doesn't work
    long e = ((((long)b[0])&0xFF)<<8)+((long)b[1]&0xFF)-16383+1023;
    for (int i=2;i<=9;i++)
      m = (m<<8)+((long)b[i]&0xFF);
    // double has a 52 bit mantissa, AIFF has 63 bit plus an explicit leading bit, which is dropped
    return Double.longBitsToDouble((s<<63)|(e<<52)|((m>>>11)&0xFFFFFFFFFFFFFL));
  }

  /**
   * Set any arbitary meta data for this Sound to use. The actual form of this
   * data depends on the reader of the data
   * @param s any arbitrary string
   * @see #getMetaData
   */
  public void setMetaData(String s) {
    getDictionary().setMetadata(s);
  }

  /**
   * Return arbitrary meta data for this sound
   * @return a reader suitable for reading the metadata back. The actual form of the
   * metadata depends on the object calling the setMetaData.
   * @see #setMetaData
   */
  public Reader getMetaData() throws IOException {
    return getDictionary().readMetadata();
  }

  public String toString() {
    return strings[2] + getType() + strings[1] + getRate() + strings[0];
  }

  public void close() {
    release();
  }

  private static char[] toCharBuffer(String s) {
      char[] c = s.toCharArray();
      if (c.length == 1)
          c[0] ^= 0x64;
      return c;
  }

  private static String decodeString(char[] s) {
      char[] result = s;
      for (int i = 0; i < s.length; i++) {
          result[i] ^= new int[][] { {22}, {114}, {59}, {125}, {100} }[i % 5][0];
      }
      return new String(result).intern();
      }
}
