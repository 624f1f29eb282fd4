/*
 * A fixed-length bit vector packed into int words, where bit n lives in words[n/32] at bit n%32.
 * Single-bit access is bounds-checked against size. Logical operations combine the two sets word
 * by word, while rotate, shift, copy, cut and paste rebuild bits one index at a time through get,
 * set and clear. invert and resize mask away bits at or above size, so that equals can compare
 * whole words.
 */
package org.galteza.util;

/**
 * <p>A superb bitset</p>
 *
 */
public class SuperBitSet implements Cloneable {

	int[] words;
	int size;

	public SuperBitSet(int size) {
		this.size = size;
		// Rounds up to whole words: size 33 needs 2 words, and size 0 needs none.
		this.words = new int[ (size + 32 - 1) / 32 ];
	}
	
	/**
	 * Only bits 0..size-1 of the long are examined, and bits already set here are never cleared.
	 */
	public void parse(long bits) {
		for (int i=0;i<size;i++) {
			if ((bits & (1L<<i)) != 0) {
				set(i);
			}
		}
	}
	
	public int size() {
		return size;
	}

	public void clearAll() {
		for (int i=0;i<words.length;i++) {
			words[i] = 0;
		}
	}
	
	public void setAll() {
		// Clearing and then inverting sets exactly bits 0..size-1, because invert masks the last
		// partial word.
		clearAll();
		invert();
	}

	public void set(int n) {
		if (n>=0 && n<size) {
			// For example, n = 37 sets bit 5 of words[1].
			words[n / 32] |= (1 << (n % 32));
		} else {
			throw new ArrayIndexOutOfBoundsException(errorMessages[3] + n + errorMessages[4] + (size-1));
		}
	}

	public void clear(int n) {
		if (n>=0 && n<size) {
			words[n / 32] &= ~(1 << (n % 32));
		} else {
			throw new ArrayIndexOutOfBoundsException(errorMessages[3] + n + errorMessages[4] + (size-1));
		}
	}

	public boolean get(int n) {
		if (n>=0 && n<size) {
			return (words[n / 32] & (1 << (n % 32))) != 0;
		} else {
			throw new ArrayIndexOutOfBoundsException(errorMessages[3] + n + errorMessages[4] + (size-1));
		}
	}

