package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that sits after an AES decryption cipher and removes the
 * padding from the decrypted data.
 * <p>
 * This stream should only be used from a StandardEncryptionHandler
 * implementation.
 * 
 */
class PaddingRemovalStream extends FilterOutputStream {
    private final StandardEncryptionHandler handler;
    private byte[] buffer;
    private int count;

    PaddingRemovalStream(StandardEncryptionHandler handler, OutputStream out) throws IOException {
        super(out);
        this.handler = handler;
        this.buffer = new byte[16];
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    public void write(int b) throws IOException {
        if (count > 15) {
            out.write(buffer[(count & 15)]);
        }
        buffer[(count & 15)] = (byte) b;
        count++;
    }

    public void close() throws IOException {
        int last = buffer[15] & 0xff;
        if (last > 16) {
            last = 16;
        }
        for (int i = 0; i < 16 - last; i++) {
            out.write(buffer[i]);
        }
        super.close();
    }
}
