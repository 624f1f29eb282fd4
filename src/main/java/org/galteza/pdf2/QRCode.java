/*
 * Turns a string into a fixed matrix of QR Code modules once, at construction, and later paints
 * that matrix as rectangles. encode picks the mode and the smallest version whose data capacity
 * fits, then builds the bit stream and pads it. It adds Reed-Solomon error correction per block
 * and interleaves the blocks. It then lays out the function patterns and the codewords, tries all
 * eight masks and keeps the one with the lowest penalty. modules and isFunction are shared by the
 * placement, mask and penalty methods, and isFunction exists only while encode runs.
 */
package org.galteza.pdf2;

import java.nio.charset.StandardCharsets;

/**
 * A QR Code symbol (ISO/IEC 18004), drawn square. The symbol is drawn by
 * {@link PDFCanvas#drawBarCode} or {@link PDFPage#drawBarCode}, scaled to
 * the width and height it is given.
 * <p>The text is encoded in one segment, in numeric, alphanumeric or byte mode,
 * whichever is the smallest that holds every character; byte mode uses ISO-8859-1,
 * or UTF-8 announced by ECI 26 when a character lies outside it. The error
 * correction level is M, and the smallest version (1 to 40) that holds the data
 * is chosen, with the mask of the lowest penalty.</p>
 */
public class QRCode extends AbstractBarCode {

    /**
     * A character's index in this string is its alphanumeric-mode value. Pairs are packed as
     * first*45+second, so "AB" gives 10*45+11 = 461.
     */
    private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    // Error correction level M: codewords of error correction per block, and blocks, for versions 1 to 40
    private static final int[] ECC_PER_BLOCK = {
        -1, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26,
        26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28,
    };
    /**
     * Index 0 holds -1 so that a version indexes both tables directly. BLOCKS[v]*ECC_PER_BLOCK[v]
     * is the total count of error-correction codewords; for version 1 that is 1*10 = 10.
     */
    private static final int[] BLOCKS = {
        -1, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16,
        17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49,
    };
    // The format information bits of level M
    private static final int LEVEL_M = 0;

    /**
     * Fixed at construction: the matrix is never rebuilt, so changing the text means making a new
     * QRCode.
     */
    private final String value;
    private float width;
    private float height;

    /**
     * Set by the search loop in encode to the smallest version that fits.
     */
    private int version;
    /**
     * Modules on a side, 4*version+17, so version 1 has 21.
     */
    private int size;
    /**
     * Indexed [row][column]; true is dark.
     */
    private boolean[][] modules;
    /**
     * Marks finder, timing, alignment, format and version modules so that codeword placement and
     * masking skip them. It is set to null at the end of encode, so the placement and mask methods
     * cannot run after construction.
     */
    private boolean[][] isFunction;

    /**
     * Create a QR Code symbol holding <code>value</code>.
     */
    public QRCode(String value) {
        if (value == null) {
            throw new NullPointerException("Value is null");
        }
        this.value = value;
        // All encoding happens here, so an over-long value fails at construction with
        // IllegalArgumentException rather than when drawing.
        encode();
    }

    /**
     * Set the width of the symbol, in points.
     */
    public void setWidth(float width) {
        // Both sizes stay 0 until set, and drawBars uses only the smaller of width and height.
        this.width = width;
    }

