/*
 * Base class for the nodes of a report tree: each node holds its tag, id, de-duplicated class
 * names, locale and an Attributes object that resolves inline, CSS and inherited values against
 * the shared Document. Children sit in the kids list, and in-flow children are also chained
 * through prevSibling and nextSibling links that skip absolutely positioned nodes. The insert,
 * replace and clone methods keep the list and the links in step. The tree is walked recursively in
 * the order reset, predraw, draw and postdraw, and draw switches the PDF locale for each subtree.
 * Attributes are turned into PDFStyle objects for text and for borders and backgrounds.
 */
package org.galteza.report;

import java.awt.Color;
import java.awt.Paint;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.pdf2.CMYKColorSpace;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * Base class of all nodes in a <code>ReportBuilder</code> tree.
 */
abstract class Node implements Cloneable {

    /**
     * Values for the side argument of getGraphicsStyle, which adds the side to the left-border
     * colour and style attribute ids.
     */
    public static final int BORDER_LEFT = 0;
    public static final int BORDER_RIGHT = 1;
    public static final int BORDER_TOP = 2;
    public static final int BORDER_BOTTOM = 3;

    /**
     * Taken when the class loads, so log and logGlobal print milliseconds since then.
     */
    private static long startTime = System.currentTimeMillis();

    public static final float NOVAL = 0;
    /**
     * Shared zero-length array for nodes without classes, and the type argument for List.toArray.
     */
    private static final String[] emptyArray = new String[0];

    /**
     * The root Document of the tree; a Document refers to itself here.
     */
    public final Document document;
    private final String tag;
    private final String id;
    /**
     * Interned class names from the class attribute, with duplicates removed.
     */
    private final String[] tagClasses;
    public final boolean debug;
    /**
     * Copy of the constructor map, made before the id and class keys are removed; kept only for
     * Body, Page and PageBreak nodes and null for all others.
     */
    private final Map origAttributes;
    /**
     * Counts the clones made from this node; clone() uses it to number each new suffix.
     */
    private byte cloneCount;
    /**
     * Appended by toString, log and dump so that clones can be told apart: empty for an original
     * node, and one more number for each generation of cloning.
     */
    private String suffix;
    /**
     * May be null; addKid, setParent, setAttributes and the insert and replace methods fill it
     * from a neighbour or parent only when it is null (setParent always overwrites it).
     */
    private Locale locale;
    private Attributes attributes;
    /**
     * Child nodes in order; never created for CData nodes, and set to null by postdraw.
     */
    protected List kids;
    protected Node parent;
    /**
     * Links among in-flow siblings; addKid never gives an absolutely positioned kid a link to an
     * earlier kid.
     */
    private Node prevSibling;
    private Node nextSibling;
    /**
     * The PDF page this subtree draws on, pushed down by setPage; getTextStyle reads its current
     * font size as the default size.
     */
    PDFPage page;
    
    /**
     * Indent width shared by every node and by logGlobal, because it is static.
     */
    private static int depth = 0; // DEBUG
    /**
     * Source of the indent prefix in log and dump, taken as a substring of length depth or pos.
     */
    private static String indentation = unscramble(scrambleChars(""));

    /**
     * Five codes, 0 to 4, the same range as the indexes canSplitAfter returns.
     */
    public static final int AUTO = 0;
    public static final int JOIN = 1;
    public static final int SPLIT = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;
    
    /**
     * Constructor only for CData nodes, which borrow the document and the debug flag from the
     * parent and get no attributes, kids or tag; any other subclass gets an InternalError.
     */
    protected Node(Node parent) throws SAXException {
        if (!(this instanceof CData))
            throw new InternalError(strings[2]+this.getClass());
        this.document = parent.document;
        this.id = null;
        this.tag = null;
        this.tagClasses = emptyArray;
        this.debug = parent.debug;
        this.origAttributes = null;
        this.parent = parent;
    }
    
    /**
     * Create a new Node
     */
    protected Node(Map atts) throws SAXException {
        // Constructor for all other nodes; the map carries the document, CSS, tag, id, classes,
        // locale and the inline attributes.
        this.suffix = "";
        this.cloneCount = 0;
        // The copy is taken here, before the id and class keys are removed further down.
        if ((this instanceof Body) || (this instanceof Page) || (this instanceof PageBreak)) 
            this.origAttributes = new HashMap(atts);
        else
            this.origAttributes = null;
        
        // A Document is its own document and takes the CSS from the map. Every other node takes
        // its Document from the map, and the Document must carry the CSS that is read when the
        // Attributes are built.
        if (this instanceof Document) {
            this.document = (Document)this;
            this.document.css = (CSS)atts.get(strings[64]);
        }
        else {
            this.document = (Document)atts.get(strings[66]);
        }
        String id = (String)atts.get(strings[65]);
        String cssclasses = (String)atts.get(strings[63]);
        this.tag = (String)atts.get(strings[62]);
        // An empty id is stored as null, so getId and the registration in addKid treat it as
        // absent.
        this.id = (id==null || id.length()==0)?null:id.intern();
        // Splits the class list on single spaces and drops repeats. For "a b a" the loop yields
        // "a", then "b", then a second "a" that is skipped; then j becomes 6, which is past the
        // length of 5, so the loop ends with {a, b}.
        if (cssclasses != null && cssclasses.length() > 0) {
            int i = cssclasses.indexOf(' ');
            if (i < 0) {
                this.tagClasses = new String[1];
                this.tagClasses[0] = cssclasses.intern();
            } else {
                int j = 0;
                List list = new ArrayList(5);
                while (true) {
                    String s = cssclasses.substring(j, i).trim().intern();
                    if (!list.contains(s)) {
                        list.add(s);
                    }
                    j = i+1;
                    i = cssclasses.indexOf(' ', j);
                    if (i < 0)
                        i = cssclasses.length();
                    if (j > cssclasses.length())
                        break;
                }
                this.tagClasses = (String[])list.toArray(emptyArray);
            }
        } else {
            this.tagClasses = emptyArray;
        }
        // Debug output is on whenever the key is present, whatever its value.
        this.debug = atts.containsKey(strings[67]);
        locale = (Locale)atts.get(strings[61]);
        // The id and class keys are removed so that setInline below does not see them as style
        // attributes; this changes the caller's map.
        atts.remove(strings[65]);
        atts.remove(strings[63]);
        
        this.nextSibling = this.prevSibling = null;
        this.kids = new ArrayList();
        // Built last, because it needs document.css, which is set above.
        this.attributes = new Attributes(this, document.css);
        this.attributes.setInline(atts);
    }
    
