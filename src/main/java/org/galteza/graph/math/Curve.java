package org.galteza.graph.math;

/**
 *
 * Abstract class for a curve: something that takes in a double and returns
 * a double, but that may not return a value for some X values.
 *
 */
public abstract class Curve {

    /** Return a value for a given Y position, or Double.NaN if there isn't one */
    public abstract double get(double pos);
    
    /** Return the minimum Y position to be checked, or Double.POSITIVE_INFINITY if there isn't one */
    public abstract double getMin();
    
    /** Return the maximum Y position to be checked, or Double.NEGATIVE_INFINITY if there isn't one */
    public abstract double getMax();

    /** Returns true if the curve is defined at the specified position */
    public abstract boolean point(double pos);
    
    /** Returns an array of exact things to get */
    public abstract double[] steps();
}
