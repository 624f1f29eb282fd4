/*
 * Restricts which child tags a head-section node accepts, checking each new kid against rules
 * keyed by the parent's tag.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A {@link Node} that accepts only certain child tags.
 */
class HeadContainer extends Node {

    public HeadContainer(Map atts) throws SAXException {
        super(atts);
    }

    public void addKid(Node kid) throws SAXException {
        // Three rules are ORed: the strings[8] parent accepts five tags, the strings[4] parent
        // only strings[2], the strings[6] parent only strings[7], and any other parent accepts
        // none.
        boolean valid = false;
            String kidtag = kid.getTag();
            valid |= getTag().equals(strings[8]) && (kidtag.equals(strings[1]) || kidtag.equals(strings[9]) || kidtag.equals(strings[6]) || kidtag.equals(strings[5]) || kidtag.equals(strings[4]));
            valid |= getTag().equals(strings[4]) && kidtag.equals(strings[2]);
            valid |= getTag().equals(strings[6]) && kidtag.equals(strings[7]);
        if (valid) {
            super.addKid(kid);
        }
        else {
            // A rejected kid is dropped with a warning naming both tags, and parsing continues.
            document.warning("" + getTag() + strings[3] + kidtag + strings[0]);
        }
    }

    private static char[] scrambleChars(String strings) {
        char[] chars = strings.toCharArray();
        // A one-character string has its character XORed with 0x7b; longer strings pass unchanged.
        if (chars.length == 1) chars[0] = (char) (chars[0] ^ 0x7b);
        return(chars);    
    }

    /** Decodes an XOR-masked string constant. */
    private static String unscramble(char[] chars) {
        // The key cycles through five values by position; the array is changed in place, then
        // interned.
        for (int i = 0, t = chars.length; t > i; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 56; break;
                case 1: key = 83; break;
                case 2: key = 124; break;
                case 3: key = 112; break;
                default: key = 123; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Built once at class initialisation; addKid reads entries by fixed index.
     */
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
    };
}
