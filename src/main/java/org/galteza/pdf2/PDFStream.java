package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stream of page content or other data that is written to bit by bit: the
 * content streams of pages, the base of {@link PDFCanvas} and {@link PDFImage}.
 * Text written with {@link #writeString} is stored one byte per character.
 */
public class PDFStream extends FormXObject {

    private PDF owner;

    /**
     * Create a new, empty stream.
     */
    public PDFStream() {
    }

    /**
     * Create a new, empty stream, expecting about <code>initialCapacity</code> bytes.
     */
    public PDFStream(int initialCapacity) {
        setInitialCapacity(initialCapacity);
    }

    /*
     * Create a stream from its dictionary and its data as stored.
     */
    PDFStream(PDFDictionary dictionary, byte[] data) {
        super(dictionary, data);
    }

    /**
     * Return the stream that data is written to. Writing to it adds to the end of
     * this stream.
     */
    OutputStream getOutputStream() {
        return open();
    }

    /**
     * Write a String to the end of the stream, one byte per character.
     */
    void writeString(String s) {
        try {
            writeString(s, open());
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Write a single byte to the end of the stream.
     */
    void writeByte(byte b) {
        open().write(b & 0xFF);
    }

    /**
     * Copy everything from <code>in</code> to the end of the stream. The stream
     * <code>in</code> is not closed.
     */
    void writeStream(InputStream in) throws IOException {
        readStream(in);
    }

    /**
     * Return true if the stream holds no data.
     */
    boolean isEmpty() {
        return getLength() == 0;
    }

    /**
     * Return true if the stream holds any data.
     */
    boolean hasContent() {
        return getLength() > 0;
    }

    /**
     * Return the resources dictionary of this stream, or null if it has none.
     */
    PDFDictionary getResources() {
        return getDictionary().getDictionary("Resources");
    }

    /**
     * Return the document this stream has been added to, or null if none.
     */
    PDF getDocument() {
        return owner;
    }

    /**
     * Set the document this stream belongs to.
     */
    void setPDF(PDF owner) {
        this.owner = owner;
    }
}
