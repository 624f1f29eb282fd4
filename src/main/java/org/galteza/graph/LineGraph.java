package org.galteza.graph;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.graph.math.Curve;
import org.galteza.util.SuperBitSet;

/**
 * A graph of one or more curves.
 *
 */
public class LineGraph
  extends AbstractLineGraph
{
  double lineThickness;

  public static final int KEY_SHOW_MARKERS = 0x0001;
  /**
   *  No marker
   */
  public static final int MARKER_NONE      = 0;
  /**
   *  A Marker to use in a call to {@link #setCurveMarker setCurveMarker}.
   */
  public static final int MARKER_SQUARE    = 1;
  /**
   *  A Marker to use in a call to {@link #setCurveMarker setCurveMarker}.
   */
  public static final int MARKER_OCTAGON   = 2;
  /**
   *  A Marker to use in a call to {@link #setCurveMarker setCurveMarker}.
   */
  public static final int MARKER_DIAMOND   = 3;
  /**
   *  The default marker (ie no marker)
   */
  public static final int MARKER_LINE      = 4;
  /**
   *  A Marker to use in a call to {@link #setCurveMarker setCurveMarker}.
   */
  public static final int MARKER_UPTRIANGLE   = 5;
  /**
   *  A Marker to use in a call to {@link #setCurveMarker setCurveMarker}.
   */
  public static final int MARKER_DOWNTRIANGLE = 6;
  /**
   *  A Marker to use in a call to {@link #setCurveMarker setCurveMarker}.
   */
  public static final int MARKER_CIRCLE    = 7;
  /**
   *  A modifier for a call to {@link #setCurveMarker setCurveMarker}.
   *  Can be added  binary-OR to a marker to make the marker larger.
   */
  public static final int MARKER_BIG       = 128;
  /**
   *  A modifier for a call to {@link #setCurveMarker setCurveMarker}.
   *  Can be added  binary-OR to a marker to make the marker smaller.
   */
  public static final int MARKER_SMALL     = 1024;
  /**
   *  A modifier for a call to {@link #setCurveMarker setCurveMarker}.
   *  Can be added  binary-OR to a marker to give a "filled" appearance
   */
  public static final int MARKER_NOBORDER  = 512;
  /**
   *  A modifier for a call to {@link #setCurveMarker setCurveMarker}.
   *  Can be added  binary-OR to draw only the markers along the curve, and not the curve itself
   */
  public static final int MARKERS_ONLY     = 256;

  /**
   * Create a new, empty <code>LineGraph</code>
   */
  public LineGraph()
  {
    optionLineThickness(1D);
    optionRemoveBackFace(false);
    optionXAxisAtZero(true);
    optionYAxisAtZero(true);
    markers = new HashMap();
    extraOptions = new HashMap();
    pendingMarkers = new ArrayList();
    spareList = new ArrayList();
  }

  private Map markers;
  private Map extraOptions;
  /**
   * Associate a marker with curve <code>key</code>.
   * @param key the curve to show the marker next to
   * @param marker one of {@link #MARKER_DIAMOND}, {@link #MARKER_SQUARE}, {@link #MARKER_OCTAGON}, {@link #MARKER_UPTRIANGLE}, {@link #MARKER_DOWNTRIANGLE}, {@link #MARKER_CIRCLE} or one of the latter constants added (using binary OR) to {@link #MARKER_BIG} or {@link #MARKER_SMALL}, or {@link #MARKER_NONE} or {@link #MARKER_LINE}
   */
  public void setCurveMarker(String key, int marker)
  {
    int k = this.key.find(key);
    if(marker == MARKER_LINE) {
      markers.remove(  new Integer(k) );
    } else {
      markers.put(  new Integer(k), new Integer(marker) );
    }
  }
  int getCurveMarker(String key)
  {
    Integer i = (Integer)markers.get( new Integer(this.key.find(key)) );
    return (i==null) ? MARKER_NONE : i.intValue();
  }

  /** 
   * Set the line thickness for lines on the graph
   * @param x the line thickness, where 1 is the default
   */
  public void optionLineThickness(double x)
  {
    lineThickness = x;
  }

  protected void complete()
  {
    super.plotLines( new HashMap() );
  }

  protected double plotLine(int lineno, Curve c, double minx, double maxx, double prevx, double x, double depth, boolean forward, Map msc)
  {
    double y = c.get(x);
    if(!Double.isNaN(prevx)) {
      BoxGroup box = null;
      Polygon backface = null;
      double prevy = c.get(prevx);
      if(!Double.isNaN(y) && !Double.isInfinite(y) && !Double.isNaN(prevy) && !Double.isInfinite(prevy) && y <= absolutemaxy && y >= absoluteminy && prevy <= absolutemaxy && prevy >= absoluteminy) {
      
        key.needKey(lineno);
        
        if(!markers.containsKey( new Integer(lineno) ) || (((Integer)markers.get( new Integer(lineno) )).intValue() & MARKERS_ONLY) != MARKERS_ONLY) {
          Style style = new Style( key.getColor(lineno) );
          style.setGraph(this);
          if(isUnrotated()) {
            Point start = new Point(prevx,prevy,0);
            Point stop = new Point(x,y,0);
            style.setLineThickness(lineThickness);
            addElement( new Polygon(encodedStrings[4] + lineno + "" + x,start,stop,style) );
          } else {
            SuperBitSet sb = style.getGridBits();
            sb.set( 1 );
            sb.set( 3 );
            if(forward || ((!markers.containsKey( new Integer(lineno) ) && c.point(x)))) {
              sb.set( 2 );
            }
            if(msc.containsKey(encodedStrings[3]) || (!markers.containsKey( new Integer(lineno) ) && c.point(prevx))) {
              sb.set( 0 );
            }
            Point point1 = new Point(prevx,prevy,0);
            Point point2 = new Point(prevx,prevy,-depth);
            Point point3 = new Point(x,y,-depth);
            Point point4 = new Point(x,y,0);
            addElement( new Polygon(encodedStrings[4] + lineno + "" + x,point1,point2,point3,point4,style) );
          }
        }
      }
      msc.remove(encodedStrings[3]);
    } else {
      msc.put(encodedStrings[3], new Boolean(true));
    }
    if(y <= absolutemaxy && y >= absoluteminy && !Double.isNaN(y) && !Double.isInfinite(y) && markers.containsKey( new Integer(lineno) ) && c.point(x)) {
      int marker = ((Integer)markers.get( new Integer(lineno) )).intValue() & ~MARKERS_ONLY;
      if(marker != MARKER_NONE) {
        this.key.needKey(lineno);
        pendingMarkers.add( new Marker(marker,x,y,depth,key.getColor(lineno)) );
      }
    }
    return y;
  }

  // Draws the markers collected while plotting the lines.
  protected void postDrawLines()
  {
    double ab = (this.maxx - this.minx) * 0.01;
    if(ab == 0) ab = 0.01;
    for(Iterator i=pendingMarkers.iterator(); i.hasNext(); ) {
      Marker m = (Marker)i.next();
      Style st = new Style(m.color);
      if((m.type & MARKER_NOBORDER) != 0) {
        st.setBorderColor( null );
      }
      st.setGraph( this );
      drawMarker(m.type & ~MARKER_NOBORDER, m.x, m.y, 0D, ab, ab, m.depth, st, canvas);
    }
  }
  private List pendingMarkers, spareList;
  private class Marker
  {
    public double x, y;
    public double depth;
    public int type;
    public Paint color;
    Marker(int type, double x, double y, double depth, Paint color)
    {
      this.x = x;
      this.y = y;
      this.depth = depth;
      this.type = type;
      this.color = color;
    }
  }


  private static String[] encodedStrings = new String[] {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
  };

  // Draws a single marker of the given type centred on (x, y) into parent
  void drawMarker(int type, double x, double y, double minv, double depth, double depth2, double depth3, Style st, CompositeElement parent)
  {
    double width = depth, height = depth;
    double y2 = minv + depth3 * 0.01;
    if((type & MARKER_BIG) == MARKER_BIG) {
      type &= ~MARKER_BIG;
      width *= 2;
      height *= 2;
    }
    if((type & MARKER_SMALL) == MARKER_SMALL) {
      type &= ~MARKER_SMALL;
      width *= 0.7;
      height *= 0.7;
    }

    Point centre = new Point(x,y,y2 - depth3 / 2D);
    if(type == MARKER_CIRCLE) {
      GraphElement element = new Pie(encodedStrings[2] + "" + x, centre, 0, 360, width, depth3, 24, st);
      element.setAspectLock(4,centre);
      parent.add(element);
    } else if(type == MARKER_OCTAGON) {
      double side3 = width / 3D;
      double side3d = height / 3D;
      Point[] top = new Point[8];
      Point[] bottom = new Point[8];
      top[0] = new Point(x - width, y - side3d,y2);
      top[1] = new Point(x - width, y + side3d,y2);
      top[2] = new Point(x - side3, y + height,y2);
      top[3] = new Point(x + side3, y + height,y2);
      top[4] = new Point(x + width, y + side3d,y2);
      top[5] = new Point(x + width, y - side3d,y2);
      top[6] = new Point(x + side3, y - height,y2);
      top[7] = new Point(x - side3, y - height,y2);
      bottom[0] = new Point(x - width, y - side3d, y2 - depth3);
      bottom[1] = new Point(x - width, y + side3d, y2 - depth3);
      bottom[2] = new Point(x - side3, y + height, y2 - depth3);
      bottom[3] = new Point(x + side3, y + height, y2 - depth3);
      bottom[4] = new Point(x + width, y + side3d, y2 - depth3);
      bottom[5] = new Point(x + width, y - side3d, y2 - depth3);
      bottom[6] = new Point(x + side3, y - height, y2 - depth3);
      bottom[7] = new Point(x - side3, y - height, y2 - depth3);
      Polygon element = new Polygon(encodedStrings[0] + "" + x + encodedStrings[1],top,st);
      element.getStyle().getGridBits().setAll();
      element.setAspectLock(4,centre);
      parent.add(element);
      for(int i=0;i<8;i++) {
        element = new Polygon(encodedStrings[0] + "" + x + "" + i,top[i], bottom[i], bottom[(i+1)%8], top[(i+1)%8], st);
        element.getStyle().getGridBits().setAll();
        element.setAspectLock(4,centre);
        parent.add(element);
      }
    } else if(type == MARKER_SQUARE) {
      Point point1 = new Point(x - width, y + height, y2);
      Point point2 = new Point(x + width, y - height, y2 - depth3);
      st.getGridBits().setAll();
      BoxGroup element = new BoxGroup(encodedStrings[0] + "" + x,point1,point2,st);
      element.setAspectLock(4,centre);
      parent.add(element);
    } else if(type == MARKER_DIAMOND) {
      Point[] top = new Point[4];
      Point[] bottom = new Point[4];
      top[0] = new Point(x,y + height,y2);
      top[1] = new Point(x + width,y,y2);
      top[2] = new Point(x, y - height, y2);
      top[3] = new Point(x - width, y, y2);
      bottom[0] = new Point(x,y + height,y2 - depth3);
      bottom[1] = new Point(x + width,y,y2 - depth3);
      bottom[2] = new Point(x, y - height, y2 - depth3);
      bottom[3] = new Point(x - width, y, y2 - depth3);
      Polygon element = new Polygon(encodedStrings[0] + "" + x + encodedStrings[1],top,st);
      element.getStyle().getGridBits().setAll();
      element.setAspectLock(4,centre);
      parent.add(element);
      for(int i=0;i<4;i++) {
        element = new Polygon(encodedStrings[0] + "" + x + "" + i,top[i], bottom[i], bottom[(i+1)%4], top[(i+1)%4], st);
        element.getStyle().getGridBits().setAll();
        element.setAspectLock(4,centre);
        parent.add(element);
      }
    } else if(type == MARKER_UPTRIANGLE) {
      Point[] top = new Point[3];
      Point[] bottom = new Point[3];
      top[0] = new Point(x - width,y - height * 0.7,y2);
      top[1] = new Point(x, y + height * 1.3, y2);
      top[2] = new Point(x + width, y - height * 0.7, y2);
      bottom[0] = new Point(x - width,y - height * 0.7,y2 - depth3);
      bottom[1] = new Point(x, y + height * 1.3, y2 - depth3);
      bottom[2] = new Point(x + width, y - height * 0.7, y2 - depth3);
      Polygon element = new Polygon(encodedStrings[0] + "" + x + encodedStrings[1],top,st);
      element.getStyle().getGridBits().setAll();
      element.setAspectLock(4,centre);
      parent.add(element);
      for(int i=0;i<3;i++) {
        element = new Polygon(encodedStrings[0] + "" + x + "" + i,top[i], bottom[i], bottom[(i+1)%3], top[(i+1)%3], st);
        element.getStyle().getGridBits().setAll();
        element.setAspectLock(4,centre);
        parent.add(element);
      }
    } else if(type == MARKER_DOWNTRIANGLE) {
      Point[] top = new Point[3];
      Point[] bottom = new Point[3];
      top[0] = new Point(x - width,y + height * 0.7,y2);
      top[2] = new Point(x, y - height * 1.3, y2);
      top[1] = new Point(x + width, y + height * 0.7, y2);
      bottom[0] = new Point(x - width,y + height * 0.7,y2 - depth3);
      bottom[2] = new Point(x, y - height * 1.3, y2 - depth3);
      bottom[1] = new Point(x + width, y + height * 0.7, y2 - depth3);
      Polygon element = new Polygon(encodedStrings[0]  + "" + x + encodedStrings[1],top,st);
      element.getStyle().getGridBits().setAll();
      element.setAspectLock(4,centre);
      parent.add(element);
      for(int i=0;i<3;i++) {
        element = new Polygon(encodedStrings[0]  + "" + x + "" + i,top[i], bottom[i], bottom[(i+1)%3], top[(i+1)%3], st);
        element.getStyle().getGridBits().setAll();
        element.setAspectLock(4,centre);
        parent.add(element);
      }
    }
  }

    private static char[] decodeChars(String str)
    {
      char[] ch = str.toCharArray();
      if(ch.length==1) {
        ch[0] ^= 102;
      }
      return ch;
    }
    private static String decodeString(char[] b)
    {
      for(int i=0,l=b.length;i<l;i++) {
        b[i] ^= new int[] {36,126,32,66,102}[i % 5];
      }
      String s = new String(b).intern();
      return s;
    }
  }
