package org.galteza.pdf2;

import java.awt.Paint;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

import org.galteza.util.IdentityMap;

public final class PDFCanvas extends PDFStream {

    private PDFStyle style, pageStyle;
    private boolean pathOpen;
    private int resourceCounter;
    private Stack stateStack;
    private float pathX,pathY,width, height;
    private OutputProfile outputProfile;
    private Map properties;

    /*
     * Create a new PDFCanvas with the specified width and height.
     * If a dictionary is supplied it is stored as the canvas resources,
     * otherwise a new one is created. This is really only for internal use.
     */
    PDFCanvas(float x, float y, PDFDictionary dict, boolean zeroOrigin) {
        stateStack = new Stack();
        width = x;
        height = y;
        resourceCounter = -1;
        pageStyle = new PDFStyle();
        style = new PDFStyle();
        outputProfile = new OutputProfile(OutputProfile.Default, null);
        if (dict==null) dict = new PDFDictionary();
        getDictionary().put(strings[5], dict);
        PDFArray procset = dict.ensureArray(strings[20], 4);
        if (procset.size()==0)
            procset.add(new PDFName(strings[21]));
        if (zeroOrigin) {
            getDictionary().put(strings[ 9],new PDFName(strings[11]));
            getDictionary().put(strings[ 8],new PDFName(strings[10]));
            getDictionary().put(strings[ 4],getDictionary().getDictionary(strings[5]));
            getDictionary().put(strings[12],new PDFArray(0,0,width,height));
            getDictionary().put(strings[ 7],new PDFNumber(1));
        }
    }
    
    /**
     * Create a new PDFCanvas with the specified width and height.
     *
     * @param width the width of the canvas
     * @param height the height of the canvas
     */
    public PDFCanvas(float width, float height) {
        this(width,height,null,true);
    }
    
    /**
     * Create a new PDFCanvas that is based on a source PDFPage, allowing
     * modifications to be made to a copy of its content.
     * <p>Note that no modifications to the PDFPage will be reflected in this canvas.
     * @param source the PDFPage
     * @throws IllegalStateException if the content of the PDFPage can't be read
     */
    public PDFCanvas(PDFPage source) {
        this(0,0,null,true);
        InputStream in;
        try {
            in = source.getContentStream();
        } catch (IllegalStateException e) { throw new IllegalStateException(strings[94]); }

        float[] bbox = source.getBox(strings[95]);
        if (bbox == null) bbox = source.getBox(strings[93]);
        width = bbox[2] - bbox[0];
        height = bbox[3] - bbox[1];
        transform(1,0,0,1,-bbox[0],-bbox[1]);
        try {
            try {
                PDFObject.copyStream(in, getOutputStream(), new byte[1024]);
            } finally {
                in.close();
            }
        } catch (IOException e) { throw new Error(strings[92] + e); }
        resourceCounter = -1;
        PDFDictionary resources = source.getDictionary(strings[4]);
        if (resources!=null)
            resources = (PDFDictionary)resources.copy(new IdentityMap());
        else {
            resources = new PDFDictionary();
        }
        getDictionary().put(strings[5], resources);
        getDictionary().put(strings[4], resources);
        getDictionary().put(strings[12],new PDFArray(0,0,width,height));
    }
    
    /**
     * Create a new PDFCanvas that is an exact clone of the supplied
     * canvas. Modifications made to the PDFCanvas don't affect the
     * one it's a copy of. The supplied canvas must be stable.
     *
     * @param canvas the canvas to clone
     * @throws IllegalStateException if the source canvas is not stable
     */
    public PDFCanvas(PDFCanvas canvas) {
	if (!canvas.isStable()) throw new IllegalStateException(strings[3]);
        pageStyle = new PDFStyle(canvas.pageStyle);
        style = new PDFStyle(canvas.style);
        pathOpen = canvas.pathOpen;
        resourceCounter = canvas.resourceCounter;
        stateStack = new Stack();

        pathX = canvas.pathX;
        pathY = canvas.pathY;
        width = canvas.width;
        height = canvas.height;
        outputProfile = new OutputProfile(canvas.getOutputProfile(), null);
        properties = canvas.properties;
        getDictionary().putAll(canvas.getDictionary());

        PDFObject r = canvas.getDictionary().getDictionary(strings[5]).copy(new IdentityMap());
        getDictionary().put(strings[ 9],new PDFName(strings[11]));
        getDictionary().put(strings[ 8],new PDFName(strings[10]));
        getDictionary().put(strings[ 7],new PDFNumber(1));
        getDictionary().put(strings[ 4],r);
        getDictionary().put(strings[ 5],r);
        getDictionary().put(strings[12],new PDFArray(0,0,canvas.getWidth(),canvas.getHeight()));

        try {
            InputStream in = canvas.getInputStream();
            writeStream(in);
            in.close();
        } catch (IOException e) { throw new Error(strings[6] + e); }
    }

