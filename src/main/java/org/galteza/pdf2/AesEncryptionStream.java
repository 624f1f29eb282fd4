package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An OutputStream that writes a random 16 byte initialization vector, then
 * passes the data through an AES cipher in CBC mode with PKCS#5 padding.
 * For <code>n</code> bytes of data it writes <code>n + 32 - n % 16</code>
 * bytes. It is the mirror of {@link AesDecryptionStream}.
 * <p>
 * This stream should only be used from a StandardEncryptionHandler
 * implementation.
 */
class AesEncryptionStream extends FilterOutputStream {

    private static SecureRandom random;

    AesEncryptionStream(OutputStream out, byte[] key) throws IOException, GeneralSecurityException {
        super(out);
        byte[] iv = new byte[16];
        synchronized (AesEncryptionStream.class) {
            if (random == null) {
                random = new SecureRandom();
            }
            random.nextBytes(iv);
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        out.write(iv);
        this.out = new CipherOutputStream(out, c);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
