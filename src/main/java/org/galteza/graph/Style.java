package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;

import org.galteza.util.SuperBitSet;

/**
 * Stores styling information for a Point or Element.
 *
 */
public class Style  {
   /**
    * Draw a grid line along the top of the axis
    * @see {@link #setGrid(int)}
    */
   public static final int TOP = 0x01;
   /**
    * Draw a grid line along the right of the axis
    * @see {@link #setGrid(int)}
    */
   public static final int RIGHT = 0x02;
   /**
    * Draw a grid line along the bottom of the axis
    * @see {@link #setGrid(int)}
    */
   public static final int BOTTOM = 0x04;
   /**
    * Draw a grid line along the left of the axis
    * @see {@link #setGrid(int)}
    */
   public static final int LEFT = 0x08;
   /**
    * Align the element in the middle (vertically)
    * @see {@link #setAlign(int)}
    */
   public static final int MIDDLE = 0x10;
   /**
    * Align the element in the center (horizontally)
    * @see {@link #setAlign(int)}
    */
   public static final int CENTER = 0x20;

   /**
    * Draw grid lines along the x axis
    * @see {@link #setGrid(int)}
    */
   public static final int GRID_HORIZONTAL = TOP | BOTTOM;
   /**
    * Draw grid lines along the y axis
    * @see {@link #setGrid(int)}
    */
   public static final int GRID_VERTICAL = RIGHT | LEFT;
   /**
    * Draw grid lines along the x and y axis
    * @see {@link #setGrid(int)}
    */
   public static final int GRID_BOTH = GRID_HORIZONTAL | GRID_VERTICAL;

   private Graph graph;
   private Paint paint;
   private Color borderColor;
   private String fontName;
   private SuperBitSet gridBits = new SuperBitSet(4);
   private int align;
   private int fontStyle;
   private double rotate;
   private double fontSize, lineThickness, lineDashOn, lineDashOff, lineDashPhase;

   /**
    * Sentinel color meaning the color should be taken from the graph when it is requested.
    * In the same way, a line thickness of 12.34d means the thickness is taken from the graph.
    */
   static final Color unsetBorderColor = new Color(0, 255, 0, 0);

   // Globals
   static double fontScale = 1.0d, defaultLineThickness = 1.0d, pieEdgeDegrees = 5.0d;
   static int lightLevel = 70;
   static Vector2 lightVector = new Vector2(1.0d,0.0d,0.0d);
   static Color defaultBorderColor = Color.black;;

   /**
    * Construct a new style with the given color. No font is specified.
    *
    */
   public Style(Paint color) { 
      setColor(color);
      setBorderColor(unsetBorderColor);
      setLineThickness(12.34d);
   }
   
   /**
    * Construct a new style with the given colors. No font is specified.
    */
   public Style(Paint color, Color borderColor) { 
      setColor(color);
      setBorderColor(borderColor);
      setLineThickness(12.34d);
   }
   
   /**
    * Construct a new style using the given colors and other attributes
    */
   public Style(Paint color, String fontname, int fontstyle, float fontsize) {
      setColor(color);
      setFont(fontname, fontstyle, fontsize);
      setLineThickness(12.34d);
   }

   /**
    * Construct a new style using the given colors and other attributes
    */
   public Style(Paint color, String fontname, int fontstyle, float fontsize, int align) {
      setColor(color);
      setFont(fontname, fontstyle, fontsize);
      setAlign(align);
      setLineThickness(12.34d);
   }
   
   /**
    * Set the color of this style
    * @param col the new color
    */
   public void setColor(Paint col) { paint = col; }

   /**
    * Set the color of the border of this style
    * @param col the new color
    */
   public void setBorderColor(Color col) { borderColor = col; }

   /**
    * Set the thickness of the line (in default units) used to draw borders and grids
    */
   public void setLineThickness(double d) { lineThickness = d; } 

   public void setLineDash(double on, double off, double phase) { 
      if (on*off == 0.0d) { on = off = phase = 0.0d; }
      lineDashOn = on; lineDashOff = off; lineDashPhase = phase;
   }

   /**
    * Set or reset the font for this style.
    * @param name the font name
    * @param style a bitmask of Font.BOLD and Font.ITALIC
    * @param size the font size, in the default unit of measurement
    */
   public void setFont(String name, int style, float size) {
      this.fontName = name.toLowerCase();
      this.fontStyle = style;
      this.fontSize = size;
   }
   
   /**
    * Specify which parts of the axis (if any) should have a grid line
    * @param grid a bitmask of LEFT, RIGHT, TOP, BOTTOM or any combination thereof
    */
   public void setGrid(int grid) { this.gridBits.parse(grid); }

   void setGridBits(SuperBitSet bits) { this.gridBits = bits; }
   SuperBitSet getGridBits() { return this.gridBits; }
   
   /**
    * Set the rotation of this style (useful for text labels)
    * @param rotate The rotation, in degrees, of the bottom relative to the bottom of the page, used 
    *   to rotate text labels to be parallel to their respective axii.
    */
   public void setRotate(double rotate) { this.rotate = (rotate + 360.0d) % 360.0d; }

   /**
    * Set the alignment of a label relative to its anchor.
    * @param align a bitmask of element alignments to use to anchor the point in relation to it's
    * alignment anchor.
    */
   public void setAlign(int align) { this.align = align; }
   
