package org.galteza.pdf;

/**
 * A page of a {@link PDF}, for drawing paths, polygons and text.
 * This class wraps an {@link org.galteza.pdf2.PDFPage}.
 */
public final class PDFPage extends PDFWrapper {

    final org.galteza.pdf2.PDFPage page;

    Object unwrap() {
        return page;
    }

    PDFPage(org.galteza.pdf2.PDFPage page) {
        this.page = page;
    }

    /**
     * Set the style used for all further drawing on this page
     * @param style the style to use
     */
    public void setStyle(PDFStyle style) {
        page.setStyle(style.delegate);
    }

    /**
     * Start a new path at the given position
     */
    public void pathMove(float x, float y) {
        page.pathMove(x, y);
    }

    /**
     * Continue the current path with a straight line to the given position
     */
    public void pathLine(float x, float y) {
        page.pathLine(x, y);
    }

    /**
     * Paint the current path, using the current style
     */
    public void pathPaint() {
        page.pathPaint();
    }

    /**
     * Draw a closed polygon through the given points, using the current style
     * @param xpoints the X co-ordinates of the points
     * @param ypoints the Y co-ordinates of the points
     */
    public void drawPolygon(float[] xpoints, float[] ypoints) {
        page.drawPolygon(xpoints, ypoints);
    }

    /**
     * Draw a line of text at the given position, using the current style
     */
    public void drawText(String text, float x, float y) {
        page.drawText(text, x, y);
    }

    /**
     * Save the graphics state, to be brought back by {@link #restore}
     */
    public void save() {
        page.save();
    }

    /**
     * Bring back the graphics state saved by the matching {@link #save}
     */
    public void restore() {
        page.restore();
    }

    /**
     * Rotate the co-ordinate space of all further drawing around the point (x,y)
     * @param x the X co-ordinate of the centre of rotation
     * @param y the Y co-ordinate of the centre of rotation
     * @param angle the angle to rotate by, as the wrapped page's rotate takes it
     */
    public void rotate(float x, float y, double angle) {
        page.rotate(x, y, angle);
    }
}
