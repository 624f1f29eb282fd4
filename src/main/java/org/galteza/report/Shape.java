/*
 * Lays out and draws a block whose outline is a path built from its ShapeElement kids. Kids that
 * carry the shape-path attribute become path segments, and the block kids that follow are drawn
 * inside the shape. Setting the width strips the borders once and keeps the top border width,
 * which draw then uses when styling the path. Drawing works out the content box, skips shapes that
 * would paint nothing, clips a background image to the path, and then paints the path and the
 * kids. The block is never split.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * A block drawn as a path built from its shape elements.
 */
class Shape extends AbstractBlock {
    /**
     * These are set by draw before each shape element draws, and every element is passed this
     * shape.
     */
    public float cx;
    public float cy;
    public float cw;
    public float ch;
   /**
    * NaN means the borders have not been stripped yet; afterwards it holds the original top border
    * width.
    */
   private float savedBorderTopWidth = Float.NaN;

    private List shapeElements;
    /**
     * The state only moves forward: INITIAL until a kid carries the path attribute, PATH while
     * kids do, and DRAW from the first kid after that which doesn't.
     */
    private int shapeState;
    private static final int SHAPE_INITIAL = 0;
    private static final int SHAPE_PATH    = 1;
    private static final int SHAPE_DRAW    = 2;

    private static String[] strings = { decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };
    
    public Shape(Map atts) throws SAXException {
        super(atts);
        shapeElements = new ArrayList();
    }
    
    /**
     * The shape returns itself whatever maxHeight is, so it moves to a new page whole.
     */
    public AbstractBlock split(final float maxHeight) {
        // can't be broken
        return this;
    }

    public void addKid(Node el) throws SAXException {
        // Take kids A and B that carry the path and then block C: A moves INITIAL to PATH and is
        // stored as a segment, B is stored too, and C moves to DRAW and becomes a child block. A
        // path-carrying kid that comes after DRAW is treated as an ordinary kid.
        boolean hascoords = (el.hasAttribute(Atts._SHAPEPATH));
        if (shapeState == SHAPE_INITIAL && hascoords)
            shapeState = SHAPE_PATH;
        else if (shapeState == SHAPE_PATH && !hascoords)
            shapeState = SHAPE_DRAW;

        // A first kid with no path attribute is reported as an error and is not added.
        if (this.shapeState==SHAPE_INITIAL)
            document.error(strings[11]+el.getTag()+strings[6]);
        else if (this.shapeState==SHAPE_PATH) {
            if (el instanceof ShapeElement) {
                shapeElements.add(el);
                el.setParent(this);
            }
            else {
                // A kid that carries the path attribute but is not a ShapeElement is reported as
                // an error instead of being stored.
                document.error(strings[10]+el.getTag()+strings[9]);
            }
        }
        else if (el instanceof AbstractBlock)
            super.addKid(el);
        else
            document.warning(strings[8]+el.getTag()+strings[7]);
    }

    private void stripBorders() throws SAXException {
        // Runs once; it zeroes the four border attributes and the cached br, bl, bt and bb, so
        // edgew and edgeh stop counting borders.
        if (Float.isNaN(savedBorderTopWidth)) {
            // Remove the border(s) 
            float oldbredge = edgew();
            savedBorderTopWidth = getNumAttribute(Atts.BORDER_TOP_WIDTH);
            setAttribute(Atts.BORDER_TOP_WIDTH,0f);
            setAttribute(Atts.BORDER_LEFT_WIDTH,0f);
            setAttribute(Atts.BORDER_RIGHT_WIDTH,0f);
            setAttribute(Atts.BORDER_BOTTOM_WIDTH,0f);
            br=bl=bt=bb=0;
            if (this.debug) {
                log(strings[4]+oldbredge+strings[5]+edgew());
            }
        }
    }

    /**
     * Borders are stripped before super.setWidth so the width is worked out with zero edges.
     */
    public float setWidth(float w) throws SAXException {
        stripBorders();
        return super.setWidth(w);
    }

    public void draw() throws SAXException {
        if (debug) log(strings[1]);
        setPos();
    
        // The style comes from the saved top border width, and it stays NaN if setWidth was never
        // called.
        PDFStyle style = getGraphicsStyle(savedBorderTopWidth,0,null);
        // a background image is still drawn even when the style itself paints nothing
        if ( ((style==null || (style.getFillColor()==null && (style.getLineColor()==null || savedBorderTopWidth==0)))) && getAttribute(Atts.BACKGROUND_IMAGE)==null)
            return; // cull invisible shapes
        cx = x+ml;
        
        // When set, the page state is saved so the rotation or clip is undone at the closing
        // restore.
        boolean clipping = strings[3].equals((String)getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE) != 0;
        if (clipping) {
            page.save();
            if (getNumAttribute(Atts.ROTATE) != 0)
                page.rotate(x+w/2,y+h/2,getNumAttribute(Atts.ROTATE));
        }
        cy = y+mt;
        cw = w-edgew();
        ch = h-edgeh();
        // The path is built and used as a clip inside its own save and restore, so it doesn't
        // limit the paint that follows.
        if (hasAttribute(Atts.BACKGROUND_IMAGE)) {
            page.save();
            page.pathMove(cx, cy);
            for (int i=0;i<shapeElements.size();i++) {
                ((ShapeElement)shapeElements.get(i)).draw(this);
            }
            page.pathClip();
            if (drawBackgroundImage(cx, cy, cx+cw, cy+ch) && style != null)
                // background image replaces background colour.
                style.setFillColor(null);
            page.restore();
        }
        if (style != null) {
            page.setStyle(style);
            // The move to the content origin is skipped when the first element's tag is
            // strings[2].
            if (shapeElements.size() > 0 && !((ShapeElement)shapeElements.get(0)).getTag().equals(strings[2]))
                page.pathMove(cx, cy);
            for (int i=0;i<shapeElements.size();i++) {
                ((ShapeElement)shapeElements.get(i)).draw(this);
            }
            // No line and no fill can only get here through a background image; the path then acts
            // only as a clip, and only when overflow is strings[3].
            if (style.getLineColor() == null && style.getFillColor() == null) {
                if (strings[3].equals((String)getAttribute(Atts.OVERFLOW))) 
                    page.pathClip();
            } else if (strings[3].equals((String)getAttribute(Atts.OVERFLOW))) {
                page.pathClipAndPaint();
            } else {
                page.pathPaint();
            }
    
            // Kids draw after the path is painted, so they appear on top of it and inside any
            // clip; with no style, they aren't drawn at all.
            for (int i=0;i<kids.size();i++) {
                ((AbstractBlock)kids.get(i)).draw();
            }
        }
        if (clipping) {
            page.restore();
        }
        if (debug) log(strings[0]);
    }

    // Strings are stored masked; these two methods undo the mask.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // A one-character string is XORed with 0x44 before decode.
            chars[0] ^= 0x44;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The keys repeat 117, 98, 113, 114, 68; for example, index 5 gives 5 % 5 = 0, so key
            // 117.
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
