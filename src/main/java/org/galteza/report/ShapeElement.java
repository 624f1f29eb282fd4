/*
 * Draws one segment of an enclosing Shape's path onto shape.page. draw compares the element's tag
 * with four tag strings and issues a move, line, Bezier or arc, raising a document error when a
 * required attribute is absent. The element takes no children, and its tags and messages come from
 * a string table built once in the static initializer.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFPage;
import org.xml.sax.SAXException;

class ShapeElement extends Node {

    static {
      initStrings();
    }

	public ShapeElement(Map attributes) throws SAXException {
	    super(attributes);
	}
	
    /**
     * Children are never stored; each one only produces a document warning naming both tags.
     */
    public void addKid(Node n) throws SAXException {
        document.warning("" + getTag() + strings[9] + n.getTag() + "");
    }

	public void draw(Shape shape) throws SAXException {
		if (debug) {
	        log(strings[8] + getTag() + "");
		}
		PDFPage page = shape.page;
		// Point coordinates are the shape origin cx/cy plus the attribute value, with cw and ch
		// passed as the reference for X and Y. A tag matching none of the four branches draws
		// nothing.
		if (getTag().equals(strings[5])) {
			if (hasAttribute(Atts.X) && hasAttribute(Atts.Y)) {
				page.pathMove(shape.cx + getNumAttribute(Atts.X, shape.cw), shape.cy + getNumAttribute(Atts.Y, shape.ch));
			} else {
	            document.error(strings[7] + getTag() + "");
			}
		} else if (getTag().equals(strings[4])) {
			if (hasAttribute(Atts.X) && hasAttribute(Atts.Y)) {
				page.pathLine(shape.cx + getNumAttribute(Atts.X, shape.cw), shape.cy + getNumAttribute(Atts.Y, shape.ch));
			} else {
	            document.error(strings[7] + getTag() + "");
			}
		} else if (getTag().equals(strings[3])) {
			// All six values must be present: X/Y is the end point, and the two CX/CY pairs are
			// the control points, each offset by the shape origin.
			if (hasAttribute(Atts.X) && hasAttribute(Atts.Y) && getAttribute(Atts.CX1)!=null && getAttribute(Atts.CY1)!=null && getAttribute(Atts.CX2)!=null && getAttribute(Atts.CY2) != null) {
				page.pathBezier(
					shape.cx + getNumAttribute(Atts.CX1, shape.cw), shape.cy + getNumAttribute(Atts.CY1, shape.ch),
					shape.cx + getNumAttribute(Atts.CX2, shape.cw), shape.cy + getNumAttribute(Atts.CY2, shape.ch),
					shape.cx + getNumAttribute(Atts.X, shape.cw), shape.cy + getNumAttribute(Atts.Y, shape.ch)
				);
			} else {
	            document.error(strings[6] + getTag() + "");
			}
		} else if (getTag().equals(strings[1])) {
			if (getAttribute(Atts.WIDTH)!=null && getAttribute(Atts.HEIGHT) != null && getAttribute(Atts.STARTANGLE)!=null && getAttribute(Atts.ENDANGLE) != null) {
				// Unlike the other segments, the arc gets no cx/cy offset; width and height
				// resolve against cw and ch, and both angles against 360.
				page.pathArc(getNumAttribute(Atts.WIDTH, shape.cw), getNumAttribute(Atts.HEIGHT, shape.ch), getNumAttribute(Atts.STARTANGLE, 360), getNumAttribute(Atts.ENDANGLE, 360));
			} else {
	            document.error(strings[2] + getTag() + "");
			}
		}
		if (debug) {
	        log(strings[0]);
		}
	}

    private static String[] strings;
    private static void initStrings() {
      strings = (new String[] {
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars(""))
      });
    }
    /**
     * A one-character input is XORed with a fixed constant here before decode applies its own key,
     * so it goes through two XOR passes.
     */
    private static char[] chars(String s) {
      char[] a = s.toCharArray();
      if (a.length == 1) {
        a[0] ^= 0x1b;
      }
      return a;
    }
    private static String decode(char[] a) {
      // Each char is XORed in place with a key that cycles through five values by position modulo
      // 5, and the result is interned.
      int l = a.length;
      for (int i=0;l>i;i++) {
        int key;
        switch (i % 5) {
          case 0: key = 65; break;
          case 1: key = 47; break;
          case 2: key = 29; break;
          case 3: key = 95; break;
          default: key = 27; break;
        }
        a[i] = (char)(a[i] ^ key);
      }
      return new String(a).intern();
    }

}
