package org.galteza.graph.math;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
* Class to hold a series of data points, with values between
* neighbouring points found by linear interpolation.
*/
public class DataCurve extends Curve {
    private SortedMap points;
    private double min=Double.POSITIVE_INFINITY, max=Double.NEGATIVE_INFINITY;
    
    public DataCurve() {
        points = new TreeMap();
    }

    /**
    * return the smallest point number in this set
    */
    public double getMin() {
        return min;
    }
    
    /**
    * return the largest point number in this set
    */
    public double getMax() {
        return max;
    }
    
    public boolean point(double pos) {
        return points.containsKey(new Double(pos));
    }
    
    /**
    * set a point in the curve
    */
    public void set(double position, double value) {
        if (position<min) min=position;
        if (position>max) max=position;
        points.put(new Double(position), new Double(value));
     }

     /**
     * Get the raw data points, used by {@link Polynomial#fit(DataCurve)}
     */
     public double[][] getForFit() {
        Double[] d = (Double[]) points.keySet().toArray(new Double[0]);
        double[][] ret = new double[2][d.length];
        for (int i=0; i<d.length; i++) {
            ret[0][i] = d[i].doubleValue();
            ret[1][i] = ((Double) points.get(d[i])).doubleValue();
        }
        return ret;
     }
     
    /**
    * Get the value of this function for the given position
    */
    public double get(double position) {
        Double[] d = (Double[]) points.keySet().toArray(new Double[0]);
        if (position<min||position>max) return Double.NaN;
        for (int i=0; i<d.length-1; i++) {
          double d1 = d[i].doubleValue();
          if (d1==position) return ((Double) points.get(d[i])).doubleValue();
          double d2 = d[i+1].doubleValue();
          if (d2==position) return ((Double) points.get(d[i+1])).doubleValue();
          if (position>=d1&&position<d2) {
            double base = ((Double) points.get(d[i])).doubleValue();
            double height = ((Double) points.get(d[i+1])).doubleValue() - base;
            return base + ( (double) (position-d1) / (double) (d2-d1) * height);
          }
        }
        return ((Double) points.get(d[d.length-1])).doubleValue();
    }
    
    /** Return all the points that are defined by this curve */
    public double[] steps() {
        List l = new ArrayList(points.keySet());
        double[] d = new double[l.size()];
        for (int i=0;i<d.length;i++) d[i] = ((Double) l.get(i)).doubleValue();
        return d;
    }

    /** The display text */
    public String toString() {
        String s = prefix;
        for (Object o : points.keySet()) {
            s+=(""+o+""+points.get(o)+" ");
        }
        return s+"";
    }
    private static String prefix = decode(toChars(""));
    private static char[] toChars(String s) { char[] c=s.toCharArray(); if (c.length==1) c[0] = (char) (c[0]^0x2e); return c; }
    private static String decode(char[] c) { for (int i=0,j=c.length;i<j;i++) { switch(i%5) {case 0:c[i]=(char)(c[i]^0x9);break;case 1:c[i]=(char)(c[i]^0x5a);break;case 2:c[i]=(char)(c[i]^0x9);break;case 3:c[i]=(char)(c[i]^0x68);break;default:c[i]=(char)(c[i]^0x2e);break; } } return new String(c).intern(); }
}
