package org.galteza.graph;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

/**
 * A Tower Bar Graph stacks the values of every category on top of each other,
 * giving one tower per x-axis key. Positive and negative values are stacked
 * separately.
 *
 */

public class TowerBarGraph extends AbstractBarGraph {
   
   // Running total of stacking blocks, for positive and negative values,
   // for each xkey
   private Map positiveTotals = new HashMap();
   private Map negativeTotals = new HashMap();   

   public void setColor(String category, Paint color) { this.key.setKey(category, color); }

   /**
    * Specify how high the block in the given category contributed to the xkey value.
    * @throws IllegalArgumentException if value is infinite.
    */
   public void set(String xkey, String category, double value) { 
      if (Double.isInfinite(value)) throw new IllegalArgumentException(strings[1]);
      if (value != Math.round(value)) this.yfloat = true;
      this.data.set(this.xkey.find(xkey), this.key.find(category), 0.0d, value); 
   }

   protected void plotBar(int xinx, int zinx, int cat, double value) {
      key.needKey(zinx);
      if (Double.isNaN(value)) return;
      Integer iinx = new Integer(xinx);
      double ystart, yend;
      if (value >= 0.0d) {
        ystart = (positiveTotals.containsKey(iinx) ? ((Double)positiveTotals.get(iinx)).doubleValue() : Math.max(absoluteminy, 0.0d));
        yend = ystart + value;
        positiveTotals.put(iinx, new Double(yend));
     } else {
        ystart = (negativeTotals.containsKey(iinx) ? ((Double)negativeTotals.get(iinx)).doubleValue() : Math.max(absoluteminy, 0.0d));
        yend = ystart + value;
        negativeTotals.put(iinx, new Double(yend));
     }
      double xval = 0.5d + xinx;
      double yval = (ystart);
      double zval = 0.5d + cat;
      zval = -zval;
      minx = Math.min(minx, xval - 0.5d); maxx = Math.max(maxx, xval + 0.5d);
      minz = Math.min(minz, zval - 0.5d); maxz = Math.max(maxz, zval + 0.5d);
      minv = Math.min(minv, Math.min(yend, ystart));
      maxv = Math.max(maxv, Math.max(yend, ystart));
      Point p1 = new Point(xval - (barwidth / 2.0d), yval, zval + (bardepth / 2.0d));
      Point p2 = new Point(xval + (barwidth / 2.0d), yend, zval - (bardepth / 2.0d));
      Style style = new Style(key.getColor(zinx));
      style.setGraph(this);
      addElement(getBoxElement(strings[0]+xinx+""+zinx, p1, p2, style));
      plotBarValue(p1, p2, yend - ystart);
   }
   
   private static String[] strings = {
      decodeString(decodeChars("")),
      decodeString(decodeChars(""))
    };

    private static char[] decodeChars(String s) {
      char ac[] = s.toCharArray();
      if(ac.length == 1)
          ac[0] = (char)(ac[0] ^ 0x44);
      return ac;
    }

    private static String decodeString(char c[]) {
    int i;
    for(i = 0; c.length > i; i++)
        switch(i % 5)
        {
        case 0:
            c[i] = (char)(c[i] ^ 2);
            break;

        case 1:
            c[i] = (char)(c[i] ^ 0x17);
            break;

        case 2:
            c[i] = (char)(c[i] ^ 0x7f);
            break;

        case 3:
            c[i] = (char)(c[i] ^ 0x2b);
            break;

        case 4:
            c[i] = (char)(c[i] ^ 0x44);
            break;
        }

    return (new String(c)).intern();
}


}
