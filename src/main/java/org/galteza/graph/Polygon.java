package org.galteza.graph;

import java.awt.GradientPaint;
import java.awt.Paint;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.galteza.graph.output.Output;
import org.galteza.util.PaintMixer;
import org.galteza.util.SuperBitSet;

/**
 * Defines a polygon in space.
 * 
 * <p>A polygon with two points is drawn as a line from the first to the
 * second point, while a polygon with three or more points represents a
 * bounded surface. Repeated consecutive points are removed, and surfaces
 * are drawn using a combination of {@link Style#getColor()} and
 * {@link Style#getBorderColor()}.</p>
 * 
 */
class Polygon extends GraphElement {
	
	private Point[] points=null;
	private int numv=0;
	private String name=null;
	private	Vector2 cachedNormal=null;
	private	Plane cachedPlane=null;
	private BoundingBox boundingBox;
    private static String[] strings = {
		xorDecode(toCharsXor("")), // 0
		xorDecode(toCharsXor("")), // 1
		xorDecode(toCharsXor("")), // 2
		xorDecode(toCharsXor("")), // 3
		xorDecode(toCharsXor("")), // 4
		xorDecode(toCharsXor("")), // 5
		xorDecode(toCharsXor("")), // 6
		xorDecode(toCharsXor("")), // 7
		xorDecode(toCharsXor("")), // 8
		xorDecode(toCharsXor("")), // 9
		xorDecode(toCharsXor("")), // 10
		xorDecode(toCharsXor("")), // 11
		xorDecode(toCharsXor("")), // 12
		xorDecode(toCharsXor("")), // 13
		xorDecode(toCharsXor("")), // 14
		xorDecode(toCharsXor("")), // 15
		xorDecode(toCharsXor("")), // 16
		xorDecode(toCharsXor("")), // 17
		xorDecode(toCharsXor("")), // 18
		xorDecode(toCharsXor("")), // 19
		xorDecode(toCharsXor("")), // 20
		xorDecode(toCharsXor("")), // 21
		xorDecode(toCharsXor("")), // 22
		xorDecode(toCharsXor("")), // 23
		xorDecode(toCharsXor("")), // 24
	};

	public Polygon(String name, Point p[], Style style) {
		this.name=name;
		this.style=(Style)(style==null ? null : style.clone());
		numv=p.length;
		points=new Point[numv];
		for(int i=0;i<numv;i++) {
			points[i]=(Point)p[i].clone();
		}
		normalizePoints();
	}
		
	/**
	 * Create a 1-dimensional polygon (i.e a line)
	 */
	public Polygon(String name, Point a, Point b, Style style) {
		this.name=name;
		this.style=(Style)(style==null ? null : style.clone());
		numv=2;
		points=new Point[numv];
		points[0]=a;
		points[1]=b;
		normalizePoints();
	}

	/**
	 * Create a 2-dimensional polygon (i.e a triangle)
	 */
	public Polygon(String name, Point a, Point b, Point c, Style style) {
		this.name=name;
		this.style=(Style)(style==null ? null : style.clone());
		numv=3;
		points=new Point[numv];
		points[0]=a;
		points[1]=b;
		points[2]=c;
		normalizePoints();
	}

	/**
	 * Create a 2-dimensional polygon (i.e a quadrilateral)
	 */
	public Polygon(String name, Point a, Point b, Point c, Point d, Style style) {
		this.name=name;
		this.style=(Style)(style==null ? null : style.clone());
		numv=4;
		points=new Point[numv];
		points[0]=a;
		points[1]=b;
		points[2]=c;
		points[3]=d;
		normalizePoints();
	}
	
	public void addPoint(Point p, int pos) {
		if(pos<0 || pos>numv) throw new ArrayIndexOutOfBoundsException(strings[1]+pos+strings[0]+numv+strings[2]);
		if(numv==points.length) {
			Point[] rc=new Point[points.length+10];
			System.arraycopy(points,0,rc,0,points.length);
			points=rc;
		}
		System.arraycopy(points, pos, points, pos+1, numv-pos);
		points[pos]=p;
		numv++;
	}

