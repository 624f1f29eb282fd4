package org.galteza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream filter which compresses bilevel image data with the CCITT
 * Group 4 (ITU-T T.6) fax encoding, as used by TIFF compression type 4 and the
 * PDF <code>CCITTFaxDecode</code> filter with <code>K&lt;0</code>.
 *
 * <p>Data is written as packed rows of one bit per pixel, most significant bit
 * first, each row padded to a whole number of bytes. The compressed data ends
 * with an EOFB code when the stream is closed.</p>
 */
public final class CCITTOutputStream extends FilterOutputStream {

    private final int columns;
    private final boolean invert;
    private final int rowBytes;
    private byte[] row, ref;
    private int pos;
    private int bitBuffer, bitCount;
    private boolean closed;

    // Terminating codes for run lengths 0-63 as {code, length}, from ITU-T T.4 tables 2 and 3
    private static final int[][] WHITE_TERMINATING = {
        {0x35,8},{0x7,6},{0x7,4},{0x8,4},{0xb,4},{0xc,4},{0xe,4},{0xf,4},
        {0x13,5},{0x14,5},{0x7,5},{0x8,5},{0x8,6},{0x3,6},{0x34,6},{0x35,6},
        {0x2a,6},{0x2b,6},{0x27,7},{0xc,7},{0x8,7},{0x17,7},{0x3,7},{0x4,7},
        {0x28,7},{0x2b,7},{0x13,7},{0x24,7},{0x18,7},{0x2,8},{0x3,8},{0x1a,8},
        {0x1b,8},{0x12,8},{0x13,8},{0x14,8},{0x15,8},{0x16,8},{0x17,8},{0x28,8},
        {0x29,8},{0x2a,8},{0x2b,8},{0x2c,8},{0x2d,8},{0x4,8},{0x5,8},{0xa,8},
        {0xb,8},{0x52,8},{0x53,8},{0x54,8},{0x55,8},{0x24,8},{0x25,8},{0x58,8},
        {0x59,8},{0x5a,8},{0x5b,8},{0x4a,8},{0x4b,8},{0x32,8},{0x33,8},{0x34,8}
    };
    private static final int[][] BLACK_TERMINATING = {
        {0x37,10},{0x2,3},{0x3,2},{0x2,2},{0x3,3},{0x3,4},{0x2,4},{0x3,5},
        {0x5,6},{0x4,6},{0x4,7},{0x5,7},{0x7,7},{0x4,8},{0x7,8},{0x18,9},
        {0x17,10},{0x18,10},{0x8,10},{0x67,11},{0x68,11},{0x6c,11},{0x37,11},{0x28,11},
        {0x17,11},{0x18,11},{0xca,12},{0xcb,12},{0xcc,12},{0xcd,12},{0x68,12},{0x69,12},
        {0x6a,12},{0x6b,12},{0xd2,12},{0xd3,12},{0xd4,12},{0xd5,12},{0xd6,12},{0xd7,12},
        {0x6c,12},{0x6d,12},{0xda,12},{0xdb,12},{0x54,12},{0x55,12},{0x56,12},{0x57,12},
        {0x64,12},{0x65,12},{0x52,12},{0x53,12},{0x24,12},{0x37,12},{0x38,12},{0x27,12},
        {0x28,12},{0x58,12},{0x59,12},{0x2b,12},{0x2c,12},{0x5a,12},{0x66,12},{0x67,12}
    };
    // Make-up codes for run lengths 64-1728 in steps of 64
    private static final int[][] WHITE_MAKEUP = {
        {0x1b,5},{0x12,5},{0x17,6},{0x37,7},{0x36,8},{0x37,8},{0x64,8},{0x65,8},
        {0x68,8},{0x67,8},{0xcc,9},{0xcd,9},{0xd2,9},{0xd3,9},{0xd4,9},{0xd5,9},
        {0xd6,9},{0xd7,9},{0xd8,9},{0xd9,9},{0xda,9},{0xdb,9},{0x98,9},{0x99,9},
        {0x9a,9},{0x18,6},{0x9b,9}
    };
    private static final int[][] BLACK_MAKEUP = {
        {0xf,10},{0xc8,12},{0xc9,12},{0x5b,12},{0x33,12},{0x34,12},{0x35,12},{0x6c,13},
        {0x6d,13},{0x4a,13},{0x4b,13},{0x4c,13},{0x4d,13},{0x72,13},{0x73,13},{0x74,13},
        {0x75,13},{0x76,13},{0x77,13},{0x52,13},{0x53,13},{0x54,13},{0x55,13},{0x5a,13},
        {0x5b,13},{0x64,13},{0x65,13}
    };
    // Make-up codes shared by both colours for run lengths 1792-2560
    private static final int[][] EXTENDED_MAKEUP = {
        {0x8,11},{0xc,11},{0xd,11},{0x12,12},{0x13,12},{0x14,12},{0x15,12},
        {0x16,12},{0x17,12},{0x1c,12},{0x1d,12},{0x1e,12},{0x1f,12}
    };
    // Vertical mode codes for a1-b1 = -3 to 3, from ITU-T T.4 table 4
    private static final int[][] VERTICAL = {
        {0x2,7},{0x2,6},{0x2,3},{0x1,1},{0x3,3},{0x3,6},{0x3,7}
    };
    private static final int PASS = 0x1, PASS_LENGTH = 4;
    private static final int HORIZONTAL = 0x1, HORIZONTAL_LENGTH = 3;
    private static final int EOL = 0x1, EOL_LENGTH = 12;

