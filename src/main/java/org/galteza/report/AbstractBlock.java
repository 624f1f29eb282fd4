package org.galteza.report;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.galteza.pdf2.AnnotationLink;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.FormButton;
import org.galteza.pdf2.LayoutBox;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.WidgetAnnotation;
import org.xml.sax.SAXException;

abstract class AbstractBlock extends Node implements VisibleInlineNode {

    /** The original content width - i.e. the width when the original width arg is passed to getOCW */
    protected float ocw = Float.NaN;
    /** The minimum content width */
    protected float mcw = Float.NaN;

    protected float x,y,w,h;

    // Padding, margin and border widths, set by setEdges(). pt == Float.NaN means
    // setEdges() hasn't been run on this block yet.
    protected float pt=Float.NaN, pb,pl,pr;
    protected float mt=Float.NaN, mb,ml=Float.NaN, mr;
    protected float bt,bb,bl,br;
    private float cornerRadius;

    // Cached arguments of the last setHeight() and setWidth() calls, and the cached guessed height.
    private float lastWidthArg = Float.NaN;
    private float lastRequestedWidth = Float.NaN;
    private float guessedHeight = Float.NaN;

    /**
     * the paragraph into which this object was placed during drawing. May be null
     */
    protected Paragraph paragraph;
    protected LayoutBoxWrapper layoutbox;

    public AbstractBlock(Map atts) throws SAXException{
        super(atts);
    }

    /**
     * Default draw() method for block elements. Draws the background and borders,
     * then the children if the block is visible.
     * @throws SAXException if an error occurs.
     */
    void draw() throws SAXException {
        if (debug) {
            log(strings[33]+thisrect());
        }
        squash();
        if(drawBackground()) { 
            super.draw();
        }
        postDrawBackground();
        if (debug) {
    		log(strings[32]);
        } 
    }

    public final boolean drawBackground() throws SAXException{
        float rotation = getNumAttribute(Atts.ROTATE);
        boolean clipchildren = strings[51]==getStringAttribute(Atts.OVERFLOW);
        boolean visible = strings[51]!=getStringAttribute(Atts.VISIBILITY);

        if (rotation!=0 || clipchildren) page.save();
        setPos();
        if(visible){
            if (debug) {
                log(strings[53]);
            }
            URL bg = getURLAttribute(Atts.BACKGROUND_PDF);
            Object img = getURLAttribute(Atts.BACKGROUND_IMAGE);
            if (img!=null) img = document.getImageResource((URL)img);

            boolean solid = bb==bt && bt==br && bt==bl;
            if (solid && bb!=0) { // Check colors, styles are the same
                Object color = getAttribute(Atts.COLOR);
                for (int i=1; solid && i<4; i++) {
                    Object col1 = getAttribute(Atts.BORDER_LEFT_COLOR+i-1);
                    if (col1==null) col1 = color;
                    Object col2 = getAttribute(Atts.BORDER_LEFT_COLOR+i);
                    if (col2==null) col2 = color;
                    if (!col1.equals(col2)) solid = false;

                    Object sty1 = getAttribute(Atts.BORDER_LEFT_STYLE+i-1);
                    if (sty1==null) sty1 = strings[52];
                    Object sty2 = getAttribute(Atts.BORDER_LEFT_STYLE+i);
                    if (sty2==null) sty2 = strings[52];
                    if (!sty1.equals(sty2)) solid = false;
                }
            }

            if (rotation!=0) {
                page.rotate(x+w/2, y+h/2, rotation);
            }
            if (hasAttribute(Atts.BACKGROUND_COLOR) || img!=null || bg!=null || !solid || bt!=0) {
                float bxl = x+ml+bl/2;
                float byt = y+mt+bt/2;
                float bxr = x+w-mr-br/2;
                float byb = y+h-mb-bb/2;
                PDFStyle style = getGraphicsStyle(solid?bl:0,0,null);
                if (style.getFillColor()!=null || style.getLineColor()!=null) {
                    if((bxl!=bxr && byt!=byb) || (style.getFillColor()!=null && !(style.getFillColor() instanceof Color))){
                        page.setStyle(style);
                        page.drawRoundedRectangle(bxl, byt, bxr, byb, cornerRadius);
                    }else{
                        if(style.getLineColor()==null){
                            style.setLineColor((Color)style.getFillColor());
                            style.setFillColor(null);
                        }
                        page.setStyle(style);
                        page.drawLine(bxl, byt, bxr, byb);
                    }
                }
                if (!solid) {
                    if (bt>0) {
                        style =  getGraphicsStyle(bt, 2, style);
                        page.setStyle(style);
                        if(style.getLineColor() != null)
                        	page.drawLine(bxl, byt, bxr, byt);
                    }
                    if (br>0) {
                        style =  getGraphicsStyle(br, 1, style);
                        page.setStyle(style);
                        if(style.getLineColor() != null)
                        	page.drawLine(bxr, byt, bxr, byb);
                    }
                    if (bb>0) {
                        style =  getGraphicsStyle(bb, 3, style);
                        page.setStyle(style);
                        if(style.getLineColor() != null)
                        	page.drawLine(bxl, byb, bxr, byb);
                    }
                    if (bl>0) {
                        style =  getGraphicsStyle(bl, 0, style);
                        page.setStyle(style);
                        if(style.getLineColor() != null)
                        	page.drawLine(bxl, byt, bxl, byb);
                    }
                }
                if (img!=null || bg!=null) {
                    page.save();
                    bxl += bl/2;
                    byt += bt/2;
                    bxr -= br/2;
                    byb -= bb/2;
                    // Clip to padding box, which is slightly smaller than the border box
                    page.clipRoundedRectangle(bxl, byt, bxr, byb, cornerRadius);
                    if(img!=null){
                        drawBackgroundImageAt(bxl,byt,bxr,byb,(PDFImage)img); 
                    }
                    if(bg!=null){
                        drawBackgroundPdf(bxl,byt,bxr,byb,bg);
                    }
                    page.restore();
                }
            }
            if (clipchildren) {
                page.clipRoundedRectangle(x+ml+pl+bl, y+mt+pt+bt, x+w-mr-pr-br, y+h-mb-pb-bb, cornerRadius);
            }
        }
        if (debug) {
    		log(strings[50]);
        } 
        return visible;
    }
    
