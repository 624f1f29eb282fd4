/*
 * Holds one run of character data from a report source and turns it into text boxes inside a
 * paragraph's layout. The text lives as a window (offset, length) into a char buffer, which
 * prepare() edits in place. prepare() runs lazily from getOCW, getMCW or addToParagraph: it trims,
 * requotes, applies case transforms and ligatures, and measures the text. addToParagraph then
 * places the text in the paragraph's LayoutBox. draw() must come after that: it fills in
 * page-number or page-count placeholders on the stored box, then drops both the box and the
 * buffer. splitByCase can instead replace the node with upper-case runs and span-wrapped
 * lower-case runs.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galteza.pdf2.LayoutBox;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * A text node.
 *
 */

class CData extends Node implements VisibleInlineNode {
    /**
     * Shared buffer; only the chars from offset to offset+length belong to this node, and
     * prepare() and toUpperAt rewrite them in place.
     */
    private char[] data;
    /**
     * capacity is the usable size toUpperAt checks before it widens the text; the constructor sets
     * it to length even though it leaves two spare slots.
     */
    private int offset, length, capacity;
    private boolean prepared;      // prepare() has been run on this
    private boolean noBreak;       // if true, treat this as a single block of text
    private float minWidth, textWidth;   // minimum width of this node when rendering, and the full width of its text
    private LayoutBox.Text textBox; // The wrapped textBox painted to the layout

    // Prefixes marking page number and page count placeholders
    static final char[] 
        pageIdMarker = unscramble(scrambleChars("")).toCharArray(),
        numPagesMarker = unscramble(scrambleChars("")).toCharArray();
    /**
     * unscramble interns each entry, so the == comparisons against attribute strings in prepare()
     * match any interned string with the same contents.
     */
    private final static String[] strings3 = { // Encoded strings
        unscramble(scrambleChars("")), unscramble(scrambleChars("")), 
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
    };

    public CData(char[] data, int offset, int length, Node parent) throws SAXException {
        super(parent);
        // The constructor always copies, so this node never shares the caller's array.
        this.data = new char[length+2];
        System.arraycopy(data, offset, this.data, 0, length);
        this.offset = 0;
        this.capacity = this.length = length;
    }

    public void append(CData cd) { // Try and append, creating a new copy if necessary 
        // Fast path: when cd's text sits right after ours in the same buffer, widening the window
        // is enough.
        if (data == cd.data && cd.offset == offset+length) {
            length += cd.length;
        } else {
            // Otherwise both windows are copied into an exact-size array with no slack, so
            // capacity equals the new length.
            char[] data2 = new char[length + cd.length];
            System.arraycopy(data, offset, data2, 0, length);
            System.arraycopy(cd.data, cd.offset, data2, length, cd.length);
            data = data2;
            offset = 0;
            capacity = length += cd.length;
        }
    }
    