    /**
     * Set Attributes from a temporary Map. If the map names a parent, it is adopted
     * and its locale is inherited when this node has none.
     */
    public void setAttributes(Map m) throws SAXException {
        // Only the parent entry of the map is used; the new parent's locale is inherited only if
        // this node has none.
        if (m.get(strings[11]) != null) {
            this.parent = (Node)m.get(strings[11]);
            if (locale == null) {
                locale = this.parent.locale;
            }
        }
    }
    
    public final Node getParent() {
        return parent;
    }

    public final Node getPrevSibling() {
        return prevSibling;
    }

    public final Node getNextSibling() {
        return nextSibling;
    }
    
    public final String getTag() {
        return tag;
    }
    
    /**
     * A Page is always absolute and a CData never is. Any other node is absolute when its POSITION
     * is identical (==) to one of two table entries, which needs interned strings.
     */
    public final boolean isAbsolute() throws SAXException {
        return (this instanceof Page) ? true : 
          ((this instanceof CData) ? false : 
          (getStringAttribute(Atts.POSITION)==strings[1] || getStringAttribute(Atts.POSITION)==strings[0]));
    }
    
    public final String getId() {
        return id;
    }
    
    public final String[] getTagClasses() {
        return tagClasses;
    }

    public Body getBody() {
        return document.getBody();
    }

    public final Document getDocument() {
        return document;
    }

    /**
     * Also true after postdraw has set kids to null.
     */
    public final boolean isLeaf() {
        return kids==null || kids.size()==0;
    }

    /**
     * Throws IndexOutOfBoundsException when there are no kids; check isLeaf first.
     */
    public final Node getFirstChild() {
        return (Node)kids.get(0);
    }
    
    public final Node getLastChild() {
        return (Node)kids.get(kids.size()-1);
    }
 
    public final Map getOrigAttributes() {
        return origAttributes;
    }
    
    public final void squash() {
        this.attributes.squash();
    }
    
    /**
     * Return Object for an attribute, skipping any inherited.
     */
    public final Object getDirectAttribute(int att) {
        return attributes.getDirectObject(att);
    }
    
    public final boolean hasAttribute(int att) throws SAXException {
        return attributes.hasKey(att);
    }

    /**
     * Return Object for an attribute, including inherited values.
     */
    public final Object getAttribute(int att) throws SAXException {
        return attributes.getObject(att);
    }

    public final URL getURLAttribute(int att) throws SAXException {
        return attributes.getURL(att);
    }

    public final String getStringAttribute(int att) throws SAXException {
        return attributes.getString(att);
    }
    
    public final boolean getBooleanAttribute(int att) throws SAXException {
        return attributes.getBoolean(att);
    }
    
    public final float getNumAttribute(int att, float dim) throws SAXException {
        return attributes.getNumber(att, dim);
    }
    
    public final byte getNumAttributeType(int att) throws SAXException {
        return attributes.getNumberType(att);
    }
    
    public final float getNumAttribute(int att) throws SAXException {
        // The one-argument form passes 100 as the second argument to Attributes.getNumber.
        return attributes.getNumber(att, 100);
    }

    public final int getIntAttribute(int att) throws SAXException {
        // Casting truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        return (int)attributes.getNumber(att, 100);
    }

    public final Color getColorAttribute(int att) throws SAXException {
        // getColor can return a Paint that is not a Color; the cast then fails, an error is
        // reported to the document, and null is returned.
        try {
            return (Color)attributes.getColor(att);
        } catch (ClassCastException e) {
            document.error(strings[9] + 
                           Atts.attToString(att) + 
                           strings[10]);
            return null;
        }
    }

    public final Paint getPaintAttribute(int att) throws SAXException {
        return attributes.getColor(att);
    }

    public final boolean isAttributeInherited(int att) {
        return attributes.isInherited(att);
    }

    public final boolean isAttributeTransient(int att) {
        return attributes.isTransient(att);
    }

    public final boolean isAttributeDirect(int att) {
        return attributes.isDirect(att);
    }

    /**
     * Set attribute from another Node
     */
    public final void setAttribute(int att, Node srcnode, int srcatt) throws SAXException {
        // Copies the value together with its weight from the source node, so the copy keeps the
        // source's priority when values compete.
        attributes.set(att, srcnode.attributes.getObject(srcatt), srcnode.attributes.getObjectWeight(srcatt));
    }

