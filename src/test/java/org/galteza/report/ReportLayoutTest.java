package org.galteza.report;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;

import org.junit.Test;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * How a report goes on while it is laid out. The parser's own handler is reached
 * directly, since the tables' empty keys filter every warning before it gets there.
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
}
