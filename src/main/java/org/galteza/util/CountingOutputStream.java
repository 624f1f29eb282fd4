package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A filter that passes everything written to it on to another stream,
 * and counts the bytes, so the writer knows the offset it has reached.
 */
public class CountingOutputStream extends FilterOutputStream {
	private int count;

	/**
	 * Create a CountingOutputStream writing to <code>out</code>, with a count of zero.
	 */
	public CountingOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		out.write(b);
		count++;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		count += len;
	}

	/**
	 * Return the number of bytes written through this stream so far.
	 */
	public int tell() {
		return count;
	}
}