    /**
     * Set the height of the symbol, in points.
     */
    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * The smaller side is split into size+8 units, with four units of quiet zone on each side. A
     * 21-module symbol in 58 points gives a unit of 2, with drawing starting 8 points right of x.
     * Here y is the vertical middle, and rows go downward from top. The style is swapped for solid
     * black and restored afterwards, and the side length is returned.
     */
    float drawBars(PDFCanvas canvas, float x, float y) {
        // four modules of quiet zone on every side
        float side = Math.min(width, height);
        float unit = side / (size + 8);
        float left = x + 4 * unit;
        float top = y + side / 2 - 4 * unit;
        PDFStyle oldstyle = canvas.getStyle();
        PDFStyle style = new PDFStyle();
        style.setFillColor(CMYKColorSpace.BLACK);
        canvas.setStyle(style);
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (modules[row][col]) {
                    // Consecutive dark modules in a row are merged into one rectangle. Setting col
                    // to end then lets the loop's col++ skip the module at end, which is light or
                    // past the edge.
                    int end = col;
                    while (end < size && modules[row][end])
                        end++;
                    canvas.drawRectangle(left + col * unit, top - row * unit, left + end * unit, top - (row + 1) * unit);
                    col = end;
                }
            }
        }
        canvas.setStyle(oldstyle);
        return side;
    }

    /** Return whether the module at <code>row</code>, <code>col</code> is dark. */
    boolean isDark(int row, int col) {
        return modules[row][col];
    }

    /** Return the number of modules on a side. */
    int getSize() {
        return size;
    }

    // ------------------------------------------------------------------
    // Data encoding

    private void encode() {
        // These values are also the 4-bit mode indicators written into the stream.
        int mode;                       // 1 numeric, 2 alphanumeric, 4 byte
        byte[] bytes = null;
        boolean eci = false;
        // An empty string fails both checks and falls to byte mode with zero bytes.
        if (value.length() > 0 && isNumeric(value)) {
            mode = 1;
        } else if (value.length() > 0 && isAlphanumeric(value)) {
            mode = 2;
        } else {
            mode = 4;
            // Any char above 255 forces UTF-8, which needs an ECI header, so eci costs 12 more
            // bits in the size check.
            boolean latin = true;
            for (int i = 0; i < value.length(); i++)
                if (value.charAt(i) > 255)
                    latin = false;
            bytes = value.getBytes(latin ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
            eci = !latin;
        }
        // For byte mode the count is bytes, not chars, since UTF-8 may use several bytes per char.
        int count = mode == 4 ? bytes.length : value.length();

        // Header plus data bits are compared with the capacity of each version in turn. For
        // "12345": 4 + 10 + (10 + 7) = 31 bits, which fits version 1's 16 data codewords (128
        // bits).
        for (version = 1; ; version++) {
            if (version > 40)
                throw new IllegalArgumentException("Text too long for a QR Code: " + value.length() + " characters");
            int bits = (eci ? 12 : 0) + 4 + countBits(mode, version) + dataBits(mode, count);
            if (bits <= getDataCodewords(version) * 8)
                break;
        }

        BitBuffer bb = new BitBuffer();
        if (eci) {
            // The ECI header is mode 7 followed by the 8-bit value 26.
            bb.append(7, 4);
            bb.append(26, 8);
        }
        bb.append(mode, 4);
        // The width of the count field depends on the chosen version, which is why the version is
        // fixed before the stream is written.
        bb.append(count, countBits(mode, version));
        if (mode == 1) {
            // Three digits take 10 bits, two take 7 and one takes 4 (n*3+1). "12345" is written as
            // 123 in 10 bits and 45 in 7 bits.
            for (int i = 0; i < value.length(); i += 3) {
                int n = Math.min(3, value.length() - i);
                bb.append(Integer.parseInt(value.substring(i, i + n)), n * 3 + 1);
            }
        } else if (mode == 2) {
            for (int i = 0; i < value.length(); i += 2) {
                if (i + 1 < value.length())
                    bb.append(ALPHANUMERIC.indexOf(value.charAt(i)) * 45 + ALPHANUMERIC.indexOf(value.charAt(i + 1)), 11);
                else
                    bb.append(ALPHANUMERIC.indexOf(value.charAt(i)), 6);
            }
        } else {
            for (int i = 0; i < bytes.length; i++)
                bb.append(bytes[i] & 0xFF, 8);
        }
        int capacity = getDataCodewords(version) * 8;
        // The terminator is up to four zero bits, shortened when the data nearly fills the
        // capacity. Because capacity is a multiple of 8, the byte alignment after it never exceeds
        // it.
        bb.append(0, Math.min(4, capacity - bb.length));
        bb.append(0, (8 - bb.length % 8) % 8);
        // XORing with 0xEC^0x11 toggles the pad byte between 0xEC and 0x11 on each step.
        for (int pad = 0xEC; bb.length < capacity; pad ^= 0xEC ^ 0x11)
            bb.append(pad, 8);

        // Bits are packed most significant first, so bit 0 of the stream is the top bit of
        // data[0].
        byte[] data = new byte[bb.length / 8];
        for (int i = 0; i < bb.length; i++)
            data[i >>> 3] |= bb.get(i) << (7 - (i & 7));

        size = version * 4 + 17;
        modules = new boolean[size][size];
        isFunction = new boolean[size][size];
        // Function patterns must be marked before the codewords are placed, since drawCodewords
        // fills only modules that are not marked.
        drawFunctionPatterns();
        drawCodewords(addErrorCorrection(data));

        int best = -1;
        int minPenalty = Integer.MAX_VALUE;
        // applyMask inverts the same modules each time, so a second call undoes the first. The
        // format bits are redrawn for each mask because they count in the penalty. Ties keep the
        // lower mask number.
        for (int mask = 0; mask < 8; mask++) {
            applyMask(mask);
            drawFormatBits(mask);
            int penalty = getPenaltyScore();
            if (penalty < minPenalty) {
                best = mask;
                minPenalty = penalty;
            }
            applyMask(mask);
        }
        applyMask(best);
        drawFormatBits(best);
        // Dropped once the mask is final; nothing after construction reads it.
        isFunction = null;
    }

    private static boolean isNumeric(String s) {
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        return true;
    }

    private static boolean isAlphanumeric(String s) {
        for (int i = 0; i < s.length(); i++)
            if (ALPHANUMERIC.indexOf(s.charAt(i)) < 0)
                return false;
        return true;
    }

    private static int countBits(int mode, int version) {
        // The count field widths change between versions 9 and 10 and between 26 and 27.
        int range = version < 10 ? 0 : version < 27 ? 1 : 2;
        if (mode == 1)
            return new int[] { 10, 12, 14 }[range];
        if (mode == 2)
            return new int[] { 9, 11, 13 }[range];
        return new int[] { 8, 16, 16 }[range];
    }

    private static int dataBits(int mode, int count) {
        // Numeric cost: 10 bits per full group of three, plus 4 or 7 bits for one or two leftover
        // digits. Five digits cost 10+7 = 17 bits.
        if (mode == 1)
            return count / 3 * 10 + new int[] { 0, 4, 7 }[count % 3];
        if (mode == 2)
            return count / 2 * 11 + (count % 2) * 6;
        return count * 8;
    }

    /** Return the number of modules that hold data or error correction bits. */
    static int getRawDataModules(int version) {
        // Total modules minus the finder, timing, alignment, format and version areas. Version 1
        // gives 144+64 = 208. Version 2 gives 384 minus 25 for its one alignment pattern and its
        // overlaps, so 359.
        int result = (16 * version + 128) * version + 64;
        if (version >= 2) {
            int numAlign = version / 7 + 2;
            result -= (25 * numAlign - 10) * numAlign - 55;
            if (version >= 7)
                result -= 36;
        }
        return result;
    }

    /** Return the number of data codewords of a version at level M. */
    static int getDataCodewords(int version) {
        // Version 2: 359/8 = 44 codewords minus 16*1 error-correction codewords leaves 28 data
        // codewords.
        return getRawDataModules(version) / 8 - ECC_PER_BLOCK[version] * BLOCKS[version];
    }

    // ------------------------------------------------------------------
    // Error correction (Reed-Solomon over GF(256), polynomial 0x11D)

    private byte[] addErrorCorrection(byte[] data) {
        int numBlocks = BLOCKS[version];
        int eccLen = ECC_PER_BLOCK[version];
        int rawCodewords = getRawDataModules(version) / 8;
        // When raw codewords do not split evenly, the first numShortBlocks blocks carry one data
        // codeword fewer. Version 5 has 134 raw codewords in 2 blocks, so both are short, with 43
        // data and 24 error-correction codewords each.
        int numShortBlocks = numBlocks - rawCodewords % numBlocks;
        int shortBlockLen = rawCodewords / numBlocks;

        byte[] generator = reedSolomonGenerator(eccLen);
        byte[][] blocks = new byte[numBlocks][];
        for (int i = 0, k = 0; i < numBlocks; i++) {
            int datLen = shortBlockLen - eccLen + (i < numShortBlocks ? 0 : 1);
            byte[] dat = new byte[datLen];
            System.arraycopy(data, k, dat, 0, datLen);
            k += datLen;
            byte[] ecc = reedSolomonRemainder(dat, generator);
            // Every block is allocated at the long length, so a short block keeps an unused slot
            // just before its error-correction codewords, and the interleaving below skips that
            // slot.
            byte[] block = new byte[shortBlockLen + 1];
            System.arraycopy(dat, 0, block, 0, datLen);
            System.arraycopy(ecc, 0, block, block.length - eccLen, eccLen);
            blocks[i] = block;
        }

        // interleave, skipping the missing data codeword of the short blocks
        byte[] result = new byte[rawCodewords];
        int k = 0;
        for (int i = 0; i < blocks[0].length; i++) {
            for (int j = 0; j < blocks.length; j++) {
                // Column i takes codeword i from each block in turn, except the unused slot of the
                // short blocks.
                if (i != shortBlockLen - eccLen || j >= numShortBlocks)
                    result[k++] = blocks[j][i];
            }
        }
        return result;
    }

    /** Return the coefficients of the generator polynomial of the given degree, highest first, the leading 1 left out. */
    static byte[] reedSolomonGenerator(int degree) {
        byte[] result = new byte[degree];
        result[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < result.length; j++) {
                result[j] = (byte)multiply(result[j] & 0xFF, root);
                if (j + 1 < result.length)
                    result[j] ^= result[j + 1];
            }
            root = multiply(root, 0x02);
        }
        return result;
    }

    /** Return the remainder of the data polynomial times x^degree divided by the generator. */
    static byte[] reedSolomonRemainder(byte[] data, byte[] generator) {
        // Polynomial long division: each data byte, XORed with the leading remainder coefficient,
        // becomes the factor that subtracts a scaled generator after the remainder shifts left one
        // place.
        byte[] result = new byte[generator.length];
        for (int i = 0; i < data.length; i++) {
            int factor = (data[i] ^ result[0]) & 0xFF;
            System.arraycopy(result, 1, result, 0, result.length - 1);
            result[result.length - 1] = 0;
            for (int j = 0; j < result.length; j++)
                result[j] ^= multiply(generator[j] & 0xFF, factor);
        }
        return result;
    }

    /**
     * Multiplies in GF(256) bit by bit from the top of y. When a shift carries out bit 8, the
     * result is reduced by 0x11D, so multiply(0x80, 2) = 0x100^0x11D = 0x1D.
     */
    private static int multiply(int x, int y) {
        int z = 0;
        for (int i = 7; i >= 0; i--) {
            z = (z << 1) ^ ((z >>> 7) * 0x11D);
            z ^= ((y >>> i) & 1) * x;
        }
        return z;
    }

    // ------------------------------------------------------------------
    // Module placement

    private void drawFunctionPatterns() {
        // Timing patterns run along row 6 and column 6, dark at even positions. The finders drawn
        // next overwrite their ends.
        for (int i = 0; i < size; i++) {
            setFunctionModule(6, i, i % 2 == 0);
            setFunctionModule(i, 6, i % 2 == 0);
        }
        // Finder centres are at the top-left, the top-right (column size-4) and the bottom-left
        // (row size-4).
        drawFinderPattern(3, 3);
        drawFinderPattern(size - 4, 3);
        drawFinderPattern(3, size - 4);

        int[] align = getAlignmentPatternPositions();
        int n = align.length;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // The three alignment positions that fall on the finders are skipped.
                if (!(i == 0 && j == 0 || i == 0 && j == n - 1 || i == n - 1 && j == 0))
                    drawAlignmentPattern(align[i], align[j]);
            }
        }
        // reserve the format areas, drawn for real once the mask is chosen
        drawFormatBits(0);
        drawVersion();
    }

    private void drawFormatBits(int mask) {
        // The 5 data bits are followed by their 10-bit BCH remainder from the generator 0x537, and
        // the 15-bit result is XORed with 0x5412.
        int data = LEVEL_M << 3 | mask;
        int rem = data;
        for (int i = 0; i < 10; i++)
            rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        int bits = (data << 10 | rem) ^ 0x5412;

        // The first copy wraps around the top-left finder and skips row and column 6, where the
        // timing patterns lie.
        for (int i = 0; i <= 5; i++)
            setFunctionModule(8, i, getBit(bits, i));
        setFunctionModule(8, 7, getBit(bits, 6));
        setFunctionModule(8, 8, getBit(bits, 7));
        setFunctionModule(7, 8, getBit(bits, 8));
        for (int i = 9; i < 15; i++)
            setFunctionModule(14 - i, 8, getBit(bits, i));

        // The second copy runs along row 8 by the top-right finder, then down column 8 by the
        // bottom-left finder.
        for (int i = 0; i < 8; i++)
            setFunctionModule(size - 1 - i, 8, getBit(bits, i));
        for (int i = 8; i < 15; i++)
            setFunctionModule(8, size - 15 + i, getBit(bits, i));
        setFunctionModule(8, size - 8, true);   // the dark module
    }

    private void drawVersion() {
        if (version < 7)
            return;
        // The 6-bit version is followed by its 12-bit BCH remainder from 0x1F25. The 18 bits fill
        // a 3x6 block near the top-right and its mirror near the bottom-left, which is why a and b
        // are swapped.
        int rem = version;
        for (int i = 0; i < 12; i++)
            rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
        int bits = version << 12 | rem;
        for (int i = 0; i < 18; i++) {
            boolean bit = getBit(bits, i);
            int a = size - 11 + i % 3;
            int b = i / 3;
            setFunctionModule(a, b, bit);
            setFunctionModule(b, a, bit);
        }
    }

    private void drawFinderPattern(int x, int y) {
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                // Distances 0 and 1 give the dark 3x3 core, 2 a light ring, 3 the dark ring and 4
                // the light separator. The separator is clipped where it falls outside the symbol.
                int dist = Math.max(Math.abs(dx), Math.abs(dy));
                int xx = x + dx, yy = y + dy;
                if (0 <= xx && xx < size && 0 <= yy && yy < size)
                    setFunctionModule(xx, yy, dist != 2 && dist != 4);
            }
        }
    }

    private void drawAlignmentPattern(int x, int y) {
        // A 5x5 pattern: dark centre, light ring at distance 1, dark outer ring.
        for (int dy = -2; dy <= 2; dy++)
            for (int dx = -2; dx <= 2; dx++)
                setFunctionModule(x + dx, y + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
    }

    // x is the column, y the row
    private void setFunctionModule(int x, int y, boolean dark) {
        // The arguments are (column, row), while the arrays are indexed [row][column].
        modules[y][x] = dark;
        isFunction[y][x] = true;
    }

    private int[] getAlignmentPatternPositions() {
        if (version == 1)
            return new int[0];
        int numAlign = version / 7 + 2;
        // Positions run from 6, then from size-7 downward in equal steps. Version 7 (size 45) gets
        // a step of 35/4*2 = 16, giving 6, 22 and 38.
        int step = (version == 32) ? 26 : (version * 4 + numAlign * 2 + 1) / (numAlign * 2 - 2) * 2;
        int[] result = new int[numAlign];
        result[0] = 6;
        for (int i = result.length - 1, pos = size - 7; i >= 1; i--, pos -= step)
            result[i] = pos;
        return result;
    }

    private void drawCodewords(byte[] data) {
        int i = 0;
        // Columns are filled in pairs from the right edge. Column 6 holds the timing pattern, so
        // the pair after right=7 is 5 and 4.
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6)
                right = 5;
            for (int vert = 0; vert < size; vert++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    // Direction alternates per pair: the rightmost pair, right=20 in version 1,
                    // has (21&2)==0 and runs upward; the next, right=18, runs downward.
                    boolean upward = ((right + 1) & 2) == 0;
                    int y = upward ? size - 1 - vert : vert;
                    if (!isFunction[y][x] && i < data.length * 8) {
                        modules[y][x] = getBit(data[i >>> 3], 7 - (i & 7));
                        i++;
                    }
                    // remainder bits stay light
                }
            }
        }
    }

    /**
     * Each formula uses x as column and y as row. Inversion is a toggle, so the same call undoes
     * itself, and function modules are never touched.
     */
    private void applyMask(int mask) {
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean invert;
                switch (mask) {
                case 0:  invert = (x + y) % 2 == 0; break;
                case 1:  invert = y % 2 == 0; break;
                case 2:  invert = x % 3 == 0; break;
                case 3:  invert = (x + y) % 3 == 0; break;
                case 4:  invert = (x / 3 + y / 2) % 2 == 0; break;
                case 5:  invert = x * y % 2 + x * y % 3 == 0; break;
                case 6:  invert = (x * y % 2 + x * y % 3) % 2 == 0; break;
                default: invert = ((x + y) % 2 + x * y % 3) % 2 == 0; break;
                }
                if (invert && !isFunction[y][x])
                    modules[y][x] = !modules[y][x];
            }
        }
    }

    private int getPenaltyScore() {
        int result = 0;
        // adjacent modules of one colour in a row or column, and finder-like patterns
        for (int pass = 0; pass < 2; pass++) {
            for (int a = 0; a < size; a++) {
                boolean runColor = false;
                int run = 0;
                int[] history = new int[7];
                for (int b = 0; b < size; b++) {
                    // Pass 0 scans rows and pass 1 scans columns. Runs of five score 3 and each
                    // module beyond adds 1.
                    boolean dark = pass == 0 ? modules[a][b] : modules[b][a];
                    if (dark == runColor) {
                        run++;
                        if (run == 5)
                            result += 3;
                        else if (run > 5)
                            result++;
                    } else {
                        // b==run means the run started at the line's edge, so the quiet zone
                        // (counted as size modules) is added to it. A line starting dark therefore
                        // records a light run of size first, which keeps history alternating light
                        // and dark.
                        addHistory(run, history, b == run);
                        // A finder-like pattern can only be complete when the run just closed is
                        // light, because the pattern is bounded by light on both sides.
                        if (!runColor)
                            result += countFinderLike(history) * 40;
                        runColor = dark;
                        run = 1;
                    }
                }
                // the run at the end of the line, followed by the light quiet zone
                if (runColor) {
                    addHistory(run, history, false);
                    run = 0;
                }
                run += size;
                addHistory(run, history, false);
                result += countFinderLike(history) * 40;
            }
        }
        // 2x2 blocks of one colour
        for (int y = 0; y < size - 1; y++) {
            for (int x = 0; x < size - 1; x++) {
                boolean c = modules[y][x];
                if (c == modules[y][x + 1] && c == modules[y + 1][x] && c == modules[y + 1][x + 1])
                    result += 3;
            }
        }
        // balance of dark modules
        int dark = 0;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                if (modules[y][x])
                    dark++;
        int total = size * size;
        // The score is 10 per full or partial 5% step away from half dark, minus one step. For 441
        // modules with 250 dark: (590+440)/441 - 1 = 1, so the score is 10.
        int k = (Math.abs(dark * 20 - total * 10) + total - 1) / total - 1;
        result += k * 10;
        return result;
    }

    // history holds the lengths of the last runs, most recent first; the line starts with the light quiet zone
    private void addHistory(int run, int[] history, boolean first) {
        if (first)
            run += size;
        System.arraycopy(history, 0, history, 1, history.length - 1);
        history[0] = run;
    }

    // A dark-light-dark-light-dark run of 1:1:3:1:1 with four light modules on either side
    private int countFinderLike(int[] h) {
        // h[1] is the width n of the last dark run. The pattern counts once if the light run after
        // it (h[0]) is at least 4n, and once if the light run before it (h[6]) is, so it scores 0,
        // 1 or 2.
        int n = h[1];
        boolean core = n > 0 && h[2] == n && h[3] == n * 3 && h[4] == n && h[5] == n;
        return (core && h[0] >= n * 4 && h[6] >= n ? 1 : 0) + (core && h[6] >= n * 4 && h[0] >= n ? 1 : 0);
    }

    private static boolean getBit(int x, int i) {
        return ((x >>> i) & 1) != 0;
    }

    /** A growing sequence of bits. */
    private static class BitBuffer {
        /**
         * Stores one bit per byte for simple indexing, doubling the array when full.
         */
        private byte[] bits = new byte[64];
        int length;

        void append(int val, int len) {
            // Writes the low len bits of val, most significant first, so append(26, 8) adds
            // 00011010.
            for (int i = len - 1; i >= 0; i--) {
                if (length == bits.length) {
                    byte[] b = new byte[bits.length * 2];
                    System.arraycopy(bits, 0, b, 0, length);
                    bits = b;
                }
                bits[length++] = (byte)((val >>> i) & 1);
            }
        }

        int get(int i) {
            return bits[i];
        }
    }
}
