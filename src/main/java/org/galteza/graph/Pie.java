/*
 * Builds a pie slice or full disc in 3D as a set of polygons added to this composite. The arc from
 * the start angle clockwise to the end angle is cut into pieces of at most the graph's pie edge
 * degrees. Each piece contributes points to a top ring and a bottom ring, and can add one
 * outer-wall quadrilateral. The flags choose which faces are added: top, base, start wall, end
 * wall and outer wall. VERTICAL moves the pie's height from z onto y. The static trig helpers work
 * in degrees and use the same angle convention as piePoint.
 */
package org.galteza.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Build a pie in space.
 * 
 * <p>Note: the zero degree axis runs vertically, and angles run clockwise.
 */

class Pie extends CompositeElement {
	public static final int STARTWALL = 0x01;
	public static final int ENDWALL = 0x02;
	public static final int BASEWALL = 0x04;
	public static final int TOPWALL = 0x08;
	public static final int OUTERWALL = 0x10;
	public static final int VERTICAL = 0x100;

    /**
     * Suffixes added to the element name for each face polygon; the outer-wall suffix also gets
     * the piece's start angle appended.
     */
    private static String[] strings = {
		decodeString(encodeChars("")), // 0
		decodeString(encodeChars("")), // 1
		decodeString(encodeChars("")), // 2
		decodeString(encodeChars("")), // 3
		decodeString(encodeChars("")), // 4
    };

	/* 
	 * Build a flat filled-in circle around the centre
	 */
	public Pie(String name, Point centre, double radius, Style style) {
		this(name, centre, 0, 360, radius, 0, TOPWALL, style);
	}
			
