package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * A simple-font encoding built from glyph names. Each character drawn is turned
 * into a glyph name, and each glyph name gets a code: the code it has in the
 * font's own table if it has one, otherwise the first free code, which is then
 * written in the /Differences of the font's encoding dictionary. So a font can
 * show any of its glyphs, up to 256 different ones, whatever its table holds.
 * <p>
 * This class also holds the glyph-name data every font needs: the Adobe Glyph List,
 * and the glyph tables of the standard encodings. The Adobe Glyph List and the
 * Adobe Core 14 metric files are read from the class path, as served by the
 * Apache PDFBox jar.
 */
final class CompactFontData extends FontEncoding {

    private static final String GLYPHLIST = "org/apache/pdfbox/resources/glyphlist/glyphlist.txt";
    private static final String ZAPFLIST = "org/apache/pdfbox/resources/glyphlist/zapfdingbats.txt";
    static final String AFM_PATH = "org/apache/pdfbox/resources/afm/";

    /** The Adobe Glyph List: a Map of Character to glyph name. */
    static final Map AGL_NAMES;
    /** The Adobe Glyph List: a Map of glyph name to the char[] it stands for. */
    static final Map AGL_CHARS;
    /** The Adobe Glyph List as a LongMap of Unicode value to glyph name. */
    static final LongMap DEFAULT_MAP;
    /** The ZapfDingbats glyph list as a LongMap of Unicode value to glyph name. */
    static final LongMap SPECIAL_MAP;
    private static final Map SPECIAL_CHARS;

    /** StandardEncoding: the glyph name for each code (null where unused). */
    static final String[] STANDARD_GLYPHS;
    /** WinAnsiEncoding. */
    static final String[] COMMON_GLYPHS;
    /** MacRomanEncoding. */
    static final String[] ALTERNATE_GLYPHS;
    /** MacExpertEncoding. */
    static final String[] EXTRA_GLYPHS;
    /** The built-in encoding of ZapfDingbats. */
    static final String[] SPECIAL_GLYPHS;
    /** The built-in encoding of Symbol. */
    static final String[] NAMED_FONT_GLYPHS;
    /** The Unicode values of WinAnsiEncoding, as the Windows code page 1252 gives them. */
    static final char[] COMMON_UNICODE;
    /** The Unicode values of MacRomanEncoding. */
    static final char[] ALTERNATE_UNICODE;