	/** Given a list of points, remove consecutive duplicates (including a
	 *  closing point equal to the first), and drop the matching gridbits.
	 */
	private void normalizePoints() {
		List newpoints = new ArrayList();
		newpoints.add(points[0]);
		SuperBitSet gridbits = style.getGridBits();
		gridbits.resize(numv);
		for(int i=1;i<numv;i++) {
			if(!newpoints.get(newpoints.size()-1).equals(points[i]))
				newpoints.add(points[i]);
			else
				gridbits.cut(newpoints.size()-1, newpoints.size());
		}
		if(newpoints.get(newpoints.size()-1).equals(newpoints.get(0))) {
			newpoints.remove(newpoints.size()-1);
			gridbits.resize(gridbits.size()-1);
		}
		if(newpoints.size()!=numv) {
			points=(Point[])newpoints.toArray(new Point[0]);
			numv=newpoints.size();
		}
	}
	
	/**
	 * Return the number of vertices in this polygon.
	 */
	public int getNumVertices() {
		return numv;
	}
	
	/**
	 * Return true the polygon is a null polygon,
	 * i.e it is less than one-dimensional
	 */
	public boolean isNull() {
		return numv<2;
	}

	public boolean equals(Object o) { 
		if (o instanceof Polygon) {
			Polygon po = (Polygon)o;
			if(numv!=po.numv)
				return false;
			for(int i=0;i<numv;i++)
				if(!points[i].equals(po.points[i]))
					return false;
			return true;
		}
		return false;
	}
	
	public int hashCode() { 
		int rc = 0;
		for(int i=0;i<numv;i++)
			rc = (rc + points[i].hashCode()) % Integer.MAX_VALUE;
		return rc;
	}

	public void transform(Transform t) {
		int aspectLock = getAspectLock();
		if(aspectLock==0 || !t.isScaler()) {
			for(int i=0;i<numv;i++) {
				points[i]=t.transform(points[i]);
			}
			if(centroid!=null) 
				centroid = t.transform(centroid);
		} else {
			Vector2 fromCentroid = new Vector2(centroid, new Point(0,0,0));
			centroid = t.transform(centroid);
			Vector2 toCentroid = new Vector2(new Point(0,0,0), centroid);
			t = t.adjustForAspectLock(aspectLock);
			for(int i=0;i<numv;i++) {
				points[i] = t.transform(points[i].moveByClone(fromCentroid)).moveByClone(toCentroid);
			}
		}
		normalizePoints();
		cachedPlane=null;
		cachedNormal=null;
		boundingBox=null;
	}

	public String toString() {
		String rc = null;
		DecimalFormat df = new DecimalFormat(strings[19]);
		rc=strings[17]+numv+" "+name+strings[18];
		for(int i=0;i<numv;i++)
			rc+=points[i]+" ";
		return rc+style+"";
	}

	public void paint(Output out) {
		if(isInvisible())
			return;

		if(style==null) {
			throw new Error(strings[24]+name+strings[20]);
		}

		boolean issheet = false;

		if(style.getColor()!=null) {
			double[] x = new double[numv];
			double[] y = new double[numv];
			for(int i=0;i<numv;i++) { x[i]=points[i].x(); y[i]=points[i].y(); }
			Paint fill = numv>2 && !issheet ? computePaint(out.getGraph()) : style.getColor();

			if(fill instanceof GradientPaint && out.getGraph() instanceof AxesGraph) {
				// Let the AxesGraph adjust the gradient for the plane of this polygon.
				fill = ((AxesGraph)out.getGraph()).getPlanePaint(plane(), name, (GradientPaint)fill);
			}

			out.setColor(fill);
			if(numv>2) {
				out.setLineThickness(style.getLineThickness());
				out.setLineDash(style.getLineDashOn(), style.getLineDashOff(), style.getLineDashPhase());
				if(issheet) {
					out.line(points[0].x(), points[0].y(), points[1].x(), points[1].y());
					out.line(points[1].x(), points[1].y(), points[2].x(), points[2].y());
				} else {
					out.poly(name, x, y, numv);
				}
			} else {
				out.setLineThickness(style.getLineThickness());
				out.setLineDash(style.getLineDashOn(), style.getLineDashOff(), style.getLineDashPhase());
				out.line(points[0].x(), points[0].y(), points[1].x(), points[1].y());
			}
		}
		
		/*
		 * Now that we've filled in the polygon, draw a border line along
		 * each side whose grid bit is set.
		 */
		try {
			if(!issheet &&
					numv>2) {
				out.setColor(style.getBorderColor());
				out.setLineThickness(style.getLineThickness());
				out.setLineDash(style.getLineDashOn(), style.getLineDashOff(), style.getLineDashPhase());
				for(int i=0;i<numv;i++) {
					if(style.getGridBits().get(i)) {
						out.line(
							 points[i].x(), points[i].y(), 
							 points[(i+1)%numv].x(), points[(i+1)%numv].y()
						 );
					}
				}
			}
		} catch(RuntimeException e) {
			System.err.println(strings[23]+this);
			System.err.println(strings[22]+style);
			System.err.println(strings[21]+style.getGridBits());
			throw e;
		}
	}

