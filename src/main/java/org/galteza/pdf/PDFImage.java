package org.galteza.pdf;

import java.awt.Image;
import java.awt.color.ColorSpace;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * An image on a PDF page, backed by an {@link org.galteza.pdf2.PDFImage}.
 */
public class PDFImage extends PDFWrapper {
   final org.galteza.pdf2.PDFImage delegate;

   Object unwrap() {
      return delegate;
   }

   PDFImage(org.galteza.pdf2.PDFImage delegate) {
      this.delegate = delegate;
   }

    /**
     * Constructor for a PDFImage, using an Image object.
     *
     * @throws IllegalArgumentException if anything goes wrong with the Image conversion
     * @throws InterruptedException if the current thread is interrupted while waiting for the image
     */
   public PDFImage(Image image) throws InterruptedException, IllegalArgumentException {
      delegate = new org.galteza.pdf2.PDFImage(image);
   }

    /**
     * Constructor for a PDFImage, using an InputStream object.
     *
     * @throws IOException if the image stream cannot be read or is invalid.
     */

   public PDFImage(InputStream stream) throws IOException, IllegalArgumentException {
      delegate = new org.galteza.pdf2.PDFImage(stream);
   }

    /**
     * Constructor for a PDFImage, using a byte array.
     *
     * @throws IOException if the image data is invalid.
     */

   public PDFImage(byte[] data) throws IOException, IllegalArgumentException {
      delegate = new org.galteza.pdf2.PDFImage(data);
   }

    /**
     * Return the width of the image in pixels
     */

   public int getWidth() {
      return (int)delegate.getWidth();
   }

    /**
     * Return the height of the image in pixels
     */

   public int getHeight() {
      return (int)delegate.getHeight();
   }

    /**
     * Return the horizontal DPI (Dots Per Inch) of this image.
     */

   public double getDPIX() {
      return delegate.getDPIX();
   }

    /**
     * Return the vertical DPI (Dots Per Inch) of this image
     */

   public double getDPIY() {
      return delegate.getDPIY();
   }

    /**
     * Set the desired ColorSpace of the new image. This method has no effect.
     */

   public void setColorSpace(ColorSpace cc) {
   }

    /**
     * Set the "Metadata" property on this object.
     */
   public void setMetaData(String data) {
      delegate.setMetaData(data);
   }

    /**
     * Get the "Metadata" property on this object as a Reader.
     */
   public Reader getMetaData() throws IOException {
      return delegate.getMetaData();
   }
}
