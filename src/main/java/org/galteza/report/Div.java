/*
 * A block whose split returns itself, so it is never divided at a given y.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A <code>&lt;div&gt;</code> block.
 */
class Div extends AbstractBlock {

    public Div(Map atts) throws SAXException {
        super(atts);
    }

    public AbstractBlock split(float y) {
        return this;
    }

}
