package org.galteza.report;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>The registry of every attribute a node can carry. XML attributes and CSS
 * properties share this one vocabulary: each name maps to a dense int id, and
 * the id tells the value type by the group it falls in (text, colour, number,
 * boolean or URL; <code>COLORSPACE</code> and <code>DEFAULT_COLORS</code> have
 * types of their own) and whether the value is inherited from the parent node.</p>
 *
 * <p>The name of an attribute is its constant's name in lower case, with
 * underscores written as hyphens (<code>BORDER_LEFT_COLOR</code> is
 * <code>border-left-color</code>), except the internal attributes, which keep
 * their leading underscore (<code>_SHAPEPATH</code> is <code>_shapepath</code>).
 * Other spellings of a name (aliases) are mapped onto these by the caller.</p>
 *
 * <p>Layout rules the callers rely on:</p>
 * <ul>
 * <li>Each <code>GROUP_*_END</code> is a boundary id that is not an attribute itself.</li>
 * <li><code>BORDER_LEFT_*</code>, <code>BORDER_RIGHT_*</code>, <code>BORDER_TOP_*</code>,
 * <code>BORDER_BOTTOM_*</code> are consecutive for each of COLOR, STYLE and WIDTH, so
 * <code>BORDER_LEFT_COLOR + side</code> works for the sides in {@link Node}.</li>
 * <li>Each chart text style run (KEY, XAXIS, YAXIS, ZAXIS, XAXIS_LABEL, YAXIS_LABEL)
 * has <code>_FONT_FAMILY</code> followed by <code>_FONT_WEIGHT</code>, <code>_FONT_STYLE</code>,
 * <code>_TEXT_ALIGN</code> and <code>_VERTICAL_ALIGN</code>, and <code>_ROTATE</code>
 * followed by <code>_FONT_SIZE</code>.</li>
 * </ul>
 */
final class Atts {

    private Atts() {}

