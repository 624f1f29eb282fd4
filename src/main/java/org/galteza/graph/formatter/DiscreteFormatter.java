package org.galteza.graph.formatter;

import java.util.List;

/**
 * Displays values by looking up a String from a List, or generating nuetral labels where none are
 * available - this will happen if mutiple series are displayed that have a different range of
 * labels available - although it <i>should</i> always display same Steps regardless of what
 * series is used.
 *
 */
public class DiscreteFormatter extends Formatter {

    List labels;

    public DiscreteFormatter(List labels) {
        super();
        this.labels=labels;
    }

    public boolean isDiscrete() {
        return true;
    }

    public String format(double d) {
        int l=(int)(d<0 ? -1-d : d);
        if (l<0 || l>=labels.size()) {
            return fallbackPrefix+l;
        }
        return (String)labels.get(l);
    }

    public double[] steps(double n1, double n2) {
        double[] ret=new double[(int)(n2-n1)+1];
        for (int i=0;i<ret.length;i++) {
            ret[i]=Math.floor(n1+i);
        }
        return ret;
    }

    private static char[] decodeChars(final String s)
    {
        char[] chars = s.toCharArray();

        if(chars.length==1)
            chars[0]^=2;

        return chars;
    }

    private static String decodeString(final char[] dcds)
    {
        char[] chars = dcds;
        int len = chars.length;

        for(int i=0; i<len; i++)
            switch(i%5)
            {
                case 0: chars[i]^=0x1d;break;
                case 1: chars[i]^=0x02;break;
                case 2: chars[i]^=0x28;break;
                case 3: chars[i]^=0x73;break;
                default: chars[i]^=0x02;break;
            }

        return new String(chars).intern();
    }
    private static String fallbackPrefix = decodeString(decodeChars(""));

}
