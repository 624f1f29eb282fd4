package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A form field: text, password, multi-line text, check box, radio button,
 * choice list (with its <code>option</code> children), button or signature.
 * When drawn it places the matching pdf2 form element on the page and adds
 * it to the document's form.
 */
class Input extends AbstractBlock {

    public Input(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Draw the field: create the form element at this block's position and
     * register it with the document's form.
     */
    void draw() throws SAXException {
        throw new UnsupportedOperationException("Input: building the form field for the element (issue 16)");
    }
}
