package org.galteza.graph;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.galteza.graph.formatter.PercentageFormatter;

/**
 * A pie graph is similar to a %age-stacked bar graph in that all values are shown as a %age
 * of the total, and the whole series is shown to be 100%. As such, negative values
 * are not permitted.
 * <p>
 * Very small slices can be bundled into a single "Other" slice by specifying {@link #optionOtherPercentage(double)}, 
 * this is generally a better idea than having lots of slices that round to 0%.
 *
 */

public class PieGraph extends Graph {
   
   public static final int KEY_FLAT_INNER_FLAT_OUTER = 4;
   public static final int KEY_ROTATED_INNER_FLAT_OUTER = 5;
   public static final int KEY_FLAT_INNER_ROTATED_OUTER = 6;
   public static final int KEY_ROTATED_INNER_ROTATED_OUTER = 7;
   public static final int KEY_FLAT_OUTER = 8;
   public static final int KEY_ROTATED_OUTER = 10;

   /**
    * Don't display percentages with the keys
    */
   public static final int PERCENTAGE_NONE = 0;
   /**
    * Display percentages with the keys
    */
   public static final int PERCENTAGE_WITH_KEY = KEY_FLAT_OUTER + 1;

   public static final int PERCENTAGE_INLINE = 17;
   
   private double height;
   private double outerKeyThreshold, outerKeyLineLength;
   private double otherThreshold;
   private double labelMinAngle;
   private boolean displayZeros;
   private int percentageMode;
   private String otherLabel;
   private Map sliceOffsets;
   private double yRotation = 0.0d;
   
   private ValueGrid data = new ValueGrid();

   public PieGraph() {
      sliceOffsets = new HashMap();
      optionHeight(15);
      optionOuterKeyPercentage(3.0d);
      optionOuterKeyLineLength(20.0d);
      optionOtherLabel(strings[3]);
      optionOtherPercentage(0.0d);
      optionFixedAspectRatio(true);
      optionDisplayZeros(false);
      labelMinAngle = 90.0d;
   }
   
   /**
    * Set the colour of this value's key.
    */
   public void setColor(String key, Paint color) { this.key.setKey(key, color); }   
   
   /**
    * Force the specified slice to be separate out from the others, moved out from the
    * centre of the pie by the given amount.
    */
   public void extendSlice(String key, double percent) { sliceOffsets.put(key, new Double(percent)); }
   
   /**
    * Set the value of this key to the given value
    * @throws IllegalArgumentException if the value is negative
    */
   public void set(String key, double y) { 
      if (y < 0.0d) throw new IllegalArgumentException(strings[1]);
      data.set(this.key.find(key), 0.0d, 0.0d, y);
   }
   
   /**
    * Set the percentage of a threshold for labelling a slice on the outside of the pie.
    * Slices below this threshold have their inner label drawn on the outside instead.
    * Defaults to 3%.
    * @param percentage The percentage below which slices should be drawn with outer labels
    */
   public void optionOuterKeyPercentage(double percentage) { this.outerKeyThreshold = percentage * 3.6d; }

   /**
    * Set the length of the line that drawn from a slice of the pie to its outer label,
    * as a percentage of the radius of the pie.
    * @param percent the line length
    */
   public void optionOuterKeyLineLength(double percent) { this.outerKeyLineLength = Math.max(0.01d, percent / 100.0d) + 1.0d; }

   /**
    * Set the percentage below which all slices will be grouped as an "Other" slice. This 
    * can be useful when there are many slices that would have no discernable border 
    * around them given the size of the pie.
    *
    * @param percent the threshold as a percentage of the whole pie
    */
   public void optionOtherPercentage(double percent) { this.otherThreshold = percent * 3.6d; }
   
   /**
    * Set the text that describes the "Other" slice, if it is created.
    */
   public void optionOtherLabel(String text) { this.otherLabel = text; }

   /**
    * Set whether to display percentage values beside keys, and if so whether they
    * should appear as part of the key, or inline in the pie itself. The 
    * default will be to not display them.
    */
   public void optionDisplayPercentage(int mode) { this.percentageMode = mode; }

   /**
    * Set whether to explicitly draw slices with 0 value (this is false by default)
    */
   public void optionDisplayZeros(boolean dz) { this.displayZeros = dz; }

   /**
    * Specify how tall the pie should be drawn in the chart, as a percentage of its
    * radius. Defaults to 15%.
    * @param percentage The percentage.
    */
   public void optionHeight(double percentage) { this.height = ((percentage / 100.0d) * 150.0d); }   
   
   /**
    * Set the angle, in degrees, by which the slices are rotated around the centre
    * of the pie. Defaults to 0.
    */
   public void optionYRotation(double deg) { this.yRotation = deg; }
   
   
   public void optionXRotation(double deg) { super.optionXRotation(-deg); }
   
