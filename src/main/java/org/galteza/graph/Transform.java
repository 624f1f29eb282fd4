package org.galteza.graph;

/**
 * A transform of points in three-dimensional space: a scale, then
 * rotations about the X, Y and Z axes (in that order), then a move.
 *
 * <p>Rotation angles are in degrees. Seen by a viewer looking down the Z
 * axis from +z, a positive X rotation tilts the top (+y) towards the
 * viewer, a positive Y rotation turns the right (+x) side towards the
 * viewer, and a positive Z rotation turns the picture clockwise.</p>
 */
class Transform {
    private final double rotx, roty, rotz;
    private final double scalex, scaley, scalez;
    private final double movex, movey, movez;

    // The scale and rotations combined into one 3x3 matrix
    private final double[][] m;

    /**
     * Create a transform.
     *
     * @param rotx rotation about the X axis, in degrees
     * @param roty rotation about the Y axis, in degrees
     * @param rotz rotation about the Z axis, in degrees
     * @param scalex factor to scale X by
     * @param scaley factor to scale Y by
     * @param scalez factor to scale Z by
     * @param movex distance to move along X, after scaling and rotating
     * @param movey distance to move along Y, after scaling and rotating
     * @param movez distance to move along Z, after scaling and rotating
     */
    public Transform(double rotx, double roty, double rotz,
                     double scalex, double scaley, double scalez,
                     double movex, double movey, double movez) {
        this.rotx = rotx;
        this.roty = roty;
        this.rotz = rotz;
        this.scalex = scalex;
        this.scaley = scaley;
        this.scalez = scalez;
        this.movex = movex;
        this.movey = movey;
        this.movez = movez;

        double s, c;
        s = Math.sin(Math.toRadians(rotx)); c = Math.cos(Math.toRadians(rotx));
        // y' = y cos - z sin, z' = y sin + z cos
        double[][] rx = { {1,0,0}, {0,c,-s}, {0,s,c} };
        s = Math.sin(Math.toRadians(roty)); c = Math.cos(Math.toRadians(roty));
        // x' = x cos - z sin, z' = x sin + z cos
        double[][] ry = { {c,0,-s}, {0,1,0}, {s,0,c} };
        s = Math.sin(Math.toRadians(rotz)); c = Math.cos(Math.toRadians(rotz));
        // x' = x cos + y sin, y' = -x sin + y cos
        double[][] rz = { {c,s,0}, {-s,c,0}, {0,0,1} };
        double[][] sc = { {scalex,0,0}, {0,scaley,0}, {0,0,scalez} };
        m = mul(rz, mul(ry, mul(rx, sc)));
    }

    private static double[][] mul(double[][] p, double[][] q) {
        double[][] r = new double[3][3];
        for (int i=0; i<3; i++) {
            for (int j=0; j<3; j++) {
                r[i][j] = p[i][0]*q[0][j] + p[i][1]*q[1][j] + p[i][2]*q[2][j];
            }
        }
        return r;
    }

    /**
     * Return the transformed point as a new Point; the argument is left unchanged.
     */
    public Point transform(Point p) {
        double x = p.x(), y = p.y(), z = p.z();
        return new Point(m[0][0]*x + m[0][1]*y + m[0][2]*z + movex,
                         m[1][0]*x + m[1][1]*y + m[1][2]*z + movey,
                         m[2][0]*x + m[2][1]*y + m[2][2]*z + movez);
    }

    /**
     * Return true if this transform only scales: it neither rotates nor moves.
     */
    public boolean isScaler() {
        return rotx % 360 == 0 && roty % 360 == 0 && rotz % 360 == 0
            && movex == 0 && movey == 0 && movez == 0;
    }

    /**
     * Return a scale-only transform in which the factors of the axes locked
     * by <code>lock</code> copy the factor of their partner axis, e.g.
     * with {@link GraphElement#LOCK_YTOX} Y is scaled by the X factor. The
     * rotations and move of this transform are not carried over.
     *
     * @param lock a combination of the <code>GraphElement.LOCK_*</code> values
     */
    public Transform adjustForAspectLock(int lock) {
        double sx = scalex, sy = scaley, sz = scalez;
        if ((lock & GraphElement.LOCK_XTOY) != 0) sx = scaley;
        if ((lock & GraphElement.LOCK_XTOZ) != 0) sx = scalez;
        if ((lock & GraphElement.LOCK_YTOX) != 0) sy = scalex;
        if ((lock & GraphElement.LOCK_YTOZ) != 0) sy = scalez;
        if ((lock & GraphElement.LOCK_ZTOX) != 0) sz = scalex;
        if ((lock & GraphElement.LOCK_ZTOY) != 0) sz = scaley;
        return new Transform(0,0,0, sx,sy,sz, 0,0,0);
    }
}
