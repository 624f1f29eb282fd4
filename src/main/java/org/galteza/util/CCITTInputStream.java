package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a CCITT-compressed bitstream into raw bitmapped data, one row at a time.
 */
final public class CCITTInputStream extends InputStream implements ResettableFilterInputStream {

    private final boolean encodedEol, byteAligned, twoDimensional, lsbFirst, blackIs1;
    private final int columns;
    private boolean inMode2D;
    private int bytesAvailable, rowNumber, readPos;
    private byte rowBuffer[], refRowBuffer[];
    private BitStreamInputStream bits;

    private static final byte bitMasks[];
    private static final byte edgeMasks[];
    private static final short modeCodes[];
    private static final short blackCodes[];
    private static final short whiteCodes[];
    private static final int runLengths[];
    private static String messages[] = {
        unscramble(stringToChars("")),
        unscramble(stringToChars("")),
        unscramble(stringToChars("")),
        unscramble(stringToChars("")),
        unscramble(stringToChars(""))
    };

    static {
        bitMasks = new byte[] {};
        edgeMasks = new byte[] {};
        int codes[] = {};
        int makeupCodes[] = {};

        int last = 0;
        whiteCodes = new short[8320];
        blackCodes = new short[8320];
        modeCodes = new short[8320];
        for (short i = 0; i < codes.length; i++) {
            int len = (codes[i]>>16);
            int pos = (codes[i]&0xffff);
            int c1;
            c1 = buildCode(pos, len);
            if (i < 64 || (i >= 128 && i < 128 + 28) || (i >= 128 + 56)) {
                whiteCodes[c1] = (short)(i+1);
            }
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
            modeCodes[c] = (short)(codes.length + (i+1));
            if (c > last)
                last = c;
        }
        modeCodes[(1<<12)+1] = blackCodes[(1<<12)+1] = whiteCodes[(1<<12)+1] = 156;
        modeCodes[(1<<13)+1] = blackCodes[(1<<13)+1] = whiteCodes[(1<<13)+1] = 156;

        runLengths = new int[198];
        int i;
        for (i = 0; i < 64; i++)
            runLengths[i] = runLengths[i+64] = i;
        for (i = 128; i < 128 + 27; i++)
            runLengths[i] = runLengths[i+28] = (i-127) * 64;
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
        this.bits.setBitFieldSize(1);
        this.rowBuffer = new byte[((columns + 7) >> 3)];
        this.refRowBuffer = new byte[((columns + 7) >> 3)];
    }

    public void reset(InputStream in) {
        bits = new BitStreamInputStream(in, lsbFirst);
        bits.setBitFieldSize(1);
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
        if (bytesAvailable == 0)
            fillBuffer();
        if (bytesAvailable == 0)
            return -1;
        int ret = blackIs1 ? ~rowBuffer[readPos] : rowBuffer[readPos];
        ret &= 0xff;
        readPos = (readPos + 1) % rowBuffer.length;
        bytesAvailable--;
        return ret;    
    }

    public int read(byte buf[], int offset, int length) throws IOException {
        if (bytesAvailable == 0)
            fillBuffer();
        if (bytesAvailable == 0)
            return -1;
        if (length > bytesAvailable)
            length = bytesAvailable;
        System.arraycopy(rowBuffer, readPos, buf, offset, length);
        if (blackIs1) {
            for (int i = offset; i < offset + length; i++) {
                buf[i] = (byte)~buf[i];
            }
        }
        readPos = (readPos + length) % rowBuffer.length;
        bytesAvailable -= length;
        return length;
    }

    private void fillBuffer() throws IOException {
        byte tmp[] = rowBuffer;
        rowBuffer = refRowBuffer;
        refRowBuffer = tmp;
        for (int i = 0; i < rowBuffer.length; i++) {
            rowBuffer[i] = 0;
        }
        boolean success = twoDimensional ? decodeTwoDimRow() : decodeOneDimRow();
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
            if (pos * 2 >= codes.length) {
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
        int code, a0 = -1;
        boolean whiteRun = true;
        while (a0 != columns) {
            code = readCode(modeCodes);
            if (code < 0 || code == 155) // error, or EOL
                break;
            if (code == 198) {
                // horizontal mode: two runs follow
                if (a0 < 0)
                    a0 = 0;
                int a1 = a0;
                int mode;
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
                if (whiteRun)
                    fillRange(a0, a1);
                else
                    fillRange(a1, a2);
                a0 = a2;
            } else if (code == 197) {
                // pass mode: skip to the second change in the reference row
                boolean isWhite = isWhiteAt(a0);
                int b1;
                for (b1 = a0 + 1; b1 < columns; b1++) {
                    boolean w = isWhiteAt(b1);
                    if (isWhite == whiteRun && w != whiteRun)
                        break;
                    isWhite = w;
                }
                isWhite = isWhiteAt(b1);
                int b2;
                for (b2 = b1 + 1; b2 < columns; b2++) {
                    boolean w = isWhiteAt(b2);
                    if (isWhite != whiteRun && w == whiteRun)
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
                int a1 = b1 + offset;
                if (!whiteRun)
                    fillRange(a0, a1);
                a0 = a1;
            }
            whiteRun = !whiteRun;
        }
        if (a0 != columns && a0 != -1) {
            System.err.println(messages[0] + a0 + "" + rowNumber);
        }
        return a0 == columns;
    }

    private boolean decodeOneDimRow() throws IOException {
        boolean whiteRun = true, eol = false;
        int a0 = 0, pixels = 0;
        while (!eol) {
            int rl = readCode(inMode2D ? modeCodes : whiteRun ? whiteCodes : blackCodes);
            if (rl < 0)
                break;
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
                    pixels += runLengths[rl];
                    if (rl < 128) {
                        // terminating code: the run is complete
                        if (!whiteRun)
                            fillRange(a0, a0 + pixels);
                        a0 += pixels;
                        pixels = 0;
                        whiteRun = !whiteRun;
                        eol = (a0 == columns);
                    }
                }
            } else {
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
        if (a < 0)
            a = 0;
        if (b > columns)
            b = columns;
        int span = b - a;
        if (span < 0)
            return;
        if ((a&7) != 0) {
            int i = a & 7;
            byte mask = edgeMasks[i];
            if (i + span < 8)
                mask &= ~edgeMasks[i + span];
            rowBuffer[a >> 3] |= mask;
            span -= 8-i;
            a += 8-i;
        }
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
        if (a < 0 || a >= columns)
            return true;
        return ((refRowBuffer[(a >> 3)] & bitMasks[a&7]) == 0);
    }

    private static final boolean isMakeupCode(int i) {
        return (i >= 128 && i < 155 || i > 155 && i != 183);
    }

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
    
    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 0x48;
        return chars;
    }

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
