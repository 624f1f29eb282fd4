/*
 * Decompresses CCITT fax code words (the ITU-T T.4 tables built below) into packed rows of one bit
 * per pixel, served through the InputStream read methods. Whenever the current row has been fully
 * read, fillBuffer swaps the two row buffers, so the row just delivered becomes the reference row,
 * clears the new one and decodes into it with decodeTwoDimRow or decodeOneDimRow. Both decoders
 * pull code words through readCode, which walks static lookup tables built once at class load.
 * They paint black spans with fillRange and consult the reference row through isWhiteAt. Decoded
 * rows hold 1 for black, and read inverts bytes on the way out when blackIs1 is false; reset
 * rebinds the decoder to a new source and starts again from an all-white reference row.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a CCITT-compressed bitstream into raw bitmapped data, one row at a time.
 */
final public class CCITTInputStream extends InputStream implements ResettableFilterInputStream {

    private final boolean encodedEol, byteAligned, twoDimensional, lsbFirst, blackIs1;
    private final int columns;
    /**
     * Used only by the one-dimensional decoder: whether the current row is coded with
     * two-dimensional mode codes, as chosen by the tag bit after an EOL when encodedEol is set; it
     * carries over from row to row.
     */
    private boolean inMode2D;
    /**
     * bytesAvailable counts decoded bytes of the current row not yet returned, readPos is the next
     * byte to return, and rowNumber counts successfully decoded rows for the diagnostics.
     */
    private int bytesAvailable, rowNumber, readPos;
    /**
     * Each bit is one pixel, most significant bit first, set for black; refRowBuffer holds the
     * previously decoded row that two-dimensional codes refer to.
     */
    private byte rowBuffer[], refRowBuffer[];
    private BitStreamInputStream bits;

    /**
     * bitMasks[n] selects pixel n of a byte, and edgeMasks[n] covers pixels n through 7 of a byte.
     */
    private static final byte bitMasks[];
    private static final byte edgeMasks[];
    /**
     * Each code table is indexed by the code's bits with a leading 1 prefixed (see buildCode and
     * readCode) and stores the code's index plus one, so 0 means no code ends at that bit pattern.
     */
    private static final short modeCodes[];
    private static final short blackCodes[];
    private static final short whiteCodes[];
    /**
     * Maps a code index to the number of pixels it stands for.
     */
    private static final int runLengths[];
    /**
     * Diagnostic texts, built at class load by unscramble; the decoders use indexes 0 to 4.
     */
    private static String messages[] = {
        unscramble(stringToChars("")),
        unscramble(stringToChars("")),
        unscramble(stringToChars("")),
        unscramble(stringToChars("")),
        unscramble(stringToChars(""))
    };