    // Text attributes, held as interned Strings
    static final int GROUP_TEXT_START = 0;
    static final int ALIGN = 0;
    static final int BACKGROUND_MACRO = 1;
    static final int BACKGROUND_POSITION = 2;
    static final int BORDER_LEFT_STYLE = 3;
    static final int BORDER_RIGHT_STYLE = 4;
    static final int BORDER_TOP_STYLE = 5;
    static final int BORDER_BOTTOM_STYLE = 6;
    static final int CLEAR = 7;
    static final int CODETYPE = 8;
    static final int DIRECTION = 9;
    static final int DISPLAY = 10;
    static final int DISPLAY_BARVALUES = 11;
    static final int DISPLAY_KEY = 12;
    static final int DISPLAY_PERCENTAGE = 13;
    static final int FLOAT = 14;
    static final int FONT_FAMILY = 15;
    static final int FONT_STRETCH = 16;
    static final int FONT_STYLE = 17;
    static final int FONT_VARIANT = 18;
    static final int FONT_WEIGHT = 19;
    static final int FOOTER = 20;
    static final int HEADER = 21;
    static final int HREF = 22;
    static final int LIGHT_VECTOR = 23;
    static final int LINE_CAP = 24;
    static final int LINE_JOIN = 25;
    static final int MARKER = 26;
    static final int MARKER_FONT_FAMILY = 27;
    static final int MARKER_FONT_STYLE = 28;
    static final int MARKER_FONT_WEIGHT = 29;
    static final int MARKER_HIERARCHY_SEPARATOR = 30;
    static final int MARKER_PREFIX = 31;
    static final int MARKER_SUFFIX = 32;
    static final int MARKER_TYPE = 33;
    static final int MAX_VALUE = 34;
    static final int METHOD = 35;
    static final int MID_VALUE = 36;
    static final int MIN_VALUE = 37;
    static final int NAME = 38;
    static final int NAME2 = 39;
    static final int ONCLICK = 40;
    static final int ONCLOSE = 41;
    static final int ONLOAD = 42;
    static final int ONMOUSEOUT = 43;
    static final int ONMOUSEOVER = 44;
    static final int ONOPEN = 45;
    static final int OTHER_LABEL = 46;
    static final int OVERFLOW = 47;
    static final int PAGE_BREAK_AFTER = 48;
    static final int PAGE_BREAK_BEFORE = 49;
    static final int PAGE_BREAK_INSIDE = 50;
    static final int POSITION = 51;
    static final int TABLE_LAYOUT = 52;
    static final int TEXT_ALIGN = 53;
    static final int TEXT_DECORATION = 54;
    static final int TEXT_TRANSFORM = 55;
    static final int TYPE = 56;
    static final int VALUE = 57;
    static final int VERTICAL_ALIGN = 58;
    static final int VISIBILITY = 59;
    static final int WHITESPACE = 60;
    static final int XAXIS_FORMATTER = 61;
    static final int XAXIS_FORMATTER_DENSITY = 62;
    static final int XAXIS_LABEL = 63;
    static final int YAXIS_FORMATTER = 64;
    static final int YAXIS_FORMATTER_DENSITY = 65;
    static final int YAXIS_LABEL = 66;
    static final int ZAXIS_FORMATTER = 67;
    static final int FLOOR_GRID = 68;
    static final int YWALL_GRID = 69;
    static final int ZWALL_GRID = 70;
    static final int KEY_FONT_FAMILY = 71;
    static final int KEY_FONT_WEIGHT = 72;
    static final int KEY_FONT_STYLE = 73;
    static final int KEY_TEXT_ALIGN = 74;
    static final int KEY_VERTICAL_ALIGN = 75;
    static final int XAXIS_FONT_FAMILY = 76;
    static final int XAXIS_FONT_WEIGHT = 77;
    static final int XAXIS_FONT_STYLE = 78;
    static final int XAXIS_TEXT_ALIGN = 79;
    static final int XAXIS_VERTICAL_ALIGN = 80;
    static final int YAXIS_FONT_FAMILY = 81;
    static final int YAXIS_FONT_WEIGHT = 82;
    static final int YAXIS_FONT_STYLE = 83;
    static final int YAXIS_TEXT_ALIGN = 84;
    static final int YAXIS_VERTICAL_ALIGN = 85;
    static final int ZAXIS_FONT_FAMILY = 86;
    static final int ZAXIS_FONT_WEIGHT = 87;
    static final int ZAXIS_FONT_STYLE = 88;
    static final int ZAXIS_TEXT_ALIGN = 89;
    static final int ZAXIS_VERTICAL_ALIGN = 90;
    static final int XAXIS_LABEL_FONT_FAMILY = 91;
    static final int XAXIS_LABEL_FONT_WEIGHT = 92;
    static final int XAXIS_LABEL_FONT_STYLE = 93;
    static final int XAXIS_LABEL_TEXT_ALIGN = 94;
    static final int XAXIS_LABEL_VERTICAL_ALIGN = 95;
    static final int YAXIS_LABEL_FONT_FAMILY = 96;
    static final int YAXIS_LABEL_FONT_WEIGHT = 97;
    static final int YAXIS_LABEL_FONT_STYLE = 98;
    static final int YAXIS_LABEL_TEXT_ALIGN = 99;
    static final int YAXIS_LABEL_VERTICAL_ALIGN = 100;
    /** Boundary of the text group: not an attribute itself */
    static final int GROUP_TEXT_END = 101;

    // Colour attributes, held as java.awt.Paint (most as Color)
    static final int GROUP_COLOR_START = 102;
    static final int AXES_COLOR = 102;
    static final int BACKGROUND_COLOR = 103;
    static final int BORDER_LEFT_COLOR = 104;
    static final int BORDER_RIGHT_COLOR = 105;
    static final int BORDER_TOP_COLOR = 106;
    static final int BORDER_BOTTOM_COLOR = 107;
    static final int BOX_COLOR = 108;
    static final int CELLBORDER_TOP_COLOR = 109;
    static final int CELLBORDER_LEFT_COLOR = 110;
    static final int CELLBORDER_BOTTOM_COLOR = 111;
    static final int CELLBORDER_RIGHT_COLOR = 112;
    static final int COLOR = 113;
    static final int FLOOR_COLOR = 114;
    static final int FLOOR_BORDER_COLOR = 115;
    static final int KEYBOX_COLOR = 116;
    static final int KEYBOX_BORDER_COLOR = 117;
    static final int KEY_COLOR = 118;
    static final int OUTLINE_COLOR = 119;
    static final int XAXIS_COLOR = 120;
    static final int XAXIS_LABEL_COLOR = 121;
    static final int YAXIS_COLOR = 122;
    static final int YAXIS_LABEL_COLOR = 123;
    static final int YWALL_COLOR = 124;
    static final int YWALL_BORDER_COLOR = 125;
    static final int ZAXIS_COLOR = 126;
    static final int ZWALL_COLOR = 127;
    static final int ZWALL_BORDER_COLOR = 128;
    /** Boundary of the colour group: not an attribute itself */
    static final int GROUP_COLOR_END = 129;