    /**
     * Create a new PDFCanvas based on a preexisting form, from a ResourceBundle.
     * <p>The bundle name is first tried as given, and if it can't be found it is
     * tried again with a package prefix. The bundle supplies the width and height
     * of the canvas, its initial content and entries to add to its resources.
     * All other entries are kept as read-only properties.</p>
     * @param formname the name of the form to use
     * @param alpha the transparency of the canvas, between 0 and 1
     * @throws MissingResourceException if the named form was not found
     */
    public PDFCanvas(String formname, float alpha) throws MissingResourceException {
	ResourceBundle bundle;
	try {
	    bundle = ResourceBundle.getBundle(formname);
	} catch (MissingResourceException e) {
	    try {
		bundle = ResourceBundle.getBundle(strings[41] + formname);
	    } catch (MissingResourceException e2) {
		throw e;
	    }
	}
	stateStack = new Stack();
        width = Float.parseFloat(bundle.getString(strings[43]));
        height = Float.parseFloat(bundle.getString(strings[40]));
        resourceCounter = -1;
        pageStyle = new PDFStyle();
        style = new PDFStyle();
        outputProfile = new OutputProfile(OutputProfile.Default, null);

        getDictionary().put(strings[ 9],new PDFName(strings[11]));
        getDictionary().put(strings[ 8],new PDFName(strings[10]));
        getDictionary().put(strings[12],new PDFArray(0,0,width,height));
        getDictionary().put(strings[ 7],new PDFNumber(1));
        PDFDictionary resources = new PDFDictionary();
        getDictionary().put(strings[ 5], resources);
        getDictionary().put(strings[ 4], resources);
        registerResource(PDFColorSpace.DEFAULT);
	writeString(strings[35]);
        if (alpha<1F) {
            writeObject(PDFStyle.createAlphaState((int)(alpha*255),(int)(alpha*255)));
	    writeString(strings[44]);
        }
        writeString(bundle.getString(strings[39]));
        writeString(strings[42]);

        properties = new HashMap();
        Enumeration en = bundle.getKeys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            if (key.startsWith(strings[38])) {
		PDFDictionary dict = resources;
                String value = bundle.getString(key);
                key = key.substring(key.indexOf('.') + 1);
                for (;;) {
                    int idx = key.indexOf('.');
                    if (idx > 0) {
                        dict = dict.getOrCreateDictionary(key.substring(0,idx));
                        key = key.substring(idx+1);
                    } else {
                        dict.put(key, PDFObject.fromString(" " + value));
                        break;
                    }
                }
	    } else if (!(key.equals(strings[43]) || key.equals(strings[40]) || key.equals(strings[39]))) {
                properties.put(key, bundle.getString(key));
            }
        }
        properties = Collections.unmodifiableMap(properties);
        flush();
    }
    
    public void flush() {
	if (stateStack.size()>0)
	    throw new IllegalStateException(strings[19]);
	if (pathOpen)
	    throw new IllegalStateException(strings[18]);
	super.flush();
    }

    PDFObject copy() {
	PDFCanvas c = (PDFCanvas)super.copy();
 	if (c != this) {
	    if (style != null)
		c.style = new PDFStyle(style);
	    if (pageStyle != null) 
		c.pageStyle = new PDFStyle(pageStyle);
	    if (outputProfile != null)
		c.outputProfile = new OutputProfile(outputProfile, null);
	}
	return c;
    }

    Map getProperties() {
        return properties;
    }

    OutputProfile getOutputProfile() {
        return getDocument() == null ? outputProfile : getDocument().getBasicOutputProfile();
    }

    public void rawWrite(String s) {
        applyStyle();
        s = s.trim();
        writeString(strings[1] + s + strings[0]);
    }

    /**
     * Return the width of the canvas. By default this
     * will be in points.
     *
     * @return the width
     * @see #getHeight
     */
    public float getWidth() {
        return width;
    }
    
    /**
     * Return the height of the canvas. By
     * default this will be in points.
     *
     * @return the height
     * @see #getWidth
     */
    public float getHeight() {
        return height;
    }
    
    void writeFloat(float f) {
        try {
            PDFNumber.write(f,getOutputStream());
        } catch (IOException e) {
        }
    }
    void writeInt(int i) {
        try {
            PDFNumber.write(i,getOutputStream());
        } catch (IOException e) {
        }
    }
    
    void writeObject(PDFObject obj) {
        if (obj!=null) {
            try {
                if (obj instanceof PDFDictionary || obj instanceof PDFStream || obj instanceof PDFColorSpace) {
                    PDFName.writeName(registerResource(obj), getOutputStream());
                } else {
                    obj.writeTo((FormContext)null,getOutputStream(),(EncryptionHandler)null);
                }
                writeByte((byte)' ');
            } catch (IOException e) {
                throw new Error(strings[17]);
            }
        }
    }
    void writeSpace() {
        writeByte((byte)' ');
    }

    // Register the specified object as a resource, returning the name it can be
    // referred to by. If the object is already registered its existing name is returned.
    String registerResource(PDFObject obj) {
        String mapname = null;
        if (obj instanceof PDFFont)
            mapname = strings[78];
        else if (obj instanceof PDFColorSpace)
            mapname = strings[85];
        else if (obj instanceof PDFImage)
            mapname = strings[11];
        else if (obj instanceof PDFCanvas || (obj instanceof PDFStream && ((PDFStream)obj).getDictionary().getName(strings[9]).getValue() == strings[11])) {
            if (((PDFStream)obj).getDictionary().getName(strings[9]).getValue().equals(strings[80]))
                mapname = strings[80];
            else
                mapname = strings[11];
        } else if (obj instanceof PDFShading)
            mapname = strings[80];
        else if (obj instanceof PDFDictionary && ((PDFDictionary)obj).containsKey(strings[9]) && ((PDFDictionary)obj).getName(strings[9]).equals(strings[79]))
            mapname = strings[79];
        else
            throw new RuntimeException(strings[77]+obj.getClass());
        PDFDictionary resources = getDictionary().getDictionary(strings[5]);
        if (resourceCounter == -1) {
            resourceCounter = 0;
            Iterator it = resources.getChildren().iterator();
            while (it.hasNext()) {
                PDFObject obj2 = (PDFObject)it.next();
                if (obj2 instanceof PDFDictionary) {
                    Iterator it2 = ((PDFDictionary)obj2).keySet().iterator();
                    while (it2.hasNext()) {
                        String key = (String)it2.next();
                        if (key.charAt(0)=='R' || Character.isDigit(key.charAt(0))) {
                            int n = 0;
                            try {
                                n = Integer.parseInt(key.substring(key.charAt(0)=='R' ? 1 : 0));
                            } catch (NumberFormatException e) {}
                            if (n > resourceCounter)
                                resourceCounter = n;
                        }
                    }
                }
            }
        }
        PDFArray procset = resources.getArray(strings[20]);
        if (procset==null) {
            procset = new PDFArray(4);
            resources.put(strings[20],procset);
            procset.add(new PDFName(strings[21]));
        }
        PDFDictionary map = resources.getOrCreateDictionary(mapname);
        Iterator it2 = map.entries().iterator();
        while (it2.hasNext()) {
            Map.Entry entry = (Map.Entry)it2.next();
            if (entry.getValue().equals(obj))
                return (String)entry.getKey();
        }
        String id = null;
	if (obj == PDFColorSpace.DEVICE_GRAY || obj == PDFColorSpace.DEVICE_RGB || obj == PDFColorSpace.DEVICE_CMYK)
	    throw new Error(strings[86]);
	if (obj == PDFColorSpace.DEFAULT)
	    id = strings[84];
        else if (obj instanceof PDFFont && !((PDFFont)obj).getEncoding().isCustom()
		 && !(obj instanceof StandardCJKFont && !((StandardCJKFont)obj).isRegular()))
	  id = ((PDFFont)obj).getBaseFontName();
	else
	    id = "" + (++resourceCounter);
        map.put(id,obj);

        OutputProfile prof = getOutputProfile();
        if (mapname == strings[79]) {
            if (((PDFDictionary)obj).containsKey(strings[81]))
              prof.addFeature(OutputProfile.Feature.Transparency);
        } else if (mapname == strings[80]) {
            prof.addFeature(OutputProfile.Feature.ColorSpacePattern);
        } else if (obj instanceof PDFColorSpace) {
            if (prof != null) ((PDFColorSpace)obj).reportFeatures(prof);
        } else if (obj instanceof PDFFont) {
            ((PDFFont)obj).reportFeatures(prof);
        } else if (obj instanceof PDFShading) {
            prof.addFeature(OutputProfile.Feature.ShadingPattern);
        } else if (obj instanceof PDFImage) {
	  if (((PDFImage)obj).getDictionary().containsKey(strings[82]))
	    prof.addFeature(OutputProfile.Feature.ImageTransparency);
	  ((PDFImage)obj).getImageColorSpace().reportFeatures(prof);
        } else if (obj instanceof PDFCanvas) {
            prof.addFeature(OutputProfile.Feature.StreamContainsFormXObject);
        }

        PDFName name = null;
        if (obj instanceof PDFCanvas) { 
            name = new PDFName(strings[11]);
            if (!procset.contains(name))
                procset.add(name);
        } else if (obj instanceof PDFImage) {
            PDFColorSpace cs = ((PDFImage)obj).getImageColorSpace();
            if (cs != null) {
                if (cs.isSimple())
                    name = new PDFName(strings[76]);
                else if (cs.getType() == 1)
                    name = new PDFName(strings[88]);
                else
                    name = new PDFName(strings[83]);
                if (!procset.contains(name))
                    procset.add(name);
            }
        } else if (obj instanceof PDFFont) {
            name = new PDFName(strings[87]);
            if (!procset.contains(name))
                procset.add(name);
        }
        return id;
    }
    
    PDFStyle getStyle() {
        return style;
    }
    public void setStyle(PDFStyle s) {
        if (s!=null) {
            if (s.getFont()==null && style!=null)
                s.setFont(style.getFont(),style.getFontSize());
            style = s;
        }
    }
    void applyStyle() {
        if (style==null) throw new IllegalStateException(strings[91]);
        PDFFont font = style.getFont();
        if (font!=null && font instanceof StandardFont) {
            PDFDictionary fonts = getDictionary().getOrCreateDictionary(strings[90]);
            PDFFont font2 = (PDFFont)fonts.getDictionary(font.getBaseName());
            if (font2==null)
                fonts.put(font.getBaseName(),font);
            else if (font2!=font)
                style.setFont(font2, style.getFontSize());
        }
        style.writeChanges(pageStyle, this);
    }

    /**
     * Draw a line from <code>(x1,y1)</code> to <code>(x2,y2)</code> using
     * the current line color and line width. The fill color is ignored.
     *
     * @param x1 x position of start of line
     * @param y1 y position of start of line
     * @param x2 x position of end of line
     * @param y2 y position of end of line
     */
    public void drawLine(float x1,float y1,float x2,float y2) {
        if (x1!=x2 || y1!=y2) {
            Paint sf = style.getFillColor();
            style.setFillColor(null);
            pathMove(x1,y1);
            pathLine(x2,y2);
            pathPaint();
            style.setFillColor(sf);
        }
    }
    
    /**
     * Draw a rectangle at the specified coordinates using the
     * current line and fill color.
     *
     * @param x1 left edge of rectangle
     * @param y1 top edge of rectangle
     * @param x2 right edge of rectangle
     * @param y2 bottom edge of rectangle
     */
    public void drawRectangle(float x1,float y1,float x2,float y2) {
        if (addRectanglePath(x1,y1,x2,y2))
            pathPaint();
        pathOpen = false;
    }
    
    /**
     * Draw a rectangle with rounded corners using
     * the current line and fill colors. If <code>radius</code>
     * is zero a plain rectangle is drawn.
     *
     * @param x1 left edge of rectangle
     * @param y1 top edge of rectangle
     * @param x2 right edge of rectangle
     * @param y2 bottom edge of rectangle
     * @param radius the radius of the corners, or zero.
     */
    public void drawRoundedRectangle(float x1,float y1,float x2,float y2,float radius) {
        if (addRoundedRectanglePath(x1,y1,x2,y2,radius))
            pathPaint();
        pathOpen = false;
    }

    /**
     * Draw a polygon shaped by the supplied X and Y coords
     * using the current line and fill colors.
     * <p>If the x and y array lengths aren't equal, the shorter
     * is used as the length - if either has length zero,
     * no operation is made.
     *
     * @param x1 the array of X coords
     * @param y1 the array of Y coords
     */
    public void drawPolygon(float[] x1, float[] y1) {
      if (addPolygonPath(x1, y1))
            pathPaint();
        pathOpen=false;
    }

    /**
     * Draw a circle of radius r centered at the point (x,y) using the
     * current line and fill colors.
     *
     * @param x x position of center of circle
     * @param y y position of center of circle
     * @param r radius of circle
     */
    public void drawCircle(float x, float y, float r) {
        drawEllipseArc(x-r,y-r,x+r,y+r,0,360);
    }

    /**
     * Draw an ellipse bounded by the points (x1,y1) and (x2,y2) using the
     * current line and fill colors.
     *
     * @param x1 x position of left side of ellipse
     * @param y1 y position of top of ellipse
     * @param x2 x position of right side of ellipse
     * @param y2 y position of bottom of ellipse
     */
    public void drawEllipse(float x1, float y1, float x2, float y2) {
        drawEllipseArc(x1,y1,x2,y2,0,360);
    }
    
    /**
     * Draw a partial (or complete) ellipse bounded by the points (x1,y1) and (x2,y2),
     * from the angle described by startAngle to the angle described by endAngle.
     * The angle is measured clockwise in degrees out through the top of the arc. When both
     * angles are equal, nothing is drawn.
     * <p>Calling <code>drawEllipseArc(-x, -y, x, y, 0F, 360F)</code>
     * is equivalent to calling <code>drawEllipse(-x, -y, x, y)</code>.
     *
     * @param x1 x position of left side of ellipse
     * @param y1 y position of top of ellipse
     * @param x2 x position of right side of ellipse
     * @param y2 y position of bottom of ellipse
     * @param startAngle the start angle
     * @param endAngle the end angle
     */
    public void drawEllipseArc(float x1, float y1, float x2, float y2, float startAngle, float endAngle) {
        if (startAngle==endAngle) return;
        if (x1>x2) { float t=x1; x1=x2; x2=t; }
        if (y1>y2) { float t=y1; y1=y2; y2=t; }
        float width = (x2-x1)/2;
        float height = (y2-y1)/2;
        pathMove((float)(x1+width + width*Math.sin(startAngle*Math.PI/180)), (float)(y1+height + height*Math.cos(startAngle*Math.PI/180)));
        if (pathArc(width*2, height*2, startAngle, endAngle))
            pathPaint();        
        pathOpen = false;
    }

    /**
     * Draw a arc bounded by radius r centered at the point (x,y), between
     * the angles startAngle and endAngle using the current line and fill colors.
     * <p>Calling <code>drawCircleArc(0F, 0F, r, 0F, 360F)</code>
     * is equivalent to calling <code>drawCircle(0F, 0F, r)</code>.
     *
     * @param x x position of center of circle
     * @param y y position of center of circle
     * @param radius radius of circle
     * @param startAngle the start angle
     * @param endAngle the end angle
     */
    public void drawCircleArc(float x, float y, float radius, float startAngle, float endAngle) {
        drawEllipseArc(x-radius,y-radius,x+radius,y+radius,startAngle,endAngle);
    }

    /**
     * Treat the specified rectangle as a clipping path for all subsequent
     * draws.
     *
     * @param x1 left edge of rectangle
     * @param y1 top edge of rectangle
     * @param x2 right edge of rectangle
     * @param y2 bottom edge of rectangle
     */
    public void clipRectangle(float x1, float y1, float x2, float y2) {
        if (style==null)
            setStyle(new PDFStyle(pageStyle));
        if (addRectanglePath(x1,y1,x2,y2))
            pathClip();
        pathOpen = false;
    }

    /**
     * Treat the specified rounded rectangle as a clipping path for all subsequent
     * draws.
     *
     * @param x1 left edge of rectangle
     * @param y1 top edge of rectangle
     * @param x2 right edge of rectangle
     * @param y2 bottom edge of rectangle
     * @param radius the radius of the corners, or zero.
     * @see #clipRectangle
     */
    public void clipRoundedRectangle(float x1,float y1,float x2,float y2,float radius) {
        if (style==null)
            setStyle(new PDFStyle(pageStyle));
        if (addRoundedRectanglePath(x1,y1,x2,y2,radius))
            pathClip();
        pathOpen = false;
    }
    
    /**
     * Treat the specified polygon as a clipping path for all subsequent
     * draws.
     *
     * @param x the X coords
     * @param y the Y coords
     * @see #drawPolygon
     */
    public void clipPolygon(float[] x, float[] y) {
        if (style==null)
            setStyle(new PDFStyle(pageStyle));
        if (addPolygonPath(x, y))
            pathClip();
        pathOpen = false;
    }
    
    /**
     * Treat the specified ellipse as a clipping path for all subsequent
     * draws.
     *
     * @param x1 x position of left side of ellipse
     * @param y1 y position of top of ellipse
     * @param x2 x position of right side of ellipse
     * @param y2 y position of bottom of ellipse
     * @see #drawEllipse
     */
    public void clipEllipse(float x1, float y1, float x2, float y2) {
        if (style==null)
            setStyle(new PDFStyle(pageStyle));
        if (x1>x2) { float t=x1; x1=x2; x2=t; }
        if (y1>y2) { float t=y1; y1=y2; y2=t; }
        float width = (x2-x1)/2;
        float height = (y2-y1)/2;
        pathMove(x1+width, y1+height+height);
        pathArc(width*2, height*2, 0,360);
        pathClip();        
    }

    /**
     * Treat the specified circle as a clipping path for all subsequent
     * draws.
     *
     * @param x x position of center of circle
     * @param y y position of center of circle
     * @param r radius of circle
     * @see #drawCircle
     */
    public void clipCircle(float x, float y, float r) {
        clipEllipse(x-r,y-r,x+r,y+r);
    }

    /**
     * Shift the current drawing point to the specified coordinates (so 
     * pathMove (5,6) followed by pathLine (10,20) draws a line from
     * (5,6) to (10,20). This is a low-level path method (calling it
     * without a corresponding pathPaint or pathCancel will raise an IllegalStateException)
     *
     * @param x x position to move to
     * @param y y position to move to
     */
    public void pathMove(float x, float y) {
        if (!pathOpen)
            applyStyle();
        if (pathOpen && x==pathX && y==pathY)
            return;
        pathOpen = true;
        writeFloat(x);
        writeSpace();
        writeFloat(y);
        writeString(strings[16]);
        pathX=x;
        pathY=y;
    }

    /**
     * Draw a line from the current point to the specified coordinates. If the coordinates
     * match the start of the line, return <code>false</code> without changing the path.
     * @param x x position to draw to
     * @param y y position to draw to
     * @return true if the current path was changed
     * @throws IllegalStateException if a path hasn't been started
     */
    public boolean pathLine(float x, float y) {
        if (!pathOpen)
            throw new IllegalStateException(strings[29]);
        if (x==pathX && y==pathY)
            return false;
        writeFloat(x);
        writeSpace();
        writeFloat(y);
        writeString(strings[30]);
        pathX=x;
        pathY=y;
        return true;
    }
    
    /**
     * Draw a Bezier curve from the current point to <code>(x,y)</code>
     * using <code>(x1,y1)</code> and <code>(x2,y2)</code> as control points.
     * @param x1 first x control point
     * @param y1 first y control point
     * @param x2 second x control point
     * @param y2 second y control point
     * @param x the x point to draw to
     * @param y the y point to draw to
     * @return <code>true</code> if the path has changed
     * @throws IllegalStateException if a path hasn't been started
     */
    public boolean pathBezier(float x1, float y1, float x2, float y2, float x, float y) {
        if (!pathOpen)
            throw new IllegalStateException(strings[24]);
        writeFloat(x1); writeSpace();
        writeFloat(y1); writeSpace();
        writeFloat(x2); writeSpace();
        writeFloat(y2); writeSpace();
        writeFloat(x); writeSpace();
        writeFloat(y); 
        writeString(strings[25]);
        pathX=x;
        pathY=y;
        return true;
    }

    /* Polygon implementation */
    private boolean addPolygonPath(float[] x, float[] y) {
        boolean changed = false;
        int l = x.length<y.length ? x.length : y.length;
        if (l>0) {
            pathMove(x[0],y[0]);
            for (int i = 1; i < l; i++) {
                if (pathLine(x[i],y[i]))
                    changed = true;
            }
        }
        return changed;
    }

    /* Rectangle implementation */
    boolean addRectanglePath(float x1, float y1, float x2, float y2) {
        if (x1==x2 && y1==y2) return false;
        if (!pathOpen)
            applyStyle();
        pathOpen = true;
        writeFloat(x1); writeSpace();
        writeFloat(y1); writeSpace();
        writeFloat(x2-x1); writeSpace();
        writeFloat(y2-y1); 
        writeString(strings[74]);
        pathX=x1;
        pathY=y1;
        return true;
    }

    /* Rounded-rectangle implementation */
    private boolean addRoundedRectanglePath(float x1, float y1, float x2, float y2, float radius) {
        if (radius==0)
            return addRectanglePath(x1,y1,x2,y2);

        if (x1==x2 && y1==y2) return false;
        if (x1>x2) { float t=x1; x1=x2; x2=t; }
        if (y1>y2) { float t=y1; y1=y2; y2=t; }
        pathMove(x1+radius,y1);
        pathArc(radius*2, radius*2, 180,270);
        pathLine(x1,y2-radius);
        pathArc(radius*2, radius*2, 270,0);
        pathLine(x2-radius,y2);
        pathArc(radius*2, radius*2, 0,90);
        pathLine(x2,y1+radius);
        pathArc(radius*2, radius*2, 90,180);
        pathClose();
        return true;
    }    

    // Approximate an arc with one Bezier curve per quarter turn (or less)
    public boolean pathArc(float width, float height, float startAngle, float endAngle) {
        if (!pathOpen)
            throw new IllegalStateException(strings[75]);
        if (startAngle == endAngle)
            return false;
        while (startAngle>endAngle) startAngle -= 360F;
        width /= 2;
        height /= 2;
        while (startAngle < endAngle) {
            float e = (float)Math.min(startAngle+90, endAngle);
            double theta1 = startAngle * Math.PI / 180;
            double theta2 = e * Math.PI / 180;
            
            float b = (float)(4.0/3*(1-Math.cos((theta2-theta1)/2))/Math.sin((theta2-theta1)/2));

            float sx = pathX - width * (float)Math.sin(theta1);
            float sy = pathY - height * (float)Math.cos(theta1);

            pathBezier((float)(sx + width * (Math.sin(theta1) + b * Math.cos(theta1))),
                       (float)(sy + height * (Math.cos(theta1) - b * Math.sin(theta1))),
                       (float)(sx + width * (Math.sin(theta2) - b * Math.cos(theta2))),
                       (float)(sy + height * (Math.cos(theta2) + b * Math.sin(theta2))),
                       (float)(sx + width * Math.sin(theta2)),
                       (float)(sy + height * Math.cos(theta2)));
            startAngle = e;
        }
        return true;
    }

    /**
     * Close the current path.
     * @throws IllegalStateException if a path hasn't been started
     */
    public void pathClose() {
        if (!pathOpen)
            throw new IllegalStateException(strings[32]);
        writeString(strings[31]);
    }

    /**
     * Cancel the current path, so that no changes are made to the
     * canvas. This is generally harmless - if there is no current
     * path then the call is ignored.
     */
    public void pathCancel() {
        if (pathOpen) {
            pathOpen = false;
            writeString(strings[15]);
        }
    }
    
    /**
     * Draw the current path onto the canvas using a combination of line
     * width, line color and fill color as set in the PDFStyle.
     * If neither line color nor fill color have been set, an IllegalStateException
     * is raised.
     */
    public void pathPaint() {
	if (!pathOpen)
	    throw new IllegalStateException(strings[14]);
        if (style.getFillColor()!=null && style.getLineColor()!=null)
            writeString(""+pageStyle.getPaintMethod()+"\n");
        else if (style.getFillColor()!=null)
            writeString(""+pageStyle.getPaintMethod()+"\n");
        else if (style.getLineColor()!=null)
            writeString(""+pageStyle.getPaintMethod()+"\n");
	else
	    throw new IllegalStateException(strings[13]);
        getOutputProfile().addFeature(OutputProfile.Feature.StreamContainsPathOperators);
        pathOpen = false;
    }

    /**
     * Draw the current path onto the canvas using a combination of line
     * width, line color and fill color as set in the PDFStyle, and use the
     * path as a clip for all subsequent draw commands.
     */
    public void pathClipAndPaint() {
        if (!pathOpen)
            throw new IllegalStateException(strings[89]);
        writeString(""+pageStyle.getPaintMethod()+" ");
        pathPaint();
    }

    /**
     * Use the current path and a clip for subsequent draw commands. The path
     * is then "canceled", as if pathCancel had been called.
     */
    public void pathClip() {
        if (!pathOpen)
            throw new IllegalStateException(strings[28]);
        writeString(""+pageStyle.getPaintMethod()+" ");
        pathCancel();
    }
    
    private final class SavedState {
        public final PDFStyle style, pageStyle;
        public SavedState(PDFStyle style, PDFStyle pageStyle) {
            this.style = style==null ? null : (PDFStyle)style.clone();
            this.pageStyle = (PDFStyle)pageStyle.clone();
        }
    }
    
    /**
     * Save the state of the canvas - that is the current style,
     * including line width, fill colour, current text font, clip and so on.
     * To restore the current state, call restore().
     * @throws IllegalStateException if a path is already open, or more
     *         than 25 save() calls are made without a corresponding restore.
     * @see #restore
     */
    public void save() {
        if (stateStack.size()>= 25)
            throw new IllegalStateException(strings[36]);
	if (pathOpen)
	    throw new IllegalStateException(strings[37]);
        SavedState savedstate = new SavedState(style, pageStyle);
        stateStack.push(savedstate);
        writeString(strings[35]);
    }

    /**
     * Restore the state of the canvas - that is, reinstate the
     * most recent style successfully saved with save(). If there's
     * no state to restore (ie save() hasn't been called) an
     * IllegalStateException is raised
     * @see #save
     */
    public void restore() {
        if (stateStack.size()==0)
            throw new IllegalStateException(strings[33]);
        SavedState savedstate = (SavedState)stateStack.pop();
        style = savedstate.style;
        pageStyle = savedstate.pageStyle;
        writeString(strings[34]);
    }

    /**
     * Rotate the canvas around the specified centre point. If only a few operations need to
     * be rotated (for instance drawing the text of a sign) it's generally worth calling
     * save() before the rotate(), to restore the "natural" canvas once the drawing is
     * done.
     *
     * @param x the x centre point
     * @param y the y centre point
     * @param angle the angle to rotate, in degrees clockwise
     * @see #scale
     * @see #save
     */
    public void rotate(float x, float y, double angle) {
        if (angle==0.0) return;
        angle *= 0.0174532925199432957692369076848861;
        transform(Math.cos(angle),-Math.sin(angle), Math.sin(angle),Math.cos(angle), x - x*Math.cos(angle) - y*Math.sin(angle), y - x * -Math.sin(angle) - y*Math.cos(angle));
    }

    // Scale the canvas
    void scale(float xa, float ya) {
        if (xa==1 && ya==1) return;
        transform(xa,0,0,ya, 0,0);
    }

    private void transform(double a, double b, double c, double d, double e, double f) {
        if (a*d == b*c || a+b+c+d+e+f != a+b+c+d+e+f)
          throw new IllegalStateException(strings[26]);
        writeFloat((float)a);
        writeSpace();
        writeFloat((float)b);
        writeSpace();
        writeFloat((float)c);
        writeSpace();
        writeFloat((float)d);
        writeSpace();
        writeFloat((float)e);
        writeSpace();
        writeFloat((float)f);
        writeString(strings[27]);
    }
    
    /**
     * Draw an image onto the canvas at the specified location.
     * When the image is drawn, the entirety of its "unit square" (a square one
     * unit by one unit in size) will be composited into the area described
     * by <code>(x1,y1,x2,y2)</code>.
     *
     * @param image the PDFImage
     * @param x1 the left edge of the image
     * @param y1 the top edge of the image
     * @param x2 the right edge of the image
     * @param y2 the bottom edge of the image
     */
    public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
      drawContent(image, x1, y1, x2, y2);
    }
    
    /**
     * Draw another form onto the canvas at the specified location.
     * When the form is drawn, the entirety of its <code>BBox</code>
     * will be mapped onto the area described
     * by <code>(x1,y1,x2,y2)</code>.
     *
     * @param form the form to draw onto the canvas
     * @param x1 the left edge of the canvas
     * @param y1 the bottom edge of the canvas
     * @param x2 the right edge of the canvas
     * @param y2 the top edge of the canvas
     */
    public void drawCanvas(PDFCanvas form, float x1, float y1, float x2, float y2) {
        if (form==this)
            throw new IllegalArgumentException(strings[22]); // can't recursively draw a form onto itself
        if (!(form.getDictionary().containsKey(strings[9]) && form.getDictionary().getName(strings[9]).equals(strings[11])))
            throw new IllegalArgumentException(strings[23]);
        drawContent(form, x1, y1, x2, y2);
    }

    /*
     * Internal implementation for both PDFCanvas and PDFImage
     */
    void drawContent(PDFStream form, float x1, float y1, float x2, float y2) {
        if (x1 > x2) { float t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { float t = y1; y1 = y2; y2 = t; }

	if (form.getDictionary().containsKey(strings[48]) &&
	    form.getDictionary().get(strings[48]).equals(strings[47]) &&
	    x1 == 0 && y1 == 0 && x2== getWidth() && y2 == getHeight())
	  getOutputProfile().addFeature(OutputProfile.Feature.FullPageImage);

        if (form.getDictionary().containsKey(strings[48])) {
            PDFName n = form.getDictionary().getName(strings[48]);
	    if (n.equals(strings[49]))
	        getOutputProfile().addFeature(OutputProfile.Feature.FilterJPX);
	    else if (n.equals(strings[47]))
	        getOutputProfile().addFeature(OutputProfile.Feature.FilterDCT);
	    else if (n.equals(strings[45]))
	        getOutputProfile().addFeature(OutputProfile.Feature.FilterLZW);
	    else if (n.equals(strings[54]))
	        getOutputProfile().addFeature(OutputProfile.Feature.FilterFlate);
	    else if (n.equals(strings[52]))
	        getOutputProfile().addFeature(OutputProfile.Feature.FilterJBIG2);
	    else if (n.equals(strings[55]))
	        getOutputProfile().addFeature(OutputProfile.Feature.FilterCCITT);
	    else if (n.equals(strings[56]))
	        getOutputProfile().addFeature(OutputProfile.Feature.FilterRLE);
	}
	if (form.getDictionary().containsKey(strings[51])) {
	  int depth = form.getDictionary().getNumber(strings[51]).intValue();
	  if (depth == 1)
	    getOutputProfile().addFeature(OutputProfile.Feature.ImageDepth1);
	  else if (depth == 2)
	    getOutputProfile().addFeature(OutputProfile.Feature.ImageDepth2);
	  else if (depth == 4)
	    getOutputProfile().addFeature(OutputProfile.Feature.ImageDepth4);
	  else if (depth == 8)
	    getOutputProfile().addFeature(OutputProfile.Feature.ImageDepth8);
	  else if (depth == 16)
	    getOutputProfile().addFeature(OutputProfile.Feature.ImageDepth16);
	}
        if (form.getDictionary().containsKey(strings[58]))
	  getOutputProfile().addFeature(OutputProfile.Feature.OptionalContent);

	float wantx = 1, wanty = 1, imagex = x2 - x1, imagey = y2 - y1;
        PDFArray bbox = form.getDictionary().getArray(strings[12]);
        if (bbox!=null) {
            float bx1 = bbox.getNumber(0).floatValue();
            float by1 = bbox.getNumber(1).floatValue();
            float bx2 = bbox.getNumber(2).floatValue();
            float by2 = bbox.getNumber(3).floatValue();
	    bx2 -= bx1;
	    by2 -= by1;
            PDFArray m = form.getDictionary().getArray(strings[57]);
            if (m==null) {
		wantx = bx2;
		wanty = by2;
	    } else {
		//	 0   1   0   0
		//	 2   3   0   0
		//	 4   5   1   0
	       wantx = (bx2 * m.getNumber(0).floatValue()) + (by2 * m.getNumber(2).floatValue());
	       wanty = (bx2 * m.getNumber(1).floatValue()) + (by2 * m.getNumber(3).floatValue());
	       if (wanty < 0) wanty = -wanty;
	       if (wantx < 0) wantx = -wantx;
	    }
            if (m!=null) {
                x1 -= (bx1*m.getNumber(0).floatValue())+(by1*m.getNumber(2).floatValue())+m.getNumber(4).floatValue();
                y1 -= (bx1*m.getNumber(1).floatValue())+(by1*m.getNumber(3).floatValue())+m.getNumber(5).floatValue();
	    }
	}

        save();
        if (form instanceof PDFCanvas)
	  writeString(strings[50]);
        transform(imagex/wantx, 0, 0, imagey/wanty, x1, y1);

	String gstate = form instanceof PDFImage ? ((PDFImage)form).getGraphicsStateName() : null;
	if (gstate != null)
	  writeString(gstate + strings[53]);

	writeObject(form);
        writeString(strings[46]);
        restore();
    }

    /**
     * Draw a barcode onto the canvas within the specified rectangle.
     *
     * @param b the BarCode
     * @param x the left edge of where to draw the barcode
     * @param y the bottom edge of where to draw the barcode
     * @param x2 the right edge of where to draw the barcode
     * @param y2 the top edge of where to draw the barcode
     * @throws IllegalArgumentException if the barcode is malformed
     */
    public void drawBarCode(AbstractBarCode b, float x, float y, float x2, float y2) throws IllegalArgumentException {
        if (pathOpen)
	    throw new IllegalStateException(strings[2]);
	if (x2 < x)
	  { float t = x; x = x2; x2 = t; }
	if (y2 < y)
	  { float t = y; y = y2; y2 = t; }
	b.setWidth(x2 - x);
	b.setHeight(y2 - y);
        b.drawBars(this,x,y + (y2 - y) / 2);
    }

    /**
     * <p>Draw the contents of a {@link LayoutBox} onto the PDFCanvas
     * at the point specified. This can be used directly to implement
     * custom layout schemes.</p>
     * <p>Font and color changes are carried out when drawing the box,
     * and underlines and strikethroughs are drawn if necessary.</p>
     * @param box the LayoutBox to draw.
     * @param x the left edge to draw the {@link LayoutBox}, in canvas coordinates.
     * @param y the top edge to draw the {@link LayoutBox}, in canvas coordinates.
     * @throws IllegalStateException if a path is currently being defined
     */
    public void drawLayoutBox(LayoutBox box, float x, float y) {
        if (box.isEmpty())
            return;
        if (!box.isFlushed())
            box.flush();
        if (pathOpen)
            throw new IllegalStateException(strings[60]);

        float tr = 0, tw = 0, cx = Float.NaN, cy = Float.NaN;
        PDFStyle oldstyle = style;
        setStyle(box.getStyle());

        LayoutBox.Box[] boxes = box.getBoxes();
	if (boxes.length == 0) return;
        float[] ul = null, ss = null;
        List imageboxes = new ArrayList();
        String liners = "";
        PDFStyle cstyle = null;
        getOutputProfile().addFeature(OutputProfile.Feature.StreamContainsText);
	writeString(strings[72]);
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] instanceof LayoutBox.Text) {
                LayoutBox.Text txt = (LayoutBox.Text)boxes[i];
                float ctr = tr, ctw = tw;
                tr = txt.getRise();
                tw = txt.getWordSpacing();
                if (ctr != tr) {
                    writeFloat(tr);
                    writeString(strings[59]);
                }
                if (ctw != tw) {
                    writeFloat(tw);
                    writeString(strings[67]);
                }
                float nx = x + txt.getLeft();
                float ny = y + txt.getAdjust();
                if (Float.isNaN(cx)) {
                    writeString(strings[73]);
                    writeFloat(nx); writeSpace();
                    writeFloat(ny);
                    writeString(strings[63]);
   		} else {
                    writeFloat(nx-cx); writeSpace();
                    writeFloat(ny-cy);
                    writeString(strings[66]);
		}
                cx = nx;
                cy = ny;

		boolean intext = false;
		Locale outer = getDocument()==null ? null : getDocument().getLocale();
                for (txt.resetRun(); txt.nextRun(); ) {
		    writeString("\n");
		    Locale inner = outer==null ? null : txt.getLocale();
		    if (inner != outer && inner != null && !inner.getLanguage().equals(outer.getLanguage())) {
			if (intext) {
			    writeString(strings[69]);
			}
			intext = true;
			writeString(strings[64] + inner.getLanguage() + strings[68]);
			outer = inner;
		    }
		    PDFStyle textstyle = txt.getRunStyle();
		    if (textstyle != cstyle) {
			setStyle(textstyle);
			applyStyle();
                        cstyle = textstyle;
		    }
                    txt.writeRun(getOutputStream());
                }
		if (intext)
		    writeString(strings[65]);
		writeString("\n");
                if (style.isTextUnderline()) {
                    float ty = txt.getAdjust() + y;
		    float tx = boxes[i].getLeft() + x;
		    ty += style.getFontSize() * (style.getFont().getUnderlinePosition() - style.getFont().getUnderlineThickness()/2);
		    float tdw = boxes[i].getWidth();
		    float tth = style.getFontSize() * style.getFont().getUnderlineThickness();
		    if (ul == null || Math.abs(ty-ul[1]) > .001 || Math.abs((ul[0]+ul[2])-tx) > .001 || Math.abs(ul[3]-tth) > .001) {
			if (ul != null) {
			    liners += new PDFNumber(ul[0]) + " " + new PDFNumber(ul[1]) + " " + new PDFNumber(ul[2]) + " " + new PDFNumber(ul[3]) + strings[62];
			} else {
			    ul = new float[4];
			}
			ul[0] = tx;
			ul[1] = ty;
			ul[2] = tdw;
			ul[3] = tth;
		    } else {
			ul[2]+= tdw;
		    }
		}
                if (style.isTextStrikeOut()) {
                    float ty = txt.getAdjust() + y;
		    float tx = boxes[i].getLeft() + x;
		    ty += style.getFontSize() * (style.getFont().getStrikeoutPosition() - style.getFont().getUnderlineThickness()/2);
		    float tdw = boxes[i].getWidth();
		    float tth = style.getFontSize() * style.getFont().getUnderlineThickness();
		    if (ss == null || Math.abs(ty-ss[1]) > .001 || Math.abs((ss[0]+ss[2])-tx) > .001 || Math.abs(ss[3]-tth) > .001) {
			if (ss != null) {
			    liners += new PDFNumber(ss[0]) + " " + new PDFNumber(ss[1]) + " " + new PDFNumber(ss[2]) + " " + new PDFNumber(ss[3]) + strings[62];
			} else {
			    ss = new float[4];
			}
			ss[0] = tx;
			ss[1] = ty;
			ss[2] = tdw;
			ss[3] = tth;
			continue;
		    }
		    ss[2]+= tdw;
		}
	    } else {
                imageboxes.add(boxes[i]);
            }
        }
        if (tr != 0)
            writeString(strings[61]);
        if (tw != 0)
            writeString(strings[71]);
        writeString(strings[70]);
	if (ul != null) {
	    liners += new PDFNumber(ul[0]) + " " + new PDFNumber(ul[1]) + " " + new PDFNumber(ul[2]) + " " + new PDFNumber(ul[3]) + strings[62];
	}
	if (ss != null) {
	    liners += new PDFNumber(ss[0]) + " " + new PDFNumber(ss[1]) + " " + new PDFNumber(ss[2]) + " " + new PDFNumber(ss[3]) + strings[62];
	}
	writeString(liners);
        for (int i = 0; i < imageboxes.size(); i++) {
            LayoutBox.Box ibox = (LayoutBox.Box)imageboxes.get(i);
            PDFImage image = ibox.getImage();
            if (image!=null) {
                drawImage(image, x+ibox.getLeft(), y+ibox.getBottom(), x+ibox.getRight(), y+ibox.getTop());
            }
        }
        style = oldstyle;
    }

    /**
     * Set or clear the "watermark" and "background" flags of the canvas.
     * @param watermark <code>true</code> if the current content should be flagged as "watermark"
     * @param background <code>true</code> if the current content should be flagged as "background"
     */
    public void setWatermarkOrBackground(boolean watermark, boolean background) {
      getDictionary().put(strings[58], new PDFNumber((watermark ? 1 : 0) + (background ? 2 : 0)));
    }

 
  private static final char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) chars[0] ^= 0x28;
    return chars;
  }

  private static final String decodeString(char[] input) {
    char[] data = input;
    char[] xor = data;
    for (int i = 0, len = data.length; i < len; i++)
      xor[i] ^= (i % 5 == 0 ? 0x28 : (i % 5 == 1 ? 0x66 : (i % 5 == 2 ? 0x1F : (i % 5 == 3 ? 0x36 : 0x28))));
    return new String(xor).intern();
  }

  private static String[] strings = {
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) };
}
