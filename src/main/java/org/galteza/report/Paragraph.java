/*
 * Lays out one paragraph block of a report. Adjacent text children are merged, and other children
 * become inline floats. setWidth sizes the paragraph from its preferred width (ocw) and minimum
 * width (mcw). setHeight then fills a LayoutBox, which draw paints at the content origin and split
 * cuts in two under orphan and widow limits. setWidth must run before setHeight, because the
 * LayoutBox width comes from w. draw clears the cached layoutBox and textStyle, so the next
 * setHeight rebuilds them. Every string used in attribute comparisons and debug logs comes from
 * the lookupStrings table built at class load.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/*
 * 
 * The class representing paragraphs.
 * 
 */
final class Paragraph extends AbstractBlock {
    
    /**
     * Filled once by getTextStyle and reused after that. draw resets it to null, and split hands
     * the same instance to the new half.
     */
    private PDFStyle textStyle;
    /**
     * Built by setHeight. A non-null value makes setHeight return its cached height, and draw and
     * split both need it to be present.
     */
    private org.galteza.pdf2.LayoutBox layoutBox;
    /**
     * Set by setHeight only when the trim-initial-leading flag is on. It is leading minus font
     * size, floored at 0; for example, leading 14 and size 12 give 2. It is taken off the height
     * and off the drawing y.
     */
    private float leadingTrim;

    public Paragraph(Map atts) throws SAXException {
        super(atts);
    }
    
    final org.galteza.pdf2.LayoutBox getLayoutBox() {
        return layoutBox;
    }
    
    /**
     * Optionally splits a text child by case, merges adjacent plain text, and turns every other
     * kind of child into an inline float. Entries are compared by reference (==), so the order of
     * the lookupStrings table matters.
     */
    public void addKid(Node node) throws SAXException {
        boolean add = true;
        // If splitByCase returns false, the text child is dropped and never added.
        if (node instanceof CData && getAttribute(Atts.FONT_VARIANT)==lookupStrings[46]) {
            add = ((CData)node).splitByCase();
        }
        if (add) {
            // Text merges into the previous child only when neither child is a Break and neither
            // isVoodoo. A Break is always added as its own child.
            if (kids.size() > 0 && node instanceof CData && !(node instanceof Break)) {
                Node node1 = (Node)kids.get(kids.size()-1);
                if (node1 instanceof CData && !(node1 instanceof Break) && !((CData)node).isVoodoo() && !((CData)node1).isVoodoo()) {
                    ((CData)node1).append((CData)node);
                } else {
                    super.addKid(node);
                }
            } else if (!(node instanceof CData) && node.getAttribute(Atts.DISPLAY) != lookupStrings[45] && node.getAttribute(Atts.DISPLAY) != lookupStrings[43]) {
                // A non-text child whose display is neither entry 45 nor entry 43 is given display
                // entry 45 and float entry 44 before it is added.
                node.setAttribute(Atts.DISPLAY, lookupStrings[45]);
                node.setAttribute(Atts.FLOAT, lookupStrings[44]);
                super.addKid(node);
            } else {
                super.addKid(node);
            }
        }
    }
    
    /**
     * The argument is ignored: the first call passes this.w to the superclass and caches the
     * result until draw clears it.
     */
    public PDFStyle getTextStyle(float w) throws SAXException {
        if (textStyle == null) {
            textStyle = super.getTextStyle(this.w);
        }
        return textStyle;
    }
    
