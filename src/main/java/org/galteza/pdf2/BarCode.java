package org.galteza.pdf2;

/**
 * A one-dimensional bar code. The symbology is chosen by a type number when
 * the bar code is created; the bars are drawn by
 * {@link PDFCanvas#drawBarCode} or {@link PDFPage#drawBarCode}.
 * <p>The type numbers are:</p>
 * <table>
 * <tr><td>0</td><td>Code 39</td></tr>
 * <tr><td>1</td><td>Code 39 with its modulo 43 check character</td></tr>
 * <tr><td>2</td><td>Interleaved 2 of 5</td></tr>
 * <tr><td>3</td><td>Interleaved 2 of 5 with its modulo 10 check digit</td></tr>
 * <tr><td>4</td><td>Codabar (start and stop characters A to D, A if none is given)</td></tr>
 * <tr><td>5</td><td>Code 39 full ASCII</td></tr>
 * <tr><td>6</td><td>Code 128 (code sets A, B and C chosen as the text needs)</td></tr>
 * <tr><td>7</td><td>POSTNET, with its check digit; never shows text</td></tr>
 * <tr><td>8</td><td>EAN-13 (12 digits, or 13 with a correct check digit)</td></tr>
 * <tr><td>9</td><td>RM4SCC (Royal Mail 4-state), with its check character; never shows text</td></tr>
 * <tr><td>10</td><td>UPC-A (11 digits, or 12 with a correct check digit)</td></tr>
 * <tr><td>11</td><td>EAN-8 (7 digits, or 8 with a correct check digit)</td></tr>
 * <tr><td>12</td><td>Code 93, full ASCII, with its two check characters</td></tr>
 * </table>
 * <p>Unless a width is set, the bar code is as wide as its bars and quiet zones need
 * with the narrow bar width (1 point unless set); once a width is set, the bars are
 * scaled to fill it. The height is shared between the bars and, if shown, a line of
 * text 10 points high under them.</p>
 */
public class BarCode extends AbstractBarCode {

    private static final int CODE39 = 0, CODE39_CHECK = 1, INTERLEAVED25 = 2, INTERLEAVED25_CHECK = 3,
        CODABAR = 4, CODE39_ASCII = 5, CODE128 = 6, POSTNET = 7, EAN13 = 8, RM4SCC = 9, UPCA = 10,
        EAN8 = 11, CODE93 = 12;

