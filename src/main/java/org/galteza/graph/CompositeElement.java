/*
 * Groups elements so they can be hidden, moved, scaled, aligned and painted as one. add unpacks
 * nested composites into one flat child list, so BspTree never calls split or plane on a
 * composite, since both throw here. paint prunes probable backfaces and sorts the rest with a
 * BspTree. scaleTo and slideTo fit the group's bounding box to a target by transforming every
 * child.
 */
package org.galteza.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galteza.graph.output.Output;

class CompositeElement extends GraphElement {
    private List children;
    private boolean fixedAspect;
    private boolean removeBackface;

    public CompositeElement() {
        this.fixedAspect = false;
        this.removeBackface = true;
        this.children = new ArrayList();
    }
    public boolean getFixedAspect() {
        return fixedAspect;
    }
    public boolean getRemoveBackface() {
        return removeBackface;
    }
    public void setFixedAspect(boolean fixedAspect) {
        this.fixedAspect = fixedAspect;
    }
    public void setRemoveBackface(boolean removeBackface) {
        this.removeBackface = removeBackface;
    }
    public void setInvisible() {
        int size = children.size();
        for(int i=0; i<size; i++) {
            ((GraphElement)children.get(i)).setInvisible();
        }
    }
    public boolean isNull() {
        return children.size()==0;
    }

    /**
     * Recursion stores only leaf elements, and each one gets added with this group as its owner.
     * Elements whose isNull is true are skipped.
     */
    public void add(GraphElement c) {
        if(c instanceof CompositeElement) {
            int size = ((CompositeElement)c).children.size();
            for(int i=0; i<size; i++) {
                add((GraphElement)((CompositeElement)c).children.get(i));
            }
        } else {
            if(!c.isNull()) {
                children.add(c);
                c.added(this);
            }
        }
    }
    /**
     * Unions the boxes of visible children only. It returns null when there are none, and paint
     * and scaleTo use the result without checking for null.
     */
    public BoundingBox getBoundingBox() {
        int size = children.size();
        BoundingBox b = null;
        for(int i=0; i<size; i++) {
            GraphElement e = (GraphElement)children.get(i);
            if(!e.isInvisible()) {
                b = b==null?e.getBoundingBox():b.superset(e.getBoundingBox());
            }
        }
        return b;
    }
    public void transform(Transform t) {
        for(int i=0; i<children.size(); i++) {
            ((GraphElement)children.get(i)).transform(t);
        }
    }
    public GraphElement[] split(Plane p) {
        throw new Error(strings[0]);
    }
    public Plane plane() {
        throw new Error(strings[1]);
    }
    public void paint(Output o) {
        if(children.size()==0) return; // Don't attempt to shuffle, sort etc null group
        // Composites are heterogeneous objects, so we're going to try to do
        // hidden-surface removal wherever we can, and then use the BspTree
        // to sort out the mess. 
        Vector2 upVector = new Vector2(0,0,1000000);
        // Firstly, take out polygons that are *probably* backfaces;
        // 2-vertex paths are always kept.
        if(removeBackface) {
            // The children list itself is pruned, so removed elements are gone for later paints
            // and bounding boxes. Invisible elements are removed, and so are those whose normal is
            // more than 90.05 degrees from the up vector. A face at 120 degrees goes, one at 90
            // stays, and a two-vertex path stays at any angle.
            for(Iterator i = children.iterator(); i.hasNext(); ) {
                GraphElement e = (GraphElement)i.next();
                double angle = upVector.angle(e.plane().normal());
                if(e.isInvisible()) {
                    // Already hidden, no problem
                } else if(!(angle>90.05) || (e instanceof Polygon && ((Polygon)e).getNumVertices()==2)) {
                    continue; // keep
                }
                i.remove();
            }
            if(children.size()==0) return; // every face was hidden
        }
        // The camera point is the group's centre moved a million units along positive z.
        BspTree tree = new BspTree(children);
        Point mid = getBoundingBox().center();
        mid.moveBy(upVector);
        tree.render(mid, o);
    }
    /**
     * If either box has zero depth, the group is treated as flat, and its z factor is the mean of
     * the x and y factors. With fixedAspect, all the factors become their minimum, so factors 2
     * and 3 give a uniform 2.
     */
    public void scaleTo(BoundingBox target) {
        if(children.size()==0) return; // Don't attempt to sort etc
        BoundingBox b = getBoundingBox();
        boolean flat = target.getDepth()*b.getDepth()==0;
        double xfactor = target.getWidth()/b.getWidth();
        double yfactor = target.getHeight()/b.getHeight();
        double zfactor = flat?(xfactor+yfactor)/2:target.getDepth()/b.getDepth();
        if(fixedAspect) {
            if(flat) {
                zfactor = xfactor = yfactor = Math.min(xfactor,yfactor);
            } else {
                zfactor = xfactor = yfactor = Math.min(Math.min(xfactor,yfactor),zfactor);
            }
        }
        // Scaling is applied and measured again, at most ten times, until every factor lies within
        // 0.99 to 1.0001. For example, after scaling by 2 the factors become 1 and 1.5; their
        // minimum of 1 ends the loop.
        int attempt = 0;
        // Converge - this won't be super accurate
        while((xfactor>1.0001 || yfactor > 1.0001 || zfactor>1.0001 || zfactor<0.99 || xfactor<0.99 || yfactor < 0.99) && attempt<10) {
            attempt++;
            transform(new Transform(0,0,0, xfactor,yfactor,zfactor, 0,0,0));
            b = getBoundingBox();
            xfactor = target.getWidth()/b.getWidth();
            yfactor = target.getHeight()/b.getHeight();
            // A flat box has no depth to scale to
            zfactor = flat?(xfactor+yfactor)/2:target.getDepth()/b.getDepth();
            if(fixedAspect) {
                if(flat) {
                    zfactor = xfactor = yfactor = Math.min(xfactor,yfactor);
                } else {
                    zfactor = xfactor = yfactor = Math.min(Math.min(xfactor,yfactor),zfactor);
                }
            }
        }
        // Each offset is the mean of the min gap and the max gap, which puts the box centre on the
        // target centre. Target x 0 to 10 with box x 4 to 10 gives (-4+0)/2 = -2, moving centre 7
        // to 5. Flat groups keep their z position.
        double xadj = (target.getMinX() - b.getMinX() + target.getMaxX() - b.getMaxX()) / 2;
        double yadj = (target.getMinY() - b.getMinY() + target.getMaxY() - b.getMaxY()) / 2;
        double zadj = flat?0:(target.getMinZ() - b.getMinZ() + target.getMaxZ() - b.getMaxZ()) / 2;
        Transform t = new Transform(0,0,0, 1,1,1, xadj,yadj,zadj);
        transform(t);
    }

