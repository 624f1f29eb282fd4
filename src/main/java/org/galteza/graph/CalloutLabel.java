package org.galteza.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.galteza.graph.output.Output;

class CalloutLabel extends Label {

    private static String[] labels = {
	decodeString(encodeChars("")),
	decodeString(encodeChars("")),
	decodeString(encodeChars(""))
    };

    private Point origin;
    private Vector2 offset;
    private Point anchor;
    private double leftExtent, rightExtent, upExtent, downExtent;
    private double width, height; 

    public CalloutLabel(String text, Point point, Point origin, Style style) {
	super(text,point,style);
	this.origin= origin;
	position = (Point)point.clone();
	anchor = (Point)point.clone();
    }

    private void measure() {
	BoundingBox b= getBoundingBox();
	leftExtent= position.x() - b.getMinX();
	rightExtent = b.getMaxX() - position.x();
	downExtent= position.y() - b.getMinY();
	upExtent = b.getMaxY() - position.y();
	height= b.getHeight();
        width= b.getWidth();
	offset= new Vector2(origin,anchor);
    }

    /*
     * Realigns runs of consecutive overlapping callout labels in the given collection.
     */

    static void alignGroups(Collection c) {

	List list = new ArrayList();
	CalloutLabel last = null; 
	Iterator i = c.iterator(); 

	/*
	 * Iterate through the callout labels; if they overlap with their predecessor, add
	 * to a list of elements that need to be realigned. When a group is complete, call 
	 * alignRun() on it and clear the list. 
	 */
	while(i.hasNext()) { 
	    CalloutLabel clabel=(CalloutLabel)i.next();
	    clabel.measure();
	    if (last!= null) { 
		if (clabel.overlaps(last)) {
		   if (list.size()==0) { list.add(last); } 
		   list.add(clabel);
		} else if (list.size()!=0) { 
		    alignRun((CalloutLabel[])list.toArray(new CalloutLabel[0]));
		    list.clear();
		}
	    }
	    last = clabel;
	}
	if (list.size()!=0) { 
	    alignRun((CalloutLabel[])list.toArray(new CalloutLabel[0]));
	    list.clear();
	} 
    }

    private static void alignRun(CalloutLabel[] list) {

	/*
	 * realigns a run of CalloutLabels that overlap one another.
	 */

	if (list.length==0) { return; }

        // calculate total height needed 

	double space = 0;
	for(int j=0;j<list.length;j++) {
		space += list[j].height;
	}

	// determine quadrant of first label; find index of first one whose quadrant differ

	int quad1 = list[0].quadrant();
	int quad2 = 0;
	int k = list.length;
	for(int i=0;i<list.length;i++) {
		quad2= list[i].quadrant();
		if (quad2 != quad1) {
		    k=i;
		    break;
		}
		quad1 = quad2;
	}

	int align = 0;
	double start = 0;
	double height = space/list.length;
	double tmin=Math.max(list[0].position.y(),list[k-1].position.y());
	double tmax=Math.min(list[0].position.y(),list[k-1].position.y());

	// depending on the quadrants, work out the position to start at and increment direction

        if (quad1 == 1) {
		start= tmax+(height*(k-1));
		height = -height;
		align = 12;
	}

	if (quad1 == 2) {
		start= tmin;
		height = -height;
		align = 9;
	}

	if (quad1 == 3) {
		start = tmin - height*(k-1);
		align = 3;
	} 

	if (quad1 == 4) {
		start= tmax;
		align= 6;
	}

	double angle1 = list[0].leaderAngle();
	double angle2 = list[list.length-1].leaderAngle();

	/*
	 * leader angles near 90 or 270 degrees
	 */
	if (angle1 > 80 && angle1 < 100 || angle2> 80 & angle2 < 100 || angle1 > 260 & angle1 < 280 || angle2 > 260 & angle2 < 280) {
	    align |= 16;
	}

	for (int i = 0; i < k; i++) {
		list[i].style.setAlign(align);
		list[i].position =
		    new Point(
			list[i].position.x(),
			start,
			list[i].position.z());
		list[i].box = null;
		start += height;
	}

	if (k<list.length) {

	   if (quad2==1 || quad2==3) { 
	        height = - height; 
		if (quad2==1) { align = 12; } 
		if (quad2==3) { align = 3; } 
	    } 
	    
	    for(int i=k;i<list.length;i++) {
		list[i].style.setAlign(align);
		list[i].position = new Point(list[i].position.x(),start,list[i].position.z());
		list[i].box = null;
	 	start += height;
	    }
	}
    }

    /*
     * return the angle of the leader line from the label to its origin.
     */

    private double leaderAngle() {
	return Pie.atan(origin.y()-position.y(),origin.x()-position.x());
    }

    /*
     * return the quadrant the label is located compared to its origin
     */
	
    private int quadrant() {

	int quadrant= 0;
	if (origin.x() < position.x()) {
            if (origin.y() < position.y()) { quadrant = 1; } else { quadrant = 2; }
	} else {
            if (origin.y() < position.y()) { quadrant = 4; } else { quadrant = 3; }
	}
	return quadrant;
    }

    protected void added(CompositeElement parent) {
	super.added(parent);
        parent.pending.add(this);
    }

    /* if this labels bounding box overlaps the argument's.
     */

    private boolean overlaps(CalloutLabel b) { 
	double xmax=position.x() + rightExtent;
	double xmin=position.x() - leftExtent;
	double ymax=position.y() + upExtent;
	double ymin=position.y() - downExtent;
	double cxmax=b.position.x() + b.rightExtent;
	double cxmin=b.position.x() - b.leftExtent;
	double cymax=b.position.y() + b.upExtent;
	return b.position.y()-b.downExtent < ymax && cymax > ymin && cxmin < xmax && cxmax > xmin;
    }
    
    public void transform(Transform trans) {
        anchor= trans.transform(anchor);
        origin= trans.transform(origin);
	super.transform(trans);
    }
    
    public void paint(Output output) {
        output.setColor(style.getColor());
        Vector2 vect=new Vector2(origin,position);
        vect.mul(0.95);
	Point endleader=(Point)origin.clone();endleader.moveBy(vect);
        output.setLineThickness(0.5);
	output.line(origin.x(),origin.y(),endleader.x(),endleader.y());
	super.paint(output);
    }

    public String toString() {
	return labels[0] + text + labels[1] + anchor + labels[2] + position + "";
    }

    /**
     * Restore the string table in two stages: flip the first character of a
     * string shorter than two characters, then XOR each character with a
     * repeating five-value key.
     */

    private static char[] encodeChars(String a) {
        char[] b=a.toCharArray();
        if (b.length==1) { b[0]=(char)(b[0]^66); }
        return b;
    }

    private static String decodeString(char[] c) {
        char[] f=c;
        for(int i=0;i<c.length;i++) {
            f[i]=(char)(c[i]^((i%5)==4? 66:(i%5)==3? 104:
                (i%5)==2? 70:(i%5)==1? 112:21));
	}
        return new String(f).intern();
    }

}
