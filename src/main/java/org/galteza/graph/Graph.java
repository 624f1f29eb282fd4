package org.galteza.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.galteza.graph.output.Output;

/**
 * <p>Base class for all graphs.</p>
 *
 * <p>Subclasses add their elements to the canvas, and {@link #toCanvas} lays
 * out the title, sub-title and key and draws the graph onto an {@link Output}.</p>
 */
public abstract class Graph {

    protected CompositeElement canvas;
    protected Legend key;
    protected String title, subtitle;
    protected int keytype;
    private static long licenseExpiry;
    private static boolean licensed;
    private static Placeholder registry = new Placeholder();
    private Map userData;
    
    /**
     * Key styles for the {@link #optionDisplayKey} options
     * @see #optionDisplayKey
     */
    public final static int KEY_NONE = 0x0000;
    
    /**
     * Key styles for the {@link #optionDisplayKey} options
     * @see #optionDisplayKey
     */
    public final static int KEY_BOXED_BOTTOM = 0x0080;

    /**
     * Key styles for the {@link #optionDisplayKey} options
     * @see #optionDisplayKey
     */
    public final static int KEY_BOXED_RIGHT = 0x0100;

    /**
     * Key styles for the {@link #optionDisplayKey} options
     * @see #optionDisplayKey
     */
    public final static int KEY_BOXED_LEFT = 0x0200;

    /**
     * Key styles for the {@link #optionDisplayKey} options
     * @see #optionDisplayKey
     */
    public final static int KEY_BOXED_TOP = 0x0400;
    
    protected double xrotation, yrotation, zrotation;
    protected double titlepadding, keypadding;
    protected Style keystyle, keyboxstyle, titlestyle, subtitlestyle;

    protected Graph() {
        if (licenseExpiry<System.currentTimeMillis() && !licensed)
            throw new Error(strings[5] + new Date(licenseExpiry) + strings[6]);
        else if ((licenseExpiry-System.currentTimeMillis())<1209600000L && !licensed)
            System.err.println(strings[4] + new Date(licenseExpiry));
        canvas = new CompositeElement();
        key = new Legend();
        userData = new HashMap();
        titlepadding = 0.05;
        keypadding = 0.05;
        optionXRotation(0);
        optionYRotation(0);
        optionZRotation(0);
        optionTitle("");
        optionSubTitle("");
        optionTitleStyle(new Style(Color.black, strings[3], Font.PLAIN, 16f));
        optionSubTitleStyle(new Style(Color.black, strings[3], Font.PLAIN, 12f));
        optionKeyStyle(new Style(Color.black, strings[3], Font.PLAIN, 10f));
        optionDisplayKey(KEY_BOXED_BOTTOM);
        optionKeyBoxStyle(new Style(new Color(255,255,224)));
    }

    /**
     * Add an element to the canvas. All elements contributed directly by the
     * subclass should be added using this method.
     */
    protected final void addElement(GraphElement ge) {
        canvas.add(ge);
    }

    /**
     * Provide a set of default colours for the legend keys
     * @param paints An array of colours to use when creating the key
     */
    public void setDefaultColors(Paint[] paints) {
        key.setDefaultColors(paints);
    }
    
    /**
     * Set the Title of the graph
     * @param title The title to display above the graph
     */
    public void optionTitle(String title) {
        this.title = title;
    }

    /**
     * Set the sub-title of the graph
     * @param subtitle The text to display below the title
     */
    public void optionSubTitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void optionTitleStyle(Style titlestyle) {
        this.titlestyle = titlestyle == null ? null : titlestyle.withGraph(this);
    }

    public void optionSubTitleStyle(Style subtitlestyle) {
        this.subtitlestyle = subtitlestyle == null ? null : subtitlestyle.withGraph(this);
    }

    /**
     * Set the rotation of the graph
     * @param degrees The number of degrees to rotate the x axis
     */
    public void optionXRotation(double degrees) {
        this.xrotation = degrees;
    }

    /**
     * Set the rotation of the graph
     * @param degrees The number of degrees to rotate the y axis
     */
    public void optionYRotation(double degrees) {
        this.yrotation = degrees;
    }

    /**
     * Set the rotation of the graph
     * @param degrees The number of degrees to rotate the z axis
     */
    public void optionZRotation(double degrees) {
        this.zrotation = degrees;
    }

    /**
     * Set the format and style of the series key, and whether to use
     * one at all.
     * @param flags The place to put the key
     * @see #KEY_NONE
     * @see #KEY_BOXED_BOTTOM
     * @see #KEY_BOXED_LEFT
     * @see #KEY_BOXED_RIGHT
     * @see #KEY_BOXED_TOP
     */
    public void optionDisplayKey(int flags) {
        this.keytype = flags;
    }

    /**
     * Sets the style to use for drawing the Key text
     * @param keystyle The style to use
     */
    public void optionKeyStyle(Style keystyle) {
        this.keystyle = keystyle == null ? null : keystyle.withGraph(this);
    }

