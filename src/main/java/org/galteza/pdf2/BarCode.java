package org.galteza.pdf2;

/**
 * A one-dimensional bar code. The symbology is chosen by a type number when
 * the bar code is created; the bars are drawn by
 * {@link PDFCanvas#drawBarCode} or {@link PDFPage#drawBarCode}.
 */
public class BarCode extends AbstractBarCode {

    private final int type;
    private final String value;
    private boolean showText;
    private float width;
    private float height;
    private float barWidth;
    private float barRatio;

    /**
     * Create a bar code of the given type holding <code>value</code>.
     *
     * @param type the symbology, a number from 0 to 15
     * @param value the text to encode
     */
    public BarCode(int type, String value) {
        if (type < 0 || type > 15) {
            throw new IllegalArgumentException("Unknown bar code type " + type);
        }
        if (value == null) {
            throw new NullPointerException("Value is null");
        }
        this.type = type;
        this.value = value;
    }

    /**
     * Return the type of the bar code, as given to the constructor.
     */
    public int getType() {
        return type;
    }

    /**
     * Set whether the encoded text is written under the bars.
     */
    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    /**
     * Set the width of the narrowest bar, in points.
     */
    public void setBarWidth(float barWidth) {
        if (barWidth <= 0) {
            throw new IllegalArgumentException("Bar width must be greater than 0");
        }
        this.barWidth = barWidth;
    }

    /**
     * Set the ratio of the wide to the narrow bars, for the symbologies that have two bar widths.
     */
    public void setBarRatio(float barRatio) {
        if (barRatio <= 1) {
            throw new IllegalArgumentException("Bar ratio must be greater than 1");
        }
        this.barRatio = barRatio;
    }

    /**
     * Set the width of the bar code, in points.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Set the height of the bar code, in points.
     */
    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Return the width of the bar code, in points: the width set with
     * {@link #setWidth}, otherwise the width the encoded bars need.
     */
    public float getWidth() {
        if (width > 0) {
            return width;
        }
        throw new UnsupportedOperationException("The encoders of the 1-D bar codes are missing (issue 13)");
    }

    float drawBars(PDFCanvas canvas, float x, float y) {
        throw new UnsupportedOperationException("The encoders of the 1-D bar codes are missing (issue 13)");
    }
}
