/*
 * A list item block that, once its own content is drawn, asks its parent HtmlList to draw its
 * marker. The marker is skipped when markAdded was called or when the item opens with a nested
 * list.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class ListElement extends AbstractBlock {

   /**
    * Starts at Integer.MAX_VALUE until something assigns a real level.
    */
   int level = Integer.MAX_VALUE;
   /**
    * Set only by markAdded; when true, draw leaves out the parent's marker.
    */
   private boolean added;
   
   public ListElement(Map attr) throws SAXException {
      super(attr); 
   }

    void markAdded() {
      added = true;
    }
    
   public float setHeight() throws SAXException {
       super.setHeight();
       // an empty element still takes up one line
       if (kids.size() == 0) {
           // Height becomes the leading of text style 0 plus the vertical edges.
           h = getTextStyle(0).getFontLeading() + edgeh();
       }
       return h;
   }
   
   void draw() throws SAXException {
      if (this.debug) log(strings[0]);
      super.draw();
      // The parent cast assumes every item sits directly inside an HtmlList.
      if (!added)
         if (kids.size() == 0 || !(kids.get(0) instanceof HtmlList))
            ((HtmlList)getParent()).drawMarker(this);
      if (this.debug) log(strings[1]);
   }
   private static String[] strings = {
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
   };
   private static char[] scrambleChars(String in) {
      char out[] = in.toCharArray();
      if (out.length == 1) {
         out[0] ^= 74;
      }
      return out;
   }
   private static String unscramble(final char in[]) {
      int l = in.length;
      char out[] = in;
      for (int i=0; i<l; i++) {
         out[i] = (char)(out[i] ^ ((i % 5 == 0) ? 115 : ((i % 5 == 1) ? 47 : ((i % 5 == 2) ? 121 : ((i % 5 == 3) ? 102 : 74)))));
      }
      return new String(out).intern();
   }
}
