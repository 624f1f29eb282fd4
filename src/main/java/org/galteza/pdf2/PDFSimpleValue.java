package org.galteza.pdf2;

/**
 * The base class of the PDF values that hold a single plain value: names, numbers,
 * booleans and null. Such values cannot be changed once made.
 */
abstract class PDFSimpleValue extends PDFObject {

    PDFSimpleValue() {
    }

    /**
     * Return the plain value: a String for a name, a Number for a number, a Boolean
     * for a boolean, and {@link PDFObject#NULL_VALUE} for null.
     */
    public abstract Object getValue();
}
