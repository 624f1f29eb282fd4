/*
 * A table row that accepts only Td kids, zeroes its horizontal margin, padding and border, and
 * clears alignment. It refuses to be sized or split on its own: Tgroup.setHeight assigns its
 * height and minHeight.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Represents a single row in a table. Each row contains zero or more 
 * Td objects as kids. Rows cannot be directly positioned.
 */
final class Tr extends AbstractBlock {
    /**
     * Set by Tgroup.setHeight to the height from single-row cells, then raised when a multi-row
     * cell starting here stretches the rows.
     */
    float minHeight;

    public Tr(Map atts) throws SAXException {
        super(atts);
        if (isAbsolute())
            document.error(getTag() + strings[4]);
        // These zeros make the row's left edge terms in Td.setPos add nothing.
        setAttribute(Atts.MARGIN_LEFT, 0f);
        setAttribute(Atts.MARGIN_RIGHT, 0f);
        setAttribute(Atts.PADDING_LEFT, 0f);
        setAttribute(Atts.PADDING_RIGHT, 0f);
        setAttribute(Atts.BORDER_LEFT_WIDTH, 0f);
        setAttribute(Atts.BORDER_RIGHT_WIDTH, 0f);
        setAttribute(Atts.BORDER_LEFT_STYLE, strings[3]);
        setAttribute(Atts.BORDER_RIGHT_STYLE, strings[3]);
        setAttribute(Atts.ALIGN, null);
        setAttribute(Atts.VERTICAL_ALIGN, null);
    }

    public void addKid(Node kid) throws SAXException {
        // Non-Td kids are dropped with a warning, which keeps the Td casts over a row's kids in
        // Tgroup valid.
        if (!(kid instanceof Td))
            document.warning(strings[1] + kid.getTag() + strings[0]);
        else
            super.addKid(kid);
    }

    // Rows are sized by their enclosing Tgroup, never directly

    public float setWidth(float w)  {
        throw new InternalError(strings[2]);
    }

    public float setHeight()  {
        throw new InternalError(strings[5]);
    }

    public AbstractBlock split(float maxh) {
        // Rows are returned whole, so a row is never broken across pages.
        return this;
    }

    // Decodes an entry of the string table
    private static String unscramble(char jj[]) {
        for (int kk = 0, ll = jj.length; kk < ll; kk++) {
            jj[kk] ^= ((kk % 5) == 0 ? 0x52 : ((kk % 5) == 1 ? 0x30 : ((kk % 5) == 2 ? 0x32 : ((kk % 5) == 3 ? 0x3b : 0x42))));
        }
        return new String(jj).intern();
    }

    private static char[] scrambleChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1)
            cc[0] ^= 0x42;
        return cc;
    }
    private static String[] strings = {
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
    };
}
