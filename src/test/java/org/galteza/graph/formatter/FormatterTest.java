/*
 * Checks the axis formatters: how steps picks label values across a range, how each formatter
 * turns a value into text, and how date labels follow the calendar. fixLocale and restoreLocale
 * pin the default locale to US and the zone to UTC around each test, because number text, currency
 * and midnights depend on them, and afterwards they put the previous defaults back so other tests
 * are not affected.
 */
package org.galteza.graph.formatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FormatterTest {

    /**
     * The defaults in force before the test, saved in fixLocale and put back in restoreLocale.
     */
    private Locale locale;
    private TimeZone zone;

    @Before
    public void fixLocale() {
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void stepsAreRoundMultiplesCoveringTheRange() {
        Formatter f = new FloatingPointFormatter();
        // At the default density, 0 to 100 gets ten steps of 10, with both ends included.
        assertArrayEquals(new double[] { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 }, f.steps(0, 100), 1e-9);
        // 3.7 per label rounds to a step of 5, and the top is rounded up
        assertArrayEquals(new double[] { 0, 5, 10, 15, 20, 25, 30, 35, 40 }, f.steps(0, 37), 1e-9);
        // 0 to 0.3 gives steps of 0.05, which is seven values.
        assertArrayEquals(new double[] { 0, 0.05, 0.1, 0.15, 0.2, 0.25, 0.3 }, f.steps(0, 0.3), 1e-9);
        // An empty range gives its single value, exactly.
        assertArrayEquals(new double[] { 7 }, f.steps(7, 7), 0);
        // Density is kept from 2 to 20
        f.setDensity(1);
        // A density of 1 is raised to 2, so 0 to 100 splits into two steps of 50.
        assertArrayEquals(new double[] { 0, 50, 100 }, f.steps(0, 100), 1e-9);
        // Fixed ends replace the nearest values with the bounds
        f.setDensity(Formatter.NORMAL);
        f.setFixedEnds(true);
        // Steps of 5 run from 0 to 40, and each bound replaces the step value nearest to it. For 3
        // that is 5 (2 away, against 3 away for 0); for 37 it is 35. Below 3 and above 37 nothing
        // is kept.
        assertArrayEquals(new double[] { 3, 10, 15, 20, 25, 30, 37 }, f.steps(3, 37), 1e-9);
        // Here 1 is nearest to 0 and 39 is nearest to 40, so those two are the values replaced,
        // and 5 and 35 stay.
        assertArrayEquals(new double[] { 1, 5, 10, 15, 20, 25, 30, 35, 39 }, f.steps(1, 39), 1e-9);
    }

    @Test
    public void integerFormatterUsesWholeSteps() {
        IntegerFormatter f = new IntegerFormatter();
        assertArrayEquals(new double[] { 0, 1, 2, 3 }, f.steps(0, 3), 0);
        // Whole numbers are cut towards zero, not rounded: 2.9 gives "2" and -2.9 gives "-2".
        assertEquals("2", f.format(2.9));
        assertEquals("-2", f.format(-2.9));
    }

    @Test
    public void numberFormats() {
        assertEquals("2.5", new FloatingPointFormatter().format(2.50));
        assertEquals("3", new FloatingPointFormatter().format(3.0));
        // By default up to eight decimal places are kept, and trailing zeros are dropped.
        assertEquals("1234.56789012", new FloatingPointFormatter().format(1234.567890123));
        // The arguments are the fewest and most decimal places: 3 is padded to "3.00", and 3.125
        // keeps its third place.
        assertEquals("3.00", new FloatingPointFormatter(2, 8).format(3));
        assertEquals("3.125", new FloatingPointFormatter(2, 8).format(3.125));
        // The value is shown times 100 with one decimal place: 0.156 gives 15.6%.
        assertEquals("15.6%", new PercentageFormatter(1).format(0.156));
        assertEquals("$1,234.50", new CurrencyFormatter(Locale.US).format(1234.5));
    }

    @Test
    public void discreteFormatterLabelsEachWholeValue() {
        DiscreteFormatter f = new DiscreteFormatter(Arrays.asList(new String[] { "a", "b", "c" }));
        assertTrue(f.isDiscrete());
        // A whole value is an index into the list, so 1 gives "b". Past the end, the text ends
        // with the number itself.
        assertEquals("b", f.format(1));
        assertTrue(f.format(5).endsWith("5"));
        // One step for each whole value inside 0 to 3.5; a NullFormatter gives no steps at all.
        assertArrayEquals(new double[] { 0, 1, 2, 3 }, f.steps(0, 3.5), 0);
        assertEquals(0, new NullFormatter().steps(0, 10).length);
    }

    @Test
    public void dateStepsFollowTheCalendar() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DateFormatter f = new DateFormatter(day);
        // Dates become seconds since the epoch, which is why a day below is 86400, and the
        // conversion back gives the same date.
        double start = DateFormatter.toDouble(day.parse("2024-01-01"));
        assertEquals(day.parse("2024-01-01"), DateFormatter.toDate(start));

        // Ten days: a label every midnight
        double[] steps = f.steps(start, start + 10 * 86400);
        // Ten days with both ends included is 11 midnights.
        assertEquals(11, steps.length);
        for (int i = 0; i < steps.length; i++)
            assertEquals(start + i * 86400, steps[i], 0);

        // Half a year: the 1st and 15th of each month
        steps = f.steps(start, DateFormatter.toDouble(day.parse("2024-07-01")));
        // 1 January to 1 July is six months with two labels each, plus the end: 13 labels,
        // alternating between the 1st and the 15th.
        assertEquals(13, steps.length);
        for (int i = 0; i < steps.length; i++)
            assertTrue(f.format(steps[i]), f.format(steps[i]).endsWith(i % 2 == 0 ? "-01" : "-15"));

        // Shown minutes: an hour gets a label every five minutes
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        // The pattern shows minutes, so the steps are finer: 3600 seconds in 5-minute steps gives
        // 13 labels from 00:00 to 01:00.
        steps = new DateFormatter(time).steps(start, start + 3600);
        assertEquals(13, steps.length);
        assertEquals("00:00", time.format(DateFormatter.toDate(steps[0])));
        assertEquals("00:05", time.format(DateFormatter.toDate(steps[1])));
        assertEquals("01:00", time.format(DateFormatter.toDate(steps[12])));
    }
}
