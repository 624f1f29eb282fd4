/*
 * Orders an object's polygons for drawing by recursively partitioning them with a chosen
 * splitter's plane. The constructor sorts each visible element into a front piece, a back piece,
 * or one of this node's lists, and builds subtrees from the two sides. render walks the tree,
 * painting one subtree, then the node's own elements, then the other subtree, with the order set
 * by which side of the splitter the camera is on.
 */
package org.galteza.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galteza.graph.output.Output;

// Binary Space Partition tree. Used to sort the
// individual polygons in an object.

class BspTree {

    private List coplanar;
    private List tilted; // On neither side of the splitter, but more than 10 degrees off its plane.

    private BspTree back, front;

    public BspTree(List polys) {
        // An empty list is refused, which is why subtrees are built only for non-empty sides.
        if(polys.size()==0)
            throw new Error(strings[0]);
        List negative = new ArrayList();
        List positive = new ArrayList();
        coplanar = new ArrayList();
        tilted = new ArrayList();
        GraphElement splitter = selectSplitter(polys);
        Plane splitter_plane = splitter.plane();
        // The splitter stays at index 0 of coplanar because render reads its plane from there.
        coplanar.add(splitter); // Plane match in this position
        for(int i=0; i<polys.size(); i++) {
            GraphElement p1 = (GraphElement)polys.get(i);

            if(p1.isInvisible()) continue; // Don't worry about invisibles really

            if(p1 != splitter) {
                // Index 0 holds the positive-side piece and index 1 the negative-side piece.
                // Pieces reporting isNull are dropped. Only when both are null is the element kept
                // at this node, in tilted if its plane is more than 10 degrees off the splitter
                // plane.
                GraphElement[] specs = p1.split(splitter_plane);
                if(specs[0] != null && !specs[0].isNull()) positive.add(specs[0]);
                if(specs[1] != null && !specs[1].isNull()) negative.add(specs[1]);
                if(specs[0]==null && specs[1]==null) {
                    if(splitter_plane.angle(p1.plane())>10) {
                        tilted.add(p1);
                    } else {
                        coplanar.add(p1);
                    }
                }
            }
        }
        if(positive.size()!=0) front = new BspTree(positive);
        if(negative.size()!=0) back = new BspTree(negative);
    }
    public String toString() {
        return formatTree(0);

    }
    /**
     * Output order is the front subtree, then this node's coplanar and tilted elements after an
     * indent, then the back subtree; each level is indented two characters more.
     */
    private String formatTree(int indent) {
        String tab = strings[1];
        String tab5 = tab+tab+tab+tab+tab;
        String tab25 = tab5+tab5+tab5+tab5+tab5;
        String tab125 = tab25+tab25+tab25+tab25+tab25;
        String tab625 = tab125+tab125+tab125+tab125+tab125;
        String out = "";
        if(front!=null) out += front.formatTree(indent+2);
        out += strings[5]+tab625.substring(0,indent)+strings[4];
        for(Iterator i = coplanar.iterator(); i.hasNext(); ) {
            out += i.next();
        }
        out += strings[2];
        for(Iterator i = tilted.iterator(); i.hasNext(); ) {
            out += i.next();
        }
        out += strings[3];
        if(back!=null) out += back.formatTree(indent+2);
        return out;
    }
    /**
     * Picks the candidate whose plane gives the fewest other visible polygons a side value of 3.
     * Because only a strictly smaller count replaces best, a tie keeps the later element. With 20
     * elements, indices 19 down to 5 are tried, and two unusable ones among them stretch the scan
     * to index 3. If no candidate qualifies, the first element is returned.
     */
    private GraphElement selectSplitter(List l) {
        // Only the last 15 candidates are tried as splitters; unusable
        // elements widen the range by one each.
        int size = l.size();
        int count = Integer.MAX_VALUE;
        int startfrom = size>15?size-15:0;
        GraphElement best = (GraphElement)l.get(0);
        for(int i=size-1; i>=startfrom; i--) {
            GraphElement p1 = (GraphElement)l.get(i);
            if(!(p1 instanceof Polygon) || ((Polygon)p1).getNumVertices()<3 || p1.isInvisible()) {
                startfrom--;
                if(startfrom<0) startfrom = 0;
                continue;
            }
            Plane dmp = p1.plane();
            int ns = 0;
            for(int j=0; j<size; j++) {
                GraphElement p2 = (GraphElement)l.get(j);
                if(p1==p2 || !(p2 instanceof Polygon) || ((Polygon)p2).side(dmp)!=3 || p2.isInvisible()) continue;
                ns++;
            }
            if(ns<count) {
                count = ns;
                best = p1;
            }
        }
        return best;
    }
    public void render(Point camera_position, Output o) {
        // When the camera lies on side 2, the front subtree is painted first and the back subtree
        // last; otherwise the order is reversed. This node's elements are always painted in
        // between, so later output overdraws earlier output.
        boolean above=((GraphElement)coplanar.get(0)).plane().side(camera_position)==2;
        if(above) {
            if(front!=null) front.render(camera_position, o);
        } else {
            if(back!=null) back.render(camera_position, o);
        }
        for(int i=0; i<coplanar.size(); i++) {
            ((GraphElement)coplanar.get(i)).paint(o);
        }
        for(int i=0; i<tilted.size(); i++) {
            ((GraphElement)tilted.get(i)).paint(o);
        }
        if(above) {
            if(back!=null) back.render(camera_position, o);
        } else {
            if(front!=null) front.render(camera_position, o);
        }
    }

    // ~ENCRYPT
    private static char[] encodeChars(String str) {
        char[] ch = str.toCharArray();
        if(ch.length==1) ch[0]^=5;
        return ch;
    }
    private static String decodeString(char[] ch) {
        for(int i=0,len=ch.length;i<len;i++) {
            ch[i]^=(i%5==0)?53:(i%5==1)?66:(i%5==2)?75:(i%5==3)?40:5;
        }
        return new String(ch).intern();
    }
    private static String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
    };
    // ENCRYPT~

}