	public int side(Plane p) {
		int rc=0;
		for(int i=0;i<numv;i++) {
			rc|=p.side(points[i]);
		}
		return rc;
	}
	
	public GraphElement[] split(Plane p) {
		Polygon[] rc=new Polygon[2];
		rc[0]=rc[1]=null;
		int side = side(p);
		if(side==1)
			rc[0]=this;
		else if (side==2)
			rc[1]=this;
		else if (side==3) {
			if(numv==2)
				return splitSegment(p, rc);

			int first_front=0;
			int first_back=0;
			int first_both=0;

			// Find two points on different sides of the plane, intersect them..
			Point cut1=null,cut2=null;

			// Loop until we find the point where we cross the plane going forwards
			for(;first_both<numv-1 && cut1==null;first_both++)
				cut1=p.intersection(points[first_both],points[(first_both+1)%numv]);

			// If the first cut is the next point itself, start the second search one point later
			int second_both = first_both + (cut1==points[first_both] ? 1 : 0);

			// Continue forward until we have the second intersection point
			for(;second_both<numv && cut2==null;second_both++)
				cut2=p.intersection(points[second_both],points[(second_both+1)%numv]);

			if(cut2==null) {

				// Do a round-off. See if that fixes it.
				p.roundTo(cut1);
				side=side(p);
				if(side==1) {
					rc[0]=this;
					return rc;
				}
				else
				if(side==2) {
					rc[1]=this;
					return rc;
				}

				// Still on both sides, so dump debugging information and fail
				System.err.println(strings[9] + first_both + strings[16] + cut1);
				System.err.println(strings[10] + second_both + strings[16] + cut2);
				for(int i=0;i<numv;i++) {
					System.err.println(strings[8]+i+strings[15]+points[i].x()+""+points[i].y()+""+points[i].z()+strings[12]+p.distance(points[i]));
				}
				System.err.println(strings[13]+p);
				throw new InternalError(strings[11]+this+strings[14]+p);
			}

			int end_front = first_both-1;
			int end_back = second_both-1;
			List frontposes = new ArrayList();
			for(int i=0;i<=end_front;i++) {
				frontposes.add(points[i]);
			}
			frontposes.add(cut1);
			frontposes.add(cut2);
			for(int i=end_back+1;i<numv;i++) {
				frontposes.add(points[i]);
			}
			List backposes = new ArrayList();
			backposes.add(cut1);
			for(int i=end_front+1;i<=end_back;i++) {
				backposes.add(points[i]);
			}
			backposes.add(cut2);
			Style front_style = (Style)style.clone();
			Style back_style = (Style)style.clone();
			SuperBitSet middle = new SuperBitSet(1);
			SuperBitSet gridbits = style.getGridBits();
			SuperBitSet backbits = gridbits.copy(end_front, end_back+1);
			gridbits.cut(end_front+1, end_back);
			gridbits.paste(middle, end_front+1);
			backbits.paste(middle, backbits.size());
			front_style.setGridBits(gridbits);
			back_style.setGridBits(backbits);
		
			if (p.side(points[end_front])==1) {
				rc[0]=new Polygon(name+strings[5], (Point[])(frontposes.toArray(new Point[0])), front_style);
				rc[1]=new Polygon(name+strings[4], (Point[])(backposes.toArray(new Point[0])), back_style);
			} else {
			rc[1]=new Polygon(name+strings[4], (Point[])(frontposes.toArray(new Point[0])), front_style);
			rc[0]=new Polygon(name+strings[5], (Point[])(backposes.toArray(new Point[0])), back_style);
			}
		}
		return rc;
	}
	
