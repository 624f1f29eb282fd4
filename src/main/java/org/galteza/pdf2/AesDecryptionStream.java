package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An OutputStream that reads the 16 byte initialization vector from the start
 * of the data, then passes the rest of the data through the decrypting cipher.
 * <p>
 * This stream should only be used from a StandardEncryptionHandler
 * implementation.
 * 
 */
class AesDecryptionStream extends FilterOutputStream {

    private final StandardEncryptionHandler handler;
    private ByteArrayOutputStream ivBuffer;
    private final byte[] key;

    AesDecryptionStream(StandardEncryptionHandler handler, OutputStream out, byte[] k)
        throws IOException {
        super(out);
        this.handler = handler;
        this.key = k;
        this.ivBuffer = new ByteArrayOutputStream();
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (ivBuffer == null) {
            out.write(b, off, len);
        } else {
            for (int i = 0; i < len; i++) {
                this.write(b[off + i]);
            }
        }
    }

    public void write(int b) throws IOException {
        if (ivBuffer != null) {
            ivBuffer.write(b);
            if (ivBuffer.size() == 16) {
                try {
                    byte[] iv = ivBuffer.toByteArray();
                    Cipher c = Cipher.getInstance(strings[0]);
                    c.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key, strings[1]),
                        new IvParameterSpec(iv));
                    out = new CipherOutputStream(out, c);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Error();
                }
                ivBuffer = null;
            }
        } else {
            out.write(b);
        }
    }

    private static String[] strings = new String[] { decode(toChars("")), decode(toChars("")) };

    private static char[] toChars(String string) {
        char[] data = string.toCharArray();
        if (data.length == 1)
            data[0] ^= 0x1b;
        return data;
    }
    
    private static String decode(char[] lookup) {
        for (int i=0;i<lookup.length;i++)
            lookup[i] ^= "\u0007R7C\u001b".charAt(i%5);
        return new String(lookup).intern();
    }
}
