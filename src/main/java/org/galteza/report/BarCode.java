/*
 * Builds a report block that draws one barcode. At construction it normalises the code-type
 * attribute and, from it and the value attribute, chooses one of a MaxiCode, QR, PDF417 or linear
 * barcode object. Layout calls setWidth, directly or through getMCW and getOCW, which fixes w and
 * h from the chosen symbol, the size attributes and the block's edges; setHeight just returns that
 * h. draw relies on those sizes and passes the content box to the page for whichever symbol field
 * is set. The block is never split, and any child element only produces a warning.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.MaxiCode;
import org.galteza.pdf2.PDF417BarCode;
import org.galteza.pdf2.QRCode;
import org.xml.sax.SAXException;

/**
 * A block to render a barcode
 */

class BarCode extends AbstractBlock {

    /**
     * Accepted code-type names; the index of the first match becomes m, which is passed as the
     * type to the linear barcode constructor. These entries read the static text array, which is
     * filled before any instance field.
     */
    private final String[] codeTypes = new String[] { 
        text[20], text[8], text[15],
        text[21], text[26], text[11],
        text[6], text[16], text[14], 
        text[12], text[18], text[9],
        text[25], text[19], text[7],
        text[13],
    };

    /**
     * The constructor sets one of these four symbol fields. setWidth and draw test them in the
     * same order to choose their branch, and the linear barCode is the fallback when the other
     * three are null.
     */
    private org.galteza.pdf2.BarCode barCode;
    private MaxiCode maxiCode;
    private QRCode qrCode;
    private PDF417BarCode pdf417Code;
    /**
     * Bar height before the text allowance is added; only the linear branch of setWidth sets it,
     * and it appears in the debug log.
     */
    private float barHeight;

    // Strings are stored XOR-masked and unmasked on class load
    private static String[] text = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    public BarCode(Map hash) throws SAXException {
        super(hash);

        // A missing code type or an empty value is reported through document.error before any
        // parsing.
        if(getAttribute(Atts.CODETYPE)==null)
            document.error(text[22]);
        if(getStringAttribute(Atts.VALUE)==null || getStringAttribute(Atts.VALUE).length()==0)
            document.error(text[10]);
        // Trims and lowercases the type, then removes every space and hyphen so spelling variants
        // can match codeTypes; for example " Ab -C" becomes "abc".
        String codeType = getStringAttribute(Atts.CODETYPE).trim().toLowerCase();
        for(int c=0;c<codeType.length();c++) {
            char e = codeType.charAt(c);
            if(e==' ' || e=='-') {
                codeType = codeType.substring(0, c)+codeType.substring(c+1);
                // Steps c back because the character after the removed one now sits at index c and
                // must still be checked.
                c--;
            }
        }
        // The loop stops at the first match, and m stays -1 when no name matches.
        int m = -1;
        for(int c=0;m<0 && c<codeTypes.length;c++)
            if(codeTypes[c].equals(codeType))
                m = c;
        if(m<0) {
            document.error(text[24]+getTag()+text[17]+getStringAttribute(Atts.CODETYPE)+"");
        }
        if (codeType.equals(text[19])) {
            // Builds the MaxiCode with the flag set to true first, and rebuilds it with false if
            // that constructor rejects the value with IllegalArgumentException.
            try {
                maxiCode = new MaxiCode(getStringAttribute(Atts.VALUE),true);
            }
            catch(IllegalArgumentException e) {
                maxiCode = new MaxiCode(getStringAttribute(Atts.VALUE),false);
            }
        } else if (codeType.equals(text[13])) {
            qrCode = new QRCode(getStringAttribute(Atts.VALUE));
            /* There must be height or width */
            if(getIntAttribute(Atts.WIDTH)==0 && getIntAttribute(Atts.HEIGHT)==0) 
                document.error(text[23]);
        } else if (codeType.equals(text[7])) {
            pdf417Code = new PDF417BarCode(getStringAttribute(Atts.VALUE));
        } else {
            // Every other code type goes to the linear barcode, with the matched index m as its
            // type and the show-text flag copied from the attribute.
            barCode = new org.galteza.pdf2.BarCode(m, getStringAttribute(Atts.VALUE));
            barCode.setShowText(getBooleanAttribute(Atts.SHOWTEXT));
        }
    }

    /**
     * Children are not kept; each one only triggers a warning that names both tags.
     */
    public void addKid(Node kid) throws SAXException {
        document.warning(""+getTag()+text[4]+kid.getTag()+text[5]);
    }

