package org.galteza.graph.formatter;

import java.text.DecimalFormat;

/**
 * Uses the supplied DecimalFormat to display numbers.
 *
 */
public class SimpleFormatter extends Formatter {

    /**
     * The caller's DecimalFormat is held as given. Any later change the caller makes to it changes
     * this formatter's output.
     */
    DecimalFormat decimalFormat;

    public SimpleFormatter(DecimalFormat decimalFormat) {
        super();
        this.decimalFormat=decimalFormat;
    }

    public String format(double d) {
        return decimalFormat.format(d);
    }

}
