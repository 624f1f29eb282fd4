package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An encoding for the strings of a PDF document, which can also serve as a
 * font encoding (its single-byte table). How a string is turned into bytes
 * depends on its mode: text strings use PDFDocEncoding where every character
 * has a code and UTF-16BE with a byte order mark otherwise; byte strings write
 * each character as one byte; font strings use the codes of the table.
 */
public class TextEncoding extends Encoding {

    static final int MODE_TEXT = 0;
    static final int MODE_UNICODE = 1;
    static final int MODE_BYTES = 2;
    static final int MODE_FONT = 3;

    /** Text strings that are always written as UTF-16BE. */
    static final TextEncoding UNICODE = new TextEncoding(Encoding.COMMON, MODE_UNICODE);
    /** Text strings in PDFDocEncoding, or UTF-16 where it won't do. */
    static final TextEncoding PDF_DOC = new TextEncoding(Encoding.COMMON, MODE_TEXT);
    /** Dates, which are ASCII byte strings. */
    static final TextEncoding DATE = new TextEncoding(Encoding.COMMON, MODE_BYTES);
    /** The encoding of the ZapfDingbats font used for check boxes and radio buttons. */
    static final TextEncoding FONT_ENCODING = new TextEncoding(Encoding.STANDARD_FONT_13, MODE_FONT);
    /** The text strings of form field options. */
    static final TextEncoding STRING_ENCODING = new TextEncoding(Encoding.COMMON, MODE_TEXT);

    /** The PDFDocEncoding table, code to Unicode (0 where unused). */
    private static final char[] PDFDOC = new char[256];

    static {
        for (int i = 0x20; i < 0x7f; i++)
            PDFDOC[i] = (char)i;
        PDFDOC[9] = 9;
        PDFDOC[10] = 10;
        PDFDOC[13] = 13;
        char[] low = { 0x02d8, 0x02c7, 0x02c6, 0x02d9, 0x02dd, 0x02db, 0x02da, 0x02dc };
        System.arraycopy(low, 0, PDFDOC, 0x18, low.length);
        char[] high = { 0x2022, 0x2020, 0x2021, 0x2026, 0x2014, 0x2013, 0x0192, 0x2044, 0x2039, 0x203a, 0x2212, 0x2030,
                0x201e, 0x201c, 0x201d, 0x2018, 0x2019, 0x201a, 0x2122, 0xfb01, 0xfb02, 0x0141, 0x0152, 0x0160, 0x0178,
                0x017d, 0x0131, 0x0142, 0x0153, 0x0161, 0x017e };
        System.arraycopy(high, 0, PDFDOC, 0x80, high.length);
        PDFDOC[0xa0] = 0x20ac;
        for (int i = 0xa1; i < 0x100; i++) {
            if (i != 0xad)
                PDFDOC[i] = (char)i;
        }
    }

    private static final Encoding PDFDOC_ENCODING = new Encoding(PDFDOC, null);

    private final Encoding fontTable;
    private final int mode;

    TextEncoding(Encoding fontTable, int mode) {
        super(fontTable.getCharTable(), fontTable.getEncodingName());
        this.fontTable = fontTable;
        this.mode = mode;
    }

    /**
     * Return every character this encoding has a code for, as a font encoding.
     */
    char[] getCharacters() {
        char[] t = getCharTable();
        StringBuffer sb = new StringBuffer(256);
        for (int i = 0; i < 256; i++) {
            if (t[i] != 0 && sb.indexOf(String.valueOf(t[i])) < 0)
                sb.append(t[i]);
        }
        char[] ret = new char[sb.length()];
        sb.getChars(0, ret.length, ret, 0);
        return ret;
    }

    /**
     * Return the bytes that stand for a string in this encoding.
     */
    byte[] getBytes(String s) {
        switch (mode) {
            case MODE_BYTES: {
                byte[] b = new byte[s.length()];
                for (int i = 0; i < b.length; i++)
                    b[i] = (byte)s.charAt(i);
                return b;
            }
            case MODE_FONT:
                return fontTable.getBytes(s);
            case MODE_TEXT: {
                byte[] b = new byte[s.length()];
                boolean ok = true;
                for (int i = 0; i < b.length && ok; i++) {
                    int code = PDFDOC_ENCODING.getCode(s.charAt(i));
                    if (code < 0 || PDFDOC[code] != s.charAt(i))
                        ok = false;
                    else
                        b[i] = (byte)code;
                }
                if (ok)
                    return b;
                return utf16(s);
            }
            default:
                return utf16(s);
        }
    }

    private static byte[] utf16(String s) {
        byte[] b = new byte[s.length() * 2 + 2];
        b[0] = (byte)0xfe;
        b[1] = (byte)0xff;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b[i * 2 + 2] = (byte)(c >> 8);
            b[i * 2 + 3] = (byte)c;
        }
        return b;
    }

    /**
     * Turn string bytes back into text. Text strings that start with a UTF-16 byte order
     * mark are read as UTF-16 whatever the mode.
     */
    String decode(byte[] data, int off, int len) {
        if (mode != MODE_FONT && len >= 2) {
            int b0 = data[off] & 0xff, b1 = data[off + 1] & 0xff;
            if ((b0 == 0xfe && b1 == 0xff) || (b0 == 0xff && b1 == 0xfe)) {
                boolean big = b0 == 0xfe;
                StringBuffer sb = new StringBuffer(len / 2);
                for (int i = off + 2; i + 1 < off + len; i += 2) {
                    int hi = data[big ? i : i + 1] & 0xff;
                    int lo = data[big ? i + 1 : i] & 0xff;
                    sb.append((char)((hi << 8) | lo));
                }
                return sb.toString();
            }
        }
        switch (mode) {
            case MODE_BYTES: {
                StringBuffer sb = new StringBuffer(len);
                for (int i = off; i < off + len; i++)
                    sb.append((char)(data[i] & 0xff));
                return sb.toString();
            }
            case MODE_FONT:
                return fontTable.decode(data, off, len);
            default:
                return PDFDOC_ENCODING.decode(data, off, len);
        }
    }

    /**
     * Write a string, in this encoding, to a stream.
     */
    void write(String s, OutputStream out) throws IOException {
        out.write(getBytes(s));
    }
}
