/*
 * Abstract base for bar codes that are sized by width and height, then draw their bars onto a
 * PDFCanvas at a given point.
 */
package org.galteza.pdf2;

public abstract class AbstractBarCode {
    abstract float drawBars(PDFCanvas canvas, float x, float y);
    abstract void setWidth(float w);
    abstract void setHeight(float h);
}
