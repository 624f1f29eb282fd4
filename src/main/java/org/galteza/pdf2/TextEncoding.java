package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An encoding for the text strings of a document: PDFDocEncoding where every character
 * has a code in it, UTF-16BE with a byte order mark otherwise (see {@link PDFString}).
 * Used as a font encoding, it is the single-byte table it is made with.
 * The instances are the text encodings of {@link Encoding}.
 */
public class TextEncoding extends Encoding {

    /**
     * Create a text encoding which, as a font encoding, uses the table of <code>fontTable</code>.
     */
    TextEncoding(Encoding fontTable) {
        super(fontTable.getCharTable(), fontTable.getEncodingName());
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
     * Write a string to a stream as a text string: PDFDocEncoding, or UTF-16BE.
     */
    void write(String s, OutputStream out) throws IOException {
        out.write(new PDFString(s, this).getBytes());
    }
}