    public final boolean drawBackgroundImage(float bxl, float byt, float bxr, float byb) throws SAXException{
        URL bg = getURLAttribute(Atts.BACKGROUND_IMAGE);
        if(bg!=null){
            PDFImage img = document.getImageResource(bg);
            if(img!=null){
                drawBackgroundImageAt(bxl, byt, bxr, byb, img);
                return true;
            }
        }
        return false;
    }

    private final void drawBackgroundImageAt(float bxl, float byt, float bxr, float byb, PDFImage img) throws SAXException{
        String position = getStringAttribute(Atts.BACKGROUND_POSITION);
        if ((position==strings[67] || position==null)) {
            page.drawImage(img, bxl, byt, bxr, byb);
        } else {
            float[] size = getImageSize(Atts.BACKGROUND_IMAGE_DPI,Atts.BACKGROUND_IMAGE_WIDTH,Atts.BACKGROUND_IMAGE_HEIGHT, img);
            if (position == strings[66]) {
                for (float ix=bxl; ix<bxr; ix+=size[0]) {
                    for (float iy=byt; iy<byb; iy+=size[1]) {
                        page.drawImage(img, ix, iy, ix+size[0], iy+size[1]);
                    }
                }
            } else {
                float ix=bxl, iy=byt;
                if (position.indexOf(strings[5])>=0) ix = bxr-size[0];
                else if (position.indexOf(strings[3])>=0) ix = bxl+((bxr-bxl-size[0])/2);
                if (position.indexOf(strings[6])>=0) iy = byb-size[1];
                else if (position.indexOf(strings[10])>=0) iy = byt+((byb-byt-size[1])/2);
                page.drawImage(img, ix,iy,ix+size[0],iy+size[1]);
            }
        }
    }
    
    private final boolean drawBackgroundPdf(float bxl, float byt, float bxr, float byb, URL bg) throws SAXException{
        Node node = this;
        while(node!=null && !(node instanceof Page)){
            node = node.getParent();
        }
        PDFCanvas canvas = document.getPDFResource(bg, ((Page)node).pagenumber);
        if (canvas != null) {
            page.drawCanvas(canvas, bxl, byt, bxr, byb);
            return true;
        }                
        return false;
    }
    
    
    public final void postDrawBackground()  throws SAXException{
        if(getNumAttribute(Atts.ROTATE)!=0 || strings[51]==getStringAttribute(Atts.OVERFLOW)) page.restore();
        layoutbox=null;
        paragraph=null;
    }