    static {
        Map names = new HashMap();
        Map lines = new HashMap();
        Map chars = new HashMap();
        Map zchars = new HashMap();
        LongMap zmap = new SparseArray();
        readGlyphList(GLYPHLIST, names, lines, chars, null);
        readGlyphList(ZAPFLIST, null, null, zchars, zmap);
        AGL_CHARS = Collections.unmodifiableMap(chars);
        SPECIAL_CHARS = Collections.unmodifiableMap(zchars);
        SPECIAL_MAP = zmap;

        Set latin = new HashSet();
        STANDARD_GLYPHS = readBuiltInEncoding("Helvetica", latin);
        NAMED_FONT_GLYPHS = readBuiltInEncoding("Symbol", null);
        SPECIAL_GLYPHS = readBuiltInEncoding("ZapfDingbats", null);

        // The preferred name of a character is one the standard Latin fonts have, if any;
        // otherwise the first the glyph list gives
        Map preferred = new HashMap();
        for (Iterator it = names.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            String name = (String)e.getKey();
            Character c = (Character)e.getValue();
            String old = (String)preferred.get(c);
            if (old == null || (latin.contains(name) && !latin.contains(old)) || (latin.contains(name) == latin.contains(old) && ((Integer)lines.get(name)).intValue() < ((Integer)lines.get(old)).intValue())) {
                preferred.put(c, name);
            }
        }
        AGL_NAMES = Collections.unmodifiableMap(preferred);
        LongMap dmap = new SparseArray();
        for (Iterator it = preferred.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            dmap.put(((Character)e.getKey()).charValue(), e.getValue());
        }
        DEFAULT_MAP = dmap;

        COMMON_UNICODE = new char[256];
        COMMON_GLYPHS = new String[256];
        fillFromCodePage("windows-1252", COMMON_UNICODE, COMMON_GLYPHS, new int[0]);
        // In WinAnsiEncoding, the no-break space and soft hyphen codes show the space and hyphen glyphs
        COMMON_GLYPHS[0xa0] = "space";
        COMMON_GLYPHS[0xad] = "hyphen";

        ALTERNATE_UNICODE = new char[256];
        ALTERNATE_GLYPHS = new String[256];
        // MacRomanEncoding leaves out the mathematical symbols and the logo of Mac OS Roman,
        // and keeps the currency sign where Mac OS now has the Euro
        fillFromCodePage("x-MacRoman", ALTERNATE_UNICODE, ALTERNATE_GLYPHS,
                new int[] { 0xad, 0xb0, 0xb2, 0xb3, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xbd, 0xc3, 0xc5, 0xc6, 0xd7, 0xf0 });
        ALTERNATE_UNICODE[0xdb] = 0xa4;
        ALTERNATE_GLYPHS[0xdb] = "currency";
        ALTERNATE_GLYPHS[0xca] = "space";

        EXTRA_GLYPHS = new String[256];
        String[] expert = {
            "040", "space", "exclamsmall", "Hungarumlautsmall", "centoldstyle", "dollaroldstyle", "dollarsuperior",
            "ampersandsmall", "Acutesmall", "parenleftsuperior", "parenrightsuperior", "twodotenleader", "onedotenleader",
            "comma", "hyphen", "period", "fraction", "zerooldstyle", "oneoldstyle", "twooldstyle", "threeoldstyle",
            "fouroldstyle", "fiveoldstyle", "sixoldstyle", "sevenoldstyle", "eightoldstyle", "nineoldstyle", "colon",
            "semicolon",
            "075", "threequartersemdash",
            "077", "questionsmall",
            "104", "Ethsmall",
            "107", "onequarter", "onehalf", "threequarters", "oneeighth", "threeeighths", "fiveeighths", "seveneighths",
            "onethird", "twothirds",
            "126", "ff", "fi", "fl", "ffi", "ffl", "parenleftinferior",
            "135", "parenrightinferior", "Circumflexsmall", "hypheninferior", "Gravesmall", "Asmall", "Bsmall", "Csmall",
            "Dsmall", "Esmall", "Fsmall", "Gsmall", "Hsmall", "Ismall", "Jsmall", "Ksmall", "Lsmall", "Msmall", "Nsmall",
            "Osmall", "Psmall", "Qsmall", "Rsmall", "Ssmall", "Tsmall", "Usmall", "Vsmall", "Wsmall", "Xsmall", "Ysmall",
            "Zsmall", "colonmonetary", "onefitted", "rupiah", "Tildesmall",
            "201", "asuperior", "centsuperior",
            "207", "Aacutesmall", "Agravesmall", "Acircumflexsmall", "Adieresissmall", "Atildesmall", "Aringsmall",
            "Ccedillasmall", "Eacutesmall", "Egravesmall", "Ecircumflexsmall", "Edieresissmall", "Iacutesmall",
            "Igravesmall", "Icircumflexsmall", "Idieresissmall", "Ntildesmall", "Oacutesmall", "Ogravesmall",
            "Ocircumflexsmall", "Odieresissmall", "Otildesmall", "Uacutesmall", "Ugravesmall", "Ucircumflexsmall",
            "Udieresissmall",
            "241", "eightsuperior", "fourinferior", "threeinferior", "sixinferior", "eightinferior", "seveninferior",
            "Scaronsmall",
            "251", "centinferior", "twoinferior",
            "254", "Dieresissmall",
            "256", "Caronsmall", "osuperior", "fiveinferior",
            "262", "commainferior", "periodinferior", "Yacutesmall",
            "266", "dollarinferior",
            "271", "Thornsmall",
            "273", "nineinferior", "zeroinferior", "Zcaronsmall", "AEsmall", "Oslashsmall", "questiondownsmall",
            "oneinferior", "Lslashsmall",
            "311", "Cedillasmall",
            "317", "OEsmall", "figuredash", "hyphensuperior",
            "326", "exclamdownsmall",
            "330", "Ydieresissmall",
            "332", "onesuperior", "twosuperior", "threesuperior", "foursuperior", "fivesuperior", "sixsuperior",
            "sevensuperior", "ninesuperior", "zerosuperior",
            "344", "esuperior", "rsuperior", "tsuperior",
            "351", "isuperior", "ssuperior", "dsuperior",
            "361", "lsuperior", "Ogoneksmall", "Brevesmall", "Macronsmall", "bsuperior", "nsuperior", "msuperior",
            "commasuperior", "periodsuperior", "Dotaccentsmall", "Ringsmall"
        };
        int code = 0;
        for (int i = 0; i < expert.length; i++) {
            if (Character.isDigit(expert[i].charAt(0))) {
                code = Integer.parseInt(expert[i], 8);
            } else {
                EXTRA_GLYPHS[code++] = expert[i];
            }
        }
    }

