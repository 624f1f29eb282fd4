package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream filter which compresses data with the PackBits run-length
 * encoding used by TIFF and by the PDF <code>RunLengthDecode</code> filter. Each
 * row of data is compressed on its own, so no run crosses the end of a row.
 */
public final class RLEOutputStream extends FilterOutputStream {

    private final byte[] row;
    private int pos;

    /**
     * Create a new RLEOutputStream
     * @param out the stream to write the compressed data to
     * @param rowLength the length of one row of data, in bytes
     */
    public RLEOutputStream(OutputStream out, int rowLength) {
        super(out);
        if (rowLength < 1)
            throw new IllegalArgumentException("Row length must be positive: " + rowLength);
        row = new byte[rowLength];
    }

    public void write(int b) throws IOException {
        row[pos++] = (byte)b;
        if (pos == row.length)
            encodeRow();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = Math.min(len, row.length - pos);
            System.arraycopy(b, off, row, pos, n);
            pos += n;
            off += n;
            len -= n;
            if (pos == row.length)
                encodeRow();
        }
    }

    /**
     * Compress the first <code>pos</code> bytes of the row buffer and write them.
     * Runs of three or more equal bytes become a repeat code, everything else
     * goes in literal blocks of up to 128 bytes.
     */
    private void encodeRow() throws IOException {
        int len = pos;
        int i = 0;
        while (i < len) {
            int run = 1;
            while (i + run < len && run < 128 && row[i + run] == row[i])
                run++;
            if (run >= 3 || (run == 2 && i + run == len)) {
                out.write(1 - run);
                out.write(row[i]);
                i += run;
            }
            else {
                // literal block: stops before the next run of three or more
                int start = i;
                while (i < len && i - start < 128) {
                    if (i + 2 < len && row[i] == row[i + 1] && row[i] == row[i + 2])
                        break;
                    i++;
                }
                out.write(i - start - 1);
                out.write(row, start, i - start);
            }
        }
        pos = 0;
    }

    /**
     * Compress any partial row left in the buffer, then close the underlying stream
     */
    public void close() throws IOException {
        if (pos > 0)
            encodeRow();
        super.close();
    }
}
