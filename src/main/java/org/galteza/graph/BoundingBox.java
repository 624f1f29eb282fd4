package org.galteza.graph;

import java.text.DecimalFormat;

/**
 * A cuboid with edges parallel to the X, Y, and Z axes. This object is used
 * to define the minimum bounding volume of all elements on a canvas.
 *
 */
public final class BoundingBox {

    private double minx, miny, minz, maxx, maxy, maxz;
    
    /**
     * Create a new BoundingBox instance containing two {@link Point}s
     *
     * @param v1 First edge of the bounding box
     * @param v2 Opposite edge of the bounding box
     */
    public BoundingBox(Point v1, Point v2) {
        minx = Math.min(v1.x(), v2.x());
        maxx = Math.max(v1.x(), v2.x());
        miny = Math.min(v1.y(), v2.y());
        maxy = Math.max(v1.y(), v2.y());
        minz = Math.min(v1.z(), v2.z());
        maxz = Math.max(v1.z(), v2.z());
    }
    
    /**
     * Create a new BoundingBox using any number of points
     *
     * @param points Points to be inside the initial bounding area
     */
    public BoundingBox(Point[] points) {
        minx = maxx = points[0].x();
        miny = maxy = points[0].y();
        minz = maxz = points[0].z();
        for (int i=1;i<points.length;i++) {
            if (points[i].x()<minx)
                minx = points[i].x();
            if (points[i].y()<miny)
                miny = points[i].y();
            if (points[i].z()<minz)
                minz = points[i].z();
            if (points[i].x()>maxx)
                maxx = points[i].x();
            if (points[i].y()>maxy)
                maxy = points[i].y();
            if (points[i].z()>maxz)
                maxz = points[i].z();
        }
    }
    
    /**
     * Expand the BoundingBox to contain the given point
     * @param v A point to be contained
     */
    public void expand(Point v) {
        minx = Math.min(minx, v.x());
        maxx = Math.max(maxx, v.x());
        miny = Math.min(miny, v.y());
        maxy = Math.max(maxy, v.y());
        minz = Math.min(minz, v.z());
        maxz = Math.max(maxz, v.z());
    }

    /**
     * Check whether this BoundingBox contains another
     * @param b A BoundingBox which may or may not be inside this one
     * @return True if the other BoundingBox is wholly contained inside this one.
     *
     */
    public boolean contains(BoundingBox b) { // this contains b?
        return(b.minx >= minx && b.miny >= miny && b.minz >= minz
            && b.maxx <= maxx && b.maxy <= maxy && b.maxz <= maxz);
    }
    
    public BoundingBox superset(BoundingBox b) {
        return new BoundingBox(
            new Point(Math.min(b.minx, minx), Math.min(b.miny, miny), Math.min(b.minz, minz)),
            new Point(Math.max(b.maxx, maxx), Math.max(b.maxy, maxy), Math.max(b.maxz, maxz)));
    }
    
    public BoundingBox intersection(BoundingBox b) {
        if (Math.max(b.minx, minx)>Math.min(b.maxx, maxx))
            return null;
        if (Math.max(b.miny, miny)>Math.min(b.maxy, maxy))
            return null;
        if (Math.max(b.minz, minz)>Math.min(b.maxz, maxz))
            return null;
        return new BoundingBox(
            new Point(Math.max(b.minx, minx), Math.max(b.miny, miny), Math.max(b.minz, minz)),
            new Point(Math.min(b.maxx, maxx), Math.min(b.maxy, maxy), Math.min(b.maxz, maxz)));
    }

    // centre of the box
    public Point center() {
        return new Point(((maxx+minx)/2),((maxy+miny)/2),((maxz+minz)/2));
    }

    public double getMinX() { return minx; }
    public double getMinY() { return miny; }
    public double getMinZ() { return minz; }
    public double getMaxX() { return maxx; }
    public double getMaxY() { return maxy; }
    public double getMaxZ() { return maxz; }
    public double getWidth()  { return maxx - minx; }
    public double getHeight() { return maxy - miny; }
    public double getDepth()  { return maxz - minz; }
    
    
    public String toString() {
        DecimalFormat df = new DecimalFormat(strings[0]);
        return strings[1] + df.format(minx) + "" + df.format(miny) + "" + df.format(minz) + "" + df.format(maxx) + "" + df.format(maxy) + "" + df.format(maxz) + "";
    }
    
    private static String decodeString(char[] x) {
        for (int i = 0, l=x.length; i < l; i++)
            x[i] = (char)(x[i] ^ (new int[] { 0x05, 0x21, 0x4d, 0x4e, 0x33 })[i%5]);
        return new String(x).intern();
    }

    private static char[] decodeChars(String s) {
        char[] x = s.toCharArray();
        if (x.length == 1)
			x[0] = (char)(x[0] ^ 0x33);
        return x;
    }
    
    private static String[] strings = { 
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };
}
