package org.galteza.report;

import org.xml.sax.SAXException;

/**
 * Interface to represent a visible inline Node - i.e. a Node that will
 * actually render something glyph-wise
 * A visible node must be able to add itself to a Paragraph paragraph object
 * for sizing and positioning, and must be able to calculate its maximum 
 * word width.
 */

interface VisibleInlineNode {
    /* Add this VisibleInlineNode to the passed paragraph */
    public boolean addToParagraph(Paragraph m) throws SAXException;

    /* Return the minimum cell width (= max word width ) */
    float getMCW(float pagew) throws SAXException;

    /* Return the preferred cell width (= maximum width ) */
    float getOCW(float pagew) throws SAXException;

    /* Cause all inline layoutblocks to be currently sized and split
     * in a style appropriate to the current medium */
    LayoutBoxWrapper[] sizeAndSplitInlines();

}
