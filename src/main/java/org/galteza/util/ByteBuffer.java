package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A byte array that can be manipulated easily as a string, for instance by taking substrings
 * without having to copy anything.
 */

public final class ByteBuffer {

    private final byte[] data;
    private int offset;
    private int size;
    private int position;

    private static String[] messages = {
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars("")),
    };

    /**
     * Create a new ByteBuffer from an array of bytes. Updates to the array outside the ByteBuffer WILL be reflected inside
     * the ByteArray, so only use this method if you're sure what you're doing.
     */
    public ByteBuffer(byte[] data) {
	this.data = data;
	this.size = data.length;
	this.offset = 0;
    }

    /**
     * Create a new ByteBuffer from an array of bytes. Updates to the array outside the ByteBuffer WILL be reflected inside
     * the ByteArray, so only use this method if you're sure what you're doing.
     */
    public ByteBuffer(byte[] data, int offset, int size) {
	this.data = data;
	this.offset = offset;
	this.size = size;
    }

    /**
     * Create a new ByteBuffer from a string. Only the low byte of each character will be kept, so
     * this Constructor will only work for low ascii data.
     */
    public ByteBuffer(String data) {
	this.offset = 0;
	this.size = data.length();
	this.data = new byte[size];
	for (int i=0;i<size;i++) {
	    this.data[i]=(byte)data.charAt(i);
	}
    }

    /**
     * Create a new ByteBuffer from another ByteBuffer. Changes to internal data will be reflected in both objects.
     */
    public ByteBuffer(ByteBuffer b) {
	this(b.data, b.offset, b.size);
    }

    /**
     * Compare with another object.
     * @param b the object to compare with. If a String, return true if this ByteBuffer as a String is the same array of bytes.
     * If a ByteBuffer, return true if the other object contains the same bytes.
     */
    public boolean equals(Object b) {
	if (b==null) {
	    return false;
	} else if (b instanceof String) {
	    String s = (String)b;
	    if (s.length()!=size) {
		return false;
	    }
	    for (int i=0;i<size;i++) {
		if (s.charAt(i)!=(data[offset+i]&0xFF)) {
		    return false;
		}
	    }
	} else if (b instanceof ByteBuffer) {
	    ByteBuffer bb = (ByteBuffer)b;
	    if (bb==this || (bb.data==data && bb.offset==offset && bb.size==size)) {
		return true;
	    } else if (bb.size!=size) {
		return false;
	    }
	    for (int i=0;i<size;i++) {
		if (data[offset+i]!=bb.data[bb.offset+i]) {
		    return false;
		}
	    }
	} else {
	    return false;
	}
	return true;
    }

    /**
     * Return a hash code that agrees with {@link #equals}: the hash code of this ByteBuffer as a String.
     */
    public int hashCode() {
	return toString().hashCode();
    }

    /**
     * Return this ByteBuffer as a string, with a character for each byte.
     */
    public String toString() {
	char[] c = new char[size];

	for (int i=0;i<size;i++) {
	    c[i]=(char)(data[offset+i]&0xFF);
	}
	return new String(c);
    }

    /**
     * Return this ByteBuffer as a byte array.
     */
    public byte[] toByteArray() {
	byte[] b = new byte[size];

	System.arraycopy(data,offset,b,0,size);
	return b;
    }

    /**
     * Write this ByteBuffer to an OutputStream
     */
    public void writeTo(OutputStream s) throws IOException {
	s.write(data,offset,size);
    }

    /**
     * Returns the character at the specified index. An index ranges from zero to <tt>length() - 1</tt>. 
     * The first character of the string is at index zero, the next at index one. 
     *
     * @param   index the index of the character.
     * @return  the specified character.
     * @exception  IndexOutOfBoundsException  if the <code>index</code>
     *             argument is negative or not less than the length of this string.
     */
    public char charAt(final int index) {
        if (index<0 || index>=size) {
    	    throw new StringIndexOutOfBoundsException(index);
        }
        return (char)(data[offset+index]&0xFF);
    }

    /**
     * Returns the index within this ByteBuffer of the first occurrence of the 
     * specified character. If a character with value <code>ch</code> occurs in the
     * ByteBuffer, then the index of the first such occurrence is returned -- the
     * value <code>k</code> such that:
     * <blockquote><pre>
     * this.charAt(k) == ch
     * </pre></blockquote>
     * is true. If no such character occurs in this string, then <code>-1</code> is
     * returned.
     * <p>
     * There is no <code>lastIndexOf</code> method in this class, as there is in {@link String}.
     *
     * @param     ch the character to search for.
     * @return    the index of the first occurrence of the character in the
     *            ByteBuffer, or <code>-1</code> if the character does not occur.
     */
    public int indexOf(char ch) {
	byte b = (byte)ch;
	for (int i=0;i<size;i++) {
	    if (data[offset+i]==b) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Modify this ByteBuffer in-place, so that it refers to a substring.
     * @param start the index to start the substring at
     * @param end the index to finish the substring at
     */
    public void substringInline(int start, int end)
    {
        if (start < 0)
            throw new StringIndexOutOfBoundsException(messages[2]+start);
        if (end > size)
            throw new StringIndexOutOfBoundsException(messages[0]+end+messages[1]+size);
        if (start > end)
            throw new StringIndexOutOfBoundsException(messages[2]+start+messages[3]+end);
	offset += start;
	size = end - start;
    }

    /**
     * Get the length of this ByteBuffer
     */
    public int length()
    {
        return size;
    }

    /**
     * Returns the <code>int</code> represented by this ByteBuffer.
     *
     * @exception  NumberFormatException  If the ByteBuffer does not contain a parsable integer.
     */
    public int parseInt() {
	int o=offset;
        boolean negative = false;
        int result = 0;
        int i = 0;
        if (size == 0)
            throw new NumberFormatException();
        byte c = data[o];

        if (c == '-') {
            if (size == 1)
                throw new NumberFormatException();
            negative = true;
            i = 1;
            c = data[o+1];
        }

        while (i < size) {
            if (c < '0' || c > '9') {
                throw new NumberFormatException();
            }
            result = result * 10 + (c - '0');
            i++;
            if (i != size) {
				c = data[o+i];
			}
        }
        return negative ? -result : result;
    }

    /**
     * Returns the <code>float</code> represented by this ByteBuffer.
     *
     * @exception  NumberFormatException  If the ByteBuffer does not contain a parsable float.
     */
    public float parseFloat() {
	return Float.parseFloat(toString());
    }

    /**
     * DataInput-style methods for reading data of different sizes from the buffer.
     */

    public void seek(int n)
    {
	this.position = n;
    }

    public int tell()
    {
	return position;
    }

    public int remaining()
    {
	return size-position;
    }

    public short getShort()
    {
	return (short)(((((int)data[offset+(position++)])&0xFF)<<8)+
			(((int)data[offset+(position++)])&0xFF));
    }

    public byte getByte()
    {
	return data[offset+(position++)];
    }

    public byte getByte(int index)
    {
	return data[offset+index];
    }

    public int getInt()
    {
	return ((((int)getShort())&0xFFFF)<<16)+
		(((int)getShort())&0xFFFF);
    }

    private static char[] toXorChars(String s) {
	    char c[] = s.toCharArray();
	    if (c.length==1) c[0]^=0x69;
	    return c;
	}

	private static String fromXorChars(char c[]) {
	    for (int i=0,l=c.length;i<l;i++)
		c[i]^=((new int[] {7,26,113,100,105})[i%5]);
	    return new String(c).intern();
	}
}
