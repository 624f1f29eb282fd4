package org.galteza.pdf;

/**
 * A simple font, backed by an {@link org.galteza.pdf2.PDFFont}.
 */

public abstract class PDFSimpleFont extends PDFFont implements Cloneable {
   PDFSimpleFont(org.galteza.pdf2.PDFFont font) {
      super(font);
   }

}