    /**
     * The default postdraw() method adds a link annotation, or an invisible button when
     * mouse-over or mouse-out actions are set, for the <code>href</code>, <code>onclick</code>,
     * <code>onmouseover</code> and <code>onmouseout</code> attributes.
     * @throws SAXException if an error occurs.
     */
    public void postdraw() throws SAXException {
        String id = getId();
        if(id!=null && page!=null){
            Action.parse(""+id, document);
        }
        if (page!=null) {
        	String href = getStringAttribute(Atts.HREF);
        	if(href==null) href = getStringAttribute(Atts.ONCLICK);
        	String onmouseover = getStringAttribute(Atts.ONMOUSEOVER);
        	String onmouseout = getStringAttribute(Atts.ONMOUSEOUT);
        	if(href!=null && onmouseover==null && onmouseout==null){
        		PDFAction action = Action.parse(href, document);
    	        AnnotationLink link = new AnnotationLink();
    	        link.setAction(action);
    	        link.setRectangle(x+ml,page.getHeight()-(y+mt),x+w-ml-mr,page.getHeight()-(y+h-mt-mb));
    	        page.getAnnotations().add(link);
        	}else if(href != null || onmouseover != null || onmouseout != null){
        		PDFAction action = null;
        		PDFAction over = null;
        		PDFAction out  = null;
        		if(href != null)
        			action = Action.parse(href, document);
            	if(onmouseover != null)
        			over = Action.parse(onmouseover, document);
            	if(onmouseout != null)
        			out  = Action.parse(onmouseout, document);
        		FormButton button = new FormButton(page,x+ml,page.getHeight()-(y+mt),x+w-ml-mr,page.getHeight()-(y+h-mt-mb));
        		button.setSubmitted(false);
        		PDFStyle borderstyle = new PDFStyle();
        		borderstyle.setLineColor(null);
        		borderstyle.setFillColor(null);
        		WidgetAnnotation anno = button.getAnnotation(0);
        		anno.setBackgroundStyle(borderstyle);
        		anno.setRectangle(x+ml,page.getHeight()-(y+mt),x+w-ml-mr,page.getHeight()-(y+h-mt-mb));
        		anno.setAction(Event.CLICK, action);
        		anno.setAction(Event.MOUSEOVER, over);
        		anno.setAction(Event.MOUSEOUT, out);
        		document.getPDF().getForm().addElement(strings[75]+(document.buttonCount++), button);
            }
        }
        super.postdraw();
    }

    /**
     * Works out the margins, padding and border widths of this block (the first time it
     * is called) and returns the width to use for this block, which is either the
     * argument passed in or an explicitly set <code>width</code>.
     * If you only want the width taken up by the content and not its border or padding,
     * subtract edgew() from the returned value.
     * @throws SAXException if an error occurs.
     */
    public float setEdges(float availableWidth) throws SAXException {
        if(debug) log(strings[34]+availableWidth);
        float w;
        if (hasAttribute(Atts.WIDTH)) {
            availableWidth = getNumAttribute(Atts.WIDTH, availableWidth);
            w = 0;
        } else {
            w = availableWidth;
        }

        if (Float.isNaN(pt)) { // First time through?
            float heightarg = this.guessHeight();
            mt = getNumAttribute(Atts.MARGIN_TOP, heightarg);
            pt = getNumAttribute(Atts.PADDING_TOP, heightarg);
            mb = getNumAttribute(Atts.MARGIN_BOTTOM, heightarg);
            pb = getNumAttribute(Atts.PADDING_BOTTOM, heightarg);
                
            ml = getNumAttribute(Atts.MARGIN_LEFT, w);
            pl = getNumAttribute(Atts.PADDING_LEFT, w);
            mr = getNumAttribute(Atts.MARGIN_RIGHT, w);
            pr = getNumAttribute(Atts.PADDING_RIGHT, w);
            if (getAttribute(Atts.BORDER_TOP_STYLE) == strings[39])
                setAttribute(Atts.BORDER_TOP_WIDTH, 0f);
            if (getAttribute(Atts.BORDER_LEFT_STYLE) == strings[39])
                setAttribute(Atts.BORDER_LEFT_WIDTH, 0f);
            if (getAttribute(Atts.BORDER_RIGHT_STYLE) == strings[39])
                setAttribute(Atts.BORDER_RIGHT_WIDTH, 0f);
            if (getAttribute(Atts.BORDER_BOTTOM_STYLE) == strings[39])
                setAttribute(Atts.BORDER_BOTTOM_WIDTH, 0f);
            bt = getNumAttribute(Atts.BORDER_TOP_WIDTH, heightarg);
            br = getNumAttribute(Atts.BORDER_RIGHT_WIDTH, w);
            bb = getNumAttribute(Atts.BORDER_BOTTOM_WIDTH, heightarg);
            bl = getNumAttribute(Atts.BORDER_LEFT_WIDTH, w);
            cornerRadius = getNumAttribute(Atts.CORNER_RADIUS, w);
            if(!(this instanceof Td) && getPrevSibling()!=null && getPrevSibling() instanceof AbstractBlock){
                // Collapse top margin
                AbstractBlock abprev = (AbstractBlock)getPrevSibling();
                if (abprev.mb>mt) {
                    mt = 0;
                } else {
                    mt = mt-abprev.mb; 
                }
            }
            if(debug) log(strings[36]+w+strings[40]+guessHeight());
        }
        if(debug) log(strings[35]+availableWidth+strings[37]+edgew()+strings[38]+edgeh());
        return availableWidth;
    }

