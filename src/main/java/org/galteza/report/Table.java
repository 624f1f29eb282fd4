/*
 * Lays out a table: it accepts only Tgroup children, one per tag, and merges their cell grids into
 * one CellMatrix. It measures minimum, optimal and maximum widths per column and assigns final
 * column widths. Those widths are passed down to each group, row and cell, and rows with no
 * explicit height are stretched to fill a taller table. During pagination, split moves the
 * trailing body rows into a cloned table that gets copies of the head and foot. The matrix and
 * column measurements are built lazily on the first width query and then reused; getCellX and
 * getCellWidth read widths that only setWidth fills.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

final class Table extends AbstractBlock {
    
    /**
     * Final outer width of each grid column, filled by setWidth through distributeWidths or
     * fitColumnWidths and summed by getCellX and getCellWidth.
     */
    private float[] cellWidths;
    /**
     * Largest minimum width of any single-span cell in each column, raised for spanning cells;
     * fitColumnWidths later overwrites it in place with interpolated widths.
     */
    private float[] minColumnWidths;
    /**
     * Largest optimal width of any single-span cell in each column, raised for spanning cells in
     * the same way as the minimums.
     */
    private float[] optColumnWidths;
    /**
     * Smallest explicit cell width (plus cell edges) per column, or Integer.MAX_VALUE when no
     * explicit width applies or it would cut into the minimum or optimal width.
     */
    private float[] maxColumnWidths;
    /**
     * Set by measureColumns so the per-column arrays are filled only once and reused by later
     * width requests.
     */
    private boolean columnsMeasured;
    /**
     * 0 means not yet computed; canSplit sets 1 when no body row reports canSplitAfter above 1,
     * and 2 otherwise.
     */
    private int splitState;
    private CellMatrix cellMatrix;
    /**
     * NaN never equals any float, so the first setWidth call always lays the table out.
     */
    private float requestedWidth = Float.NaN;

    public Table(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Non-Tgroup children are dropped with a warning, and so is a group whose tag matches a child
     * already present, so each tag appears at most once.
     */
    public void addKid(Node n) throws SAXException {
        if (n instanceof Tgroup == false) {
            document.warning(messages[50]+n.getTag()+messages[51]);
        }
        else {
            boolean addme = true;
            for (int i=0;i<kids.size();i++) {
                if (((Node)kids.get(i)).getTag() == n.getTag()) {
                    document.warning(messages[49]+n.getTag()+messages[48]);
                    addme = false;
                }
            }
            if (addme) {
                super.addKid(n);
            }
        }
    }
    
    /**
     * Returns the first Tbody child, or null when there is none.
     */
    private Tbody getBody2() { 
        for (int i=0;i<kids.size();i++) {
            if (kids.get(i) instanceof Tbody)
                return (Tbody)kids.get(i);
        }
        return null;
    }

    /**
     * Finds the first head, body and foot, then fits as many whole row groups into rh as possible;
     * the rows that don't fit move into a new table placed after this one.
     */
    public AbstractBlock split(float rh) throws SAXException {
        Thead head = null;
        Tbody body = null;
        Tfoot foot = null;
        for (int i=0;i<kids.size();i++) {
            if (kids.get(i) instanceof Thead && head==null)
                head = (Thead)kids.get(i);
            else if (kids.get(i) instanceof Tbody && body==null )
                body = (Tbody)kids.get(i);
            else if (kids.get(i) instanceof Tfoot && foot==null)
                foot = (Tfoot)kids.get(i);
        }
        float headheight = head == null ? 0f : head.h;
        float footheight = foot == null ? 0f : foot.h;
        float edgeheight = edgeh();
        // With no body, or when the head, foot and edges alone exceed rh, no rows can be placed,
        // so the table is returned whole.
        if (body == null || (headheight + footheight + edgeheight) >rh)
            return this;
           
        if (debug) {
            log(messages[21]+canSplit()+messages[8]+rh+messages[22]+headheight+messages[18]+footheight+messages[20]+edgeheight+messages[17]+body.kids.size()+messages[13]+body.h);
        }

        // Height left for body rows once head, foot and table edges are reserved.
        float avh = rh - (edgeheight + footheight + headheight);
        List kidrows = new ArrayList();
        float kidheight = 0f;
        Tr tr;
        int i=0;
        // Builds runs of rows: a row whose canSplitAfter returns 1 is kept with the next, so a run
        // ends at the first row returning anything else. Example: heights 10, 20, 30 with flags 1,
        // 0, 0 give runs of 30 and 30; with avh 50 the first fits, the second would reach 60, so i
        // stops at 2.
        for (;i<body.kids.size();) {
            int j=0; 
            float h=0f;
            while (i+j<body.kids.size()) {
                tr=(Tr)body.kids.get(i+j);
                if (debug) {
                    log(messages[15]+i+""+j+messages[10]+h+messages[23]+kidheight+messages[19]+avh);
                }
                h = h + tr.h;
                j++;
                if (tr.canSplitAfter() !=1)
                    break;
            }
            if (kidheight + h > avh) break;
            kidheight += h;
            i += j;
        }
        // Every row fits, so nothing is split.
        if (i == body.kids.size())
            return this; // *can* fit
        else if (i > 0) { 
            // The clone keeps this table's attributes; its children are rebuilt as a head copy, a
            // body clone holding the remaining rows, and a foot copy.
            Table table2 = (Table)clone();
            table2.kids = new ArrayList();
            if (head!=null)
                table2.addKid(head.deepclone());
            Tbody body2 = (Tbody)body.clone();
            table2.addKid(body2);
            body2.kids = new ArrayList();
            for (int j=i;j<body.kids.size();j++) {
                Tr row = (Tr)body.kids.get(j);
                body2.addKid(row);
                // Moved rows are renumbered so the continuation table starts at row 0; with i = 2,
                // cells on former row 5 get rowIndex 3.
                for (int k=0;k<row.kids.size();k++)
                    ((Td)row.kids.get(k)).rowIndex -= i;
            }
            // The continuation body's height is whatever body height the kept rows did not use.
            body2.h = body.h - kidheight;
            table2.h = body2.h+edgeheight+headheight+footheight;
            if (foot!=null)
                table2.addKid(foot.deepclone());
            
            if (debug) {
                log(messages[11]+i+""+body.kids.size()+messages[16]+kidheight+messages[9]+table2.h+messages[14]+body2.h+messages[12]+body2.kids.size()+"");
            }

            // This table keeps only the first i rows, and its body height becomes exactly their
            // summed height.
            body.kids = body.kids.subList(0,i);
            body.h = kidheight;
            // The loop's h is out of scope here, so this shrinks the table's own height by the
            // height that moved away.
            h -= body2.h;
            kids = new ArrayList();
            if (head!=null)
                addKid(head);
            addKid(body);
            if (foot!=null)
                addKid(foot);
            // The continuation table is placed after this table through addNodeAfter.
            addNodeAfter(table2);
        }

        if (debug) {
            log(messages[7]+h+messages[14]+body.h+messages[12]+body.kids.size()+"");
        }
            
        return this;
    }

    /**
     * Sums the widths of all columns left of col; with widths 50 and 30, column 2 starts at 80.
     */
    public float getCellX(int col) {
        float x = 0f;
        for (int i=0;i<col;i++)
            x+=cellWidths[i];
        return x;
    }

    /**
     * Sums the widths of the colspan columns starting at col, giving the outer width of a spanning
     * cell.
     */
    public float getCellWidth(int col, int colspan) {
        float cw = 0f;
        for (int i=col;i<col+colspan;i++)
            cw+=cellWidths[i];
        return cw;
    }

    /**
     * Appends each group's matrix in child order so all groups share one column grid; the width
     * arrays start at zero, which measureColumns relies on when taking maxima.
     */
    private void initMatrix() throws SAXException {
        cellMatrix = new CellMatrix();
        int sz = kids.size();
        for (int i=0;i<sz;i++) {
            cellMatrix.append(((Tgroup)kids.get(i)).buildMatrix());
        }
        cellWidths = new float[cellMatrix.getWidth()];
        optColumnWidths = new float[cellMatrix.getWidth()];
        minColumnWidths = new float[cellMatrix.getWidth()];
        maxColumnWidths = new float[cellMatrix.getWidth()];
    }

    /**
     * The measurement runs only while mcw is NaN; measureContent sets both mcw and ocw, so a
     * following getOCW reuses it.
     */
    public float getMCW(float rw) throws SAXException {
        if (debug) {
            log(messages[37]+rw);
        }
        if (Float.isNaN(mcw)) {
            measureContent(rw);
        }
        if (debug) {
            log(messages[38]+mcw);
        }
        return mcw;
    }

    public float getOCW(float rw) throws SAXException {
        if (debug) {
            log(messages[52]+rw);
        }
        if (Float.isNaN(ocw)) {
            measureContent(rw);
        }
        if (debug) {
            log(messages[53]+ocw);
        }
        return ocw;
    }

    /**
     * Computes the table's minimum and optimal widths as the sums of the column minimums and
     * optimums plus the table's edges.
     */
    private void measureContent(float rw) throws SAXException {
        if (debug) {
            log(messages[25]+rw);
        }

        rw = setEdges(rw);
        // A cell width of 0 means the table has no width attribute and the columns are measured
        // unconstrained.
        float cellrw = hasAttribute(Atts.WIDTH) ? rw - edgew() : 0f;
        
        if (cellMatrix == null) {
            initMatrix();
        }

        if (!columnsMeasured) {
            measureColumns(cellrw);
        }

        ocw = mcw = 0f;
        for (int i=0;i<cellWidths.length;i++) {
            mcw += minColumnWidths[i];
            ocw += optColumnWidths[i];
        }
        
        mcw += edgew();
        ocw += edgew();

        // Inside a Paragraph the declared width acts as a floor for both results.
        if (getParent() instanceof Paragraph) {
            float w = getNumAttribute(Atts.WIDTH, rw);
            if (mcw < w) mcw = w;
            if (ocw < w) ocw = w;
        }

        if (debug) {
            log(messages[24]+mcw+messages[3]+ocw);
        }
    }

    /**
     * Repeating the last requested width returns the cached w without laying the columns out
     * again.
     */
    public float setWidth(float rw) throws SAXException {
        if (rw == requestedWidth) {
            return w;
        }
        requestedWidth = rw;
        if (debug) {
            log(messages[57]+rw);
        }
        // From here on rw is the content width inside the table's edges.
        rw = setEdges(rw) - edgew();
        float cellrw = rw;
        if (!hasAttribute(Atts.WIDTH)) {
            cellrw = 0f;
        }

        // A table with no width attribute gets the layout value stored in messages[58]; the check
        // below also requires a nonzero cellrw, so such a table is always measured and fitted.
        if (cellrw == 0) {
            setAttribute(Atts.TABLE_LAYOUT,messages[58]);
        }
        if (cellMatrix == null) {
            initMatrix();
        }
        // Only a sized table whose layout attribute is messages[55] takes its columns from
        // declared widths without measuring any cell content.
        if (getStringAttribute(Atts.TABLE_LAYOUT) == messages[55] && cellrw != 0) {
            distributeWidths(cellMatrix,cellrw);
        }
        else {
            if (!columnsMeasured) {
                measureColumns(cellrw);
            }
            fitColumnWidths(cellMatrix,rw, cellrw);
        }
        
        // The table's content width is the sum of its final column widths.
        w = 0f;
        for (int i=0;i<cellWidths.length;i++) {
            w += cellWidths[i];
            if (debug) {
                log(messages[56]+i+messages[60]+cellWidths[i]);
            }
        }
        // Each group and row gets the full content width. Each cell gets its spanned column width
        // minus its own edges, lays its blocks out at that width, and then has the edges added
        // back so col.w is its outer width.
        for (int k=0;k<kids.size();k++) {
            Tgroup group = (Tgroup)kids.get(k);
            group.setEdges(w);
            group.w = w;
            for (int i=0;i<group.kids.size();i++) {
                Tr row = (Tr)group.kids.get(i);
                row.setEdges(w);
                row.w = w;
                for (int j=0;j<row.kids.size();j++) {
                    Td col = (Td)row.kids.get(j);
                    col.setEdges(w);
                    col.w = getCellWidth(col.colIndex,col.colSpan) - col.edgew();
                    for (int n=0;n<col.kids.size();n++) {
                        AbstractBlock block = (AbstractBlock)col.kids.get(n);
                        block.setWidth(col.w);
                    }
                    col.w += col.edgew();
                }
            }
        }
        // Table edges are added last, so w is the outer width returned to the caller.
        w = w + edgew();

        if (debug) {
            log(messages[59]+thisrect()+messages[54]+w);
        }
        return w;
    }

    /**
     * Fixed layout: only first-row cells with a width attribute size their columns, split evenly
     * over their span. Columns still at zero share the remaining width equally, and any leftover
     * or shortfall is spread over all columns. Example: rw 400 across 4 columns with a first cell
     * of width 100 gives 100 each.
     */
    private void distributeWidths(CellMatrix m, float rw) throws SAXException {
        if (debug) {
            log(messages[35]+rw+"");
        }
        int numwidth = 0;
        int i;
        float tablewidth = rw;
        for (i=0;i<m.getWidth();) {
            Td td = m.getCell(i,0);
            if (td!=null) {
                td.setEdges(rw);
                if (td.hasAttribute(Atts.WIDTH)) {
                    int sz = td.colIndex+td.colSpan;
                    while (i<sz)
                        cellWidths[i++] = td.getNumAttribute(Atts.WIDTH,rw) / td.colSpan;
                    tablewidth -= td.getNumAttribute(Atts.WIDTH,rw);
                    numwidth++;
                    // The attribute is cleared once used, so a later call treats that cell as
                    // having no declared width.
                    td.setAttribute(Atts.WIDTH,null);
                }
                else {
                    i++;
                }
            }
            else {
                i++;
            }
        }
        float averagewidth = tablewidth / (m.getWidth() - numwidth);

        for (i=0;i<m.getWidth();i++) {
            // A column still at zero received no declared width in the first pass.
            if (cellWidths[i] == 0) {
                cellWidths[i] = averagewidth;
            }
        }
        
        tablewidth = 0f;
        for (i=0;i<m.getWidth();i++) {
            tablewidth += cellWidths[i];
        }
        // Spreads the difference between rw and the current total evenly, so the columns always
        // add up to rw.
        averagewidth = (rw-tablewidth) / m.getWidth();
        for (i=0;i<m.getWidth();i++) {
            cellWidths[i] += averagewidth;
        }
        
        if (debug) {
            log(messages[36]);
        }
    }

    /**
     * Sets column minimums and optimums from single-span cells. Spanning cells are collected in a
     * set so each is handled once, however many grid slots it covers; afterwards, any width they
     * need beyond their columns' totals is added in equal shares. Example: a cell spanning two
     * columns needs 100 while the columns have minimums 30 and 40, so each column gains 15, giving
     * 45 and 55.
     */
    private void measureColumns(float rw) throws SAXException {
        if (debug) {
            log(messages[0]+rw+"");
        }

        columnsMeasured = true;

        Set rowspans = new HashSet();
        int i;
        for (int x=0;x<cellMatrix.getWidth();x++) {
            // Starting at Integer.MAX_VALUE lets any explicit cell width lower the cap.
            maxColumnWidths[x] = Integer.MAX_VALUE;
            for (int y=0;y<cellMatrix.getHeight();y++) {
                Td td = cellMatrix.getCell(x,y);
                if (td == null || td.colSpan!=1) {
                    if (td!=null) {
                        rowspans.add(td);
                    }
                    continue;
                }
                float cellmcw = td.getMCW(rw);
                if (cellmcw > minColumnWidths[x]) {
                    minColumnWidths[x] = cellmcw;
                }
                float cellopt = td.getOCW(rw);
                if (cellopt > optColumnWidths[x]) {
                    optColumnWidths[x] = cellopt;
                }
                if (td.hasAttribute(Atts.WIDTH)) {
                    cellmcw = (td.getNumAttribute(Atts.WIDTH,rw)) + td.edgew();
                    if (cellmcw < maxColumnWidths[x]) {
                        maxColumnWidths[x] = cellmcw;
                    }
                }
            }
        }
        if (debug) {
            for (i=0;i<cellWidths.length;i++) {
                log(messages[4]+i+""+cellWidths.length+messages[6]+minColumnWidths[i]+messages[3]+optColumnWidths[i]+messages[1]+maxColumnWidths[i]);
            }
        }

        Iterator it = rowspans.iterator();
        while (it.hasNext()) {
            Td td = (Td)it.next();
            float mcw = td.getMCW(rw);
            float ocw = td.getOCW(rw);
            float sum=0f, sumopt=0f;
            for (i=td.colIndex;i<td.colIndex+td.colSpan;i++) {
                sum += minColumnWidths[i];
                sumopt += optColumnWidths[i];
            }
            float ammissing = Math.max(0f,(mcw - sum) / td.colSpan);
            float optmissing = Math.max(0f,(ocw - sumopt) / td.colSpan);
            for (i=td.colIndex;i<td.colIndex+td.colSpan;i++) {
                minColumnWidths[i] += ammissing;
                optColumnWidths[i] += optmissing;
            }
        }

        // A cap below the minimum or optimal width is dropped, so no column is forced narrower
        // than its content needs.
        for (i=0;i<cellMatrix.getWidth();i++) {
            if (minColumnWidths[i]>maxColumnWidths[i] || optColumnWidths[i]>maxColumnWidths[i])
                maxColumnWidths[i]=Integer.MAX_VALUE;
        }


        if (debug) {
            for (i=0;i<cellWidths.length;i++) {
                log(messages[5]+i+""+cellWidths.length+messages[6]+minColumnWidths[i]+messages[3]+optColumnWidths[i]+messages[1]+maxColumnWidths[i]);
            }
        }
        
        if (debug) {
            log(messages[2]);
        }
    }

    // Every column has its minimum width (mcw) measured, then
    // the *difference* between mcw and ocw. The available "range"
    // (ie rw - mcw) divided by this difference decides how close
    // to the optimal width the columns can be.

    private void fitColumnWidths(CellMatrix m, float tw, float rw) throws SAXException {
        if (debug) {
            log(messages[43]+tw+messages[39]+rw+"");
        }
        // sum and sumopt are the total minimum and optimal widths of all columns.
        float sum=0f,sumopt=0f;
        int i;
        for (i=0;i<minColumnWidths.length;i++) {
            sum += minColumnWidths[i];
            sumopt += optColumnWidths[i];
        }
        
        // When even the optimal widths exceed the table's content width, the target becomes that
        // content width.
        if (sumopt > tw) // allow for overflowing widths
            rw = tw;

        if (rw != 0) { // indicates we are constrained
            // f is how far each column moves from its minimum toward its optimal width; with sum
            // 100, sumopt 200 and rw 150, f is 0.5. The Math.max(1f, ...) keeps the divisor at
            // least 1 when the minimum and optimal totals are equal.
            float f = Math.min(1f, (rw-sum) / Math.max(1f, (sumopt-sum)));
            if (debug) {
                log(messages[45]+sum+messages[3]+sumopt+messages[41]+f);
            }
            // When f is zero or negative the minimums stay as they are, and the negative remainder
            // below shrinks every column equally.
            if (f > 0f) {
                sum = 0f;
                for (i=0;i<cellWidths.length;i++) {
                    minColumnWidths[i] += (optColumnWidths[i]-minColumnWidths[i]) * f;
                    if (debug) {
                        log(messages[42]+i+""+cellWidths.length+messages[40]+minColumnWidths[i]);
                    }
                    sum += minColumnWidths[i];
                }
            }
            int sz = 0;
            float av = 0f;;
            for (i=0;i<cellWidths.length;i++) {
                // Each column gets an equal share of the space left over, capped at its maximum.
                cellWidths[i] = Math.min(maxColumnWidths[i],minColumnWidths[i] + (rw - sum) / cellWidths.length);
                if (debug) {
                    log(messages[47]+i+""+cellWidths.length+messages[46]+cellWidths[i]);
                }
                if (cellWidths[i] != maxColumnWidths[i]) {
                    sz ++;
                }
                av += cellWidths[i];
            }
            // Space held back by capped columns is divided among the uncapped ones; sz counts
            // those.
            if (av < rw) {
                for (i=0;i<cellWidths.length;i++) {
                    if (cellWidths[i] != maxColumnWidths[i])
                        cellWidths[i] += (rw-av)/sz;
                }
            }
        } // indicates max table size
        else if (sumopt < tw) {
            // Unconstrained and narrower than the content width: every column takes its optimal
            // width.
            for (i=0;i<cellWidths.length;i++) {
                cellWidths[i] = optColumnWidths[i];
            }
        } else {
            // Unconstrained, but the optimal widths do not fit: every column takes its minimum
            // width plus an equal share of what is left.
            for (i=0;i<cellWidths.length;i++) {
                cellWidths[i] = minColumnWidths[i] + (tw - sum) / cellWidths.length;
            }

        }
        if (debug) {
            log(messages[44]);
        }
    }

    /**
     * Computed once and cached in splitState; the table counts as splittable when any body row
     * reports canSplitAfter above 1.
     */
    boolean canSplit() throws SAXException {
        if (splitState == 0) {
            Tbody body = getBody2();
            splitState = 1;
            for (int i=0;i<body.kids.size();i++) {
                Tr tr = (Tr)body.kids.get(i);
                if (tr.canSplitAfter() > 1) {
                    splitState = 2; break;
                }
            }
        }
        return splitState == 2;
    }

    /**
     * After the normal height pass, if the table's height exceeds what its head, body and foot
     * use, body rows without a height attribute share the rest equally. Example: h 300, no edges,
     * head and foot 20 each, one row fixed at 60 and two free rows: each free row gets 100. The
     * body is then re-measured.
     */
    public float setHeight() throws SAXException {
        if (debug) {
            log(messages[32]);
        }
        float rh = super.setHeight();

        Thead head = null;
        Tbody body = null;
        Tfoot foot = null;
        for (int i=0;i<kids.size();i++) {
            if (kids.get(i) instanceof Thead && head==null)
                head = (Thead)kids.get(i);
            else if (kids.get(i) instanceof Tbody && body==null )
                body = (Tbody)kids.get(i);
            else if (kids.get(i) instanceof Tfoot && foot==null)
                foot = (Tfoot)kids.get(i);
        }
        float headheight = head == null ? 0 : head.h;
        float bodyheight = body == null ? 0 : body.h;
        float footheight = foot == null ? 0 : foot.h;

        if (body != null && headheight + bodyheight + footheight < h - edgeh()) {
            int mt=0;
            float avh = h - edgeh() - footheight - headheight;
            int i;
            for (i=0;i<body.kids.size();i++) {
                Tr tr = (Tr)body.kids.get(i);
                if (!tr.hasAttribute(Atts.HEIGHT))
                    mt ++;
                else 
                    avh -= tr.getNumAttribute(Atts.HEIGHT,page.getHeight()-tr.edgeh());
            }

            if (debug) {
                log(messages[33]+headheight+messages[30]+bodyheight+messages[31]+footheight+messages[34]+h+messages[28]+avh+messages[26]+mt+messages[27]);
            }
            for (i=0;i<body.kids.size();i++) {
                Tr tr = (Tr)body.kids.get(i);
                if (!tr.hasAttribute(Atts.HEIGHT))
                    tr.setAttribute(Atts.HEIGHT,avh/mt);
            }
            body.setHeight();
        }

        if (debug) {
            log(messages[29]+rh);
        }

        return rh;
    }

    /**
     * Returns the characters of s, with the one character XORed with 0x42 when s has length 1; any
     * other input is returned unchanged.
     */
    private static char[] scrambleChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x42;
        }
        return cs;
    }

    /**
     * XORs each character with one of five keys, chosen by its index modulo 5, and returns the
     * interned result, so == comparisons against it match other interned copies of the same text.
     */
    private static String unscramble(char[] cs) {
        for (int i=0;i<cs.length;i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 66;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    // Next we have a bunch of umm, "messages"

    private static String[] messages = {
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
