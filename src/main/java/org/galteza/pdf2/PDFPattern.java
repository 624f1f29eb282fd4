/*
 * Builds the cell of a PDF tiling pattern as a PDFCanvas and exposes it through getCanvas. One
 * constructor wraps an existing canvas, resizing it when needed. The other sizes a canvas to a box
 * and fills it from a resource bundle, either loaded by name or generated as a striped gradient
 * from an angle in the name. Both paths go through prepareCanvas to set the pattern dictionary.
 * getShaded rebuilds named patterns with recoloured ends, and createContext always throws, so
 * painting goes through the canvas rather than AWT.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.galteza.util.ShadablePaint;
import org.galteza.util.ShadablePaintFactory;

/**
 * A class representing a Paint that repeats a tiling pattern to fill an area.
 * @see java.awt.Graphics2D#setPaint(java.awt.Paint)
 */
public final class PDFPattern implements Paint, ShadablePaint {

  /**
   * The resource name, colours and corners are set only by the named constructor so that getShaded
   * can rebuild the pattern; the canvas constructor leaves resourceName null.
   */
  private PDFCanvas canvas;
  private String resourceName;
  private Color startColor,endColor;
  private float x1,x2,y1,y2;

  private static String[] strings = {decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               ,decodeString(toCharBuffer(""))
                               };
  
  /**
   * When pc already matches the box, pc itself is prepared and its dictionary changed; otherwise a
   * new w by h canvas is prepared and pc is drawn into it at the origin. Example: a box from 10,10
   * to 110,60 with a 100 by 50 canvas reuses pc.
   */
  public PDFPattern(PDFCanvas pc, float x1, float y1, float x2, float y2) {
    float w = x2-x1, h = y2-y1;
    if (w == pc.getWidth() && h == pc.getHeight()) {
      this.canvas = prepareCanvas(pc, x1, y1);
    } else {
      this.canvas = prepareCanvas(new PDFCanvas(w,h), x1, y1);
      this.canvas.drawCanvas(pc, 0f, 0f, w,h);
    }
  }
  
  public PDFPattern(String name, float x1, float y1, float x2, float y2, Color startColor, Color endColor) throws MissingResourceException {
    // The corners are swapped so that x1 is not above x2 and y1 not above y2, keeping w and h
    // non-negative; x1=50, x2=10 becomes 10 and 50, giving w=40.
    if (x1>x2) {
      {
        float t = x1;
        x1 = x2;
        x2 = t;
      }

    }
    if (y1>y2) {
      {
        float t = y1;
        y1 = y2;
        y2 = t;
      }

    }
    float w = x2-x1, h = y2-y1;
    ResourceBundle rb;
    // For this prefix the text after the first six characters is parsed as an angle in degrees.
    if (name.startsWith(strings[2])) {
      // Treat it as a gradient of the given angle in degrees.
      int angle = ((Integer.parseInt(name.substring(6)) + 720) % 180);
      float stretch = w + h, m = 1f;
      float[] x = new float[4];
      float[] y = new float[4];
      // Adding 720 before the modulus keeps inputs down to -720 non-negative; -30 gives 690 % 180
      // = 150, which folds here to 30 with m=-1 mirroring the y axis.
      if (angle > 90) {
        angle = 180 - angle;
        m = -m;
      }
      // Angles within 5 degrees of an axis snap to it, so the division by cosa and by the tangent
      // below is only done for angles from 5 to 85.
      if (angle > 85) 
        angle = 90;  
      if (angle < 5) 
        angle = 0;  
      float sina = (float)Math.sin(Math.PI * angle   / 180); 
      float cosa = (float)Math.cos(Math.PI * angle   / 180); 
      float bands;
      // At 45 degrees with w=h=10, stretch is 20/0.7071, about 28.28, and bands is 28.28/1, also
      // 28.28.
      if (angle != 90 && angle != 0) {
          stretch /= cosa;
          bands = (float)(stretch / Math.tan(Math.PI * angle   / 180)); 
      } else {
          bands = stretch;
      }
      float length = stretch + bands;
      float yrev = (m < 0) ? bands : 0;
      // The four corners of a band w wide and twice length long, rotated by the angle; m flips y
      // for folded angles and yrev lifts the mirrored band by bands.
      x[0] = 0 + sina * length +  cosa * w / 2;
      x[1] = 0 + sina * length -  cosa * w / 2;
      x[2] = 0 - sina * length -  cosa * w / 2;
      x[3] = 0 - sina * length +  cosa * w / 2;
      y[0] = yrev + m*cosa * length - m * sina * w / 2;
      y[1] = yrev + m*cosa * length + m * sina * w / 2;
      y[2] = yrev - m*cosa * length + m * sina * w / 2;
      y[3] = yrev - m*cosa * length - m * sina * w / 2;

      String bbox = "";
      // Three copies of the band are written, offset by -1, 0 and 1 times bands vertically when
      // the angle is above 45, otherwise by stretch horizontally, so the band covers the cell
      // after tiling.
      for (int i=-1;i<2;i++) {
        for (int j=0;j<4;j++) {
          float xx, yy;
          if (angle > 45 && angle < 135) {
            xx = x[j];
            yy = y[j] + i * bands;
          } else {
            xx = x[j] + i * stretch;
            yy = y[j];
          }
          bbox += xx + " " + yy + (j==0 ? strings[4] : strings[1]);          
        }
        bbox += strings[7];
      }
      // The cell becomes stretch by bands, so the width and height written below match the canvas
      // and the later scale factor is 1.
      w = stretch;
      h = bands;
      String[][] contents = new String[][] {
        new String[] { strings[5], Float.toString(w) },
        new String[] { strings[6], Float.toString(h) },
        new String[] { strings[0],  bbox }
      };
      rb = new InlineResourceBundle(contents);
    } else {
      // The name is tried as given and then with a fixed prefix; if both lookups fail a
      // MissingResourceException is thrown.
      try {
        rb = ResourceBundle.getBundle(name);
      } catch (MissingResourceException e1) {
        try {
          String impl = strings[3] + name;
          rb = ResourceBundle.getBundle(impl);
        } catch (MissingResourceException e2) {
          if (name.indexOf("") > 0) {
            throw e1;
          } else {
            throw e2;
          }
        }
      }
    }

    this.canvas = prepareCanvas(new PDFCanvas(w, h), x1, y1);

    float pw = Float.parseFloat(rb.getString(strings[5]));
    float ph = Float.parseFloat(rb.getString(strings[6]));

    // The bundle's content is drawn in its own pw by ph units and scaled onto the w by h cell;
    // pw=100 with w=50 gives 0.5.
    canvas.scale(w / pw, h / ph);
    // The whole cell is first filled with endColor as background, then startColor is made the fill
    // before the bundle's content is written, so its shapes appear in the start colour; the
    // trailing newline ends the last content line.
    PDFStyle ps = new PDFStyle();
    ps.setFillColor(endColor);
    canvas.setStyle(ps);
    canvas.drawRectangle(0,0,pw,ph);
    ps.setFillColor(startColor);
    canvas.setStyle(ps);
    canvas.applyStyle();
    canvas.writeString(rb.getString(strings[0]));
    canvas.writeString("\n");

    this.resourceName = name;
    this.startColor = startColor;
    this.endColor = endColor;
    this.x2 = x2;
    this.y2 = y2;
    this.x1 = x1;
    this.y1 = y1;
  }

