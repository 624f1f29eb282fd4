package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream which reads from a queue of bytes. Subclasses decode data from
 * an underlying stream and {@link #push} the result onto the queue whenever
 * {@link #fillQueue} is called.
 */
public abstract class ByteQueueInputStream extends InputStream {

    protected InputStream in;
    private byte[] queue;
    private int head, tail;
    private boolean eof;

    /**
     * Create a new ByteQueueInputStream
     * @param in the stream the subclass decodes from
     * @param bufferSize the initial capacity of the queue
     */
    protected ByteQueueInputStream(InputStream in, int bufferSize) {
        this.in = in;
        this.queue = new byte[Math.max(bufferSize, 16)];
    }

    /**
     * Empty the queue and start reading from a new stream
     */
    public void reset(InputStream in) {
        this.in = in;
        head = tail = 0;
        eof = false;
    }

    /**
     * Decode more data and push at least <code>minCapacity</code> bytes onto the
     * queue, or fewer if the end of the data is reached.
     */
    protected abstract void fillQueue(int minCapacity) throws IOException;

    /**
     * Add bytes to the end of the queue
     */
    protected void push(byte[] buf, int off, int len) {
        if (tail + len > queue.length) {
            int used = tail - head;
            byte[] q = queue;
            if (used + len > queue.length) {
                q = new byte[Math.max(queue.length * 2, used + len)];
            }
            System.arraycopy(queue, head, q, 0, used);
            queue = q;
            head = 0;
            tail = used;
        }
        System.arraycopy(buf, off, queue, tail, len);
        tail += len;
    }

    private boolean ensure(int want) throws IOException {
        if (tail == head && !eof) {
            fillQueue(Math.max(want, queue.length / 2));
            if (tail == head) {
                eof = true;
            }
        }
        return tail > head;
    }

    public int read() throws IOException {
        return ensure(1) ? queue[head++] & 0xff : -1;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!ensure(len)) {
            return -1;
        }
        int n = Math.min(len, tail - head);
        System.arraycopy(queue, head, buf, off, n);
        head += n;
        return n;
    }

    public int available() {
        return tail - head;
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
