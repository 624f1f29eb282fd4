package org.galteza.graph.output;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;

public class ImageOutput extends Output {
    private Graph graph;
    protected Graphics2D g = null;
    protected Image image = null;
    protected int width, height;
    private int marginbottom, 
                marginleft, 
                marginright, 
                margintop;

    private float lt = 1.0f;
    private float dp = 0.0f;
    private float[] dl = { 0.0f, 0.0f };
    private Map fontmap; 

    /**
     * Construct an ImageOutput object without clearing the background.
     */
    public ImageOutput(int width, int height) {
        this(width,height,null);
    } 

    /**
     * Construct an ImageOutput object, and clear the background to the
     * specified Color.
     *
     * @param width the width in pixels of the output image
     * @param height the height in pixels of the output image
     * @param background the Color to clear the background to. If
     *      null, no action is taken - the background may contain old or
     *      spurious data. 
     */
    public ImageOutput(int width, int height, Color background) {
        fontmap = new HashMap();
        super.textAlign = 12;
        this.image = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
        this.width = width;
        this.height = height;
        this.g = (Graphics2D)image.getGraphics();
        if (background != null) {
            g.setColor(background);
            g.fillRect(0,0,width,height);
        }
        setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    /**
     * Construct an ImageOutput object that draws onto an existing AWT Image.
     * The width and height are read from the image as it is at the time of
     * the call.
     *
     * @param image a java.awt.Image to construct the ImageOutput from.
     */
    public ImageOutput(Image image) {
        fontmap = new HashMap();
        super.textAlign = 12;
        this.image = image;
        LoadObserver obs = new LoadObserver();
        this.width = image.getWidth(obs);
        this.height = image.getHeight(obs);
        this.g = (Graphics2D)image.getGraphics();
    } 

    private class LoadObserver implements ImageObserver {
        public boolean imageUpdate(Image image, int info, int x, int y, int width, int height) {
           return (info & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0;
        }
    }

    /**
     * Set the specified rendering hint. Calls setRenderingHint on the underlying
     * Graphics2D object.
     *
     * @param key The hint being set
     * @param value The value of the hint
     */
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        g.setRenderingHint(key, value);
    }

    /**
     * Set the margins in pixels from the edge of the image - all graph drawing
     * will be confined to the image excluding the margins. By default there
     * are no margins.
     *
     * @param left the number of pixels to leave clear on the left-hand side 
     *      of the image
     * @param bottom the number of pixels to leave clear on the bottom 
     *      side of the image
     * @param right the number of pixels to leave clear on the right-hand side 
     *      of the image
     * @param top the number of pixels to leave clear on the top 
     *      side of the image
     */
    public void setMargin(int left, int bottom, int right, int top) {
        this.marginleft = left;
        this.marginbottom = bottom;
        this.marginright = right;
        this.margintop = top;
    }

    public final boolean canRotate() {
        return true;
    }

    public final boolean canPattern() {
        return true;
    }

    public BoundingBox getCanvas() {
        return new BoundingBox(new Point(marginleft+1,marginbottom+2), new Point(width-marginright-1,height-margintop-1));
    }

    public void setColor(Paint color) {
        if (color != null) {
            if (color instanceof GradientPaint) {
               Point2D g1 = ((GradientPaint)color).getPoint1();
               Point2D g2 = ((GradientPaint)color).getPoint2();
               g1.setLocation(mapX(g1.getX()),mapY(g1.getY()));
               g2.setLocation(mapX(g2.getX()),mapY(g2.getY()));
               Color col1 = ((GradientPaint)color).getColor1();
               Color col2 = ((GradientPaint)color).getColor2();
               color = new GradientPaint(g1,col1,g2,col2);
            }
            g.setPaint(color);
        }
    }

    public void setLineThickness(double thickness) {
        if (thickness > 0 && thickness != lt) {
            lt = (float)thickness;
            g.setStroke(new BasicStroke(lt,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f,dl[0]*dl[1]==0f?null:dl,dp));
        }
    }

    public void setLineDash(double on, double off, double phase) {
        if (on == 0.0 || off == 0.0) {
            on = off = phase = 0.0;
        }
        phase %= on+off;
        if (on != dl[0] || off != dl[1] || phase != dp) {
            dl[0] = (float)on;
            dl[1] = (float)off;
            dp = (float)phase;
            g.setStroke(new BasicStroke(lt,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,10f,dl[0]*dl[1]==0f?null:dl,dp));
        }
    }
    
    public void line(double x1, double y1, double x2, double y2) {
        if (lt > 0) {
            if (x1 == x2 || y1 == y2) {
                g.drawLine(pixelX(x1),pixelY(y1),pixelX(x2),pixelY(y2));
            } else {
                g.draw(new Line2D.Double(mapX(x1),mapY(y1),mapX(x2),mapY(y2)));
            }
        }
    }

    public void poly(String colour, double[] xs, double[] ys, int count) {
        int[] px = new int[count];
        int[] py = new int[count];
        for (int i=0;i<count;i++) {
            px[i] = pixelX(xs[i]);
            py[i] = pixelY(ys[i]);
        }
        g.fillPolygon(px,py,count);
    }

    private double mapX(double x) {
        return x;
    }
    
    private double mapY(double y) {
        return height - y;
    }

    private int pixelX(double x) {
        return (int)Math.round(mapX(x));
    }

    private int pixelY(double y) {
        return (int)Math.round(mapY(y));
    }

    /**
     * Map a fontname to a java Font instance, allowing application use
     * of proprietary fonts.
     *
     * @param fontname the font name used in the Graph.
     * @param fontstyle the font style (bitmapped) used in the graph.
     * @param font the Font to map the fontname to.
     */
    public void setFontMap(String fontname, int fontstyle, Font font) {
        fontname = fontname + " " + fontstyle;
        fontmap.put(fontname.toLowerCase(), font.deriveFont(fontstyle));
    }

    private Font findFont(String fontname, int fontstyle, float fontsize) {
        String font = new StringBuffer().append(fontname).append(" ").append(fontstyle).append(" ").append((int)fontsize).toString();
        if (!fontmap.containsKey(font)) {
            Font f = (Font)fontmap.get(new StringBuffer().append(fontname).append(" ").append(fontstyle).toString());
            if (f != null) {
                fontmap.put(font, f.deriveFont(fontsize));
            } else {
                fontmap.put(font, new Font(fontname,fontstyle,1).deriveFont(fontsize));
            }
        }
        return (Font)fontmap.get(font);
    }

    public BoundingBox getTextBox(String text, Style s) {
        Font font = findFont(s.getFontName(),s.getFontStyle(),s.getFontSize());
        FontMetrics fm = g.getFontMetrics(font);
        Rectangle2D.Float bounds = (Rectangle2D.Float)fm.getStringBounds(text,g); 
        bounds.y = -(bounds.height + bounds.y); 
        Point origin = new Point(0,0); 
        Point anchor = getTextAnchor(bounds.x,bounds.y,bounds.width,bounds.height + bounds.y,s.getAlign());
        Point point1 = new Point(anchor.x() + bounds.width,anchor.y()); 
        Point point2 = new Point(anchor.x(),anchor.y() + bounds.height); 
        Point point3 = new Point(point1.x(),point1.y() + bounds.height); 
        if (canRotate()) {
            point2 = rotate(origin,point2,s.getRotate());
            point3 = rotate(origin,point3,s.getRotate());
            anchor = rotate(origin,anchor,s.getRotate());
            point1 = rotate(origin,point1,s.getRotate());
        }
        return new BoundingBox(point2, point3).superset(new BoundingBox(anchor, point1));
    }

    public void text(String text, double x, double y, Style s) {
        setColor(s.getColor());
        Font font = findFont(s.getFontName(),s.getFontStyle(),s.getFontSize());
        g.setFont(font);
        int align = s.getAlign();
        FontMetrics fm = g.getFontMetrics(g.getFont());
        Rectangle2D.Float bounds = (Rectangle2D.Float)fm.getStringBounds(text,g); 
        // Font layout thinks Y increases downwards - we don't
        bounds.y = -(bounds.height + bounds.y); 
        Point anchor = getTextAnchor(x,y,bounds.width,bounds.height + bounds.y,align);
        if (canRotate()) {
            double rotate = canRotate() ? s.getRotate() : 0;
            rotate *= Math.PI/180; 
            AffineTransform t = AffineTransform.getRotateInstance(rotate,pixelX(x),pixelY(y));
            AffineTransform t1= AffineTransform.getRotateInstance(-rotate,pixelX(x),pixelY(y));
            g.transform(t); 
            g.drawString(text,pixelX(anchor.x()),pixelY(anchor.y()));
            g.transform(t1);
        } else {
            g.drawString(text,pixelX(anchor.x()),pixelY(anchor.y()));
        }
    }

    public void render(Graph graph) throws IOException {
        this.graph = graph;
        graph.toCanvas(this);
        this.graph = null;
    }

    public Graph getGraph() {
        return graph;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Get an instance of a java.awt.Image which has been reduced to the
     * specified number of colors. The resultant image is much smaller
     * for saving to a file, especially for GIF images.
     *
     * @param maximumcolors the maximum number of colors the image should contain.
     *      This must be between 2 and 256.
     * @param transparent the color to treat as transparent, or null
     */
    public Image getReducedColorImage(int maximumcolors, Color transparent) {
        if (maximumcolors < 2 || maximumcolors > 256)
            throw new IllegalArgumentException(errorMessage);
        return new ReducedColorConverter(image,transparent).convert(maximumcolors);
    }

    private final static String errorMessage = unmaskString(maskChars(""));
    private static char[] maskChars(String s) { char[] chars = s.toCharArray(); if (chars.length == 1) chars[0] ^= 11; return chars; }
    private static String unmaskString(char[] chars) { int i = 0; for(int len = chars.length; i<len; i++) { chars[i] ^= i%5==0 ? 127 : i%5==1 ? 98 : i%5==2 ? 113 : i%5==3 ? 6 : 11; } return new String(chars).intern(); }
}