    /**
     * Bit 8 aligns minimum x and overrides bit 2, which aligns maximum x. Bit 1 aligns minimum y
     * and overrides bit 4, which aligns maximum y. With neither bit of a pair set, centres are
     * matched; z never moves. So 9 pins both minimum edges.
     */
    public void slideTo(BoundingBox target, int alignment) {
        double xmove = 0, ymove = 0;
        BoundingBox b = getBoundingBox();
        if((alignment&8)==8) xmove = target.getMinX() - b.getMinX();
        else if((alignment&2)==2) xmove = target.getMaxX() - b.getMaxX();
        else xmove = (target.getMinX() - b.getMinX() + target.getMaxX() - b.getMaxX()) / 2;
        if((alignment&1)==1) ymove = target.getMinY() - b.getMinY();
        else if((alignment&4)==4) ymove = target.getMaxY() - b.getMaxY();
        else ymove = (target.getMinY() - b.getMinY() + target.getMaxY() - b.getMaxY()) / 2;
        Transform t = new Transform(0,0,0, 1,1,1, xmove,ymove,0);
        transform(t);
    }
    public void setAspectLock(int aspectLock, Point centroid) {
        for(int i=0; i<children.size(); i++) {
            ((GraphElement)children.get(i)).setAspectLock(aspectLock, centroid);
        }
    }

    /**
     * flushPending passes the whole list to CalloutLabel.alignGroups and then empties it.
     */
    List pending = new ArrayList();
    void flushPending() {
        CalloutLabel.alignGroups(pending);
        pending.clear();
    }

    // ~ENCRYPT
    private static char[] encodeChars(String str) {
        char[] ch = str.toCharArray();
        if(ch.length==1) ch[0]^=91;
        return ch;
    }
    private static String decodeString(char[] ch) {
        for(int i=0,len=ch.length;i<len;i++) {
            ch[i]^=(i%5==0)?1:(i%5==1)?27:(i%5==2)?62:(i%5==3)?69:91;
        }
        return new String(ch).intern();
    }
    private static String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),

    };
    // ENCRYPT~

    
}
