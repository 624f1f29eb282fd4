package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream filter that reads and returns individual (non-byte-size) quantities as
 * an array of bits. This is useful for manipulating formats whose
 * primary format is individual bits.
 */
public class BitStreamInputStream extends FilterInputStream {

    private int b;
    private int n;
    private int m;
    private int s;
    private final boolean msbFirst;

    private static String[] messages = {
	fromXorChars(toXorChars("")),
	fromXorChars(toXorChars(""))
    };

    /**
     * Create a new BitStreamInputStream from the supplied stream
     * @param in the input stream to read data from. This is the "background" stream.
     */
    public BitStreamInputStream(InputStream in) {
	this(in, false);
    }

    /**
     * Create a new BitStreamInputStream from the supplied stream
     * @param in the input stream to read data from. This is the "background" stream.
     * @param msbFirst should we read data from most significant bit, or least significant ?
     */
    public BitStreamInputStream(InputStream in, boolean msbFirst) {
	super(in);
	setBitFieldSize(8);
	this.n = 0;
	this.msbFirst = msbFirst;
    }

    /**
     * Set the length of each bit-field read. This value must be between 1 and 32 inclusive.
     * @param bitsize the number of bits to read. Future calls to <code>readBitField</code>
     * will read this many bits each time, rather than just 8 (which is the default).
     * @throws IllegalArgumentException if the bitsize is outside the range 1-32 inclusive.
     */
    public void setBitFieldSize(int bitsize) throws IllegalArgumentException {
        if (bitsize > 32 || bitsize < 1)
	    throw new IllegalArgumentException(messages[0]+bitsize+messages[1]);
	this.s = bitsize;
    }

    /**
     * Get the number of bits read for each call to <code>readBitField</code>.
     * @return the current bit-field length, defaulting to 8.
     * @see #setBitFieldSize
     */
    public int getBitFieldSize() {
        return s;
    }

    /**
     * Read and return a bitfield of length {@link #getBitFieldSize}
     * @return the bitfield, as an integer, or -1 if the end of the stream is reached
     * before the bitfield is complete.
     * @throws IOException if the background stream fails
     */
    public int readBitField() throws IOException {
	int max = s, result = 0;
	while (max>0) {
	    int rem;
	    if (n == 0) {
		b = in.read();
		if (b < 0) {
		    return -1;
		}
		n = 8;
	    }
	    rem = Math.min(max,n);
	    int xb;
	    if (rem==8) {
		xb = b;
	    } else {
		int mask = (1<<rem)-1;
		int sh = msbFirst ? 8-n : n-rem;
		xb = (b&(mask<<sh))>>sh;
	    }
	    n = n - rem;
	    result |= ((xb&0xff)<<(msbFirst ? s-max : max-rem));
	    max -= rem;
	}
	m += s;
	return result;
    }

    /**
     * <p>You probably want to use {@link #readBitField} or {@link #read(byte[],int,int)} instead.</p>
     *
     * <p>Read a single 8-bit value, without changing the bitfield size.</p>
     *
     * @return the value read, or -1 at the end of the stream
     */
    public int read() throws IOException {
	int s = getBitFieldSize();
	setBitFieldSize(8);
	try {
	    return readBitField();
	} finally {
	    setBitFieldSize(s);
	}
    }

    /**
     * Reads up to byte.length bytes of data from this input stream into an array of bytes. This method blocks until some input is available.
     *
     * @param buffer the buffer into which the data is read.
     * @param offset the start offset of the data.
     * @param length the maximum number of bytes to read.
     * @return the total number of bytes read into the buffer, or -1 if there is no more data because the end of the stream has been reached.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
	if (length <= 0) 
	    return 0;
	int c = read();
	if (c == -1) {
            return -1;
	}
	buffer[offset] = (byte)c;

	int i = 1;
	try {
	    for (; i < length ; i++) {
		if ((c = read()) == -1) {
		    break;
		}
		if (buffer != null) {
		    buffer[offset+i] = (byte)c;
		}
	    }
	} catch (IOException ee) {
	}
	return i;
    }

    /**
     * Reads some number of bytes from the input stream and stores them into the buffer array b.
     * The number of bytes actually read is returned as an integer. This method blocks until
     * input data is available, end of file is detected, or an exception is thrown.
     *
     * @param buffer the buffer into which the data is read
     * @return the total number of bytes read into the buffer, or -1 if there is no more data because the end of the stream has been reached.
     */
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Get the current read position, in bits. This is incremented by {@link #readBitField} calls.
     * @return the position, in bits, from the start of the BitStreamInputStream
     */
    public int tell() {
	return m;
    }

    /**
     * Skips over and discards <code>n</code> bytes of data from this input stream.
     * @param n the number of bytes to skip
     */
    public long skip(long n) throws IOException {
	long i;
        for (i = 0; i < n; i++) {
            if (read() < 0) {
                break;
            }
        }
        return i;
    }

    private static char[] toXorChars(String s) {
	    char c[] = s.toCharArray();
	    if (c.length==1) c[0]^=0x65;
	    return c;
	}

	private static String fromXorChars(char c[]) {
	    for (int i=0,l=c.length;i<l;i++)
		c[i]^=((new int[] {41,92,100,2,101})[i%5]);
	    return new String(c).intern();
	}
}