   /**
    * Returns the color associated with the Style. If a color hasn't been
    * explicitly specified for the this style, the default color from the graph
    * is used instead.
    */
   public Paint getColor() { 
      if (paint == unsetBorderColor) {
         paint = graph.getDefaultBorderColor();
      }
      return paint; 
   }

   /**
    * Returns the border color associated with the Style. If a color hasn't been
    * explicitly specified for the this style, the default color from the graph
    * is used instead.
    */
   public Color getBorderColor() { 
      if (borderColor == unsetBorderColor) {
         borderColor = graph.getDefaultBorderColor();
      }
      return borderColor; 
   }

   /**
    * Returns the line thickness associated with the Style. If a line thickness hasn't been
    * explicitly specified for the this style, the default thickness from the graph
    * is used instead.
    */
   public double getLineThickness() { 
      if (lineThickness == 12.34d) {
         lineThickness = graph.getDefaultLineThickness();
      }
      return lineThickness; 
   }

   public double getLineDashPhase() { return lineDashPhase; }
   public double getLineDashOn() { return lineDashOn; }
   public double getLineDashOff() { return lineDashOff; }
   public double getRotate() { return rotate; }
   public int getAlign() { return align; }
   public String getFontName() { return fontName; }
   public float getFontSize() { return (float)(fontSize * graph.getFontScale()); }
   public int getFontStyle() { return fontStyle; }
   
   public Object clone() {
      Style s = new Style(paint, borderColor);
      s.fontName = fontName;
      s.fontSize = fontSize;
      s.fontStyle = fontStyle;
      s.gridBits = (SuperBitSet)gridBits.clone();
      s.align = align;
      s.lineThickness = lineThickness;
      s.lineDashOn = lineDashOn;
      s.lineDashOff = lineDashOff;
      s.lineDashPhase = lineDashPhase;
      s.rotate = rotate;
      s.graph = graph;
      return s;
   }

   Style withGraph(Graph graph) {
      setGraph(graph);
      return (Style)clone();
   }

   void setGraph(Graph graph) { 
      this.graph = graph;
   }

   Graph getGraph() { return this.graph; }
   
   
   public String toString() {
      String s = "";
      if (paint != null) {
         s += strings[1]+toHex(paint);
      }
      if (fontName == null) {
         if (borderColor != null) {
            s += strings[0]+toHex(borderColor);
         }
      } else {
         s += strings[2];
         s += ((align&TOP) == TOP) ? "" : "";
         s += ((align&MIDDLE) == MIDDLE) ? "" : "";
         s += ((align&BOTTOM) == BOTTOM) ? "" : "";
         s += ((align&LEFT) == LEFT) ? "" : "";
         s += ((align&CENTER) == CENTER) ? "" : "";
         s += ((align&RIGHT) == RIGHT) ? "" : "";
         s += strings[3]+rotate;
      }
      return ""+s+"";
   }
   
   
   private static String toHex(Paint paint) {
      if (paint instanceof Color) {
         Color color = (Color)paint;
         if (color != null) {
            char hex[] = new char[16];
            hex[0] = 48;
            hex[1] = 49;
            hex[2] = 50;
            hex[3] = 51;
            hex[4] = 52;
            hex[5] = 53;
            hex[6] = 54;
            hex[7] = 55;
            hex[8] = 56;
            hex[9] = 57;
            hex[10] = 65;
            hex[11] = 66;
            hex[12] = 67;
            hex[13] = 68;
            hex[14] = 69;
            hex[15] = 70;
            int b = color.getBlue();
            int g = color.getGreen();
            int r = color.getRed();
            return "" + hex[r / 16] + hex[r % 16] + hex[g / 16] + hex[g % 16] + hex[b / 16] + hex[b % 16] + "";
         } else  {
            return strings[4];
         }
      } else {
         return paint.toString();
      }
   }

   private static String[] strings = {
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars(""))
    };


    /**
     * Sets a global scaling factor, to be applied to all fonts on all graphs. Defaults to 100%
     * Example: <code>Style.setFontScale(0.85d)</code>
     */
    public static void setFontScale(double scale) { Style.fontScale = scale; }
    /**
     * Get the font scale
     * @see #setFontScale(double)
     */
    public static double getFontScale() { return Style.fontScale; }

    public static void setLightLevel(int level) { 
      Style.lightLevel = Math.min(Math.max(0, level), 100); 
    }
    
    public static void setLightVector(int x, int y, int z) { 
      Style.lightVector = new Vector2(x,y,z);
    }

    public static void setDefaultBorderColor(Color color) { Style.defaultBorderColor = color; }
    
    public static Color getDefaultBorderColor() { 
      return Style.defaultBorderColor; 
    }
    
    public static void setDefaultLineThickness(double d) { Style.defaultLineThickness = d; }
    public static void setPieEdgeDegrees(double deg) { Style.pieEdgeDegrees = deg; }

    
    private static String decodeString(char c[]) {
    int i;
    for(i = 0; c.length > i; i++)
        switch(i % 5)
        {
        case 0:
            c[i] = (char)(c[i] ^ 0x26);
            break;

        case 1:
            c[i] = (char)(c[i] ^ 0xb);
            break;

        case 2:
            c[i] = (char)(c[i] ^ 0x38);
            break;

        case 3:
            c[i] = (char)(c[i] ^ 5);
            break;

        case 4:
            c[i] = (char)(c[i] ^ 0x78);
            break;
        }

    return (new String(c)).intern();
}

    private static char[] decodeChars(String s) {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] = (char)(ac[0] ^ 0x78);
        return ac;
    }



}
