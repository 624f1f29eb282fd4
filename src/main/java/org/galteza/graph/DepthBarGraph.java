package org.galteza.graph;

import java.awt.Paint;

/**
 * A Bar graph which extends into the Z axis as well as the Y axis.
 * @see AbstractBarGraph
 */
public class DepthBarGraph extends AbstractBarGraph {

    private boolean keyOnX;

    /**
     * Create a new Bar graph
     */
    public DepthBarGraph() {
        zkey = key;
        optionDisplayKey(KEY_NONE);
        optionKeyOnX(false);
    }
    
    /**
     * Configures whether the key describes the elements along the X axis
     * or the series along the Z axis.
     * @param keyed if true, the key lists the elements along the X axis. If false, it lists the series along the Z axis.
     */
    public void optionKeyOnX(boolean keyed) {
        this.keyOnX = keyed;
        xkey = keyed ? key : new Legend();
        zkey = keyed ? new Legend() : key;
    }

    /**
     * Sets a colour for the element or series identified by key.
     * @param key The name of the key to update
     * @param color The colour to use for this element or series
     */
    public void setColor(String key, Paint color) {
        this.key.setKey(key, color);
    }
 
    /**
     * Set the height of a given element or series in the graph.
     * @param name The element name to affect
     * @param key The series name to affect
     * @param value The value to set
     * @throws IllegalArgumentException if <code>value</code> is an infinite value.
     */
    public void set(String name, String key, double value)
    {
        if (Double.isInfinite(value))
            throw new IllegalArgumentException(strings[0]);
        else if (value!=Math.round(value))
            yfloat = true;
        if (keyOnX)
            data.set(this.key.find(name), 0.0, zkey.find(key), value);           
        else
            data.set(xkey.find(name), 0.0, this.key.find(key), value);
    }

    protected void plotBar(int i, int j, int k, double val) {
        double thisval = Math.max(absoluteminy, 0);
        double x = i+0.5;
        double y = thisval, y2 = val;
        double z = -k-0.5;
        this.key.needKey(keyOnX ? i : k);
        if (Double.isNaN(val))
            return;
        minx = Math.min(minx, x-0.5);
        maxx = Math.max(maxx, x+0.5);
        minz = Math.min(minz, z-0.5);
        maxz = Math.max(maxz, z+0.5);
        minv = Math.min(minv, Math.min(y2, y));
        maxv = Math.max(maxv, Math.max(y2, y));
        Point v1 = new Point(x-barwidth/2, y, z+bardepth/2);
        Point v2 = new Point(x+barwidth/2, y2, z-bardepth/2);
        Style keystyle = new Style(key.getColor(keyOnX ? i : k));
        keystyle.setGraph(this);     
        addElement(getBoxElement(strings[1] + i + "" + k, v1, v2, keystyle));
        plotBarValue(v1, v2, val);
    }
    
	private static String decodeString(char[] x) {
		for (int i = 0, l=x.length; i < l; i++)
			x[i] = (char)(x[i] ^ (new int[] { 0x1b, 0x24, 0x62, 0x24, 0x19 })[i%5]);
        return new String(x).intern();
    }

    private static char[] decodeChars(String s) {
        char[] x = s.toCharArray();
        if (x.length == 1)
			x[0] = (char)(x[0] ^ 0x19);
        return x;
    }
    
    private static String[] strings = { 
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
    };
}
