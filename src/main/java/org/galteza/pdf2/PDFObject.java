package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

/**
 * The base class of every value in a PDF document: dictionaries, arrays, names,
 * numbers, strings, booleans, null and streams. An object is either direct (written
 * in place wherever it is used) or indirect (written once as a numbered object and
 * referred to as "n g R" wherever it is used).
 */
public abstract class PDFObject implements Cloneable {

    /**
     * The PDF null object.
     */
    public static final PDFObject NULL = new PDFSimpleValue() {
        public Object getValue() {
            return NULL_VALUE;
        }
        void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
            out.write(NULL_BYTES);
        }
        public boolean equals(Object o) {
            return o == this;
        }
        public int hashCode() {
            return 0;
        }
        public String toString() {
            return "null";
        }
    };

    /**
     * The value returned by {@link PDFSimpleValue#getValue} for the PDF null object.
     */
    static final Object NULL_VALUE = new Object();

    /**
     * A marker value for maps that only record the presence of a key.
     */
    static final Object MARKER = new Object();

    /**
     * The upper-case hexadecimal digits, as bytes.
     */
    static final byte[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    private static final byte[] NULL_BYTES = { 'n', 'u', 'l', 'l' };

    private boolean indirect;

    PDFObject() {
    }

    /**
     * Mark this object as indirect: it is written as a numbered object of its own,
     * and wherever it is used a reference to it is written.
     */
    void setIndirect() {
        indirect = true;
    }

    /**
     * Return true if this object is written as a numbered object of its own.
     */
    boolean isIndirect() {
        return indirect;
    }

    /**
     * Return a copy of this object. Containers are copied deeply; an object reached
     * twice is copied once.
     */
    PDFObject copy() {
        return copy(new IdentityMap());
    }

    /**
     * Return a copy of this object, using <code>copies</code> to look up objects that
     * have been copied already (and recording the copies made). Values that cannot
     * change, such as names and numbers, return themselves.
     */
    PDFObject copy(IdentityMap copies) {
        return this;
    }

    /**
     * Copy the indirect flag of this object onto a copy of it.
     */
    final void copyStateTo(PDFObject copy) {
        copy.indirect = indirect;
    }

    /**
     * Write the PDF syntax of this object. Objects it refers to that are indirect are
     * written as references, using the numbers the context assigned. The context may
     * be null, in which case everything is written directly. If
     * <code>encryptor</code> is not null, strings are encrypted with it (the caller
     * has set the object number on it).
     */
    abstract void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException;

    /**
     * Return an iterator over the objects this object holds directly: the values of a
     * dictionary, the elements of an array. Subclasses may skip back-references
     * (a parent) so that walks over the object graph go downwards only.
     */
    Iterator getChildIterator() {
        return Collections.emptyIterator();
    }

    /**
     * Walk every object reachable from this one that is not yet in <code>visited</code>,
     * adding each to it and asking it in turn to resolve what it holds. Objects that
     * load data lazily from their source (streams) override this to load it.
     */
    void resolve(IdentitySet visited) {
        for (Iterator i = getChildIterator(); i.hasNext();) {
            PDFObject o = (PDFObject)i.next();
            if (visited.add(o)) {
                o.resolve(visited);
            }
        }
    }

    /**
     * Add to <code>found</code> every object reachable from this one, not walking past
     * objects already in it. <code>depth</code> is the depth of this object in the walk.
     */
    void addReferences(Set found, int depth) {
        for (Iterator i = getChildIterator(); i.hasNext();) {
            PDFObject o = (PDFObject)i.next();
            if (found.add(o)) {
                o.addReferences(found, depth + 1);
            }
        }
    }

    /**
     * Add to <code>streams</code> every stream reachable from this object (this one included).
     */
    void collectStreams(IdentitySet streams) {
        IdentitySet visited = new IdentitySet();
        java.util.ArrayList stack = new java.util.ArrayList();
        stack.add(this);
        visited.add(this);
        while (!stack.isEmpty()) {
            PDFObject o = (PDFObject)stack.remove(stack.size() - 1);
            if (o instanceof FormXObject) {
                streams.add(o);
            }
            for (Iterator i = o.getChildIterator(); i.hasNext();) {
                PDFObject c = (PDFObject)i.next();
                if (visited.add(c)) {
                    stack.add(c);
                }
            }
        }
    }

    /**
     * Called once the document has been written, for every object that was written.
     */
    void afterWrite() {
    }

    /**
     * Return the dictionary of this object: the object itself for a dictionary, the
     * stream dictionary for a stream.
     * @throws ClassCastException if this object has no dictionary
     */
    PDFDictionary getDictionary() {
        throw new ClassCastException(getClass().getName() + " is not a dictionary");
    }

    /**
     * Return this object as a dictionary.
     * @throws ClassCastException if this object is not a dictionary
     */
    PDFDictionary asDictionary() {
        return (PDFDictionary)this;
    }

    /**
     * Return the numeric value of this object as a float.
     * @throws ClassCastException if this object is not a number
     */
    public float floatValue() {
        return ((PDFNumber)this).floatValue();
    }

    /**
     * Return the numeric value of this object as an int.
     * @throws ClassCastException if this object is not a number
     */
    public int intValue() {
        return ((PDFNumber)this).intValue();
    }

    /**
     * Return the bytes of this object: the raw bytes of a string.
     * @throws ClassCastException if this object is not a string
     */
    byte[] toBytes() {
        return ((PDFString)this).getBytes();
    }

    /**
     * Return the PDF syntax of this object, as written with no context.
     */
    public String toString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(null, out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return bytesToString(out.toByteArray());
    }

    /**
     * Return an object that writes <code>token</code> exactly as given, for operators
     * and values that are already in PDF syntax.
     */
    static PDFObject fromString(String token) {
        return new RawValue(toBytes(token));
    }

    /**
     * Return an object that writes <code>bytes</code> exactly as given.
     */
    static PDFObject fromString(byte[] bytes) {
        return new RawValue(bytes);
    }

    /**
     * Copy everything from <code>in</code> to <code>out</code>, using <code>buf</code>
     * as the buffer. Neither stream is closed.
     */
    static void copyStream(InputStream in, OutputStream out, byte[] buf) throws IOException {
        for (int n; (n = in.read(buf)) >= 0;) {
            if (n > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Convert bytes to a String, one char per byte (ISO-8859-1).
     */
    static String bytesToString(byte[] b, int off, int len) {
        char[] c = new char[len];
        for (int i = 0; i < len; i++) {
            c[i] = (char)(b[off + i] & 0xFF);
        }
        return new String(c);
    }

    /**
     * Convert bytes to a String, one char per byte (ISO-8859-1).
     */
    static String bytesToString(byte[] b) {
        return bytesToString(b, 0, b.length);
    }

    /**
     * Convert a String to bytes, one byte per char (the low 8 bits of each).
     */
    static byte[] toBytes(String s) {
        int len = s.length();
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte)s.charAt(i);
        }
        return b;
    }

    /**
     * Write a String as bytes, one byte per char, to <code>out</code>.
     */
    static void writeString(String s, OutputStream out) throws IOException {
        out.write(toBytes(s));
    }

    /**
     * A value written exactly as given (an operator, or a value already in PDF syntax).
     */
    private static final class RawValue extends PDFObject {
        private final byte[] data;

        RawValue(byte[] data) {
            this.data = data;
        }

        void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
            out.write(data);
        }

        public boolean equals(Object o) {
            if (o instanceof RawValue) {
                return java.util.Arrays.equals(data, ((RawValue)o).data);
            }
            return o instanceof String && o.equals(bytesToString(data));
        }

        public int hashCode() {
            return java.util.Arrays.hashCode(data);
        }
    }
}
