package org.galteza.graph;

import java.awt.Paint;

/**
 * A bar graph showing several series of values side by side for each category.
 *
 */
public class MultiBarGraph
  extends AbstractBarGraph
{
  private double seriesCount;
  
  /**
   * Set the color of the different bars, where all elements of the same series are of one color.
   * @param key the name of the element
   * @param color the color of all bars for the given element/series
   */
  
  public void setColor(String key, Paint color) {
    this.key.setKey(key,color);
  }
  
  /**
   * Add/set a data point to the graph
   * @param xkey the category for the data
   * @param key the name series which the data is part of
   * @param value the data value
   */
  public void set(String xkey, String key, double value)
  {
    if(Double.isInfinite(value)) {
      throw new IllegalArgumentException(encodedStrings[1]);
    }
    if(value != Math.round(value)) {
      this.yfloat = true;
    }
    
    this.data.set(this.xkey.find(xkey), this.key.find(key), 0D, value);
    seriesCount = (int) Math.max(seriesCount,this.key.find(key) + 1);
  }

  /**
   * Plot a single data point on the graph - this should only be called internally
   * @param intx the unique integer value for the category
   * @param inty the unique integer value for the series
   * @param intz the unique integer value for the depth
   * @param value the data value
   */
  protected void plotBar(int intx, int inty, int intz, double value)
  {
    key.needKey(inty);
    if(Double.isNaN(value)) return;
    double x = intx;
    double xz = intx;
    double small = 0.2D;

    x = ((xz + (1.0 - barwidth) / 2.0) * seriesCount + (inty + 0.5d) * barwidth) / seriesCount;
    
    double mny = Math.max(absoluteminy, 0D);
    double mxy = value;

    double centrez = (-intz - 0.5D);
    
    minx = Math.min(minx,xz);
    maxx = Math.max(maxx,xz+1);
    minz = Math.min(minz,centrez - 0.5D);
    maxz = Math.max(maxz,centrez + 0.5D);

    minv = Math.min(minv,mxy);
    maxv = Math.max(maxv,mxy);


    Point start = new Point(x - barwidth / (2 * seriesCount),mny,centrez + bardepth / 2D);
    Point end = new Point(x + barwidth / (2 * seriesCount),mxy,centrez - bardepth / 2D);
    Style style = new Style(key.getColor(inty));
    style.setGraph(this);
    style.getGridBits().setAll();
    BoxGroup box = new BoxGroup(encodedStrings[0] + "" + intx + "" +inty,start,end,style);
    addElement(box);
    plotBarValue( start, end, value );
  }

  private static String[] encodedStrings = new String[] {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
  };

    private static char[] decodeChars(String str)
    {
      char[] ch = str.toCharArray();
      if(ch.length==1) {
        ch[0] ^= 96;
      }
      return ch;
    }
    private static String decodeString(char[] b)
    {
      for(int i=0,l=b.length;i<l;i++) {
        b[i] ^= new int[] {100,9,107,5,96}[i % 5];
      }
      String s = new String(b).intern();
      return s;
    }
  }