   public void optionDisplayKey(int key) { super.optionDisplayKey(key); }
   
   protected void complete() {
       super.complete();
       if ((keytype&(KEY_FLAT_INNER_FLAT_OUTER|KEY_FLAT_OUTER)) != 0) {
          // bits 0x18 hold the percentage mode, the low three bits its precision
          if ((percentageMode & 0x18) == (PERCENTAGE_INLINE & 0x18)) {
             percentageMode = (percentageMode & 7) + PERCENTAGE_WITH_KEY;
          }
          if ((keytype & KEY_FLAT_INNER_FLAT_OUTER) == 0) {
             outerKeyThreshold = 360.0d;
          }
      }
      double total = 0.0d, sofar = 0.0d, besmall = 0.0d;
      Point center = new Point(0.0d, 0.0d, 0.0d);
      Set set = data.getXSet();
      for (Iterator it = set.iterator(); it.hasNext(); ) {
         Double x = (Double)it.next();
         double v = data.get(x, new Double(0.0d), new Double(0.0d));
         if (v == 0.0d && !displayZeros) { 
            it.remove();
         } else {            
            total += v;
         }
      }
      if (total == 0.0d) return;
      int scount = 0;
      for (Iterator it = set.iterator(); it.hasNext(); ) {
         Double x = (Double)it.next();
         if (data.get(x, new Double(0.0d), new Double(0.0d)) / total * 360.0d < otherThreshold) {
            scount++;
         }
      }
      for (Iterator it = set.iterator(); it.hasNext(); ) {
         Double x = (Double)it.next();
         double v = data.get(x, new Double(0.0d), new Double(0.0d));
         if (scount > 1 && v / total * 360.0d < otherThreshold) {
            besmall += v;
         } else {
            Style style = new Style(key.getColor(x.intValue()));
            style.setGraph(this);
            double angs = (sofar / total * 360.0d) + yRotation;
            double ange = ((sofar + v) / total * 360.0d) + yRotation;
            addSlice(center, style, key.getKey(x.intValue()), angs, ange, v);
            sofar += v;
         }
      }
      if (besmall != 0.0d) {
         Style style = new Style(key.getColor(key.find(otherLabel)));
         style.setGraph(this);
         double angs = (sofar / total * 360.0d) + yRotation;
         double ange = ((sofar + besmall) / total * 360.0d) + yRotation;
         addSlice(center, style, otherLabel, angs, ange, besmall);         
      }
      if (keystyle != null) {
         keystyle.setRotate(0.0d);
         keystyle.setAlign(Style.MIDDLE | Style.LEFT);
      }
   }
   
   private void addSlice(Point center, Style style, String key, double angs, double ange, double absvalue) {
      Style sliceBorderStyle = new Style(Style.getDefaultBorderColor());
      sliceBorderStyle.setGraph(this);
      this.key.needKey(this.key.find(key));
      int orientation = 24;
      if (sliceOffsets.size() > 0) orientation |= 3;
      double angm = (angs + ange) / 2.0d;
      Point ioff = center, ooff = center;
      if (sliceOffsets.containsKey(key)) {
         double or = ((Double)sliceOffsets.get(key)).doubleValue();
         ioff = ooff = Pie.piePoint(center, angm, or, 0.0d, false);
      }
      ioff = Pie.piePoint(ioff, 0.0d, 0.0d, height / 1.98d, false);
      if (absvalue != 0.0d) {
         addElement(new Pie(key, ooff, angs, ange, 150.0d, height, orientation, style));
      }
      // bits 0x18 hold the percentage mode, the low three bits its precision
      if ((percentageMode & 0x18) == 8) {
         String perc = new PercentageFormatter(percentageMode & 7).format((ange-angs)/360.0d);
         int ikey = this.key.find(key);
         key = key+strings[0]+perc+"";
         this.key.setKey(ikey, key);
      }
      if ((percentageMode & 0x18) == 16 && keystyle != null) {
         String perc = new PercentageFormatter(percentageMode & 7).format((ange-angs)/360.0d);
         addLabel(perc, KEY_FLAT_INNER_FLAT_OUTER, ioff, angs, ange, sliceBorderStyle);
      }
      if (keystyle != null) {
         addLabel(key, keytype, ioff, angs, ange, sliceBorderStyle);
      }
   }
   
