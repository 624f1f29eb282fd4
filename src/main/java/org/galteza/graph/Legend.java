package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

import org.galteza.graph.formatter.DiscreteFormatter;
import org.galteza.graph.formatter.Formatter;
import org.galteza.graph.formatter.NullFormatter;

class Legend {

    private static String[] labels = {
	decodeString(encodeChars("")),
	decodeString(encodeChars("")),
	decodeString(encodeChars("")),
	decodeString(encodeChars(""))
    };

    private List keys;
    private List paints;
    private List freePaints;
    private BitSet usedKeys;

    public Legend() {
	keys=new ArrayList(); 
	paints=new ArrayList();
	freePaints=new LinkedList();
	usedKeys=new BitSet();
    }

    public void setDefaultColors(Paint p[]) {
	defaultColors=p;
    }

    private void resetPaints() {
	freePaints.clear();
	for(int i=0;i<defaultColors.length;i++) {
	    freePaints.add(defaultColors[i]);
	}
    }

    public int find(String a) {
	if (a==null) { a=labels[3]; }
	for(int i=0;i<keys.size();i++) {
	    if (a.equals((String)keys.get(i))) {
		return i;
	    }
	}
	return setKey(a,nextPaint());
    }

    public int setKey(String a, Paint p) {
	if (a==null) { a=labels[3]; }
	for(int i=0;i<keys.size();i++) {
	    if (a.equals(keys.get(i))) {
		paints.set(i,p);
		return i;
	    }
	}
	keys.add(a);
	paints.add(p);
	return(keys.size()-1);
    }

    public void needKey(int i) {
	usedKeys.set(i);
    }

    public Paint getColor(int i) {
	return (Paint)paints.get(i);
    }

    public String getKey(int i) {
	return (String)keys.get(i);
    }

    public void setKey(int i, String s) {
	if (s==null) { s=labels[3]; }
	keys.set(i,s);
    }

    public Formatter getFormatter() {
	if (keys.size() == 0) { return new NullFormatter(); }
	return new DiscreteFormatter(keys);
    }

    private Paint nextPaint() {
	if (freePaints.size()==0) {
	    resetPaints();
	}
	return (Paint) freePaints.remove(0);
    }

    public CompositeElement toCanvasHoriz(Style style, int markers, Style swatchStyle, double cowide, double cohigh, Graph graph) {

	if (swatchStyle != null) { swatchStyle.getGridBits().setAll(); }

	CompositeElement canvas = new CompositeElement();

	double fontSize = style.getFontSize();
	double swatchSize = fontSize * 2; 

	/*
	 * this is for laying out the swatches horizontally. Scan through the legend, and find the 
	 * widest legend entry. Set the hor width to the width of the widest entry plus one and a
	 * half swatches.
	 */

	double legendWidest = 0; 

	for(int i=0;i<keys.size();i++) {
	    if (getKey(i).trim().length()>0) {
		legendWidest= Math.max(new Label(" " + getKey(i),new Point(0,0),style).getBoundingBox().getWidth(),legendWidest);
	    }
	}

	double hor = legendWidest + swatchSize * 1.5; 
	double x = -hor;
	double y = 0; 

	/*
	 * place a swatch and a label for each used key
	 */
	for(int i=0;i<keys.size();i++) {
	    if (usedKeys.get(i) && getKey(i).trim().length()>0) {
    	    	x+= hor;

		/*
		 * if the entry would extend past the available width, then
		 * start a new line. 
		 */

		if (x + hor > cowide) { 
		        x=0;
			y-= fontSize * 1.4;
	        }

		/*
		 * put a swatch, and then a label for it, in their respective locations
		 */

	    	drawSwatch(getColor(i),x,y,swatchSize,fontSize,markers,graph,getKey(i),swatchStyle,canvas); 
		canvas.add(new Label(" " + getKey(i), new Point(x + swatchSize, y - fontSize / 2), style));
	    }
        }

	/*
	 * frame the legend with a box in the swatch style
	 */

	BoundingBox b = canvas.getBoundingBox();
	if (b!=null && swatchStyle!=null) {
		double ba = fontSize;
                canvas.add(new Polygon(
			labels[2],
			new Point(b.getMaxX() + ba, b.getMinY() - ba,-1),
			new Point(b.getMinX() - ba, b.getMinY() - ba,-1),
			new Point(b.getMinX() - ba, b.getMaxY() + ba,-1),
			new Point(b.getMaxX() + ba, b.getMaxY() + ba,-1),
			swatchStyle));
	}
	return canvas;
    }

