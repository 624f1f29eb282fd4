/*
 * Formats a double as a currency string for a locale that is fixed when the formatter is built. If
 * no locale is given, the JVM default locale at construction time is used.
 */
package org.galteza.graph.formatter;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Format numbers as currency
 *
 */
public class CurrencyFormatter extends Formatter {

    private Locale locale;

    public CurrencyFormatter() {
        this(Locale.getDefault());
    }

    public CurrencyFormatter(Locale locale){
        this.locale = locale;
    }

    public String format(double d) {
        // A fresh currency NumberFormat is fetched on every call, so no format object is shared
        // between calls.
        return NumberFormat.getCurrencyInstance(locale).format(d);
    }

}