    /**
     * Open a resource from the class path. The font data this package needs is served by the
     * Apache PDFBox jar.
     */
    static InputStream openResource(String name) {
        ClassLoader cl = CompactFontData.class.getClassLoader();
        InputStream in = cl == null ? ClassLoader.getSystemResourceAsStream(name) : cl.getResourceAsStream(name);
        if (in == null)
            throw new IllegalStateException("The font resource " + name + " is not on the class path (it is served by the org.apache.pdfbox:pdfbox jar)");
        return in;
    }

    // Read a glyph list: lines of "name;XXXX[ XXXX...]", with # comments.
    // names receives name -> Character for single characters and lines name -> line number,
    // chars receives name -> char[], map receives Unicode -> name for the first name of each character.
    private static void readGlyphList(String resource, Map names, Map lines, Map chars, LongMap map) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(openResource(resource), "ISO-8859-1"));
            try {
                String s;
                int line = 0;
                while ((s = r.readLine()) != null) {
                    line++;
                    s = s.trim();
                    if (s.length() == 0 || s.charAt(0) == '#')
                        continue;
                    int semi = s.indexOf(';');
                    if (semi <= 0)
                        continue;
                    String name = s.substring(0, semi);
                    String[] codes = s.substring(semi + 1).trim().split("\\s+");
                    char[] value = new char[codes.length];
                    for (int i = 0; i < codes.length; i++)
                        value[i] = (char)Integer.parseInt(codes[i], 16);
                    chars.put(name, value);
                    if (value.length == 1) {
                        if (names != null) {
                            names.put(name, new Character(value[0]));
                            lines.put(name, new Integer(line));
                        }
                        if (map != null && !map.containsKey(value[0]))
                            map.put(value[0], name);
                    }
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + resource + ": " + e);
        }
    }

    // Read the built-in encoding (the "C" code and "N" name of each glyph) of one of the
    // standard 14 AFM files; every glyph name is added to the set if it is not null.
    private static String[] readBuiltInEncoding(String font, Set all) {
        String[] glyphs = new String[256];
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(openResource(AFM_PATH + font + ".afm"), "ISO-8859-1"));
            try {
                String s;
                boolean inMetrics = false;
                while ((s = r.readLine()) != null) {
                    if (s.startsWith("StartCharMetrics")) {
                        inMetrics = true;
                    } else if (s.startsWith("EndCharMetrics")) {
                        break;
                    } else if (inMetrics) {
                        int c = -1;
                        String name = null;
                        String[] fields = s.split(";");
                        for (int i = 0; i < fields.length; i++) {
                            String f = fields[i].trim();
                            if (f.startsWith("C "))
                                c = Integer.parseInt(f.substring(2).trim());
                            else if (f.startsWith("CH "))
                                c = Integer.parseInt(f.substring(3).trim().replace("<", "").replace(">", ""), 16);
                            else if (f.startsWith("N "))
                                name = f.substring(2).trim();
                        }
                        if (name != null) {
                            if (c >= 0 && c < 256)
                                glyphs[c] = name;
                            if (all != null)
                                all.add(name);
                        }
                    }
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't read the metrics of " + font + ": " + e);
        }
        return glyphs;
    }

    // Fill a table from a code page, leaving out the codes listed
    private static void fillFromCodePage(String charset, char[] unicode, String[] glyphs, int[] leaveOut) {
        Charset cs = Charset.forName(charset);
        byte[] b = new byte[1];
        for (int i = 0x20; i < 0x100; i++) {
            if (i == 0x7f)
                continue;
            boolean skip = false;
            for (int j = 0; j < leaveOut.length; j++)
                skip |= leaveOut[j] == i;
            if (skip)
                continue;
            b[0] = (byte)i;
            String s = new String(b, cs);
            if (s.length() != 1 || s.charAt(0) == 0xfffd)
                continue;
            unicode[i] = s.charAt(0);
            glyphs[i] = (String)AGL_NAMES.get(new Character(s.charAt(0)));
        }
    }

    /**
     * Return the Unicode character a glyph name stands for, or 0 if it isn't known.
     * Names of the form "uniXXXX" and "uXXXX" give the character they name.
     */
    static char charForName(String name) {
        char[] c = (char[])AGL_CHARS.get(name);
        if (c == null)
            c = (char[])SPECIAL_CHARS.get(name);
        if (c != null)
            return c[0];
        try {
            if (name.startsWith("uni") && name.length() == 7)
                return (char)Integer.parseInt(name.substring(3), 16);
            if (name.startsWith("u") && name.length() == 5)
                return (char)Integer.parseInt(name.substring(1), 16);
        } catch (NumberFormatException e) { }
        return 0;
    }

    /**
     * Make a 256-entry table of Unicode characters from a table of glyph names, taking the
     * characters from <code>unicode</code> where it has them.
     */
    static char[] toChars(String[] glyphs, char[] unicode) {
        char[] ret = new char[256];
        for (int i = 0; i < 256; i++) {
            if (unicode != null && unicode[i] != 0) {
                ret[i] = unicode[i];
            } else if (glyphs[i] != null) {
                ret[i] = charForName(glyphs[i]);
            }
        }
        return ret;
    }

    // ---------------------------------------------------------------------------------

    private final Map nameMap;
    private final LongMap longMap;
    private Map inverse;
    private final String[] codes = new String[256];
    private final char[] chars = new char[256];
    private final boolean[] used = new boolean[256];
    private final boolean[] differs = new boolean[256];
    private final Map codeOf = new HashMap();
    private final String baseEncoding;

    /**
     * Create an encoding.
     * @param unicodeToName a Map of Character to glyph name; null for the Adobe Glyph List
     * @param glyphs the glyph name of each code in the font's table
     * @param builtIn true if <code>glyphs</code> is the font's built-in encoding (or a named
     * standard encoding), so its codes need no /Differences; false to write every code
     */
    CompactFontData(Map unicodeToName, String[] glyphs, boolean builtIn) {
        this.nameMap = unicodeToName == null ? AGL_NAMES : unicodeToName;
        this.longMap = null;
        this.baseEncoding = baseName(glyphs);
        init(glyphs, builtIn);
    }

    /**
     * Create an encoding.
     * @param unicodeToName a LongMap of Unicode value to glyph name; null for the Adobe Glyph List
     * @param glyphs the glyph name of each code in the font's table
     * @param builtIn true if <code>glyphs</code> is the font's built-in encoding (or a named
     * standard encoding), so its codes need no /Differences; false to write every code
     */
    CompactFontData(LongMap unicodeToName, String[] glyphs, boolean builtIn) {
        this.nameMap = null;
        this.longMap = unicodeToName == null ? DEFAULT_MAP : unicodeToName;
        this.baseEncoding = baseName(glyphs);
        init(glyphs, builtIn);
    }

    private static String baseName(String[] glyphs) {
        if (glyphs == COMMON_GLYPHS)
            return "WinAnsiEncoding";
        if (glyphs == ALTERNATE_GLYPHS)
            return "MacRomanEncoding";
        if (glyphs == EXTRA_GLYPHS)
            return "MacExpertEncoding";
        return null;
    }

    private void init(String[] glyphs, boolean builtIn) {
        for (int i = 0; glyphs != null && i < 256 && i < glyphs.length; i++) {
            if (glyphs[i] != null) {
                codes[i] = glyphs[i];
                chars[i] = getChar(glyphs[i]);
                if (!codeOf.containsKey(glyphs[i]))
                    codeOf.put(glyphs[i], new Integer(i));
                differs[i] = !builtIn && baseEncoding == null;
            }
        }
    }

    /**
     * Return the glyph name for a character, or null if there is none.
     */
    String getGlyphName(char c) {
        if (nameMap != null)
            return (String)nameMap.get(new Character(c));
        return (String)longMap.get(c);
    }

    /**
     * Return the Unicode character for a glyph name, or 0 if there is none.
     */
    char getChar(String glyphName) {
        if (nameMap == AGL_NAMES || longMap == DEFAULT_MAP || longMap == SPECIAL_MAP)
            return charForName(glyphName);
        Map inv = inverse;
        if (inv == null) {
            inv = new HashMap();
            if (nameMap != null) {
                for (Iterator it = nameMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry)it.next();
                    if (!inv.containsKey(e.getValue()))
                        inv.put(e.getValue(), e.getKey());
                }
            } else {
                long[] keys = longMap.keyArray();
                for (int i = 0; i < keys.length; i++) {
                    Object name = longMap.get(keys[i]);
                    if (!inv.containsKey(name))
                        inv.put(name, new Character((char)keys[i]));
                }
            }
            inverse = inv;
        }
        Character c = (Character)inv.get(glyphName);
        return c != null ? c.charValue() : charForName(glyphName);
    }

    /**
     * Return the glyph name of the code that already shows a character, or null if no code
     * does; no code is given out.
     */
    String getCodeGlyphName(char c) {
        for (int i = 0; i < 256; i++) {
            if (chars[i] == c && codes[i] != null)
                return codes[i];
        }
        return null;
    }

    /**
     * Return the code for a character, giving its glyph a free code if it has none yet;
     * -1 if the character has no glyph name or every code is taken.
     */
    int getCode(char c) {
        String name = getGlyphName(c);
        if (name == null)
            return -1;
        Integer code = (Integer)codeOf.get(name);
        if (code == null) {
            int free = -1;
            for (int i = 33; i < 256 + 33 && free < 0; i++) {
                int k = i & 0xff;
                if (k != 0 && k != 0x7f && codes[k] == null)
                    free = k;
            }
            if (free < 0)
                return -1;
            codes[free] = name;
            chars[free] = c;
            differs[free] = true;
            code = new Integer(free);
            codeOf.put(name, code);
        }
        used[code.intValue()] = true;
        return code.intValue();
    }

    /**
     * The codes are given out as the font's text is drawn.
     */
    boolean isCustom() {
        return true;
    }

    void encode(StringBuffer text, FilterOutputStream out) throws IOException {
        for (int i = 0, l = text.length(); i < l; i++) {
            int code = getCode(text.charAt(i));
            if (code >= 0) {
                out.write(code);
            } else {
                PDF.logWarning("CompactFontData", "No code left for character U+" + Integer.toHexString(text.charAt(i)) + "; it is left out");
            }
        }
    }

    String decode(byte[] data, int off, int len) {
        StringBuffer sb = new StringBuffer(len);
        for (int i = off; i < off + len; i++) {
            int code = data[i] & 0xff;
            sb.append(chars[code] != 0 ? chars[code] : (char)code);
        }
        return sb.toString();
    }

    /**
     * Return the table of this encoding, code to Unicode character (0 where unused).
     * @param subset true to give only the codes used so far
     */
    char[] getCharTable(boolean subset) {
        char[] ret = new char[256];
        for (int i = 0; i < 256; i++) {
            if (!subset || used[i])
                ret[i] = chars[i];
        }
        return ret;
    }

    /**
     * Return each character of the table once.
     * @param subset true to give only the characters used so far
     */
    char[] getCharacters(boolean subset) {
        StringBuffer sb = new StringBuffer();
        Set seen = new HashSet();
        for (int i = 0; i < 256; i++) {
            if (chars[i] != 0 && (!subset || used[i]) && seen.add(new Character(chars[i])))
                sb.append(chars[i]);
        }
        char[] ret = new char[sb.length()];
        sb.getChars(0, ret.length, ret, 0);
        return ret;
    }

    /**
     * Apply a /Differences array: a code, then the glyph names of that code and those after it.
     */
    void applyDifferences(PDFArray differences) {
        if (differences == null)
            return;
        int code = 0;
        for (int i = 0; i < differences.size(); i++) {
            PDFObject o = differences.get(i);
            if (o instanceof PDFNumber) {
                code = ((PDFNumber)o).intValue();
            } else if (o instanceof PDFName) {
                String name = ((PDFName)o).getValue();
                if (code >= 0 && code < 256) {
                    String old = codes[code];
                    if (old != null && new Integer(code).equals(codeOf.get(old)))
                        codeOf.remove(old);
                    codes[code] = name;
                    chars[code] = getChar(name);
                    codeOf.put(name, new Integer(code));
                    differs[code] = true;
                }
                code++;
            }
        }
    }

    /**
     * Return the encoding dictionary written as the font's /Encoding: the base encoding if
     * the table is a named one, and the /Differences for every code that needs one.
     */
    PDFObject toEncodingObject() {
        PDFDictionary dict = new PDFDictionary("Encoding");
        if (baseEncoding != null)
            dict.put("BaseEncoding", new PDFName(baseEncoding));
        PDFArray diffs = new PDFArray(32);
        int last = -2;
        for (int i = 0; i < 256; i++) {
            if (differs[i] && codes[i] != null) {
                if (i != last + 1)
                    diffs.add(new PDFNumber(i));
                diffs.add(new PDFName(codes[i]));
                last = i;
            }
        }
        if (diffs.size() > 0)
            dict.put("Differences", diffs);
        return dict;
    }
}