    public CompositeElement toCanvasVert(Style style, int markers, Style swatchStyle, double cowide, double cohigh, Graph graph) {

	if (swatchStyle != null) { swatchStyle.getGridBits().setAll(); }

	CompositeElement canvas = new CompositeElement();

	/*
	 * this is for laying out the swatches vertically
	 */

	double fontSize = style.getFontSize();
	double swatchSize = fontSize * 2; 

	double x = swatchSize / 2;
	double y = swatchSize / 2;


	for (int i = 0; i < keys.size() ; i++) {
	    if (usedKeys.get(i) && getKey(i).trim().length()>0) {
		drawSwatch(getColor(i),x,y,swatchSize,fontSize,markers,graph,getKey(i),swatchStyle,canvas);
		Label label = new Label(" " + getKey(i), new Point(x + swatchSize * 1.2, y - fontSize / 2), style);
	        canvas.add(label);
	        y -= fontSize * 1.3;
	    }
        }

	/*
	 * frame the legend with a box in the swatch style
	 */

	BoundingBox b = canvas.getBoundingBox();
	if (b!=null && swatchStyle!=null) {
		double ba=fontSize;
                canvas.add(new Polygon(labels[2],new Point(b.getMaxX()+ba,b.getMinY()-ba,-1),new Point(b.getMinX()-ba,b.getMinY()-ba,-1),new Point(b.getMinX()-ba,b.getMaxY()+ba,-1),new Point(b.getMaxX()+ba,b.getMaxY()+ba,-1),swatchStyle));
	}
	return canvas;
    }

    /*
     * draws the swatch for one legend key; line graphs also get a line and a marker
     */

    void drawSwatch(Paint p, double sx, double sy, double x, double y, int markers, Graph graph, String key, Style swatchStyle, CompositeElement canvas) {

	Style style= new Style(p);
	style.setAlign(256); 
	style.setGraph(graph);
	style.getGridBits().setAll();

	if ((markers&1)!=0 && graph instanceof LineGraph) {
	     canvas.add(new Polygon(labels[0]+key,new Point(sx,sy),new Point(sx+x,sy),new Point(sx+x,sy-y),new Point(sx,sy-y),swatchStyle));
		double lw;
		int c = ((LineGraph)graph).getCurveMarker(key);
		if ((c&0x100)==0) {
			lw = ((LineGraph)graph).lineThickness;
	    		style.setLineThickness(lw);
		     	canvas.add(new Polygon(labels[1]+key,new Point(sx,sy-y/2),new Point(sx + x, sy-y/2),style));
		} else { 
			c&=(~0x100);
		}
		if ((c&0x200)!=0) { style.setBorderColor(null); } 
	    	style.setLineThickness(graph.getDefaultLineThickness());
		double masize = Math.min(x,y)/4.5;
		((LineGraph)graph).drawMarker(c&(~0x280),sx+x/2,sy-y/2,1,masize,masize,1,style,canvas);
	} else {
     		canvas.add(new Polygon(labels[0] + key,new Point(sx,sy),new Point(sx + x, sy),new Point(sx+x,sy-y),new Point(sx,sy - y),style));
	} 
	
    }

    /* 
     * Restore the string table in two stages: flip the first character of a
     * string shorter than two characters, then XOR each character with a
     * repeating five-value key.
     */

    private static char[] encodeChars(String a) {
	char[] b=a.toCharArray();
	if (b.length==1) { b[0]=(char)(b[0]^90); }
	return b;
    }

    private static String decodeString(char[] c) {
	char[] f=c;
	for(int i=0;i<c.length;i++) {
 	    f[i]=(char)(c[i]^((i%5)==4? 90:(i%5)==3? 12 : 
	    	(i%5)==2? 86 : (i%5)==1? 54 : 122));
	}
	return new String(f).intern();
    }


    /*
     * the default colours to be used for plotting if nothing else is specified.
     */

    private Paint defaultColors[]= new Paint[] {  
	new Color(128,128,255),
	new Color(192,128,200),
	new Color(255,128,255),
	new Color(255,128,192),
	new Color(255,128,128),
	new Color(255,192,128),
	new Color(255,255,128),
	new Color(192,255,128),
	new Color(128,255,128),
	new Color(128,255,192),
	new Color(128,255,255),
	new Color(128,192,255)
    };

}
