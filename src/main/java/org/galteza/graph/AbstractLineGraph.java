package org.galteza.graph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.galteza.graph.formatter.NullFormatter;
import org.galteza.graph.math.Curve;
import org.galteza.graph.math.FunctionCurve;

/**
 * <p>Abstract base class for classes that plot lines rather than bars;
 * it plots an arbitrary set of Curve objects onto 2D- or 3D space.</p>
 */
public abstract class AbstractLineGraph extends AxesGraph {

    private SortedMap curves;
    private double curveDepth,userMinX,userMaxX,functionSmoothness;
    private double maxDataPoints;

    // The range covered by the plotted lines
    protected double minx=Double.POSITIVE_INFINITY; 
    protected double maxx=Double.NEGATIVE_INFINITY;
    protected double minval=Double.POSITIVE_INFINITY;
    protected double maxval=Double.NEGATIVE_INFINITY;

    /**
     * Create an empty AbstractLineGraph.
     */
    protected AbstractLineGraph() {
        minx=userMinX=Double.POSITIVE_INFINITY;
        maxval=Double.NEGATIVE_INFINITY;
        maxx=userMaxX=Double.NEGATIVE_INFINITY;
        curves=new TreeMap();
        optionCurveDepth(1.0f);
        optionFunctionSmoothness(30.0f);
        optionMaxDataPoints(100);
        optionZFormatter(new NullFormatter());
        setPieEdgeDegrees(30.0f);
    }

    /**
     * Add a curve to the graph. The specified color will be used in the
     * graph and, if {@link AxesGraph#optionDisplayKey(int)} is used,
     * the specified string will be used to identify the line in the key.
     *
     * @param curve the Curve to plot. Typically a {@link FunctionCurve}
     * @param name the name of the line.
     * @param color the color of the line.
     */
    public void setCurve(String name, Curve curve, Color color) {
        curves.put(new Integer(key.setKey(name,color)),curve);
    }

    /**
     * Add a curve to the graph. The specified color will be a default
     * color used in the graph, and, if {@link AxesGraph#optionDisplayKey(int)} 
     * is used, the specified string will be used to identify the line in the key.
     *
     * @param curve the Curve to plot. Typically a {@link FunctionCurve}
     * @param name the name of the line.
     */
    public void setCurve(String name, Curve curve) {
        curves.put(new Integer(key.find(name)),curve);
    }
    
    /**
     * Set the minimum X-axis to plot curves from.
     * Defaults to whatever X-axes the curves cover
     */
    public void optionMinX(double x) {
        userMinX=x;
    }

    /**
     * Set the maximum X-axis to plot curves to.
     * Defaults to whatever X-axes the curves cover
     */
    public void optionMaxX(double x) {
        userMaxX=x;
    }
    
    /** 
     * Set the smoothness of the function curves - the number of steps
     * the X-axis range is divided into when plotting them. Defaults to 30.
     */
    public void optionFunctionSmoothness(double smoothness) {
        functionSmoothness=smoothness;
    }

    /**
     * Set the maximum number of data points to employ when plotting
     * lines onto the graph. Defaults to 100. The greater the number,
     * the better the graph will look but the longer it will take to be drawn.
     */
    public void optionMaxDataPoints(int i) {
        maxDataPoints=i;
    }

    /**
     * Set the curve depth in 3D graphs. Defaults to 1.0. A value of 
     * 0.5 will give lines with half the depth, a value of 2 will double
     * it. Values near 0.0 will give lines with no depth.
     */
    public void optionCurveDepth(double curveDepth) {
        this.curveDepth=curveDepth;
    }

