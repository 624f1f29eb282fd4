/*
 * Stores and resolves the style attributes of one report node, keeping two weighted stores: one
 * for inline values and permanent CSS rules, and one for the remaining CSS rules, which is built
 * on first read and dropped by reset. Every textual name and value, whether from setInline, set or
 * a CSS rule, passes through applyAttribute, which expands shorthands, rewrites aliases, maps the
 * name to an Atts int key and parses the value into an ExtNumber, Paint, Boolean, String or
 * ColorSpace. Readers go through getObject, which first applies the rules lazily, then picks the
 * heavier of the two stored values, and otherwise takes and caches the parent's value for
 * inheritable keys. The typed getters check that the key belongs to the matching Atts group before
 * they cast.
 */
package org.galteza.report;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.color.ColorSpace;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.galteza.pdf2.CMYKColorSpace;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFPattern;
import org.galteza.pdf2.SpotColorSpace;
import org.xml.sax.SAXException;

/**
 * <p>Represents all the attributes that can be bestowed upon a node
 * by the presence of inline attributes, and also based on the CSS rules
 * that apply to that node
 */
final class Attributes {

    /** The static value of a direct attribute */
    public static final int DIRECT = 0x3fffffff;

    /** The static value of an important attribute */
    public static final int IMPORTANT = 0x40000000;

    /**
     * Fallback space for values parsed in the strings[177] form when the node's COLORSPACE
     * attribute does not have exactly four components.
     */
    private final static ColorSpace cmykColorSpace;
    /**
     * The colour space of the standard java.awt.Color constants. parseColor compares against it by
     * identity: when the node's space is this one, the Color is built straight from float
     * components.
     */
    private final static ColorSpace rgbColorSpace;
    /**
     * Its alpha is zero, so it draws nothing. toHex tests for it by reference, so the shared
     * instance must be reused and never recreated.
     */
    private final static Color transparentColor;
    /**
     * Built once in the static initialiser. A malformed URL string there ends class initialisation
     * with an Error.
     */
    private final static URL defaultUrl;
    /**
     * Maps colour names to hexadecimal RGB strings, which parseColor reads with Integer.parseInt
     * in base 16.
     */
    private final static ResourceBundle colorNameBundle;

    /**
     * Stays false until applyPermAttributes runs, which happens on the first getObject call. The
     * method sets it before applying any rule, so a nested getObject call made while rules are
     * being applied does not start the pass again.
     */
    private boolean resolved = false;
    /**
     * Used for parent lookups during inheritance, for warnings through node.document, for URL
     * resolution and for font metrics in getNumber.
     */
    private Node node;
    /**
     * Created by the public constructor, or replaced by a copy in clone. Every reader dereferences
     * it without a null check.
     */
    private AttHolder directAtts; // Holds inline and permanent attribute values
    /**
     * A null value means the rules have not been applied yet. getObject builds it, and reset
     * clears it so the next read rebuilds it together with any cached inherited values.
     */
    private AttHolder transientAtts; // Holds all other attributes values. Initially missing, populated on demand
    /**
     * Supplies both rule lists for the node: getPermAttributes feeds the direct store and
     * getTransientAttributes feeds the transient store.
     */
    private final CSS css;

    /**
     * Side suffixes in the order used by the one-to-four value distribution in applyAttribute.
     * Index 0 to 3 are strings[115], strings[65], strings[111] and strings[48], the same four in
     * the same order that the four-sides expansion appends one by one.
     */
    private final static String[] sideNames;

    /**
     * Interned lookup table, filled at class load through toChars and decode and indexed by number
     * everywhere in the class. Because applyAttribute compares interned keys with ==, entries must
     * stay interned, and indices must not shift when entries are added.
     */
    private static String[] strings = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    static {
        // Static initialisers run in textual order, so the strings table above is already filled
        // when this block reads it.
        cmykColorSpace = CMYKColorSpace.getInstance();
        rgbColorSpace = Color.red.getColorSpace();
        // ResourceBundle.getBundle throws MissingResourceException if the bundle cannot be found,
        // which makes loading this class fail.
        colorNameBundle = ResourceBundle.getBundle(decode(toChars("")));
        // Only the alpha of zero matters for drawing. The reference itself serves as a marker
        // elsewhere.
        transparentColor = new Color(255, 128, 0, 0);
        try {
            // A failure to build the URL is turned into an Error because a static initialiser
            // cannot throw a checked exception.
            defaultUrl = new URL(decode(toChars("")));
        } catch (Exception e) {
            throw new Error(decode(toChars("")));
        }
        // Built from the same table entries that the four-sides branch of applyAttribute appends,
        // so both expansions produce the same side names.
        sideNames = new String[] { strings[115], strings[65], strings[111], strings[48] };
    }