	private GraphElement[] splitSegment(Plane p, Polygon[] rc) {
		Point cut=p.intersection(points[0], points[1]);
		if(cut.equals(points[0]) && cut.equals(points[1])) {
			throw new Error(strings[3]);
		}
		if(p.side(points[0])==1) {
			rc[0] = new Polygon(name+strings[5], points[0], cut, style);
			rc[1] = new Polygon(name+strings[4], cut, points[1], style);
		} else {
			rc[1] = new Polygon(name+strings[5], points[0], cut, style);
			rc[0] = new Polygon(name+strings[4], cut, points[1], style);
		}
		return rc;
	}
	
	/*
	 * Figure out the normal of the polygon, as the cross-product of two of its
	 * edges. The result is cached until the polygon is transformed.
	 */
	private Vector2 computeNormal() {
		if(isNull()) {
			System.out.println(this);
			throw new Error(strings[7]+name+strings[6]);
		}
		
		if(cachedNormal==null) {
			if(numv>2) {
				try {
					cachedNormal = Vector2.crossProduct(new Vector2(points[2], points[1]), new Vector2(points[1], points[0]));
				} catch (Error e) {
					System.out.println(this);
					throw e;
				}
			} else {
				// Alternative algorithm for lines. Again a cross-product, using a made-up third point:
				// add 10 to each co-ordinate of the highest-up-the-z-axis point
				int start=points[0].z()<points[1].z()?1:0;
				try {
					cachedNormal = Vector2.crossProduct(
						new Vector2(points[1-start], points[start]),
						new Vector2(points[start], new Point(points[start].x()+10, points[start].y()+10, points[start].z()+10)) );
				} catch (Error e) {
					System.out.println(this);
					throw e;
				}
			}
		}
		return cachedNormal;
	}
	
	/**
	 * Return the plane that this polygon is in.
	 */
	public Plane plane() {
		if(cachedPlane==null) {
			cachedPlane = new Plane(computeNormal(), points[0]);
		}
		return cachedPlane;
	}
	
	/**
	 * Get the global bounding box for this Polygon. This is exactly
	 * the smallest bounding box that contains all points in the
	 * polygon.
	 */
	public BoundingBox getBoundingBox() {
		if(boundingBox==null) {
			boundingBox = new BoundingBox(points);
		}
		return boundingBox;
	}
	
	// This method does a lighting calculation, darkening surfaces that face
	// away from the light source.
	private Paint computePaint(Graph g) {
		Paint rc = style.getColor();
		if (rc!=null && g.getLightLevel()!=0 && (style.getAlign() & 0x100)==0) {
	        double angle = g.getLightVector().angle(computeNormal());
    	    if(angle > 91)
                rc = PaintMixer.adjustBrightness(rc, (float)(((90 - angle)/90) * g.getLightLevel()/100f), 0.15f, 1.0f);
       	}
		return rc;
	}

	// Return the point at the given index, wrapping around the number of vertices.
	public Point getp(int pnum) {
		return points[pnum%numv];
	}

	private static char[] toCharsXor(String s) {
		char[] c = s.toCharArray();
    	if(c.length == 1)
    		c[0] ^= 74;
    	return c;
    }

	private static String xorDecode(char[] c) {
		for(int i=0,len=c.length;i<len;i++) {
			int k = (i%5==0)?81:(i%5==1)?42:(i%5==2)?101:(i%5==3)?89:74;
			c[i] ^= k;
		}
		return new String(c).intern();
	}

}
