package org.galteza.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A Type 1 font that can be used to render text.
 */
public class Type1Font extends PDFSimpleFont {

    /**
     * Create a new Type 1 font.
     * @param full an InputStream containing the PFB/PFA font data
     * @param metrics an InputStream containing the AFM font metrics
     * @throws IOException if an error occurred while reading the font
     */
    public Type1Font(InputStream full, InputStream metrics) throws IOException {
        super(new org.galteza.pdf2.Type1Font(full, metrics));
    }

    /**
     * Create a new Type 1 font with an explicit encoding.
     * @param full an InputStream containing the PFB/PFA font data
     * @param metrics an InputStream containing the AFM font metrics
     * @param encoding the encoding map
     * @throws IOException if an error occurred while reading the font
     */
    public Type1Font(InputStream full, InputStream metrics, Map encoding) throws IOException {
        super(new org.galteza.pdf2.Type1Font(full, metrics, encoding));
    }
}
