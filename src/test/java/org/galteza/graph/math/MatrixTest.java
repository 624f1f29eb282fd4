/*
 * Checks Matrix's printed output from main, the size check in mul, an inverse that needs row
 * swaps, and the span of a Catmull-Rom spline. main writes to System.err, so the test catches that
 * in a buffer and puts the stream back in finally, even if main throws.
 */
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
        // The rows show the translation in the bottom row, multiplied by the diagonal scaling: 100
        // * 0.48 = 48 and 50 * 0.88 = 44.
        assertEquals("0.480.00.0\n0.00.880.0\n48.044.01.0\n" + System.lineSeparator(), printed.toString());
        try {
            new Matrix(2, 3).mul(new Matrix(2, 3));
            fail("a 2-column matrix times a 3-row one");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void inverseExchangesRowsUntilTheDiagonalIsSet() {
        // A permutation: the first column's one is in the second row
        Matrix m = new Matrix(3, 3);
        m.set(1, 0, 1);
        m.set(0, 1, 1);
        m.set(2, 2, 1);
        Matrix product = m.mul(m.inverse());
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                assertEquals(i == j ? 1 : 0, product.get(i, j), 1e-12);
    }

    @Test
    public void splineThroughGivenPointsSpansThemWithoutItsEndPoints() {
        // The five knots follow y = x squared for x from -1 to 3. The first and last knot only
        // shape the curve, so it spans 0 to 2 and passes through (1,1).
        Spline s = new Spline(Spline.CATMULLROM, new double[] { -1, 0, 1, 2, 3 }, new double[] { 1, 0, 1, 4, 9 });
        assertEquals(0, s.getMin(), 0);
        assertEquals(2, s.getMax(), 0);
        assertEquals(1, s.get(1), 1e-12);
    }
}
