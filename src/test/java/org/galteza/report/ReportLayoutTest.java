package org.galteza.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * How a report goes on while it is laid out. The parser's own handler is reached
 * directly, since the tables' empty keys filter every warning before it gets there.
 * No node with attributes can be built while the tables are empty, so the layout
 * cases use nodes as they stand before their constructors run.
 */
public class ReportLayoutTest {

    /** A SAX1 driver from the JDK's own SAX classes */
    private static final String SAX1_DRIVER = "org.xml.sax.helpers.XMLReaderAdapter";

    @Test
    public void aWarningIsReportedAndTheReportGoesOn() throws Exception {
        Constructor c = Class.forName(ReportParser.class.getName() + "$MyErrorHandler").getDeclaredConstructor(ReportParser.class);
        c.setAccessible(true);
        ErrorHandler[] handlers = { (ErrorHandler)c.newInstance(ReportParser.getInstance(SAX1_DRIVER)), new OriginPDFProxyServlet() };
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            for (int i=0; i<handlers.length; i++) {
                handlers[i].warning(new SAXParseException("unknown tag " + i, null));
                assertTrue(out.toString(), out.toString().contains("unknown tag " + i));
                try {
                    handlers[i].error(new SAXParseException("bad value", null));
                    fail();
                } catch (SAXParseException e) { }
            }
        } finally {
            System.setErr(err);
        }
    }

    // An instance of the class with no constructor run
    private static Object bare(Class c) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, c);
    }

    private static Page container() throws Exception {
        Page page = (Page)bare(Page.class);     // a page is absolutely positioned
        page.kids = new ArrayList();
        return page;
    }

    /** Rows appended after rows normalize removed are read back where they were put */
    @Test
    public void testCellMatrixAppendAfterNormalize() throws Exception {
        Td a = (Td)bare(Td.class), b = (Td)bare(Td.class), c = (Td)bare(Td.class);
        CellMatrix m = new CellMatrix(), more = new CellMatrix();
        m.setCell(0, 0, a);
        m.setCell(0, 1, a);     // the same in both rows: normalize removes one
        m.normalize();
        more.setCell(0, 0, b);
        more.setCell(0, 1, c);
        m.append(more);
        assertEquals(3, m.getHeight());
        assertTrue("misplaced", m.getCell(0, 1) == b && m.getCell(0, 2) == c);     // a bare Td can't print itself
    }

    /** Kids are linked as flow siblings by their own positioning, not their container's */
    @Test
    public void testFlowKidsOfAnAbsoluteContainerAreLinked() throws Exception {
        Page page = container();
        CData a = new CData(new char[1], 0, 1, page), b = new CData(new char[1], 0, 1, page);
        page.addKid(a);
        page.addKid(b);
        assertTrue("not linked", b.getPrevSibling() == a);
    }

    /** Inline text: the narrowest it can be is its longest word, and a line's boxes stay in their span */
    @Test
    public void testInlineText() throws Exception {
        CData text = new CData("ab abcdefgh".toCharArray(), 0, 11, container());
        Field f = CData.class.getDeclaredField("prepared");
        f.setAccessible(true);
        f.setBoolean(text, true);
        f = CData.class.getDeclaredField("textWidth");   // a point a character
        f.setAccessible(true);
        f.setFloat(text, 11);
        assertEquals(8f, text.getMCW(0), 0f);

        final LayoutBoxWrapper[] boxes = { new LayoutBoxWrapper(), new LayoutBoxWrapper(), new LayoutBoxWrapper() };
        boxes[2].moveBy(0, 0, -1);      // two boxes on this line, the last on the next
        Span span = (Span)bare(Span.class);
        span.kids = new ArrayList();
        span.kids.add(new VisibleInlineNode() {
            public boolean addToParagraph(Paragraph p) { return false; }
            public float getMCW(float w) { return 0; }
            public float getOCW(float w) { return 0; }
            public LayoutBoxWrapper[] sizeAndSplitInlines() { return boxes; }
        });
        span.parent = container();
        span.parent.kids.add(span);
        span.sizeAndSplitInlines();
        assertEquals(2, span.parent.kids.size());       // the span and one copy, for the last box
        assertSame(boxes[2], ((Span)span.parent.kids.get(1)).layoutbox);
    }
}
