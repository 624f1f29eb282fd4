package org.galteza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the MD5 message digest of the bytes passed to it.
 * <p>
 * Bytes are added with the <code>update</code> methods; {@link #getValue}
 * returns the 16-byte digest of everything added since the digest was
 * created or last reset, and starts a new digest.
 */
public class MD5 {
	private final MessageDigest digest;

	/**
	 * Create a new, empty MD5 digest.
	 */
	public MD5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is not available in this Java runtime", e);
		}
	}

	/**
	 * Add a single byte to the digest.
	 * @param b the byte to add; only its low eight bits are used
	 */
	public void update(int b) {
		digest.update((byte)b);
	}

	/**
	 * Add all the bytes of an array to the digest.
	 */
	public void update(byte[] b) {
		digest.update(b);
	}

	/**
	 * Add <code>len</code> bytes of an array, starting at <code>off</code>, to the digest.
	 */
	public void update(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	/**
	 * Return the 16-byte digest of the bytes added so far. The digest is
	 * reset afterwards.
	 */
	public byte[] getValue() {
		return digest.digest();
	}

	/**
	 * Discard the bytes added so far.
	 */
	public void reset() {
		digest.reset();
	}
}
