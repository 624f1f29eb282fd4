/*
 * Labels values as whole numbers and picks tick positions spaced by an integer step size.
 */
package org.galteza.graph.formatter;

/**
 * Format any value as a whole number, and spread it accordingly. 
 *
 */
public class IntegerFormatter extends Formatter {


    public IntegerFormatter() {
    }

    public IntegerFormatter(int density) {
        setDensity(density);
    }

    public String format(double d) {
        // The cast truncates toward zero, so -2.7 becomes "-2".
        return ""+(long)d;
    }

    public double[] steps(double n1, double n2) {
        double stepSize=Math.ceil(computeStepSize(n1, n2));
        if (stepSize==0) {
            double[] dd = new double[1];
            dd[0] = n1;
            return dd;
        }
        // Ticks start at the multiple of the step at or below n1. For n1=3, n2=17, step=5: pos=0,
        // and the count is floor((20 + 1 - 0) / 5) + 1 = 5, giving ticks 0, 5, 10, 15 and 20.
        double pos = Math.floor(n1/stepSize)*stepSize;
        double[] ret=new double[(int)Math.floor(((Math.ceil(n2/stepSize)) * stepSize + stepSize/5 - pos) / stepSize) + 1];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Math.floor(pos + stepSize*i);
        }
        return fixMinMax(ret,n1,n2,stepSize);
    }    

}