    /**
     * A convenience method to get the total horizontal gap between the left and right side
     * of this and the left and right side of the content box, i.e. the sum of the horizontal
     * <code>margin</code>, <code>padding</code> and <code>border-width</code> attributes.
     * Only valid once setEdges() has been called.
     * @return the horizontal gap between the edges and the content box.
     * @see #setEdges
     */
    public final float edgew() {
        return pl+ml+bl+pr+mr+br;
    }

    /**
     * A convenience method to get the total vertical gap between the top and bottom side
     * of this and the top and bottom side of the content box, i.e. the sum of the vertical
     * <code>margin</code>, <code>padding</code> and <code>border-width</code> attributes.
     * Only valid once setEdges() has been called.
     * @return the vertical gap between the edges and the content box.
     * @see #setEdges
     */
    public final float edgeh() {
        return pt+mt+bt+pb+mb+bb;
    }

    /**
     * Set the width of this container and its children, and return the width of this container. 
     * The width here is the "outside width", i.e. the sum of the width actually taken up by the contents, 
     * plus the padding, border and margins, as shown in Figure 8-4
     * of the CSS2 specification at <a href="http://www.w3.org/TR/REC-CSS2/box.html">http://www.w3.org/TR/REC-CSS2/box.html</a>.
     * The result is cached until a different width is requested.
     * @param w the available width of this object (plus margin etc), so child nodes
     * with <code>width="20%"</code> etc will feed off this value
     * @return the total edge-to-edge width this container wishes to take up
     * @throws SAXException if an error occurs.
     */
    public float setWidth(float w) throws SAXException {
        if (lastRequestedWidth!=w || this.w==0) {
            lastRequestedWidth = w;
            if (debug) {
            	log(strings[48]+w);
            }
            w = setEdges(w)-edgew();
            this.w = hasAttribute(Atts.WIDTH) ? w : 0;
            for(int i=0; i<kids.size(); i++){
                AbstractBlock block = (AbstractBlock)kids.get(i);
                float kidw = block.setWidth(w);
                if(!block.isAbsolute() && kidw>this.w) {
                    this.w = kidw;
                }
            }
            if (debug) {
            	log(strings[49]+this.w);
            }
            this.w += edgew();
        }
        return this.w;
    }

