package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream filter that writes individual (non-byte-size) quantities as
 * an array of bits. This is useful for manipulating formats whose primary content is individual bits.
 *
 */
public final class BitStreamOutputStream extends FilterOutputStream {

	protected int bitsize;
	protected int bitsToGo;
	protected int buf;
	protected int numbits;

	private static String[] messages = {
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars(""))};
	
	/**
	 * Create a new BitStreamOutputStream from the supplied stream.
	 * @param out the output stream to write data to. This is the "background" stream.
	 */
	public BitStreamOutputStream(OutputStream out) {
		super(out);
		setBitSize(8);
		bitsToGo = 8;
		buf = 0;
	}

	/**
	 * Set the number of bits written each call. This value must be between 1 and 32 inclusive.
	 * @param bitsize the number of bits to write. Future calls to <code>write(int)</code> will
	 * write this many bits each time, rather than just 8 (which is the default).
	 * @throws IllegalArgumentException if the bitsize is outside the range 1-32 inclusive.
	 */
	public void setBitSize(int bitsize) throws IllegalArgumentException {
		if (bitsize > 32 | bitsize < 1)
			throw new IllegalArgumentException(messages[1]+bitsize+messages[0]);
		this.bitsize = bitsize;
	}

	/**
	 * Write a boolean field (i.e. a field of length 1)
	 */
	public void write(boolean b) throws IOException {
		write((b?1:0),1);
	}

	/**
	 * Write a bit-field of the length set by {@link #setBitSize}
	 */
	public void write(int n) throws IOException {
		write(n,this.bitsize);
	}

	/**
	 * Write a bit-field of length <code>bitsize</code>
	 * @param val the bit-field, an integer. If <code>bitsize</code> is 16, the lower 16 bits of val will be written
	 * @param bitsize size of the bit-field.
	 */
	public void write(int val, int bitsize) throws IOException {
		
		this.numbits += bitsize;
		val &= (int)((1L<<bitsize)-1);
		
		if (bitsize<bitsToGo) {
			// Just write some bits in the
			// current byte and we're done
			bitsToGo -= bitsize;
			buf |= (val << bitsToGo);
		} else if (bitsize==bitsToGo) {
			// Fill the current byte, write it
			// and reset bits to go for next byte
			out.write(buf|val);
			buf = 0;
			bitsToGo = 8;
		} else {
			// Put what we can of (val) in
			// this byte, write it, then put
			// the rest of val in the following bytes
			int remaining = bitsize-bitsToGo;
			out.write(buf|(val>>remaining));
			while (remaining>=8) {
				// Write whole bytes, one at a time
				remaining-=8;
				out.write((val>>remaining)&0xff);
			}
			bitsToGo = 8-remaining;
			buf = ((val << bitsToGo))&0xff; 
		}
	}

	public void flush() throws IOException {
		if (bitsToGo<8) {
			write(0,bitsToGo);
		}
		super.flush();
	}

	public void close() throws IOException {
		flush();
		super.close();
	}

	public int getNumBits() {
		return numbits;
	}

	private static char[] toXorChars(String s) {
	    char c[] = s.toCharArray();
	    if (c.length==1) c[0]^=0x59;
	    return c;
	}

	private static String fromXorChars(char c[]) {
	    for (int i=0,l=c.length;i<l;i++)
		c[i]^=((new int[] {95,49,10,97,89})[i%5]);
	    return new String(c).intern();
	}
}