    /**
     * Sets the style to use for drawing the box behind the key
     * @param keyboxstyle The style to use
     */
    public void optionKeyBoxStyle(Style keyboxstyle) {
        this.keyboxstyle = keyboxstyle == null ? null : keyboxstyle.withGraph(this);
        if (this.keyboxstyle != null)
            this.keyboxstyle.setAlign(256);
    }

    /**
     * Determines whether the aspect ratio of the graph should be fixed to the
     * aspect ratio of the output canvas, or be allowed to vary to fit the
     * canvas exactly
     *
     * @param aspect True to keep the aspect ratio the same as the canvas
     */
    public void optionFixedAspectRatio(boolean aspect) {
        canvas.setFixedAspect(aspect);
    }

    /* Sets whether back faces are removed from the canvas */
    protected void optionRemoveBackFace(boolean removebackface) {
        canvas.setRemoveBackface(removebackface);
    }
    
    
    /**
     * Subclasses should implement the complete method in this class. This method
     * is expected to construct the respective graph and add the elements to
     * the canvas using {@link #addElement} - this method is only expected to deal
     * with the elements which an instance will contribute, and does not need to
     * deal with rotation, resizing or legends.
     */
    protected void complete() {
    }
    
    /**
     * Subclasses should implement the postcomplete method in this class. This method
     * is expected to construct the respective axes and gridlines and add the
     * elements to the canvas, using the canvas size and the text labels as a reference
     * for scaling.
     */
    protected void postcomplete() {
    }

    /**
     * Subclasses should implement the postpostcomplete method in this class. This method
     * is expected to add elements to the canvas within the main body of the graph, using the 
     * canvas size of the graph as a reference for scaling.
     */
    protected void postpostcomplete() {
    }
    
    /**
     * Draw the graph, with its title, sub-title and key, onto the given output.
     *
     * @param output The output to draw the graph to
     */
    public final void toCanvas(Output output) {
        if (xrotation>=90 || yrotation>=90)
            canvas.setRemoveBackface(false);
        Label.setOutput(output);

        // Do any subclass processing
        complete();
        postcomplete();

        BoundingBox output_canvas = output.getCanvas();
        double minx = output_canvas.getMinX(), maxx = output_canvas.getMaxX();
        double miny = output_canvas.getMinY(), maxy = output_canvas.getMaxY();
        CompositeElement heading = new CompositeElement();
        if (title.length()>0 && titlestyle!=null) {
            titlestyle.setAlign(36);
            Label mgr = new Label("", new Point(0,0), titlestyle);
            double titleheight = mgr.getBoundingBox().getHeight();
            heading.add(new Label(title, new Point(0,titleheight), titlestyle));
        }
        if (subtitlestyle!=null && subtitle.length()>0) {
            subtitlestyle.setAlign(33);
            heading.add(new Label(subtitle, new Point(0,0), subtitlestyle));
        }
        if (heading.getBoundingBox()!=null) {
            heading.slideTo(output_canvas, 4);
            heading.paint(output);
            maxy -= (heading.getBoundingBox().getHeight() + (output_canvas.getHeight() * titlepadding));
        }

        // Now construct bounding box for the rest of the page
        BoundingBox canvas = new BoundingBox(new Point(minx, miny), new Point(maxx, maxy));
        CompositeElement key = new CompositeElement();
        if (keystyle!=null)
            keystyle.setAlign(24);        
        if ((this.keytype & 0x780) == KEY_BOXED_BOTTOM || ((this.keytype & 0x780) == KEY_BOXED_TOP && keystyle!=null)) {
            key = this.key.toCanvasHoriz(keystyle, keytype, keyboxstyle, canvas.getWidth() * 0.6,canvas.getHeight() * 0.05,this);
            if (key!=null && key.getBoundingBox()!=null) {
                if ((this.keytype & 0x780) == KEY_BOXED_BOTTOM) {
                    key.slideTo(canvas, 1);
                    miny += key.getBoundingBox().getHeight() + (canvas.getHeight() * keypadding);
                } else {
                    key.slideTo(canvas, 4);
                    maxy -= key.getBoundingBox().getHeight() + (canvas.getHeight() * keypadding);
                }
                key.paint(output);
            }
        } else if ((this.keytype & 0x780) == KEY_BOXED_RIGHT || ((this.keytype & 0x780) == KEY_BOXED_LEFT && keystyle!=null)) {
            key = this.key.toCanvasVert(keystyle, keytype, keyboxstyle, canvas.getWidth() * 0.6,canvas.getHeight() * 0.05,this);
            if (key!=null && key.getBoundingBox()!=null) {
                if ((this.keytype & 0x780) == KEY_BOXED_RIGHT) {
                    key.slideTo(new BoundingBox(new Point(minx, miny), new Point(maxx, maxy)), 2);
                    maxx -= key.getBoundingBox().getWidth() + (canvas.getWidth() * keypadding);
                } else {
                    key.slideTo(new BoundingBox(new Point(minx, miny), new Point(maxx, maxy)), 8);
                    minx += key.getBoundingBox().getWidth() + (canvas.getWidth() * keypadding);
                }
                key.paint(output);
            }
        }
        
        canvas = new BoundingBox(new Point(minx, miny), new Point(maxx, maxy));

        // Now fit graph to canvas
        Transform matrix = new Transform(xrotation, yrotation, zrotation, 1.0, 1.0, 1.0, 0.0, 0.0, 0.0);
        this.canvas.transform(matrix);
        this.canvas.scaleTo(canvas);

        postpostcomplete();
        this.canvas.scaleTo(canvas);

        if (licenseExpiry==0 && licensed) {
            Style troublestyle = new Style(Color.red, strings[3], Font.PLAIN, 20f, 48);
            troublestyle.setGraph(this);
            this.canvas.add(new Label(strings[7], new Point(output.getCanvas().getMinX() + (output.getCanvas().getMaxX() - output.getCanvas().getMinX()) / 2, output.getCanvas().getMinY() + (output.getCanvas().getMaxY() - output.getCanvas().getMinY()) / 2, 1000000), troublestyle));            
        }
        
        // Now paint the fitted graph onto the current canvas
        this.canvas.paint(output);
    }
    