    /**
     * Create a new CCITTOutputStream
     * @param out the stream to write the compressed data to
     * @param columns the width of the image in pixels
     * @param invert if false, a 1 bit in the data written is a black pixel;
     * if true, a 0 bit is a black pixel
     */
    public CCITTOutputStream(OutputStream out, int columns, boolean invert) {
        super(out);
        if (columns < 1)
            throw new IllegalArgumentException("Columns must be positive: " + columns);
        this.columns = columns;
        this.invert = invert;
        this.rowBytes = (columns + 7) >> 3;
        this.row = new byte[rowBytes];
        this.ref = new byte[rowBytes]; // the imaginary row above the first is all white
    }

    public void write(int b) throws IOException {
        row[pos++] = (byte)(invert ? ~b : b);
        if (pos == rowBytes)
            encodeRow();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off, end = off + len; i < end; i++)
            write(b[i]);
    }

    /**
     * Return the colour of a pixel, true for black. The pixel before the first
     * of a row is white.
     */
    private boolean isBlack(byte[] r, int x) {
        return x >= 0 && (r[x >> 3] & (0x80 >> (x & 7))) != 0;
    }

    /**
     * Return the first changing element after position <code>x</code>, that is the
     * first pixel whose colour differs from the one before it, or
     * <code>columns</code> if there is none
     */
    private int nextChange(byte[] r, int x) {
        boolean c = isBlack(r, x);
        for (x++; x < columns; x++) {
            if (isBlack(r, x) != c)
                return x;
        }
        return columns;
    }

    /**
     * Encode the current row against the reference row (two-dimensional coding)
     */
    private void encodeRow() throws IOException {
        int a0 = -1;
        boolean black = false;
        while (a0 < columns) {
            int a1 = nextChange(row, a0);
            int b1 = nextChange(ref, a0);
            if (b1 < columns && isBlack(ref, b1) == black)
                b1 = nextChange(ref, b1);
            int b2 = b1 < columns ? nextChange(ref, b1) : columns;
            if (b2 < a1) {
                writeBits(PASS, PASS_LENGTH);
                a0 = b2;
            }
            else if (Math.abs(a1 - b1) <= 3) {
                int[] code = VERTICAL[a1 - b1 + 3];
                writeBits(code[0], code[1]);
                a0 = a1;
                black = !black;
            }
            else {
                int a2 = a1 < columns ? nextChange(row, a1) : columns;
                writeBits(HORIZONTAL, HORIZONTAL_LENGTH);
                writeRun(a1 - Math.max(a0, 0), black);
                writeRun(a2 - a1, !black);
                a0 = a2;
            }
        }
        byte[] tmp = ref;
        ref = row;
        row = tmp;
        pos = 0;
    }

    /**
     * Write the codes for one run of pixels of one colour
     */
    private void writeRun(int run, boolean black) throws IOException {
        while (run >= 2560) {
            writeBits(EXTENDED_MAKEUP[12][0], EXTENDED_MAKEUP[12][1]);
            run -= 2560;
        }
        if (run >= 1792) {
            int[] code = EXTENDED_MAKEUP[(run >> 6) - 28];
            writeBits(code[0], code[1]);
            run &= 63;
        }
        else if (run >= 64) {
            int[] code = (black ? BLACK_MAKEUP : WHITE_MAKEUP)[(run >> 6) - 1];
            writeBits(code[0], code[1]);
            run &= 63;
        }
        int[] code = (black ? BLACK_TERMINATING : WHITE_TERMINATING)[run];
        writeBits(code[0], code[1]);
    }

    private void writeBits(int code, int length) throws IOException {
        bitBuffer = (bitBuffer << length) | code;
        bitCount += length;
        while (bitCount >= 8) {
            bitCount -= 8;
            out.write(bitBuffer >> bitCount);
            bitBuffer &= (1 << bitCount) - 1;
        }
    }

    /**
     * Encode any partial row left (padded with white), write the EOFB code,
     * pad the last byte with zero bits and close the underlying stream
     */
    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        try {
            if (pos > 0) {
                while (pos < rowBytes)
                    row[pos++] = 0;
                encodeRow();
            }
            writeBits(EOL, EOL_LENGTH);
            writeBits(EOL, EOL_LENGTH);
            if (bitCount > 0)
                writeBits(0, 8 - bitCount);
        } finally {
            super.close();
        }
    }
}
