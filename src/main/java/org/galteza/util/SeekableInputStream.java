package org.galteza.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An <code>InputStream</code> that loads pages of data on
 * demand from an underlying <code>RandomAccessFile</code>.
 */

public class SeekableInputStream extends InputStream {

	private final RandomAccessFile raf;
	private final File file;
	private final byte[] buffer;
	private final int size;
	private int bufferOffset;
	private int pos, markPos;

    /**
     * Create an <code>InputStream</code> that pages data on
     * demand off an underlying <code>RandomAccessFile</code>.
     * @param file the source file
     * @throws IOException if the file is too big (bigger than 2Gb),
     * or if the underlying <code>RandomAccessFile</code> could not be opened
     */
	public SeekableInputStream(File file) throws IOException {
		if (file.length()>=Integer.MAX_VALUE) {
			throw new IOException(tooLargeMessage);
		}
		this.buffer = new byte[8192];
		this.file = file;
		this.raf = new RandomAccessFile(file,"");
		this.size = (int)file.length();
		this.bufferOffset = Integer.MAX_VALUE;
	}
	
	public SeekableInputStream(InputStream in) throws IOException {
		if (!(in instanceof BufferedInputStream)) {
			in = new BufferedInputStream(in);
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int i;
		byte[] b = new byte[1024];
		while ((i=in.read(b))>=0) {
			bout.write(b,0,i);
		}
		this.buffer = bout.toByteArray();
		this.size = buffer.length;
		this.raf = null;
		this.file = null;
		this.bufferOffset = 0;
	}
	
	public int read() throws IOException {
		if (pos>=size) {
			return -1;
		} else if (pos<bufferOffset || pos>=bufferOffset+buffer.length) {
			loadBuffer(pos);
		}
		return buffer[pos++-bufferOffset] & 0xFF;
	} 
	
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	public int read(byte[] b, int offset, int count) throws IOException {
		if (count == 0) {
			return 0;
		} else if (pos>=size) {
			return -1;
		}
		int left = count;

		while (left > 0 && pos<size) {
			if (pos<bufferOffset || pos>=bufferOffset+buffer.length) {
				loadBuffer(pos);
			}
			int s = Math.min(bufferOffset + buffer.length, size) - pos;
			if (s > left) {
				s = left;
			}
			System.arraycopy(buffer,pos-bufferOffset,b,offset,s);
			left -= s;
			pos += s;
			offset += s;
		}
		return count - left;
	}

	private void loadBuffer(int offset) throws IOException {
		int s = offset + buffer.length > size ? size-offset : buffer.length;
		raf.seek(offset);
		raf.readFully(buffer, 0, s);
		this.bufferOffset = offset;
	}

	/**
	 * Move the current file position ahead by <code>n</code> bytes
	 * @return the number of bytes actually skipped
	 */
	public int skip(int n) throws IOException {
		int p = tell();
		return seek(tell()+n)-p;
	}
	
	/**
	 * Move the current file position one step (byte) back
	 */
	public void unread() {
		seek(tell()-1);
	}

	/**
	 * Seek to the specified file position
	 * @param n the position to seek to
	 * @return the new position
	 */
	public int seek(int n) {
		this.pos = n;
		if (pos > size) {
			pos = size;
		}
		if (pos < 0) {
			pos = 0;
		}
		return pos;
	}

	/**
	 * Close the underlying <code>RandomAccessFile</code>.
	 */
	public void close() throws IOException {
		if (raf != null) {
			raf.close();
		}
	}

	/**
	 * Return the number of bytes that can be read without a further
	 * disk read to reload the buffer. The value returned is the number
	 * of bytes available in the current buffer block, not the number
	 * of bytes left before the end of the stream.
	 */
	public int available() {
		return (pos>=bufferOffset && pos-bufferOffset<buffer.length) ? buffer.length - (pos - bufferOffset) : 0;
	}

	/**
	 * Return the length of the file
	 */
	public int length() {
		return size;
	}

	/**
	 * Return the current file position, ie the number of bytes since the start
	 * of the file
	 */
	public int tell() {
		return pos;
	}

	/**
	 * Set the position that the <code>reset()</code> method backs up to
	 * to the current position.
	 */
	public void mark(int readLimit) {
		markPos = pos;
	}

	/**
	 * Returns true, a <code>SeekableInputStream</code> does support
	 * <code>mark</code>.
	 * @return <code>true</code>
	 */
	public boolean markSupported() {
		return true;
	}

	/**
	 * Return to the previous <code>mark()</code> location if there is one,
	 * otherwise return to the start of the file
	 */
	public void reset() {
		pos = markPos;
	}

	/**
	 * Search forward for a sequence of bytes, returning true if they are found.
	 * As a side effect, the read position is moved back to where
	 * the match was found
	 * @param find the sequence of bytes to find
	 * @return <code>true</code> if the sequence was found, <code>false</code> if not.
	 */
	public boolean search(byte[] find) throws IOException {
		return search(find, Integer.MAX_VALUE);
	}
	
	public boolean search(byte[] find, int length) throws IOException {
		int flen = find.length;
		int count = 0;
		int b;
		do {
			count++;
			int start = tell();
			int offset = 0;
			b = read();
			while (offset < flen && b==(find[offset] & 0xFF)) {
				offset++;
				if (offset < flen)
					b = read();
			}
			if (offset == flen) {
				seek(start);
				return true;
			}
			if (offset > 0)
				seek(start + 1);
		} while (b>=0 && count<length);
		return false;
	}
	
	// Return an InputStream reading the whole underlying data.
	public InputStream getBuffer() throws IOException {
		return raf==null ? (InputStream)new ByteArrayInputStream(buffer) : 
											(InputStream)new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * Fully load an <code>InputStream</code> into memory. 
	 */
	public static final byte[] loadStream(InputStream in) throws IOException {
		try {
			in.reset();
		} catch (IOException e) { }
		
		byte[] b = new byte[8192];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int i;
		while ((i=in.read(b)) != -1) {
			bos.write(b,0,i);
		}
		bos.close();
		in.close();
		return bos.toByteArray();
	}
	
	private static String tooLargeMessage = decodeString(decodeChars(""));
	
	// Decodes an XOR-obfuscated string constant.
	private static char[] decodeChars(String s) {
		char[] a = s.toCharArray();
		if (a.length == 1) {
			a[0] ^= 121;
		}
		return a;
	}

	private static String decodeString(char[] b) {
		for (int i=0, u=b.length;i<u;i++) {
			b[i] ^= ("G\\!\u000Ey".charAt(i%5));
		}
		return new String(b).intern();
	}
	
}
