package org.galteza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the SHA-1 message digest of the bytes passed to it.
 * <p>
 * Bytes are added with the <code>update</code> methods; {@link #getValue}
 * returns the 20-byte digest of everything added since the digest was
 * created, and starts a new digest.
 */
public class SHA1 {
	private final MessageDigest digest;

	/**
	 * Create a new, empty SHA-1 digest.
	 */
	public SHA1() {
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-1 is not available in this Java runtime", e);
		}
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
	 * Return the 20-byte digest of the bytes added so far. The digest is
	 * reset afterwards.
	 */
	public byte[] getValue() {
		return digest.digest();
	}
}
