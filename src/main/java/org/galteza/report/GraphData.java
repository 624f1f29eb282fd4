/*
 * A graph element that may hold no children: any attempt to add one throws InternalError, an
 * unchecked error, rather than the warning other nodes give.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A data element; it may not contain other elements.
 */
class GraphData extends Node {

    public GraphData(Map atts) throws SAXException {
        super(atts);
    }

    public void addKid(Node kid) {
        // The message is the parent's tag followed by the string constant.
        throw new InternalError("" + getTag() + string);
    }

    private static char[] scrambleChars(String strings) {
        char[] chars = strings.toCharArray();
        // A one-character string has its character XORed with 0x3a; longer strings pass unchanged.
        if (chars.length == 1) chars[0] = (char) (chars[0] ^ 0x3a);
        return(chars);    
    }

    /** Decodes an XOR-masked string constant. */
    private static String unscramble(char[] chars) {
        // The key cycles through five values by position; the array is changed in place, then
        // interned.
        for (int i = 0, t = chars.length; t > i; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 90; break;
                case 1: key = 96; break;
                case 2: key = 2; break;
                case 3: key = 99; break;
                default: key = 58; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String string = unscramble(scrambleChars(""));
}
