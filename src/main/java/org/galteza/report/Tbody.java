/*
 * Table body group; inherits all its behaviour from Tgroup.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class Tbody extends Tgroup {
    public Tbody(Map atts) throws SAXException {
       super(atts);
    }
}