    /**
     * A number value together with its unit type.
     */
    private class ExtNumber {
        /**
         * The number as written, or already converted to points for absolute units. Its meaning
         * depends on type, as getNumber reads it.
         */
        public float val;
        /**
         * Type codes as produced by parseNumber: 1 absolute, 2 percentage, 3 and 4 relative to
         * font metrics, 5 a keyword stored with val 0. The one-argument constructor leaves 0, and
         * getNumber returns such a value unchanged.
         */
        public byte type;
        /**
         * Suffixes that toString appends for the types 4, 3 and 5.
         */
        private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars(""))};

        public ExtNumber(float val) {
            // Leaves type at 0. set(int, float) uses this, so getNumber returns the float exactly
            // as given.
            this.val = val;
        }

        public ExtNumber(float val, byte type) {
            this.val = val;
            this.type = type;
        }

        /**
         * Adds a suffix only for the types 3, 4 and 5. Percentages and absolute values print the
         * bare float, so val 12 with type 1 prints as 12.0.
         */
        public String toString() {
            return "" + val
                    + (type == 5 ? strings[2] : type == 2 ? "" : type == 3 ? strings[1] : type == 4 ? strings[0] : "");
        }

        /**
         * Two numbers are equal only when both val, compared with ==, and type match. The value 12
         * of type 1 therefore differs from 12 of type 2.
         */
        public boolean equals(Object o) {
            return o instanceof ExtNumber ? ((ExtNumber) o).val == val && ((ExtNumber) o).type == type : false;
        }

        /**
         * Strings of length one have their single char XORed with a fixed value. Longer strings
         * are returned as char arrays unchanged.
         */
        private static char[] toChars(String s) {
            char[] cs = s.toCharArray();
            if (cs.length == 1) {
                cs[0] ^= 0x7c;
            }
            return cs;
        }

        /**
         * Turns a char array from toChars into a table entry: each char is XORed with one of five
         * keys chosen by its position modulo 5, and the result is interned so it can be compared
         * by reference.
         */
        private static String decode(char[] cs) {
            for (int i = 0; i < cs.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 108;
                        break;
                    case 1:
                        key = 41;
                        break;
                    case 2:
                        key = 69;
                        break;
                    case 3:
                        key = 125;
                        break;
                    default:
                        key = 124;
                        break;
                }
                cs[i] = (char) (cs[i] ^ key);
            }
            return new String(cs).intern();
        }
    }

    /**
     * Constructor.
     * @param node the node these attributes are for
     * @param css the CSS object from which CSS-related attribute values will be retrieved.
     */
    private Attributes(Node node, CSS css, boolean unused) {
        // Leaves directAtts null. Only clone uses this constructor, and it assigns copied holders
        // straight away. The boolean only tells the two signatures apart.
        this.node = node;
        this.css = css;
    }

    /**
     * Constructor.
     * @param node the node these attributes are for
     * @param css the CSS object from which CSS-related attribute values will be retrieved.
     */
    public Attributes(Node node, CSS css) throws SAXException {
        this(node, css, false);
        // Starts with an empty direct store. No CSS rule is applied here; the permanent and
        // transient rules wait for the first getObject call.
        directAtts = new AttHolder();
    }

    private void applyPermAttributes() throws SAXException {
        // Set first, so a getObject call made while the rules below are being applied skips this
        // pass instead of recursing into it.
        resolved = true;
        Iterator it = css.getPermAttributes(node).iterator();
        while (it.hasNext()) {
            CSSEntry e = (CSSEntry)it.next();
            // The entry's score becomes the weight of each value it sets. In applyAttribute, a
            // value whose weight is below the one already held for the key is dropped, and an
            // equal or higher weight replaces it.
            int weight = e.score();
            Map atts = e.getAttributes();
            Iterator it2 = atts.keySet().iterator();
            while (it2.hasNext()) {
                String k = (String)it2.next();
                // Permanent rules go into the direct store, the same holder as inline values, so
                // the two compete purely by weight.
                applyAttribute(k, atts.get(k), weight, directAtts);
            }
        }
    }

    /** Discard all "transient" attributes */
    public void reset() {
        // Also discards the parent values cached at weight -1, so a later read fetches them from
        // the parent again.
        transientAtts = null;
    }

    /** Set multiple inline attributes based on a Map of inline attributes */
    public void setInline(Map atts) throws SAXException {
        // Each value goes through applyAttribute at DIRECT weight. Values are cast to String along
        // most of that path, so the map is expected to hold strings.
        Iterator it = atts.keySet().iterator();
        while (it.hasNext()) {
            String k = (String)it.next();
            applyAttribute(k, atts.get(k), DIRECT, directAtts);
        }
    }

    /**
     * Set a String-based attribute.
     * @param key the attribute name
     * @param value the attribute value
     */
    public void set(String key, String value) throws SAXException {
        // Goes through the full applyAttribute path, so shorthand keys and the strings[81]
        // declaration list are expanded here too.
        applyAttribute(key, value, DIRECT, directAtts);
    }

    /**
     * Set a number-based attribute
     * @param key the attribute name, as an int
     * @param value a float number
     */
    public void set(int key, float value) {
        // The ExtNumber is not a String, so set(int, Object, int) skips parseNumber and stores it
        // with type 0. The checked exception from that path is discarded.
        try {
            set(key, new ExtNumber(value), DIRECT);
        } catch (SAXException e) {
            // Ignored
        }
    }

    /**
     * Set an attribute with the given weight, either of type Object or as a String
     * that will automatically be converted to a number for number-based attributes.
     */
    public void set(int key, Object val, int weight) throws SAXException {
        // Only numeric-group keys given as a String are parsed. parseNumber returns null for text
        // it cannot parse, and that null is passed on. This path skips applyAttribute, so no
        // shorthand expansion or weight check happens here; AttHolder alone decides how the value
        // is stored.
        if (key >= Atts.GROUP_NUM_START && key <= Atts.GROUP_NUM_END && val instanceof String) {
            val = parseNumber((String)val);
        }
        directAtts.set(key, val, weight);
    }

    /**
     * Set an attribute either of type Object or as a String that will automatically
     * be converted to a number for number-based attributes. This will be set with
     * a DIRECT weight.
     */
    public void set(int key, Object val) throws SAXException {
        set(key, val, DIRECT);
    }

    /**
     * Returns true if this key has a value set
     */
    public final boolean hasKey(int key) throws SAXException {
        // Counts inherited and rule-supplied values too, and like getObject it can trigger the
        // lazy application of rules.
        return getObject(key)!=null;
    }

    /**
     * Return the Object for an arbitrary attribute key if it was set directly, or null otherwise.
     * @param key the attribute key - one of the Atts final int keys
     * @return the appropriate object, or null
     */
    public Object getDirectObject(int key) {
        // Does not trigger rule application. The bit test accepts any weight that has every DIRECT
        // bit set, so DIRECT plus IMPORTANT passes, while a CSS score such as 5 gives 5 & DIRECT =
        // 5 and returns null.
        if (directAtts != null) {
            Object o = directAtts.get(key);
            return ((directAtts.getWeight(key) & DIRECT) == DIRECT) ? o : null;
        } else {
            return null;
        }
    }

    /**
     * Return the Object for an arbitrary attribute key, or null
     * if there is no value set for this attribute key.
     * @param key the attribute key - one of the Atts final int keys
     * @return the appropriate object, or null
     */
    public Object getObject(int key) throws SAXException {
        // The permanent rules are applied on the first call only, because resolved stays true from
        // then on.
        if (!resolved) {
            applyPermAttributes();
        }
        // Transient rules and inheritance need a node that is attached to a parent or is a
        // Document. For a detached node only the direct store is read, and a missing key returns
        // null without caching anything.
        if (transientAtts == null && (node.getParent() != null || node instanceof Document)) {
            applyTransientAttributes();
        }
        Object o1 = directAtts.get(key);
        Object o2 = transientAtts==null ? null : transientAtts.get(key);

        // A value found in only one store wins outright.
        if (o2 == null && o1 != null) {
            return o1;
        } else if (o1 == null && o2 != null) {
            return o2;
        } else if (o1 != null && o2 != null) {
            // When both stores hold a value, the direct one wins only with a strictly greater
            // weight; on equal weights the transient value is returned.
            return (directAtts.getWeight(key) > transientAtts.getWeight(key)) ? o1 : o2;
        } else if (transientAtts==null || transientAtts.get(key) != null || transientAtts.getWeight(key) == -1) {
            return null;
        } else {
            // Look up the inherited value and cache it with a weight of -1
            Object obj = null;
            // Example: a key with no value in either store, on a node whose parent returns X. The
            // first call stores X in the transient store at weight -1, so the next call returns X
            // from the second branch above.
            Node parent = node.getParent();
            if (parent != null) {
                // Inheritance is skipped for GraphData, GraphCurve and Bookmark nodes, and for
                // COLORSPACE on an Image. Those cases cache null instead.
                if (Atts.isInheritable(key) && !(node instanceof GraphData) && !(node instanceof GraphCurve)
                    && !(key == Atts.COLORSPACE && node instanceof Image) && !(node instanceof Bookmark)) {
                    obj = parent.getAttribute(key);
                }
                // The result is cached even when it is null, so each key walks the parent chain at
                // most once until reset is called.
                transientAtts.set(key, obj, -1);
            }
            return obj;
        }
    }

    /**
     * Return the weight of the Object for an arbitrary attribute key. This can be
     * compared with the getObjectWeight of another Attributes object to see which
     * value should "win". Returns 0 if no value is set
     * @param key the attribute key - one of the Atts final int keys
     */
    public int getObjectWeight(int key) {
        // Does not apply rules or look up the parent. A cached inherited value at weight -1 never
        // raises the result above the direct store's weight.
        int weight1 = directAtts.getWeight(key);
        int weight2 = transientAtts==null ? 0 : transientAtts.getWeight(key);
        return weight1>weight2 ? weight1 : weight2;
    }

    /**
     * Is this a "direct" attribute for this Attributes object, ie:
     * was it set with a DIRECT weight
     */
    public final boolean isDirect(int key) {
        // The same bit test as getDirectObject, so a weight of DIRECT plus IMPORTANT also counts
        // as direct.
        return (directAtts.getWeight(key) & DIRECT) == DIRECT;
    }

    /**
     * Is this attribute explicitly set to inherit the value it would
     * get if there was no value set here?
     */
    public final boolean isInherited(int key) {
        // True only after getObject has cached a parent lookup for the key and no direct value
        // exists. It stays false before the transient store is built.
        return directAtts.get(key)==null && transientAtts!=null && transientAtts.getWeight(key)==-1;
    }

    /**
     * Is this a "transient" attribute for this Attributes object
     */
    public final boolean isTransient(int key) {
        // Requires the transient store to have been built by an earlier getObject call; before
        // that transientAtts is null.
        return transientAtts.get(key) != null;
    }

    /**
     * Return the String for an arbitrary attribute key, or null
     * if there is no value set for this attribute key.
     * @param key the attribute key - one of the <tt>Atts</tt> final int keys
     * @return the String value of the attribute, or null
     */
    public final String getString(int key) throws SAXException {
        // The group check runs before the cast, so a key of the wrong kind fails with an
        // InternalError naming the key instead of a ClassCastException.
        if (key < Atts.GROUP_TEXT_START || key > Atts.GROUP_TEXT_END) {
            throw new InternalError(Atts.attToString(key)+strings[170]);
        }
        return (String)getObject(key);
    }

    /**
     * Return the boolean value of an attribute.
     * @param key the attribute key - one of the final int keys in this class, which must be a root attribute
     * @return the boolean value of the attribute, or false
     */
    public boolean getBoolean(int key) throws SAXException {
        if (key < Atts.GROUP_BOOL_START || key > Atts.GROUP_BOOL_END) {
            throw new InternalError(Atts.attToString(key)+strings[189]);
        }
        // A missing value reads as false, which also covers keys whose inherited lookup found
        // nothing.
        Boolean o1 = (Boolean)getObject(key);
        return (o1==null) ? false : o1.booleanValue();
    }

    /**
     * Return the float value of an attribute, relative to the given baseline value for percentage-based
     * values. Font-size percentages are relative to the parent's font size instead of the baseline.
     * @param key the attribute key - one of the final int keys in this class, which must be a root attribute
     * @param baseline the baseline value to use for percentage-based calculations
     * @return the float value of the attribute, or 0f
     */
    public float getNumber(int key, float baseline) throws SAXException {
        if (key < Atts.GROUP_NUM_START || key > Atts.GROUP_NUM_END) {
            throw new InternalError(Atts.attToString(key)+strings[4]);
        }
        // A null here is either an unset key or a number that failed to parse; both read as 0.
        ExtNumber o1 = (ExtNumber)getObject(key);
        if (o1==null)
            return 0f;
        // Type 1 values were already converted to points by parseNumber.
        if (o1.type == 1) {
            return o1.val;
        } else if (o1.type == 5) {
            // For FONT_SIZE the keyword type resolves to the parent's font size times the parent
            // font's subscript size; for any other key it is a fixed 0.60. The parent must exist
            // for FONT_SIZE.
            return key == Atts.FONT_SIZE ? node.getParent().getTextStyle(0f).getFontSize() * node.getParent().getTextStyle(0f).getFont().getSubscriptSize() : 0.60f;
        } else if (o1.type == 2) {
            // Example: val 50 with baseline 200 gives 100. For FONT_SIZE the parent's font size
            // replaces the baseline, so 150 on a 10-point parent gives 15.
            return ((float)o1.val * (key == Atts.FONT_SIZE ? node.getParent().getTextStyle(0f).getFontSize() : baseline))/100f;
        } else if (o1.type == 3) {
            // The value multiplies a font size, so 1.5 against a 10-point font gives 15. For
            // FONT_SIZE the parent's size is used, since the node's own size is what is being
            // computed.
            return o1.val * (key == Atts.FONT_SIZE ? node.getParent().getTextStyle(0f).getFontSize() : node.getTextStyle(0f).getFontSize());
        } else if (o1.type == 4) {
            // The value is scaled by the font's ascender and divided by 2000, so val 2 with an
            // ascender of 1000 gives 1. FONT_SIZE again uses the parent's font.
            return o1.val * (key == Atts.FONT_SIZE ? node.getParent().getTextStyle(0f).getFont().getAscender() : node.getTextStyle(0f).getFont().getAscender()) / 2000f;
        } else {
            return o1.val;
        }
    }

    /** Return the "type" of a number-based attribute, or 0 if it is not set */
    public byte getNumberType(int key) throws SAXException {
        if (key < Atts.GROUP_NUM_START || key > Atts.GROUP_NUM_END) {
            throw new InternalError(Atts.attToString(key)+strings[4]);
        }
        // A null value reports type 0, the same code the one-argument ExtNumber constructor
        // leaves.
        ExtNumber o1 = (ExtNumber)getObject(key);
        return (o1==null) ? 0 : o1.type;
    }

    /**
     * Return the given Paint for a color attribute
     */
    public Paint getColor(int key) throws SAXException {
        if (key < Atts.GROUP_COLOR_START || key > Atts.GROUP_COLOR_END) {
            throw new InternalError(Atts.attToString(key)+strings[169]);
        }
        // The stored object can be a Color, a GradientPaint, a PDFPattern or a spot colour,
        // depending on which form parsePaint matched.
        return (Paint)getObject(key);
    }

    /**
     * Return the URL at the given attribute, as resolved by the node
     */
    public URL getURL(int key) throws SAXException {
        if (key < Atts.GROUP_URL_START || key > Atts.GROUP_URL_END) {
            throw new InternalError(Atts.attToString(key)+strings[213]);
        }
        String urlstring = (String)getObject(key);
        // The value equal to strings[40] yields null here, just as it yields a null colour in
        // parseColor. Any other text is resolved against the node by node.toURL.
        return (urlstring==null || strings[40].equals(urlstring)) ? null : node.toURL(urlstring);
    }

    /**
     * Get the list of stylesheet rules that apply to this node, and apply them
     * to the transient attributes.
     */
    private void applyTransientAttributes() throws SAXException {
        // The holder is assigned before the loop, so a getObject call made while the rules are
        // applied sees a non-null store and does not start again.
        transientAtts = new AttHolder();

        // Apply the stylesheet attributes
        Iterator it = css.getTransientAttributes(node).iterator();
        while (it.hasNext()) {
            CSSEntry e = (CSSEntry)it.next();
            int weight = e.score();
            Map atts = e.getAttributes();
            Iterator it2 = atts.keySet().iterator();
            while (it2.hasNext()) {
                String k = (String)it2.next();
                // Writing into the transient store, applyAttribute checks the direct store's
                // weight and the transient store's weight before storing.
                applyAttribute(k, atts.get(k), weight, transientAtts);
            }
        }
    }

    // Apply a node attribute. Shorthand keys are expanded into their parts, and
    // certain unrecognised keys are ignored.
    private void applyAttribute(String key, Object val, int weight, AttHolder atts) throws SAXException {
        // This prefix test runs before the key is lowercased, so it matches the exact case only.
        if (key.startsWith(strings[63])) {
            return;
        }
        // Interning the normalised key is what makes every key==strings[n] comparison below work.
        // A key that is not interned would match no branch.
        key = key.toLowerCase().trim().intern();
        // A value under strings[81] is treated as a list of declarations only when it arrives at
        // DIRECT weight, that is from inline or set calls and not from CSS rules.
        if (weight==DIRECT && key==strings[81]) {
            String styleattr = ((String)val).trim();
            if (styleattr.endsWith(strings[160])) {
                // A value ending in strings[160] loses its last 11 characters and gains IMPORTANT
                // on top of DIRECT, so it beats any score below that sum. Both character counts
                // must equal the lengths of their suffixes.
                weight += IMPORTANT;
                styleattr = styleattr.substring(0, styleattr.length()-11);
            } else if (styleattr.endsWith(strings[100])) {
                // A value ending in strings[100] loses its last 13 characters and its weight drops
                // to 0, the lowest weight any rule can use.
                weight = 0;
                styleattr = styleattr.substring(0, styleattr.length()-13);
            }
            // split keeps semicolons that sit inside quotes or parentheses, so a quoted value that
            // contains one stays in a single piece.
            String[] bits = split(styleattr, node, ';');
            for (int i=0;i<bits.length;i++) {
                int j = bits[i].indexOf("");
                if (j <= 0)
                    continue;
                String bitkey = bits[i].substring(0,j);
                String bitval = bits[i].substring(j+1).trim();
                if (bitval.length()>0) {
                    // A value wrapped in a matching pair of quotes is unwrapped before it is
                    // applied.
                    if ((bitval.charAt(0) == '\'' || bitval.charAt(0) == '"') && bitval.charAt(0) == bitval.charAt(bitval.length()-1)) {
                        bitval = bitval.substring(1, bitval.length()-1);
                    }
                    // Each declaration is applied recursively with the adjusted weight, so it
                    // passes through the same shorthand and parsing steps as a top-level key.
                    applyAttribute(bitkey, bitval, weight, atts);
                }
            }
            return;
        } else if (key==strings[130]) {
            // NB this applies all parts no matter which are present
            String bodyfont = (String)val;
            // Scans forward to the first comma or double quote. The last part, up to that point,
            // is taken as the start of the comma-separated name list.
            int i=-1;
            while (i<bodyfont.length()-1) {
                i++;
                char c = bodyfont.charAt(i);
                if (c==',' || c=='"') {
                    break;
                }
            }
            // Walks back to the space before that list so that a multi-word first name stays
            // whole. Example: for "a b c,d" the forward scan stops at index 5 and the backward
            // scan at index 4, so attfont becomes "c,d" and the leading "a b" is split into
            // tokens.
            while (i>0) {
                i--;
                char c = bodyfont.charAt(i);
                if (c==' ') {
                    i++;
                    break;
                }
                if (c=='"') {
                    while (bodyfont.charAt(--i)!='"') ;
                }
            }
            String attfont = bodyfont.substring(i);
            // Every part starts at a default, so a part the value does not mention is reset at the
            // same weight.
            String attleading = strings[98];
            String attsize = strings[75];
            String attstyle = strings[98];
            String attweight = strings[98];
            String attvariant = strings[98];
            // When i is 0 the whole value is the name list and every other part keeps its default.
            if (i>0) {
                String[] bits = split(bodyfont.substring(0,i), node, ' ');
                for (int j=0;j<bits.length;j++) {
                    // Any later token overrides an earlier one of the same kind. The seven weight
                    // words all collapse to strings[158].
                    if (bits[j].equals(strings[125]) || bits[j].equals(strings[164]))
                        attstyle = strings[125];
                    else if (bits[j].equals(strings[149]))
                        attvariant = strings[149];
                    else if (bits[j].equals(strings[158]) || bits[j].equals(strings[102]) || bits[j].equals(strings[44])
                             || bits[j].equals(strings[12]) || bits[j].equals(strings[35]) || bits[j].equals(strings[68])
                             || bits[j].equals(strings[128]))
                        attweight = strings[158];
                }
                if (bits.length>0) {
                    // The last leading token is taken as the size when it begins with a digit or
                    // contains one of three markers. Otherwise the size keeps its default.
                    String size = bits[bits.length-1];
                    if (size.indexOf("")>0) {
                        int k=size.indexOf('/');
                        // A slash splits the token into size and leading. For "x/y" the size
                        // becomes "x" and the leading "y".
                        attleading = size.substring(k+1);
                        attsize = size.substring(0,k);
                    } else if (Character.isDigit(size.charAt(0)) || size.indexOf(strings[148])>=0 || size.indexOf(strings[62])>=0 || size.indexOf(strings[52])>=0) {
                        attsize = size;
                    }
                }
            }
            applyAttribute(strings[80], attfont, weight, atts);
            applyAttribute(strings[133], attsize, weight, atts);
            applyAttribute(strings[142], attweight, weight, atts);
            applyAttribute(strings[49], attstyle, weight, atts);
            applyAttribute(strings[87], attvariant, weight, atts);
            applyAttribute(strings[42], attleading, weight, atts);
            return;
        } else if (key==strings[16] || key==strings[57] || key==strings[18] || key==strings[123] || key==strings[92]
                   || key==strings[113] || key==strings[11] || key==strings[122]) {
            // Apply the same value to all four sides
            String keybase, keyface;
            // Two of these keys serve whole as the base with nothing appended after the side. The
            // others are split at their first hyphen into a base and a suffix that starts with the
            // hyphen.
            if (key==strings[16] || key==strings[92]) {
                keybase = key;
                keyface = "";
            } else {
                int i = key.indexOf('-');
                keybase = key.substring(0,i);
                keyface = key.substring(i);
            }
            // The length is only a capacity hint for the buffer, so a wrong estimate costs nothing
            // but a resize.
            int len = keybase.length() + 7 + keyface.length();
            StringBuffer buf = new StringBuffer(len);
            buf.append(keybase);
            buf.append('-');
            int buflen = buf.length();
            buf.append(strings[115]);
            // Example: key "p-q" produces "p-" plus the side plus "-q" for each of the four sides,
            // all at the same weight.
            buf.append(keyface); applyAttribute(buf.toString(), val, weight, atts);
            // Cuts the buffer back to the base and hyphen so that the next side name replaces the
            // previous one.
            buf.setLength(buflen);
            buf.append(strings[65]);
            buf.append(keyface); applyAttribute(buf.toString(), val, weight, atts);
            buf.setLength(buflen);
            buf.append(strings[111]);
            buf.append(keyface); applyAttribute(buf.toString(), val, weight, atts);
            buf.setLength(buflen);
            buf.append(strings[48]);
            buf.append(keyface); applyAttribute(buf.toString(), val, weight, atts);
            buf.setLength(buflen);
            return;
        } else if (key==strings[22] || key==strings[117] || key==strings[85] || key==strings[106]
                   || key==strings[131] || key==strings[140] || key==strings[55] || key==strings[13]) {
            // Splits the value on spaces, respecting quotes and parentheses. Up to three tokens
            // become three parts, applied under the key followed by strings[25], strings[73] and
            // strings[24].
            String[] val2 = split((String)val, node, ' ');
            if (val2.length>0) {
                // Certain leading values mean the first part was omitted
                if (val2[0].equals(strings[40]) || val2[0].equals(strings[151]) || val2[0].equals(strings[144]) || val2[0].equals(strings[143]) || val2[0].equals(strings[147])) {
                    String[] val3 = new String[val2.length+1];
                    val3[0] = ""; val3[1] = val2[0];
                    if (val2.length>1) { val3[2] = val2[1]; }
                    val2 = val3;
                }
                applyAttribute(key+strings[25], val2[0], weight, atts);
            }
            if (val2.length>1) {
                applyAttribute(key+strings[73], val2[1], weight, atts);
            }
            if (val2.length>2) {
                applyAttribute(key+strings[24], val2[2], weight, atts);
            }
            return;
        } else if (key==strings[83] || key==strings[37] || key==strings[108] || key==strings[78]) {
            // One to four space-separated values, distributed over the four sides
            Object[] val2 = new Object[4];
            // Splits on single spaces, following the usual one-to-four rule: one value goes to all
            // sides; two values go to sides 0 and 2, then 1 and 3; three values give side 3 the
            // same value as side 1. For example "1 2 3" gives 1, 2, 3, 2 across the four sides.
            int spc = ((String)val).indexOf(' ');
            if (spc<0) {
                val2[3] = val;
                val2[2] = val;
                val2[1] = val;
                val2[0] = val;
            } else {
                int spc2 = ((String)val).indexOf(' ',spc+1);
                if (spc2<0) {
                    val2[0] = ((String)val).substring(0,spc);
                    val2[2] = val2[0];
                    val2[1] = ((String)val).substring(spc+1);
                    val2[3] = val2[1];
                } else {
                    int spc3 = ((String)val).indexOf(' ',spc2+1);
                    if (spc3<0) {
                        val2[0] = ((String)val).substring(0,spc);
                        val2[1] = ((String)val).substring(spc+1,spc2);
                        val2[3] = val2[1];
                        val2[2] = ((String)val).substring(spc2+1);
                    } else {
                        val2[0] = ((String)val).substring(0,spc);
                        val2[1] = ((String)val).substring(spc+1,spc2);
                        val2[2] = ((String)val).substring(spc2+1,spc3);
                        val2[3] = ((String)val).substring(spc3+1);
                    }
                }
            }
            // The four values are applied in sideNames order, each under the key combined with its
            // side suffix, at the same weight.
            for (int i=0;i<val2.length;i++) {
                StringBuffer buf = new StringBuffer(key.length() + 7);
                buf.append(key); buf.append(""); buf.append(sideNames[i]);
                applyAttribute(buf.toString(), val2[i], weight, atts);
            }
            return;
        } else {
            if (key==strings[60]) {
                // Shorthand made of space-separated tokens, each sorted into one of four parts
                String defaultPart = strings[9];
                String prefixedPart = null;
                String keywordPart = strings[155];
                String offsetPart = strings[104];
                String token = null;
                boolean readToken = true;
                StringTokenizer tokenizer = new StringTokenizer((String)val, " ");
                // readToken false means the token held over from the offset lookahead is
                // classified on the next pass without reading a new one. The loop therefore
                // continues while such a token is pending, even when the tokenizer is empty.
                while (!readToken || tokenizer.hasMoreTokens()) {
                    if (readToken) {
                        token = tokenizer.nextToken();
                    }
                    // A later token of the same kind replaces an earlier one, and any token
                    // matching none of the kinds or the three ignored words becomes the default
                    // part.
                    if (token.startsWith(strings[3]) || token.startsWith(strings[105])) {
                        prefixedPart = token;
                    } else if (token.startsWith(strings[155]) || token.equals(strings[77])) {
                        keywordPart = token;
                    } else if (token.equals(strings[115]) || token.equals(strings[48]) || token.equals(strings[111])
                               || token.equals(strings[65]) || token.equals(strings[118])
                               || (token.charAt(0) >= '0' && token.charAt(0) <= '9')) {
                        // A side name or a token that starts with a digit begins the offset. One
                        // more token of the same kind is joined to it with a space, so "1 2" is
                        // kept as a single offset.
                        offsetPart = token;
                        // The offset may consist of two tokens
                        if (tokenizer.hasMoreTokens()) {
                            token = tokenizer.nextToken();
                            if (token.equals(strings[115]) || token.equals(strings[48]) || token.equals(strings[111])
                                || token.equals(strings[65]) || token.equals(strings[118])
                                || (token.charAt(0) >= '0' && token.charAt(0) <= '9')) {
                                offsetPart = offsetPart + " " + token;
                            } else {
                                readToken = false;    // not part of the offset: sort it on the next pass
                                continue;
                            }
                        }
                    } else if (!token.equals(strings[69]) && !token.equals(strings[95]) && !token.equals(strings[75])) {
                        defaultPart = token;
                    }
                    readToken = true;
                }
                applyAttribute(strings[72], defaultPart, weight, atts);
                applyAttribute(strings[96], prefixedPart, weight, atts);
                applyAttribute(strings[116], keywordPart, weight, atts);
                applyAttribute(strings[59], offsetPart, weight, atts);
                return;
            }
            if (key==strings[129]) {
                // resolveKeyword must return text containing a space, because the first word and
                // the last word are taken as the two parts and any words between them are ignored.
                // For "a b c" those are "a" and "c".
                String pair = resolveKeyword((String)val);
                applyAttribute(strings[39], pair.substring(0, pair.indexOf(" ")), weight, atts);
                applyAttribute(strings[112], pair.substring(pair.lastIndexOf(" ")+1), weight, atts);
                return;
            }
            if (key==strings[142]) {
                // Values whose first character is 5 through 8, or that equal strings[102], are
                // replaced by strings[158]. Any other value, such as one starting with 4 or 9,
                // passes through unchanged.
                if (((String)val).charAt(0) > '4' && ((String)val).charAt(0) < '9' || strings[102].equals(val)) {
                    val = strings[158];
                }
            } else if (key==strings[133]) {
                // Resolve a keyword value
                if (Character.isLetter(((String)val).charAt(0))) {
                    // Only values that start with a letter are mapped, through nine fixed keyword
                    // pairs. An unknown word passes through and is handled by the number parsing
                    // later.
                    if (val.equals(strings[127]))
                        val = strings[47];
                    else if (val.equals(strings[107]))
                        val = strings[61];
                    else if (val.equals(strings[36]))
                        val = strings[34];
                    else if (val.equals(strings[110]))
                        val = strings[168];
                    else if (val.equals(strings[62]))
                        val = strings[88];
                    else if (val.equals(strings[52]))
                        val = strings[137];
                    else if (val.equals(strings[148]))
                        val = strings[19];
                    else if (val.equals(strings[41]))
                        val = strings[74];
                    else if (val.equals(strings[45]))
                        val = strings[109];
                }
            } else if (key==strings[94]) {
                // These branches rename alias keys, so the Atts lookup below sees the canonical
                // name and parses the value for that key.
                key = strings[59];
            } else if (key==strings[132]) {
                key = strings[20];
            } else if (key==strings[50]) {
                key = strings[29];
            } else if (key==strings[27]) {
                key = strings[93];
            } else if (key==strings[33]) {
                key = strings[163];
            } else if (key==strings[48]) {
                key = "";
            } else if (key==strings[28]) {
                key = strings[119];
            } else if (key==strings[115]) {
                key = "";
            } else if (key==strings[71]) {
                key = strings[157];
            } else if (key==strings[42] && val.equals(strings[98])) {
                // Only this key and value pair is rewritten. The key stays the same.
                val = strings[91];
            } else if (key==strings[64] || key==strings[43] || key==strings[116] || key==strings[139] || key==strings[17] ||
                       key==strings[167] || key==strings[120] || key==strings[51] || key==strings[153] || key==strings[135] ||
                       key==strings[141] || key==strings[146] || key==strings[53] || key==strings[159] || key==strings[162] ||
                       key==strings[56] || key==strings[138] || key==strings[10] || key==strings[156] || key==strings[161] ||
                       key==strings[124] || key==strings[15] || key==strings[84] || key==strings[76] || key==strings[114] ||
                       key==strings[31] || key==strings[97] || key==strings[23] || key==strings[121] || key==strings[154] ||
                       key==strings[54] || key==strings[82] || key==strings[65] || key.startsWith(strings[150]) ||
                       key==strings[79] || key==strings[14] || key==strings[103] || key==strings[166] || key==strings[136]) {
                // Ignored
                return ;
            }
            if (key==strings[67] || key==strings[145] || key==strings[134] || key==strings[66] || key==strings[90]
                || key==strings[58] || key==strings[46] || key==strings[86]) {
                // For these eight keys the value strings[21] is replaced by strings[99], and two
                // other values are replaced as well, before parsing.
                if (val.equals(strings[21])) {
                    val = strings[99];
                } else if (val.equals(strings[52])) {
                    val = "";
                } else if (val.equals(strings[126])) {
                    val = "";
                }
            }

            // Maps the name to its int key. The reverse check below then confirms the mapping.
            int imptnt = Atts.stringToAtt(key);

            // A name that does not map back to itself is not a key Atts knows. It produces a
            // document warning and is dropped.
            if (!Atts.attToString(imptnt).equals(key)) {
                node.document.warning(strings[38]+key+"");
                return;
            }

            if (imptnt==Atts.FLOAT) {
                // Sets strings[70] one weight lower than FLOAT. An explicit value for strings[70]
                // at the same weight wins in either order, because a lower weight is refused and
                // an equal weight replaces.
                applyAttribute(strings[70], strings[165], weight-1, atts);
            }

            // If we've already got a direct value and this attribute is indirect, do nothing
            if (directAtts.getWeight(imptnt) != 0 && weight < directAtts.getWeight(imptnt)) {
                return;
            }
            // When writing to the transient store, a value must also match or beat the weight
            // already held there.
            if (atts == transientAtts && transientAtts.getWeight(imptnt) != 0 && weight < transientAtts.getWeight(imptnt)) {
                return;
            }
            if (strings[75].equals(val)) {
                // strings[75] records a null value at this weight instead of parsing anything.
                atts.set(imptnt, null, weight);
                return;
            }
            if (imptnt>=Atts.GROUP_TEXT_START && imptnt < Atts.GROUP_TEXT_END) { // String
                // Interned so that later comparisons of text attributes can use reference
                // equality.
                val = ((String)val).intern();
            } else if (imptnt >= Atts.GROUP_COLOR_START && imptnt < Atts.GROUP_COLOR_END) { // Color
                val = parsePaint((String)val);
            } else if (imptnt>=Atts.GROUP_NUM_START && imptnt < Atts.GROUP_NUM_END && !node.getTag().equals(strings[26])) {  // Numbers
                String s = (String)val;
                val = parseNumber((String)val);
                // For a page's WIDTH or HEIGHT given in one of these five units, the converted
                // value is truncated toward zero. For example 210 with the strings[30] suffix
                // becomes 595.27, which is stored as 595.
                if (node instanceof Page && (imptnt == Atts.WIDTH || imptnt == Atts.HEIGHT)
                    && (s.endsWith(strings[30]) || s.endsWith(strings[32]) || s.endsWith(strings[152])
                        || s.endsWith(strings[101]) || s.endsWith(strings[89]))) {
                    ((ExtNumber)val).val = (int)((ExtNumber)val).val; // Pages use whole points only.
                }
            } else if (imptnt >= Atts.GROUP_BOOL_START && imptnt < Atts.GROUP_BOOL_END) { // Boolean
                // Any value other than the false words in parseBoolean becomes true.
                val = parseBoolean((String)val);
            } else if (imptnt >= Atts.GROUP_URL_START && imptnt < Atts.GROUP_URL_END) { // URL
                if (val != null) {
                    val = unquote((String)val);
                }
            } else if (imptnt == Atts.DEFAULT_COLORS) {
                // Each comma-separated entry goes through parsePaint. An entry that fails to parse
                // leaves a null element in the array.
                String[] vals = split((String)val, node, ',');
                List paintList = new ArrayList();
                for (int i=0;i<vals.length;i++) {
                    paintList.add(parsePaint(vals[i]));
                }
                val = (Paint[])paintList.toArray(new Paint[0]);
            } else if (imptnt == Atts.COLORSPACE) {
                 // A name the document does not know falls back to the standard RGB space rather
                 // than leaving the key unset.
                 Object resval = node.document.getColorSpaceResource((String)val);
                 if (resval == null)
                     resval = rgbColorSpace;
                 val = resval;
            }
            // A null value is not stored, so an earlier value for the key stays in place.
            if (val != null) {
                atts.set(imptnt, val, weight);
            }
        }
    }

    // Strip a leading function wrapper if present, and any enclosing quotes (single or double)
    private String unquote(String val) {
        if (val.startsWith(strings[3]) && val.endsWith("")) {
            // Removes the first four characters and the last one.
            val = val.substring(4, val.length()-1);
        }
        val = val.trim();
        // A matching pair of single or double quotes around the remaining text is removed.
        if ((val.charAt(0)=='\'' || val.charAt(0)=='"') && val.charAt(val.length()-1)==val.charAt(0)) {
            val = val.substring(1,val.length()-1);
        }
        return val;
    }

    // Return a Boolean based on input value
    private Boolean parseBoolean(String valstr) {
        // Matching ignores case. Only these three values give false; any other text, including an
        // unknown word, gives true.
        valstr = valstr.toLowerCase();
        if (valstr.equals(strings[188]) || valstr.equals(strings[187]) || valstr.equals("") ) {
            return new Boolean(false);
        } else {
            return new Boolean(true);
        }
    }

    // Return a ExtNumber based on input value
    private ExtNumber parseNumber(String valstr) throws SAXException {
        // An empty value becomes 0 of type 1, an absolute zero.
        if (valstr.length()==0)
            return new ExtNumber(0f, (byte)1);
        try {
            // strings[185] is stored as the keyword type with val 0, which getNumber later
            // resolves from the font.
            if (valstr.equals(strings[185])) {
                return new ExtNumber(0f, (byte)5);
            } else if (valstr.charAt(valstr.length()-1)=='%') {
                float f = Float.parseFloat(valstr.substring(0, valstr.length()-1));
                return new ExtNumber(f, (byte)2);
            }
            // Values longer than two characters whose last character is not a digit take the last
            // two characters as the unit. Five units are scaled into points here, for example 3
            // with the strings[101] unit gives 36.
            if (valstr.length()>2 && !Character.isDigit(valstr.charAt(valstr.length()-1))) {
                String unit = valstr.substring(valstr.length()-2);
                float f = Float.parseFloat(valstr.substring(0, valstr.length()-2));
                int type = 1;
                if (unit.equalsIgnoreCase(strings[30])) {
                    f = (float)(f * 2.834645669);
                } else if (unit.equalsIgnoreCase(strings[152])) {
                    f = (float)(f * 28.34645669);
                } else if (unit.equalsIgnoreCase(strings[101])) {
                    f *= 12f;
                } else if (unit.equalsIgnoreCase(strings[89])) {
                    f = (float)(f * 0.8);
                } else if (unit.equalsIgnoreCase(strings[32])) {
                    f *= 72f;
                } else if (unit.equalsIgnoreCase(strings[183])) {
                    // These two units keep the number unscaled and record type 3 or 4, so
                    // getNumber can multiply by the font's metrics when it is read.
                    type = 3;
                } else if (unit.equalsIgnoreCase(strings[184])) {
                    type = 4;
                }
                // An unrecognised two-letter unit keeps the number unchanged as type 1.
                return new ExtNumber(f, (byte)type);
            }
            return new ExtNumber(Float.parseFloat(valstr), (byte)1);
        } catch (NumberFormatException e) {
            // Unparseable text produces a warning and null, and callers skip storing a null.
            node.document.warning(strings[186]+valstr+"");
            return null;
        }
    }

    static final float parseLength(String valstr, float pagewidth, float fontsize, PDFFont arialfont) {
        // Computes a length in points directly, without ExtNumber: percentages are taken of
        // pagewidth, so "50%" with a pagewidth of 600 gives 300. Unlike parseNumber it does not
        // catch NumberFormatException, so callers receive it.
        float f = 0f;
        if (valstr.charAt(valstr.length()-1)=='%') {
            f = Float.parseFloat(valstr.substring(0, valstr.length()-1)) * pagewidth / 100f;
        } else if (valstr.length()>2 && !Character.isDigit(valstr.charAt(valstr.length()-1))) {
            String unit = valstr.substring(valstr.length()-2);
            f = Float.parseFloat(valstr.substring(0, valstr.length()-2));
            if (unit.equalsIgnoreCase(strings[30])) {
                f = (float)(f * 2.834645669);
            } else if (unit.equalsIgnoreCase(strings[152])) {
                f = (float)(f * 28.34645669);
            } else if (unit.equalsIgnoreCase(strings[101])) {
                f *= 12f;
            } else if (unit.equalsIgnoreCase(strings[89])) {
                f = (float)(f * 0.8);
            } else if (unit.equalsIgnoreCase(strings[32])) {
                f *= 72f;
            } else if (unit.equalsIgnoreCase(strings[183])) {
                // Without a node, the two font-relative units use the fontsize argument, and the
                // second one also uses arialfont's ascender divided by 2000.
                f *= fontsize;
            } else if (unit.equalsIgnoreCase(strings[184])) {
                f *= fontsize * arialfont.getAscender() / 2000f;
            }
        }
        return f;
    }

    // Parse a single color
    private Color parseColor(String valstr, float opacity) throws SAXException {
        // A NaN opacity means it is read from the value itself, defaulting to 1
        if ((Float.isNaN(opacity))) {
            // Unwraps strings[174]: the first component becomes the opacity and the second the
            // colour text. An opacity outside 0 to 1 is reported but kept.
            if (valstr.startsWith(strings[174])) {
                String[] vals = split(valstr.substring(6, valstr.length()-1), node, ',');
                opacity = parseColorComponent(vals[0]);
                if (opacity<0f || opacity>1f) {
                    node.document.warning(strings[180]+vals[0]+"");
                }
                valstr=vals[1];
            } else {
                opacity = 1f;
            }
        }
        Color c = null;
        // strings[40] gives no colour, and strings[9] gives the shared transparent instance.
        if (valstr.equals(strings[40])) {
            c=null;
        } else if (valstr.equals(strings[9])) {
            c=transparentColor;
        } else if (valstr.startsWith(strings[178]) || valstr.startsWith("")) {
            float[] rgb = new float[3];
            try {
                if (valstr.startsWith(strings[179])) {
                    // The functional form must have exactly three components. A different count
                    // raises an exception, which the generic catch below turns into a warning and
                    // a null colour.
                    String[] vals = split(valstr.substring(4, valstr.length()-1), node, ',');
                    if (vals.length!=3) {
                        rgb[0] = 1/0; // Force exception
                    }
                    rgb[0] = parseColorComponent(vals[0]);
                    rgb[1] = parseColorComponent(vals[1]);
                    rgb[2] = parseColorComponent(vals[2]);
                } else {
                    if (valstr.length() == 4) {
                        // A four-character value is widened by doubling each of its last three
                        // characters. For example x123 becomes x112233.
                        valstr = ""+valstr.charAt(0)+valstr.charAt(1)+valstr.charAt(1)+valstr.charAt(2)+valstr.charAt(2)+valstr.charAt(3)+valstr.charAt(3);
                    }
                    // Each pair of hexadecimal digits is divided by 255, so ff gives 1.0 and 80
                    // gives 128/255, about 0.502.
                    rgb[0] = (float)Integer.parseInt(valstr.substring(1,3),16)/(float)255;
                    rgb[1] = (float)Integer.parseInt(valstr.substring(3,5),16)/(float)255;
                    rgb[2] = (float)Integer.parseInt(valstr.substring(5,7),16)/(float)255;
                }
                ColorSpace colorspace = (ColorSpace)node.getAttribute(Atts.COLORSPACE);
                // The node's colour space is used only when it has three components; otherwise the
                // components are read as standard RGB.
                if (colorspace==null || colorspace.getNumComponents() != 3)
                    colorspace = rgbColorSpace;
                if (colorspace == rgbColorSpace) {
                    c = new Color(rgb[0], rgb[1], rgb[2], opacity);
                } else {
                    c = new Color(colorspace, rgb, opacity);
                }
            } catch (SAXException e) {
                // SAXException from a warning is rethrown as it is, rather than being turned into
                // another parse warning.
                throw e;
            } catch (Exception e) {
                // Any other failure, such as bad hex digits, a wrong component count or a
                // component out of range, leaves c null after the warning.
                node.document.warning(strings[181]+valstr+"");
            }
        } else if (valstr.startsWith(strings[177])) {
            float[] cmyk = new float[4];
            try {
                // The four components are read with the same component rules. The node's space is
                // used only if it has four components; otherwise the CMYK space is used.
                String[] vals = split(valstr.substring(5, valstr.length()-1), node, ',');
                if (vals.length!=4) {
                    cmyk[0] = 1/0; // Force exception
                }
                cmyk[0] = parseColorComponent(vals[0]);
                cmyk[1] = parseColorComponent(vals[1]);
                cmyk[2] = parseColorComponent(vals[2]);
                cmyk[3] = parseColorComponent(vals[3]);
                ColorSpace colorspace = (ColorSpace)node.getAttribute(Atts.COLORSPACE);
                if (colorspace==null || colorspace.getNumComponents() != 4)
                    colorspace = cmykColorSpace;
                c = new Color(colorspace, cmyk, opacity);
            } catch (SAXException e) {
                throw e;
            } catch (Exception e) {
                node.document.warning(strings[173]+valstr+"");
            }
        } else if (valstr.startsWith(strings[182]) || valstr.startsWith(strings[176])) {
            float[] comp = new float[1];
            try {
                // A single component is read from between the prefix and the closing character.
                comp[0] = parseColorComponent(valstr.substring(5, valstr.length()-1));
                ColorSpace colorspace = (ColorSpace)node.getAttribute(Atts.COLORSPACE);
                if (colorspace==null || colorspace.getNumComponents() != 1) {
                    // With no one-component space, the component becomes a CMYK colour with only
                    // black set, at 1 minus the component. For example 0.25 gives black 0.75.
                    c = CMYKColorSpace.getColor(0f, 0f, 0f, 1f-comp[0], opacity);
                } else {
                    c = new Color(colorspace, comp, opacity);
                }
            } catch (SAXException e) {
                throw e;
            } catch (Exception e) {
                node.document.warning(strings[172]+valstr+"");
            }
        } else {
            // Named color
            try {
                // The name is looked up as it is, already lowercased by parsePaint. The bundle
                // value is read as a hexadecimal RGB integer.
                int colorint = Integer.parseInt(colorNameBundle.getString(valstr),16);
                // Opacity goes into the top byte: 0.5 gives 127 shifted left by 24, which is added
                // to the RGB bits before new Color is called with alpha enabled.
                int alphaint = ((int)(opacity*255))<<24;
                c = new Color(alphaint+colorint, true);
            } catch (MissingResourceException e) {
                node.document.warning(strings[175]+valstr+"");
            }
            ColorSpace colorspace = (ColorSpace)node.getAttribute(Atts.COLORSPACE);
            // A named colour is converted into the node's colour space only when that space is
            // non-standard and also has three components.
            if (c!=null && colorspace!=null && colorspace != rgbColorSpace && colorspace.getNumComponents() == 3) {
                c = new Color(colorspace, c.getColorComponents(null), opacity);
            }
        }
        return c;
    }

    // Parse a single color component into a float value
    private float parseColorComponent(String valstr) throws SAXException {
        try {
            if (valstr.endsWith("")) {
                // In this branch the last character is dropped and the integer is divided by 100.
                // In the other branch the integer is divided by 255, so 51 gives 0.2.
                return (float)Integer.parseInt(valstr.substring(0, valstr.length()-1))/(float)100;
            } else {
                return (float)Integer.parseInt(valstr)/(float)255;
            }
        } catch (NumberFormatException e){
            // Non-integers such as 0.5 fail Integer.parseInt, produce a warning and read as 0.
            node.document.warning(strings[171]+valstr+"");
            return 0f;
        }
    }

    // Return a paint object based on input value
    private Paint parsePaint(String valstr) throws SAXException {
        Paint paint = null;
        float opacity = 1.0f;
        // Unwraps the same opacity wrapper as parseColor, so the opacity applies to whichever kind
        // of paint follows.
        if (valstr.startsWith(strings[174])) {
            String[] vals = split(valstr.substring(6, valstr.length()-1), node, ',');
            opacity = parseColorComponent(vals[0]);
            if (opacity<0f || opacity>1f) {
                node.document.warning(strings[180]+vals[0]+"");
            }
            valstr=vals[1];
        }

        if (valstr.startsWith(strings[200])) {
            // Patterns ignore opacity. A non-default value is reported and reset to 1.
            if (opacity != 1f) {
                node.document.warning(strings[203]);
                opacity = 1.0f;
            }
            valstr = valstr.toLowerCase();
            // The comma list gives a draw type, two colours each with its own optional opacity
            // wrapper, and a size, then an optional direction and swirl, both defaulting to 0.
            String[] vals = split(valstr.substring(8, valstr.length()-1), node, ',');
            try {
                String drawtype = vals[0];
                Color color1 = (Color)parseColor(vals[1], Float.NaN);
                Color color2 = (Color)parseColor(vals[2], Float.NaN);
                float size = Float.parseFloat(vals[3]);
                float direction = 0f;
                float swirl = 0f;
                if (vals.length>4)
                    direction = Float.parseFloat(vals[4]);
                if (vals.length>5)
                    swirl = Float.parseFloat(vals[5]);
                if (drawtype.endsWith("")) {
                    drawtype = drawtype.substring(0, drawtype.length()-1);
                }
                // Each draw type picks a PDFPattern name and derives its two dimensions from size
                // and direction. The first type also appends the whole-number swirl to the name.
                // color2 is always passed before color1.
                if (drawtype.equals(strings[202])) {
                    paint = new PDFPattern(strings[196]+(int)swirl, 0f, 0f, size, direction, color2, color1);
                } else if (drawtype.equals(strings[195])) {
                    paint = new PDFPattern(strings[212], 0f, 0f, size, direction*2f, color2, color1);
                } else if (drawtype.equals(strings[198])) {
                    paint = new PDFPattern(strings[192], 0f, 0f, size*2f, size*2f, color2, color1);
                } else if (drawtype.equals(strings[197])) {
                    paint = new PDFPattern(strings[209], 0f, 0f, size+direction, size+direction, color2, color1);
                } else if (drawtype.equals(strings[206])) {
                    paint = new PDFPattern(strings[193], 0f, 0f, size*2f, size*2f, color2, color1);
                } else if (drawtype.equals(strings[201])) {
                    paint = new PDFPattern(strings[211], 0f, 0f, size*2f, size*2f, color2, color1);
                } else if (drawtype.equals(strings[199])) {
                    paint = new PDFPattern(strings[204], 0f, 0f, size*2f, size*2f, color2, color1);
                } else {
                    // An unknown draw type leaves the paint null after the warning.
                    node.document.warning(strings[210]+drawtype+"");
                }
            } catch (SAXException e) {
                throw e;
            } catch (Exception e) {
                // Missing list entries or unparseable floats end up here, leaving the paint null.
                e.printStackTrace();
                node.document.warning(strings[208]+valstr+"");
            }
        } else if (valstr.startsWith(strings[205])) {
            // Spot color: name, color and optional intensity
            try {
                String[] vals = split(valstr.substring(5, valstr.length()-1), node, ',');
                String spotname = vals[0];
                Color spotcolor;
                // A spot name wrapped in matching single or double quotes is unwrapped.
                if ((spotname.charAt(0)=='\'' && spotname.charAt(spotname.length()-1)=='\'')
                    || (spotname.charAt(0)=='"' && spotname.charAt(spotname.length()-1)=='"')) {
                    spotname = spotname.substring(1,spotname.length()-1);
                }
                // The colour is parsed at full opacity. The outer opacity is applied afterwards by
                // getColor, together with the optional intensity, which defaults to 1.
                spotcolor = (Color)parseColor(vals[1].toLowerCase(), 1f);
                float intensity = 1f;
                if (vals.length==3) {
                    intensity = parseColorComponent(vals[2]);
                }
                // A new spot colour space is created on each parse.
                SpotColorSpace csSpot = new SpotColorSpace(spotname, spotcolor);
                paint = csSpot.getColor(intensity, opacity);
            } catch (SAXException e) {
                throw e;
            } catch (Exception e) {
                node.document.warning(strings[191]+valstr+"");
            }
        } else if (valstr.startsWith(strings[207])) {
            // Gradients also ignore opacity: a non-default value is reported and reset to 1.
            if (opacity != 1f) {
                node.document.warning(strings[194]);
                opacity = 1.0f;
            }
            String[] vals = split(valstr.substring(9, valstr.length()-1), node, ',');
            // Both end points are at the origin, and each colour is parsed at full opacity.
            paint = new GradientPaint(0f, 0f, (Color)parseColor(vals[0].toLowerCase(), 1f), 0f, 0f, (Color)parseColor(vals[1].toLowerCase(), 1f));
        } else {
            // Plain colour text is lowercased before parsing, so named colours and hexadecimal
            // values match regardless of case.
            paint = (Paint)parseColor(valstr.toLowerCase(), opacity);
        }
        return paint;
    }

    // Resolve a value to a space-separated pair, looking it up in a
    // resource bundle if it contains no space
    private String resolveKeyword(String fmt) throws SAXException {
        // Text that contains a space after its first character is already a pair and is returned
        // unchanged.
        if (fmt.indexOf(" ")>0)
            return fmt;
        try {
            ResourceBundle fonts = ResourceBundle.getBundle(strings[0]);
            // The lookup key is lowercased, and the bundle value must itself contain a space,
            // because the caller splits it into a first and last word.
            return fonts.getString(fmt.toLowerCase());
        } catch (MissingResourceException e) {
            node.document.warning(strings[2]+fmt+"");
            // An unknown word produces a warning and falls back to strings[1], which the caller
            // splits the same way.
            return strings[1];
        }
    }

    /**
     * Clone this Attributes object, including all its attributes. Note
     * changes to the clone won't be reflected in the original.
     * @param newtag The target Node of this Attributes object
     */
    public Attributes clone(Node newtag) {
        // The clone's resolved flag starts false, so its first read applies newtag's permanent
        // rules on top of the copied values.
        Attributes clone = new Attributes(newtag, css, false);
        clone.directAtts = (AttHolder)directAtts.clone();
        if (transientAtts != null) {
            clone.transientAtts = (AttHolder)transientAtts.clone();
        }
        return clone;
    }

    /**
     * Squash the "transient" attribute values into the "direct" attribute storage.
     */
    public void squash() {
        // Merging is left entirely to AttHolder.squash. The transient reference itself is kept, so
        // a later read does not rebuild it unless reset is called.
        directAtts.squash(transientAtts);
    }

    public String dump() {
        String r = "";
        for (int i=0;i<Atts.TOTAL_ATTS;i++) {
            Object o1 = directAtts.get(i);
            Object o2 = transientAtts==null ? null : transientAtts.get(i);
            // Uses the same strict greater-than rule as getObject, but applies no rules and does
            // no parent lookup, so it shows only what is stored.
            Object o = directAtts.getWeight(i) > (transientAtts == null ? 0 : transientAtts.getWeight(i)) ? o1 : o2;
            if (o != null) {
                if (o instanceof Color)
                    o = toHex((Color)o);
                r=r+" "+Atts.attToString(i)+strings[190]+o+"";
            }
        }
        return r;
    }

    private String toHex(Color c) {
        char[] hexchars = {};
        // Null maps to strings[8] and the shared transparent instance to strings[9]. Otherwise
        // each channel becomes two digits, from its high and low four bits, so a red of 0xAB uses
        // hexchars[10] then hexchars[11].
        return (c == null) ? strings[8] : (c == transparentColor) ? strings[9] :
            ""+hexchars[c.getRed()>>4]+hexchars[c.getRed()&0xf]+hexchars[c.getGreen()>>4]+hexchars[c.getGreen()&0xf]+hexchars[c.getBlue()>>4]+hexchars[c.getBlue()&0xf];
    }

    // Split a value on the separator, ignoring separators inside quotes or brackets
    public static String[] split(String att, Node node, char separator) throws SAXException {
        // Blank input gives an empty array, which several callers rely on by checking the length
        // before indexing.
        if (att.trim().length()==0)
            return new String[0];
        List vals = new ArrayList();
        int start=0, depth=0;
        boolean quotes=false, dquotes=false, result=false;
        att=att.trim();

        // One matching outer pair of quotes or parentheses is stripped before splitting, so
        // "(a,b)" splits like "a,b".
        if ((att.charAt(0)=='\'' && att.charAt(att.length()-1)=='\'') ||
            (att.charAt(0)=='"' && att.charAt(att.length()-1)=='"') ||
            (att.charAt(0)=='(' && att.charAt(att.length()-1)==')'))
            att=att.substring(1,att.length()-1).trim();
        // Leading and trailing separators are removed, so they never produce empty first or last
        // pieces.
        while (att.length()>0 && att.charAt(0)==separator) {
            att=att.substring(1,att.length()).trim();
        }
        while (att.length()>0 && att.charAt(att.length()-1)==separator) {
            att=att.substring(0,att.length()-1).trim();
        }

        int i=0;
        for (;i<att.length();i++) {
            char c = att.charAt(i);
            // Single and double quotes toggle only outside each other and outside parentheses, and
            // a quote preceded by a backslash is ignored.
            if (!dquotes && depth==0 && c=='\'' && (i==0||att.charAt(i-1)!='\\')) {
                quotes = !quotes;
                if (result) {
                    result=false;
                    start=i;
                }
            } else if (!quotes && depth==0 && c=='"' && (i==0||att.charAt(i-1)!='\\')) {
                dquotes = !dquotes;
                if (result) {
                    result=false;
                    start=i;
                }
            } else if (!quotes && !dquotes && c=='(' && (i==0||att.charAt(i-1)!='\\')) {
                depth++;
                if (result) {
                    result=false;
                    start=i;
                }
            } else if (!quotes && !dquotes && c==')' && (i==0||att.charAt(i-1)!='\\')) {
                depth--;
                if (result) {
                    result=false;
                    start=i;
                }
            } else if (!quotes && !dquotes && depth==0) {
                // After a separator, start moves to the next non-space character, so pieces lose
                // their leading spaces but keep any trailing ones. Example: "f(a,b),c" on a comma
                // gives f(a,b) and c.
                if (c == separator) {
                    vals.add(att.substring(start,i));
                    result = true;
                } else if (c != ' ' && result==true) {
                    result=false;
                    start=i;
                }
            }
        }
        // The text after the last separator is always added as the final piece.
        vals.add(att.substring(start,i));
        // Unbalanced parentheses or quotes are reported through the document after splitting, on
        // top of the pieces already found.
        if (depth > 0) {
            node.document.warning(strings[7]);
        }
        if (quotes) {
            node.document.warning(strings[6]);
        }
        if (dquotes) {
            node.document.warning(strings[5]);
        }
        return (String[])vals.toArray(new String[0]);
    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            // Strings of length one have their single char XORed with a fixed value. Longer
            // strings are returned as char arrays unchanged.
            cs[0] ^= 0x30;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        // Builds each entry of the outer strings table: every char is XORed with one of five keys
        // chosen by its position modulo 5, and the result is interned so applyAttribute's ==
        // comparisons match.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 48;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
