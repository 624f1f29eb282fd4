/*
 * Represents one named curve of a graph, built lazily into a math curve. The tag picks the kind:
 * the strings[24] tag builds a SimpleCurve from the method attribute and refuses children, while
 * the strings[21] tag builds a DataCurve from child points. Each point's x may be a number or a
 * date text converted to a double, and its y a number or one of three special values. Bad points
 * are warned about and skipped, while an unparseable date aborts through document.error.
 */
package org.galteza.report;

import java.awt.Color;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.galteza.graph.formatter.DateFormatter;
import org.galteza.graph.math.Curve;
import org.galteza.graph.math.DataCurve;
import org.galteza.graph.math.SimpleCurve;
import org.xml.sax.SAXException;

/**
 * A curve in a graph.
 */
class GraphCurve extends AbstractBlock {

    /**
     * Null until getCurve first succeeds; it stays null if SimpleCurve cannot find the method, so
     * later calls try again.
     */
    Curve curve;

    public GraphCurve(Map atts) throws SAXException {
        super(atts);
        // The name is required at construction and is used in point warnings.
        if (getAttribute(Atts.NAME) == null) {
            document.error(strings[33]);
        }
    }

    public void addKid(Node kid) throws SAXException {
        // The strings[24] tag refuses every kid and the strings[21] tag accepts only strings[30]
        // kids, each with a warning instead of an exception; other tags accept all kids.
        if (getTag().equals(strings[24])) {
            document.warning("" + getTag() + strings[31] + kid.getTag() + "");
        }
        else if (getTag().equals(strings[21]) && !kid.getTag().equals(strings[30])) {
            document.warning("" + getTag() + strings[32] + kid.getTag() + "");
        }
        else {
            super.addKid(kid);
        }
    }

    public String getName() throws SAXException {
        return getStringAttribute(Atts.NAME);
    }

    public Color getColor() throws SAXException {
        return getColorAttribute(Atts.COLOR);
    }

    public int getMarker() throws SAXException {
        // Order matters: the first listed text found anywhere in the lowercased attribute gives
        // the index 0 to 7, and later entries are not checked.
        String[] markers = { strings[18], strings[12], strings[17], strings[11], strings[9], strings[13], strings[16], strings[10] };
        String marker = getStringAttribute(Atts.MARKER);
        if (marker != null) {
            marker = marker.toLowerCase();
            for (int i = 0; i < markers.length; i++) {
                if (marker.indexOf(markers[i]) >= 0) {
                    // Flag texts add independent bits to the index; index 2 with the strings[8]
                    // and strings[15] flags gives 2 + 256 + 1024 = 1282.
                    return i
                        + (marker.indexOf(strings[8]) >= 0 ? 256 : 0) + (marker.indexOf(strings[7]) >= 0 ? 128 : 0) + (marker.indexOf(strings[15]) >= 0 ? 1024 : 0) + (marker.indexOf(strings[14]) >= 0 ? 512 : 0);
                }
            }
        }
        // A missing attribute or one with no listed shape returns 0, the same as index 0 without
        // flags; flags count only once a shape matches.
        return 0;
    }

    public Curve getCurve() throws SAXException {
        if (curve == null) {
            if (getTag().equals(strings[24])) {
                try {
                    curve = new SimpleCurve(getStringAttribute(Atts.METHOD));
                }
                catch (NoSuchMethodException e) {
                    document.warning(strings[25] + getAttribute(Atts.METHOD) + strings[26]);
                }
            }
            else if (getTag().equals(strings[21])) {
                curve = new DataCurve();
                for (int i = 0; i < kids.size(); i++) {
                    Node child = (Node) kids.get(i);
                    double x = 0, y = 0;
                    // Both coordinates are tried before skipping, so a point bad in x and y gives
                    // two warnings.
                    boolean cont = false;
                    try {
                        x = parseValue((String) child.getAttribute(Atts.X));
                    }
                    catch (SAXException e) {
                        // A SAXException here comes from document.error in parseValue and is
                        // passed on, ending the build; other failures, such as Double.parseDouble
                        // throwing NullPointerException on a missing x, only skip the point.
                        throw e;
                    }
                    catch (Exception e) {
                        document.warning(strings[20] + child.getAttribute(Atts.X) + strings[23] + getName() + strings[22]);
                        cont = true;
                    }
                    try {
                        // A missing y makes parseNumber throw NullPointerException, which is
                        // caught below.
                        y = parseNumber((String) child.getAttribute(Atts.Y));
                    }
                    catch (Exception e) {
                        document.warning(strings[19] + child.getAttribute(Atts.Y) + strings[23] + getName() + strings[22]);
                        cont = true;
                    }
                    if (!cont) {
                        ((DataCurve) curve).set(x, y);
                    }
                }
            }
        }
        return curve;
    }

