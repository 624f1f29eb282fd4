/*
 * A table cell that reads its row and column spans from its attributes, takes its border colors
 * and top border width from the enclosing table on the first setEdges call, and places itself at
 * its row's content edge plus the table's offset for its column. Tgroup.buildMatrix fills colIndex
 * and rowIndex, so setPos relies on that grid placement having run first.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A single cell of a table row, which may span several rows and columns.
 */
final class Td extends AbstractBlock {
    /**
     * Spans default to 1 when the attribute is absent.
     */
    int rowSpan = 1, colSpan = 1;
    /**
     * Stay -1 until Tgroup.buildMatrix places the cell in the grid.
     */
    int colIndex = -1, rowIndex = -1;


    /**
     * Ensures the border attributes are copied from the table only once, however often setEdges is
     * called.
     */
    private boolean edgesSet;

    public Td(Map atts) throws SAXException {
        super(atts);
        if (isAbsolute())
            document.error(getTag() + strings5[2]);
        // Integer.parseInt throws NumberFormatException on non-numeric text, and zero or negative
        // spans are kept as given.
        if (atts.containsKey(strings5[0]))
            rowSpan = Integer.parseInt((String) atts.get(strings5[0])); 
        if (atts.containsKey(strings5[1]))
            colSpan = Integer.parseInt((String) atts.get(strings5[1])); 
    }

    public float setEdges(float containerw) throws SAXException {
        if (!edgesSet) {
            if (debug)
                log(strings5[10]);  
            // Cell, row, row group, table: the ancestor three levels up must be a Table, or the
            // cast throws ClassCastException.
            Table td = ((Table) getParent().getParent().getParent());
            int[] to=new int[] {Atts.BORDER_TOP_COLOR, Atts.BORDER_LEFT_COLOR, Atts.BORDER_BOTTOM_COLOR, Atts.BORDER_RIGHT_COLOR, Atts.BORDER_TOP_WIDTH};
            // Parallel to the array above, so each to[i] is filled from the table's from[i].
            int[] from=new int[] {Atts.CELLBORDER_TOP_COLOR, Atts.CELLBORDER_LEFT_COLOR, Atts.CELLBORDER_BOTTOM_COLOR, Atts.CELLBORDER_RIGHT_COLOR, Atts.CELLBORDER_TOP_WIDTH};
            for (int i=0;i<to.length;i++) {
                // For the four color entries only, a table without that cell border color falls
                // back to its general COLOR; for example, a table setting just COLOR gives all
                // four borders that color.
                if ((from[i] == Atts.CELLBORDER_TOP_COLOR || from[i] == Atts.CELLBORDER_LEFT_COLOR || from[i] == Atts.CELLBORDER_BOTTOM_COLOR || from[i] == Atts.CELLBORDER_RIGHT_COLOR) && !td.hasAttribute(from[i]))
                    from[i]=Atts.COLOR;
                setAttribute(to[i],td,from[i]);
            }

            edgesSet = true;
            if (debug)
                log(strings5[7]+td+strings5[6]+td.getAttribute(Atts.CELLBORDER_TOP_WIDTH)+strings5[3]+getAttribute(Atts.CELLBORDER_TOP_COLOR)+strings5[5]+td.getAttribute(Atts.BORDER_TOP_STYLE)+strings5[8]+getAttribute(Atts.BORDER_TOP_WIDTH)+strings5[9]+getAttribute(Atts.BORDER_TOP_COLOR)+strings5[4]+getAttribute(Atts.BORDER_TOP_STYLE));  
       }
        // Border values are settled before the inherited edge setup runs.
        return super.setEdges(containerw);
    }

    protected void setPos() {
        final Tr tr = (Tr) getParent();
        final Table tbody = (Table) tr.getParent().getParent();
        if (debug)
            log(strings5[11]+thisrect());  
        // The row's left margin, padding and border are zeroed in Tr, so the column offset from
        // the table does most of the work.
        x = tr.x+tr.ml+tr.pl+tr.bl + tbody.getCellX(colIndex);
        // Every cell in a row, including one spanning rows, shares the top of its first row.
        y = tr.y+tr.mt+tr.pt+tr.bt;
        if (debug)
            log(strings5[12]+thisrect());  
    }
  
    public AbstractBlock split(float maxh) {
        // Cells are never split, so a cell stays whole on one page.
        return this;
    }

    // Decodes an entry of the string table
    private static String unscramble(char jj[]) {
        for (int kk = 0, ll = jj.length; kk < ll; kk++) {
            jj[kk] ^= ((kk % 5) == 0 ? 0x78 : ((kk % 5) == 1 ? 0x3e : ((kk % 5) == 2 ? 0x0d : ((kk % 5) == 3 ? 0x6d : 0x66))));
        }
        return new String(jj).intern();
    }

    private static char[] scrambleChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1)
            cc[0] ^= 0x66;
        return cc;
    }
    private static String[] strings5 = {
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
}