    /**
     * Return the size that an image should appear in the PDF based on resolution and
     * image and laytout attributes
     */
    public final float[] getImageSize(int resolutionAtt, int widthAtt, int heightAtt, PDFImage image) throws SAXException {
        // Starts from the image's pixel size and then applies resolution and the explicit size
        // attributes.
        float[] xy = new float[] { image.getWidth(), image.getHeight() };
        
        // Resolution defaults to 72. Each side is multiplied by the image DPI divided by the
        // resolution, so a 600-pixel-wide image with DPIX 144 and resolution 72 becomes 1200. A
        // resolution of 0 skips this scaling.
        float res = getNumAttribute(resolutionAtt, 72);
        if (res != 0) {
            xy[0] *= image.getDPIX() / res;
            xy[1] *= image.getDPIY() / res;
            if (debug) {
                log(strings[3]+(xy[0])+strings[6]+(xy[1])+strings[5]+res);
            }
        }
        
        // A zero width or height is derived from the other one, keeping the aspect ratio
        float widthInPoints = getNumAttribute(widthAtt, image.getWidth());
        float heightInPoints = getNumAttribute(heightAtt, image.getHeight());
        // The size attributes count only when they are present. A width of 0 with a nonzero height
        // sets the width to the image's width divided by its height, times the height.
        if (hasAttribute(widthAtt)) {
            if (widthInPoints != 0)
                xy[0] = widthInPoints;
            else if (heightInPoints != 0)
                xy[0] = (image.getWidth() / image.getHeight()) * heightInPoints;
        }
        // In the same way, a height of 0 with a nonzero width is found from the width.
        if (hasAttribute(heightAtt)) {
            if (heightInPoints != 0)
                xy[1] = heightInPoints;
            else if (widthInPoints != 0)
                xy[1] = (image.getHeight() / image.getWidth()) * widthInPoints;
        }

        if (debug)
            log(strings[4]+(xy[0])+strings[6]+(xy[1])+strings[5]+res);
        return xy;
    }
    
    /**
     * Set a single attribute in the node.
     */
    public final void setAttribute(String state, String name) throws SAXException {
        attributes.set(state, name);
    }

    /**
     * Set an exact Object into an attribute.
     */
    public final void setAttribute(int att, Object obj) throws SAXException {
        attributes.set(att, obj);
    }

    /**
     * Set a numeric attribute.
     */
    public final void setAttribute(int att, float numvalue) {
        attributes.set(att, numvalue);
    }

    /**
     * Set node's parent and take over its locale.
     */
    public void setParent(Node node) {
        // Unlike addKid, this always replaces the locale with the parent's, even when the parent's
        // locale is null.
        parent = node;
        locale = parent.locale;
    }

    /**
     * Appends a kid, links it into the sibling chain, registers its id and sets its parent and
     * locale.
     */
    public void addKid(Node n) throws SAXException {
        // A kid whose DISPLAY is identical to that one table entry gets a parent and a locale but
        // is not added to kids, linked or registered, so it is never drawn.
        if((n.attributes!=null)&&(n.getAttribute(Atts.DISPLAY)==strings[59])){
            if(n.locale==null) n.locale = this.locale;
            n.parent = this;
            return;
        }
        // Detaches the kid from any old neighbours on both sides, so that stale links from an
        // earlier parent or clone do not survive.
        if (n.prevSibling != null) {    // Unlink any previous siblings of the new kid
            n.prevSibling.nextSibling = null;
            n.prevSibling = null;
        }
        if (n.nextSibling != null) {
            n.nextSibling.prevSibling = null;
            n.nextSibling = null;
        }
        // When this node is a Tr and its grandparent's DIRECTION matches the table entry, kids are
        // put in front, so the order comes out reversed. The old first kid becomes the new kid's
        // next sibling. This needs a parent and a grandparent.
        if (this instanceof Tr && parent.parent.getAttribute(Atts.DIRECTION)==strings[60]) {
                        if (kids.size()>0) {
                            n.nextSibling = (Node)kids.get(0);
                            n.nextSibling.prevSibling = n;
                        }
                        kids.add(0, n);
        } else {
            // Otherwise the kid is appended. An in-flow kid is linked to the last kid that is not
            // absolute, skipping any absolute kids after it; an absolute kid gets no link to
            // earlier kids.
            int p = kids.size()-1;
            if (!n.isAbsolute()) { // Link siblings together
                while (p>=0 && ((Node)kids.get(p)).isAbsolute())
                    p--;
                if (p>=0) {
                    n.prevSibling = (Node)kids.get(p);
                    n.prevSibling.nextSibling = n;
                }
            }
            kids.add(n);
        }
        if (n.getId() != null) {
            document.registerID(n.getId(), n);
        }
        n.parent = this;
        if (n.locale == null) n.locale = this.locale;
        // Resets the kid's attributes after the parent is set, as reset() does for a whole
        // subtree.
        if (n.attributes != null) {
            n.attributes.reset();
        } 
    }

    /**
     * Add to a Page. If all current kids are absolutely positioned, the new
     * node is unlinked from its previous sibling.
     */
    public void addKidToPage(Node n) throws SAXException {
        // Unlinks the new node from its previous sibling only when every current kid is absolute,
        // or when there are no kids. Unlike addKid, it does not register the id or set the locale.
        boolean done = true;
        for (int i=0; i<kids.size(); i++) {
            if (!((Node)kids.get(i)).isAbsolute()) {
                done = false;
                break;
            }
        }
        if (done && n.prevSibling != null) {
            n.prevSibling.nextSibling = null;
            n.prevSibling = null;
        }
        n.parent = this;
        kids.add(n);
    }

