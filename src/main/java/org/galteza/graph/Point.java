package org.galteza.graph;

import java.text.DecimalFormat;

/**
 * A three-dimensional point.
 *
 */
public final class Point {
   double xCoord, yCoord, zCoord;

   /**
    * Create a point with the given coordinates
    */
   public Point(Double x, Double y, Double z) { this(x.doubleValue(), y.doubleValue(), z.doubleValue()); }
   /**
    * Create a point with the given coordinates, and a z value of 0
    */
   public Point(double x, double y) { this(x, y, 0.0d); }
   /**
    * Create a point with the given coordinates
    */
   public Point(double x, double y, double z) { 
      this.xCoord = x; 
      this.yCoord = y;
      this.zCoord = z;
      if (Double.isNaN(x+y+z)) { 
         throw new Error(strings[4]+x+strings[3]+y+strings[2]+z);
      }
   }

   public boolean equals(Object o) {
      if (o instanceof Point) {
         Point p = (Point)o;
         return (xCoord == p.xCoord && yCoord == p.yCoord && zCoord == p.zCoord);
      } else {
         return false;
      }
   }
   public int hashCode() { return (""+xCoord+""+yCoord+""+zCoord+"").hashCode(); }
   /** The x-coordinate */
   public double x() { return xCoord; }
   /** The y-coordinate */
   public double y() { return yCoord; }
   /** The z-coordinate */
   public double z() { return zCoord; }
   
   /**
    * Transform this point in place by the given transform matrix
    */
   public void transform(Transform t) { 
      Point p = t.transform(this);
      xCoord = p.x();
      yCoord = p.y();
      zCoord = p.z();
   }
   
   /**
    * Move in place by the given vector
    */
   public void moveBy(Vector2 v) {
      xCoord += v.x();
      yCoord += v.y();
      zCoord += v.z();
   }

   /**
    * Move by the given vector, and return a new Point representing the result.
    */
   public Point moveByClone(Vector2 v) {
      return new Point(xCoord + v.x(), yCoord + v.y(), zCoord + v.z());
   }

   /**
    * Clone this point
    */
   public Object clone() { return new Point(xCoord, yCoord, zCoord); }
   
   public String toString()  {
      DecimalFormat d1 = new DecimalFormat(strings[1]);
      DecimalFormat d0 = new DecimalFormat(strings[0]);
      String s = "";
      if (xCoord == Math.floor(xCoord)) {
         s += d0.format(xCoord) + " ";
      } else {
         s += d1.format(xCoord) +" ";
      }
      if (yCoord == Math.floor(yCoord)) {
         s += d0.format(yCoord) + " ";
      } else {
         s += d1.format(yCoord) +" ";
      }
      if (zCoord == Math.floor(zCoord)) {
        s += d0.format(zCoord);
      } else {
        s += d1.format(zCoord);
      }
      return ""+s+"";
   }

   
   private static String decodeString(char c[]) {
   int i;
   for(i = 0; c.length > i; i++)
      switch(i % 5)
      {
      case 0:
         c[i] = (char)(c[i] ^ 0x67);
         break;

      case 1:
         c[i] = (char)(c[i] ^ 0x4b);
         break;

      case 2:
         c[i] = (char)(c[i] ^ 0x5b);
         break;

      case 3:
         c[i] = (char)(c[i] ^ 0x39);
         break;

      case 4:
         c[i] = (char)(c[i] ^ 0x5c);
         break;
      }

   return (new String(c)).intern();
}

    private static char[] decodeChars(String s) {
      char ac[] = s.toCharArray();
      if(ac.length == 1)
         ac[0] = (char)(ac[0] ^ 0x5c);
      return ac;
    }

    private static String strings[] = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
    };
}
