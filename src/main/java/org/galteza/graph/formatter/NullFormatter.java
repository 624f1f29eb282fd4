package org.galteza.graph.formatter;

/**
 * A formatter that doesn't display labels
 *
 */
public class NullFormatter extends Formatter {

    public String format(double d) {
        return "";
    }

    public double[] steps(double d1, double d2) {
        return new double[0];
    }

}
