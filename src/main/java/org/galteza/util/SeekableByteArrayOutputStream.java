package org.galteza.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A {@link ByteArrayOutputStream} which reports its current position and gives
 * access to the bytes written without copying them where it can.
 */
public class SeekableByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Create a new SeekableByteArrayOutputStream with the default initial capacity
     */
    public SeekableByteArrayOutputStream() {
        super();
    }

    /**
     * Create a new SeekableByteArrayOutputStream
     * @param size the initial capacity, in bytes
     */
    public SeekableByteArrayOutputStream(int size) {
        super(Math.max(size, 0));
    }

    /**
     * Return the current position in the stream, which is the number of
     * bytes written since it was created or last reset
     */
    public int tell() {
        return count;
    }

    /**
     * Return the bytes written to this stream. The returned array is exactly
     * {@link #size()} bytes long; it is the stream's own buffer, trimmed if
     * necessary, so it must not be modified while the stream is still in use.
     */
    public synchronized byte[] getUnderlyingByteArray() {
        if (buf.length != count) {
            byte[] b = new byte[count];
            System.arraycopy(buf, 0, b, 0, count);
            buf = b;
        }
        return buf;
    }

    /**
     * Return an InputStream which reads the bytes written to this stream,
     * without copying them.
     */
    public synchronized InputStream getUnderlyingByteArrayAsInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }
}
