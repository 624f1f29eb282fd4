package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.galteza.util.ByteBuffer;

/**
 * A PDF string: a sequence of bytes, written as a literal <code>(...)</code> or hex
 * <code>&lt;...&gt;</code> string. A string made from text holds the text and the
 * encoding that turns it into bytes: text strings use PDFDocEncoding where the text
 * allows it and UTF-16BE with a byte order mark otherwise; font encodings write
 * their own codes. Dates are held in the PDF date syntax
 * <code>D:YYYYMMDDHHmmSSOHH'mm</code>.
 */
public class PDFString extends PDFObject {

    /**
     * The offset in the source file at which the string was read, or -1 (set by the reader).
     */
    int offset = -1;

    private byte[] bytes;
    private String text;
    private FontEncoding encoding;
    private boolean hex, unicode;

    /**
     * Create a string holding <code>text</code>, turned into bytes with <code>encoding</code>
     * when it is written.
     */
    public PDFString(String text, FontEncoding encoding) {
        if (text == null) {
            throw new NullPointerException("String is null");
        }
        this.text = text;
        this.encoding = encoding;
    }

    /**
     * Create a string holding the given bytes.
     */
    public PDFString(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("String is null");
        }
        this.bytes = bytes;
    }

    /**
     * Create a string holding a date in the PDF date syntax, in the default time zone.
     */
    public PDFString(Date date) {
        this(calendarOf(date));
    }

    /**
     * Create a string holding a date in the PDF date syntax.
     */
    public PDFString(Calendar cal) {
        this(formatPDFDate(cal), null);
    }

    /**
     * Create a string holding the language identifier of a Locale, such as "en-US".
     */
    public PDFString(Locale locale) {
        this(locale.toLanguageTag(), null);
    }

    /**
     * Write this string as hex <code>&lt;...&gt;</code> if true, as a literal
     * <code>(...)</code> if false (the default).
     */
    void setHex(boolean hex) {
        this.hex = hex;
    }

    /**
     * If true, text is always written as UTF-16BE with a byte order mark.
     */
    void setUnicode(boolean unicode) {
        this.unicode = unicode;
        if (text != null) {
            bytes = null;
        }
    }

    /**
     * Return the offset in the source file at which this string was read, or -1.
     */
    int getOffset() {
        return offset;
    }

    /**
     * Return the bytes of this string.
     */
    public byte[] getBytes() {
        if (bytes == null) {
            bytes = encodeText(text, encoding, unicode);
        }
        return bytes;
    }

    /**
     * Return the text of this string, reading its bytes with <code>enc</code>: a text
     * encoding (or null) reads a text string (UTF-16BE or UTF-8 after a byte order
     * mark, PDFDocEncoding otherwise); a font encoding reads its own codes.
     */
    public String getText(FontEncoding enc) {
        if (text != null && (enc == encoding || (isTextEncoding(enc) && isTextEncoding(encoding)))) {
            return text;
        }
        return decodeText(getBytes(), enc);
    }

    void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        byte[] b = getBytes();
        if (encryptor != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length + 32);
            OutputStream eos = encryptor.getEncryptionStream(bos);
            eos.write(b);
            eos.close();
            b = bos.toByteArray();
        }
        if (hex || encryptor != null) {
            out.write('<');
            OutputStream hos = hexOutputStream(out);
            hos.write(b);
            hos.flush();
            out.write('>');
        } else {
            out.write('(');
            FilterOutputStream eos = escapingStream(out);
            eos.write(b);
            eos.flush();
            out.write(')');
        }
    }

    /**
     * Return true if <code>o</code> is a PDFString with the same bytes or the same
     * text, or a String holding the same text.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof PDFString) {
            PDFString s = (PDFString)o;
            return java.util.Arrays.equals(getBytes(), s.getBytes()) || getText(null).equals(s.getText(null));
        } else if (o instanceof String) {
            return getText(null).equals(o);
        }
        return false;
    }

    public int hashCode() {
        return getText(null).hashCode();
    }

    //----------------------------------------------------------------------------
    // Streams

    /**
     * Return a stream that writes bytes into the body of a literal string on
     * <code>out</code>: backslash and parentheses are escaped, as are line ends
     * and other control characters.
     */
    static FilterOutputStream escapingStream(OutputStream out) {
        return new FilterOutputStream(out) {
            public void write(int c) throws IOException {
                c &= 0xFF;
                switch (c) {
                    case '\\':
                    case '(':
                    case ')':
                        out.write('\\');
                        out.write(c);
                        break;
                    case '\n':
                        out.write('\\');
                        out.write('n');
                        break;
                    case '\r':
                        out.write('\\');
                        out.write('r');
                        break;
                    case '\t':
                        out.write('\\');
                        out.write('t');
                        break;
                    case '\b':
                        out.write('\\');
                        out.write('b');
                        break;
                    case '\f':
                        out.write('\\');
                        out.write('f');
                        break;
                    default:
                        if (c < 0x20) {
                            out.write('\\');
                            out.write('0' + ((c >> 6) & 7));
                            out.write('0' + ((c >> 3) & 7));
                            out.write('0' + (c & 7));
                        } else {
                            out.write(c);
                        }
                }
            }
            public void write(byte[] b, int off, int len) throws IOException {
                for (int i = 0; i < len; i++) {
                    write(b[off + i]);
                }
            }
        };
    }

    /**
     * Return a stream that writes every byte as two hexadecimal digits to <code>out</code>.
     */
    static OutputStream hexOutputStream(OutputStream out) {
        return new FilterOutputStream(out) {
            public void write(int c) throws IOException {
                out.write(HEX_DIGITS[(c >> 4) & 0x0F]);
                out.write(HEX_DIGITS[c & 0x0F]);
            }
            public void write(byte[] b, int off, int len) throws IOException {
                for (int i = 0; i < len; i++) {
                    write(b[off + i]);
                }
            }
        };
    }

    //----------------------------------------------------------------------------
    // Parsing

    /**
     * Return the string held by a literal <code>(...)</code> or hex <code>&lt;...&gt;</code>
     * string token.
     * @throws IllegalArgumentException if the token is not a string
     */
    static PDFString parse(ByteBuffer token) {
        int len = token.length();
        if (len >= 2 && token.charAt(0) == '<') {
            ByteArrayOutputStream out = new ByteArrayOutputStream(len / 2);
            int hi = -1;
            for (int i = 1; i < len && token.charAt(i) != '>'; i++) {
                int v = Character.digit(token.charAt(i), 16);
                if (v < 0) {
                    continue;       // white space is ignored
                }
                if (hi < 0) {
                    hi = v;
                } else {
                    out.write((hi << 4) | v);
                    hi = -1;
                }
            }
            if (hi >= 0) {
                out.write(hi << 4);   // an odd final digit is followed by 0
            }
            PDFString s = new PDFString(out.toByteArray());
            s.hex = true;
            return s;
        } else if (len >= 1 && token.charAt(0) == '(') {
            int end = token.charAt(len - 1) == ')' ? len - 1 : len;
            ByteArrayOutputStream out = new ByteArrayOutputStream(len);
            for (int i = 1; i < end; i++) {
                char c = token.charAt(i);
                if (c == '\\' && i + 1 < end) {
                    c = token.charAt(++i);
                    switch (c) {
                        case 'n': out.write('\n'); break;
                        case 'r': out.write('\r'); break;
                        case 't': out.write('\t'); break;
                        case 'b': out.write('\b'); break;
                        case 'f': out.write('\f'); break;
                        case '\r':
                            if (i + 1 < end && token.charAt(i + 1) == '\n') {
                                i++;
                            }
                            break;                  // a line continuation
                        case '\n':
                            break;
                        default:
                            if (c >= '0' && c <= '7') {
                                int v = c - '0';
                                for (int k = 0; k < 2 && i + 1 < end && token.charAt(i + 1) >= '0' && token.charAt(i + 1) <= '7'; k++) {
                                    v = v * 8 + token.charAt(++i) - '0';
                                }
                                out.write(v & 0xFF);
                            } else {
                                out.write(c);
                            }
                    }
                } else if (c == '\r') {
                    out.write('\n');              // any line end reads as a line feed
                    if (i + 1 < end && token.charAt(i + 1) == '\n') {
                        i++;
                    }
                } else {
                    out.write(c);
                }
            }
            return new PDFString(out.toByteArray());
        }
        throw new IllegalArgumentException("Not a string: " + token);
    }

    //----------------------------------------------------------------------------
    // Encoding

    private static boolean isTextEncoding(FontEncoding enc) {
        return enc == null || enc instanceof TextEncoding;
    }

    /**
     * Turn text into bytes. Text encodings give PDFDocEncoding where every character
     * has a code in it, UTF-16BE with a byte order mark otherwise (and always for
     * {@link TextEncoding#UNICODE} or when <code>forceUnicode</code> is set). A font
     * encoding writes the font codes for the text itself.
     */
    private static byte[] encodeText(String text, FontEncoding enc, boolean forceUnicode) {
        if (forceUnicode || enc == TextEncoding.UNICODE) {
            return utf16(text);
        }
        if (isTextEncoding(enc)) {
            byte[] b = new byte[text.length()];
            for (int i = 0; i < b.length; i++) {
                int code = pdfDocCode(text.charAt(i));
                if (code < 0) {
                    return utf16(text);
                }
                b[i] = (byte)code;
            }
            return b;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(text.length() * 2);
        try {
            FilterOutputStream out = new FilterOutputStream(bos);
            enc.encode(new StringBuffer(text), out);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return bos.toByteArray();
    }

    private static byte[] utf16(String text) {
        byte[] b = new byte[text.length() * 2 + 2];
        b[0] = (byte)0xFE;
        b[1] = (byte)0xFF;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            b[i * 2 + 2] = (byte)(c >> 8);
            b[i * 2 + 3] = (byte)c;
        }
        return b;
    }

    /**
     * Turn bytes into text. Text encodings honour a UTF-16BE or UTF-8 byte order mark
     * and read PDFDocEncoding otherwise; a font encoding turns its codes back into text.
     */
    private static String decodeText(byte[] b, FontEncoding enc) {
        if (!isTextEncoding(enc)) {
            return enc.decode(b, 0, b.length);
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            StringBuffer sb = new StringBuffer(b.length / 2);
            for (int i = 2; i + 1 < b.length; i += 2) {
                sb.append((char)(((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF)));
            }
            return sb.toString();
        } else if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return new String(b, 3, b.length - 3, java.nio.charset.StandardCharsets.UTF_8);
        }
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++) {
            c[i] = pdfDocChar(b[i] & 0xFF);
        }
        return new String(c);
    }

    // PDFDocEncoding (ISO 32000-1, Annex D): the codes that differ from ISO-8859-1
    private static final char[] PDFDOC_18 = {
        '\u02D8', '\u02C7', '\u02C6', '\u02D9', '\u02DD', '\u02DB', '\u02DA', '\u02DC'
    };
    private static final char[] PDFDOC_80 = {
        '\u2022', '\u2020', '\u2021', '\u2026', '\u2014', '\u2013', '\u0192', '\u2044',
        '\u2039', '\u203A', '\u2212', '\u2030', '\u201E', '\u201C', '\u201D', '\u2018',
        '\u2019', '\u201A', '\u2122', '\uFB01', '\uFB02', '\u0141', '\u0152', '\u0160',
        '\u0178', '\u017D', '\u0131', '\u0142', '\u0153', '\u0161', '\u017E', '\u009F',
        '\u20AC'
    };

    private static char pdfDocChar(int code) {
        if (code >= 0x18 && code < 0x20) {
            return PDFDOC_18[code - 0x18];
        } else if (code >= 0x80 && code <= 0xA0) {
            return PDFDOC_80[code - 0x80];
        }
        return (char)code;
    }

    private static int pdfDocCode(char c) {
        if (c < 0x80 && !(c >= 0x18 && c < 0x20) && c != 0x7F) {
            return c;
        } else if (c > 0xA0 && c <= 0xFF && c != 0xAD) {
            return c;
        }
        for (int i = 0; i < PDFDOC_18.length; i++) {
            if (PDFDOC_18[i] == c) {
                return 0x18 + i;
            }
        }
        for (int i = 0; i < PDFDOC_80.length; i++) {
            if (PDFDOC_80[i] == c && c != '\u009F') {
                return 0x80 + i;
            }
        }
        return -1;
    }

    //----------------------------------------------------------------------------
    // Dates

    private static Calendar calendarOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Format a date in the PDF date syntax, <code>D:YYYYMMDDHHmmSSOHH'mm</code>.
     */
    private static String formatPDFDate(Calendar cal) {
        StringBuffer sb = new StringBuffer(24);
        sb.append("D:");
        pad(sb, cal.get(Calendar.YEAR), 4);
        pad(sb, cal.get(Calendar.MONTH) + 1, 2);
        pad(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
        pad(sb, cal.get(Calendar.HOUR_OF_DAY), 2);
        pad(sb, cal.get(Calendar.MINUTE), 2);
        pad(sb, cal.get(Calendar.SECOND), 2);
        int off = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
        if (off == 0) {
            sb.append('Z');
        } else {
            sb.append(off < 0 ? '-' : '+');
            off = Math.abs(off);
            pad(sb, off / 60, 2);
            sb.append('\'');
            pad(sb, off % 60, 2);
        }
        return sb.toString();
    }

    /**
     * Format a date in the form XMP metadata uses (ISO 8601),
     * <code>YYYY-MM-DDThh:mm:ss+hh:mm</code>.
     */
    static String formatDate(Calendar cal) {
        StringBuffer sb = new StringBuffer(25);
        pad(sb, cal.get(Calendar.YEAR), 4);
        sb.append('-');
        pad(sb, cal.get(Calendar.MONTH) + 1, 2);
        sb.append('-');
        pad(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
        sb.append('T');
        pad(sb, cal.get(Calendar.HOUR_OF_DAY), 2);
        sb.append(':');
        pad(sb, cal.get(Calendar.MINUTE), 2);
        sb.append(':');
        pad(sb, cal.get(Calendar.SECOND), 2);
        int off = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
        if (off == 0) {
            sb.append('Z');
        } else {
            sb.append(off < 0 ? '-' : '+');
            off = Math.abs(off);
            pad(sb, off / 60, 2);
            sb.append(':');
            pad(sb, off % 60, 2);
        }
        return sb.toString();
    }

    private static void pad(StringBuffer sb, int value, int width) {
        String s = Integer.toString(value);
        for (int i = s.length(); i < width; i++) {
            sb.append('0');
        }
        sb.append(s);
    }

    /**
     * Parse a date in the PDF date syntax (<code>D:YYYYMMDDHHmmSSOHH'mm'</code>, the
     * "D:" prefix and every part after the year optional) or in the ISO 8601 form XMP
     * uses (<code>YYYY-MM-DDThh:mm:ss.sTZD</code>, parts after the year optional).
     * A date without a time zone is taken as local time.
     * @throws IllegalArgumentException if the text is not a date
     */
    static Calendar parseDate(String s) {
        if (s == null) {
            throw new IllegalArgumentException("No date");
        }
        String d = s.trim();
        if (d.startsWith("D:")) {
            d = d.substring(2);
        }
        int[] f = { 0, 1, 1, 0, 0, 0 };
        int pos = 0;
        boolean iso = d.length() > 4 && d.charAt(4) == '-';
        int[] widths = { 4, 2, 2, 2, 2, 2 };
        for (int i = 0; i < 6 && pos < d.length(); i++) {
            if (iso && i > 0) {
                char sep = d.charAt(pos);
                char expect = i < 3 ? '-' : i == 3 ? 'T' : ':';
                if (sep != expect) {
                    break;
                }
                pos++;
            }
            if (pos + widths[i] > d.length()) {
                throw new IllegalArgumentException("Bad date: " + s);
            }
            for (int j = 0; j < widths[i]; j++) {
                char c = d.charAt(pos + j);
                if (c < '0' || c > '9') {
                    if (i == 0 || j > 0) {
                        throw new IllegalArgumentException("Bad date: " + s);
                    }
                    widths[i] = -1;
                    break;
                }
            }
            if (widths[i] < 0) {
                break;
            }
            f[i] = Integer.parseInt(d.substring(pos, pos + widths[i]));
            pos += widths[i];
        }
        if (iso && pos < d.length() && d.charAt(pos) == '.') {
            pos++;
            while (pos < d.length() && d.charAt(pos) >= '0' && d.charAt(pos) <= '9') {
                pos++;
            }
        }
        if (f[1] < 1 || f[1] > 12 || f[2] < 1 || f[2] > 31 || f[3] > 23 || f[4] > 59 || f[5] > 60) {
            throw new IllegalArgumentException("Bad date: " + s);
        }
        TimeZone zone = TimeZone.getDefault();
        if (pos < d.length()) {
            char c = d.charAt(pos++);
            if (c == 'Z' || c == 'z') {
                zone = new SimpleTimeZone(0, "UTC");
            } else if (c == '+' || c == '-') {
                String rest = d.substring(pos).replace("'", "").replace(":", "");
                if (rest.length() < 2) {
                    throw new IllegalArgumentException("Bad date: " + s);
                }
                int hh, mm = 0;
                try {
                    hh = Integer.parseInt(rest.substring(0, 2));
                    if (rest.length() >= 4) {
                        mm = Integer.parseInt(rest.substring(2, 4));
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Bad date: " + s);
                }
                int off = (hh * 60 + mm) * 60000 * (c == '-' ? -1 : 1);
                zone = new SimpleTimeZone(off, "GMT" + c + rest);
            } else {
                throw new IllegalArgumentException("Bad date: " + s);
            }
        }
        Calendar cal = new GregorianCalendar(zone);
        cal.clear();
        cal.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
        cal.getTimeInMillis();
        return cal;
    }
}
