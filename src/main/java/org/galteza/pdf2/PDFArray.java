package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.galteza.util.IdentityMap;

/**
 * A PDF array: an ordered list of PDF values. The typed getters return null for an
 * element that is PDF null.
 */
public class PDFArray extends PDFObject {

    private ArrayList list;
    private boolean writing;

    /**
     * Create an empty array with room for <code>capacity</code> elements.
     */
    public PDFArray(int capacity) {
        list = new ArrayList(Math.max(capacity, 0));
    }

    /**
     * Create an array of four numbers, such as a rectangle.
     */
    public PDFArray(float a, float b, float c, float d) {
        this(4);
        add(number(a));
        add(number(b));
        add(number(c));
        add(number(d));
    }

    /**
     * Create an array of six numbers, such as a transformation matrix.
     */
    public PDFArray(float a, float b, float c, float d, float e, float f) {
        this(6);
        add(number(a));
        add(number(b));
        add(number(c));
        add(number(d));
        add(number(e));
        add(number(f));
    }

    /**
     * Create an array of the colour components of <code>color</code>, in its own colour space.
     */
    public PDFArray(Color color) {
        this(4);
        float[] c = color.getColorComponents(null);
        for (int i = 0; i < c.length; i++) {
            add(number(c[i]));
        }
    }

    private static PDFNumber number(float f) {
        return f == (int)f ? new PDFNumber((int)f) : new PDFNumber(f);
    }

    /**
     * Add an element at the end.
     */
    public void add(PDFObject o) {
        list.add(check(o));
    }

    /**
     * Insert an element at <code>index</code>, moving the later elements up.
     */
    public void insert(int index, PDFObject o) {
        list.add(index, check(o));
    }

    /**
     * Replace the element at <code>index</code>, returning the old element.
     */
    public PDFObject set(int index, PDFObject o) {
        return (PDFObject)list.set(index, check(o));
    }

    /**
     * Remove the element at <code>index</code>, returning it.
     */
    public PDFObject remove(int index) {
        return (PDFObject)list.remove(index);
    }

    private static PDFObject check(PDFObject o) {
        if (o == null) {
            throw new NullPointerException("Array element is null; use PDFObject.NULL");
        }
        return o;
    }

    /**
     * Return true if the array holds an element equal to <code>o</code> (names,
     * strings and numbers by value, dictionaries and arrays by identity).
     */
    public boolean contains(PDFObject o) {
        return indexOf(o) >= 0;
    }

    // The index of the first element equal to o, or -1
    private int indexOf(PDFObject o) {
        for (int i = 0; i < list.size(); i++) {
            Object e = list.get(i);
            if (e == o || (o != null && o.equals(e))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return the number of elements.
     */
    public int size() {
        return list.size();
    }

    /**
     * Return the element at <code>index</code> (which may be {@link PDFObject#NULL}),
     * typed as the caller needs it.
     */
    public <T extends PDFObject> T get(int index) {
        return (T)list.get(index);
    }

    private PDFObject value(int index) {
        PDFObject o = (PDFObject)list.get(index);
        return o == NULL ? null : o;
    }

    /**
     * Return the dictionary at <code>index</code>, or null if it is PDF null.
     * @throws ClassCastException if the element is not a dictionary
     */
    public PDFDictionary getDictionary(int index) {
        return (PDFDictionary)value(index);
    }

    /**
     * Return the array at <code>index</code>, or null if it is PDF null.
     * @throws ClassCastException if the element is not an array
     */
    public PDFArray getArray(int index) {
        return (PDFArray)value(index);
    }

    /**
     * Return the name at <code>index</code>, or null if it is PDF null.
     * @throws ClassCastException if the element is not a name
     */
    public PDFName getName(int index) {
        return (PDFName)value(index);
    }

    /**
     * Return the number at <code>index</code>, or null if it is PDF null.
     * @throws ClassCastException if the element is not a number
     */
    public PDFNumber getNumber(int index) {
        return (PDFNumber)value(index);
    }

    /**
     * Return the string at <code>index</code>, or null if it is PDF null.
     * @throws ClassCastException if the element is not a string
     */
    public PDFString getString(int index) {
        return (PDFString)value(index);
    }

    /**
     * Return the stream at <code>index</code>, or null if it is PDF null.
     * @throws ClassCastException if the element is not a stream
     */
    public PDFStream getItem(int index) {
        return (PDFStream)value(index);
    }

    Iterator getChildIterator() {
        return list.iterator();
    }

    PDFObject copy(IdentityMap copies) {
        PDFArray c = (PDFArray)copies.get(this);
        if (c != null) {
            return c;
        }
        try {
            c = (PDFArray)clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
        copies.put(this, c);
        copyStateTo(c);
        c.writing = false;
        c.list = new ArrayList(list.size());
        for (int i = 0; i < list.size(); i++) {
            c.list.add(((PDFObject)list.get(i)).copy(copies));
        }
        return c;
    }

    void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        if (writing) {
            throw new IllegalStateException("An array contains itself and no object numbers are assigned");
        }
        writing = context == null;
        try {
            out.write('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    out.write(' ');
                }
                PDFDictionary.writeValue((PDFObject)list.get(i), context, out, encryptor);
            }
            out.write(']');
        } finally {
            writing = false;
        }
    }
}
