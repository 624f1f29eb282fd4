package org.galteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * MethodString.main makes an object from text and prints it. The prefix it strips and
 * the class names it compares parameter types with are hidden, so its text must start
 * with four characters to strip, and only constructors without arguments are reached.
 */
public class MethodStringTest {

    @Test
    public void mainMakesAnObjectFromText() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            MethodString.main(new String[] { "xxxxjava.awt.Point" });
        } finally {
            System.setOut(out);
        }
        assertEquals("java.awt.Point[x=0,y=0]", printed.toString().trim());
        try {
            MethodString.main(new String[] { "xxxxjava.awt.Point(3,4)" });
            fail();
        } catch (NoClassDefFoundError e) {
            assertEquals("classForName", e.getStackTrace()[0].getMethodName());
        }
        try {
            MethodString.main(new String[] { "xxxxno.such.Thing" });
            fail();
        } catch (ClassNotFoundException e) {
            assertEquals("no.such.Thing", e.getMessage());
        }
    }
}
