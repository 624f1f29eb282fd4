/*
 * Scales a fraction by 100 and appends '%'. The number of fraction digits is fixed per instance.
 */
package org.galteza.graph.formatter;

import java.text.NumberFormat;

/**
 * Format a value as a percentage. For example, 0.15 is formatted
 * as 15%.
 *
 */
public class PercentageFormatter extends Formatter {

    NumberFormat numberFormat;
    public PercentageFormatter() {
        this(1);
    }
    public PercentageFormatter(int numDigits) {
        // Uses the default locale's number format, so grouping and the decimal separator follow
        // that locale. With the default of 1 digit, 0.15 becomes "15.0%".
        numberFormat=NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(numDigits);
        numberFormat.setMaximumFractionDigits(numDigits);
    }
    public String format(double d) {
        return numberFormat.format(d*100)+"%";
    }

}