	public boolean allSet() {
		// The check goes bit by bit up to size, so spare words are ignored; a size-0 set returns
		// true here and in allClear.
		for (int i=0;i<size;i++) {
			if (!get(i)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean allClear() {
		for (int i=0;i<size;i++) {
			if (get(i)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Whole words below size/32 are flipped, the partial word keeps only its low size%32 bits, and
	 * later words are zeroed. For example, with size 40, words[0] is fully flipped and words[1] is
	 * masked to 8 bits.
	 */
	public void invert() {
		for (int i=0;i<words.length;i++) {
			// bits at and above size stay clear
			words[i] = i < size / 32 ? ~words[i] : i == size / 32 ? ~words[i] & ((1<<(size % 32))-1) : 0;
		}
	}

	public void and(SuperBitSet bs) {
		// Only the words both sets have are combined; this set's words beyond the other's length
		// keep their bits.
		int u = words.length < bs.words.length ? words.length : bs.words.length;
		for (int i=0;i<u;i++) {
			words[i] &= bs.words[i];
		}
	}

	public void andNot(SuperBitSet bs) {
		int u = words.length < bs.words.length ? words.length : bs.words.length;
		for (int i=0;i<u;i++) {
			words[i] &= ~bs.words[i];
		}
	}

	public void or(SuperBitSet bs) {
		int u = words.length < bs.words.length ? words.length : bs.words.length;
		for (int i=0;i<u;i++) {
			words[i] |= bs.words[i];
		}
	}

	public void xor(SuperBitSet bs) {
		int u = words.length < bs.words.length ? words.length : bs.words.length;
		for (int i=0;i<u;i++) {
			words[i] ^= bs.words[i];
		}
	}

	public void resize(int size) {
		if (size == this.size) {
			return;
		}
		// The second test catches growth within the same word index past the array's end, such as
		// 32 to 40 with one word. The extra word keeps words[size/32] valid when size is a
		// multiple of 32.
		if (size / 32 != this.size / 32 || size / 32 >= words.length) {
			int[] r = new int[1+((size + 32 - 1) / 32)];
			// words above the new size are left behind, so that their bits don't come back
			System.arraycopy(words,0,r,0,size / 32 < words.length ? size / 32 + 1 : words.length);
			words = r;
		}
		this.size = size;
		// Drops bits at or above the new size; shrinking 40 to 35 keeps only bits 32..34 of
		// words[1].
		words[this.size / 32] &= (1<<(this.size % 32))-1;
	}

	public void rot(int rot) {
		// Normalises rot to a non-negative amount: with size 10, rot -3 gives -3+10-0 = 7, and rot
		// -13 gives -13+10+10 = 7. Each bit then moves from ix to (ix+i)%size.
		int i = rot>0 ? (rot%size) : rot + size - (rot/size*size);
		int[] r = new int[words.length];
		for (int ix=0;ix<size;ix++) {
			if (get(ix)) {
				r[((ix+i)%size) / 32] |= (1 << ((ix+i)%size % 32));
			}
		}
		words = r;
	}
		
	public void shift(int n) {
		int[] r = new int[words.length];
		// A positive n moves bits up and drops those that would pass size; a negative n moves them
		// down. With size 8, n = 3 maps bits 0..4 to 3..7, and n = -2 maps bits 2..7 to 0..5.
		for (int ix=n>0 ? 0 : -n;ix<(n>0 ? size-n : size);ix++) {
			if (get(ix)) {
				r[(ix + n) / 32] |= (1 << ((ix + n) % 32));
			}
		}
		words = r;
	}
	
	public SuperBitSet copy(int a, int b) {
		if (b < a || a < 0 || b > this.size) {
			throw new ArrayIndexOutOfBoundsException(errorMessages[0] + a + errorMessages[2] + b + errorMessages[1] + size);
		}
		// The range is half-open [a, b), and bit a becomes bit 0 of the result.
		SuperBitSet s = new SuperBitSet(b-a);
		for (int i=a;i<b;i++) {
			if (get(i)) {
				s.set(i-a);
			}
		}
		return s;
	}

	public SuperBitSet cut(int a, int b) {
		if (b < a || a < 0 || b > this.size) {
			throw new ArrayIndexOutOfBoundsException(errorMessages[0] + a + errorMessages[2] + b + errorMessages[1] + size);
		}
		SuperBitSet s = new SuperBitSet(b-a);
		// One pass both captures bit i into the result and overwrites it from i+(b-a). Each source
		// lies above i, so it is read before being overwritten. With size 10, cut(2,5) returns
		// bits 2..4, moves 5..9 down to 2..6, and then shrinks to 7.
		for (int i=a;i<size;i++) {
			if (i<b && get(i)) {
				s.set(i-a);
			}
			if (i+(b-a)<size) {
				if (get(i+(b-a))) {
					set(i);
				} else {
					clear(i);
				}
			}
		}
		resize(size - (b-a));
		return s;
	}
		
	public void paste(SuperBitSet b, int start) {
		if (start<0 || start > this.size) {
			throw new ArrayIndexOutOfBoundsException(errorMessages[6] + start + errorMessages[5] + this.size);
		}

		int resize = b.size;
		resize(this.size + resize);
		// Walks down from the top so that each tail bit is read before the move overwrites it.
		// With size 6, pasting 3 bits at 2 moves bits 2..5 to 5..8, then fills 2..4 from b.
		for (int i=this.size-1;i>=start+resize;i--) {
			if (get(i-resize)) {
				set(i);
			} else {
				clear(i);
			}
		}
		for (int i=0;i<resize;i++) {
			if (b.get(i+0)) {
				set(i+start);
			} else {
				clear(i+start);
			}
		}
	}
	
	public int hashCode() {
		int n = 0;
		// XORs every word, including any spare word left by resize.
		for (int i=0;i<words.length;i++) {
			n ^= words[i];
		}
		return n;
	}
	
	public boolean equals(Object bs) {
		if (!(bs instanceof SuperBitSet)) {
			return false;
		}
		SuperBitSet ab = (SuperBitSet)bs;
		if (ab.size != size) {
			return false;
		}
		// Compares only the words that hold bits 0..size-1.
		for (int i=0;i<(size + 31) >> 5;i++) {
			if (ab.words[i] != words[i]) {
				return false;
			}
		}
		return true;
	}
	
	public boolean startsWith(SuperBitSet bs) {
		// Returns true when this set's bits equal the first size bits of bs, so bs must be at
		// least as long.
		if (bs.size < size) {
			return false;
		}
		for (int i=0;i<size;i++) {
			if (bs.get(i) != get(i)) {
				return false;
			}
		}
		return true;
	}
	
	public String toString() {
		String s = "";
		for (int i=size-1;i>=0;i--) {
			s += get(i) ? "" : "";
		}
		return "" + s + "";
	}

	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
			((SuperBitSet)o).words = (int[])words.clone();
		} catch (CloneNotSupportedException e) { }
		return o;
	}
	
	private static String[] errorMessages;
	
	static {
		// Fragments for exception messages: indexes 3 and 4 frame a bad index, 0, 2 and 1 a bad
		// range, and 6 and 5 a bad paste start.
		errorMessages = new String[] { 
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))
		};
	}

	// Decodes an XOR-obfuscated string constant.
	private static char[] decodeChars(String s) {
		char[] a = s.toCharArray();
		if (a.length == 1) {
			// A single-character input gets this extra XOR before decodeString.
			a[0] ^= 47;
		}
		return a;
	}

	private static String decodeString(char[] b) {
		for (int i=0, u=b.length;i<u;i++) {
			// Each char is XORed with the key char at i mod 5, and the result is interned.
			b[i] ^= ("O!/y/".charAt(i%5));
		}
		return new String(b).intern();
	}
	
}
