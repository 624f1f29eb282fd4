package org.galteza.graph;

import java.awt.Paint;

/**
 * <p>Plot values in a Y axis on a graph. Each value set using
 * {@link #set(String, double)} is plotted as a single bar, and the bars
 * are spaced equidistantly along the X-axis in the order in which
 * they first occur.</p>
 */
public class BarGraph extends AbstractBarGraph {

    private static String[] barGraphMessages = new String[] {
        /* 0 */                                                         "",
        /* 1 */                                                         "",
    };
    static { barGraphMessages = decodeStrings(barGraphMessages); }
    private static char[] decodeChars(String in) {
        char[] out=in.toCharArray();
        if (out.length==1) out[0]^=0x78;
        return out;
    }
    private static String[] decodeStrings(String in[]) {
        String[] out=new String[in.length];
        for (int f=0;f<out.length;f++) out[f]=decodeString(decodeChars(in[f]));
        return out;
    }
    private static String decodeString(char[] out) {
        for (int f=0,len=out.length;f<len;f++) {
            out[f]^=((f%5)==3?0x54:(f%5)==1?0x1e:(f%5)==2?0x5b:(f%5)==4?0x78:0x21);
        }
        return (new String(out)).intern();
    }

    /**
     * Create an empty BarGraph.
     */
    public BarGraph() {
        xkey=key;
        optionDisplayKey(0); 
    }


    /**
     * Set the color for a given bar.
     */
    public void setColor(String name, Paint paint) {
        key.setKey(name,paint);
    }

    /**
     * Set a value on the BarGraph.
     * Infinite values are not allowed.
     * If <code>val</code> is not an integer, the values on the
     * Y-axis are treated as floating point numbers.
     *
     * @param id The ID of the bar being set.
     * @param val The value to set it to.
     */
    public void set(String id, double val) {
        if (Double.isInfinite(val))
            throw new IllegalArgumentException(barGraphMessages[0]);
        if (val!=Math.round(val)) yfloat=true;
        data.set(key.find(id),0f,0f,val);
    }

    protected void plotBar(int x, int y, int z, double val) {
        double bly=Math.max(absoluteminy,0.0f);
        final double xx=x+0.5,zz=-z-0.5; // ID is center of x value, with a -0.5 margin to each side
        key.needKey(x);
        if (Double.isNaN(val)) return;
        minx=Math.min(minx,xx-0.5f);
        maxx=Math.max(maxx,xx+0.5f);
        minz=Math.min(minz,zz-0.5f);
        maxz=Math.max(maxz,zz+0.5f);
        minv=Math.min(minv,Math.min(val,bly));
        maxv=Math.max(maxv,Math.max(val,bly));
        Point pt1,pt2;
        pt1=new Point(xx-(barwidth/2),bly,zz+(bardepth/2));
        pt2=new Point(xx+(barwidth/2),val,zz-(bardepth/2));

        Style style=new Style(key.getColor(x));
        style.setGraph(this);
        addElement(getBoxElement(barGraphMessages[1]+x,pt1,pt2,style));

        plotBarValue(pt1,pt2,val);
    }
}
