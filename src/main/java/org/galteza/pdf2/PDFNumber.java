package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

/**
 * A PDF number, integer or real. Reals are written in plain decimal notation,
 * never with an exponent, as PDF requires.
 */
public final class PDFNumber extends PDFSimpleValue {

    private final float value;
    private final boolean integer;

    /**
     * Create an integer number.
     */
    public PDFNumber(int value) {
        this.value = value;
        this.integer = true;
        this.intval = value;
    }

    /**
     * Create a real number.
     */
    public PDFNumber(float value) {
        this.value = value;
        this.integer = false;
        this.intval = (int)value;
    }

    private final int intval;

    /**
     * Return a number for <code>d</code>: an integer if it has no fractional part,
     * a real otherwise.
     */
    static PDFNumber of(double d) {
        if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
            return new PDFNumber((int)d);
        }
        return new PDFNumber((float)d);
    }

    public float floatValue() {
        return integer ? (float)intval : value;
    }

    public int intValue() {
        return integer ? intval : (int)value;
    }

    /**
     * Return the value as an Integer or a Float.
     */
    public Number getValue() {
        return integer ? (Number)Integer.valueOf(intval) : (Number)Float.valueOf(value);
    }

    void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        if (integer) {
            write(intval, out);
        } else {
            write(value, out);
        }
    }

    /**
     * Write an integer in PDF syntax.
     */
    static void write(int i, OutputStream out) throws IOException {
        writeString(Integer.toString(i), out);
    }

    /**
     * Write a real in PDF syntax: plain decimal notation, no exponent, no trailing zeros.
     * @throws IllegalArgumentException if the value is not a finite number
     */
    static void write(float f, OutputStream out) throws IOException {
        writeString(format(f), out);
    }

    /**
     * Return a real in PDF syntax: plain decimal notation, no exponent, no trailing zeros.
     * @throws IllegalArgumentException if the value is not a finite number
     */
    static String format(float f) {
        if (Float.isNaN(f) || Float.isInfinite(f)) {
            throw new IllegalArgumentException("Not a finite number: " + f);
        }
        if (f == (int)f) {
            return Integer.toString((int)f);
        }
        String s = new BigDecimal(Float.toString(f)).stripTrailingZeros().toPlainString();
        if (s.startsWith("0.")) {
            s = s.substring(1);
        } else if (s.startsWith("-0.")) {
            s = "-" + s.substring(2);
        }
        return s;
    }

    /**
     * Return true if <code>o</code> is a PDFNumber or a Number with the same value.
     */
    public boolean equals(Object o) {
        if (o instanceof PDFNumber) {
            PDFNumber n = (PDFNumber)o;
            return integer && n.integer ? intval == n.intval : floatValue() == n.floatValue();
        } else if (o instanceof Number) {
            return integer && (o instanceof Integer || o instanceof Short || o instanceof Byte) ? ((Number)o).intValue() == intval : ((Number)o).doubleValue() == floatValue();
        }
        return false;
    }

    public int hashCode() {
        float f = floatValue();
        return f == 0 ? 0 : Float.floatToIntBits(f);
    }

    public String toString() {
        return integer ? Integer.toString(intval) : format(value);
    }
}