    /**
     * Three exact texts map to NaN and the two infinities; anything else goes to
     * Double.parseDouble, which throws NumberFormatException on bad text.
     */
    private double parseNumber(String number) {
        if (number.equals(strings[28])) {
            return Double.NaN;
        }
        if (number.equals(strings[27])) {
            return Double.POSITIVE_INFINITY;
        }
        if (number.equals(strings[29])) {
            return Double.NEGATIVE_INFINITY;
        }
        return Double.parseDouble(number);
    }

    private double parseValue(String number) throws SAXException {
        double value = Double.NaN;
        Date date;
        try {
            // Plain numbers are tried first, so a date-like text is parsed as a date only when it
            // is not a valid double.
            value = Double.parseDouble(number);
        }
        catch (NumberFormatException e) {
            date = parseDate(number);
            if (date == null) {
                document.error(strings[34] + number + "");
            }
            value = DateFormatter.toDouble(date);
        }
        return value;
    }

    /**
     * Patterns are tried in a fixed order and the first full match wins, so their order decides
     * ambiguous texts.
     */
    private static Date parseDate(String date) {
        Date when = null;
        if (when == null)
            when = parseWithPattern(strings[1], date);
        if (when == null)
            when = parseWithPattern(strings[5], date);
        if (when == null)
            when = parseWithPattern(strings[6], date);
        if (when == null)
            when = parseWithPattern(strings[3], date);
        if (when == null)
            when = parseWithPattern(strings[0], date);
        if (when == null)
            when = parseWithPattern(strings[4], date);
        if (when == null)
            when = parseWithPattern(strings[2], date);
        return when;
    }

    private static Date parseWithPattern(String pattern, String date) {
        DateFormat formatter = new SimpleDateFormat(pattern);
        ParsePosition pp = new ParsePosition(0);
        // Non-lenient parsing rejects out-of-range fields such as month 13.
        formatter.setLenient(false);
        try {
            Date when = formatter.parse(date, pp);
            // Only patterns containing strings[36] after their first character treat trailing text
            // as a time offset.
            if (pattern.indexOf(strings[36]) > 0 && pp.getIndex() != date.length()) {
                String time = date.substring(pp.getIndex());
                // Cutting date to the parsed part lets the length check below pass once the offset
                // has been consumed.
                date = date.substring(0, pp.getIndex());
                if (time.equals("")) {
                    time = strings[35];
                }
                if (time.charAt(3) == ':') {
                    // Removing the colon makes "+05:30" into "+0530", which splits into hours "05"
                    // and minutes "30".
                    time = time.substring(0, 3) + time.substring(4);
                }
                String minutestr = time.substring(3);
                time = time.substring(0, 3);
                if (time.charAt(0) == '+') {
                    time = time.substring(1);
                }
                // Converts from the given offset to the default zone; for +05:30 in a zone at
                // +01:00 without daylight time, adjust is 19,800,000 - 3,600,000 = 16,200,000 ms,
                // and the time moves 4.5 hours earlier.
                int adjust = ((((Integer.parseInt(time) * 60 * 60)) + (Integer.parseInt(minutestr) * 60)) * 1000) - TimeZone.getDefault().getRawOffset();
                TimeZone zone = TimeZone.getDefault();
                if (zone.inDaylightTime(when)) {
                    // Parsing in daylight time used the zone's raw offset plus its savings, so the
                    // savings are taken off as well.
                    adjust -= zone.getDSTSavings();
                }
                when = new Date(when.getTime() - adjust);
            }
            if (pp.getIndex() != date.length()) {
                // Leftover text makes the match fail, so a pattern that covers only a prefix does
                // not count.
                when = null;
            }
            return when;
        }
        catch (Exception e) {
            // Any failure, such as parseInt on a malformed offset, returns null so the next
            // pattern is tried.
            return null;
        }
    }

    private static char[] scrambleChars(String strings) {
        char[] chars = strings.toCharArray();
        // A one-character string has its character XORed with 0x5b; longer strings pass unchanged.
        if (chars.length == 1) chars[0] = (char) (chars[0] ^ 0x5b);
        return(chars);    
    }

    /** Decodes an XOR-masked string constant. */
    private static String unscramble(char[] chars) {
        // The key cycles through five values by position; the array is changed in place, then
        // interned.
        for (int i = 0, t = chars.length; t > i; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 120; break;
                case 1: key = 110; break;
                case 2: key = 39; break;
                case 3: key = 4; break;
                default: key = 91; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Built once at class initialisation; methods read entries by fixed index, so positions must
     * not shift.
     */
    private static String[] strings = {
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
        unscramble(scrambleChars("")),
    };
    
}
