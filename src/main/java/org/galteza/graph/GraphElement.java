/*
 * Defines the base for drawable elements: painting, splitting by a plane, reporting a plane,
 * transforming and bounding boxes. It also holds shared style, visibility and aspect-lock state.
 */
package org.galteza.graph;

import org.galteza.graph.output.Output;

abstract class GraphElement {

    static final Vector2 defaultNormal = new Vector2(0,0,-1);

    protected Style style;
    protected Point centroid;
    private int aspectLock;

    /**
     * Nothing shown clears this once setInvisible sets it. BspTree skips such elements and
     * CompositeElement.paint removes them.
     */
    private boolean invisible;

    public abstract void paint(Output o);
    public abstract GraphElement[] split(Plane p);
    public abstract Plane plane();
    public abstract boolean isNull();
    public abstract void transform(Transform t);
    public abstract BoundingBox getBoundingBox();
    protected void added(CompositeElement c) { }

    public Style getStyle() { return style; }

    public void setAspectLock(int aspectLock, Point centroid) {
        // Default
        this.aspectLock = aspectLock;
        this.centroid = centroid;
    }
    public int getAspectLock() {
        return aspectLock;
    }
    public void setInvisible() {
        invisible = true;
    }
    public boolean isInvisible() {
        return invisible;
    }

    /**
     * Each lock is a distinct bit, so several can be combined with OR.
     */
    public static final int LOCK_NONE = 0x0;
    public static final int LOCK_XTOY = 0x1;
    public static final int LOCK_XTOZ = 0x2;
    public static final int LOCK_YTOX = 0x4;
    public static final int LOCK_YTOZ = 0x8;
    public static final int LOCK_ZTOX = 0x10;
    public static final int LOCK_ZTOY = 0x20;
    
}
