package org.galteza.graph.output;

import java.awt.Paint;
import java.io.IOException;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;

/**
 * An abstract class that handles output of the graphs.
 */

public abstract class Output {

    protected Output() { }

    public abstract BoundingBox getTextBox(String text, Style s);

    public abstract BoundingBox getCanvas();

    public abstract boolean canRotate();

    public abstract boolean canPattern();

    /**
     * Set the current drawing color. If null is passed in, no action is
     * taken, and the most recent value that the color was set to will
     * continue to be used.
     *
     * @param color The color to use from now on when drawing. 
     */
    public abstract void setColor(java.awt.Paint color);

    public abstract void setLineThickness(double linethickness);

    public abstract void setLineDash(double d1, double d2, double dp);

    public abstract void text(String text, double x, double y, Style s);

    public abstract void line(double x1, double y1, double x2, double y2);

    public abstract void poly(String colour, double[] x, double[] y, int points);

    public abstract void render(Graph g) throws IOException;

    public abstract Graph getGraph();

    protected int textAlign = 12;
    protected final Point rotate(Point origin, Point point, double angle) {
        angle = angle * (Math.PI/180);
        double x = point.x() - origin.x();
        double y = point.y() - origin.y();
        double rad = y == 0.0 ? Math.PI/2 * (x < 0 ? -1 : 1) : Math.atan(x/y) + (y < 0 ? Math.PI : 0);
        double rad1 = Math.sqrt(x*x+y*y);
        double sx = Math.sin(rad+angle) * rad1;
        double sy = Math.cos(rad+angle) * rad1;
        return new Point(origin.x() + sx,origin.y() + sy);
    }

    // Shift the point by the requested alignment bits, then back by the output's own textAlign bits
    protected final Point getTextAnchor(double x, double y, double w, double h, int align) {
        if ((align & 0x10) == 0x10) {
            y -= h/2;
        } else if ((align & 1) == 1)
            y -= h;
        if ((align & 0x20) == 0x20) {
            x -= w/2;
        } else if ((align & 2) == 2)
            x -= w;
        if ((textAlign & 1) == 1)
            y += h;
        if ((textAlign & 0x10) == 0x10)
            y += h/2;
        if ((textAlign & 2) == 2)
            x += w;
        if ((textAlign & 0x20) == 0x20)
            x += w/2;
        return new Point(x,y);
    }
}