    void reset() {
        // Clears cached attribute state for the whole subtree, depth first.
        if (attributes != null) { // will be null for CData
            attributes.reset();
        }
        if (kids != null) {
            int l = kids.size();
            for (int i=0; i<l; i++) {
                ((Node)kids.get(i)).reset();
            }
        }
    }
    /*
     * Prepare this node's child tree for drawing: lay it out and paginate it.
     * Nodes that lay out their kids override this.
     */
    void predraw() throws SAXException {
        // Recurses into every kid; subclasses that lay out their kids replace this.
        if (kids != null) {
            int l = kids.size();
            for (int i=0; i<l; i++) {
                ((Node)kids.get(i)).predraw();
            }
        }
    }

    /* 
     * Render this node's child tree
     */
    void draw() throws SAXException {
        // Switches the PDF locale for this subtree when this node has a locale, and restores it
        // afterwards. A Document keeps its locale set after drawing, and a null locale leaves the
        // current one in effect. kids must still exist, so this must run before postdraw.
        Locale oldLocale=null;
        Locale locale = getLocale();
        if (locale!=null) {
            oldLocale = document.getPDF().getLocale();
            if (debug) {
              log(strings[7]+locale);
            }
            document.getPDF().setLocale(locale);
        }
        int l = kids.size();
        for (int i=0; i<l; i++) {
            ((Node)kids.get(i)).draw();
        }
        if (oldLocale != null && !(this instanceof Document)) {
            if (debug) 
              log(strings[8]+oldLocale);
            document.getPDF().setLocale(oldLocale);
        }
    }
    
    public final Locale getLocale(){
        return locale;
    }
    
    /*
     * Called when the child has been rendered
     */
    void postdraw() throws SAXException {
        // Recurses first, then drops the kid list. After this, isLeaf reports true, and draw or
        // postdraw on this node would fail on the null list.
        int l = kids.size();
        for (int i=0; i<l; i++) {
            ((Node)kids.get(i)).postdraw();
        }
        kids = null;
    }
    
    final void log(String msg) {
        
        // A message with one prefix closes a level (indent drops by 2 before printing) and a
        // message with another opens one (indent grows by 2 after). A negative depth prints a
        // notice and is reset to 0.
        if(msg.startsWith(strings[84])){ 
            depth -= 2;  
        }
        if (depth < 0){
            System.out.println(strings[83]);
            depth = 0;
        }
        System.out.println(strings[79]+(System.currentTimeMillis()-startTime)+" "+indentation.substring(0,depth) + getTag() + strings[80] + id + suffix + strings[82] + msg);
        
        if(msg.startsWith(strings[81])){  
            depth += 2;  
        }
    }
    
    static final void logGlobal(String msg) {
        
        // The same depth handling as log, shared through the static depth, but without the node's
        // tag, id and suffix.
        if(msg.startsWith(strings[84])){ 
            depth -= 2;  
        }
        if (depth < 0){
            System.out.println(strings[83]);
            depth = 0;
        }
        System.out.println(strings[79]+(System.currentTimeMillis()-startTime)+" "+indentation.substring(0,depth) + msg);
        
        if(msg.startsWith(strings[81])){  
            depth += 2;  
        }
    }
    
