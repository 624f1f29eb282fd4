package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A store for the data of PDF streams, and for a document written before its
 * signature is applied. Each piece of data is held in an {@link Cache.Entry}:
 * it is written once through the entry's OutputStream, closed, and may then be
 * read back as often as needed.
 * <p>
 * This implementation keeps every entry in memory. A subclass may override
 * {@link #newEntry} to keep the data elsewhere, and set itself with
 * {@link PDF#setCache(Cache)}.
 */
public class Cache {

    /**
     * Create a new Cache.
     */
    public Cache() {
    }

    /**
     * Create a new, empty entry.
     * @param initialSize the expected size of the data, in bytes
     */
    public Entry newEntry(int initialSize) {
        return new Entry(initialSize);
    }

    /**
     * A single piece of data held in a Cache. Data is written through
     * {@link #getOutputStream}; after {@link #close} it can be read any
     * number of times through {@link #getInputStream}, each stream starting
     * at the beginning of the data.
     */
    public static class Entry {

        private byte[] data;
        private int size;
        private boolean closed;
        private OutputStream out;

        /**
         * Create a new entry.
         * @param initialSize the expected size of the data, in bytes
         */
        protected Entry(int initialSize) {
            data = new byte[Math.max(initialSize, 16)];
        }

        /**
         * Return the stream the data is written to.
         * @throws IllegalStateException if the entry has already been closed
         */
        public OutputStream getOutputStream() {
            if (closed)
                throw new IllegalStateException("Cache entry is closed");
            if (out == null) {
                out = new OutputStream() {
                    public void write(int b) {
                        ensure(1);
                        data[size++] = (byte)b;
                    }
                    public void write(byte[] b, int off, int len) {
                        ensure(len);
                        System.arraycopy(b, off, data, size, len);
                        size += len;
                    }
                    public void close() {
                        Entry.this.close();
                    }
                };
            }
            return out;
        }

        private void ensure(int len) {
            if (closed)
                throw new IllegalStateException("Cache entry is closed");
            if (size + len > data.length) {
                byte[] b = new byte[Math.max(size + len, data.length * 2)];
                System.arraycopy(data, 0, b, 0, size);
                data = b;
            }
        }

        /**
         * Finish writing the entry. The data can be read from now on.
         */
        public void close() {
            closed = true;
        }

        /**
         * Return a new stream reading the data from the start.
         * @throws IllegalStateException if the entry is still being written
         */
        public InputStream getInputStream() {
            if (!closed)
                throw new IllegalStateException("Cache entry is still open");
            return new ByteArrayInputStream(data, 0, size);
        }

        /**
         * Return the number of bytes written to this entry.
         */
        public int size() {
            return size;
        }
    }
}
