/*
 * Lays out a single image as a block of its own. The constructor resolves SRC to an image, reports
 * a missing SRC as an error, and substitutes the document's dummy image when loading returns null.
 * setWidth sizes the block from the image, DPI, WIDTH and HEIGHT plus the edges. setHeight only
 * returns that height, so setWidth must run first, and split never breaks the block. draw paints
 * the background and fits the image inside the padding, margin and border.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFImage;
import org.xml.sax.SAXException;

// ------------------------------------------------------------------------ IMAGE
class Image extends AbstractBlock {
    private PDFImage image;

    public Image(Map atts) throws SAXException {
        super(atts);
        if (getAttribute(Atts.SRC) == null) {
            document.error("" + getTag() + labels[0]);
        }
        image = document.getImageResource(getURLAttribute(Atts.SRC));
        if (image==null) { // Broken images are not fatal
            image = document.getDummyImage();
        }
    }

    /**
     * An image takes no content, so each kid is reported with a warning and discarded.
     */
    public void addKid(Node kid) throws SAXException {
        document.warning("" + getTag() + labels[8] + kid.getTag() + labels[7]);
    }

    // ------------------------------------------------------------ DRAWING METHODS

    void draw() throws SAXException {
        if (debug) {
            log(labels[9]);
        }

        // The image is drawn only when drawBackground returns true, while postDrawBackground runs
        // either way.
        if (drawBackground()) {
            if (debug) {
                log(labels[12] + (x + pl + ml + bl) + labels[11] + (y + pt + mt + bt) + labels[10] + (x + w + 1 - edgew()) + "" + (y + h + 1 - edgeh()));
            }
            // The image spans from the content corner, found after the padding, margin and border,
            // to x + w and y + h less the edges, plus one.
            page.drawImage(image, x + pl + ml + bl, y + pt + mt + bt, x + w - edgew() + 1, y + h - edgeh() + 1);
        }
        postDrawBackground();

        if (debug) {
            log(labels[13]);
        }
    }

    // ------------------------------------------------------------ LAYOUT METHODS

    public float setWidth(float max) throws SAXException {
        setEdges(max);
        // This clears any earlier size before getImageSize runs; the edges are then added back to
        // the content size it returns.
        h = w = 0;
        float[] size = getImageSize(Atts.DPI, Atts.WIDTH, Atts.HEIGHT, image);
        w = size[0] + edgew();
        h = size[1] + edgeh();
        if (debug) {
            log(labels[2] + image.getWidth() + labels[3] + image.getHeight() + labels[6] + image.getDPIX() + labels[5] + image.getDPIY() + labels[1] + getNumAttribute(Atts.DPI) + labels[4] + w + labels[3] + h);
        }
        return w;
    }

    /**
     * The minimum and optimum content widths both equal the width from setWidth, so the block
     * never narrows to fit.
     */
    public float getMCW(float max) throws SAXException {
        return setWidth(max);
    }

    public float getOCW(float max) throws SAXException {
        return setWidth(max);
    }

    /**
     * Returns the height computed by the last setWidth call.
     */
    public float setHeight() {
        return h;
    }

    /**
     * Returning itself means the image is never broken at a split point.
     */
    public AbstractBlock split(float height) {
        return this;
    }


    /**
     * Sets metadata XML on this Image to include in the PDF XMP.
     */
    public void setXMP(String xml) {
        if (image != null) {
            image.setMetaData(xml);
        }
    }
    private static String[] labels = {
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars(""))
    };
    private static char[] scrambleChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3e;
        }
        return chars;
    }
    /**
     * Each char is XORed with a key chosen by its index modulo 5, and the result is interned.
     */
    private static String unscramble(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            int key;
            switch (i%5) {
                case 0 : key = 0x73; break;
                case 1 : key = 0x19; break;
                case 2 : key = 0x14; break;
                case 3 : key = 0x57; break;
                default: key = 0x3e;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