    /**
     * Return a PDFStyle object for a block of text from a node.
     */
    public PDFStyle getTextStyle(float scale) throws SAXException {
        // Builds the text style: stretch, style and weight, then font lookup, spacing, colours,
        // decoration, line height, alignment and rise.
        if (debug) 
            log(strings[18]);
        PDFStyle style = new PDFStyle();
        
        // FONT_STYLE must resolve to a non-null string, because toLowerCase is called on it.
        String fontstyle = getStringAttribute(Atts.FONT_STYLE).toLowerCase();
        String fontweight = getStringAttribute(Atts.FONT_WEIGHT);
        String fontstretch = getStringAttribute(Atts.FONT_STRETCH);
        // Eight keywords map to stretch factors from 0.5 to 2.0. The excluded keyword and any
        // unknown value leave the PDFStyle default.
        if(fontstretch != null && !fontstretch.equals(strings[15])) {
            if (fontstretch.equals(strings[40]))
              style.setTextStretch(.5f);
            else if(fontstretch.equals(strings[19]))
              style.setTextStretch(.625f);
            else if(fontstretch.equals(strings[25]))
              style.setTextStretch(.75f);
            else if(fontstretch.equals(strings[12]))
              style.setTextStretch(.875f);
            else if(fontstretch.equals(strings[36]))
              style.setTextStretch(1.125f);
            else if (fontstretch.equals(strings[17]))
              style.setTextStretch(1.25f);
            else if (fontstretch.equals(strings[41]))
              style.setTextStretch(1.5f);
            else if(fontstretch.equals(strings[16]))
              style.setTextStretch(2.0f);
        }
        // Font style is 2 when both markers are present, 1 when only the first is present, 3 when
        // the third is present, and 0 otherwise.
        style.setFontStyle(((fontstyle.indexOf(strings[34])>=0)&&(fontstyle.indexOf(strings[35])>=0)) ? 2 : 
          ((fontstyle.indexOf(strings[34])>=0) ? 1 : 
          ((fontstyle.indexOf(strings[23])>=0)) ? 3 : 0));
        
        // Weight adds 2 for either style marker and 1 when FONT_WEIGHT is identical to the table
        // entry, so it ranges from 0 to 3; document.getFont receives it along with the family
        // name.
        int boldweight = 
          ((fontstyle.indexOf(strings[31])>=0 || fontstyle.indexOf(strings[33])>=0) ? 2 : 0) +
          (fontweight == strings[20] ? 1 : 0); 

        // The default size is the current font size of the page's style, so setPage must have run
        // first.
        float fontsize = getNumAttribute(Atts.FONT_SIZE, page.getStyle().getFontSize());
        // Font names are separated by commas; each is turned into a tab and split on tabs
        String families = getStringAttribute(Atts.FONT_FAMILY).replace(',', '\t')+"\t";
        int end = families.indexOf('\t');
        int start = 0;
        for (; end >= 0; end = families.indexOf('\t', start)) {
            String str = families.substring(start, end).trim();
            if ((str.charAt(0)=='"' || str.charAt(0)=='\'') &&
                (str.charAt(str.length() - 1)=='"' || str.charAt(str.length() - 1)=='\'')) {
                str = str.substring(1, str.length()-1);
            }
            PDFFont font = document.getFont(str, boldweight);
            if (font != null) {
                if (style.getFont()==null) {
                    style.setFont(font, fontsize);
                } else {
                    style.addBackupFont(font);
                }
            }
            start = end+1;
        }
        // No family resolved; an error is reported to the document.
        if (style.getFont() == null) {
          document.error(strings[27] +
                           getStringAttribute(Atts.FONT_FAMILY) + 
                           "");
        }
        style.setTextIndent(getNumAttribute(Atts.TEXT_INDENT, scale));
        // Letter spacing becomes thousandths of the font size: 1 at a 12-point font gives about
        // 83.3.
        style.setTrackKerning(getNumAttribute(Atts.LETTER_SPACING, 0) * 1000f / fontsize);
        style.setFillColor(getPaintAttribute(Atts.COLOR));
        style.setLineColor(getColorAttribute(Atts.OUTLINE_COLOR));
        // An outline width of 0 keeps the current line weighting; any other width replaces it.
        if (getNumAttribute(Atts.OUTLINE_WIDTH, 1) != 0)
          style.setLineWeighting(getNumAttribute(Atts.OUTLINE_WIDTH, style.getLineWeighting()));
        style.setTextUnderline(getStringAttribute(Atts.TEXT_DECORATION) == strings[21]);
        style.setTextStrikeOut(getStringAttribute(Atts.TEXT_DECORATION) == strings[22]);
        // Natural height is size times default leading, for example 12 × 1.2 = 14.4. An absolute
        // LINE_HEIGHT (type 1) of 18 gives a spacing ratio of 1.25. The value -98145 is replaced
        // by the natural height, giving a ratio of 1.
        float naturalLineHeight = (style.getFontSize() * style.getFont().getDefaultLeading());
        if (getNumAttributeType(Atts.LINE_HEIGHT) == 1) {
            float absLineHeight = getNumAttribute(Atts.LINE_HEIGHT,0);
            if(absLineHeight==-98145f){
                absLineHeight = naturalLineHeight;
            }
            style.setTextLineSpacing(absLineHeight / naturalLineHeight);
        } else {
            // A non-absolute LINE_HEIGHT is used directly. Its default depends on a document flag:
            // either font size divided by font leading, or the style's current spacing.
            style.setTextLineSpacing(getNumAttribute(Atts.LINE_HEIGHT, 
                document.getBooleanAttribute(Atts._BFG_CSS_LINE_HEIGHT) ?
                (float) ((style.getFontSize() / style.getFontLeading())) :
                style.getTextLineSpacing()));
        }
        
        // These calls change the node's attributes. With the flag set, a Paragraph inside a Td
        // first copies the cell's ALIGN and TEXT_ALIGN then takes it. Without the flag, TEXT_ALIGN
        // takes the paragraph's own ALIGN before the cell's ALIGN is copied in.
        if (document.getBooleanAttribute(Atts._BFG_HTML_LIKE_ALIGN_HANDLING)) {
            if (this instanceof Paragraph) {
                if (parent instanceof Td) {
                  setAttribute(Atts.ALIGN, parent, Atts.ALIGN);
                }
            }
            setAttribute(Atts.TEXT_ALIGN, this, Atts.ALIGN);
        } else {
            setAttribute(Atts.TEXT_ALIGN, this, Atts.ALIGN);
            if (this instanceof Paragraph) {
                if (parent instanceof Td) {
                  setAttribute(Atts.ALIGN, parent, Atts.ALIGN);
                }
            }
        }
        String textalign = getStringAttribute(Atts.TEXT_ALIGN);
        String valign = getStringAttribute(Atts.VERTICAL_ALIGN);
        // Two keywords use the font's superscript or subscript rise; a value that starts with a
        // digit is parsed as a length. A value with the prefix loses its first five characters and
        // is interned again so that the == tests below can match it.
        if (valign == strings[37]) {
            style.setTextRise(style.getFont().getSuperscriptPosition());
        } else if (valign == strings[28]) {
            style.setTextRise(style.getFont().getSubscriptPosition());
        }
        else if(valign!=null && Character.isDigit(valign.charAt(0))){
            style.setTextRise(Attributes.parseLength(valign, style.getFontLeading()/style.getFontSize(),
                                             style.getFontSize(), style.getFont()));
            
        }
        else if(valign!=null && valign.startsWith(strings[32]))
           valign=(valign.substring(5)).intern();
        
        // The flag adds horizontal bits (1, 4, 2 or 128, else 8) to vertical bits (16, 32 or 64,
        // else 0). For example, the second horizontal keyword with the first vertical one gives 4
        // + 16 = 20.
        style.setTextAlign(((textalign == strings[29]) ?  1   :
                            (textalign == strings[24]) ?  4   :
                            (textalign == strings[14]) ?  2   :
                            (textalign == strings[26]) ?  128 : 
                            /* default alignment */       8)  +
            
                           ((valign == strings[13]) ? 16 :
                            (valign == strings[38]) ? 32 :
                            (valign == strings[39]) ? 64 :
                                                      0) );
        if (hasAttribute(Atts.JUSTIFICATION_RATIO)) {
          // The ratio is clamped to the range 0 to 1, so 1.7 becomes 1 and -0.2 becomes 0.
          style.setTextJustificationRatio(Math.max(0, Math.min(1, getNumAttribute(Atts.JUSTIFICATION_RATIO))));
        }
        if (debug) 
          log(strings[30]);
        return style;
    }

