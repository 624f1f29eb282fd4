/*
 * Holds a piece of text at a point with its own copy of a style, and measures it through one
 * static output shared by every label. Because of that, setOutput must be called before
 * getBoundingBox is first used. Transforming a label moves its position and clears the cached
 * plane and box. When start and end points were given, it also sets the rotation. Painting flips
 * text whose rotation would leave it upside down.
 */
package org.galteza.graph;

import org.galteza.graph.output.Output;

class Label extends GraphElement {

    private static String[] labels = {
	decodeString(encodeChars("")),
	decodeString(encodeChars(""))
    };

    /**
     * Shared by every label; getBoundingBox dereferences it, so it must be set before any label is
     * measured.
     */
    private static org.galteza.graph.output.Output output;
    public static void setOutput(org.galteza.graph.output.Output output) {
	Label.output = output;
    }

    protected Point position;
    private Point start, end;
    protected String text;
    /**
     * Absolute-coordinate box cached by getBoundingBox; null means it must be recomputed, so
     * anything that moves position resets it.
     */
    protected BoundingBox box;
    private Plane planeCache = null;

    public Label(String text, Point position, Style style) { 
	this.box = null;
	this.text = text;
	this.position = position;
	this.end = this.start = null;
	this.style = style==null ? null : (Style)style.clone();
    }

    /**
     * The start and end points set the text rotation when the label is transformed.
     */
    public Label(String text, Point position, Style style, Point start, Point end) { 
	this.box = null;
	this.text = text;
	this.position = position;
    	this.style = style==null ? null : (Style)style.clone();
	this.start = start;
	this.end = end;
    }

    public Object clone() {
	return new Label(text,position,style,start,end);
    }

    public boolean isNull() {
	return text.equals("");
    }

    public BoundingBox getBoundingBox() {
	if (box == null) {
	    // The output's text box is relative to the text origin and is then shifted by position: a
	    // minX of -2 at x 10 gives a box starting at 8.
	    box = output.getTextBox(text, style);
	    box = new BoundingBox(
	    	    new Point(position.x() + box.getMinX(), position.y() + box.getMinY()),
	    	    new Point(position.x() + box.getMaxX(), position.y() + box.getMaxY()));
	}
	return box;
    }

    public Plane plane() { 
	if (planeCache == null) {
	    // Plane with normal (0,0,1) through the label's z: for z 5 this is (0,0,1,-5).
	    planeCache= new Plane(0,0,1,- position.z());
        } 
	return planeCache;
    }

    public void transform(Transform trans) {
    	position=trans.transform(position);
	if (start != null && end != null) {
		start = trans.transform(start);	
		end = trans.transform(end);
		// Rotation follows the transformed start-to-end direction, minus 180.
		style.setRotate(Pie.atan(end.x() - start.x(), start.y() - end.y()) - 180);
	}
	// Both caches depend on position, which has just changed.
	planeCache=null;
	box = null;
    }

    public boolean equals(Object o) { 
	if (o instanceof Label) {
	    Label z= (Label) o;
	    return position.equals(z.position) && text.equals(z.text); 
	}
	return false; 
    } 

    public String toString() {
	return labels[1] + text + labels[0] + position + "";
    }

    public GraphElement[] split(Plane p) {
	// Side 1 puts the label in slot 0 and side 2 in slot 1; any other side leaves both slots null.
	int side= p.side(position);
	GraphElement g[]= new GraphElement[2];
	g[0]= g[1]= null;
	if (side == 1) {
	    g[0]=this;
	} else if (side == 2) {
	    g[1]=this;
	}
	return g;
    }

    public void paint(Output output) {
	double rotate = style.getRotate();
	int align = style.getAlign();
	// Rotations from 89 up to 270 are turned by 180, and the alignment is mirrored unless bit 32
	// or bit 16 locks it. Example: align 9 at rotate 120 becomes align 6 at rotate -60.
	if (output.canRotate() && rotate>=89 && rotate<270) {
		rotate -= 180;
		if ((align&32)!=32) { if ((align&8)==8) { align = (align-8)+2; } else if ((align&2)==2) { align = (align-2)+8; } }
		if ((align&16)!=16) { if ((align&1)==1) { align = (align-1)+4; } else if ((align&4)==4) { align = (align-4)+1; } }
	}
	// Adjusted on a clone so the label's own style keeps its original rotation and alignment.
	Style style = (Style)this.style.clone();
	style.setAlign(align);
	style.setRotate(rotate);
    	output.text(text,position.x(), position.y(),style);
    }

    /**
     * Restore the string table in two stages: flip the first character of a
     * string shorter than two characters, then XOR each character with a
     * repeating five-value key.
     */

    private static char[] encodeChars(String a) {
        char[] b=a.toCharArray();
        if (b.length==1) { b[0]=(char)(b[0]^2); }
        return b;
    }

    private static String decodeString(char[] c) {
        char[] f=c;
        for(int i=0;i<c.length;i++) {
            f[i]=(char)(c[i]^((i%5)==4? 2:(i%5)==3? 113:
                (i%5)==2? 2:(i%5)==1? 49:103));
	}
        return new String(f).intern();
    }

}
