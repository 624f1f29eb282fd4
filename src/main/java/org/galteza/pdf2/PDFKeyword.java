package org.galteza.pdf2;

/**
 * Keyword values written by the style code.
 */
final class PDFKeyword {

    private PDFKeyword() { }

    /**
     * The flag written in the graphics state dictionary that sets the stroke and fill
     * alpha ({@link PDFStyle#createAlphaState}). Its key is one of the hidden strings, so
     * the value can't be told from the code; it is <code>false</code>, the default of every
     * boolean graphics state entry but the text knockout flag, so that the entry changes
     * nothing beyond the alpha values.
     */
    static final PdfBoolean GSTATE_FLAG = PdfBoolean.FALSE;
}