    /** 
     * Return a PDFStyle object for graphics from a node, e.g. for a Block.
     */
    public PDFStyle getGraphicsStyle(float borderWidth, int side, PDFStyle style) throws SAXException {
        // With a null style, a new one is built with background fill, line cap and line join. A
        // style that is passed in is reused and changed for each further side.
        if (style==null) {
            style = new PDFStyle();
            style.setFillColor(getPaintAttribute(Atts.BACKGROUND_COLOR));
            String linecap = getStringAttribute(Atts.LINE_CAP);
            String linejoin = getStringAttribute(Atts.LINE_JOIN);
            style.setLineCap((linecap == strings[46] ? 1 : (linecap == strings[50] ? 2 : 0))); 
            style.setLineJoin((linejoin == strings[46] ? 1 : (linejoin == strings[45] ? 2 : 0)));
        }
        // A positive width sets the weight and the side's colour. The colour falls back to COLOR
        // and then to black when reading COLOR throws.
        if (borderWidth > 0) {
            style.setLineWeighting(borderWidth);
            Color c = getColorAttribute(Atts.BORDER_LEFT_COLOR + side);
            if (c==null) {
                try {
                    c = getColorAttribute(Atts.COLOR);
                }
                catch(ClassCastException e) {
                    c = CMYKColorSpace.BLACK;
                }
            }
            style.setLineColor(c);
            String linestyle = getStringAttribute(Atts.BORDER_LEFT_STYLE + side);
            // The dash is cleared first, so a pattern from a side drawn earlier with the same
            // style does not carry over.
            style.setLineDash(0,0,0);
            // Dotted patterns use a 0.01 dash with round caps and gaps of 4, 2 or 10 times the
            // width; a width of 2 gives gaps of 8, 4 and 20. Dashed patterns use equal on and off
            // lengths of 7, 3 or 10 times the width.
            if (linestyle!=null) {
                if(linestyle==strings[51]) {
                    style.setLineCap(1);
                    style.setLineDash(0.01f, borderWidth*4, (float)0);
                }
                else if(linestyle==strings[42]){
                    style.setLineCap(1);
                    style.setLineDash(0.01f, borderWidth*2, (float)0);
                }
                else if(linestyle==strings[48]){
                    style.setLineCap(1);
                    style.setLineDash(0.01f, borderWidth*10, (float)0);
                }
                else if(linestyle==strings[47]){
                    style.setLineDash(borderWidth*7, borderWidth*7, (float)0);
                }
                else if(linestyle==strings[44]){
                    style.setLineDash(borderWidth*3, borderWidth*3, (float)0);
                }
                else if(linestyle==strings[49]) {
                    style.setLineDash(borderWidth*10, borderWidth*10, (float)0);
                }
                else {
                    // Any other style is read as three integers for the dash. A parse failure is
                    // ignored and leaves the line solid.
                    StringTokenizer st2 = new StringTokenizer(linestyle,"");
                    try {
                       style.setLineDash(Integer.parseInt(st2.nextToken()), 
                                         Integer.parseInt(st2.nextToken()), 
                                         Integer.parseInt(st2.nextToken()));
                    }
                    catch(Exception exs){}   
                }
                // Form style is set on its own, after any dash choice.
                if(linestyle==strings[43]) {
                    style.setFormStyle(1);
                }
                else if (linestyle==strings[45]) {
                    style.setFormStyle(2);
                }
            }
        
        } else {
            // A width of zero or less means no line colour, so nothing is stroked.
            style.setLineColor(null);
        }
        return style;
    }
    
    public String toString() {
        // Builds the tag, then the id and class names when present, then the suffix.
        String s = ""
                + tag
                + (id!=null ? strings[58]+id : "");
        if (tagClasses.length>0) {
            s += strings[57];
            for (int i=0; i<tagClasses.length; i++) {
                s += (i==0?"":"") + tagClasses[i];
            }
            s += "";
        }
        s += suffix;
        return s+"";
    }

    public String dump() {
        return dumpIndented(0);
    }