    private boolean startsWith(char[] cd) { // Does this begin with the char[] contents of cd?
        if (this.length < cd.length) {
            return false;
        } else if (cd == this.data) {
            return true;
        } else {
            for (int i=0;i<cd.length;i++) {
                if (data[offset+i] != cd[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    public void postdraw() {
        // Does nothing
    }

    public void addKid(Node kid) { // Illegal operation, should never happen
        // Text nodes are leaves, so any attempt to give them children fails hard.
        throw new InternalError(strings3[24]);
    }
    
    /* Package private */ void draw() throws SAXException {
        // Only a node that addToParagraph has already placed has a box to fix up.
        if (textBox != null) {
            char[] chars = null;
            if (startsWith(pageIdMarker)) {
                chars = pageIdMarker;
            } else if (startsWith(numPagesMarker)) {
                chars = numPagesMarker;
            } 
            if (chars != null) { // page number placeholder: fill in the real number now
                String str = new String(data, offset, length);
                // Placeholder layout: marker, a width field, ':', a type, then optionally ':' and
                // a node ID. For example, marker + "3:T:abc" gives width "3", type "T" and ID
                // "abc". Without a second colon, the type runs to the end of the text.
                int chardefloc = chars.length;
                int semicolon = str.indexOf(':',chardefloc+1);
                int semicolon2 = str.indexOf(':', semicolon+1);
                if (semicolon2 < 0) {
                    semicolon2 = str.length();
                }
                Integer.parseInt(str.substring(chardefloc,semicolon));
                String type = str.substring(semicolon+1,semicolon2);
                int pagenumber;
                if (chars == pageIdMarker) {
                    Node n = this;
                    // A trailing ID makes the placeholder report the page of that node rather than
                    // its own page; an unknown ID is reported through document.error.
                    if (semicolon2 < str.length()) {
                        String id= str.substring(semicolon2+1);
                        n = document.getNodeByID(id);
                        if (n == null) {
                            document.error(strings3[28]+id+strings3[27]);
                        }
                    }
                    // Climbs parents until it reaches the enclosing Page, which supplies the page
                    // number.
                    while (!(n instanceof Page)) {
                        n = n.parent;
                    }
                    pagenumber = ((Page)n).pagenumber;
                } else {
                    // The page-count placeholder uses the body's total page count.
                    pagenumber = document.getBody().getNumPages();
                }
                // Overwrites the reserved placeholder chars in the already laid-out box with the
                // formatted number.
                textBox.setText(HtmlList.formatNumber(pagenumber,type));
            }
        }
        // Releases the box and buffer after painting; the node's text is no longer readable after
        // this.
        textBox = null;
        data = null;
    }

    public String toString() {
        return strings3[29]+new String(data, offset, length)+"";
    }

    public String toLongString() { // Get the actual string that output is going to result from
        return new String(data,offset,length);
    }

    /**
     * Preferred width is the full measured width of the prepared text on one line.
     */
    public float getOCW(float accuracy) throws SAXException {
        if (debug) {
            log(strings3[25]+this);
        }
        if (!prepared) {
            prepare();
        }
        if (debug) {
            log(strings3[26]+textWidth);
        }
        return textWidth;
    }

    /**
     * Minimum width is computed once and cached, with 0 meaning not yet computed.
     */
    public float getMCW(float accuracy) throws SAXException {
        if (debug) {
            log(strings3[10]+this);
        }
        if (!prepared) {
            prepare();
        }
        if (minWidth == 0f) {
            final int maxwlen = 40;
            final int spacing = 12;
            if (this.noBreak) {
                minWidth = textWidth;
            } else if (length > maxwlen) {
                // Long text is not scanned; it assumes a 12-char word at the average char width.
                // For example, textWidth 100 over 50 chars gives 2 per char, so 24.
                minWidth = textWidth / length * spacing;
            } else {
                // Finds the longest space-separated word. For "ab cdef" (length 7, textWidth 70),
                // the words are 2 and 4 chars, so minWidth = 70/7*4 = 40.
                int maxspace = 0, laststart = 0;
                for (int i=0;i<=length;i++) {
                    if (i == length || data[offset+i] == ' ') { // the end of the text ends its last word
                        if (i-laststart > maxspace) {
                            maxspace = i-laststart;
                        }
                        laststart = i+1;
                    }
                }
                // A zero maxspace (for example, text that is only spaces) falls back to the full
                // width.
                if (maxspace > 0) {
                    minWidth = textWidth / length * maxspace;
                } else {
                    minWidth = textWidth;
                }
            }
        }
        if (debug) {
            log(strings3[9]+minWidth+strings3[11]+textWidth+"");
        }
        return minWidth;
    }

    /**
     * Normalises the text and measures it once, setting textWidth and noBreak for the later layout
     * calls.
     */
    private void prepare() throws SAXException {
        Locale ourlocale = parent.getLocale();
        Locale oldloc = document.getPDF().getLocale();
        // The PDF locale is switched to the parent's locale while measuring and restored at the
        // end, so the font calls see the node's language.
        if (ourlocale != null && ourlocale != oldloc) {
            document.getPDF().setLocale(ourlocale);
        }
        PDFStyle style = parent.getTextStyle(0f);
        // Set before the work starts, so a second call through getOCW or getMCW does not reprocess
        // the already changed buffer.
        prepared = true;
        if (debug) {
            log(strings3[17]+length+strings3[20]+parent.getStringAttribute(Atts.WHITESPACE)+strings3[20]+parent);
        }
        String whitespace = parent.getStringAttribute(Atts.WHITESPACE);
        // Texts shorter than 3 chars, and two whitespace modes, are laid out as one unbreakable
        // piece.
        noBreak = (length < 3 || whitespace == strings3[15] || whitespace == strings3[18]);

        // A placeholder's width comes from its numeric width field times a measurement from the
        // style, and the placeholder never breaks, so room for the number is reserved before the
        // number is known.
        if (isVoodoo()) {
            String str = new String(data, offset, length);
            int chardefloc = pageIdMarker.length;
            int semicolon = str.indexOf(':',chardefloc+1);
            minWidth = textWidth = Integer.parseInt(str.substring(chardefloc,semicolon)) * style.getTextLength("");
            noBreak = true;
        } else if (this instanceof Break) {
            // nothing to measure for a Break
        } else {
            if (debug) {
                log(strings3[12]);
            }
            // Only the last child of a Paragraph loses trailing spaces, so spaces between sibling
            // runs are kept.
            if (parent instanceof Paragraph && this.getNextSibling() == null) {  
                // trim trailing spaces
                while (length > 0 && data[offset+length-1] == ' ') {
                    length--;
                }
            }
            // Requoting is done in place by the font, using the node's own locale or else the
            // PDF's.
            if (length > 1 && parent.getBooleanAttribute(Atts.REQUOTE)) {
                if (debug) {
                    log(strings3[19]);
                }
                style.getFont().requote(data, offset, length, ourlocale != null ? ourlocale : oldloc);
            }
            String transform = parent.getStringAttribute(Atts.TEXT_TRANSFORM);
            // Case rules depend on the language; toUpperAt and toLowerAt treat one language's
            // dotted and dotless i specially.
            String lang = (ourlocale != null ? ourlocale : oldloc).getLanguage(); // Capitalization needs to account for the language
            if (transform == strings3[8]) {
                for (int p = offset; p < offset+length;p++) {
                    toUpperAt(p, lang);
                }
            } else if (transform == strings3[16]) {
                for (int p = offset; p < offset+length;p++) {
                    toLowerAt(p, lang);
                }
            } else if (transform == strings3[23]) {
                // Capitalise mode upper-cases the first char and every char that follows
                // whitespace.
                for (int p = offset; p < offset+length;p++) {
                    if (p == offset || Character.isWhitespace(data[p-1])) {
                        toUpperAt(p, lang);
                    }
                }
            }
            if (!parent.getBooleanAttribute(Atts.SUPPRESS_LIGATURES)) {
                // Ligature substitution can shorten the text, so the returned length replaces the
                // old one.
                length = style.getFont().ligaturize(data, offset, length, ourlocale);
            } 

            // In this whitespace mode, each char is followed by a zero-width space, which allows a
            // line break between any two chars. For example, "abc" becomes 6 chars.
            if (strings3[14] == whitespace) {
                char[] ndata = new char[length*2];
                for (int i = 0; i < length; i++) {
                    ndata[i*2] = data[offset+i];
                    ndata[i*2+1] = '\u200B'; // zero width space
                }
                data = ndata;
                offset = 0;
                length = ndata.length;
            }
            // The final width is measured after every change to the buffer, so it matches what
            // gets laid out.
            textWidth = style.getTextLength(data,offset,length);

            if (debug) {
                log(strings3[21]+textWidth+strings3[22]+new String(data, offset, length)+strings3[13]+style);
            }
        }
        // Puts the PDF locale back if it was changed above.
        if (oldloc != null && oldloc != ourlocale) {
            document.getPDF().setLocale(oldloc);
        }
    }

    /**
     * Returns true when the text needs no split: it is not a Break, and no two adjacent chars
     * differ in upper-case status. Otherwise it adds the pieces to the parent and returns false.
     */
    boolean
    splitByCase() throws SAXException {
        boolean splitrecommended = this instanceof Break;
        for (int i = offset; !splitrecommended && i < offset+length-1; i++) {
            splitrecommended = Character.isUpperCase(data[i]) != Character.isUpperCase(data[i+1]);
        }
        if (!splitrecommended) {
            return true;
        }

        List cont = new ArrayList();
        // The mode starts as upper case, so text that begins in lower case opens a span at index 0
        // without emitting an empty run.
        boolean curity = true;
        int laststart = 0;
        Span cache = null;
        for (int i = 0; i < length; i++) {
            boolean ty = Character.isUpperCase(data[offset+i]);
            if (ty != curity) {
                // Entering a lower-case run: the preceding upper-case run becomes a plain sibling,
                // and a new Span is opened for the lower-case chars. One of the span's attribute
                // values is the same string prepare() compares TEXT_TRANSFORM against before
                // upper-casing.
                if (!ty) {
                    if (i != 0) {
                        CData heaped = new CData(data, offset+laststart,i-laststart, parent);
                        parent.addKid(heaped);
                    }
                    Map<String,Object> atts = new HashMap<String,Object>();
                    atts.put(strings3[1], parent.document);
                    atts.put(strings3[3], strings3[6]);
                    atts.put(strings3[5], strings3[8]);
                    atts.put(strings3[2], strings3[7]);
                    atts.put(strings3[0], strings3[4]);
                    cache = new Span(atts);
                    cache.setAttributes(atts);
                    parent.addKid(cache);
                } else {
                    // Leaving a lower-case run: its chars go into the open span, which is then
                    // closed. For example, "ABcdE" yields "AB", then a span holding "cd", then
                    // "E".
                    cache.addKid(new CData(data, offset+laststart,i-laststart, cache));
                    cache = null;
                }
                laststart = i;
                curity = ty;
            }
        }

        // The final run goes to the parent or into the still-open span, depending on which case
        // the text ends in.
        if (cache == null) {
            CData heaped = new CData(data, offset+laststart, length - laststart, parent);
            parent.addKid(heaped);
        } else {
            cache.addKid(new CData(data, offset+laststart, length - laststart, cache));
        }
        return false;
    }

    /**
     * Walks the box's chain of twins from getNextTwin and wraps each one; a node that was never
     * placed returns an empty array.
     */
    public LayoutBoxWrapper[]
    sizeAndSplitInlines() {
        if (textBox == null) {
            return new LayoutBoxWrapper[0];
        } else {
            List twins = new ArrayList(10);
            LayoutBox.Text t = textBox;
            while (t != null) {
                twins.add(t);
                t = t.getNextTwin();
            }
            LayoutBoxWrapper[] twinstay = new LayoutBoxWrapper[twins.size()];
            for (int i = 0; i < twins.size(); i++) {
                twinstay[i] = new LayoutBoxWrapper((LayoutBox.Text) twins.get(i));
            }
            return twinstay;
        }
    }

    /**
     * Always returns false. Empty text, including text trimmed to nothing, adds no box.
     */
    public boolean addToParagraph(Paragraph para) throws SAXException {
        if (!prepared) {
            prepare();
        }
        if (length == 0) {
            return false;
        }
        LayoutBox lb = para.getLayoutBox();
        char[] chars = null;
        if (startsWith(pageIdMarker)) {
            chars = pageIdMarker;
        } else if (startsWith(numPagesMarker)) {
            chars = numPagesMarker;
        } 
        // A placeholder reserves width chars from a fixed string as an unbreakable box, which
        // draw() later overwrites with the real number.
        if (chars != null) {
            String str = new String(data, offset, length);
            int chardefloc = chars.length;
            int semicolon = str.indexOf(':',chardefloc+1);
            int width = Integer.parseInt(str.substring(chardefloc,semicolon));
            textBox = lb.addTextNoBreak(strings3[31].toCharArray(),0, width, parent.getTextStyle(0f), parent.getLocale());
        } else if (noBreak) {
            textBox = lb.addTextNoBreak(data,offset,length,parent.getTextStyle(0f), parent.getLocale());
        } else {
            textBox = lb.addText(data,offset,length,parent.getTextStyle(0f), parent.getLocale());
        }
        return false;
    }
    
    private void toLowerAt(int pos, String lang) {
        char ch = data[pos];
        char newch;
        if (lang.equals(strings3[30])) {
            if (ch == 'I') {
                newch = (char) 0x131; // capital I -> lowercase dotless i
            } else if (ch == '\u0130') {
                newch = 'i';      // capital I with dot -> lowercase i
            } else {
                newch = Character.toLowerCase(ch);
            }
        } else {
            newch = Character.toLowerCase(ch);
        }
        data[pos] = newch;
    }
    
    /**
     * Upper-cases one char in place. For the language matched by strings3[30], plain 'i' and
     * dotless i map to dotted and plain capital I.
     */
    private void toUpperAt(int pos, String lang) {
        char ch = data[pos];
        if (ch == '\u0131' && lang.equals(strings3[30])) {         // dotless i -> capital I
            data[pos] = 'I';
        } else if (ch =='i' && lang.equals(strings3[30])) { // i -> capital I with dot
            data[pos] = '\u0130';
        } else if (ch == '\u00DF') {
            // When no slack is left, the text is copied into a buffer 3 chars larger, rebased to
            // offset 0.
            if (length == capacity) { // no room left for the second S
                char[] nlb = new char[data.length+3];
                System.arraycopy(data, offset, nlb, 0, capacity);
                data = nlb;
                offset = 0;
                capacity = nlb.length;
            }
            // Shifts the rest of the text right by one to open a slot for the second 'S'.
            System.arraycopy(data, pos+1, data, pos+2, length-pos-1);
            data[pos+1] = data[pos] = 'S';
            length++;
        } else {
            data[pos] = Character.toUpperCase(ch);
        }
    }

    /**
     * True when the text begins with either placeholder marker; prepare() and addToParagraph treat
     * such nodes specially.
     */
    public final boolean isVoodoo() { // Is this a page number or page count placeholder
        return startsWith(numPagesMarker) || startsWith(pageIdMarker);
    }

    /**
     * The clone gets its own exact-size copy of the text, so in-place edits by prepare() on one
     * node do not show in the other.
     */
    public Node deepclone()  throws SAXException { 
        CData cd = (CData) super.deepclone();
        cd.data = new char[length];
        System.arraycopy(data,offset,cd.data,0,length);
        cd.offset = 0;
        return cd;
    }

    /**
     * Only a one-char input is changed, by XOR with a fixed value; longer inputs come back as
     * plain char arrays.
     */
    private static char[] scrambleChars(String main) {
        char[] buf = main.toCharArray();
        if (buf.length == 1) {
            buf[0] ^= 0x64;
        }
        return buf;
    }

    /**
     * XORs each char with a key char chosen by its position modulo 5, then interns the result.
     */
    private static String unscramble(char[] scramble) {
        for (int i=0;i<scramble.length;i++) {
            char ch = scramble[i];
            scramble[i] = (char) (ch ^ (i%5 == 0 ? 'F' : (i%5 == 1 ? '5' : (i%5 == 2 ? 'u' : (i%5 == 3 ? 0x000f : 'd')))));
        }
        return (new String(scramble)).intern();
    }
}
