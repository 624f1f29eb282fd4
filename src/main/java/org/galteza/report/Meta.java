/*
 * Applies one name/value metadata element to the output PDF or the document. The constructor
 * handles the base-URL name during parsing. draw runs later and routes the lowercased name to one
 * of these: PDF info entries, page layout or mode, viewer preferences, stored document meta
 * values, or the output profile. Any other non-null name with a value goes to the document's
 * MetaHandler.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.OutputProfile;
import org.xml.sax.SAXException;

class Meta extends Node {   
    public Meta(Map attr) throws SAXException {
       super(attr);
       String n = this.getStringAttribute(Atts.NAME);
       // Matched without regard to case, so the base URL is set when the element is built rather
       // than when it is drawn. Any failure from setBaseURL becomes a warning that names the
       // value.
       if (strings[49].equalsIgnoreCase(n)) {
              String value = getStringAttribute(Atts.VALUE);
              try {
                  document.setBaseURL(value);
              } catch (Exception x) {
                  document.warning(strings[50]+value+strings[48]);
              }
       }
    }
    
    
   public void draw() throws SAXException {
      String name = getStringAttribute(Atts.NAME);
      String value = getStringAttribute(Atts.VALUE);
      // A null name matches no branch below, because String.equals(null) is false, and the final
      // branch also requires a non-null name.
      if (name != null) name = name.toLowerCase();         
      // Each of these names maps to one PDF info key, and the value is passed through unchanged.
      if (strings[46].equals(name)) document.getPDF().setInfo(strings[34], value);
      else if (strings[16].equals(name)) document.getPDF().setInfo(strings[3], value);
      else if (strings[27].equals(name)) document.getPDF().setInfo(strings[4], value);
      else if (strings[30].equals(name)) document.getPDF().setInfo(strings[22], value);
      else if (strings[38].equals(name)) document.getPDF().setInfo(strings[44], value);
      else if (strings[36].equals(name)) document.getPDF().setInfo(strings[35], value);
      else if (strings[10].equals(name)) {
         // These are separate ifs, not else-ifs, so the last matching value wins. An unmatched
         // value keeps the earlier pageLayout, which is still re-sent together with the current
         // pageMode.
         if (strings[6].equalsIgnoreCase(value)) {
            document.pageLayout= strings[0];
         }
         if (strings[31].equalsIgnoreCase(value)) {
            document.pageLayout= strings[45];
         }
         if (strings[2].equalsIgnoreCase(value)) {
            document.pageLayout= strings[29];
         }
         if (strings[7].equalsIgnoreCase(value)) {
            document.pageLayout= strings[20];
         }
         document.getPDF().setLayout(document.pageLayout,document.pageMode);
      }else if (strings[21].equals(name)) {
         // The mode is reset to its default on every such element and replaced only when the value
         // equals the affirmative entry, ignoring case.
         document.pageMode=strings[47];
         if (strings[15].equalsIgnoreCase(value)) {
            document.pageMode=strings[5];
         }
         document.getPDF().setLayout(document.pageLayout,document.pageMode);
      }else if (strings[33].equals(name)) {
         // Each viewer preference is true only when the value equals that same affirmative entry,
         // ignoring case. Any other value, including null, gives false.
         document.getPDF().setViewerPreference(strings[17], strings[15].equalsIgnoreCase(value));
      }else if (strings[43].equals(name)) {
         document.getPDF().setViewerPreference(strings[19], strings[15].equalsIgnoreCase(value));
      }else if (strings[23].equals(name)) {
         document.getPDF().setViewerPreference(strings[1], strings[15].equalsIgnoreCase(value));
      }else if (strings[32].equals(name)) {
         document.getPDF().setViewerPreference(strings[13], strings[15].equalsIgnoreCase(value));
      }else if (strings[12].equals(name)) {
         document.getPDF().setViewerPreference(strings[42], strings[15].equalsIgnoreCase(value));
      }else if (strings[9].equals(name)) {
         document.getPDF().setViewerPreference(strings[26], strings[15].equalsIgnoreCase(value));
      }else if (strings[11].equals(name)) {
         document.setMeta(strings[11],value);
      }else if (strings[37].equals(name)) {
         document.setMeta(strings[37],value);
      }else if (strings[39].equals(name)) {
         document.setMeta(strings[39],value);
      }else if (strings[41].equals(name)) {
         // Repeated elements with this name accumulate. For example, values a then b give "a b".
         String s =document.getMeta(strings[41]);
         if (s==null) {
            s=value;
         }else{
            s+=" "+value;
         }
         document.setMeta(strings[41],s);
      }else if (strings[24].equals(name)) {
         OutputProfile op=null;
         // An unrecognised profile value leaves op null, so the current output profile is kept.
         if (value.equalsIgnoreCase(strings[25])) {
             op= OutputProfile.NoCompression;
         }
         else if (value.equalsIgnoreCase(strings[18])) {
             op= OutputProfile.Acrobat4Compatible;
         }
         else if (value.equalsIgnoreCase(strings[40])) {
             op= OutputProfile.Acrobat5Compatible;
         }
         else if (value.equalsIgnoreCase(strings[8])) {
             op= OutputProfile.Acrobat6Compatible;
         }
         else if (value.equalsIgnoreCase(strings[28])) {
             op= OutputProfile.Acrobat7Compatible;
         }
         else if (value.equalsIgnoreCase(strings[14])) {
             op= OutputProfile.Default;
         }
         if (op != null)
            document.getPDF().setOutputProfile(op);
      }else if (name != null && value != null) {
         // The handler receives the name as written in the attribute, not the lowercased copy used
         // for matching.
         document.getMetaHandler().handleMetaTag(getStringAttribute(Atts.NAME), value);
      }
   }
   private static String[] strings = {
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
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
         out[i] = (char)(out[i] ^ ((i % 5 == 0) ? 93 : ((i % 5 == 1) ? 19 : ((i % 5 == 2) ? 122 : ((i % 5 == 3) ? 17 : 74)))));
      }
      return new String(out).intern();
   }
}
