/*
 * Numbers and draws the markers of an XHTML-style list. As items are added, addKid gives each item
 * that has no level yet the running counter. The counter starts from the START attribute, and any
 * item with a numeric VALUE resets it. At draw time, drawMarker asks getMarkerText for the label.
 * formatNumber turns that label into decimal, roman, letter, enclosed-symbol or script-digit form,
 * and with MARKER_HIERARCHY set the label is prefixed by the labels of enclosing list items. The
 * marker font attributes are swapped into the list's font attributes while the marker is laid out
 * and are put back afterwards.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.LayoutBox;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

// -----------------------------------------------------------------------   XHTML "list"
class HtmlList extends AbstractBlock {

    /**
     * The number the next list item will take; it advances by one each time an item takes it.
     */
    private int counter;

    public HtmlList(Map atts) throws SAXException {
        super(atts);
        // Any failure to read START as an int, including a missing attribute, falls back to
        // numbering from 1.
        try {
            counter = getIntAttribute(Atts.START);
        } catch (Exception e) {
            counter = 1;
        }
    }

    /**
     * Add a Node. Anything other than a list item is ignored with a warning.
     */
    @Override
    public void addKid(Node kid) throws SAXException {
        // Only ListElement kids are kept; anything else is dropped after the warning and leaves
        // the counter alone.
        if (!(kid instanceof ListElement)) {
            document.warning("" + getTag() + constants[2] + kid.getTag() + constants[3]);
        } else {
            super.addKid(kid);
            // A VALUE that parses as an int restarts numbering at this item; a missing or
            // non-numeric VALUE leaves the counter as it is.
            try {
                counter = Integer.parseInt(kid.getStringAttribute(Atts.VALUE));
            } catch (Exception e) {
            }
            // Only an item whose level is still Integer.MAX_VALUE takes the counter, so a level
            // set elsewhere is kept and does not advance it. For example, START 3 with items a, b
            // (VALUE 10) and c gives the levels 3, 10 and 11.
            if (((ListElement) kid).level == Integer.MAX_VALUE) {
                ((ListElement) kid).level = counter++;
            }
        }
    }

    /**
     * Draw the marker for a list item, using the marker font attributes
     * and Atts.MARKER_TYPE to determine the type of marker.
     */
    void drawMarker(ListElement listItem) throws SAXException {
        // The marker text is prefix + formatted label + suffix, all read from this list.
        String text = "" + getStringAttribute(Atts.MARKER_PREFIX) + getMarkerText(listItem.level, listItem.getStringAttribute(Atts.VALUE)) + getStringAttribute(Atts.MARKER_SUFFIX);
        // The list's own font attributes are saved here because the next three lines overwrite
        // them with the marker font, so that getTextStyle builds the marker's style; the last
        // three lines put them back.
        Object f = getAttribute(Atts.FONT_FAMILY), fs = getAttribute(Atts.FONT_STYLE), fw = getAttribute(Atts.FONT_WEIGHT);
        setAttribute(Atts.FONT_FAMILY, getAttribute(Atts.MARKER_FONT_FAMILY));
        setAttribute(Atts.FONT_STYLE, getAttribute(Atts.MARKER_FONT_STYLE));
        setAttribute(Atts.FONT_WEIGHT, getAttribute(Atts.MARKER_FONT_WEIGHT));
        PDFStyle textstyle = getTextStyle(0);
        textstyle.setTextAlign(1);
        LayoutBox textbox = new LayoutBox(1000);
        textbox.addText(text, textstyle, listItem.getLocale());
        // When the direction matches constants[4], the marker sits MARKER_OFFSET past the item's
        // right edge (x + w). Otherwise it sits MARKER_OFFSET to the left of the item's content
        // edge, which comes after its left padding, margin and border. The offset is resolved
        // against this list's width w, and in both cases the top lines up below the item's top
        // padding, margin and border.
        if (getAttribute(Atts.DIRECTION) == constants[4]) {
            page.drawLayoutBox(textbox, listItem.x + listItem.w + getNumAttribute(Atts.MARKER_OFFSET, w), listItem.y + listItem.pt + listItem.mt + listItem.bt);
        } else {
            page.drawLayoutBox(textbox, listItem.x + listItem.pl + listItem.ml + listItem.bl - getNumAttribute(Atts.MARKER_OFFSET, w), listItem.y + listItem.pt + listItem.mt + listItem.bt);
        }
        // Restoring these is what keeps the list's ordinary text from using the marker font.
        setAttribute(Atts.FONT_FAMILY, f);
        setAttribute(Atts.FONT_STYLE, fs);
        setAttribute(Atts.FONT_WEIGHT, fw);
    }

    /** Get text of a marker */
    private String getMarkerText(int level, String value) throws SAXException {
        // If value is null or numeric, parseInt succeeds and the label becomes level formatted
        // with MARKER_TYPE. A non-numeric value makes parseInt throw, so the raw value becomes the
        // label. A numeric VALUE was already copied into level by addKid, so VALUE 7 shows as a
        // formatted 7.
        try {
            if (value != null) {
                Integer.parseInt(value);
            }
            value = formatNumber(level, getStringAttribute(Atts.MARKER_TYPE));
        } catch (Exception e) {
        }
        // The walk climbs from this list's parent to the nearest ListElement whose parent list
        // also has MARKER_HIERARCHY set, and stops at the root if there is none.
        if (getBooleanAttribute(Atts.MARKER_HIERARCHY)) {
            Node list = getParent();
            while (list != null && list.getParent() != null && (!(list instanceof ListElement) || !(list.getParent() instanceof HtmlList) || !list.getParent().getBooleanAttribute(Atts.MARKER_HIERARCHY))) {
                list = list.getParent();
            }
            // A walk that stopped at the root fails this test, and the label stays unprefixed.
            if (list != null && list.getParent() != null && list instanceof ListElement) {
                HtmlList parentlist = (HtmlList) list.getParent();
                // The recursive call returns the ancestor's full label, which already carries its
                // own ancestors, and the outer list's separator joins it on. With decimal type and
                // separator ".", an item at level 3 inside an outer item at level 2 becomes "2.3".
                String beforetext = parentlist.getMarkerText(((ListElement) list).level, list.getStringAttribute(Atts.VALUE));
                value = "" + beforetext + parentlist.getStringAttribute(Atts.MARKER_HIERARCHY_SEPARATOR) + value;
            }
        }
        return value;
    }

    final static String formatNumber(int n, String type) {
        // A null style gives plain decimal.
        if (type == null) {
            return Integer.toString(n);
        }
        String orig = type;
        // The type is lowercased and interned because every match below uses ==, which only finds
        // the interned strings built by unscramble; orig keeps the caller's case for the fallback.
        type = type.toLowerCase().intern();

        // These two style names produce an empty marker.
        if (type == constants[1]) {
            return "";
        }
        if (type == constants[0]) {
            return "";
        }

        // The position of a name in typeNames is the TYPE_* code it stands for.
        for (int i = 0; i < typeNames.length; i++) {
            if (type == typeNames[i]) {
                if (i == TYPE_ROMAN_LOWER) {
                    // Each decimal place of n modulo 10000 picks one entry from its digit table.
                    // For example, 1994 joins thousandsDigits[1], hundredsDigits[9], tensDigits[9]
                    // and onesDigits[4].
                    return "" + thousandsDigits[(n % 10000) / 1000] + hundredsDigits[(n % 1000) / 100] + tensDigits[(n % 100) / 10] + onesDigits[n % 10];
                } else if (i == TYPE_ROMAN_UPPER) {
                    return ("" + thousandsDigits[(n % 10000) / 1000] + hundredsDigits[(n % 1000) / 100] + tensDigits[(n % 100) / 10] + onesDigits[n % 10]).toUpperCase();
                } else if (i == TYPE_ALPHA_UPPER) {
                    // Letters count from 1: n = 1 gives 'A' (65) and n = 3 gives 'C'.
                    return "" + (char) (n - 1 + 65) + "";
                } else if (i == TYPE_ALPHA_LOWER) {
                    return "" + (char) (n - 1 + 97) + "";
                } else if (i == TYPE_CIRCLED_NUMBER) {
                    // Each enclosed style starts at the code point named in its TYPE_* javadoc, so
                    // n = 1 gives that first symbol and n = 3 the symbol two places later.
                    return new Character((char) (n - 1 + 0x2460)).toString();
                } else if (i == TYPE_CIRCLED_ALPHA_UPPER) {
                    return new Character((char) (n - 1 + 0x24b6)).toString();
                } else if (i == TYPE_CIRCLED_ALPHA_LOWER) {
                    return new Character((char) (n - 1 + 0x24d0)).toString();
                } else if (i == TYPE_PARENTHESIZED_NUMBER) {
                    return new Character((char) (n - 1 + 0x2474)).toString();
                } else if (i == TYPE_DINGBAT_NEGATIVE_CIRCLED_DIGIT) {
                    return new Character((char) (n - 1 + 0x2776)).toString();
                } else if (i == TYPE_DINGBAT_CIRCLED_SANS_SERIF_DIGIT) {
                    return new Character((char) (n - 1 + 0x2780)).toString();
                } else if (i == TYPE_DINGBAT_NEGATIVE_CIRCLED_SANS_SERIF_DIGIT) {
                    return new Character((char) (n - 1 + 0x278a)).toString();
                } else {
                    // ntype is the script's zero digit minus '0' (48), so adding it to each ASCII
                    // digit of n maps that digit into the script; TYPE_DECIMAL leaves ntype at 0.
                    int ntype = 0;
                    if (i == TYPE_ARABIC) {
                        ntype = 0x660 - 48;
                    } else if (i == TYPE_EASTERN_ARABIC) {
                        ntype = 0x6F0 - 48;
                    } else if (i == TYPE_DEVANAGARI) {
                        ntype = 0x0966 - 48;
                    } else if (i == TYPE_BENGALI) {
                        ntype = 0x09e6 - 48;
                    } else if (i == TYPE_GURMUKHI) {
                        ntype = 0x0a66 - 48;
                    } else if (i == TYPE_GUJARATI) {
                        ntype = 0x0ae6 - 48;
                    } else if (i == TYPE_ORIYA) {
                        ntype = 0x0b66 - 48;
                    } else if (i == TYPE_TELUGU) {
                        ntype = 0x0c66 - 48;
                    } else if (i == TYPE_KANNADA) {
                        ntype = 0x0ce6 - 48;
                    } else if (i == TYPE_MALAYAM) {
                        ntype = 0x0d66 - 48;
                    } else if (i == TYPE_MALAYAM) {
                        ntype = 0x0d66 - 48;
                    } else if (i == TYPE_THAI) {
                        ntype = 0x0e50 - 48;
                    } else if (i == TYPE_LAO) {
                        ntype = 0x0ed0 - 48;
                    } else if (i == TYPE_TIBETAN) {
                        ntype = 0x0f20 - 48;
                    } else if (i == TYPE_MYANMAR) {
                        ntype = 0x1040 - 48;
                    } else if (i == TYPE_KHMER) {
                        ntype = 0x17e0 - 48;
                    }
                    if (ntype != 0) {
                        // For example, Devanagari with n = 12 turns '1' and '2' into U+0967 and
                        // U+0968.
                        StringBuffer sb = new StringBuffer(Integer.toString(n));
                        for (int j = 0; j < sb.length(); j++) {
                            sb.setCharAt(j, (char) (sb.charAt(j) + ntype));
                        }
                        return sb.toString();
                    }
                    // This is reached for a matched name that has no digit shift, which is
                    // TYPE_DECIMAL.
                    return Integer.toString(n);
                }
            }
        }
        // A style name that is not in typeNames comes back unchanged in its original case, so it
        // becomes the marker text itself.
        return orig;
    }
    /**
     * These roman-numeral digit tables are indexed by the decimal digit at one place, and
     * formatNumber concatenates one entry per place.
     */
    private static String[] onesDigits = {
        "",
        "",
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        "",
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars(""))
    };
    private static String[] tensDigits = {
        "",
        "",
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        "",
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars(""))
    };
    private static String[] hundredsDigits = {
        "",
        "",
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        "",
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars(""))
    };
    /**
     * This table has only five entries, so it covers thousands digits 0 to 4.
     */
    private static String[] thousandsDigits = {
        "",
        "",
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars(""))
    };
    /** use decimal (eg "1, 2, 3..") for list numbering sequence */
    public static final int TYPE_DECIMAL = 0;
    /** use lower-case roman ("i, ii, iii..") for list numbering sequence */
    public static final int TYPE_ROMAN_LOWER = 1;
    /** use upper-case roman ("I, II, III..") for list numbering sequence */
    public static final int TYPE_ROMAN_UPPER = 2;
    /** use lowercase alphabetics ("a, b, c..") for list numbering sequence */
    public static final int TYPE_ALPHA_LOWER = 3;
    /** use uppercase alphabetics ("A, B, C..") for list numbering sequence */
    public static final int TYPE_ALPHA_UPPER = 4;
    /** use circled numbers, starting at U+2460 */
    public static final int TYPE_CIRCLED_NUMBER = 5;
    /** use circled capital letters, starting at U+24B6 */
    public static final int TYPE_CIRCLED_ALPHA_UPPER = 6;
    /** use circled small letters, starting at U+24D0 */
    public static final int TYPE_CIRCLED_ALPHA_LOWER = 7;
    /** use dingbat negative circled digits, starting at U+2776 */
    public static final int TYPE_DINGBAT_NEGATIVE_CIRCLED_DIGIT = 8;
    /** use dingbat circled sans-serif digits, starting at U+2780 */
    public static final int TYPE_DINGBAT_CIRCLED_SANS_SERIF_DIGIT = 9;
    /** use dingbat negative circled sans-serif digits, starting at U+278A */
    public static final int TYPE_DINGBAT_NEGATIVE_CIRCLED_SANS_SERIF_DIGIT = 10;
    /** use parenthesized numbers, starting at U+2474 */
    public static final int TYPE_PARENTHESIZED_NUMBER = 11;
    /** use Arabic digits */
    public static final int TYPE_ARABIC = 12;
    /** use Eastern Arabic digits */
    public static final int TYPE_EASTERN_ARABIC = 13;
    /** use Devanagari digits */
    public static final int TYPE_DEVANAGARI = 14;
    /** use Bengali digits */
    public static final int TYPE_BENGALI = 15;
    /** use Gurmukhi digits */
    public static final int TYPE_GURMUKHI = 16;
    /** use Gujarati digits */
    public static final int TYPE_GUJARATI = 17;
    /** use Oriya digits */
    public static final int TYPE_ORIYA = 18;
    /** use Telugu digits */
    public static final int TYPE_TELUGU = 19;
    /** use Kannada digits */
    public static final int TYPE_KANNADA = 20;
    /** use Malayam digits */
    public static final int TYPE_MALAYAM = 21;
    /** use Thai digits */
    public static final int TYPE_THAI = 22;
    /** use Lao digits */
    public static final int TYPE_LAO = 23;
    /** use Tibetan digits */
    public static final int TYPE_TIBETAN = 24;
    /** use Myanmar digits */
    public static final int TYPE_MYANMAR = 25;
    /** use Khmer digits */
    public static final int TYPE_KHMER = 26;
    /**
     * The style names appear in the order of the TYPE_* codes, and formatNumber matches against
     * them by identity.
     */
    private static final String[] typeNames = {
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
        unscramble(scrambleChars(""))
    };
    /**
     * Only one-character strings are changed here, each XORed with one fixed key; longer strings
     * pass through.
     */
    private static char[] scrambleChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x42;
        }
        return chars;
    }
    /**
     * Each char is XORed with a key chosen by its index modulo 5, and the result is interned,
     * which is what lets the == comparisons in this class match.
     */
    private static String unscramble(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            int key;
            switch (i%5) {
                case 0 : key = 0x0b; break;
                case 1 : key = 0x7d; break;
                case 2 : key = 0x07; break;
                case 3 : key = 0x32; break;
                default: key = 0x42;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
    // Scrambled literals
    private static String[] constants = {
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars(""))
    };
}
