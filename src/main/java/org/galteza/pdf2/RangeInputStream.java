package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads only some ranges of another stream. The ranges
 * are given as pairs of (offset, length), in increasing order of offset.
 * Offsets are counted from the position the wrapped stream is at when this
 * stream starts reading, so a single pair reads <code>length</code> bytes
 * after skipping <code>offset</code> bytes. Reading stops at the end of the
 * last range or at the end of the wrapped stream, whichever comes first.
 * <p>
 * Closing this stream does not close the wrapped stream, which may be
 * shared with other RangeInputStreams reading one after the other.
 */
class RangeInputStream extends InputStream {

    private final InputStream in;
    private final int[] ranges;
    private int next;           // index of the next pair in ranges
    private long position;      // bytes consumed from the wrapped stream
    private long remaining;     // bytes left in the current range
    private boolean eof;

    RangeInputStream(InputStream in, int[] ranges) {
        if (ranges.length % 2 != 0)
            throw new IllegalArgumentException("Ranges must be given as (offset, length) pairs");
        this.in = in;
        this.ranges = ranges;
    }

    // Move to the next range with bytes left, skipping up to its offset.
    // Return false if there are no more ranges or the wrapped stream ended.
    private boolean advance() throws IOException {
        while (remaining == 0 && !eof) {
            if (next >= ranges.length)
                return false;
            long offset = ranges[next++];
            long length = ranges[next++];
            if (offset < position)
                throw new IOException("Range at " + offset + " overlaps the previous range");
            while (position < offset) {
                long n = in.skip(offset - position);
                if (n <= 0) {
                    if (in.read() < 0) {
                        eof = true;
                        return false;
                    }
                    n = 1;
                }
                position += n;
            }
            remaining = Math.max(0, length);
        }
        return !eof;
    }

    public int read() throws IOException {
        if (!advance())
            return -1;
        int c = in.read();
        if (c < 0) {
            eof = true;
            return -1;
        }
        position++;
        remaining--;
        return c;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (!advance())
            return -1;
        int n = in.read(buf, off, (int)Math.min(len, remaining));
        if (n < 0) {
            eof = true;
            return -1;
        }
        position += n;
        remaining -= n;
        return n;
    }

    public int available() throws IOException {
        return eof ? 0 : (int)Math.min(remaining, in.available());
    }
}