	public Pie(String name, Point centre, double startangle, double endangle, double inner, double height, int flags, Style style) {
		boolean vertical = (flags & VERTICAL)!=0;
		double arclen = style.getGraph().getPieEdgeDegrees();
    	double halfheight = height/2;
    	// Angles are normalised to [0,360). A start at or past the end gets 360 added to the end,
    	// so start 300 and end 30 give a 90 degree arc, and equal angles give a full circle.
    	startangle = (startangle+360) % 360;
    	endangle = (endangle+360) % 360;
    	Polygon polygon;
    	Point centrea,centreb;
    	centrea = piePoint(centre, 0, 0, halfheight, vertical);
    	centreb = piePoint(centre, 0, 0, -halfheight, vertical);
    	boolean lastwall = false;
    	double lastangle=0;
    	if(startangle >= endangle)
    		endangle += 360;
    	List pointsa = new ArrayList();
    	List pointsb  = new ArrayList();
    	pointsa.add(centrea);
    	pointsb.add(centreb);
    	// With arclen 10 and a 95 degree span, ceil(9.5) gives 10 pieces; the last one is clamped
    	// by Math.min to 5 degrees.
    	int numarcs = (int)Math.ceil((endangle - startangle)/arclen);
    	for(int i=0;i<numarcs;i++) {
    		double a = startangle+(i*arclen);
    		double b = Math.min(endangle, a+arclen);
    		Point a1 = piePoint(centre, a, inner, halfheight, vertical);
    		Point a2 = piePoint(centre, b, inner, halfheight, vertical);
    		Point b1 = piePoint(centre, a, inner, -halfheight, vertical);
    		Point b2 = piePoint(centre, b, inner, -halfheight, vertical);
    		// When inner is 0, every arc point falls on the centre, so the ring keeps only its
    		// centre point.
    		if(!a1.equals(a2)) {
    			pointsa.add(a1);
    			pointsb.add(b1);
				// Each piece's end point is the next piece's start, so only the last piece adds
				// its end point.
				if(i==numarcs-1) {
    				pointsa.add(a2);
    				pointsb.add(b2);
				}
    			if((flags & OUTERWALL)!=0 && halfheight!=0) {
    				polygon = new Polygon(name + strings[3] + a, b1, b2, a2, a1, style);
   					// Grid bits pick the edges that get border lines; with order b1,b2,a2,a1, bits
   					// 0 and 2 are the arc edges and bits 1 and 3 are the vertical edges at angles
   					// b and a.
   					polygon.getStyle().getGridBits().set(0);
					polygon.getStyle().getGridBits().set(2);
   					if(i==numarcs-1 || lastwall || (a<90 && b>=270)) { // It's a 'right'
   						polygon.getStyle().getGridBits().set(1);
   						lastwall = false;
   					} else if(i==0 || (a<270 && b>=270)) { // It's a 'left'
   						polygon.getStyle().getGridBits().set(3);
    					// After a piece that crosses 270, the next piece gets its right edge
    					// drawn.
    					lastwall = (a<270 && b>=270);
    				}
    				add(polygon);
    			}
    		}
    	}
    	if((flags & TOPWALL)!=0) {
    		// This holds only for a full circle, such as 0 to 360 from the flat-disc constructor.
    		// The centre point is dropped so the top is just the ring, and the start and end walls
    		// are cleared.
    		if(startangle == 0 && endangle == 360) {
    			pointsa.remove(0);
    			flags &= ~(STARTWALL | ENDWALL);
    		}
    		Point[] pt = (Point[])(pointsa.toArray(new Point[0]));
			polygon = new Polygon(name + strings[0], pt, style);
			polygon.getStyle().getGridBits().setAll();
			add(polygon);
    	}
    	if((flags & BASEWALL)!=0 && halfheight!=0) {
    		Point[] pt = (Point[])(pointsb.toArray(new Point[0]));
			polygon = new Polygon(name + strings[4], pt, style);
			polygon.getStyle().getGridBits().setAll();
			add(polygon);
    	}
    	if((flags & STARTWALL)!=0 && halfheight!=0) {
    		Point topedge = piePoint(centre, startangle, inner, halfheight, vertical);
    		Point botedge = piePoint(centre, startangle, inner, -halfheight, vertical);
			polygon = new Polygon(name + strings[2], centrea, centreb, botedge, topedge, style);
			polygon.getStyle().getGridBits().setAll();
			add(polygon);
    	}
    	if((flags & ENDWALL)!=0 && halfheight!=0) {
    		Point topedge = piePoint(centre, endangle, inner, halfheight, vertical);
    		Point botedge = piePoint(centre, endangle, inner, -halfheight, vertical);
			// The corners run in the opposite winding to the start wall.
			polygon = new Polygon(name + strings[1], centreb, centrea, topedge, botedge, style);
			polygon.getStyle().getGridBits().setAll();
			add(polygon);
    	}
    }
    
	/* 
	 * Find the point on the surface of a given position on a circle.
	 */
    public static Point piePoint(Point centre, double angle, double radius, double height, boolean vertical) {
    	if(!vertical)
   			return new Point(centre.x() + sin(angle) * radius, centre.y() - cos(angle) * radius, centre.z() + height);
   		else
   			return new Point(centre.x() + sin(angle) * radius, centre.y() + height, centre.z() + cos(angle) * radius);
    }

    public static double cos(double x) {
        return -Math.cos(x/180*Math.PI);
    }   

    public static double sin(double x) {
        return Math.sin(x/180*Math.PI);
    }   
    public static double atan(double dy, double dx) {
        // Turns dy,dx into this file's angles in [0,360): (dx=1,dy=0) gives 270, (0,1) gives 180,
        // and (0,-1) gives 0.
        return (630 - ((dx==0) ? Math.PI/2*((dy<0) ? -1 : 1):Math.atan(dy/dx)+((dx<0) ? Math.PI : 0))*180/Math.PI)%360;
    }   

	/**
	 * Decryption/obfuscation methods
	 */
    private static char[] encodeChars(String s) {
    	char[] c = s.toCharArray();
    	if(c.length == 1)
    		c[0] ^= 3;
    	return c;
    }
    private static String decodeString(char[] c) {
    	for(int i=0,len=c.length;i<len;i++)
    		c[i] ^= (i%5==0)?94:(i%5==1)?75:(i%5==2)?48:(i%5==3)?65:3;
    	return new String(c).intern();
    }
}
