package org.galteza.graph;

import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.math.Curve;

/**
 * A graph that plots lines onto an X-Y grid which extend from the line to the X-axis
 * of the graph. If {@link #optionCumulative(boolean)} is set, the area will be
 * filled in with the last curve always at the top of the graph, so that it looks
 * like a layered cake.
 */
public class AreaGraph extends AbstractLineGraph {

    private boolean cumulative,segments;

    /**
     * Create an Empty AreaGraph
     */
    public AreaGraph() {
        optionCumulative(true);
        optionSegments(true);
        optionMinY(0.0f); // always default to 0
    }

    /**
     * <p>Set whether the area under each line is added to the area under the
     * line below. If set to <code>true</code> the area under each line is added
     * to all the areas under the line before it, giving a cumulative "layered
     * cake" effect. If set to false, the area under each line is based on the
     * interaction between that line and the X-axis, regardless of any other lines
     * that have been plotted. If true (the default) the layered-cake effect is used.</p>
     *
     * <p>This is particularly relevant to 3D graphs. With a 3D non-cumulative graph,
     * a surface is plotted for each curve, which may overlap what was plotted before
     * it. With a 3D cumulative graph, each curve builds on top of what was plotted
     * before it.</p>
     */
    public void optionCumulative(boolean flag) {
        cumulative=flag;
    }

    /**
     * Set whether to draw vertical edges at the data points of each curve.
     * Defaults to true.
     */
    public void optionSegments(boolean flag) {
        this.segments=flag;
    }

    protected void complete() {
        super.plotLines(new HashMap());
    }

    private static String[] areaMessages = new String[] {
        /* 0 */                                                         "",
        /* 1 */                                                         "",
        /* 2 */                                                         "",
        /* 3 */                                                         "",
        /* 4 */                                                         "",
    };
    static { areaMessages = decodeStrings(areaMessages); }
    private static char[] decodeChars(String in) {
        char[] out=in.toCharArray();
        if (out.length==1) out[0]^=0x65;
        return out;
    }
    private static String[] decodeStrings(String in[]) {
        String[] out=new String[in.length];
        for (int f=0;f<out.length;f++) out[f]=decodeString(decodeChars(in[f]));
        return out;
    }
    private static String decodeString(char[] out) {
        for (int f=0,len=out.length;f<len;f++) {
            out[f]^=((f%5)==3?0x5e:(f%5)==1?0x53:(f%5)==2?0x1b:(f%5)==4?0x65:0x2a);
        }
        return (new String(out)).intern();
    }

    protected double plotLine(int index, Curve curve, double y0, double y, double prevx, double x, double depth, boolean last, Map ignorepoints) {
        double v=curve.get(x);
        if (cumulative && !Double.isNaN(v) && !Double.isInfinite(v) && !Double.isNaN(y) && !Double.isInfinite(y)) {
            v+=y;
        }
        if (!Double.isNaN(prevx)) {
            double prevv;
            if (Double.isNaN(y0)) y0=0.0f;
            if (Double.isNaN(y)) y=0.0f;
            prevv=curve.get(prevx);
            if (Double.isNaN(v) || Double.isInfinite(v) || Double.isNaN(prevv) || Double.isInfinite(prevv) || Double.isInfinite(y0) || Double.isInfinite(y)) {
                // ignore skip
            } else {
                if (cumulative) {
                    prevv+=y0;
                }
                if (v>absolutemaxy || v<absoluteminy || prevv>absolutemaxy || prevv<absoluteminy) {
                    // ignore skip
                } else {
                    Point ptl=new Point(prevx,prevv,0.0f);
                    Point pbl=new Point(prevx,Math.max(y0,absoluteminy),0.0f);
                    Point br=new Point(x,Math.max(y,absoluteminy),0.0f);
                    Point tr=new Point(x,v,0.0f);
                    Point ptlb=new Point(prevx,prevv,-depth);
                    Point trb=new Point(x,v,-depth);
                    Point brb=new Point(x,Math.max(y,absoluteminy),-depth);
                    Style belowstyle=new Style(key.getColor(index));
                    Style nowstyle  =new Style(key.getColor(index));
                    Style linestyle =new Style(key.getColor(index)); // used for polys outside cube
                    belowstyle.setGraph(this);
                    linestyle.setGraph(this);
                    nowstyle.setGraph(this);
                    key.needKey(index);
                    nowstyle.getGridBits().set(1);
                    nowstyle.getGridBits().set(3);
                    belowstyle.getGridBits().set(0);
                    belowstyle.getGridBits().set(2);

                    /////////////////////////////
                    // Create line on last point

                    if (last || (curve.point(x) && segments)) {
                        nowstyle.getGridBits().set(2);
                        belowstyle.getGridBits().set(1);
                        linestyle.getGridBits().setAll();
                        if (!tr.equals(br))
                            addElement(new Polygon(areaMessages[3],tr,trb,brb,br,linestyle));
                    }
                    if (ignorepoints.containsKey(areaMessages[1]) || (curve.point(prevx) && segments)) {
                        nowstyle.getGridBits().set(0);
                        belowstyle.getGridBits().set(3);
                    }

                    /////////////////////////////
                    // Create solid body of poly

                    String name=key.getKey(index);
                    String base=name+areaMessages[0]+prevx+areaMessages[4]+x;
                    
                    if (!ptl.equals(pbl) || !tr.equals(br))
                        addElement(new Polygon(base,ptl,tr,br,pbl,belowstyle));

                    ///////////////////////////////
                    // Create edge and/or top
                    addElement(new Polygon(name+areaMessages[2]+x,ptl,ptlb,trb,tr,nowstyle));

                }
            }
            ignorepoints.remove(areaMessages[1]);
        } else {
            ignorepoints.put(areaMessages[1],new Boolean(true));
        }
        return v;
    }
}