    // Number attributes, held as Attributes.ExtNumber
    static final int GROUP_NUM_START = 130;
    static final int BACKGROUND_IMAGE_DPI = 130;
    static final int BACKGROUND_IMAGE_WIDTH = 131;
    static final int BACKGROUND_IMAGE_HEIGHT = 132;
    static final int BAR_DEPTH = 133;
    static final int BAR_RATIO = 134;
    static final int BAR_WIDTH = 135;
    static final int BORDER_LEFT_WIDTH = 136;
    static final int BORDER_RIGHT_WIDTH = 137;
    static final int BORDER_TOP_WIDTH = 138;
    static final int BORDER_BOTTOM_WIDTH = 139;
    static final int CELLBORDER_TOP_WIDTH = 140;
    static final int CORNER_RADIUS = 141;
    static final int CURVE_DEPTH = 142;
    static final int CX1 = 143;
    static final int CX2 = 144;
    static final int CY1 = 145;
    static final int CY2 = 146;
    static final int DPI = 147;
    static final int ENDANGLE = 148;
    static final int EXTEND = 149;
    static final int FONT_SIZE = 150;
    static final int FOOTER_HEIGHT = 151;
    static final int FUNCTION_SMOOTHNESS = 152;
    static final int HEADER_HEIGHT = 153;
    static final int HEIGHT = 154;
    static final int JUSTIFICATION_RATIO = 155;
    static final int LETTER_SPACING = 156;
    static final int LIGHT_LEVEL = 157;
    static final int LINE_HEIGHT = 158;
    static final int LINE_THICKNESS = 159;
    static final int MARGIN_LEFT = 160;
    static final int MARGIN_RIGHT = 161;
    static final int MARGIN_TOP = 162;
    static final int MARGIN_BOTTOM = 163;
    static final int MARKER_OFFSET = 164;
    static final int MAX_DATA_POINTS = 165;
    static final int MAX_X = 166;
    static final int MAX_Y = 167;
    static final int MIN_HEIGHT = 168;
    static final int MIN_WIDTH = 169;
    static final int MIN_X = 170;
    static final int MIN_Y = 171;
    static final int ORPHANS = 172;
    static final int OTHER_PERCENTAGE = 173;
    static final int OUTER_KEY_PERCENTAGE = 174;
    static final int OUTLINE_WIDTH = 175;
    static final int PADDING_LEFT = 176;
    static final int PADDING_RIGHT = 177;
    static final int PADDING_TOP = 178;
    static final int PADDING_BOTTOM = 179;
    static final int PIE_HEIGHT = 180;
    static final int RADIUS = 181;
    static final int ROTATE = 182;
    static final int START = 183;
    static final int STARTANGLE = 184;
    static final int TEXT_INDENT = 185;
    static final int WIDOWS = 186;
    static final int WIDTH = 187;
    static final int X = 188;
    static final int Y = 189;
    static final int XROTATION = 190;
    static final int YROTATION = 191;
    static final int ZROTATION = 192;
    static final int KEY_ROTATE = 193;
    static final int KEY_FONT_SIZE = 194;
    static final int XAXIS_ROTATE = 195;
    static final int XAXIS_FONT_SIZE = 196;
    static final int YAXIS_ROTATE = 197;
    static final int YAXIS_FONT_SIZE = 198;
    static final int ZAXIS_ROTATE = 199;
    static final int ZAXIS_FONT_SIZE = 200;
    static final int XAXIS_LABEL_ROTATE = 201;
    static final int XAXIS_LABEL_FONT_SIZE = 202;
    static final int YAXIS_LABEL_ROTATE = 203;
    static final int YAXIS_LABEL_FONT_SIZE = 204;
    /** Boundary of the number group: not an attribute itself */
    static final int GROUP_NUM_END = 205;