    /**
     * CData is printed in long form. Other nodes print their text minus its last character, then
     * the attributes, then the kids one level deeper, then a closing line with the tag and suffix.
     */
    private String dumpIndented(int pos) {
        String indent = indentation.substring(0, pos);
        if (this instanceof CData) { // No attributes
            return indent + ""+ 
                   ((CData)this).toLongString() + strings[71];
        } else {
            String start = indent + this.toString().substring(0, this.toString().length()-1); // everything except the last character
            if (kids.size() > 0) {
                start += attributes.dump() + strings[70];
                for (Iterator i=kids.iterator(); i.hasNext(); ) {
                    start += ((Node)i.next()).dumpIndented(pos+1);
                }
                start += indentation.substring(0, pos) + strings[73]+tag+suffix + strings[70];
                return start;
            } else {
                return start + attributes.dump() + suffix+strings[72];
            }
        }
    }

    /**
     * Shallow copy: it has its own Attributes bound to the clone and its own kid list, but it
     * holds the same kid objects and keeps the original's sibling links and parent.
     */
    public Object clone() {
        Object clone = null;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException e) { }
        // The attributes are cloned; the kid list is copied but the kids are not cloned
        if (attributes!=null)
            ((Node)clone).attributes = attributes.clone((Node)clone);
        if (kids != null) {
            ((Node)clone).kids = new ArrayList(kids);
        }
        ((Node)clone).suffix = suffix + "" + (++cloneCount);
        return clone;
    }

    /**
     * Clone this node and, recursively, all of its kids.
     */
    public Node deepclone() throws SAXException {
        // The kid list from clone() is replaced by deep clones, whose copied links are cleared and
        // which are re-added through addKid. That rebuilds parent, sibling links and locale, and
        // registers any ids again.
        Node n1 = (Node)clone();
        if (kids != null) {
            ((Node)n1).kids = new ArrayList();
            int l = kids.size();
            for (int i=0; i<l; i++) {
                Node n2 = ((Node)kids.get(i)).deepclone();
                n2.nextSibling = null;
                n2.prevSibling = null;
                ((Node)n1).addKid(n2);
            }
        }
        return n1;
    }

    /**
     * Null gives null. A relative address is resolved against the document's base URL when there
     * is one. A malformed address produces a warning and returns null.
     */
    public final URL toURL(String url) throws SAXException {
        try {
            if (url==null) {
                return null;
            } else if (document.getBaseURL()==null) {
                return new URL(url);
            } else{
                return new URL(document.getBaseURL(), url);
            }
        }
        catch (MalformedURLException e) {
            if (document.getBaseURL()==null) {
                if (url.indexOf("")<0){
                    document.warning(strings[55] +
                                     url + 
                                     strings[54]);
                }else{
                    document.warning(strings[53] +
                                     url + 
                                     "");
                }
            } else {
                document.warning(strings[56] +
                                 url +
                                 strings[52] +
                                 document.getBaseURL() + 
                                 "");
            }
        }
        return null;
    }

    public void setPage(PDFPage page) {
        // Recursion stops at any node that already has this page, so its subtree is not visited
        // again.
        if (page != this.page) {
            this.page = page;
            for (int i=0; kids!=null && i<kids.size(); i++) {
                ((Node)kids.get(i)).setPage(page);
            }
        }
    }
    
    /**
     * Unlink this node from its previous sibling
     */
    public void becomeFirstSibling() {
        if (prevSibling != null) {
            prevSibling.nextSibling = null;
            prevSibling = null;
        }
    }

    /**
     * Unlink this node from its next sibling
     */
    public void becomeLastSibling() {
        if (nextSibling != null) {
            nextSibling.prevSibling = null;
            nextSibling = null;
        }
    }

    /**
     * Inserts the node right after this one, both in the links and in the parent's kid list. The
     * node takes this node's parent and, when it has none, its locale.
     */
    public void addNodeAfter(Node node) {
        node.parent = parent;
        node.prevSibling = this;
        node.nextSibling = nextSibling;
        if (node.locale == null) node.locale = locale;
        if (nextSibling != null) {
            nextSibling.prevSibling = node;
        }
        nextSibling = node;
        for (ListIterator li = parent.kids.listIterator(); li.hasNext(); ) {
            if (li.next() == this) {
                li.add(node);
                return;
            }
        }
    }

    /**
     * Inserts the node right before this one. Both link states are printed to standard error on
     * every call. When this node is the first kid, the node is put at index 0; otherwise the
     * iterator steps back and inserts in front of this node.
     */
    public void addNodeBefore(Node node) {
        node.parent = parent;
        node.nextSibling = this;
        node.prevSibling = prevSibling;
        if (node.locale == null) node.locale = locale;
        if (prevSibling != null) {
            prevSibling.nextSibling = node;
        }
        prevSibling = node;
        System.err.println(strings[87]+this+strings[88]+prevSibling+strings[86]+nextSibling);
        System.err.println(strings[85]+node+strings[88]+node.prevSibling+strings[86]+node.nextSibling);
        if (this == parent.kids.get(0)) {
            parent.kids.add(0, node);
            return;
        }
        for (ListIterator li = parent.kids.listIterator(); li.hasNext(); ) {
            if (li.next() == this) {
                li.previous();
                li.add(node);
                return;
            }
        }
    }
    
    /**
     * Replace this Node with another Node
     */
    public void replaceWith(Node node) {
        // The node takes over both neighbours' links and this node's place in the parent's list.
        // Its parent field is not assigned here.
        node.prevSibling = prevSibling;
        if (prevSibling!=null) {
            node.prevSibling.nextSibling = node;
        }
        node.nextSibling = this.nextSibling;
        if(node.locale==null) node.locale=locale;
        if (this.nextSibling!=null) {
            node.nextSibling.prevSibling = node;
        }
        for (ListIterator li = parent.kids.listIterator(); li.hasNext(); ) {
            if (li.next() == this) {
                li.remove();
                li.add(node);
            }
        }
    }
    
    /**
     * Replace this Node with another twin Node
     */
    public void replaceWith(Node node1, Node node2) {
        // node1 and node2 take this node's place in that order, linked to each other and to this
        // node's former neighbours.
        node1.nextSibling = node2;
        node2.prevSibling = node1;
        node1.prevSibling = this.prevSibling;
        if(this.prevSibling!=null){
            node1.prevSibling.nextSibling = node1;
        }
        node2.nextSibling = this.nextSibling;
        if(this.nextSibling!=null){
            node2.nextSibling.prevSibling=node2;
        }
        if(node1.locale==null) node1.locale=locale;
        if(node2.locale==null) node2.locale=locale;
        for (ListIterator li = parent.kids.listIterator(); li.hasNext(); ) {
            if (li.next() == this) {
                li.remove();
                li.add(node1);
                li.add(node2);
            }
        }
    }

    /**
     * Replace this Node with several other Nodes
     */
    public void replaceWith(Node[] nodes) {
        // Chains the array in order and links its ends to this node's neighbours. Each node takes
        // this node's parent and, when it has none, its locale. The array must not be empty,
        // because nodes[0] is read.
        for (int i=0; i<nodes.length; i++) {
            if (i<nodes.length-1) {
                nodes[i].nextSibling = nodes[i+1];
            }
            if (i>0) {
                nodes[i].prevSibling = nodes[i-1];
            }
        }
        nodes[0].prevSibling = prevSibling;
        if (prevSibling!=null) {
            nodes[0].prevSibling.nextSibling = nodes[0];
        }
        nodes[nodes.length-1].nextSibling = nextSibling;
        if (nextSibling!=null) {
            nodes[nodes.length-1].nextSibling.prevSibling = nodes[nodes.length-1];
        }
        for (ListIterator li = parent.kids.listIterator(); li.hasNext(); ) {
            if (li.next() == this) {
                li.remove();
                for (int i=0; i<nodes.length; i++) {
                    nodes[i].parent = parent; // All siblings!
                    li.add(nodes[i]);
                    if (nodes[i].locale == null) nodes[i].locale = locale;
                }
            }
        }
    }

    /**
     * Returns the index in the five-entry list of this node's PAGE_BREAK_AFTER, or 0 when it does
     * not match. The next sibling's PAGE_BREAK_BEFORE is searched only from that index on, so the
     * result is the larger match: own 1 and next 3 give 3, while own 1 and next 0 stay 1.
     */
    public final int canSplitAfter() throws SAXException {
        int i = 0;
        String s1[] = { strings[78], strings[77], strings[75], strings[29], strings[14] };
        if (debug) 
          log(strings[76]);
        String s2 = getStringAttribute(Atts.PAGE_BREAK_AFTER);
        for (int k=0; k<s1.length; k++) {
            if (s1[k].equals(s2)) {
                i = k; 
                break;
            }
        }
        if (this.nextSibling != null) {
            s2 = this.nextSibling.getStringAttribute(Atts.PAGE_BREAK_BEFORE);
            for (int k=i; k<s1.length; k++) {
                if (s1[k].equals(s2)) {
                    i = k; 
                    break;
                }
            }
        }
        if (debug) 
            log(strings[74] + i);
        return i;
    }
    
    /**
     * Does nothing here; subclasses may override.
     */
    public void setXMP(String md) {}
    
    /**
     * Reads "en_US_POSIX" as language "en", country "US" and variant "POSIX". "en-GB" gives
     * language "en" and country "GB". "en" keeps the country of def. A null identifier returns def
     * unchanged, and one country code is swapped for another from the table.
     */
    static final Locale parseLocale(String identifier, Locale def) {
        if(identifier==null) return def;
        String lang, country, variant=null;
        country = def.getCountry();
        if (identifier.length()>7 && (identifier.charAt(5)=='-' || identifier.charAt(5)=='_')) {
            variant = identifier.substring(6);
        }
        if (identifier.length()>4 && (identifier.charAt(2)=='-' || identifier.charAt(2)=='_')) {
            country = identifier.substring(3,5);
            if (country.equals(strings[69]))
                country = strings[68];
        }
        lang = identifier.substring(0,2);
        return (variant!=null) ? new Locale(lang, country, variant) : new Locale(lang, country);
    }
        
    private static char[] scrambleChars(String str) {
        // Returns the characters of the string; an array of exactly one character is first XORed
        // with 0x28.
        char[] original = str.toCharArray();
        if (original.length == 1)
            original[0] ^= (char)0x28;
        return original;
    }
	
	private static String unscramble(final char[] arg) {
	    // XORs each character in place with one of five values chosen by its index modulo 5, and
	    // returns the interned string.
	    int size = arg.length;
	    final char[] chars = arg;
	    for (int n=0; size>n; n++) {
	        chars[n] ^= (char)(n%5==0?123:(n%5==1?82:
	          (n%5==2?114:(n%5==3?77:40))));
	    }
	    return new String(chars).intern();
	}
	
	
	/**
	 * Message and keyword table used by index throughout this class. Entries are interned, so the
	 * == tests above match only identical interned values.
	 */
	private static String strings[] = {
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	    unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
	}; 

}
