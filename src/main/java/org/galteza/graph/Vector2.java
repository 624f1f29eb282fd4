package org.galteza.graph;

/**
 * A vector in three-dimensional space, used for directions such as surface
 * normals, the light direction and movements of points.
 *
 * <p>Vectors that are shared, such as the default light vector, must not be
 * changed; {@link #normalize} and {@link #mul} change a vector in place, so
 * call them on a new vector or a {@link #clone}.</p>
 */
class Vector2 implements Cloneable {
    private double x, y, z;

    /**
     * Create the vector with the given components.
     */
    public Vector2(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Create the vector that leads from one point to another, i.e.
     * <code>to - from</code>.
     */
    public Vector2(Point from, Point to) {
        this(to.x() - from.x(), to.y() - from.y(), to.z() - from.z());
    }

    /** The x-component */
    public double x() { return x; }
    /** The y-component */
    public double y() { return y; }
    /** The z-component */
    public double z() { return z; }

    /**
     * Return the length of this vector.
     */
    public double len() {
        return Math.sqrt(x*x + y*y + z*z);
    }

    /**
     * Scale this vector in place to a length of 1. A vector of length 0
     * is left as it is.
     */
    public void normalize() {
        double l = len();
        if (l != 0) {
            x /= l;
            y /= l;
            z /= l;
        }
    }

    /**
     * Multiply this vector in place by the given factor.
     */
    public void mul(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
    }

    /**
     * Return the angle between this vector and another, in degrees from 0
     * to 180. If either vector has length 0 the angle is undefined, and
     * <code>NaN</code> is returned.
     */
    public double angle(Vector2 v) {
        double l = len() * v.len();
        if (l == 0) return Double.NaN;
        double cos = (x*v.x + y*v.y + z*v.z) / l;
        // Rounding can take the cosine just outside -1..1
        cos = Math.max(-1, Math.min(1, cos));
        return Math.toDegrees(Math.acos(cos));
    }

    /**
     * Return the cross product <code>a &times; b</code> (right-handed). Its
     * length is 0 if the vectors are parallel or either has length 0.
     */
    public static Vector2 crossProduct(Vector2 a, Vector2 b) {
        return new Vector2(a.y*b.z - a.z*b.y,
                           a.z*b.x - a.x*b.z,
                           a.x*b.y - a.y*b.x);
    }

    public Object clone() {
        return new Vector2(x, y, z);
    }
}
