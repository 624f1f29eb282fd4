package org.galteza.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stores samples in nested sorted maps keyed by their x, y and z
 * coordinates, keeping every sample stored at each coordinate.
 */
class ValueGrid {

  private TreeMap samples = new TreeMap();
  private TreeSet xValues = new TreeSet(), yValues = new TreeSet(), zValues = new TreeSet();
  private Double minX, maxX, minY, maxY, minZ, maxZ, minValue, maxValue = null;
  private int count = 0;
  
  // Stores a number at the given (x,y,z) coordinate
  // x is across the graph, y is up the graph, z is into the graph.
  public void set(double x, double y, double z, double value) {
    store(new Double(x), new Double(y), new Double(z), new Double(value));
  }
  
  // All values are stored through this method
  private void store(Double xx, Double yy, Double zz, Double vv) {

    if(minX==null || xx<minX) minX = xx;
    if(minY==null || yy<minY) minY = yy;
    if(minZ==null || zz<minZ) minZ = zz;
    if(minValue==null || vv<minValue) minValue = vv;
    if(maxX==null || xx>maxX) maxX = xx;
    if(maxY==null || yy>maxY) maxY = yy;
    if(maxZ==null || zz>maxZ) maxZ = zz;
    if(maxValue==null || vv>maxValue) maxValue = vv;
    xValues.add(xx);
    yValues.add(yy);
    zValues.add(zz);

    Double v = null;
    TreeMap samples = this.samples;

    if(samples==null) {
      this.samples = samples = new TreeMap();
    }

    TreeMap t1 = (TreeMap)samples.get(xx);
    if(t1==null) { t1 = new TreeMap(); samples.put(xx, t1); }
    TreeMap t2 = (TreeMap)t1.get(yy);
    if(t2==null) { t2 = new TreeMap(); t1.put(yy, t2); }
    List nums = (List)t2.get(zz);
    if(nums==null) { nums = new ArrayList(); t2.put(zz, nums); count++; }
    nums.add(vv);
  }
  
  /**
   * Gets the most recent sample stored at <code>x</code>,0,0.
   * @return the value, or <code>null</code> if no sample could be found.
   */
  public Double get(double x) { return get(x,0,0); }
  public Double get(Double x) { return get(x,0,0); }

  /**
   * Gets the most recent sample stored at <code>x</code>,<code>y</code>,0.
   * @return the value, or <code>null</code> if no sample could be found.
   */
  public Double get(double x, double y) { return get(x,y,0); }
  public Double get(Double x, double y) { return get(x,y,0); }
  public Double get(double x, Double y) { return get(x,y,0); }

  /**
   * Gets the most recent sample stored at <code>x</code>,<code>y</code>,<code>z</code>.
   * @return the value, or <code>null</code> if no sample could be found.
   */
  public Double get(Double x, double y, double z) { return get(x.doubleValue(), y,z); }
  public Double get(double x, Double y, double z) { return get(x, y.doubleValue(), z); }
  public Double get(double x, double y, Double z) { return get(x, y, z.doubleValue()); }
  public Double get(Double x, Double y, double z) { return get(x.doubleValue(), y.doubleValue(),z); }
  public Double get(double x, double y, double z) {
    return get(new Double(x), new Double(y), new Double(z)); 
  }
  /**
   * Gets the most recent sample stored at <code>x</code>,<code>y</code>,<code>z</code>.
   * @return the value, or <code>null</code> if no sample could be found.
   */

  public Double get(Double x, Double y, Double z) {
    List nums = findSamples(x,y,z);
    if(nums==null) return null;
    int numsize = nums.size();
    if(numsize==0) return null;
    Double num = (Double)nums.get(numsize-1);
    return num;
  }

  /**
   * Gets the sum of all the samples at <code>x</code>,<code>y</code>,<code>z</code>.
   * @return the sum of the values, or <code>null</code> if no sample could be found.
   */
  public Double getSum(Double x, Double y, Double z) {
    double[] graphSamples = toPrimitiveArray(findSamples(x,y,z));
    Double out = null;
    if(graphSamples.length>0) {
      double sum = 0;
      for(int i=0; i<graphSamples.length; i++) sum += graphSamples[i];
      out = new Double(sum);
    }
    return out;
  }
  /**
   * Gets the mean value of all the samples at <code>x</code>,<code>y</code>,<code>z</code>.
   * @return the mean of the values, or <code>null</code> if no sample could be found.
   */
    
  public Double getMean(Double x, Double y, Double z) {
    double[] graphSamples = toPrimitiveArray(findSamples(x,y,z));
    Double out = null;
    if(graphSamples.length>0) {
      double sum = 0;
      for(int i=0; i<graphSamples.length; i++) sum += graphSamples[i];
      out = new Double(sum/graphSamples.length);
    }
    return out;
  }
      
  /**
   * Gets the number of samples at <code>x</code>,<code>y</code>,<code>z</code>.
   * @return the count of the values, or 0 if no sample could be found.
   */