   private void addLabel(String key, int uKeyType, Point ioff, double angs, double ange, Style boxBorder) {
      Style keylabelstyle = (Style)keystyle.clone();
      if ((uKeyType & (KEY_FLAT_INNER_FLAT_OUTER|KEY_FLAT_OUTER)) != 0) {
         double angm = ((angs + ange) / 2.0d + 360.0d) % 360.0d;
         if ((uKeyType & KEY_FLAT_INNER_FLAT_OUTER) == KEY_FLAT_INNER_FLAT_OUTER && ange - angs < outerKeyThreshold) uKeyType = (uKeyType & 2) + KEY_FLAT_OUTER;
         if ((uKeyType & KEY_FLAT_OUTER) == KEY_FLAT_OUTER) {
            double llen = 150.0d * outerKeyLineLength;
            Point edge = Pie.piePoint(ioff, angm, 150.0d, 0.0d, false);
            // bit 2: rotated outer label
            if ((uKeyType & 2) == 2) {
               keylabelstyle.setAlign(Style.MIDDLE|Style.LEFT);
               keylabelstyle.setRotate(angm - 90.0d);
               Point corner = Pie.piePoint(ioff, angm, llen, 0.0d, false);
               addElement(new Label(key, corner, keylabelstyle, ioff, Pie.piePoint(ioff, angm, 150.0d, 0.0d, false)));
               Point outerEdge = Pie.piePoint(ioff, angm, llen*0.95d, 0.0d, false);
               addElement(new Polygon(key+strings[2], edge, outerEdge, boxBorder));
            } else {
               int align = 0x00;
               if (angm < 22.0d || angm >= 338.0d) {
                  align = Style.BOTTOM | Style.CENTER;
               } else if (angm < 67.0d) {
                  align = Style.BOTTOM | Style.LEFT;
               } else if (angm < 112.0d) {
                  align = Style.MIDDLE | Style.LEFT;
               } else if (angm < 157.0d) {
                  align = Style.TOP | Style.LEFT;
               } else if (angm < 202.0d) {
                  align = Style.TOP | Style.CENTER;
               } else if (angm < 247.0d) {
                  align = Style.TOP | Style.RIGHT;
               } else if (angm < 292.0d) {
                  align = Style.MIDDLE | Style.RIGHT;
               } else if (angm < 338.0d) {
                  align = Style.BOTTOM | Style.RIGHT;
               }
               keylabelstyle.setAlign(align);
               Point outerEdge = Pie.piePoint(ioff, angm, llen, 0.0d, false);
               addElement(new CalloutLabel(key, outerEdge, edge, keylabelstyle));
            }
         }
         if ((uKeyType & KEY_FLAT_INNER_FLAT_OUTER) == KEY_FLAT_INNER_FLAT_OUTER) {
            // bit 1: rotated inner label
            if ((uKeyType & 1) == 1) {
               if (ange - angs > labelMinAngle && ((angm + zrotation > 135.0d && angm + zrotation < 225.0d) || (angm + zrotation > 315.0d || angm + zrotation < 45.0d))) {
                  keylabelstyle.setAlign(Style.MIDDLE|Style.CENTER);
                  Point pos = Pie.piePoint(ioff, angm, 150.0d * Math.max(0.5d, 80.0d / (ange - angs)), 0.0d, false);
                  Point edge1 = Pie.piePoint(ioff, angs, 150.0d, 0.0d, false);
                  Point edge2 = Pie.piePoint(ioff, ange, 150.0d, 0.0d, false);
                  addElement(new Label(key, pos, keylabelstyle, edge1, edge2));
               } else {
                  keylabelstyle.setAlign(Style.MIDDLE|Style.RIGHT);
                  Point pos = Pie.piePoint(ioff, angm, 142.5d, 0.0d, false);
                  addElement(new Label(key, pos, keylabelstyle, ioff, pos));
               }
            } else {
               keylabelstyle.setAlign(Style.MIDDLE|Style.CENTER);
               Point pos = Pie.piePoint(ioff, angm, 150.0d * 0.75d, 0.0d, false);
               addElement(new Label(key, pos, keylabelstyle));
            }
         }         
      }
   }
   
   protected void postpostcomplete() {
      canvas.flushPending();
   }

   private static String decodeString(char[] c) {
      int i;
      for(i = 0; c.length > i; i++)
         switch(i % 5)
         {
         case 0:
            c[i] = (char)(c[i] ^ 0x1b);
            break;

         case 1:
            c[i] = (char)(c[i] ^ 0x5f);
            break;

         case 2:
            c[i] = (char)(c[i] ^ 0x4f);
            break;

         case 3:
            c[i] = (char)(c[i] ^ 0x6b);
            break;

         case 4:
            c[i] = (char)(c[i] ^ 0x49);
            break;
         }

      return (new String(c)).intern();
    }

    private static char[] decodeChars(String s) {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] = (char)(ac[0] ^ 0x49);
        return ac;
    }

   private static String[] strings = {
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars(""))
    };
}