    void draw() throws SAXException {
        if (debug) {
            log(lookupStrings[27]+this.thisrect()+lookupStrings[28]+getTextStyle(0));
        }
        // Children are drawn and the layout box painted only when drawBackground returns true.
        // postDrawBackground runs either way.
        if (drawBackground()) {
            for (int i=0; i<kids.size(); i++) {
                ((Node)kids.get(i)).draw();
            }
            // The box origin is x plus pl, ml and bl, and y plus pt, mt and bt, moved up by
            // leadingTrim to match the height trimmed in setHeight.
            page.drawLayoutBox(this.layoutBox, x+pl+ml+bl, y+pt+mt+bt-leadingTrim);
        }
        postDrawBackground();
        // Clearing both caches means the next setHeight builds a fresh layout box and style
        // instead of returning stale values.
        this.layoutBox = null;
        this.textStyle = null;
        if (debug) {
            log(lookupStrings[26]);
        }
    }
    
    public float setWidth(float w) throws SAXException {
        // A nonzero w means setWidth already ran, so repeat calls return the first result and
        // ignore the new argument.
        if (this.w != 0) {
            return this.w;
        }
        if (debug) {
            log(lookupStrings[32]+w);
        }
        w = setEdges(w);
        // Without an explicit WIDTH, the paragraph shrinks to its preferred width; for example,
        // 500 available with getOCW 120 gives 120. MIN_WIDTH and then mcw can only raise the
        // result.
        this.w = hasAttribute(Atts.WIDTH) ? w : Math.min(w,getOCW(w));
        if (hasAttribute(Atts.MIN_WIDTH)) {
            this.w = Math.max(this.w,getNumAttribute(Atts.MIN_WIDTH, w));
        }
        if (!Double.isNaN(mcw) && this.w < mcw) {
            this.w = mcw;
        }
        for (int i=0, length=kids.size(); i<length; i++) {
            Node node = (Node)kids.get(i);
            if (node instanceof AbstractBlock) {
                AbstractBlock block = (AbstractBlock)node;
                // Each block child gets the inner width, this.w minus edgew; for example, 400
                // minus 20 gives 380.
                float v = this.w - edgew();
                String floatAtt = node.getStringAttribute(Atts.FLOAT);
                if (floatAtt != null) {
                    // Floating children have getMCW called before setWidth; the return value is
                    // discarded.
                    block.getMCW(w);
                    // A child floated with entry 31 or entry 34 and no WIDTH gets half the inner
                    // width, so 380 becomes 190.
                    if ((floatAtt==lookupStrings[31] || floatAtt==lookupStrings[34]) && !node.hasAttribute(Atts.WIDTH)) {
                        v /= 2;
                    }
                }
                block.setWidth(v);
            }
        }
        if (debug) {
            log(lookupStrings[33]+this.w);
        }
        return this.w;
    }
    
