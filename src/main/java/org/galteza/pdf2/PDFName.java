package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.ByteBuffer;

/**
 * A PDF name, such as <code>/Type</code>. The value is held without the leading
 * slash and with any <code>#xx</code> escapes decoded; a name is equal to a String
 * holding the same value.
 */
public final class PDFName extends PDFSimpleValue {

    private final String value;

    /**
     * Create a name with the given value (without the leading slash).
     */
    public PDFName(String value) {
        if (value == null) {
            throw new NullPointerException("Name is null");
        }
        this.value = value.intern();
    }

    /**
     * Return the value of this name, without the leading slash. The String is interned.
     */
    public String getValue() {
        return value;
    }

    void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        writeName(value, out);
    }

    /**
     * Write <code>name</code> in PDF syntax: a slash, then the name with every byte
     * outside the regular printable characters written as <code>#xx</code>.
     * Characters above 255 are written as their UTF-8 bytes.
     */
    static void writeName(String name, OutputStream out) throws IOException {
        out.write('/');
        int len = name.length();
        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            if (c > 0xFF) {
                byte[] b = name.substring(i, Character.isHighSurrogate(c) && i + 1 < len ? i + 2 : i + 1).getBytes("UTF-8");
                if (Character.isHighSurrogate(c) && i + 1 < len) {
                    i++;
                }
                for (int j = 0; j < b.length; j++) {
                    writeEscaped(b[j] & 0xFF, out);
                }
            } else if (c < 0x21 || c > 0x7E || c == '#' || "()<>[]{}/%".indexOf(c) >= 0) {
                writeEscaped(c, out);
            } else {
                out.write(c);
            }
        }
    }

    private static void writeEscaped(int c, OutputStream out) throws IOException {
        out.write('#');
        out.write(HEX_DIGITS[(c >> 4) & 0x0F]);
        out.write(HEX_DIGITS[c & 0x0F]);
    }

    /**
     * Return the value of a name token read from a file or content stream: the
     * leading slash, if present, is removed and <code>#xx</code> escapes are decoded.
     */
    static String decodeName(ByteBuffer token) {
        return decodeName(token.toString());
    }

    /**
     * Return the value of a name token: the leading slash, if present, is removed
     * and <code>#xx</code> escapes are decoded.
     */
    static String decodeName(String token) {
        int start = token.length() > 0 && token.charAt(0) == '/' ? 1 : 0;
        if (token.indexOf('#', start) < 0) {
            return token.substring(start).intern();
        }
        StringBuffer sb = new StringBuffer(token.length());
        for (int i = start; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c == '#' && i + 2 < token.length() && hex(token.charAt(i + 1)) >= 0 && hex(token.charAt(i + 2)) >= 0) {
                sb.append((char)((hex(token.charAt(i + 1)) << 4) | hex(token.charAt(i + 2))));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString().intern();
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        } else if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }

    /**
     * Return true if <code>o</code> is a PDFName or a String with the same value.
     */
    public boolean equals(Object o) {
        if (o instanceof PDFName) {
            return ((PDFName)o).value == value;
        } else if (o instanceof String) {
            return value.equals(o);
        }
        return false;
    }

    public int hashCode() {
        return value.hashCode();
    }
}