    /**
     * Sets the outside height of this block - i.e. the sum of the margin, border, padding and
     * content height of this object. The width of the object must already be set.
     * @return the full height of this object
     * @throws SAXException if an error occurs.
     */
    public float setHeight() throws SAXException {
        if (lastWidthArg!=w || h==0)  {
            lastWidthArg = w;
            if (debug) {
    			log(strings[54]);
            }
            h = 0;
            for(int i=0; i<kids.size(); i++){
                AbstractBlock kid = (AbstractBlock)kids.get(i);
                float kidh = kid.setHeight();
                if(!kid.isAbsolute()) h += kidh;
            }
            h += edgeh();
            float gh = guessHeight();
            if(gh>h) h = gh;    // If there's an explicitly set height then use that
            h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, 0)); 
            if (debug) {
    			log(strings[55]+h);
            }
        }
        return h;
    }
    
    /**
     * Returns the body height suggested by the value of the <code>height</code>
     * attribute, resolved against the parent's guessed height less the parent's
     * top and bottom edge heights, or zero if no height is set.
     * @return the body height suggested by the <code>height</code>
     * @throws SAXException if an error occurs.
     */
    protected final float guessHeight() throws SAXException {
        if(!Float.isNaN(guessedHeight)){
            return guessedHeight;
        }
        if (debug) {
    		log(strings[56]);
        }
        guessedHeight = 0;
        if (hasAttribute(Atts.HEIGHT)) {
            Node parent = getParent();
            if (parent instanceof AbstractBlock) {
                guessedHeight = getNumAttribute(Atts.HEIGHT, ((AbstractBlock)parent).guessHeight() - ((AbstractBlock)parent).edgeh()); 
            } else {
                guessedHeight = getNumAttribute(Atts.HEIGHT, 0); 
            }
        }
        if (debug) {
    		log(strings[57]+guessedHeight);
        }
        return guessedHeight;
    }

    /**
     * Returns a string representing this container's position, size, margins, borders
     * and padding. Used for debugging.
     */
    public final String thisrect() {
        return ("" +
            (x==0 ? "" : "" + x) + "" +
            (y==0 ? "" : "" + y) + "" +
            (w==0 ? "" : "" + w) + "" +
            (h==0 ? "" : "" + h) + strings[59] +
            (mt==0 ? "" : "" + mt) + "" +
            (bt==0 ? "" : "" + bt) + "" +
            (pt==0 ? "" : "" + pt) + strings[60] +
            (mr==0 ? "" : "" + mr) + "" +
            (br==0 ? "" : "" + br) + "" +
            (pr==0 ? "" : "" + pr) + strings[58] +
            (mb==0 ? "" : "" + mb) + "" +
            (bb==0 ? "" : "" + bb) + "" +
            (pb==0 ? "" : "" + pb) + strings[61] +
            (ml==0 ? "" : "" + ml) + "" +
            (bl==0 ? "" : "" + bl) + "" +
            (pl==0 ? "" : "" + pl));
    }

    /**
     * Set the x and y positions for this container block, taking into account
     * margins, padding, align, and so on. Does not descend to the children.
     */
    protected void setPos() throws SAXException {
        if (this instanceof Page) return;
        String dis = getStringAttribute(Atts.DISPLAY);
        if (debug) {
    		log(strings[11]+dis+strings[0]+layoutbox);
        }

        // Boxes with a layout box are placed relative to the paragraph's content box,
        // the others are placed inside the parent's content box.
        if (dis != strings[8] || layoutbox!=null) {
            if (dis == strings[8] && layoutbox!=null) {
                if (w==0) w = layoutbox.getWidth();
                if (h==0) h = layoutbox.getHeight();
                x = paragraph.x+paragraph.pl+paragraph.ml+paragraph.bl+layoutbox.getLeft()+x;
                y = paragraph.y+paragraph.pt+paragraph.mt+paragraph.bt-layoutbox.getTop()+y;
                if (this instanceof Span) { 
                    w += edgew(); h += edgeh();
                    x -= (pl+ml+bl); y -= (pt+mt+bt);
                } 
            } else {
                AbstractBlock parent = (AbstractBlock)getParent();
                AbstractBlock prev = (AbstractBlock)getPrevSibling();
                y = 0;
                x = 0;
                if (isAbsolute()) {
                    x = parent.x+parent.pl+parent.ml+parent.bl;
                    y = parent.y+parent.pt+parent.mt+parent.bt;
                } else {
                    x = parent.x + parent.pl + parent.ml + parent.bl;
                    if (prev == null) {
                        y = parent.y+parent.pt+parent.mt+parent.bt;
                    } else {
                        y = prev.y + prev.h;
                        float h = parent.h-parent.edgeh();
                        float y2 = prev.getNumAttribute(Atts.Y, h);
                        y -= y2;
                    }

                    // Inside a table cell, the cell's alignment is the default for the child
                    if (this.parent instanceof Td) {
                        setAttribute(Atts.ALIGN, this.parent, Atts.ALIGN);
                    }
                    if (this.parent instanceof Td) {
                        setAttribute(Atts.VERTICAL_ALIGN, this.parent, Atts.VERTICAL_ALIGN);
                    }

                    String align = getStringAttribute(Atts.ALIGN);
                    String valign = getStringAttribute(Atts.VERTICAL_ALIGN);
                    if ((align == strings[5] || strings[3] == align || strings[6] == valign || strings[10] == valign) && debug) {
                        log(strings[12]+align+strings[4]+valign+strings[1]+thisrect()+strings[2]+parent.w+strings[7]+parent.edgew());
    		    	}
                    if (strings[5] == align) {
                        x += parent.w - parent.edgew() - w;
                    } else if (strings[3] == align) {
                        x += (parent.w - parent.edgew() - w) / 2;
                    }
                    if ((strings[6] == valign || strings[10] == valign) 
                        && this == parent.kids.get(0)) {
                        float allh = 0;
                        for (int i=0; i<parent.kids.size(); i++) allh += ((AbstractBlock)parent.kids.get(i)).h;
                        if (strings[6] == valign) {
                            y+=parent.h-parent.edgeh()-allh;
                        } else if (strings[10] == valign) {
                            y+=(parent.h-parent.edgeh()-allh)/2;
                        }
                    }
                }
                x += getNumAttribute(Atts.X, parent.w-parent.edgew());
                y += getNumAttribute(Atts.Y, parent.h-parent.edgeh());
            }
        }
        if(debug) {
    		log(strings[9]+thisrect());
        } 
    }

    /**
     * Split this block in two at the given height, dividing its children between two
     * clones of this block which replace it in the tree. Returns the first part, or this
     * block if it can't be split.
     * @throws SAXException if an error occurs.
     */
    public AbstractBlock split(float height) throws SAXException {
        if (kids.size()<2) return this; // Can't break less than two children
        if (debug) {
    		log(strings[24]+height+strings[28]+this+strings[18]+getParent());
            }

        AbstractBlock[] b = new AbstractBlock[2];
        b[0] = (AbstractBlock)clone();
        b[1] = (AbstractBlock)clone();
        b[0].kids = new ArrayList();
        b[1].kids = new ArrayList();
        b[0].h = b[1].h = this.edgeh();   // tag on the size of the other stuff, particularly the padding
        height = height - (mt+pt+bt);
        for (int i=0;i<kids.size();i++) {
            AbstractBlock ab = (AbstractBlock)kids.get(i);
            if (ab.h>height && height>0 && ab.getAttribute(Atts.PAGE_BREAK_INSIDE)!=strings[31]) {
                ab = ab.split(height);
            }
            int j = ab.h<=height ? 0 : 1;
            // If the first child doesn't fit, don't split at all.
            if (j==1 && i==0) break;
            if (debug) {
                log(strings[13]+i+""+kids.size()+strings[23]+ab+strings[30]+j+strings[29]+ab.h+strings[22]+height);
            }
            b[j].addKid(ab);
            b[j].h+=ab.h;
            height-=ab.h;
        } // for i
        if (b[0].kids.size()==0) b[0] = null;
        if (b[1].kids.size()==0) b[1] = null;

        // Didn't split at all? Then don't.
        if (b[0]==null || b[1]==null) {
            if (debug) {
                log(strings[17]);
            }
            return this;
        }

        if (debug) {
    		log(strings[16]+kids.size()+strings[21]+h+strings[15]+getPrevSibling()+strings[26]+getNextSibling()+strings[27]+getParent());
        }
        this.replaceWith(b[0],b[1]);

        for (int i=0;i<2; i++) {
            if (debug) {
                log(strings[19]+i+strings[20]+b[i]+strings[14]+b[i].kids.size()+strings[21]+b[i].h+strings[15]+b[i].getPrevSibling()+strings[26]+b[i].getNextSibling()+strings[27]+b[i].getParent());                
            } 
        }
        if (this instanceof ListElement) ((ListElement)b[1]).markAdded();
        if(debug) {
    		log(strings[25]+b[0]);
        }
        return b[0];
    }

    /**
     * Return true if this block must not be split across pages: the test that
     * split() makes for each child, for use on the blocks of the body.
     */
    final boolean avoidsBreakInside() throws SAXException {
        return getAttribute(Atts.PAGE_BREAK_INSIDE)==strings[31];
    }

    public Object clone() {
        return (AbstractBlock)super.clone();
    }

    public float getOCW(float w) throws SAXException {
        if (debug) {
            log(strings[68]+w);
        }
        if (Float.isNaN(ocw)) {
            w = setEdges(w); // Initialize edge widths
            ocw = hasAttribute(Atts.WIDTH) ? w-edgew() : 0;
            for(int i=0;i<kids.size();i++){
                AbstractBlock block = (AbstractBlock)kids.get(i);
                if(!block.isAbsolute()){
                    float kidw = block.getOCW(w-edgew());
                    if (kidw>ocw) ocw = kidw;
                }
            }
            ocw+=edgew();
        }
        if (debug) {
            log(strings[69]+ocw);
        }
        return ocw;
    }

    public float getMCW(float w) throws SAXException {
        if(debug) {
            log(strings[72]+w);
        }
        if (Float.isNaN(mcw)) {
            w = setEdges(w); // Initialize edge widths
            if (document.getBooleanAttribute(Atts._BFG_USE_WIDTH_FOR_MIN_WIDTH)) {
                mcw = getNumAttribute(Atts.WIDTH, w-edgew());
            } else {
                mcw = getNumAttribute(Atts.MIN_WIDTH, w-edgew());
            }
            for(int i=0;i<kids.size();i++){
                AbstractBlock block = (AbstractBlock)kids.get(i);
                if(!block.isAbsolute()){
                    float kidw = block.getMCW(w-edgew());
                    if(debug){
                        log(strings[71]+mcw+strings[74]+kidw);
                    }
                    if (kidw>mcw) mcw = kidw;
                }
            }
            mcw+=edgew();
        }
        if (debug) {
            log(strings[73]+mcw);
        }
        return mcw;
    }
    
    public boolean addToParagraph(Paragraph para) throws SAXException {
        paragraph = para;
        String floatstyle = getStringAttribute(Atts.FLOAT);
        String clear = getStringAttribute(Atts.CLEAR);
        int cl = (clear==strings[63])?1:((clear==strings[5])?2:(clear==strings[64])?3:0);
        LayoutBox.Box lbb;
        if (floatstyle==strings[65]) {
            lbb = para.getLayoutBox().addBoxFullWidth(h);
        } else {
            if (floatstyle==strings[63]) {
                lbb = para.getLayoutBox().addBoxLeft(w, h, cl);
            } else if (floatstyle==strings[5]) {
                lbb = para.getLayoutBox().addBoxRight(w, h, cl);
            } else {
                String valign = getStringAttribute(Atts.VERTICAL_ALIGN);
                int vi = (valign == strings[62] ? 16 : (valign == strings[10] ? 32 : (valign == strings[6] ? 64 : 0))); 
                lbb = para.getLayoutBox().addBoxInline(w, h, vi);
            }
        }
        layoutbox = new LayoutBoxWrapper(lbb);                
        return false;
    }

    /**
     * Not supported by block elements; always throws an Error.
     */    
    public LayoutBoxWrapper[] sizeAndSplitInlines(){
        throw new Error(strings[70]);
    }

    /**
     * Shift the layoutbox in this block, and those of its children, by the given offsets.
     * @param x The horizontal offset.
     * @param y The vertical offset.
     * @param txt passed on to <code>LayoutBoxWrapper.moveBy</code>
     */
    public void moveLayoutBox(float x, float y, int txt) {
        if(debug){
            log(strings[46]+x+""+y+""+txt+strings[45]+kids.size()+strings[44]);
        }
        layoutbox.moveBy(x,y,txt);
        for (int i=0; i<kids.size(); i++) {
            Node n = (Node)kids.get(i);
            if (n instanceof AbstractBlock && ((AbstractBlock)n).layoutbox!=null) {
                ((AbstractBlock)n).moveLayoutBox(x,y,txt);
            } else {
                if(debug){
                    log(strings[47]+n+" "+(n instanceof AbstractBlock ? strings[43]: strings[42]));
                }
            }
               
        }
        if(debug){
            log(strings[41]);
        } 
    }

    private static String[] strings = {unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")), unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")), unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")), unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")), unscramble(xor("")), unscramble(xor("")), unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")), unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")),
            unscramble(xor("")),
            unscramble(xor("")), unscramble(xor("")),
            unscramble(xor(""))};

    private static char[] xor(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x68;
        }
        return chars;
    }

    // Decodes with a repeating five-character key; interned so the strings can be compared with ==
    private static String unscramble(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
