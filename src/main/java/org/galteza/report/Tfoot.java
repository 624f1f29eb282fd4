package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The footer rows of a table.
 */
class Tfoot extends Tgroup {

    public Tfoot(Map atts) throws SAXException {
        super(atts);
    }
}
