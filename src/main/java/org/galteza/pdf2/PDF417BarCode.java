package org.galteza.pdf2;

/**
 * A PDF417 symbol (ISO/IEC 15438). The symbol is drawn by
 * {@link PDFCanvas#drawBarCode} or {@link PDFPage#drawBarCode}, scaled to
 * the width and height it is given.
 */
public class PDF417BarCode extends AbstractBarCode {

    private final String value;
    private float width;
    private float height;

    /**
     * Create a PDF417 symbol holding <code>value</code>.
     */
    public PDF417BarCode(String value) {
        if (value == null) {
            throw new NullPointerException("Value is null");
        }
        this.value = value;
    }

    /**
     * Set the width of the symbol, in points.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Set the height of the symbol, in points.
     */
    public void setHeight(float height) {
        this.height = height;
    }

    float drawBars(PDFCanvas canvas, float x, float y) {
        throw new UnsupportedOperationException("The PDF417 encoder is missing (issue 13)");
    }
}
