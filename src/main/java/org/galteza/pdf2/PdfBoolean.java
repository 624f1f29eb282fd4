package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF boolean, <code>true</code> or <code>false</code>. There are only the two
 * instances {@link #TRUE} and {@link #FALSE}.
 */
public final class PdfBoolean extends PDFSimpleValue {

    /** The PDF value <code>true</code>. */
    public static final PdfBoolean TRUE = new PdfBoolean(true);

    /** The PDF value <code>false</code>. */
    public static final PdfBoolean FALSE = new PdfBoolean(false);

    private final boolean value;

    private PdfBoolean(boolean value) {
        this.value = value;
    }

    /**
     * Return the value of this boolean.
     */
    public Boolean getValue() {
        return Boolean.valueOf(value);
    }

    void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        writeString(value ? "true" : "false", out);
    }

    /**
     * Return true if <code>o</code> is a PdfBoolean, a Boolean or the String "true"/"false"
     * with the same value.
     */
    public boolean equals(Object o) {
        if (o instanceof PdfBoolean) {
            return ((PdfBoolean)o).value == value;
        } else if (o instanceof Boolean) {
            return ((Boolean)o).booleanValue() == value;
        } else if (o instanceof String) {
            return o.equals(value ? "true" : "false");
        }
        return false;
    }

    public int hashCode() {
        return value ? 1231 : 1237;
    }

    public String toString() {
        return value ? "true" : "false";
    }
}
