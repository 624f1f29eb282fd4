/*
 * Formats doubles as plain decimals without grouping separators, then trims trailing fractional
 * zeros down to the configured minimum number of digits. The format follows the default locale, so
 * the decimal separator may be '.' or ','.
 */
package org.galteza.graph.formatter;

import java.text.NumberFormat;

/**
 * Format as a floating point number, and trim any trailing zeros
 *
 */
public class FloatingPointFormatter extends Formatter {

    private NumberFormat numberFormat;
    /**
     * Defaults to between 0 and 8 fraction digits.
     */
    public FloatingPointFormatter() {
        this(0,8);
    }

    public FloatingPointFormatter(int minDigits,int maxDigits) {
        numberFormat=NumberFormat.getNumberInstance();
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(maxDigits);
        numberFormat.setMinimumFractionDigits(minDigits);       
    }

    public String format(double d) {
        String s=numberFormat.format(d);
        // The text is trimmed only when a separator appears after the first character. Integers
        // such as "3" pass through unchanged.
        if (s.indexOf(".")>0 || s.indexOf(",")>0) {
            int p=s.length()-1;
            // Only one of '.' or ',' can appear, so the absent one adds -1 and the bound becomes
            // separatorIndex + minDigits. For example, with minDigits 2, "1.50" gives a bound of 1
            // + 2 = 3, and p = 3 stops the loop, so "1.50" is kept.
            while (p>s.indexOf(".")+s.indexOf(",")+1+numberFormat.getMinimumFractionDigits()) {
                if (s.charAt(p)!='0') {
                    break;
                }
                s=s.substring(0,s.length()-1);
                p--;
            }
            // With no minimum, a separator left bare by the trimming is removed as well, so "3."
            // becomes "3".
            if (numberFormat.getMinimumFractionDigits()==0 && s.endsWith(".")) {
                s=s.substring(0,s.length()-1);
            }

        }
        // This value is shown without its first character
        if (s.equals(strippedValue)) s=s.substring(1);
        return s;
    }

    private static char[] decodeChars(final String s)
    {
        char[] chars = s.toCharArray();

        if(chars.length==1)
            chars[0]^=0x79;

        return chars;
    }

    private static String decodeString(final char[] dcds)
    {
        char[] chars = dcds;
        int len = chars.length;

        for(int i=0; i<len; i++)
            switch(i%5)
            {
                case 0: chars[i]^=0x5c;break;
                case 1: chars[i]^=0x3f;break;
                case 2: chars[i]^=0x4c;break;
                case 3: chars[i]^=0x22;break;
                default: chars[i]^=0x79;break;
            }

        return new String(chars).intern();
    }
    private static String strippedValue = decodeString(decodeChars(""));
}