  public int getNumSamples(Double x, Double y, Double z) { 
    List l = findSamples(x,y,z);
    if(l==null) return 0;
    return l.size();
  }
  /**
   * Gets the maximum sample at <code>x</code>,<code>y</code>,<code>z</code>.
   * @return the maximum of the values, or <code>null</code> if no sample could be found.
   */

  public Double getMax(Double x, Double y, Double z) {
    double[] graphSamples = toPrimitiveArray(findSamples(x,y,z));
    Double out = null;
    if(graphSamples.length>0) {
      double max = Double.NEGATIVE_INFINITY;
      for(int i=0; i<graphSamples.length; i++) {
        if(graphSamples[i]>max) max=graphSamples[i];
      }
      out = new Double(max);
    }
    return out;
  }

  /**
   * Gets the minimum sample at <code>x</code>,<code>y</code>,<code>z</code>.
   * @return the minimum of the values, or <code>null</code> if no sample could be found.
   */

  public Double getMin(Double x, Double y, Double z) {
    double[] graphSamples = toPrimitiveArray(findSamples(x,y,z));
    Double out = null;
    if(graphSamples.length>0) {
      double min = Double.POSITIVE_INFINITY;
      for(int i=0; i<graphSamples.length; i++) {
        if(graphSamples[i]<min) min=graphSamples[i];
      }
      out = new Double(min);
    }
    return out;
  }

  /**
   * Gets the standard deviation of all the samples
   * at <code>x</code>,<code>y</code>,<code>z</code>.<p>
   * The value returned is actually the "Sample Standard Deviation"; that is, the
   * sum of the square of the distance from the mean divided by (n-1).
   * @return the standard deviation of the values, or <code>null</code> if no sample could be found.
   */

  public Double getSD(Double x, Double y, Double z) {
    double sum = 0, varsum = 0;
    double[] graphSamples = toPrimitiveArray(findSamples(x,y,z));
    Double out = null;
    if(graphSamples.length>0) {
      for(int i=0; i<graphSamples.length; i++) sum += graphSamples[i];
      sum /= graphSamples.length;
      for(int i=0; i<graphSamples.length; i++) {
        double mymean = graphSamples[i]-sum;
        varsum += mymean*mymean;
      }
      varsum /= graphSamples.length-1;
      out = new Double(Math.sqrt(varsum));
    }
    return out;
    
  }
  // ----------------------------------------------------------
  // Private methods that hide the internals of this object
  // ----------------------------------------------------------

  private static double[] toPrimitiveArray(List l) {
    if(l==null) l = new ArrayList();
    double[] d = new double[l.size()];
    for(int i=0; i<l.size(); i++) {
      d[i] = ((Double)l.get(i)).doubleValue();
    }
    return d;
  }
  
  // Finds the list which contains all samples at a particular
  // place on the grid, or null if there are none.

  private List findSamples(Double xx,Double yy,Double zz) {
    List list = null;
    TreeMap samples = this.samples;
    if(samples != null) {
      TreeMap t1 = (TreeMap)samples.get(xx);
      if(t1!=null) {
        TreeMap t2 = (TreeMap)t1.get(yy);
        if(t2!=null) list = (List)t2.get(zz);
      }
    }
    return list;
  }

  // ----------------------------------------------------------
  // METADATA methods
  // The extent of the coordinates and values stored so far.
  // ----------------------------------------------------------
      
  /**
   * Gets the number of distinct x,y,z coordinates stored in this object.
   * (Multiple samples at the same coordinate count once)
   */
  public double getNumPoints() { return count; }
  /**
   * Gets the lowest value of X for any sample stored in this object
   */
  public double getMinX() { return count==0?0:minX.doubleValue(); }
  /**
   * Gets the highest value of X for any sample stored in this object
   */
  public double getMaxX() { return count==0?0:maxX.doubleValue(); }
  /**
   * Gets the lowest value of Y for any sample stored in this object
   */
  public double getMinY() { return count==0?0:minY.doubleValue(); }
  /**
   * Gets the highest value of Y for any sample stored in this object
   */
  public double getMaxY() { return count==0?0:maxY.doubleValue(); }
  /**
   * Gets the lowest value of Z for any sample stored in this object
   */
  public double getMinZ() { return count==0?0:minZ.doubleValue(); }
  /**
   * Gets the highest value of Z for any sample stored in this object
   */
  public double getMaxZ() { return count==0?0:maxZ.doubleValue(); }
  /**
   * Gets the lowest sample stored in this object
   */
  public double getMinValue() { return count==0?0:minValue.doubleValue(); }
  /**
   * Gets the highest sample stored in this object
   */
  public double getMaxValue() { return count==0?0:maxValue.doubleValue(); }

  /**
   * Gets an ordered set of all the X values stored in this object
   */
  public SortedSet getXSet() { return xValues; }

  /**
   * Gets an ordered set of all the Y values stored in this object
   */
  public SortedSet getYSet() { return yValues; }

  /**
   * Gets an ordered set of all the Z values stored in this object
   */
  public SortedSet getZSet() { return zValues; }

}