    private double[] computeSteps() {
        SortedSet vals=new TreeSet();
        SortedSet origvals=new TreeSet();
        double a=userMinX,b=userMaxX;
        boolean hasfuncs=false;
        for (Iterator i=curves.keySet().iterator();i.hasNext();) {
            Curve c=(Curve) curves.get(i.next());
            a=Math.min(a,c.getMin());
            b=Math.max(b,c.getMax());
            if (c instanceof FunctionCurve) hasfuncs=true;
            double[] steps=c.steps();
            if (steps.length==0) xfloat=true;
            for (int i2=0;i2<steps.length;i2++) {
                if (Math.floor(steps[i2])!=steps[i2]) xfloat=true;
                vals.add(new Double(steps[i2]));
                origvals.add(new Double(steps[i2]));
            }
        }
        if (Double.isInfinite(a) || Double.isInfinite(b)) {
            if (hasfuncs) {
                throw new IllegalStateException(stepErrorMessage);
            }
            return new double[0];
        }
        // Thin out the steps evenly until there are no more than maxDataPoints

        double step=1 / ((vals.size()/maxDataPoints)-1) + 1;
        List evals=new ArrayList(vals);
        for (double p=step/2;p<evals.size() && vals.size()>maxDataPoints;p+=step) {
            vals.remove(evals.get((int)Math.round(p)));
        }

        // Always include the ends of the range, and evenly spaced steps for functions
        origvals.add(new Double(a));
        origvals.add(new Double(b));
        vals.add(new Double(a));
        vals.add(new Double(b));
        if (hasfuncs) {
            double range=(b-a)/functionSmoothness;
            for (int i=1;i<functionSmoothness;i++) {
                vals.add(new Double(a+(i*range)));
            }
        }

        // Drop steps within 0.1% of the range from the previous one, unless
        // they are real data points
        final double minstep=0.001;
        List finalvals=new ArrayList();
        Double last=null;
        for (Iterator i=vals.iterator();i.hasNext();) {
            Double u=(Double) i.next();
            if (last==null) {
                last=u;
                finalvals.add(u);
            } else if ((u.doubleValue()-last.doubleValue())/(b-a)>=minstep || (u.doubleValue()-last.doubleValue())/(b-a)<-minstep) {
                finalvals.add(u);
                last=u;
            } else {
                boolean u1=origvals.contains(u);
                boolean u2=origvals.contains(last);
                if (u1 && !u2) {
                    finalvals.set(finalvals.size()-1,u);
                } else if (u1 && u2) {
                    finalvals.add(u);
                }
            }
        }
        double[] ret=new double[finalvals.size()];
        for (int f=0;f<ret.length;f++) ret[f]=((Double) finalvals.get(f)).doubleValue();
        return ret;
    }

    /**
     * This is a convenience method for implementers of this class to use;
     * it calls {@link #plotLine} for every step of every curve. Once it is
     * called, the Y-axis range for this graph will be known
     * @param ignorepoints a map passed to each call of {@link #plotLine},
     *      which implementations may use to keep state between calls.
     */
    void plotLines(Map ignorepoints) {
        super.complete();
        double[] steps=computeSteps();
        if (curves.size()==0 || steps.length==0) return;
        double depth=computeMargin(steps[0],steps[steps.length-1]);
        double[] lasty=new double[steps.length]; Arrays.fill(lasty,Double.NaN); 
        minx=steps[0]; maxx=steps[steps.length-1];
        for (Iterator i=curves.keySet().iterator();i.hasNext();) {
            Integer index=(Integer) i.next();
            Curve curve=(Curve) curves.get(index);
            double[] thisy=new double[steps.length];
            for (int s=0;s<steps.length;s++) {
                double y=plotLine(index.intValue(),curve,s==0?Double.NaN:lasty[s-1],lasty[s],s==0?Double.NaN:steps[s-1],steps[s],depth,s==steps.length-1,ignorepoints);
                if (!Double.isNaN(y)) {
                    minval=Math.min(minval,y);
                    maxval=Math.max(maxval,y);
                    if (Math.floor(y)!=y) yfloat=true;
                }
                thisy[s]=y;
            }
            lasty=thisy;
        }
        if (!Double.isInfinite(absoluteminy)) minval=absoluteminy;
        if (!Double.isInfinite(absolutemaxy)) maxval=absolutemaxy;
        postDrawLines();
        if (!Double.isInfinite(minval)) axesminy=new Double(minval);
        if (!Double.isInfinite(maxval)) axesmaxy=new Double(maxval);
        axesminx=new Double(minx);
        axesmaxx=new Double(maxx);
        axesmaxz=new Double(0.0);
        axesminz=new Double(-depth);
    }

    /**
     * Callback to tidy up X axis and do whatever else you want
     * after drawing lines. The lines range from
     * <code>steps[0]</code> to <code>steps[steps.length-1]</code>.
     * Not called if there is no line to draw.
     */
    protected void postDrawLines() {}

    private double computeMargin(double mi, double ma) {
        return Math.abs((ma-mi)*0.05*curveDepth);
    }

    /**
     * Plot a line into a graph at a given X-axis value.
     *
     * @param index the index of the curve
     * @param curve the curve to plot
     * @param y0 the value returned for the previous curve at the previous step
     * @param y the value returned for the previous curve at the current step
     * @param prevx the value of x before the current x
     * @param x the current x value
     * @param depth the Z-axis depth to plot the curve to
     * @param last <code>true</code> if this is the last step in the list of steps
     * @param ignorepoints a map shared between calls, which may be used to keep state
     */
    protected abstract double plotLine(int index, Curve curve, double y0, double y, double prevx, double x, double depth, boolean last, Map ignorepoints);

    private static String stepErrorMessage = null;

    static { stepErrorMessage = decodeString(decodeChars("")); }
    private static char[] decodeChars(String in) {
        char[] out=in.toCharArray();
        if (out.length==1) out[0]^=0x3f;
        return out;
    }
    private static String decodeString(char[] out) {
        for (int f=0,len=out.length;f<len;f++) {
            out[f]^=((f%5)==3?0x65:(f%5)==1?0x4f:(f%5)==2?0x72:(f%5)==4?0x3f:0x34);
        }
        return (new String(out)).intern();
    }
}
