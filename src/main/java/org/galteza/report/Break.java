package org.galteza.report;

import org.xml.sax.SAXException;

/**
 * A forced line break: a <code>&lt;br&gt;</code> element, or a newline in
 * preformatted text. It is a text node with no text, which ends the current
 * line of the paragraph it is added to.
 */

final class Break extends CData {

    public Break(Node parent) throws SAXException {
        super(new char[0], 0, 0, parent);
    }

    /**
     * End the current line of the paragraph's layout, in the text style of
     * the node that holds this break.
     */
    public boolean addToParagraph(Paragraph para) throws SAXException {
        para.getLayoutBox().addLineBreak(parent.getTextStyle(0f));
        return false;
    }
}
