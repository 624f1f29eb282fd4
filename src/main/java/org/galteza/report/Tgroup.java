package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Base class for a group of table rows, such as the table header or footer.
 */
abstract class Tgroup extends AbstractBlock {

    private CellMatrix matrix;

    public Tgroup(Map atts) throws SAXException {
        super(atts);
    }

    public void addKid(Node kid) throws SAXException {
        if (!(kid instanceof Tr))
            document.warning(getTag() + strings[14] + kid.getTag() + strings[15]);
        else
            super.addKid(kid);
    }

    protected void draw() throws SAXException {
        if (debug)
            log(strings[10]+thisrect());
        if (drawBackground()) {
            for (Tr tr : (List<Tr>) kids) // Draw background before child cells
                tr.drawBackground();
            for (Tr tr : (List<Tr>) kids)
                for (Td td : (List<Td>) tr.kids) {
                    td.draw();
                }
 	}
        postDrawBackground();
        if (debug)
            log(strings[11]);  
    }

    CellMatrix buildMatrix() throws SAXException {
        if (debug)
            log(strings[3]);  
        this.matrix = new CellMatrix();

        int startRow = 0;
        int overflowRows = 0;

        for (int y = 0;y < kids.size(); y++) {

            final Tr tr = (Tr) kids.get(y);            
            int x = 0;
   
            // Find first blank row after startRow
            startRow = this.matrix.nextCellRow(startRow);
       
            // Find first empty col on this row
            for (; this.matrix.getCell(x,startRow)!=null; x++) {
            }    
           
            // Place all cells at the next available space
            for (int i = 0; i<tr.kids.size(); i++) {

                final Td td = (Td) tr.kids.get(i);

                // Set the page-break-after attribute on the rows this cell spans
                if (td.rowSpan > 1) {
                    int c = td.rowSpan;
                    Tr thisy = tr;
                    while (thisy != null && c>1) {
                        thisy.setAttribute(Atts.PAGE_BREAK_AFTER, strings[5]);
                        thisy = (Tr)thisy.getNextSibling();
                        c--;
                    }
                }
 
                // Check here for colspan. If col not empty, get again               
                for (int v = td.colSpan - 1;v>= 0; v--) {
                    while (this.matrix.getCell(x+v,startRow) != null) {
                        x++;
                        v = td.colSpan-1;
                    }
                }
               
                // Place cell over its full span
                for (int v = td.colSpan - 1;v>= 0; v--)
                    for (int w = td.rowSpan - 1;w>= 0; w--) {
                        if (debug)
                            log(strings[0]+startRow+""+w+strings[6]+x+""+v+strings[7]+td.getId()+strings[1]+td.colSpan+""+td.rowSpan);  
                        this.matrix.setCell(x+v,startRow+w, td);
		    }
                td.colIndex = x;
                td.rowIndex = startRow;
                x+=td.colSpan;
            }
            // increase row in preparation for looking at next Tr 
            startRow++;
        }
        this.matrix.normalize();
       
        if (debug)
	    for (int y =0;y<this.matrix.getHeight();y++) {
                String out = strings[4]+y+""+this.matrix.getHeight()+strings[9];  
	        for (int x = 0;x<this.matrix.getWidth();x++) {
                    Td gd = this.matrix.getCell(x,y);
                    out += (gd == null ? strings[8] : gd.getId()) + " ";  
                }
     		log(out+"");  
      	    }

        if (debug)
            log(strings[2]);  
        return this.matrix;
    }
   
    public float setWidth(float x) {
        throw new InternalError(strings[16]);  
    }

    /**
      * First size the rows from the cells spanning one row, then grow the
      * rows to fit the cells spanning several rows.
      */
    public float setHeight() throws SAXException {
        if (debug)
            log(strings[18]);
            
        List high = new ArrayList();
        int mi = kids.size();
        
        // First do 1-span rows. 
        for(int i=0;i< mi;i++) {
            final Tr tr = (Tr)kids.get(i);
            tr.h = tr.getNumAttribute(Atts.HEIGHT,page.getHeight()) - tr.edgeh();
            for (int mj=tr.kids.size(),j=0;j<mj;j++) {
                Td td = (Td)tr.kids.get(j);
                td.setHeight();
                // clip row spans that run past the last row
                if (td.rowIndex + td.rowSpan > mi)
                    td.rowSpan = mi - td.rowIndex;
                if (td.rowSpan == 1){
                    if (td.h > tr.h)
                        tr.h = td.h;
                }else {
                    high.add(td);
                }
            }
            tr.h += tr.edgeh();
            tr.minHeight = tr.h;
            if (debug)
                log(strings[21]+i+strings[20]+tr.h);  
        }
       
        // Now grow the spanned rows evenly where a multi-row cell is
        // taller than the rows it covers
        for(int i=0;i< high.size();i++) {
            Td td = (Td) high.get(i); 
            float th = 0;
            for (int cnt = td.rowIndex;cnt < td.rowIndex+td.rowSpan;cnt++) {
                th += ((Tr)kids.get(cnt)).h;
            }
            if (td.h > th) {
                th = (td.h - th) / (float) td.rowSpan;
                for (int cnt = td.rowIndex;cnt < td.rowIndex+td.rowSpan;cnt++) {
                    ((Tr)kids.get(cnt)).h += th;
                }
                th = td.h;
                ((Tr)kids.get(td.rowIndex)).minHeight=th;
            }
            td.h = th;
            if (debug)
                log(strings[17]+td.colIndex+""+td.rowIndex+strings[20]+td.h);  
        }            

        // Stretch single-row cells to the full height of their row
        for(int i=0;i<kids.size();i++) {
            Tr tr = (Tr)kids.get(i);
            for (int j=0;j<tr.kids.size();j++) {
                Td td = (Td)tr.kids.get(j);
                if (td.rowSpan==1)
                    td.h = tr.h - tr.edgeh();
            }
        }          
       

        // Total it up
        h = 0;
        for (int i = 0;i < kids.size();i++)
            h+= ((Tr)kids.get(i)).h;
        h+=edgeh();
 
        if (debug)
            log(strings[19]+h);  
        return h;
    }

    public AbstractBlock split(float height) throws SAXException {
        if (getTag().equals(strings[12]) || getTag().equals(strings[13]))
            return this;

        return super.split(height);
    }

    // Decodes an entry of the string table
    private static String unscramble(char jj[]) {
        for (int kk = 0, ll = jj.length; kk < ll; kk++) {
            jj[kk] ^= ((kk % 5) == 0 ? 0x49 : ((kk % 5) == 1 ? 0x6e : ((kk % 5) == 2 ? 0x2c : ((kk % 5) == 3 ? 0x5e : 0x65))));
        }
        return new String(jj).intern();
    }

    private static char[] scrambleChars(String s) {
        char[] cc = s.toCharArray();
        if (cc.length == 1)
            cc[0] ^= 0x65;
        return cc;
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
    };
}
