package org.galteza.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The jobs of the report generator, run from their real start as far as the
 * code gets with its string tables empty. Each test pins the point where its
 * job stops, so that a change in how far it gets is seen.
 */
public class ReportParserTest {

    /** A SAX1 driver from the JDK's own SAX classes */
    private static final String SAX1_DRIVER = "org.xml.sax.helpers.XMLReaderAdapter";

    private static final String XML = "<?xml version=\"1.0\"?>\n<x><y>Hello</y></x>";

    // The SAX handler class can't be initialised: its tag bundle is named by an empty table entry
    private static void assertStopsInParserHandler(Throwable e) {
        if (e instanceof InternalError) {
            assertTrue(e.getMessage(), e.getMessage().contains("MissingResourceException"));
        } else {
            assertTrue(e.toString(), e instanceof NoClassDefFoundError && e.getMessage().contains("ParserHandler"));
        }
    }

    private static StackTraceElement firstOwnFrame(Throwable e) {
        StackTraceElement[] trace = e.getStackTrace();
        for (int i=0; i<trace.length; i++) {
            if (trace[i].getClassName().startsWith("org.galteza.")) {
                return trace[i];
            }
        }
        return null;
    }

    /** J1: convert XML to a PDF, through each parse entry point */
    @Test
    public void testConvertStopsWhereTheTablesAreEmpty() throws Exception {
        // The default parser is looked up under a system property whose name is empty
        try {
            ReportParser.getInstance();
            fail();
        } catch (IllegalArgumentException e) {
            StackTraceElement first = firstOwnFrame(e);
            assertEquals(ReportParser.class.getName(), first.getClassName());
            assertEquals("<init>", first.getMethodName());
        }

        // A named SAX1 driver gets further: to the start of the parse
        ReportParser parser = ReportParser.getInstance(SAX1_DRIVER);
        assertEquals(ReportParser.class, parser.getClass());   // the SAX2 subclass is chosen by an empty class name
        try {
            parser.parse(new InputSource(new StringReader(XML)));
            fail();
        } catch (Error e) {
            assertStopsInParserHandler(e);
        }
        File file = File.createTempFile("report", ".xml");
        try {
            Writer w = new FileWriter(file);
            w.write(XML);
            w.close();
            try {
                parser.parse(file);
                fail();
            } catch (Error e) {
                assertStopsInParserHandler(e);
            }
            try {
                parser.parse(file.toURI().toString());
                fail();
            } catch (Error e) {
                assertStopsInParserHandler(e);
            }
        } finally {
            file.delete();
        }
        try {
            parser.parse((XMLReader)null, new InputSource(new StringReader(XML)));
            fail();
        } catch (NoSuchMethodError e) {
            // Only the SAX2 ReportParser2 parses from a caller's XMLReader
        }
    }

    /** J2 and J3: a flag out of range is ignored, and no handler may be null */
    @Test
    public void testParserSettings() throws Exception {
        ReportParser parser = ReportParser.getInstance(SAX1_DRIVER);
        parser.setFlag(10, true);
        parser.setFlag(-1, true);
        assertFalse(parser.getFlag(10));
        assertFalse(parser.getFlag(-1));

        try {
            parser.setErrorHandler(null);
            fail();
        } catch (NullPointerException e) { }
        try {
            parser.setMetaHandler(null);
            fail();
        } catch (NullPointerException e) { }
    }

    /** J7: CSS.main parses a file; the charset of a file URL is an empty table entry */
    @Test
    public void testCssMain() throws Exception {
        File file = File.createTempFile("style", ".css");
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Writer w = new FileWriter(file);
            w.write("p.note > span { color: red; margin: 1pt 2pt }\n");
            w.close();
            System.setErr(new PrintStream(out, true));
            CSS.main(new String[] { file.getPath() });
        } finally {
            System.setErr(err);
            file.delete();
        }
        String trace = out.toString();
        assertTrue(trace, trace.contains("UnsupportedEncodingException"));
        assertTrue(trace, trace.contains("CSS.parse"));
    }

    private static Map rules(CSS css) throws Exception {
        Field f = CSS.class.getDeclaredField("permEntries");
        f.setAccessible(true);
        return (Map)f.get(css);
    }

    // A rule for one tag, its score only its place in its sheet
    private static CSSEntry rule(CSS css, String tag, int order) throws Exception {
        Stack path = new Stack();
        path.push(new CSSEntryKey(tag, null, null, new ArrayList(), null));
        CSSEntry entry = new CSSEntry(path, order, new HashMap(), -1);
        entry.addToMap(rules(css));
        return entry;
    }

    /** Merging a stylesheet: its rules rank after those already there, and it keeps its own lists */
    @Test
    public void testCssMerge() throws Exception {
        Field order = CSS.class.getDeclaredField("order");
        order.setAccessible(true);
        CSS sheet = new CSS(), linked = new CSS(), more = new CSS();
        order.setInt(sheet, 10);
        order.setInt(linked, 3);
        rule(sheet, "p", 5);
        CSSEntry p = rule(linked, "p", 1), q = rule(linked, "q", 2);
        sheet.merge(linked);
        assertEquals(11, p.score());
        assertEquals(12, q.score());    // a selector new to the sheet as well
        rule(more, "q", 0);
        sheet.merge(more);
        assertEquals(2, ((Collection)rules(sheet).get("q")).size());
        assertEquals(1, ((Collection)rules(linked).get("q")).size());
    }

    /** List numbering: marker types are named by empty table entries, so only these rules apply */
    @Test
    public void testListNumbering() {
        assertEquals("12", HtmlList.formatNumber(12, null));
        assertEquals("Square", HtmlList.formatNumber(3, "Square"));    // an unknown type is used as the marker text
    }
}