    private static final String CODE39_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
    // Nine elements, bar first, one bit each (1 wide), the last character the start/stop '*'
    private static final int[] CODE39_PATTERNS = {
        0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124, 0x064,
        0x109, 0x049, 0x148, 0x019, 0x118, 0x058, 0x00D, 0x10C, 0x04C, 0x01C,
        0x103, 0x043, 0x142, 0x013, 0x112, 0x052, 0x007, 0x106, 0x046, 0x016,
        0x181, 0x0C1, 0x1C0, 0x091, 0x190, 0x0D0, 0x085, 0x184, 0x0C4, 0x0A8,
        0x0A2, 0x08A, 0x02A, 0x094,
    };
    // Five elements of one interleaved digit, one bit each (1 wide)
    private static final int[] INTERLEAVED25_PATTERNS = {
        0x06, 0x11, 0x09, 0x18, 0x05, 0x14, 0x0C, 0x03, 0x12, 0x0A,
    };
    private static final String CODABAR_CHARS = "0123456789-$:/.+ABCD";
    // Seven elements, bar first, one bit each (1 wide)
    private static final int[] CODABAR_PATTERNS = {
        0x003, 0x006, 0x009, 0x060, 0x012, 0x042, 0x021, 0x024, 0x030, 0x048,
        0x00C, 0x018, 0x045, 0x051, 0x054, 0x015, 0x01A, 0x029, 0x00B, 0x00E,
    };
    // Code 128 values 0 to 106, eleven modules each (the stop thirteen), 1 for a bar module
    private static final int[] CODE128_PATTERNS = {
        0x6cc, 0x66c, 0x666, 0x498, 0x48c, 0x44c, 0x4c8, 0x4c4, 0x464, 0x648,
        0x644, 0x624, 0x59c, 0x4dc, 0x4ce, 0x5cc, 0x4ec, 0x4e6, 0x672, 0x65c,
        0x64e, 0x6e4, 0x674, 0x76e, 0x74c, 0x72c, 0x726, 0x764, 0x734, 0x732,
        0x6d8, 0x6c6, 0x636, 0x518, 0x458, 0x446, 0x588, 0x468, 0x462, 0x688,
        0x628, 0x622, 0x5b8, 0x58e, 0x46e, 0x5d8, 0x5c6, 0x476, 0x776, 0x68e,
        0x62e, 0x6e8, 0x6e2, 0x6ee, 0x758, 0x746, 0x716, 0x768, 0x762, 0x71a,
        0x77a, 0x642, 0x78a, 0x530, 0x50c, 0x4b0, 0x486, 0x42c, 0x426, 0x590,
        0x584, 0x4d0, 0x4c2, 0x434, 0x432, 0x612, 0x650, 0x7ba, 0x614, 0x47a,
        0x53c, 0x4bc, 0x49e, 0x5e4, 0x4f4, 0x4f2, 0x7a4, 0x794, 0x792, 0x6de,
        0x6f6, 0x7b6, 0x578, 0x51e, 0x45e, 0x5e8, 0x5e2, 0x7a8, 0x7a2, 0x5de,
        0x5ee, 0x75e, 0x7ae, 0x684, 0x690, 0x69c, 0x18eb,
    };
    private static final int SHIFT = 98, CODE_C = 99, CODE_B = 100, CODE_A = 101,
        START_A = 103, START_B = 104, START_C = 105, STOP = 106;
    // EAN/UPC: the left-hand odd parity (set A) patterns, seven modules, space first
    private static final int[] EAN_L = {
        0x0d, 0x19, 0x13, 0x3d, 0x23, 0x31, 0x2f, 0x3b, 0x37, 0x0b,
    };
    // EAN-13: the parity of the left half for each leading digit, 1 for even parity (set B)
    private static final int[] EAN_PARITY = {
        0x00, 0x0b, 0x0d, 0x0e, 0x13, 0x19, 0x1c, 0x15, 0x16, 0x1a,
    };
    // POSTNET: five bars a digit, 1 for a full bar
    private static final int[] POSTNET_PATTERNS = {
        0x18, 0x03, 0x05, 0x06, 0x09, 0x0a, 0x0c, 0x11, 0x12, 0x14,
    };
    private static final String RM4SCC_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    // RM4SCC: which of the four bars are long for the values 1 to 6 of the row (ascenders) or column (descenders)
    private static final int[] RM4SCC_PATTERNS = { 0x3, 0x5, 0x6, 0x9, 0xa, 0xc };
    private static final String CODE93_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
    // Code 93 values 0 to 46 (43 to 46 the shifts), then the start/stop, nine modules each
    private static final int[] CODE93_PATTERNS = {
        0x114, 0x148, 0x144, 0x142, 0x128, 0x124, 0x122, 0x150, 0x112, 0x10A,
        0x1A8, 0x1A4, 0x1A2, 0x194, 0x192, 0x18A, 0x168, 0x164, 0x162, 0x134,
        0x11A, 0x158, 0x14C, 0x146, 0x12C, 0x116, 0x1B4, 0x1B2, 0x1AC, 0x1A6,
        0x196, 0x19A, 0x16C, 0x166, 0x136, 0x13A, 0x12E, 0x1D4, 0x1D2, 0x1CA,
        0x16E, 0x176, 0x1AE, 0x126, 0x1DA, 0x1D6, 0x132, 0x15E,
    };

    // Element kinds: widths in narrow units for the bars and spaces, or bar shapes for the postal codes
    private static final byte NARROW = 1, WIDE = -1;
    private static final byte FULL = 1, ASCENDER = 2, DESCENDER = 3, TRACKER = 4;

    private static final float TEXT_HEIGHT = 10;
    private static final int QUIET = 10;

    private final int type;
    private final String value;
    private boolean showText;
    private float width;
    private float height;
    private float barWidth = 1;
    private float barRatio = 2.5f;

    // The elements, bar first, alternating with spaces: a width in modules, or WIDE;
    // for the postal codes one bar shape a bar, the spaces left out
    private byte[] elements;
    private int count;
    private String text;

    /**
     * Create a bar code of the given type holding <code>value</code>.
     *
     * @param type the symbology, a number from 0 to 12 (see above)
     * @param value the text to encode
     * @throws IllegalArgumentException if the symbology can't encode <code>value</code>
     */
    public BarCode(int type, String value) {
        if (type < 0 || type > 12) {
            throw new IllegalArgumentException("Unknown bar code type " + type);
        }
        if (value == null) {
            throw new NullPointerException("Value is null");
        }
        this.type = type;
        this.value = value;
        elements = new byte[64];
        encode();
    }

