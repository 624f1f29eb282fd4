package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>ARC4OutputStream is an ARC4/RC4 filter you can add on to any other OutputStream to encode data written to that Java stream.</p>
 *
 */
public class ARC4OutputStream extends FilterOutputStream  {

	private int[] state = new int[256];
	private int i ;
	private int j ;

	/**
	 * Create a new ARC4OutputStream for the given <code>background</code> stream, that will encode data written using the key passed in.
	 * @param background the underlying stream, generally some sort of file output.
	 * @param key the key used to encode data, from 1 to 32 bytes
	 */
	public ARC4OutputStream(OutputStream background, byte[] key) {
		super(background);
		if (key!=null) {
			reset(background,key);
		}
	}

	/**
	 * Reset the ARC4OutputStream to use the given key and background stream, as if it was opened anew.
	 * @param background the output stream to write to, or <code>null</code> to leave the background stream as-is
	 * @param key the key used to encode data, 1 to 32 bytes
	 */
	public void reset(OutputStream background, byte[] key) {
		if (background!=null || this.out==null) {
			this.out = background;;
		}
		if (key==null || key.length<1 || key.length>32) {
			throw new IllegalArgumentException(message);
		};
		j = 0;
		i = 0;
		for (int z=0;z<state.length;z++) {
			state[z]=z;
		}
		for (int z=0,zz=0;z<state.length;z++) {
			zz = (zz + ((key[(z%key.length)]&0xff)) + state[z]) % 256;
			int k = state[z];
			state[z]=state[zz];
			state[zz]=k;
		}
	}

    	public void write(int k) throws IOException {
		i = (i + 1) % 256;
		j = (state[i] + j) % 256;
		int l = state[i];
		state[i]=state[j];
		state[j]=l;
		out.write((k ^ (state[((state[i] + state[j]) % 256)])) & 0xFF);
	}

    	public void write(byte[] b) throws IOException {
		for (int z=0;z<b.length;z++) {
			write(b[z]);
		}
	}

    	public void write(byte[] b, int off, int len) throws IOException {
		for (int z=off;z<off+len;z++) {
			write(b[z]);
		}
	}

	private static char[] toXorChars(String s) {
	    char c[] = s.toCharArray();
	    if (c.length==1) c[0]^=0xf;
	    return c;
	}

	private static String fromXorChars(char c[]) {
	    for (int i=0,l=c.length;i<l;i++)
		c[i]^=((new int[] {118,17,29,9,15})[i%5]);
	    return new String(c).intern();
	}
	private static String message = fromXorChars(toXorChars(""));
}
