package org.galteza.pdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class representing an FDF (*.fdf) file.
 *
 */
public class FDF extends PDFWrapper {

    final org.galteza.pdf2.FDF fdf;

    Object unwrap() {
        return fdf;
    }

    /**
     * Create a new FDF object from the inputstream
     * @param in the open InputStream
     * @exception IOException if anything goes wrong
     */
    public FDF(InputStream in) throws IOException {
        fdf = new org.galteza.pdf2.FDF(in);
    }
          

}
