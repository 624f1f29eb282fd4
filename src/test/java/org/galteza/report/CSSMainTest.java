package org.galteza.report;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * CSS.main on a file that is not there prints the failure and returns (a file that is
 * there stops at its empty charset name: ReportParserTest.testCssMain).
 */
public class CSSMainTest {

    @Test
    public void mainReportsAMissingFile() {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(printed, true));
            CSS.main(new String[] { new File("no-such-dir", "missing.css").getPath() });
        } finally {
            System.setErr(err);
        }
        String trace = printed.toString();
        assertTrue(trace, trace.startsWith("java.io.FileNotFoundException"));
        assertTrue(trace, trace.contains("CSS.main"));
    }
}
