package org.galteza.tiff;

import java.io.IOException;

/**
 * TiffByteReader is a wrapper around a byte array, providing methods to
 * read data from a stream of bytes in a TIFF File. It does not
 * implement Java Streams, as the data is read randomly.
 * <ul>
 *  <li> Signed and unsigned numbers, of various lengths.
 *  <li> Rationals (that is, two long numbers, a numerator and denominator)
 *  <li> Single and double-precision floating-point numbers
 *  <li> Sequences of bytes
 * </ul>
 * All data is either Big or Little-Endian (ie most-significant first or last)
 * depending on the data read from the first 2 bytes in the file. If these
 * aren't valid an IOException is thrown.
 */

class TiffByteReader {

    private byte[] data;
    private int position;
    private boolean bigEndian;

    private static String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };

    /** 
     * Create a TiffByteReader suitable for reading a TIFF file. The given
     * array will be used directly, so should not be modified after this call.
     */
    TiffByteReader(byte[] data) throws IOException {
	this.data = data;
	this.position = 0;

        // Reader endian-ness
        int v = readUnsignedShort();
	if (v == 0x4d4d) {
	    bigEndian = true;
	} else if (v == 0x4949) {
	    bigEndian = false;
	} else {
	    throw new IOException(strings[1]);
	}

	// TIFF magic number
	if (readUnsignedShort() != 0x2a)
	    throw new IOException(strings[0]);
    }

    /**
     * Get the current position in the stream, ie what <code>position</code> was
     * passed to the last <code>setPosition</code> call, plus the number of bytes
     * read since then
     */
    int getPosition() {
	return position;
    }

    /**
     * Set the current position in the stream.
     * @param position the position to start reading from
     */
    void setPosition(int position) {
	this.position = position;
    }

    /**
     * Get the byte at the current position in the stream, then increment
     * the current position.
     * @return the next byte in the stream, from 0 to 255 inclusive
     */
    short readUnsignedByte() {
        return unsignedByteAt(position++);
    }

    /**
     * Get the unsigned short value at the current position in the stream, and
     * increment the current position by 2 bytes.
     * @return the next unsigned short in the stream, from 0 to 65535 inclusive
     */
    int readUnsignedShort() {
        return unsignedShortAt((position+=2)-2);
    }

    /**
     * Get the int value at the current position in the stream, and
     * increment the current position by 4 bytes.
     * @return the next int in the stream
     */
    int readInt() {
        return unsignedIntAt((position+=4)-4);
    }

    /**
     * Get the byte at the current position in the stream, then increment
     * the current position.
     * @return the next byte in the stream, from -128 to 127 inclusive
     */
    byte readByte() {
        return byteAt(position++);
    }

    /**
     * Get the short value at the current position in the stream, and
     * increment the current position by 2 bytes.
     * @return the next short in the stream, from -32768 to 32767 inclusive
     */
    short readShort() {
        return shortAt((position+=2)-2);
    }

    /**
     * Get the signed int value at the current position in the stream, and
     * increment the current position by 4 bytes.
     * @return the next signed int in the stream
     */
    int readUnsignedInt() {
        return intAt((position+=4)-4);
    }

    /**
     * Get the (8 byte) rational at the current position in the stream,
     * and increment the position accordingly. A rational is two 4 byte int values,
     * a numerator and a denominator.
     *
     * @return the rational, as <code>double</code> - that is, the numerator divided
     * by the denominator.
     */
    double readRational() {
        return rationalAt((position+=8)-8);
    }

    /**
     * Get the signed (8 byte) rational at the current position in the stream,
     * and increment the position accordingly.
     *
     * @return the rational, as <code>double</code> - that is, the numerator divided
     * by the denominator.
     */
    double readSignedRational() {
        return signedRationalAt((position+=8)-8);
    }


    /**
     * Get the (4 byte) float at the current position in the stream,
     * and increment the current position by 4 bytes.
     * @return the next float in the stream, in IEEE single-precision format
     */
    double readFloat() {
        return floatAt((position+=4)-4);
    }

    /**
     * Get the (8 byte) double at the current position in the stream,
     * and increment the current position by 8 bytes.
     * @return the next double in the stream, in IEEE double-precision format
     */
    double readDouble() {
        return doubleAt((position+=8)-8);
    }

    /**
     * Get the byte at the given position in the stream
     * @param i the position in the stream
     * @return the byte, from -128 to 127 inclusive
     */
    byte byteAt(int i) {
	return data[i];
    }

    /**
     * Get the short value at the given position in the stream
     * @param i the position in the stream
     * @return the short, from -32768 to 32767 inclusive
     */
    short shortAt(int i) {
        return (short)(bigEndian ? (byteAt(i) << 8)+(unsignedByteAt(i+1)) : (byteAt(i+1) << 8)+(unsignedByteAt(i)));
    }

    /**
     * Get the signed int value at the given position in the stream
     * @param i the position in the stream
     * @return the signed int
     */
    int intAt(int i) {
        return bigEndian ? (shortAt(i) << 16)+(unsignedShortAt(i+2)) : (shortAt(i+2) << 16)+(unsignedShortAt(i));
    }

    /**
     * Get the unsigned byte at the given position in the byte array
     * without incrementing the current position in the stream.
     *
     * @param i the position in the stream
     * @return the byte, from 0 to 255 inclusive
     */
    short unsignedByteAt(int i) {
	return (short)(data[i] & 0xFF);
    }

    /**
     * Get the unsigned short value at the given position in the byte array
     * without incrementing the current position in the stream.
     *
     * @param i the position in the stream
     * @return the unsigned short, from 0 to 65535 inclusive
     */
    int unsignedShortAt(int i) {
        return bigEndian ? (unsignedByteAt(i) << 8)+(unsignedByteAt(i+1)) : (unsignedByteAt(i+1) << 8)+(unsignedByteAt(i));
    }

    /**
     * Get the unsigned int value at the given position in the byte array.
     * without incrementing the current position in the stream.
     *
     * @param i the position in the stream
     * @return an unsigned int
     */
    int unsignedIntAt(int i) {
        return bigEndian ? (unsignedByteAt(i) << 24)+(unsignedByteAt(i+1) << 16)+(unsignedByteAt(i+2) << 8)+(unsignedByteAt(i+3)) 
	    		 : (unsignedByteAt(i+3) << 24)+(unsignedByteAt(i+2) << 16)+(unsignedByteAt(i+1) << 8)+(unsignedByteAt(i));
    }

    /**
     * Get the (8 byte) rational at the given position in the byte array.
     * without incrementing the current position in the stream.
     *
     * @param i the position in the stream
     * @return the rational, as <code>double</code> - that is, the numerator divided
     * by the denominator.
     */
    double rationalAt(int i) {
        return unsignedIntAt(i) / (double)unsignedIntAt(i+4);
    }

    /**
     * Get the (8 byte) signed rational at the given position in the byte array.
     * without incrementing the current position in the stream.
     *
     * @param i the position in the stream
     * @return the signed rational, as <code>double</code> - that is, the numerator divided
     * by the denominator.
     */
    double signedRationalAt(int i) {
        return intAt(i) / (double)intAt(i+4);
    }

    /**
     * Get the (8 byte) double at the given position in the byte array.
     * without incrementing the current position in the stream.
     *
     * @param i the position in the stream
     * @return the double, in IEEE double-precision format
     */
    double doubleAt(int i) {
        return Double.longBitsToDouble(((long)unsignedIntAt(i) << 32)+(unsignedIntAt(i+4) & 0xFFFFFFFFL));
    }

    /**
     * Get the (4 byte) float at the given position in the byte array.
     * without incrementing the current position in the stream.
     *
     * @param i the position in the stream
     * @return the float, in IEEE single-precision format
     */
    float floatAt(int i) {
        return Float.intBitsToFloat(unsignedIntAt(i));
    }

    /**
     * Get the given number of bytes at the current position in the
     * stream and increment the current position accordingly.
     *
     * @param length the length to read, in bytes
     * @return the data, as an array of bytes starting at the current
     * position. It is the caller's responsibility not to exceed the
     * length of the stream.
     */
    byte[] readBytes(int length) {
        byte[] out = new byte[length];
	System.arraycopy(data, position, out, 0, length);
	position += length;
        return out;
    }

    /**
     * Return the byte array that was used to create this TiffByteReader.
     *
     * @return an array of bytes, as passed to the constructor
     */
    byte[] getBytes() {
        return data;
    }

    private static char[] encodeChars(String s) {
        char c[] = s.toCharArray();
        if (c.length==1) {
            c[0]^=2;
        }
        return c;
    }

    private static String decodeString(char c[]) {
        for (int i=0,l=c.length;i<l;i++)
            c[i]^=((new int[] {111,42,80,125,2})[i%5]);
        return new String(c).intern();
    }

}