  /**
   * Rewrites the canvas dictionary as a pattern: removes one key, sets three entries to 1, sets
   * the box to 0,0,w,h along with width and height, and adds a translation matrix only when the
   * origin is not 0,0.
   */
  private PDFCanvas prepareCanvas(PDFCanvas canvas, float x1, float y1) {
      float w = canvas.getWidth(), h = canvas.getHeight();
      canvas.getDictionary().put(strings[13], new PDFName(strings[16]));
      canvas.getDictionary().remove(strings[9]);
      canvas.getDictionary().put(strings[14], new PDFNumber(1));
      canvas.getDictionary().put(strings[15], new PDFNumber(1));
      canvas.getDictionary().put(strings[11], new PDFNumber(1));
      canvas.getDictionary().put(strings[10], new PDFArray(0, 0, w, h));
      canvas.getDictionary().put(strings[8], new PDFNumber(w));
      canvas.getDictionary().put(strings[17], new PDFNumber(h));
      if (x1 != 0 || y1 != 0)
          canvas.getDictionary().put(strings[12], new PDFArray(1, 0, 0, 1, x1, y1));
      return canvas;
  }

  PDFCanvas getCanvas()  { return canvas; }
   
  /**
   * Holds the generated gradient's width, height and content under the same keys that the
   * constructor reads back.
   */
  private static class InlineResourceBundle extends ListResourceBundle {
        private Object[][] contents;
    public InlineResourceBundle(String[][] contents) {
        this.contents = contents;
    }
    public Object[][] getContents() { return contents; }
  }

    /**
     * Named patterns are rebuilt from scratch with both colours shaded by ShadablePaintFactory;
     * canvas-based patterns have no resource name and are returned unchanged.
     */
    public Paint getShaded(float br, float cr, float mr) {
        if (resourceName != null) {
            Color start = (Color)ShadablePaintFactory.getInstance(startColor).getShaded(br, cr, mr);
            Color end =   (Color)ShadablePaintFactory.getInstance(endColor).getShaded(br, cr, mr);
            return new PDFPattern(resourceName, x1, y1, x2, y2, start, end);
        }
        return this;
    }
    
    public PDFPattern brightnessClone(float br, float cr, float mr) {
        return (PDFPattern)getShaded(br, cr, mr);
    }
    
    public int getTransparency() {
        return Transparency.OPAQUE;
    }

    /**
     * Filling a Graphics2D with this Paint ends in this exception, so callers draw the pattern
     * through getCanvas instead.
     */
    public PaintContext createContext(ColorModel model,Rectangle deviceBounds, Rectangle2D userBounds,AffineTransform transform,RenderingHints hints) {
        throw new UnsupportedOperationException(strings[18]);
    }

    private static char[] toCharBuffer(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1)
            c[0] ^= 0xe;
        return c;
    }

    private static String decodeString(char[] s) {
        char[] result = s;
        for (int i = 0; i < s.length; i++) {
            result[i] ^= new int[][] { {108}, {121}, {110}, {20}, {14} }[i % 5][0];
        }
        return new String(result).intern();
    }
}
