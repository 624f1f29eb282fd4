package org.galteza.graph;

/**
 * A plane in three-dimensional space: the points for which
 * <code>ax + by + cz + d = 0</code>.
 *
 * <p>The coefficients are kept scaled so that the normal <i>(a,b,c)</i> has
 * length 1, which makes {@link #distance(Point)} a true distance. Points
 * closer to the plane than a small tolerance count as lying on it.</p>
 */
class Plane {
    /** Points closer than this to a plane are on it, unless {@link #roundTo} widened it */
    private static final double TOLERANCE = 1e-6;

    private double a, b, c, d;
    private double tolerance = TOLERANCE;
    private final boolean degenerate;

    /**
     * Create the plane <code>ax + by + cz + d = 0</code>.
     */
    public Plane(double a, double b, double c, double d) {
        double l = Math.sqrt(a*a + b*b + c*c);
        degenerate = l == 0 || Double.isNaN(l);
        if (degenerate) {
            // No plane at all, e.g. that of a polygon with no area; see side()
            this.a = this.b = this.c = this.d = 0;
        } else {
            this.a = a/l;
            this.b = b/l;
            this.c = c/l;
            this.d = d/l;
        }
    }

    /**
     * Create the plane through the given point with the given normal.
     */
    public Plane(Vector2 normal, Point p) {
        this(normal.x(), normal.y(), normal.z(), -(normal.x()*p.x() + normal.y()*p.y() + normal.z()*p.z()));
    }

    /**
     * Return the unit normal of this plane (of length 0 for a degenerate plane).
     */
    public Vector2 normal() {
        return new Vector2(a, b, c);
    }

    /**
     * Return the signed distance of a point from this plane: positive on the
     * side the normal points to.
     */
    public double distance(Point p) {
        return a*p.x() + b*p.y() + c*p.z() + d;
    }

    /**
     * Return the distance between this plane and a parallel one, or 0 if
     * the planes are not parallel (they meet).
     */
    public double distance(Plane p) {
        if (!parallel(this, p)) return 0;
        // The point of this plane closest to the origin
        Point onThis = new Point(-d*a, -d*b, -d*c);
        return Math.abs(p.distance(onThis));
    }

    /**
     * Return which side of this plane a point is on: 0 if it is on the plane,
     * 1 if it is on the side the normal points to, 2 if on the other side.
     * The values are bits, so the sides of several points can be ORed
     * together, 3 meaning "on both sides".
     * <p>A degenerate plane, made from a zero normal (the plane of a polygon
     * whose points are in a line), puts every point on side 1: it splits
     * nothing, and everything is drawn after the polygon it came from.</p>
     */
    public int side(Point p) {
        if (degenerate) return 1;
        double dist = distance(p);
        if (dist > tolerance) return 1;
        if (dist < -tolerance) return 2;
        return 0;
    }

    /**
     * Return the point where the segment from <code>p1</code> to
     * <code>p2</code> meets this plane, or <code>null</code> if it does not.
     * The segment counts without its start point, so that a polygon vertex
     * lying on the plane is found once only, on the edge that ends there: if
     * <code>p2</code> lies on the plane, <code>p2</code> itself (the same
     * object) is returned, and if <code>p1</code> does, the result is
     * <code>null</code>.
     */
    public Point intersection(Point p1, Point p2) {
        int s1 = side(p1);
        int s2 = side(p2);
        if (s1 == 0) return null;
        if (s2 == 0) return p2;
        if (s1 == s2) return null;
        double d1 = distance(p1);
        double d2 = distance(p2);
        double t = d1 / (d1 - d2);
        return new Point(p1.x() + t*(p2.x() - p1.x()),
                         p1.y() + t*(p2.y() - p1.y()),
                         p1.z() + t*(p2.z() - p1.z()));
    }

    /**
     * Adjust this plane so that the given point, found as a cut with it,
     * lies exactly on it: the plane is moved by the point's distance, and
     * its tolerance widened by the same amount. Used to recover from
     * rounding errors when splitting a polygon.
     */
    public void roundTo(Point p) {
        double dist = distance(p);
        d -= dist;
        tolerance += Math.abs(dist);
    }

    /**
     * Return the angle between this plane and another, in degrees from 0
     * (parallel) to 90 (perpendicular).
     */
    public double angle(Plane p) {
        double angle = normal().angle(p.normal());
        return angle > 90 ? 180 - angle : angle;
    }

    private static boolean parallel(Plane p1, Plane p2) {
        return Vector2.crossProduct(p1.normal(), p2.normal()).len() < TOLERANCE;
    }

    /**
     * Return the direction of the line in which two planes meet, or
     * <code>null</code> if they are parallel.
     */
    public static Vector2 intersectionVector(Plane p1, Plane p2) {
        if (parallel(p1, p2)) return null;
        return Vector2.crossProduct(p1.normal(), p2.normal());
    }

    /**
     * Return a point on the line in which two planes meet (the one closest
     * to the origin), or <code>null</code> if they are parallel.
     */
    public static Point intersectionPoint(Plane p1, Plane p2) {
        if (parallel(p1, p2)) return null;
        // Both normals have length 1. The point is k1*n1 + k2*n2 with
        // n1.x = -d1 and n2.x = -d2.
        double dot = p1.a*p2.a + p1.b*p2.b + p1.c*p2.c;
        double det = 1 - dot*dot;
        double k1 = (-p1.d + p2.d*dot) / det;
        double k2 = (-p2.d + p1.d*dot) / det;
        return new Point(k1*p1.a + k2*p2.a, k1*p1.b + k2*p2.b, k1*p1.c + k2*p2.c);
    }

    /**
     * Return the coefficients <code>a b c d</code> of this plane.
     */
    public String toString() {
        return a + " " + b + " " + c + " " + d;
    }
}
