package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The header rows of a table.
 */
class Thead extends Tgroup {

    public Thead(Map atts) throws SAXException {
        super(atts);
    }
}
