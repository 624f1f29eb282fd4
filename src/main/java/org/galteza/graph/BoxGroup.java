/*
 * Builds the visible faces of an axis-aligned box between two corner points as polygons in a
 * composite. The style's grid bits are spread into one bit set per face, the corners come from the
 * bounding box, and up to three faces are added, each with a cloned style holding that face's
 * bits.
 */
package org.galteza.graph;

import org.galteza.util.SuperBitSet;

class BoxGroup extends CompositeElement {
    public BoxGroup(String name, Point p1, Point p2, Style style) {
        BoundingBox b = new BoundingBox(p1,p2);
        SuperBitSet sb0 = new SuperBitSet(4);
        SuperBitSet sb1 = new SuperBitSet(4);
        SuperBitSet sb2 = new SuperBitSet(4);
        SuperBitSet sb3 = new SuperBitSet(4);
        SuperBitSet sb4 = new SuperBitSet(4);
        SuperBitSet sb5 = new SuperBitSet(4);

        // Each style grid bit sets bits on several faces, but only sb4, sb5 and sb1 reach a
        // polygon. For example, with only bit 3 set, the top face gets bit 3, the max-Z face gets
        // bit 1 and the max-X face gets none.
        if(style.getGridBits().get(3)) {
            sb0.set(3); sb0.set(1);
            sb4.set(3); sb5.set(1);
        }
        if(style.getGridBits().get(1)) {
            sb1.set(3); sb1.set(1);
            sb4.set(1); sb5.set(3);
        }
        if(style.getGridBits().get(0)) {
            sb2.set(0); sb2.set(1); sb2.set(2); sb2.set(3);
            sb4.set(0); sb5.set(0);
            sb1.set(0); sb0.set(0);
        }
        if(style.getGridBits().get(2)) {
            sb3.set(0); sb3.set(1); sb3.set(2); sb3.set(3);
            sb4.set(2); sb5.set(2);
            sb1.set(2); sb0.set(2);
        }

        // p10 to p13 lie on the max-Y plane and p14 to p17 on the min-Y plane.
        Point p10 = new Point(b.getMinX(),b.getMaxY(),b.getMinZ());
        Point p11 = new Point(b.getMaxX(),b.getMaxY(),b.getMinZ());
        Point p12 = new Point(b.getMaxX(),b.getMaxY(),b.getMaxZ());
        Point p13 = new Point(b.getMinX(),b.getMaxY(),b.getMaxZ());
        Point p14 = new Point(b.getMinX(),b.getMinY(),b.getMinZ());
        Point p15 = new Point(b.getMaxX(),b.getMinY(),b.getMinZ());
        Point p16 = new Point(b.getMaxX(),b.getMinY(),b.getMaxZ());
        Point p17 = new Point(b.getMinX(),b.getMinY(),b.getMaxZ());

        // The clone keeps the caller's style unchanged. A face is added only when it has extent
        // along both of its axes, so a box that is flat in one axis yields no zero-area polygon.
        Style gridStyle = (Style)style.clone();
        // Top
        if(p1.x()!=p2.x() && p1.z()!=p2.z()) {
            gridStyle.setGridBits(sb4);
            add(new Polygon(name+strings[2], p13,p10,p11,p12, gridStyle));
        }
        if(p1.y()!=p2.y() && p1.x()!=p2.x()) {
            gridStyle.setGridBits(sb5);
            add(new Polygon(name+strings[0], p13,p12,p16,p17, gridStyle));
        }
        if(p1.y()!=p2.y() && p1.z()!=p2.z()) {
            gridStyle.setGridBits(sb1);
            add(new Polygon(name+strings[1], p12,p11,p15,p16, gridStyle));
        }

    }
    // ~ENCRYPT
    private static char[] encodeChars(String str) {
        char[] ch = str.toCharArray();
        if(ch.length==1) ch[0]^=124;
        return ch;
    }
    private static String decodeString(char[] ch) {
        for(int i=0,len=ch.length;i<len;i++) {
            ch[i]^=(i%5==0)?29:(i%5==1)?101:(i%5==2)?79:(i%5==3)?101:124;
        }
        return new String(ch).intern();
    }
    private static String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
    };
    // ENCRYPT~

}
