/*
 * A Node whose draw does nothing, so it produces no output.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class Macro extends Node {
   public Macro(Map attr) throws SAXException {
      super(attr);
   }
   public void draw() {
   }
}
