package org.galteza.graph.math;

/**
 * Abstract class for a Curve defined by a function; it has no
 * discrete points and min/max are not set.
 *
 */
public abstract class FunctionCurve extends Curve {
    
    public boolean point(double pos) {
        return false;
    }
    
    public double getMin() {
        return Double.POSITIVE_INFINITY;
    }
    public double getMax() {
        return Double.NEGATIVE_INFINITY;
    }
    
    public double[] steps() {
        return new double[0];
    }
}
