package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;

/**
 * A range graph consisting of a number of bars, each of which consists
 * of two blocks stacked on top of each other.
 * @see AbstractBarGraph
 */
public class FloatingBarGraph extends AbstractBarGraph {

    /**
     * Create a new floating bar graph
     */
    public FloatingBarGraph() {
        setColor(strings[0], Color.blue);
        setColor(strings[1], Color.red);
        optionDisplayKey(KEY_NONE);
        minz = -1;
    }
    
    /**
     * Set a range value. The three values are sorted; the first block
     * runs from the lowest to the middle value, and the second block
     * from the middle to the highest value.
     *
     * @param name The name of the element to set the value for
     * @param low The first value
     * @param high The second value
     * @param end The third value
     * @throws IllegalArgumentException if the values add up to an infinite value.
     */
    public void set(String name, double low, double high, double end) {
        double tmp;
        if (Double.isInfinite(low+end+high))
            throw new IllegalArgumentException(strings[3]);
        else if (high!=Math.round(high) || low!=Math.round(low) || end!=Math.round(end))
            yfloat = true;
        if (high>end) {
            tmp = end; end = high; high = tmp;
        }
        if (high<low) {
            tmp = low; low = high; high = tmp;
        }
        if (high>end) {
            tmp = end; end = high; high = tmp;
        }
        data.set(xkey.find(name), 0.0, 0.0, low);
        data.set(xkey.find(name), 1.0, 0.0, high);
        data.set(xkey.find(name), 2.0, 0.0, end);
    }

    /**
     * Sets the colour for one of the two blocks.
     * @param key The name of the key to update
     * @param color The colour to use for this block
     * @throws IllegalArgumentException if <code>key</code> does not name one of the blocks.
     */
    public void setColor(String key, Paint color) {
        if (!(key.equals(strings[0]) || key.equals(strings[1])))
            throw new IllegalArgumentException(strings[2]);
        this.key.setKey(key, color);
    }
 
    protected void plotBar(int i, int j, int k, double val) {
        if (j==0)
            return;
        double thisval = 0;
        if (j==1) {
            thisval = data.get(new Double(i),new Double(0),new Double(0));
            if (thisval==val)
                return;
        }
        if (j==2)
            thisval = data.get(new Double(i),new Double(1),new Double(0));
        key.needKey(j-1);
        if (Double.isNaN(val) || Double.isNaN(thisval))
            return;
        double x = i-barwidth/2+0.5;
        double z = -k-bardepth/2+0.5;
        Point v1 = new Point(x, thisval, z);
        Point v2 = new Point(x+barwidth, val, z-bardepth);
        minx = Math.min(minx, i);
        maxx = Math.max(maxx, i+1);
        minv = Math.min(minv, thisval);
        maxv = Math.max(maxv, val);
        Style keystyle = new Style(key.getColor(j-1));
        keystyle.setGraph(this);
        addElement(getBoxElement(xkey.getKey(i) + "" + key.getKey(j-1), v1, v2, keystyle));
        plotBarValue(v1, v2, val);
    }
    
	private static String decodeString(char[] x) {
		for (int i = 0, l=x.length; i < l; i++)
			x[i] = (char)(x[i] ^ (new int[] { 0x7d, 0x57, 0x74, 0x5b, 0x7c })[i%5]);
        return new String(x).intern();
    }

    private static char[] decodeChars(String s) {
        char[] x = s.toCharArray();
        if (x.length == 1)
			x[0] = (char)(x[0] ^ 0x7c);
        return x;
    }
    
    private static String[] strings = { 
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };
}