    // Boolean attributes, held as Boolean
    static final int GROUP_BOOL_START = 206;
    static final int CUMULATIVE = 206;
    static final int DISPLAY_ZEROS = 207;
    static final int DRAW_SEGMENTS = 208;
    static final int KEY_ON_X = 209;
    static final int MARKER_HIERARCHY = 210;
    static final int REQUOTE = 211;
    static final int ROUND_BARS = 212;
    static final int SHOWTEXT = 213;
    static final int SUPPRESS_LIGATURES = 214;
    static final int XAXIS_AT_ZERO = 215;
    static final int X_STRETCH_TO_ZERO = 216;
    static final int YAXIS_AT_ZERO = 217;
    static final int Y_STRETCH_TO_ZERO = 218;
    static final int _BFG_BUGGY_PRE_HEIGHT_CALC = 219;
    static final int _BFG_CSS_LINE_HEIGHT = 220;
    static final int _BFG_HTML_LIKE_ALIGN_HANDLING = 221;
    static final int _BFG_TRIM_INITIAL_LEADING = 222;
    static final int _BFG_TRIM_TRAILING_PRE_NEWLINE = 223;
    static final int _BFG_USE_WIDTH_FOR_MIN_WIDTH = 224;
    static final int _SHAPEPATH = 225;
    /** Boundary of the boolean group: not an attribute itself */
    static final int GROUP_BOOL_END = 226;

    // URL attributes, held as the unquoted String
    static final int GROUP_URL_START = 227;
    static final int BACKGROUND_IMAGE = 227;
    static final int BACKGROUND_PDF = 228;
    static final int SRC = 229;
    /** Boundary of the url group: not an attribute itself */
    static final int GROUP_URL_END = 230;

    // Attributes with a value of their own type: COLORSPACE a ColorSpace, DEFAULT_COLORS a Paint[]
    static final int COLORSPACE = 231;
    static final int DEFAULT_COLORS = 232;

    /** The number of attribute ids, boundaries included */
    static final int TOTAL_ATTS = 233;

    /** The name of each id, or null for a group boundary */
    private static final String[] names = {
        "align", "background-macro", "background-position", "border-left-style",
        "border-right-style", "border-top-style", "border-bottom-style", "clear",
        "codetype", "direction", "display", "display-barvalues",
        "display-key", "display-percentage", "float", "font-family",
        "font-stretch", "font-style", "font-variant", "font-weight",
        "footer", "header", "href", "light-vector",
        "line-cap", "line-join", "marker", "marker-font-family",
        "marker-font-style", "marker-font-weight", "marker-hierarchy-separator", "marker-prefix",
        "marker-suffix", "marker-type", "max-value", "method",
        "mid-value", "min-value", "name", "name2",
        "onclick", "onclose", "onload", "onmouseout",
        "onmouseover", "onopen", "other-label", "overflow",
        "page-break-after", "page-break-before", "page-break-inside", "position",
        "table-layout", "text-align", "text-decoration", "text-transform",
        "type", "value", "vertical-align", "visibility",
        "whitespace", "xaxis-formatter", "xaxis-formatter-density", "xaxis-label",
        "yaxis-formatter", "yaxis-formatter-density", "yaxis-label", "zaxis-formatter",
        "floor-grid", "ywall-grid", "zwall-grid", "key-font-family",
        "key-font-weight", "key-font-style", "key-text-align", "key-vertical-align",
        "xaxis-font-family", "xaxis-font-weight", "xaxis-font-style", "xaxis-text-align",
        "xaxis-vertical-align", "yaxis-font-family", "yaxis-font-weight", "yaxis-font-style",
        "yaxis-text-align", "yaxis-vertical-align", "zaxis-font-family", "zaxis-font-weight",
        "zaxis-font-style", "zaxis-text-align", "zaxis-vertical-align", "xaxis-label-font-family",
        "xaxis-label-font-weight", "xaxis-label-font-style", "xaxis-label-text-align", "xaxis-label-vertical-align",
        "yaxis-label-font-family", "yaxis-label-font-weight", "yaxis-label-font-style", "yaxis-label-text-align",
        "yaxis-label-vertical-align", null, "axes-color", "background-color",
        "border-left-color", "border-right-color", "border-top-color", "border-bottom-color",
        "box-color", "cellborder-top-color", "cellborder-left-color", "cellborder-bottom-color",
        "cellborder-right-color", "color", "floor-color", "floor-border-color",
        "keybox-color", "keybox-border-color", "key-color", "outline-color",
        "xaxis-color", "xaxis-label-color", "yaxis-color", "yaxis-label-color",
        "ywall-color", "ywall-border-color", "zaxis-color", "zwall-color",
        "zwall-border-color", null, "background-image-dpi", "background-image-width",
        "background-image-height", "bar-depth", "bar-ratio", "bar-width",
        "border-left-width", "border-right-width", "border-top-width", "border-bottom-width",
        "cellborder-top-width", "corner-radius", "curve-depth", "cx1",
        "cx2", "cy1", "cy2", "dpi",
        "endangle", "extend", "font-size", "footer-height",
        "function-smoothness", "header-height", "height", "justification-ratio",
        "letter-spacing", "light-level", "line-height", "line-thickness",
        "margin-left", "margin-right", "margin-top", "margin-bottom",
        "marker-offset", "max-data-points", "max-x", "max-y",
        "min-height", "min-width", "min-x", "min-y",
        "orphans", "other-percentage", "outer-key-percentage", "outline-width",
        "padding-left", "padding-right", "padding-top", "padding-bottom",
        "pie-height", "radius", "rotate", "start",
        "startangle", "text-indent", "widows", "width",
        "x", "y", "xrotation", "yrotation",
        "zrotation", "key-rotate", "key-font-size", "xaxis-rotate",
        "xaxis-font-size", "yaxis-rotate", "yaxis-font-size", "zaxis-rotate",
        "zaxis-font-size", "xaxis-label-rotate", "xaxis-label-font-size", "yaxis-label-rotate",
        "yaxis-label-font-size", null, "cumulative", "display-zeros",
        "draw-segments", "key-on-x", "marker-hierarchy", "requote",
        "round-bars", "showtext", "suppress-ligatures", "xaxis-at-zero",
        "x-stretch-to-zero", "yaxis-at-zero", "y-stretch-to-zero", "_bfg-buggy-pre-height-calc",
        "_bfg-css-line-height", "_bfg-html-like-align-handling", "_bfg-trim-initial-leading", "_bfg-trim-trailing-pre-newline",
        "_bfg-use-width-for-min-width", "_shapepath", null, "background-image",
        "background-pdf", "src", null, "colorspace",
        "default-colors"
    };

