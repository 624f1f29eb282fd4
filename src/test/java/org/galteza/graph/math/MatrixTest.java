package org.galteza.graph.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Matrix.main prints a translation by (100,50) times a scaling by (0.48,0.88); the
 * separator between the numbers is hidden, so they run together.
 */
public class MatrixTest {

    @Test
    public void mainPrintsTranslationTimesScaling() {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(printed, true));
            Matrix.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertEquals("0.480.00.0\n0.00.880.0\n48.044.01.0\n" + System.lineSeparator(), printed.toString());
        try {
            new Matrix(2, 3).mul(new Matrix(2, 3));
            fail("a 2-column matrix times a 3-row one");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
}