    public float setHeight() throws SAXException {
        if (this.layoutBox != null) {
            return h;
        }
        if (debug) {
            log(lookupStrings[42]+this.w);
        }
        h = 0;
        // The 0.1 added to the inner width gives the layout box a little slack.
        layoutBox = new org.galteza.pdf2.LayoutBox(this.w-edgew()+0.1f, getLocale());
        layoutBox.setStyle(getTextStyle(0));
        int size = kids.size();
        // For this whitespace mode with the document flag set, at most two trailing Break children
        // are removed from kids itself, and size shrinks to match.
        if (getStringAttribute(Atts.WHITESPACE)==lookupStrings[41] && document.getBooleanAttribute(Atts._BFG_TRIM_TRAILING_PRE_NEWLINE)) {
            if (size > 0 && kids.get(size-1) instanceof Break) {
                kids.remove(--size);
            }
            if (size > 0 && kids.get(size-1) instanceof Break) {
                kids.remove(--size);
            }
        }
        boolean changed = true; // starts true, so the span pass below always runs
        // Only the first size children are laid out. Block children get their own height first, so
        // their size is known before they join the layout box.
        for (int i=0; i<size; i++) {
            Node node = (Node)kids.get(i);
            if (node instanceof CData) {
                changed |= ((CData)node).addToParagraph(this);
            } else if (node instanceof VisibleInlineNode) {
                if (node instanceof AbstractBlock) {
                    ((AbstractBlock)node).setHeight();
                }
                changed |= ((VisibleInlineNode)node).addToParagraph(this);
            }
        }
        layoutBox.flush();
        // The height is the flushed box height plus edgeh plus a fixed 0.05.
        h = layoutBox.getHeight() + edgeh();
        h += 0.05f; 
        if (document.getBooleanAttribute(Atts._BFG_BUGGY_PRE_HEIGHT_CALC) && lookupStrings[41].equals(getTag()) && hasAttribute(Atts.WIDTH) && size > 0) {
            Node node = (Node)kids.get(size-1);
            if (!(node instanceof Break) && node instanceof CData && ((CData)node).toLongString().length() == 0) {
                h -= textStyle.getFontLeading();
            }
        }
        if (document.getBooleanAttribute(Atts._BFG_TRIM_INITIAL_LEADING)) {
            leadingTrim = Math.max(0,getTextStyle(0).getFontLeading()-getTextStyle(0).getFontSize());
            // Follows the last child down through nested Spans to the deepest last node.
            Node node = (kids.size()==0 ? null : (Node)kids.get(kids.size()-1));
            while (node != null && node instanceof Span) {
                node = (Node)(node.kids.size()==0 ? null : node.kids.get(node.kids.size()-1));
            }
            if (debug) {
                log(lookupStrings[38]+getStringAttribute(Atts.WHITESPACE)+lookupStrings[37]+node);
            }
            // With no such node, one full leading is added, so an empty paragraph still takes a
            // line's height.
            if (node == null) {
                h += getTextStyle(0).getFontLeading();
            } else {
                // In this whitespace mode, whitespace-only text nodes are skipped backwards. A
                // trailing Break then adds its parent's leading, so the final blank line keeps its
                // height.
                if (getStringAttribute(Atts.WHITESPACE)==lookupStrings[41]) {
                    while (node != null && node instanceof CData && ((CData)node).toLongString().trim().length()==0) {
                        node = node.getPrevSibling();
                    }
                }
                if (node != null && node instanceof Break) {
                    h += ((Break)node).getParent().getTextStyle(0).getFontLeading();
                }
            }
            h -= leadingTrim;
        }
        if (changed) {
            for (int i=0; i<kids.size(); i++) {
                Node node = (Node)kids.get(i);
                if (node instanceof Span) {
                    ((Span)node).sizeAndSplitInlines();
                    ((Span)node).layoutbox.getLeft();
                }
            }
        }
        if (debug) {
            log(lookupStrings[40]+getTextStyle(0).getTextLineSpacing()+lookupStrings[39]+h);
        }
        // MIN_HEIGHT acts as a floor on the height computed above.
        h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT));
        return h;
    }
    
    /**
     * Returns the paragraph's preferred content width plus edgew. The style is loaded first so
     * updateOcw can read the text indent.
     */
    public float getOCW(float w) throws SAXException {
        if (debug) {
            log(lookupStrings[0]+w+"");
        }
        getTextStyle(0);
        updateOcw(w);
        float v = ocw + edgew();
        if (debug) {
            log(lookupStrings[1]+ocw+lookupStrings[2]+v);
        }
        return v;
    }
    
    /**
     * Returns the minimum content width plus edgew. setWidth uses it as its lower bound.
     */
    public float getMCW(float w) throws SAXException {
        if (debug) {
            log(lookupStrings[36]+w+"");
        }
        updateMcw(w);
        float e = edgew();
        if (debug) {
            log(lookupStrings[35]+mcw+""+e+""+(mcw+e));
        }
        return mcw + e;
    }
    
    /**
     * ocw is computed only while it is NaN, which is how "not yet computed" is marked. Every child
     * must be a VisibleInlineNode, or the cast throws.
     */
    private void updateOcw(float w) throws SAXException {
        getTextStyle(0);
        if (debug) {
            log(lookupStrings[29]);
        }
        if (Float.isNaN(ocw)) {
            setEdges(w);
            ocw = 0;
            float v = 0;
            // Child widths are summed per line, with a Break starting a new line, and the widest
            // line wins. For example, 30 and 40, then a Break, then 50 gives 70; adding 0.1 and
            // the text indent gives 70.1 plus indent.
            for (int i=0, l=kids.size(); i<l; i++) {
                VisibleInlineNode node = (VisibleInlineNode)kids.get(i);
                if (node instanceof Break) {
                    if (v > ocw) {
                        ocw = v;
                    }
                    v = 0;
                } else {
                    v += node.getOCW(0);
                }
            }
            if (v > ocw) {
                ocw = v;
            }
            ocw += 0.1 + getTextStyle(0).getTextIndent();
        }
        if (debug) {
            log(lookupStrings[30]+ocw);
        }
    }
    
    /**
     * mcw is also computed only while it is NaN.
     */
    private void updateMcw(float w) throws SAXException {
        if (debug) {
            log(lookupStrings[47]);
        }
        if (Float.isNaN(mcw)) {
            setEdges(w);
            mcw = 0;
            String ws = getStringAttribute(Atts.WHITESPACE);
            // In either of these whitespace modes, lines cannot break inside, so the minimum width
            // equals ocw.
            if (ws==lookupStrings[49] || ws==lookupStrings[41]) {
                updateOcw(w);
                mcw = ocw;
            } else {
                // Otherwise mcw is the widest child minimum, with the text indent added to the
                // first child only. For example, widths 20 and 35 with indent 10 give max(30, 35)
                // = 35, plus 0.1 = 35.1.
                for (int i=0, l=kids.size(); i<l; i++) {
                    VisibleInlineNode node = (VisibleInlineNode)kids.get(i);                    
                    float v = node.getMCW(0);
                    if (i == 0) {
                        v += getTextStyle(0).getTextIndent();
                    }
                    if (v > mcw) {
                        mcw = v;
                    }
                }
                mcw += 0.1;
            }
        }
        if (debug) {
            log(lookupStrings[48]+mcw);
        }
    }
    
    /**
     * Splits at the available height rh. When a split is possible, the second half is inserted as
     * the next sibling and this paragraph is returned either way. Returning this with no sibling
     * added means no split happened. setHeight must have run first, because layoutBox is used
     * directly.
     */
    public AbstractBlock split(float rh) throws SAXException {
        int orphans = (int)getNumAttribute(Atts.ORPHANS);
        int widows = (int)getNumAttribute(Atts.WIDOWS);
        int lines = layoutBox.getNumberOfLines();
        if (debug) {
            log(lookupStrings[18]+rh+lookupStrings[13]+orphans+lookupStrings[14]+widows
                +lookupStrings[21]+lines+lookupStrings[16]+layoutBox.getHeight()
                +lookupStrings[23]+edgeh());
        }
        if (widows+orphans > lines) { // Can't split into two paragraphs
            if (debug) {
                log(lookupStrings[9]);
            }
            return this;
        }
        // Takes the edges off rh, except mb, so rh can be compared with line positions inside the
        // box.
        rh -= (edgeh()-mb);
        // height of the whole layout box before it is split
        float originalHeight = layoutBox.getHeight();
        
        for (int i=0, l=kids.size(); i<l; i++) {
            if (kids.get(i) instanceof AbstractBlock) {
                AbstractBlock n = (AbstractBlock)kids.get(i);
                n.layoutbox.getLeft();
            }
        }
        
        // Line positions are negative offsets from the box top, so they are negated before being
        // compared with rh.
        org.galteza.pdf2.LayoutBox.Box boxes[] = layoutBox.getBoxes();
        for (int i=0; i<boxes.length; i++) {
            int line = boxes[i].getLineNumber();
            if (line == orphans-1) { // last orphan line
                if (debug) {
                    log(lookupStrings[20]+line+lookupStrings[7]+boxes[i].getLineBottom()+lookupStrings[8]+rh);
                }
                if (-boxes[i].getLineBottom() > rh) { // last orphan line doesn't fit, so don't split
                    if (debug) {
                        log(lookupStrings[10]+line+lookupStrings[4]+(-boxes[i].getLineBottom()));
                    }
                    return this;
                }
                break;
            }
        }
        
        for (int i=boxes.length-1; i>=0; i--) {
            int line = boxes[i].getLineNumber();
            if (line == lines-widows-1) { // line just before the widows
                if (debug) {
                    log(lookupStrings[25]+line+lookupStrings[7]+boxes[i].getLineTop()+lookupStrings[8]+rh);
                }
                if (-boxes[i].getLineTop() < rh) { // move the split up so the widows stay together
                    rh = -boxes[i].getLineTop() + 0.5f;
                    if (debug) {
                        log(lookupStrings[24]+rh+lookupStrings[6]);
                    }
                }
                break;
            }
        }
        
        // The children are copied aside and the list emptied before cloning. Only block children
        // are then put back, each into one half or the other.
        List kids = new ArrayList(this.kids);
        this.kids.clear();
        Paragraph that = (Paragraph)this.clone();
        that.textStyle = textStyle;
        that.leadingTrim = leadingTrim;
        // splitAt returns the part below rh, and this.layoutBox keeps the first part. Its line
        // count is the first line number in the new half.
        that.layoutBox = layoutBox.splitAt(rh);
        int firstLineInThat = layoutBox.getNumberOfLines();
        this.h = edgeh() + layoutBox.getHeight();
        that.h = edgeh() + that.layoutBox.getHeight();
        for (int i=0; i<kids.size(); i++) {
            if (kids.get(i) instanceof AbstractBlock) {
                AbstractBlock n = (AbstractBlock)kids.get(i);
                if (debug) {
                    log(lookupStrings[11]+i+""+kids.size()+lookupStrings[17]+n+lookupStrings[3]+n.layoutbox);
                }
                // Blocks on the moved lines are shifted up by the height removed, for example 300
                // minus 120 gives 180. They are then re-parented to the new half and have their
                // page reset.
                if (n.layoutbox.getLineNumber() >= firstLineInThat) { // This one goes in the new layoutbox
                    n.moveLayoutBox(0, originalHeight - that.layoutBox.getHeight(), firstLineInThat);
                    n.paragraph = that;
                    n.page = null;
                    that.addKid(n);
                } else {
                    addKid(n);
                }
            }
        }
        addNodeAfter(that);
        
        if (debug) {
            log(lookupStrings[15]+this.layoutBox.getHeight()+lookupStrings[19]+this.layoutBox.getNumberOfLines()+lookupStrings[5]+that.layoutBox.getHeight()+lookupStrings[12]+that.layoutBox.getNumberOfLines()+lookupStrings[22]);
        }

        return this;
    }
    
    /**
     * Interned strings built at class load. Code elsewhere compares attribute values by reference
     * with entries at fixed indexes, and the debug logs use other entries, so entries must stay in
     * this order.
     */
    private static String[] lookupStrings = {
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
        unscramble(scrambleChars("")), unscramble(scrambleChars(""))
    };

    /**
     * Converts the text to a char array, flipping a single-character input with 0x28 and leaving
     * longer input unchanged.
     */
    private static char[] scrambleChars(String s) {
        char c[] = s.toCharArray();
        if (c.length == 1) {
            c[0] = (char)(c[0] ^ 0x28);
        }
        return c;
    }

    /**
     * Each char is XORed in place with a key that repeats every five positions. The result is
     * interned, so equal text yields one shared instance that == can match.
     */
    private static String unscramble(char c[]) {
        for (int i=0, l=c.length; i<l; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 40;
                    break;
            }
            c[i] = (char)(c[i] ^ key);
        }
        return new String(c).intern();
    }
}