    static {
        bitMasks = new byte[] { (byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
        edgeMasks = new byte[] { (byte)0xff, 0x7f, 0x3f, 0x1f, 0x0f, 0x07, 0x03, 0x01 };
        // ITU-T T.4 code words, as (length << 16) | (bits left-aligned in 16): white terminating
        // 0-63, black terminating 0-63, white make-up 64-1728, EOL, black make-up 64-1728, EOL,
        // extended make-up 1792-2560
        int codes[] = {
            0x83500, 0x61c00, 0x47000, 0x48000, 0x4b000, 0x4c000, 0x4e000, 0x4f000,
            0x59800, 0x5a000, 0x53800, 0x54000, 0x62000, 0x60c00, 0x6d000, 0x6d400,
            0x6a800, 0x6ac00, 0x74e00, 0x71800, 0x71000, 0x72e00, 0x70600, 0x70800,
            0x75000, 0x75600, 0x72600, 0x74800, 0x73000, 0x80200, 0x80300, 0x81a00,
            0x81b00, 0x81200, 0x81300, 0x81400, 0x81500, 0x81600, 0x81700, 0x82800,
            0x82900, 0x82a00, 0x82b00, 0x82c00, 0x82d00, 0x80400, 0x80500, 0x80a00,
            0x80b00, 0x85200, 0x85300, 0x85400, 0x85500, 0x82400, 0x82500, 0x85800,
            0x85900, 0x85a00, 0x85b00, 0x84a00, 0x84b00, 0x83200, 0x83300, 0x83400,
            0xa0dc0, 0x34000, 0x2c000, 0x28000, 0x36000, 0x43000, 0x42000, 0x51800,
            0x61400, 0x61000, 0x70800, 0x70a00, 0x70e00, 0x80400, 0x80700, 0x90c00,
            0xa05c0, 0xa0600, 0xa0200, 0xb0ce0, 0xb0d00, 0xb0d80, 0xb06e0, 0xb0500,
            0xb02e0, 0xb0300, 0xc0ca0, 0xc0cb0, 0xc0cc0, 0xc0cd0, 0xc0680, 0xc0690,
            0xc06a0, 0xc06b0, 0xc0d20, 0xc0d30, 0xc0d40, 0xc0d50, 0xc0d60, 0xc0d70,
            0xc06c0, 0xc06d0, 0xc0da0, 0xc0db0, 0xc0540, 0xc0550, 0xc0560, 0xc0570,
            0xc0640, 0xc0650, 0xc0520, 0xc0530, 0xc0240, 0xc0370, 0xc0380, 0xc0270,
            0xc0280, 0xc0580, 0xc0590, 0xc02b0, 0xc02c0, 0xc05a0, 0xc0660, 0xc0670,
            0x5d800, 0x59000, 0x65c00, 0x76e00, 0x83600, 0x83700, 0x86400, 0x86500,
            0x86800, 0x86700, 0x96600, 0x96680, 0x96900, 0x96980, 0x96a00, 0x96a80,
            0x96b00, 0x96b80, 0x96c00, 0x96c80, 0x96d00, 0x96d80, 0x94c00, 0x94c80,
            0x94d00, 0x66000, 0x94d80, 0xc0010, 0xa03c0, 0xc0c80, 0xc0c90, 0xc05b0,
            0xc0330, 0xc0340, 0xc0350, 0xd0360, 0xd0368, 0xd0250, 0xd0258, 0xd0260,
            0xd0268, 0xd0390, 0xd0398, 0xd03a0, 0xd03a8, 0xd03b0, 0xd03b8, 0xd0290,
            0xd0298, 0xd02a0, 0xd02a8, 0xd02d0, 0xd02d8, 0xd0320, 0xd0328, 0xc0010,
            0xb0100, 0xb0180, 0xb01a0, 0xc0120, 0xc0130, 0xc0140, 0xc0150, 0xc0160,
            0xc0170, 0xc01c0, 0xc01d0, 0xc01e0, 0xc01f0
        };
        // two-dimensional mode codes: P, H, V0, VR1, VR2, VR3, VL1, VL2, VL3
        int makeupCodes[] = {
            0x41000, 0x32000, 0x18000, 0x36000, 0x60c00, 0x70600, 0x34000, 0x60800,
            0x70400
        };

        int last = 0;
        // The 13-bit codes in the tables all begin with several zeros, which keeps every built
        // index below 8320.
        whiteCodes = new short[8320];
        blackCodes = new short[8320];
        modeCodes = new short[8320];
        for (short i = 0; i < codes.length; i++) {
            int len = (codes[i]>>16);
            int pos = (codes[i]&0xffff);
            int c1;
            c1 = buildCode(pos, len);
            // White codes are indexes 0-63, 128-155 (white make-up plus its EOL) and 184 onwards
            // (the extended make-up codes shared by both colours).
            if (i < 64 || (i >= 128 && i < 128 + 28) || (i >= 128 + 56)) {
                whiteCodes[c1] = (short)(i+1);
            }
            // Black codes are indexes 64-127 and 156 onwards, which takes in the black EOL at 183
            // and the shared extended make-up codes.
            if ((i >= 64 && i < 128) || (i >= 128 + 28)) {
                blackCodes[c1] = (short)(i+1);
            }
            if (c1 > last)
                last = c1;
        }
        for (short i = 0; i < makeupCodes.length; i++) {
            int len = (makeupCodes[i]>>16);
            int pos = (makeupCodes[i]&0xffff);
            int c = buildCode(pos, len);
            // Mode codes land at 197 + i: pass is 197, horizontal 198, V0 199, VR1-VR3 200-202 and
            // VL1-VL3 203-205, the values the decoders test.
            modeCodes[c] = (short)(codes.length + (i+1));
            if (c > last)
                last = c;
        }
        // The 12-bit EOL 000000000001 builds index (1<<12)+1; mapping it to 155 in all three
        // tables lets any table report an EOL.
        modeCodes[(1<<12)+1] = blackCodes[(1<<12)+1] = whiteCodes[(1<<12)+1] = 156;
        // The same EOL preceded by one extra zero bit, 13 bits long, also decodes as EOL.
        modeCodes[(1<<13)+1] = blackCodes[(1<<13)+1] = whiteCodes[(1<<13)+1] = 156;

        runLengths = new int[198];
        int i;
        // Terminating codes give runs 0-63, both for white (indexes 0-63) and for black (64-127).
        for (i = 0; i < 64; i++)
            runLengths[i] = runLengths[i+64] = i;
        // Make-up index 128 gives 64 and 154 gives 1728; the copy at +28 fills the black make-up
        // indexes 156-182.
        for (i = 128; i < 128 + 27; i++)
            runLengths[i] = runLengths[i+28] = (i-127) * 64;
        // Extended make-up index 184 gives 1792 and 196 gives 2560; indexes 155, 183 and 197 stay
        // 0.
        for (i = 184; i < 128 + 69; i++)
            runLengths[i] = (i-184) * 64 + 1792;
    }

    public CCITTInputStream(InputStream in, int columns, boolean twoDimensional, boolean byteAligned, boolean encodedEol, boolean lsbFirst, boolean blackIs1) {
        super();
        this.lsbFirst = lsbFirst;
        this.byteAligned = byteAligned;
        this.encodedEol = encodedEol;
        this.twoDimensional = twoDimensional;
        this.columns = columns;
        this.blackIs1 = blackIs1;
        this.bits = new BitStreamInputStream(in, lsbFirst);
        // A field size of 1 makes each readBitField call return a single bit, or a negative value
        // at the end of input.
        this.bits.setBitFieldSize(1);
        // Rows are padded to whole bytes: 1728 columns give 216 bytes, and 10 columns give 2 bytes
        // with the last 6 bits unused.
        this.rowBuffer = new byte[((columns + 7) >> 3)];
        this.refRowBuffer = new byte[((columns + 7) >> 3)];
    }

    public void reset(InputStream in) {
        bits = new BitStreamInputStream(in, lsbFirst);
        bits.setBitFieldSize(1);
        // Clearing both buffers makes the first row after a reset refer to an all-white row.
        for (int i = 0; i < rowBuffer.length; i++) {
            rowBuffer[i] = refRowBuffer[i] = 0;
        }
        rowNumber = readPos = bytesAvailable = 0;
        inMode2D = false;
    }

    public void close() throws IOException {
        bits.close();
    }

    public int read() throws IOException {
        // A failed decode leaves bytesAvailable at 0, so the second test reports the end of the
        // stream.
        if (bytesAvailable == 0)
            fillBuffer();
        if (bytesAvailable == 0)
            return -1;
        // Decoded bits are 1 for black; when blackIs1 is false the byte is inverted so 0 means
        // black in the output.
        int ret = blackIs1 ? rowBuffer[readPos] : ~rowBuffer[readPos];
        ret &= 0xff;
        // The modulo brings readPos back to 0 once the last byte of the row is returned, ready for
        // the next row.
        readPos = (readPos + 1) % rowBuffer.length;
        bytesAvailable--;
        return ret;    
    }

    public int read(byte buf[], int offset, int length) throws IOException {
        if (bytesAvailable == 0)
            fillBuffer();
        if (bytesAvailable == 0)
            return -1;
        // A call never reaches past the end of the current row, so callers needing more bytes must
        // call again.
        if (length > bytesAvailable)
            length = bytesAvailable;
        System.arraycopy(rowBuffer, readPos, buf, offset, length);
        if (!blackIs1) {
            for (int i = offset; i < offset + length; i++) {
                buf[i] = (byte)~buf[i];
            }
        }
        readPos = (readPos + length) % rowBuffer.length;
        bytesAvailable -= length;
        return length;
    }

    private void fillBuffer() throws IOException {
        // Swapping makes the row just delivered the reference row for the next one without
        // copying.
        byte tmp[] = rowBuffer;
        rowBuffer = refRowBuffer;
        refRowBuffer = tmp;
        for (int i = 0; i < rowBuffer.length; i++) {
            rowBuffer[i] = 0;
        }
        boolean success = twoDimensional ? decodeTwoDimRow() : decodeOneDimRow();
        // On failure rowNumber is not advanced and bytesAvailable stays 0.
        if (success) {
            bytesAvailable = rowBuffer.length;
            rowNumber++;
        }
    }

    /**
     * Read bits until they form a code found in the given table, and
     * return the index of that code, or -1 at the end of the stream.
     */
    private final int readCode(short codes[]) throws IOException {
        // pos walks the implicit binary tree of the tables: each bit b turns pos into 2*pos + b.
        // Starting from 1 keeps codes of different lengths apart, e.g. bits 0111 lead through 2,
        // 5, 11 to 23, where whiteCodes holds 3 (white run 2).
        int pos = 1;
        int bits2 = 0;
        for (;;) {
            int b = bits.readBitField();
            bits2 = (bits2 << 1) + b;
            if (b < 0)
                return -1;
            pos += ((b==0) ? pos : pos + 1);
            if (codes[pos] != 0)
                return codes[pos]-1;
            // Once no entry can be reached any more, the bits are either fill zeros ahead of an
            // EOL or a code not in the table.
            if (pos * 2 >= codes.length) {
                // After all zero bits, up to 18 more bits are scanned for the 1 that ends the EOL;
                // otherwise an IOException with messages[2] is thrown.
                if (bits2 == 0) {
                    for (int i = 0; i < 18; i++) {
                        if (bits.readBitField() == 1) {
                            return 155; // EOL
                        }
                    }
                }
                throw new IOException(messages[2]);
            }
        }
    }

    private boolean decodeTwoDimRow() throws IOException {
        // a0 starts at -1, an imaginary white pixel ahead of the row; isWhiteAt treats that
        // position as white.
        int code, a0 = -1;
        boolean whiteRun = true;
        while (a0 != columns) {
            code = readCode(modeCodes);
            // Running out of input or meeting an EOL ends the row early, and the method then
            // returns false.
            if (code < 0 || code == 155) // error, or EOL
                break;
            if (code == 198) {
                // horizontal mode: two runs follow
                if (a0 < 0)
                    a0 = 0;
                int a1 = a0;
                int mode;
                // Make-up codes add to the run and the loop keeps reading until a terminating code
                // completes it.
                do {
                    mode = readCode(whiteRun ? whiteCodes : blackCodes);
                    if (mode < 0) {
                        System.err.println(messages[3] + a0 + messages[4] + rowNumber);
                        a1 = columns;
                        break;
                    }
                    a1 += runLengths[mode];
                } while (isMakeupCode(mode));
                if (mode == 155) { // EOL
                    throw new IOException(messages[1]);
                }
                whiteRun = !whiteRun;
                int a2 = a1;
                do {
                    mode = readCode(whiteRun ? whiteCodes : blackCodes);
                    if (mode < 0) {
                        System.err.println(messages[3] + a0 + messages[4] + rowNumber);
                        a1 = columns;
                        break;
                    }
                    a2 += runLengths[mode];
                } while (isMakeupCode(mode));
                if (mode == 155) { // EOL
                    throw new IOException(messages[1]);
                }
                // whiteRun now names the colour of the second run, so a white second run means the
                // first one, a0 to a1, was black.
                if (whiteRun)
                    fillRange(a0, a1);
                else
                    fillRange(a1, a2);
                a0 = a2;
            } else if (code == 197) {
                // pass mode: skip to the second change in the reference row
                boolean isWhite = isWhiteAt(a0);
                int b1;
                // b1 is the first pixel right of a0 where the reference row changes from the
                // current colour to the opposite one, or columns if there is none.
                for (b1 = a0 + 1; b1 < columns; b1++) {
                    boolean w = isWhiteAt(b1);
                    if (isWhite == whiteRun && w != whiteRun)
                        break;
                    isWhite = w;
                }
                isWhite = isWhiteAt(b1);
                int b2;
                // b2 is the next change after b1, back to the current colour.
                for (b2 = b1 + 1; b2 < columns; b2++) {
                    boolean w = isWhiteAt(b2);
                    if (isWhite != whiteRun && w == whiteRun)
                        break;
                    isWhite = w;
                }
                if (!whiteRun)
                    fillRange(a0, b2);
                a0 = b2;
                // Together with the toggle after the if chain this leaves the colour unchanged, as
                // pass mode keeps it.
                whiteRun = !whiteRun;
            } else {
                // vertical mode: offset from the next change in the reference row
                boolean isWhite = isWhiteAt(a0);
                int b1;
                for (b1 = a0 + 1; b1 < columns; b1++) {
                    boolean w = isWhiteAt(b1);
                    if (isWhite == whiteRun && w != whiteRun)
                        break;
                    isWhite = w;
                }
                int offset;
                switch (code) {
                    case 205: offset=-3; break; // Vl3
                    case 204: offset=-2; break; // Vl2
                    case 203: offset=-1; break; // Vl1
                    case 200: offset=1; break; // Vr1
                    case 201: offset=2; break; // Vr2
                    case 202: offset=3; break; // Vr3
                    default: offset=0; break; // V0
                }
                // a1 is placed relative to b1: for b1 = 10 and VL2, a1 = 8.
                int a1 = b1 + offset;
                if (!whiteRun)
                    fillRange(a0, a1);
                a0 = a1;
            }
            // Vertical mode flips the colour once here; horizontal and pass mode also flip
            // earlier, so their colour ends unchanged.
            whiteRun = !whiteRun;
        }
        // A row that stopped short is reported on standard error with its position and row number;
        // a0 still at -1 means nothing was decoded and no report is made.
        if (a0 != columns && a0 != -1) {
            System.err.println(messages[0] + a0 + "" + rowNumber);
        }
        return a0 == columns;
    }

    private boolean decodeOneDimRow() throws IOException {
        boolean whiteRun = true, eol = false;
        int a0 = 0, pixels = 0;
        while (!eol) {
            // Mode codes are read on rows flagged two-dimensional; otherwise the run colour picks
            // the white or black table.
            int rl = readCode(inMode2D ? modeCodes : whiteRun ? whiteCodes : blackCodes);
            if (rl < 0)
                break;
            // 155 and 183 are the white and black EOL indexes.
            if (rl != 155 && rl != 183) {
                if (inMode2D) {
                    if (rl == 198) {
                        // horizontal mode: two runs follow
                        int a1 = a0;
                        int mode;
                        do {
                            mode = readCode(whiteRun ? whiteCodes : blackCodes);
                            a1 += runLengths[mode];
                        } while (isMakeupCode(mode));
                        if (mode == 155) { // EOL
                            throw new IOException(messages[1]);
                        }
                        whiteRun = !whiteRun;
                        int a2 = a1;
                        do {
                            mode = readCode(whiteRun ? whiteCodes : blackCodes);
                            a2 += runLengths[mode];
                        } while (isMakeupCode(mode));
                        if (mode == 155) { // EOL
                            throw new IOException(messages[1]);
                        }
                        if (whiteRun)
                            fillRange(a0, a1);
                        else
                            fillRange(a1, a2);
                        a0 = a2;
                    } else if (rl == 197) {
                        // pass mode: skip to the second change in the reference row
                        boolean isWhite = isWhiteAt(a0);
                        int b1;
                        for (b1 = a0 + 1; b1 < columns; b1++) {
                            boolean w = isWhiteAt(b1);
                            if (w != whiteRun && isWhite == whiteRun)
                                break;
                            isWhite = w;
                        }
                        isWhite = isWhiteAt(b1);
                        int b2;
                        for (b2 = b1 + 1; b2 < columns; b2++) {
                            boolean w = isWhiteAt(b2);
                            if (w == whiteRun && isWhite != whiteRun)
                                break;
                            isWhite = w;
                        }
                        if (!whiteRun)
                            fillRange(a0, b2);
                        a0 = b2;
                        whiteRun = !whiteRun;
                    } else {
                        // vertical mode: offset from the next change in the reference row
                        boolean isWhite = isWhiteAt(a0);
                        int b1;
                        for (b1 = a0 + 1; b1 < columns; b1++) {
                            boolean w = isWhiteAt(b1);
                            if (w != whiteRun && isWhite == whiteRun)
                                break;
                            isWhite = w;
                        }
                        int offset;
                        switch (rl) {
                            case 205: offset=-3; break; // Vl3
                            case 204: offset=-2; break; // Vl2
                            case 203: offset=-1; break; // Vl1
                            case 200: offset=1; break; // Vr1
                            case 201: offset=2; break; // Vr2
                            case 202: offset=3; break; // Vr3
                            default: offset=0; break; // V0
                        }
                        int a1 = b1 + offset;
                        if (!whiteRun)
                            fillRange(a0, a1);
                        a0 = a1;
                    }
                    whiteRun = !whiteRun;
                } else {
                    // Make-up codes accumulate in pixels without flipping colour: a white run of
                    // 70 is make-up 64 (index 128) followed by terminating 6.
                    pixels += runLengths[rl];
                    if (rl < 128) {
                        // terminating code: the run is complete
                        if (!whiteRun)
                            fillRange(a0, a0 + pixels);
                        a0 += pixels;
                        pixels = 0;
                        whiteRun = !whiteRun;
                        // The row ends as soon as its runs add up to exactly columns.
                        eol = (a0 == columns);
                    }
                }
            } else {
                // An EOL met before any pixel of a one-dimensional row is a leading EOL and is
                // skipped; otherwise it ends the row.
                eol = inMode2D || a0 != 0;
                if (encodedEol) {
                    // the bit after the EOL selects the coding of the next row
                    inMode2D = (bits.readBitField() == 0);
                }
            }
        }
        if (a0 != columns && a0 != 0) {
            // data probably corrupt
            System.err.println(messages[0] + a0 + "" + rowNumber);
        }
        if (byteAligned) {
            // Discards bits until tell() is a multiple of 8, so the next row starts on a byte
            // boundary.
            while ((bits.tell() % 8) != 0) {
                bits.readBitField();
            }
        }
        return a0 == columns;
    }

    /**
     * Set the bits from a up to b in the current row to one.
     */
    private final void fillRange(int a, int b) {
        // Clamping keeps vertical offsets and overlong runs inside the row; an empty or reversed
        // range sets nothing.
        if (a < 0)
            a = 0;
        if (b > columns)
            b = columns;
        int span = b - a;
        if (span < 0)
            return;
        // A start inside a byte is filled first: a=3, b=6 gives 0x1f & ~0x03 = 0x1c, pixels 3-5.
        if ((a&7) != 0) {
            int i = a & 7;
            byte mask = edgeMasks[i];
            if (i + span < 8)
                mask &= ~edgeMasks[i + span];
            rowBuffer[a >> 3] |= mask;
            span -= 8-i;
            a += 8-i;
        }
        // Whole bytes in the middle are set at once: a=5, b=20 sets 0x07 in byte 0, 0xff in byte 1
        // and, via the tail, 0xf0 in byte 2.
        while (span > 7) {
            rowBuffer[a >> 3] = (byte)0xff;
            a += 8;
            span -= 8;
        }
        if (span > 0)
            rowBuffer[a >> 3] |= ~edgeMasks[span];
    }

    /**
     * Returns whether pixel a of the reference row is a zero bit. Positions
     * before the start or past the end of the row count as white.
     */
    private final boolean isWhiteAt(int a) {
        // Positions outside the row count as white, so the start and end of the row behave as
        // white.
        if (a < 0 || a >= columns)
            return true;
        return ((refRowBuffer[(a >> 3)] & bitMasks[a&7]) == 0);
    }

    private static final boolean isMakeupCode(int i) {
        // True for white and black make-up indexes (128-154, 156-182) and extended make-up (184
        // onwards), false for terminating codes and both EOL indexes.
        return (i >= 128 && i < 155 || i > 155 && i != 183);
    }

    /**
     * XORs each character with a key that cycles over five values by position, then interns the
     * result.
     */
    private static String unscramble(char chars[]) {
        for (int j = 0; j < chars.length; j++) {
            int key;
            switch (j % 5) {
            case 0:
                key = 27;
                break;
            case 1:
                key = 110;
                break;
            case 2:
                key = 36;
                break;
            case 3:
                key = 115;
                break;
            default:
                key = 72;
                break;
            }
            chars[j] = (char)(chars[j] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * A one-character string is XORed with 0x48 before unscramble sees it.
     */
    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        if(chars.length == 1)
            chars[0] ^= 0x48;
        return chars;
    }

	/**
	 * Takes the top size bits of the left-aligned 16-bit pattern and returns them behind a leading
	 * 1, the same index readCode reaches by walking those bits: 0x7000 with size 4 (bits 0111)
	 * gives 23.
	 */
	private static int buildCode(int pos, int size) {
        int bitmask = 0x8000;
        String str = "";
        int code = 1;
        for (int i = 0; i < size; i++) {
            boolean bit = ((pos & bitmask) == 0);
            str += (bit) ? '0' : '1';
            code = (code<<1) + (bit ? 0 : 1);
            bitmask = bitmask >> 1;
        }
        return code;
	}
}