    /** The ids whose value is inherited from the parent node when not set */
    private static final int[] inheritableAtts = {
        DIRECTION, FONT_FAMILY, FONT_STRETCH, FONT_STYLE,
        FONT_VARIANT, FONT_WEIGHT, LINE_CAP, LINE_JOIN,
        MARKER, MARKER_FONT_FAMILY, MARKER_FONT_STYLE, MARKER_FONT_WEIGHT,
        MARKER_HIERARCHY_SEPARATOR, MARKER_PREFIX, MARKER_SUFFIX, MARKER_TYPE,
        TEXT_ALIGN, TEXT_DECORATION, TEXT_TRANSFORM, VISIBILITY,
        WHITESPACE, COLOR, FONT_SIZE, JUSTIFICATION_RATIO,
        LETTER_SPACING, LINE_HEIGHT, MARKER_OFFSET, ORPHANS,
        TEXT_INDENT, WIDOWS, MARKER_HIERARCHY, REQUOTE,
        SUPPRESS_LIGATURES, _BFG_BUGGY_PRE_HEIGHT_CALC, _BFG_CSS_LINE_HEIGHT, _BFG_HTML_LIKE_ALIGN_HANDLING,
        _BFG_TRIM_INITIAL_LEADING, _BFG_TRIM_TRAILING_PRE_NEWLINE, _BFG_USE_WIDTH_FOR_MIN_WIDTH, COLORSPACE
    };

    private static final Map nameToAtt = new HashMap();
    private static final boolean[] inheritable = new boolean[TOTAL_ATTS];

    static {
        for (int i=0;i<names.length;i++) {
            if (names[i] != null) {
                nameToAtt.put(names[i], new Integer(i));
            }
        }
        for (int i=0;i<inheritableAtts.length;i++) {
            inheritable[inheritableAtts[i]] = true;
        }
    }

    /**
     * Return the id of the named attribute, or -1 if there is no attribute
     * of that name (for which {@link #attToString} returns a String that never
     * equals a name).
     * @param name the attribute name, in lower case
     */
    static int stringToAtt(String name) {
        Integer att = (Integer)nameToAtt.get(name);
        return att==null ? -1 : att.intValue();
    }

    /**
     * Return the name of the attribute with the given id. For -1, a group
     * boundary or any other id that is not an attribute this returns a String
     * that is no attribute name (it holds a space and upper case letters, which
     * no trimmed, lower-cased name can).
     * @param att the attribute id
     */
    static String attToString(int att) {
        if (att < 0 || att >= names.length || names[att] == null) {
            return " NOT AN ATTRIBUTE (" + att + ")";
        }
        return names[att];
    }

    /**
     * Return true if the value of the attribute is inherited from the parent
     * node when a node does not set it.
     * @param att the attribute id
     */
    static boolean isInheritable(int att) {
        return att >= 0 && att < TOTAL_ATTS && inheritable[att];
    }
}
