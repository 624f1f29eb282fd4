package org.galteza.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * This partial-implementation of {@link AxesGraph} is a base for classes which plot
 * 1 or more values on each point - eg a bar graph, or a stacked bar graph. It hooks into
 * the {@link AxesGraph} class by providing 3 dimensions to the data; the Y dimension
 * holds the values held in the {@link GraphData} class and the X and Z dimensions are
 * just integers (0..n). A subclass simply needs to plot the point in 3-D at the given
 * coordinates.
 */
public abstract class AbstractBarGraph extends AxesGraph {

    /** Do not display the value on the graph. */
    public static final int DISPLAYVALUE_NONE=0;

    /** Display the value at the center of the bar */
    public static final int DISPLAYVALUE_MIDDLE=1;

    /** Display the value at the end of the bar, outside it */
    public static final int DISPLAYVALUE_TOP=2;

    /** Display the value at the end of the bar, inside it */
    public static final int DISPLAYVALUE_INSIDETOP=3;

    protected double barwidth, bardepth;

    /**
     * The names of each X value
     */
    protected Legend xkey=new Legend();

    /**
     * The names of each Y value
     */
    protected Legend ykey=key;

    /**
     * The names of each Z value
     */
    protected Legend zkey=new Legend();

    protected double minx,maxx,minz,maxz;
    protected double maxv=0.0,minv=0.0; // _always_ include zero!

    protected int displayvalue;
    protected boolean roundbars;

    private double maxBarSpan;

    private List bars;

    /**
     * Create an empty AbstractBarGraph.
     */
    protected AbstractBarGraph() {
        maxz=minz=maxx=minx=0.0f;
        optionBarDepth(1f);
        optionBarWidth(1f);
        optionDisplayKey(0); 
        optionMinY(0.0f); // always default to 0
        bars=new ArrayList();
        setPieEdgeDegrees(10.0f);
    }

    /**
     * Set the width of the bars on the graph, defaults to 1.
     * Given a graph where each datapoint along the X or Z axis
     * is 1 unit apart, then this number should be between 0 and 1.
     */
    public void optionBarWidth(double barwidth) {
        this.barwidth=barwidth;
    }

    /**
     * Set the depth of the bars on the graph, defaults to 1.
     * Given a graph where each datapoint along the X or Z axis
     * is 1 unit apart, then this number should be between 0 and 1.
     */
    public void optionBarDepth(double bardepth) {
        this.bardepth=bardepth;
    }

    /**
     * Set how the value of each bar is to be displayed. Valid
     * values are one of;
     * <ul>
     * <li>{@link #DISPLAYVALUE_NONE} - don't display the value.
     * <li>{@link #DISPLAYVALUE_MIDDLE} - display the value in the
     *      center of the bar.
     * <li>{@link #DISPLAYVALUE_TOP} - display the value just above the
     *      the bar
     * <li>{@link #DISPLAYVALUE_INSIDETOP} - display the value at the
     *      top of the bar, but inside it.
     * </ul>
     * Defaults to {@link #DISPLAYVALUE_NONE}
     */
    public void optionDisplayValue(int displayvalue) {
        this.displayvalue=displayvalue;
    }

    /**
     * Set whether bars should be rounded or not. Defaults to <code>false</code>
     */
    public void optionRoundBars(boolean roundbars) {
        this.roundbars=roundbars;
    }
    /**
     * Not applicable to this class
     */
    public void optionXStretchToZero(boolean stretchToZero) {
        throw new IllegalStateException(barMessages[0]);
    }

    /**
     * Not applicable to this class
     */
    public void optionYStretchToZero(boolean stretchToZero) {
        throw new UnsupportedOperationException(barMessages[1]);
    }

    protected void complete() {
        super.complete();
        if (!Double.isInfinite(absolutemaxy)) 
            maxv=Math.max(absoluteminy,absolutemaxy);
        if (!Double.isInfinite(absoluteminy)) 
            minv=Math.min(absolutemaxy,absoluteminy);
        SortedSet xset=data.getXSet();
        SortedSet yset=data.getYSet();
        SortedSet zset=data.getZSet();
        for (Iterator d1=zset.iterator();d1.hasNext();) {
            Double z=(Double) d1.next(); 
            for (Iterator d2=yset.iterator();d2.hasNext();) {
                Double y=(Double) d2.next();
                for (Iterator d3=xset.iterator();d3.hasNext();) {
                    Double x=(Double) d3.next();
                    Double val=data.get(x,y,z);
                    if (val!=null) {
                        plotBar(x.intValue(),y.intValue(),z.intValue(),val.doubleValue());
                    }
                }
            }
        }
    }

