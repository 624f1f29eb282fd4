package org.galteza.pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A PDF Reader, backed by an {@link org.galteza.pdf2.PDFReader}.
 */

public class PDFReader extends PDFWrapper {
   final org.galteza.pdf2.PDFReader delegate;
    
   Object unwrap() {
       return delegate;
   }

    /**
     * Create a new PDFReader from the given Stream
     * @throws IOException if the InputStream cannot be read as a PDF
     */
   public PDFReader(InputStream in) throws IOException {
       delegate = new org.galteza.pdf2.PDFReader(in);
   }
    
    /** Create a new PDFReader from the given Stream, with the given password.
     * @throws IOException if the InputStream cannot be read as a PDF
     */
   public PDFReader(InputStream in, String password) throws IOException {
       delegate = new org.galteza.pdf2.PDFReader(in, password);
   }
    
    /**
     * Create a new PDFReader from the given file
     * @throws IOException if the file cannot be read as a PDF
     */
   public PDFReader(File filename) throws IOException {
       delegate = new org.galteza.pdf2.PDFReader(filename);
   }
    
    /** 
     * Create a new PDFReader from the given file, with the given password.
     * @throws IOException if the file cannot be read as a PDF
     */
   public PDFReader(File filename, String password) throws IOException {
       delegate = new org.galteza.pdf2.PDFReader(filename, password);
   }
    
    /**
     * Return the number of revisions that this PDF has.
     */
   public int getNumberOfRevisions() {
      return delegate.getNumberOfRevisions();
   }
    
    /**
     * Finalize the underlying reader
     */
   public void finalize() {
      delegate.finalize();
   }
    
}