    /**
     * Return the type of the bar code, as given to the constructor.
     */
    public int getType() {
        return type;
    }

    /**
     * Set whether the encoded text is written under the bars.
     */
    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    /**
     * Set the width of the narrowest bar, in points.
     */
    public void setBarWidth(float barWidth) {
        if (barWidth <= 0) {
            throw new IllegalArgumentException("Bar width must be greater than 0");
        }
        this.barWidth = barWidth;
    }

    /**
     * Set the ratio of the wide to the narrow bars, for the symbologies that have two bar widths.
     */
    public void setBarRatio(float barRatio) {
        if (barRatio <= 1) {
            throw new IllegalArgumentException("Bar ratio must be greater than 1");
        }
        this.barRatio = barRatio;
    }

    /**
     * Set the width of the bar code, in points.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Set the height of the bar code, in points.
     */
    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Return the width of the bar code, in points: the width set with
     * {@link #setWidth}, otherwise the width the encoded bars need.
     */
    public float getWidth() {
        if (width > 0) {
            return width;
        }
        return getUnits() * barWidth;
    }

    float drawBars(PDFCanvas canvas, float x, float y) {
        float w = getWidth();
        float unit = w / getUnits();
        float bottom = y - height / 2;
        float top = y + height / 2;
        boolean postal = type == POSTNET || type == RM4SCC;
        if (showText && !postal)
            bottom += TEXT_HEIGHT;
        PDFStyle oldstyle = canvas.getStyle();
        PDFStyle style = new PDFStyle();
        style.setFillColor(CMYKColorSpace.BLACK);
        canvas.setStyle(style);
        float pos = x + QUIET * unit;
        if (postal) {
            // bars of one width, with a gap of one and a quarter bar widths
            float h = top - bottom;
            for (int i = 0; i < count; i++) {
                float y1 = bottom, y2 = top;
                if (type == POSTNET) {
                    if (elements[i] != FULL)
                        y2 = bottom + h * 0.4f;
                } else {
                    if (elements[i] == TRACKER || elements[i] == ASCENDER)
                        y1 = bottom + h / 3;
                    if (elements[i] == TRACKER || elements[i] == DESCENDER)
                        y2 = top - h / 3;
                }
                canvas.drawRectangle(pos, y2, pos + unit, y1);
                pos += unit * 2.25f;
            }
        } else {
            for (int i = 0; i < count; i++) {
                float ew = (elements[i] == WIDE ? barRatio : elements[i]) * unit;
                if (i % 2 == 0)
                    canvas.drawRectangle(pos, top, pos + ew, bottom);
                pos += ew;
            }
        }
        if (showText && !postal) {
            PDFStyle textstyle = new PDFStyle();
            textstyle.setFillColor(CMYKColorSpace.BLACK);
            textstyle.setFont(new StandardFont(4), TEXT_HEIGHT * 0.8f);
            textstyle.setTextAlign(PDFStyle.TEXTALIGN_CENTER);
            LayoutBox box = new LayoutBox(w);
            box.addText(text, textstyle, null);
            canvas.drawLayoutBox(box, x, bottom);
        }
        canvas.setStyle(oldstyle);
        return w;
    }

    // The width of the bar code in narrow bar widths, quiet zones included
    private float getUnits() {
        float units = 2 * QUIET;
        if (type == POSTNET || type == RM4SCC)
            return units + count * 2.25f - 1.25f;
        for (int i = 0; i < count; i++)
            units += elements[i] == WIDE ? barRatio : elements[i];
        return units;
    }

    /** Return the modules of the bar code with a wide to narrow ratio of 2, quiet zones left out; for the 1-D codes of two widths and of modules. */
    boolean[] getModules() {
        int n = 0;
        for (int i = 0; i < count; i++)
            n += elements[i] == WIDE ? 2 : elements[i];
        boolean[] result = new boolean[n];
        for (int i = 0, pos = 0; i < count; i++) {
            int ew = elements[i] == WIDE ? 2 : elements[i];
            for (int j = 0; j < ew; j++)
                result[pos++] = i % 2 == 0;
        }
        return result;
    }

    /** Return the bar shapes of a postal code: 1 full, 2 ascender, 3 descender, 4 tracker, or half (POSTNET). */
    byte[] getBars() {
        byte[] result = new byte[count];
        System.arraycopy(elements, 0, result, 0, count);
        return result;
    }

    /** Return the text written under the bars: the value with any check digit. */
    String getText() {
        return text;
    }

    // ------------------------------------------------------------------
    // Encoders

    private void encode() {
        switch (type) {
        case CODE39:
        case CODE39_CHECK:
        case CODE39_ASCII:
            encodeCode39();
            break;
        case INTERLEAVED25:
        case INTERLEAVED25_CHECK:
            encodeInterleaved25();
            break;
        case CODABAR:
            encodeCodabar();
            break;
        case CODE128:
            encodeCode128();
            break;
        case POSTNET:
            encodePostnet();
            break;
        case EAN13:
        case UPCA:
        case EAN8:
            encodeEAN();
            break;
        case RM4SCC:
            encodeRM4SCC();
            break;
        default:
            encodeCode93();
        }
    }

    private void add(int e) {
        if (count == elements.length) {
            byte[] b = new byte[count * 2];
            System.arraycopy(elements, 0, b, 0, count);
            elements = b;
        }
        elements[count++] = (byte)e;
    }

    // Narrow and wide elements from a pattern of bits (1 wide), the first element the most significant bit
    private void addWide(int pattern, int n) {
        for (int i = n - 1; i >= 0; i--)
            add(((pattern >> i) & 1) != 0 ? WIDE : NARROW);
    }

    // Elements from a pattern of modules, 1 for a bar, starting with the colour the elements so far call for
    private void addModules(int pattern, int n) {
        int run = 0;
        int bit = (pattern >> (n - 1)) & 1;
        for (int i = n - 1; i >= -1; i--) {
            int b = i >= 0 ? (pattern >> i) & 1 : 1 - bit;
            if (b == bit) {
                run++;
            } else {
                // a run of the same colour as the last element extends it
                if (count > 0 && (count % 2 == 1) == (bit == 1))
                    elements[count - 1] += run;
                else
                    add(run);
                bit = b;
                run = 1;
            }
        }
    }

    private static IllegalArgumentException cannotEncode(String value, String name) {
        return new IllegalArgumentException("Can't encode \"" + value + "\" as " + name);
    }

    private void encodeCode39() {
        String s = value;
        if (type == CODE39_ASCII) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c > 127)
                    throw cannotEncode(value, "Code 39");
                sb.append(fullASCII(c));
            }
            s = sb.toString();
        }
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = CODE39_CHARS.indexOf(s.charAt(i));
            if (v < 0)
                throw cannotEncode(value, "Code 39");
            sum += v;
        }
        if (type == CODE39_CHECK)
            s += CODE39_CHARS.charAt(sum % 43);
        s = "*" + s + "*";
        for (int i = 0; i < s.length(); i++) {
            if (i > 0)
                add(NARROW);
            char c = s.charAt(i);
            addWide(CODE39_PATTERNS[c == '*' ? 43 : CODE39_CHARS.indexOf(c)], 9);
        }
        text = type == CODE39_CHECK ? value + s.charAt(s.length() - 2) : value;
    }

    // The Code 39 full ASCII pair (or single character) for an ASCII character; Code 93 uses it too
    private static String fullASCII(char c) {
        if (c == 0)
            return "%U";
        if (c <= 26)
            return "$" + (char)('A' + c - 1);
        if (c <= 31)
            return "%" + (char)('A' + c - 27);
        if (c == ' ' || c == '-' || c == '.' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z'))
            return String.valueOf(c);
        if (c <= ',')
            return "/" + (char)('A' + c - '!');
        if (c == '/')
            return "/O";
        if (c == ':')
            return "/Z";
        if (c <= '?')
            return "%" + (char)('F' + c - ';');
        if (c == '@')
            return "%V";
        if (c <= '_')
            return "%" + (char)('K' + c - '[');
        if (c == '`')
            return "%W";
        if (c <= 'z')
            return "+" + (char)('A' + c - 'a');
        return "%" + (char)('P' + c - '{');
    }

    private void encodeInterleaved25() {
        String s = value;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                throw cannotEncode(value, "Interleaved 2 of 5");
        if (type == INTERLEAVED25_CHECK)
            s += checkDigit(s);
        text = s;
        if (s.length() % 2 != 0)
            s = "0" + s;
        add(NARROW); add(NARROW); add(NARROW); add(NARROW);
        for (int i = 0; i < s.length(); i += 2) {
            int bars = INTERLEAVED25_PATTERNS[s.charAt(i) - '0'];
            int spaces = INTERLEAVED25_PATTERNS[s.charAt(i + 1) - '0'];
            for (int j = 4; j >= 0; j--) {
                add(((bars >> j) & 1) != 0 ? WIDE : NARROW);
                add(((spaces >> j) & 1) != 0 ? WIDE : NARROW);
            }
        }
        add(WIDE); add(NARROW); add(NARROW);
    }

    // The modulo 10 check digit of EAN, UPC and Interleaved 2 of 5: weights 3 and 1 from the right
    static char checkDigit(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, w = 3; i >= 0; i--, w = 4 - w)
            sum += (digits.charAt(i) - '0') * w;
        return (char)('0' + (10 - sum % 10) % 10);
    }

    private void encodeCodabar() {
        String s = value.toUpperCase();
        if (s.length() < 2 || "ABCD".indexOf(s.charAt(0)) < 0 || "ABCD".indexOf(s.charAt(s.length() - 1)) < 0)
            s = "A" + s + "A";
        for (int i = 0; i < s.length(); i++) {
            int v = CODABAR_CHARS.indexOf(s.charAt(i));
            if (v < 0 || (v >= 16) != (i == 0 || i == s.length() - 1))
                throw cannotEncode(value, "Codabar");
            if (i > 0)
                add(NARROW);
            addWide(CODABAR_PATTERNS[v], 7);
        }
        text = value;
    }

    private void encodeCode128() {
        int[] v = code128Values(value);
        for (int i = 0; i < v.length; i++)
            addModules(CODE128_PATTERNS[v[i]], v[i] == STOP ? 13 : 11);
        text = value;
    }

    /** Return the Code 128 values of the text: start, data, check and stop. */
    static int[] code128Values(String s) {
        int[] out = new int[s.length() * 2 + 3];
        int n = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) > 127)
                throw cannotEncode(s, "Code 128");
        int set;
        if (digitRun(s, 0) >= 4 || (digitRun(s, 0) == s.length() && s.length() >= 2 && s.length() % 2 == 0)) {
            set = START_C;
        } else {
            set = s.length() > 0 && s.charAt(0) < 32 ? START_A : START_B;
        }
        out[n++] = set;
        int i = 0;
        while (i < s.length()) {
            int run = digitRun(s, i);
            if (set == START_C) {
                if (run >= 2) {
                    out[n++] = (s.charAt(i) - '0') * 10 + s.charAt(i + 1) - '0';
                    i += 2;
                    continue;
                }
                set = s.charAt(i) < 32 ? START_A : START_B;
                out[n++] = set == START_A ? CODE_A : CODE_B;
            }
            if (run >= 4 && (run % 2 == 0 || run >= 5)) {
                if (run % 2 != 0) {
                    out[n++] = s.charAt(i) - 32;
                    i++;
                }
                set = START_C;
                out[n++] = CODE_C;
                continue;
            }
            char c = s.charAt(i);
            if (set == START_B && c < 32) {
                if (i + 1 < s.length() && s.charAt(i + 1) < 32) {
                    set = START_A;
                    out[n++] = CODE_A;
                } else {
                    out[n++] = SHIFT;
                    out[n++] = c + 64;
                    i++;
                    continue;
                }
            } else if (set == START_A && c >= 96) {
                if (i + 1 < s.length() && s.charAt(i + 1) >= 96) {
                    set = START_B;
                    out[n++] = CODE_B;
                } else {
                    out[n++] = SHIFT;
                    out[n++] = c - 32;
                    i++;
                    continue;
                }
            }
            out[n++] = c < 32 ? c + 64 : c - 32;
            i++;
        }
        int sum = out[0];
        for (int j = 1; j < n; j++)
            sum += j * out[j];
        out[n++] = sum % 103;
        out[n++] = STOP;
        int[] result = new int[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    private static int digitRun(String s, int i) {
        int n = 0;
        while (i + n < s.length() && s.charAt(i + n) >= '0' && s.charAt(i + n) <= '9')
            n++;
        return n;
    }

    private void encodePostnet() {
        String s = value;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                throw cannotEncode(value, "POSTNET");
        int sum = 0;
        for (int i = 0; i < s.length(); i++)
            sum += s.charAt(i) - '0';
        s += (char)('0' + (10 - sum % 10) % 10);
        add(FULL);
        for (int i = 0; i < s.length(); i++) {
            int p = POSTNET_PATTERNS[s.charAt(i) - '0'];
            for (int j = 4; j >= 0; j--)
                add(((p >> j) & 1) != 0 ? FULL : TRACKER);
        }
        add(FULL);
        text = s;
    }

    private void encodeRM4SCC() {
        String s = value.toUpperCase();
        int rows = 0, cols = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = RM4SCC_CHARS.indexOf(s.charAt(i));
            if (v < 0)
                throw cannotEncode(value, "RM4SCC");
            rows += v / 6 + 1;
            cols += v % 6 + 1;
        }
        int row = (rows + 5) % 6, col = (cols + 5) % 6;
        s += RM4SCC_CHARS.charAt(row * 6 + col);
        add(ASCENDER);
        for (int i = 0; i < s.length(); i++) {
            int v = RM4SCC_CHARS.indexOf(s.charAt(i));
            int up = RM4SCC_PATTERNS[v / 6], down = RM4SCC_PATTERNS[v % 6];
            for (int j = 3; j >= 0; j--) {
                boolean a = ((up >> j) & 1) != 0, d = ((down >> j) & 1) != 0;
                add(a && d ? FULL : a ? ASCENDER : d ? DESCENDER : TRACKER);
            }
        }
        add(FULL);
        text = s;
    }

    private void encodeEAN() {
        String s = value;
        int len = type == EAN13 ? 12 : type == UPCA ? 11 : 7;
        String name = type == EAN13 ? "EAN-13" : type == UPCA ? "UPC-A" : "EAN-8";
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                throw cannotEncode(value, name);
        if (s.length() == len) {
            s += checkDigit(s);
        } else if (s.length() != len + 1 || checkDigit(s.substring(0, len)) != s.charAt(len)) {
            throw cannotEncode(value, name);
        }
        text = s;
        if (type == UPCA)
            s = "0" + s;
        int parity = type == EAN8 ? 0 : EAN_PARITY[s.charAt(0) - '0'];
        if (type != EAN8)
            s = s.substring(1);
        int half = s.length() / 2;
        add(1); add(1); add(1);                     // start guard 101
        for (int i = 0; i < s.length(); i++) {
            if (i == half)
                addModules(0x0a, 5);                // centre guard 01010
            int d = s.charAt(i) - '0';
            int p;
            if (i >= half)
                p = EAN_L[d] ^ 0x7f;                // set C: the complement of set A
            else if (((parity >> (half - 1 - i)) & 1) != 0)
                p = reverse7(EAN_L[d] ^ 0x7f);      // set B: set C reversed
            else
                p = EAN_L[d];
            addModules(p, 7);
        }
        addModules(0x05, 3);                        // end guard 101
    }

    private static int reverse7(int p) {
        int r = 0;
        for (int i = 0; i < 7; i++)
            r |= ((p >> i) & 1) << (6 - i);
        return r;
    }

    private void encodeCode93() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c > 127)
                throw cannotEncode(value, "Code 93");
            String f = fullASCII(c);
            if (f.length() == 1) {
                sb.append((char)CODE93_CHARS.indexOf(f.charAt(0)));
            } else {
                // the shifts ($), (%), (/) and (+) are values 43 to 46
                sb.append((char)(43 + "$%/+".indexOf(f.charAt(0))));
                sb.append((char)CODE93_CHARS.indexOf(f.charAt(1)));
            }
        }
        int[] v = code93Values(sb.toString());
        addModules(CODE93_PATTERNS[47], 9);
        for (int i = 0; i < v.length; i++)
            addModules(CODE93_PATTERNS[v[i]], 9);
        addModules(CODE93_PATTERNS[47], 9);
        addModules(1, 1);                           // the termination bar
        text = value;
    }

    /** Return the Code 93 values given as characters, followed by the check characters C and K. */
    static int[] code93Values(String values) {
        int n = values.length();
        int[] v = new int[n + 2];
        for (int i = 0; i < n; i++)
            v[i] = values.charAt(i);
        for (int k = 0; k < 2; k++) {
            int len = n + k;
            int max = k == 0 ? 20 : 15;
            int sum = 0;
            for (int i = len - 1, w = 1; i >= 0; i--, w = w == max ? 1 : w + 1)
                sum += v[i] * w;
            v[len] = sum % 47;
        }
        return v;
    }
}