    protected void postcomplete() {
        axesminx=new Double(minx);
        axesmaxx=new Double(maxx);
        axesmaxz=new Double(maxz);
        axesminz=new Double(minz);
        axesminy=new Double(minv);
        axesmaxy=new Double(maxv);
        if (xformatter==null) {
            xformatter=xkey.getFormatter();
        }
        if (zformatter==null) {
            zformatter=zkey.getFormatter();
        }
        super.postcomplete();
    }

    // Adds a label with the value of each bar recorded by plotBarValue

    protected void prescalecomplete() {
        for (int f=bars.size()-1;f>=0;f--) {
            BarValue bar=(BarValue) bars.get(f);
            boolean below=bar.val<0;
            if (displayvalue!=DISPLAYVALUE_NONE) {
                String s=yformatter.format(bar.val);
                Style middleStyle=(Style) yaxestextstyle.clone();
                int thisdisplayvalue=displayvalue;
                if (bar.start.y()==bar.end.y()) {
                    thisdisplayvalue=DISPLAYVALUE_TOP; // If bar is zero-high, force it to top
                }
                if (thisdisplayvalue==DISPLAYVALUE_INSIDETOP) {
                    below=!below;
                }
                // Alignment flags depend on whether the graph is rotated by 90 degrees
                if (zrotation==90) {
                    middleStyle.setAlign(0x10|(thisdisplayvalue==DISPLAYVALUE_MIDDLE?32:below?2:8));
                } else {
                    middleStyle.setAlign(0x20|(thisdisplayvalue==DISPLAYVALUE_MIDDLE?16:below?1:4));
                }
                addElement(new Label(s,new Point((bar.start.x()+bar.end.x())/2,(thisdisplayvalue==DISPLAYVALUE_MIDDLE?(bar.start.y()+bar.end.y())/2:bar.end.y()+maxBarSpan/(below?-40:40)),bar.start.z()),middleStyle));
            }
        }
    }

    protected abstract void plotBar(int x, int y, int z, double value);

    protected void plotBarValue(Point start, Point end, double val) {
        bars.add(new BarValue(start,end,val));

        // Track the tallest bar, used to offset the value labels
        double span=start.y()-end.y();
        if (span<0) span=-span;
        if (span>maxBarSpan) maxBarSpan=span;
    }

    protected GraphElement getBoxElement(String id, Point start, Point end, Style style) {
        final int NSEGMENTS=40;
        CompositeElement el;
        if (roundbars) {
            double height=Math.abs(start.y()-end.y());
            double x=Math.abs(start.x()-end.x());
            double z=Math.abs(start.z()-end.z());
            Point center=new Point((start.x()+end.x())/2,(start.y()+end.y())/2,(start.z()+end.z())/2);
            el=new Pie(id,center,0.0f,360.0f,(x+z)/4,height,NSEGMENTS*7,style);
        } else {
            style.getGridBits().setAll();
            el=new BoxGroup(id,start,end,style);
        }
        return el;
    }
    
    private class BarValue {
        public Point start,end; public double val;
        public BarValue(Point start, Point end, double val) {
            this.start=start; this.end=end; this.val=val;
        }
    }

    private static String[] barMessages = new String[] {
        /* 0 */                                                         "",
        /* 1 */                                                         "",
    };

    static { barMessages = decodeStrings(barMessages); }
    private static char[] decodeChars(String in) {
        char[] out=in.toCharArray();
        if (out.length==1) out[0]^=0x42;
        return out;
    }
    private static String[] decodeStrings(String in[]) {
        String[] out=new String[in.length];
        for (int f=0;f<out.length;f++) out[f]=decodeString(decodeChars(in[f]));
        return out;
    }
    private static String decodeString(char[] out) {
        for (int f=0,len=out.length;f<len;f++) {
            out[f]^=((f%5)==3?0x20:(f%5)==1?0x5:(f%5)==2?0xc:(f%5)==4?0x42:0x73);
        }
        return (new String(out)).intern();
    }
}
