/*
 * Collects the text of an option element and rejects child elements. addContent appends each text
 * piece to the content, which starts as an empty string, and getContent returns the joined text.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The <B>OPTION</B> element.
 *
 */
class Option extends Node {
      
   /**
    * Starts as "", so the first addContent call concatenates onto an empty string.
    */
   private String content="";

   public Option(Map attr) throws SAXException {
      super(attr);
   }

   /**
    * The kid is not stored. Only a warning naming both tags is issued, so nested elements are
    * dropped from the option.
    */
   public void addKid(Node kid) throws SAXException {
      document.warning(""+getTag()+strings[1]+kid.getTag()+strings[0]);
   }
   
   public void addContent(String str) {
      // If content were null, the new piece would replace it instead of being appended. For
      // example, "ab" then "c" gives "abc".
      this.content=(content==null) ? str : this.content + str;
   }
   
   public String getContent() {
      return content;
   }
   private static String[] strings = {
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
   };
   private static char[] scrambleChars(String in) {
      char out[] = in.toCharArray();
      if (out.length == 1) {
         out[0] ^= 39;
      }
      return out;
   }
   /**
    * XORs each character in place with one of five values chosen by its index mod 5, then interns
    * the result.
    */
   private static String unscramble(final char in[]) {
      int l = in.length;
      char out[] = in;
      for (int i=0; i<l; i++) {
         out[i] = (char)(out[i] ^ ((i % 5 == 0) ? 83 : ((i % 5 == 1) ? 84 : ((i % 5 == 2) ? 84 : ((i % 5 == 3) ? 75 : 39)))));
      }
      return new String(out).intern();
   }
}