    boolean isUnrotated() {
        return xrotation == 0 && yrotation == 0;
    }
    
    /**
     * Store per-element user data to assist with plotting. For display
     * only purposes.
     *
     */
    void putUserData(Object key, Object object) {
        userData.put(key, object);
    }
    
    /**
     * Retrieve per-element user data stored with {@link #putUserData}.
     * For display only purposes.
     */
    Object getUserData(Object key) {
        return userData.get(key);
    }
    
    /**
     * Set the license key, which determines the date after which new
     * graphs can no longer be created.
     * @param licensekey The license key
     */
    public static void setLicenseKey(String licensekey) {
        String expected = strings[1];
        licenseExpiry = 0;
        if (licensekey.equals(strings[2])) {
            licensed = true;
            return;
        }
        try {
            long key = 0;
            key = Long.parseLong(licensekey, 18); // base 18
            
            // Once the checksum is removed, the lower 32 bits must match the upper 32 bits
            CRC32 crc = new CRC32();
            try {
                crc.update(expected.getBytes(strings[0]));
            } catch (IOException e) {}

            key = key ^ crc.getValue();
            if ((key & 0xFFFFFFFFL)==(key>>32)) {
                long serial = key & 0xffffL;
                licenseExpiry = (((key & 0xFFFFFFFFL) >> 16) + 10000L)*86400000L;
                for (int i=0;i<blockedKeys.length;i++)
                    if (serial==blockedKeys[i])
                        licenseExpiry = 0;
            }
        } catch (Exception e) {}
	}
    private static final int[] blockedKeys = new int[] {48980};

	
    private double fontScale = Style.fontScale;
    private double defaultLineThickness = Style.defaultLineThickness;
    private double pieEdgeDegrees = Style.pieEdgeDegrees;
    private int lightLevel = Style.lightLevel;
    private Vector2 lightVector = Style.lightVector;
    private Color defaultBorderColor = Style.defaultBorderColor;
  
    /**
     * Set the scale at which text appears on this graph.
     */

    public void setFontScale(double scale) { fontScale=scale; }
    
    /**
     * Retrieve the scale at which text will appear on this graph.
     */
    public double getFontScale() { return fontScale; }
    
    /**
     * Set the level of "brightness" of objects on the chart, from 0 to 100.
     *
     */
    public void setLightLevel(int level) {
        lightLevel=Math.min(Math.max(0,level),100);
    }
    
    int getLightLevel() { return lightLevel; }
    
    /**
     * Set the vector defining the direction of the light source striking objects on the chart.
     */
    public void setLightVector(int x, int y, int z) {
        lightVector=new Vector2(x,y,z);
    }

    Vector2 getLightVector() { return lightVector; }

    /**
     * Set the default color to use the border around objects on the chart.
     */
    public void setDefaultBorderColor(Color c) { defaultBorderColor=c; }

    /**
     * Retrieve the default color to use the border around objects on the chart.
     */
    public Color getDefaultBorderColor() { return defaultBorderColor; }

    /**
     * Set the default thickness of lines in the chart.
     */
    public void setDefaultLineThickness(double thickness) { defaultLineThickness=thickness; }
    
    double getDefaultLineThickness() { return defaultLineThickness; }

    /**
     * Set the number of degrees rotation used to smooth the edge of a pie slice or
     * cylinder.
     */
    public void setPieEdgeDegrees(double degrees) { pieEdgeDegrees=degrees; }

    double getPieEdgeDegrees() { return pieEdgeDegrees; }
        
	private static String decodeString(char[] x) {
		for (int i = 0, l=x.length; i < l; i++)
			x[i] = (char)(x[i] ^ (new int[] { 0x1a, 0x08, 0x36, 0x0d, 0x69 })[i%5]);
        return new String(x).intern();
    }

    private static char[] decodeChars(String s) {
        char[] x = s.toCharArray();
        if (x.length == 1)
			x[0] = (char)(x[0] ^ 0x69);
        return x;
    }
    
    private static String[] strings = { 
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
    };
}