    /**
     * The content box starts after the left and top margin, padding and border, and ends at the
     * far edges less edgew() and edgeh(). postDrawBackground runs even when drawBackground returns
     * false.
     */
    void draw() throws SAXException {
        if(debug)
            log(text[27]);
        if(drawBackground()) {
            if(maxiCode!=null)
                page.drawBarCode(maxiCode, x+ml+pl+bl, y+mt+pt+bt, x+w-edgew(), y+h-edgeh());
            else if(qrCode!=null)
                page.drawBarCode(qrCode, x+ml+pl+bl, y+mt+pt+bt, x+w-edgew(), y+h-edgeh());
            else if (pdf417Code!=null)
                page.drawBarCode(pdf417Code, x+ml+pl+bl, y+mt+pt+bt, x+w-edgew(), y+h-edgeh());
            else
                page.drawBarCode(barCode, x+ml+pl+bl, y+mt+pt+bt, x+w-edgew(), y+h-edgeh());
        }
        postDrawBackground();
        if(debug)
            log(text[28]);
    }
    
    public float setWidth(float fullwidth) throws SAXException {
        if(debug)
            log(text[1] + fullwidth);
        // The width that setEdges returns becomes the reference passed to the width lookups below.
        fullwidth = setEdges(fullwidth);
        if(maxiCode!=null)  {
            // MaxiCode width & height are always 80 (plus borders etc)
            h = 80; w = 80; 
        } 
        else if(qrCode!=null) {
            // The QR code is kept square by using the larger of the two sizes; for example, a
            // width of 60 and a height of 90 give w = h = 90.
            w = h = Math.max(getNumAttribute(Atts.WIDTH, fullwidth), getNumAttribute(Atts.HEIGHT));
        } 
        else if (pdf417Code!=null) {
            w = getNumAttribute(Atts.WIDTH, fullwidth);
            h = getNumAttribute(Atts.HEIGHT, fullwidth);
        } 
        else {
            // Width, bar width and bar ratio are applied only when non-zero, and w is then read
            // back from the barcode object.
            float width = getNumAttribute(Atts.WIDTH, fullwidth);
            if(width!=0) barCode.setWidth(width);
            float barwidth = getNumAttribute(Atts.BAR_WIDTH); 
            float barratio = getNumAttribute(Atts.BAR_RATIO); 
            if(barwidth!=0) barCode.setBarWidth(barwidth);
            if(barratio!=0) barCode.setBarRatio(barratio);
            w = barCode.getWidth();
            // The height is at least 18, at least the height attribute, and at least 15% of
            // (w-20). For example, w=220 gives 200*0.15=30, so h=max(18, height, 30).
            h = Math.max(Math.max(18, getNumAttribute(Atts.HEIGHT)), (w-20)*0.15f);
            barHeight = h;
            int n = barCode.getType();
            // Barcode types 7 and 9 get no extra room for text
            if(n!=7 && n!=9 && getBooleanAttribute(Atts.SHOWTEXT))
                h+=10;
            // The height passed to the barcode includes the 10 units added for shown text.
            barCode.setHeight(h);
        }
        // Edges are added in every branch. The width can then only grow to the width and min-width
        // attributes, and the height to min-height.
        w += edgew(); h += edgeh();
        if(w < getNumAttribute(Atts.WIDTH, fullwidth))
            w = getNumAttribute(Atts.WIDTH, fullwidth);
        if(w < getNumAttribute(Atts.MIN_WIDTH, fullwidth))
            w = getNumAttribute(Atts.MIN_WIDTH, fullwidth);
        h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, 0));
        if(debug)
            log(text[2]+w+text[0]+barHeight+text[3]+h);
        return w;
    }

    /**
     * getMCW and getOCW both return the result of setWidth, so the minimum and optimal widths are
     * equal and every call recomputes w and h.
     */
    public float getMCW(float fullwidth) throws SAXException {
        return setWidth(fullwidth);
    }

    public float getOCW(float fullwidth) throws SAXException {
        return setWidth(fullwidth);
    }

    /**
     * Returns the h from the last setWidth call, so setWidth must have run first.
     */
    public float setHeight() {
        return h;
    }

    /**
     * The block is never split; it is always returned whole.
     */
    public AbstractBlock split(float y) {
        return this;
    }

    /**
     * A one-character string gets an extra XOR with a fixed value before decode. Longer strings
     * are passed on unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if(chars.length==1)
            chars[0] ^= 0x3e;
        return chars;
    }

    /**
     * XORs each char with a key that cycles through five values by position i%5, then interns the
     * result.
     */
    private static String decode(char[] chars) {
        for(int i=0;i<chars.length;i++) {
            int key;
            switch(i%5) {
                case 0: key = 78; break;
                case 1: key = 29; break;
                case 2: key = 41; break;
                case 3: key = 29; break;
                default: key = 62; break;
            }
            chars[i] = (char)(chars[i]^key);
        }
        return new String(chars).intern();
    }

}
