package org.galteza.pdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>A collection of {@link PDFImage} objects, backed by an
 * {@link org.galteza.pdf2.PDFImageSet}.
 */
public class PDFImageSet {
   private final org.galteza.pdf2.PDFImageSet delegate;

   /**
    * Create a PDFImageSet from the given InputStream.
    * @throws IOException if the stream is unreadable or cannot be parsed 
    * @throws IllegalArgumentException if the images are not acceptable 
    */
    public PDFImageSet(InputStream in) throws IOException, IllegalArgumentException {
         delegate = new org.galteza.pdf2.PDFImageSet(in);
    }
    
   /**
    * Return the number of images in this set.
    */
    public int getNumImages() {
        return delegate.getNumImages();
    }

   /**
    * Return a given image in this set.
    */
    public PDFImage getImage(int index) throws IOException {
        return (PDFImage)PDFWrapper.wrap(delegate.getImage(index));
    }

}
