/*
 * Draws an element as an ellipse within its box, with optional rotation, clipping and child nodes
 * drawn inside. For the tag equal to strings[0], a radius attribute sets width and height before
 * any sizing, and the element's position becomes the centre of the shape. draw saves graphics
 * state before rotating or clipping and restores it at the end.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * An ellipse.
 */
class Ellipse extends AbstractBlock {
    
    public Ellipse(Map atts) throws SAXException {
        super(atts);
    }
    
    public AbstractBlock split(float y) {
        return this;
    }
    
    /**
     * Runs only for the strings[0] tag; a radius of 10 sets width and height to 20, and a zero
     * radius is reported through document.error.
     */
    private void sizeFromRadius(float availableWidth) throws SAXException {
        if (getTag().equals(strings[0])) {
            float r = getNumAttribute(Atts.RADIUS, availableWidth);
            if (r == 0)
                document.error(strings[5]);
            setAttribute(Atts.WIDTH, r * 2);
            setAttribute(Atts.HEIGHT, r * 2);
        }
    }
    
    /**
     * setWidth, getMCW and getOCW each call sizeFromRadius first, so the size exists whichever is
     * asked first.
     */
    public float setWidth(float availableWidth) throws SAXException {
        sizeFromRadius(availableWidth);
        return super.setWidth(availableWidth);
    }
    
    public float getMCW(float availableWidth) throws SAXException {
        sizeFromRadius(availableWidth);
        return super.getMCW(availableWidth);
    }
    
    public float getOCW(float availableWidth) throws SAXException {
        sizeFromRadius(availableWidth);
        return super.getOCW(availableWidth);
    }

    public void draw() throws SAXException {
        if (debug) {
            log(strings[3]);
        }
        // The same test guards the restore at the end, so each save has exactly one matching
        // restore.
        if (strings[2].equals((String)getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE) != 0) {
            page.save();
        }
        // When visibility equals strings[2], nothing is drawn, but the save and restore still run.
        if (!strings[2].equals(getStringAttribute(Atts.VISIBILITY))) {
            // Sets all four values to their mean, so 1, 2, 3 and 2 all become 2.
            bl = bt = br = bb = (bl + bb + bt + br) / 4;
            setPos();
            if (getTag().equals(strings[0])) {
                // Shifting by half the size turns the position set by setPos into the centre of
                // the shape.
                y -= h / 2;
                x -= w / 2;
            }
            if (getNumAttribute(Atts.ROTATE) != 0) {
                page.rotate(x + w / 2, y + h / 2, getNumAttribute(Atts.ROTATE));
            }
            PDFStyle graphicsStyle = getGraphicsStyle(bl, 0, null);
            // The bounding box is inset by the margin values and by half of the averaged side
            // value.
            float x1 = x + ml + bl / 2, y1 = y + mt + bt / 2,
            x2 = x + w - mr - br / 2, y2 = y + h - mb - bb / 2;
            page.setStyle(graphicsStyle);
            // Nothing is stroked or filled when the style has neither a line nor a fill colour.
            if (graphicsStyle.getLineColor() != null || graphicsStyle.getFillColor() != null) {
                page.drawEllipse(x1, y1, x2, y2);
            }
            // A second half-value inset gives the inner edge used for the image and overflow
            // clips.
            x1 += bl / 2;
            y1 += bt / 2;
            x2 -= br / 2;
            y2 -= bb / 2;
            if (hasAttribute(Atts.BACKGROUND_IMAGE)) {
                // The image clip sits inside its own save and restore, so it does not limit the
                // child nodes.
                page.save();
                page.clipEllipse(x1, y1, x2, y2);
                drawBackgroundImage(x1, y1, x2, y2);
                page.restore();
            }
            if (strings[2].equals((String)getAttribute(Atts.OVERFLOW)))
                page.clipEllipse(x1, y1, x2, y2);
            if (debug) {
                log(strings[1]);
            }
            for (int i = 0; i < kids.size(); i++) {
                Node node = (Node) kids.get(i);
                node.draw();
            }
        }
        if (strings[2].equals((String)getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE) != 0) {
            page.restore();
        }
        if (debug) {
            log(strings[4]);
        }
    }

    /**
     * A one-character string has its character XORed with 0x54; longer strings pass unchanged.
     */
    private static char[] scrambleChars(String strings) {
        char[] chars = strings.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 0x54);
        return(chars);    
    }

    /** Decodes an XOR-masked string constant. */
    private static String unscramble(char[] chars) {
        // The key cycles through five values by position; the array is changed in place, then
        // interned.
        for (int i = 0, t = chars.length; t > i; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 54; break;
                case 1: key = 70; break;
                case 2: key = 114; break;
                case 3: key = 91; break;
                default: key = 84; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Built once at class initialisation; the methods above read entries by fixed index.
     */
    private static String[] strings = {
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
    };
}
