package org.galteza.graph.math;

public class Spline extends FunctionCurve {

    double[] xs;
    double[] ys;
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    Matrix basis;
    int order;

    public static final Matrix CATMULLROM = new Matrix(4,4);
    public static final Matrix BSPLINE = new Matrix(4,4);
    private static final Matrix BEZIER_POWER = new Matrix(4,4);     

    static {    // Catmull-Rom spline 
        float tension = 0.50f;
 
        CATMULLROM.set(0,0,-tension);
        CATMULLROM.set(1,0,2.0f - tension);
        CATMULLROM.set(2,0,tension - 2.0f);
        CATMULLROM.set(3,0,tension);
        CATMULLROM.set(0,1,2 * tension);
        CATMULLROM.set(1,1,tension - 3);
        CATMULLROM.set(2,1,3 - 2 * tension);
        CATMULLROM.set(3,1,-tension);
        CATMULLROM.set(0,2,-tension);
        CATMULLROM.set(1,2,0.0);
        CATMULLROM.set(2,2,tension);
        CATMULLROM.set(3,2,0.0);
        CATMULLROM.set(0,3,0.0);
        CATMULLROM.set(1,3,1.0);
        CATMULLROM.set(2,3,0.0);
        CATMULLROM.set(3,3,0.0);

        BSPLINE.set(0,0,-1.f/6);
        BSPLINE.set(1,0,3.f/6);
        BSPLINE.set(2,0,-3.f/6);
        BSPLINE.set(3,0,1.f/6);
        BSPLINE.set(0,1,3.f/6);
        BSPLINE.set(1,1,-6.f/6);
        BSPLINE.set(2,1,3.f/6);
        BSPLINE.set(3,1,0.0);
        BSPLINE.set(0,2,-3.f/6);
        BSPLINE.set(1,2,0.0);
        BSPLINE.set(2,2,3.f/6);
        BSPLINE.set(3,2,0.0);
        BSPLINE.set(0,3,1.f/6);
        BSPLINE.set(1,3,4.f/6);
        BSPLINE.set(2,3,1.f/6);
        BSPLINE.set(3,3,0.0);

        BEZIER_POWER.set(0,0,-1.0);
        BEZIER_POWER.set(1,0, 3.0);
        BEZIER_POWER.set(2,0,-3.0);
        BEZIER_POWER.set(3,0, 1.0);
        BEZIER_POWER.set(0,1, 3.0);
        BEZIER_POWER.set(1,1,-6.0);
        BEZIER_POWER.set(2,1, 3.0);
        BEZIER_POWER.set(3,1, 0.0);
        BEZIER_POWER.set(0,2,-3.0);
        BEZIER_POWER.set(1,2, 3.0);
        BEZIER_POWER.set(2,2, 0.0);
        BEZIER_POWER.set(3,2, 0.0);
        BEZIER_POWER.set(0,3, 1.0);
        BEZIER_POWER.set(1,3, 0.0);
        BEZIER_POWER.set(2,3, 0.0);
        BEZIER_POWER.set(3,3, 0.0);
    }
 
    /**
     * Cubic spline of a DataCurve. These splines can be drawn just like any other FunctionCurve.
     * 
     * <p>The first argument defines the type of spline to draw. It must be a matrix
     * with four rows, which defines the coefficients for the family of
     * cubic splines that will be used to interpolate between the points.
     * 
     * <p>Provided as constants in the Spline class are CATMULLROM and BSPLINE, or you
     * can define your own as long as it's:

     * <ul><li>A 4x4 matrix</li>
     *     <li>In the form <code>[t&sup3; t&sup2; t 1] * M * [p1 p2 p3 p4]</code>, where t is the position along the spline</li>
     * </ul>
     * 
     * <p>The second argument is a DataCurve which contains the (X,Y) points where
     * the spline must pass.
     * 
     * <p>If called with a matrix where the number of rows does not equal four,
     * an <code>IllegalArgumentException</code> is thrown.
     * 
     * @param basis a 4x4 matrix that describes the curvature of the spline
     * @param curve a DataCurve which the spline will pass through
     */
    public Spline(Matrix basis, DataCurve curve) {
        if (basis.getRows() != 4) 
            throw new IllegalArgumentException(errorMessage);
        double[][] points = curve.getForFit();
        this.xs = new double[points[0].length+2];
        this.ys = new double[points[0].length+2];
        int size = points[0].length;
        for (int i=0;i<size;i++) {
            xs[i+1] = points[0][i];
            ys[i+1] = points[1][i];
        }
        xs[0] = points[0][0] - (points[0][size == 1 ? 0 : 1] - points[0][0]);
        xs[xs.length - 1] = points[0][points[0].length-1] + (points[0][points[0].length-1] - points[0][size == 1 ? 0 : points[0].length-2]);
        ys[0] = points[1][0] - (points[1][size == 1 ? 0 : 1] - points[1][0]);
        ys[ys.length - 1] = points[1][points[1].length-1] + (points[1][points[1].length-1] - points[1][size == 1 ? 0 : points[1].length-2]);
        this.basis = basis;
        this.order = basis.getRows();
        min = curve.getMin();
        max = curve.getMax();
    }

    /**
     * Cubic spline through the given X and Y values, including the extra
     * control point at each end.
     * 
     * <p>The first argument defines the type of spline to draw. It must be a matrix
     * with four rows, which defines the coefficients for the family of
     * cubic splines that will be used to interpolate between the points.
     * 
     */
    public Spline(Matrix basis, double[] xs, double[] ys) {
        if (basis.getRows() != 4) 
            throw new IllegalArgumentException(errorMessage);
        this.xs = xs;
        this.ys = ys;
        this.basis = basis;
        this.order = basis.getRows();
        min = xs[1];
        max = xs[xs.length - 2];
    }
    
    public double get(double x) {
        if (x < xs[1] || x > xs[xs.length - order + 2])
            return Double.NaN;
        for (int i=1;i<xs.length - order + 2;i++) {
            if (x <= xs[i+1]) {
                return evaluateSegment(x,i);
            }
        }
        return Double.NaN;
    }

    private double evaluateSegment(double x, int i) {
        double t = (x - xs[i]) / (xs[i+1] - xs[i]);
        Matrix ts = new Matrix(order,1);
        for (int j=0;j<order;j++) {
            ts.set(j,0,Math.pow(t,order-j-1));
        }
        Matrix ps = new Matrix(2,order);
        for (int j=0;j<order;j++) {
            ps.set(0,j,xs[j+i-1]);
            ps.set(1,j,ys[j+i-1]);
        }
        return ts.mul(basis).mul(ps).get(1,0);
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }
    
    public double[] steps() {
        double[] steps = new double[xs.length-2];
        System.arraycopy(xs,1,steps,0,steps.length);
        return steps;
    }
    
    public boolean point(double x) {
        if (basis == CATMULLROM) {
            for (int i=0;i<xs.length;i++) {
                if (xs[i] == x)
                    return true;
            }
        }
        return false;
    }

    private final static String errorMessage = unmaskString(maskChars(""));
    private static char[] maskChars(String s) { char[] chars = s.toCharArray(); if (chars.length == 1) chars[0] ^= 125; return chars; }
    private static String unmaskString(char[] chars) { int i = 0; for(int len = chars.length; i<len; i++) { chars[i] ^= i%5==0 ? 105 : i%5==1 ? 40 : i%5==2 ? 101 : i%5==3 ? 15 : 125; } return new String(chars).intern(); }
}
