/*
 * Supplies a non-embedded PDF font for seven CJK families whose metrics and glyph widths come from
 * per-family resource bundles. A constructor call runs init, which first calls loadMetrics to fill
 * the static per-family caches once, then builds the font's dictionary tree from those cached
 * values. Width lookups through getRight read the shared width table and, when the current
 * encoding is not embedded and the character is beyond the BMP or flagged wide, switch the
 * encoding and patch the descendant font's system info. All instances of a family share the static
 * caches, and findFont maps a font name back to a family index.
 */
package org.galteza.pdf2;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.LongMap;

/**
 * <p>A standard CJK font. These fonts are not embedded; their metrics and
 * glyph widths are loaded from a resource bundle the first time a font of
 * each family is used.</p>
 */
final public class StandardCJKFont extends PDFFont
{
    /**
     * Family base names, indexed by the family constants below; loadMetrics builds the resource
     * bundle name from these and findFont matches name prefixes against them.
     */
    private static final String[] fontNames;
    /**
     * Alternate names per family, parallel to fontNames; findFont tests these for an exact match
     * first, and getBaseFontName returns them.
     */
    private static final String[] fontAliases;
    /**
     * Per-family metric maps filled by loadMetrics; a value is a PDFNumber, PDFString, raw String
     * or parsed PDFObject depending on its key, and the array itself is the lock used when
     * creating a slot.
     */
    private static Map[] fontMetrics;
    /**
     * Per-family set of BMP code points marked wide by uppercase W keys; a non-null slot also
     * signals that the family's bundle has already been loaded.
     */
    private static BitSet[] wideGlyphSet;
    /**
     * Per-family code point to width table, in the same 1000-unit space that getTop and getBottom
     * use; getRight treats a missing entry as width 0.
     */
    private static LongMap[] glyphWidths;
    
    /**
     * Simplified Chinese
     */
    public static final int STSONG = 0;
    /**
     * Traditional Chinese
     */
    public static final int MSUNG = 1;
    public static final int MHEI = 2;
    /**
     * Japanese Mincho
     */
    public static final int HEISEIMIN = 3;
    /**
     * Japanese Gothic
     */
    public static final int HEISEIKAKUGO = 4;
    /**
     * Korean (Gothic?)
     */
    public static final int HYGOTHIC = 5;
    /**
     * Korean (Mincho?)
     */
    public static final int HYSMYEONGJO = 6;
    
    /**
     * Regular font, as the parameter to <code>StandardCJKFont(id,style)</code>
     */
    public static final int REGULAR = 0;
    /**
     * Bold font, as the parameter to <code>StandardCJKFont(id,style)</code>
     */
    public static final int BOLD = 1;
    /**
     * Italic font, as the parameter to <code>StandardCJKFont(id,style)</code>
     */
    public static final int ITALIC = 2;
    
    
    /**
     * Row index into the static family arrays, set once by init.
     */
    private int fontIndex;
    /**
     * Bit flags from REGULAR, BOLD and ITALIC; for example BOLD|ITALIC is 3, and then both isBold
     * and isItalic return true.
     */
    private int styleFlags;
    private boolean plainStyle;
    
    static {
        // Static initializers run in textual order, so this block runs before the strings table
        // below is assigned and must not read it.
        String[] names = {
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")) };
        String[] aliases = {
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")),
            StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")) };
        
        fontNames = names;
        fontAliases = aliases;
        // Each cache is sized to the names table so every valid family index has a slot; slots
        // start null and loadMetrics fills them on first use.
        fontMetrics = new HashMap[fontNames.length];
        wideGlyphSet = new BitSet[fontNames.length];
        glyphWidths = new LongMap[fontNames.length];
    }
    
    /**
     * Keys and fixed values referenced by index throughout the class; a metric must be stored and
     * read under the same index, as with strings[1], which loadMetrics keeps as a raw String and
     * init and findFont read back.
     */
    private static String[] strings = new String[] {
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant("")), 
    StandardCJKFont.decodeConstant(StandardCJKFont.encodeConstant(""))};
    
    /**
     * Create a new standard CJK font.
     * @param id the font to use, either STSONG, MSUNG, MHEI, HEISEIMIN, HEISEIKAKUGO, HYGOTHIC or HYSMYEONGJO
     * @param style <code>REGULAR</code> (the default), <code>BOLD</code> or
     * <code>ITALIC</code> depending on the style of the font required
     */
    public StandardCJKFont(int id, int style) {
        super();
        // init rejects an id outside the names table with IllegalArgumentException before any
        // dictionary entry is written.
        init(id,style);
    }
    
    /**
     * Tries each family in index order and returns a REGULAR-style font. An exact alias match wins
     * at once; otherwise a name that starts with the family's base name must equal that base name
     * followed by the strings[1] metric. Returns null when no family matches.
     */
    static StandardCJKFont findFont(String realname) {
        for(int j=0;j<fontNames.length;j++) {
            // Simplest thing first - exact name match
            if(fontAliases[j].equals(realname)) {
                return new StandardCJKFont(j, REGULAR);
            }
            
            // Name prefix match, then compare the full name
            if(realname.startsWith(fontNames[j])) {
                // The font must be built before the comparison, because construction runs
                // loadMetrics, which is what fills fontMetrics[j]; before that the slot may be
                // null. If the comparison fails, the instance is dropped and the loop goes on.
                StandardCJKFont f = new StandardCJKFont(j, REGULAR);
                if(realname.equals(fontNames[j]+""+fontMetrics[j].get(strings[1]))) {
                    return f;
                }
            }
        }
        return null;
    }
    
    /**
     * loadMetrics must run first so that fontMetrics[id] is populated before any get below; every
     * entry in the tree is taken from that shared per-family map.
     */
    private void init(int id, int style) {
        loadMetrics(id);
        
        this.fontIndex = id;
        this.styleFlags = style;
        this.plainStyle = ((style&REGULAR)==0);
        // Suffixes are appended per bit: style 3 gives the base name plus strings[20] plus
        // strings[24], while REGULAR (0) leaves the base name unchanged.
        String fontName = fontNames[id] + ((style!=REGULAR)?"":"") 
        + (((style & BOLD)==BOLD)?strings[20]:"") + (((style & ITALIC)==ITALIC)?strings[24]:"");
        
        initialize();
        
        put(strings[3],new PDFName(strings[26]));
        put(strings[38],new PDFName(fontName));
        // The first encoding is built from the family's strings[1] entry; getRight may later
        // replace it with one built from strings[45].
        setEncoding(new BuiltInFont((String)fontMetrics[id].get(strings[1])));
        // Descendant dictionary; it becomes the only element of the strings[28] array at the end
        // of this method, and getRight relies on finding it at index 0.
        PDFDictionary fd = new PDFDictionary(strings[4]);
        fd.setType();
        fd.put(strings[3],new PDFName(strings[36]));
        fd.put(strings[38],new PDFName(fontName));
        fd.put(strings[39],(PDFObject)fontMetrics[id].get(strings[6]));
        fd.put("",(PDFObject) fontMetrics[id].get(strings[11]));
        // System info, stored in the descendant under strings[8]; getRight may later overwrite the
        // strings[9] entry set here with the strings[52] metric.
        PDFDictionary csi = new PDFDictionary();
        csi.put(strings[15],new PDFString(strings[34],TextEncoding.DEFAULT));
        csi.put(strings[19],(PDFObject)fontMetrics[id].get(strings[30]));
        csi.put(strings[9],(PDFObject)fontMetrics[id].get(strings[16]));
        fd.put(strings[8],csi);
        // Descriptor, filled mostly from numeric metrics and nested inside the descendant under
        // strings[31].
        PDFDictionary df = new PDFDictionary(strings[31]);
        df.setType();
        df.put(strings[40],new PDFName(fontName));
        df.put(strings[22],(PDFObject)fontMetrics[id].get(strings[43]));
        df.put(strings[12],(PDFObject)fontMetrics[id].get(strings[27]));
        df.put(strings[21],(PDFObject)fontMetrics[id].get(strings[23]));
        df.put(strings[14],new PDFNumber(4));
        df.put(strings[42],(PDFObject)fontMetrics[id].get(strings[35]));
        df.put(strings[18],(PDFObject)fontMetrics[id].get(strings[29]));
        df.put(strings[32],(PDFObject)fontMetrics[id].get(strings[37]));
        // The array is created here, fetched back by key, and filled by the four add calls below,
        // whose order fixes the layout of its elements.
        df.put(strings[10],new PDFArray(4));
        PDFArray da = df.getArray(strings[10]);
        da.add((PDFObject)fontMetrics[id].get(strings[7]));
        da.add((PDFObject)fontMetrics[id].get(strings[25]));
        da.add((PDFObject)fontMetrics[id].get(strings[41]));
        da.add((PDFObject)fontMetrics[id].get(strings[33]));
        // Holds the PDFString that loadMetrics flagged with setUnicode for the strings[13] key.
        PDFDictionary fsd = new PDFDictionary();
        fsd.put(strings[17],(PDFObject)fontMetrics[id].get(strings[13]));
        df.put(strings[5],fsd);
        fd.put(strings[31],df);
        put(strings[28],new PDFArray(1));
        PDFArray fa = getArray(strings[28]);
        fa.add(fd);                
    }
    
    /**
     * Every glyph starts at the origin; only the right edge varies by character.
     */
    protected int getLeft(int charcode) {
        return 0;
    }
        
    protected int getRight(int charcode) {        
        // For example, a bundle key w0020-w007e with value 500 makes getRight(0x41) return 500; a
        // code point with no entry returns 0.
        Short i = (Short)glyphWidths[fontIndex].get(charcode);
        
        // If the font isn't embedded and the character is outside the BMP
        // or marked as wide, switch to the alternate encoding and update
        // the value in the descendant font's system info to match.
        
        if(!((BuiltInFont)getEncoding()).isEmbedded() && (charcode > 0xffff || wideGlyphSet[fontIndex].get(charcode))) {
            setEncoding(new BuiltInFont((String)fontMetrics[fontIndex].get(strings[45])));
            PDFArray fa = getArray(strings[28]);
            // Element 0 is the descendant dictionary added at the end of init, and its strings[8]
            // entry is the system info dictionary built there.
            PDFDictionary a = (PDFDictionary) fa.get(0);
            a.getDictionary(strings[8]).put(strings[9],(PDFObject)fontMetrics[fontIndex].get(strings[52]));
        }
        return i==null?0:i.intValue();
    }
    
    protected int getTop(int charcode) {
        // Scales the ascender back to 1000-unit glyph space; a stored metric of 880 gives
        // getAscender 0.88 and getTop 880, and the cast truncates toward zero.
        return (int)(getAscender()*1000);
    }
    
    protected int getBottom(int charcode) {
        // Same scaling for the descender: a stored -120.7 gives about -0.1207 from getDescender
        // and -120 after truncation.
        return (int)(getDescender()*1000);
    }
    
    
    boolean isRegular() {
        // True only for style 0; any BOLD or ITALIC bit makes it false.
        return (styleFlags == REGULAR);
    }
        
    /**
     * Loads a family's bundle at most once. The per-family map is created under the lock on
     * fontMetrics, and the bundle is then read under the lock on that map, where a null
     * wideGlyphSet slot means not yet loaded. Ids outside the table are rejected before any lock
     * is taken.
     */
    private static void loadMetrics(int id) {
        if(id < 0 || id >= fontNames.length || fontNames[id] == null) {
            throw new IllegalArgumentException(strings[44]);
        }
        synchronized(fontMetrics) {
            if(fontMetrics[id] == null) {
                fontMetrics[id] = new HashMap();
            }
        }
        // Locking the per-family map lets different families load in parallel; a second thread
        // asking for the same family waits, then sees wideGlyphSet set and skips loading.
        synchronized(fontMetrics[id]) {
            if(wideGlyphSet[id] == null) {
                // 65536 bits cover the whole BMP, which is why the single-W branch below only
                // marks code points up to 0xffff.
                wideGlyphSet[id] = new BitSet(65536);
                // Widths go into a ClosableBinaryHeap during loading, which is replaced by its
                // closed clone after the loop.
                glyphWidths[id] = new ClosableBinaryHeap();
        
                String resName = fontNames[id];
                // When indexOf finds a match at a position greater than 0, the character at that
                // position is dropped from the bundle name; a match at 0, or no match, leaves the
                // name unchanged.
                int i = resName.indexOf("");
                if(i > 0) { // the resource name leaves out the character at this position
                    resName = resName.substring(0,i)+resName.substring(i+1);
                }
                
                try {
                    // The bundle base name is strings[46] followed by the adjusted family name; a
                    // missing bundle throws MissingResourceException, which the catch below turns
                    // into an Error.
                    ResourceBundle res = ResourceBundle.getBundle(strings[46]+resName);
                    Short.parseShort(res.getString(strings[6]));
                    
                    Enumeration enume = res.getKeys();
                    while(enume.hasMoreElements()) {
                        String ss = (String)enume.nextElement();
                        // Lowercase range key of 11 characters: w, four hex digits, a dash, w,
                        // four hex digits. For example, w0020-w007e with value 500 stores 500 for
                        // all 95 code points from 0x20 to 0x7e. This test must come before the
                        // single-w test, which parses everything after the first character as hex
                        // and would throw NumberFormatException on a range key.
                        if(ss.length()==11 && ss.charAt(0)=='w' && ss.charAt(6)=='w' && ss.charAt(5)=='-') {
                            int start = (int)Integer.parseInt(ss.substring(1,5),16);
                            int end = (int)Integer.parseInt(ss.substring(7),16);
                            short v = Short.parseShort(res.getString(ss));
                            for(int zz=start; zz <= end; zz++) {
                                glyphWidths[id].put(zz,new Short(v));
                            }
                        } else if(ss.charAt(0) == 'w') {
                            int codepoint = (int)Integer.parseInt(ss.substring(1),16);
                            short v = Short.parseShort(res.getString(ss));
                            glyphWidths[id].put(codepoint,new Short(v));
                        } else if(ss.length()==11 && ss.charAt(0)=='W' && ss.charAt(6)=='W' && ss.charAt(5)=='-') {
                            int start = (int)Integer.parseInt(ss.substring(1,5),16);
                            int end = (int)Integer.parseInt(ss.substring(7),16);
                            short v = Short.parseShort(res.getString(ss));
                            for(int zz=start; zz <= end; zz++) {
                                glyphWidths[id].put(zz,new Short(v));
                                wideGlyphSet[id].set(zz);
                            }
                        } else if(ss.length()==19 && ss.charAt(0)=='W' && ss.charAt(10)=='W' && ss.charAt(9)=='-'){
                            int start=PDFFont.unpackCodePoint(Long.parseLong(ss.substring(1,9),16));
                            int end=PDFFont.unpackCodePoint(Long.parseLong(ss.substring(11),16));
                            short v = Short.parseShort(res.getString(ss));
                            for(int zz=start; zz <= end; zz++) {
                                glyphWidths[id].put(zz,new Short(v));
                            }
                        } else if(ss.charAt(0) == 'W') {
                            int codepoint = PDFFont.unpackCodePoint(Long.parseLong(ss.substring(1),16));
                            short v = Short.parseShort(res.getString(ss));
                            glyphWidths[id].put(codepoint,new Short(v));
                            if(codepoint <= 0xffff) { // the bitset only covers the BMP
                                wideGlyphSet[id].set(codepoint);
                            }
                        } else if(ss.equals(strings[47]) || ss.equals(strings[30])) {
                            PDFString ts = new PDFString(res.getString(ss),TextEncoding.DEFAULT);
                            fontMetrics[id].put(ss,ts);
                        } else if(ss.equals(strings[13])) {
                            PDFString ts = new PDFString(res.getString(ss),TextEncoding.DEFAULT);
                            ts.setUnicode(true);
                            fontMetrics[id].put(ss,ts);
                        } else if(ss.equals(strings[11])) {
                            // Parsed as a general PDF object, then stored directly in the
                            // descendant dictionary by init.
                            fontMetrics[id].put(ss,PDFObject.fromString(res.getString(ss)));
                        } else if(ss.equals(strings[1]) || ss.equals(strings[45])) {
                            // Kept as raw Strings because init and getRight pass them to
                            // BuiltInFont, and findFont concatenates the strings[1] value.
                            fontMetrics[id].put(ss,res.getString(ss));
                        } else {
                            // Any other key is read as a float, so a non-numeric value under an
                            // unrecognised key throws NumberFormatException out of the
                            // constructor.
                            fontMetrics[id].put(ss,new PDFNumber(Float.parseFloat(res.getString(ss))));
                        }
                    }
                } catch(MissingResourceException e) { throw new Error(strings[48] + e.toString()); }
                // The closed clone replaces the heap only after every key has been stored, and it
                // is the table getRight reads from then on.
                glyphWidths[id] = ((ClosableBinaryHeap)glyphWidths[id]).getClosedClone();
            }
        }
     }
     
     /**
      * Return the default leading.
      * @return the default leading
      */
     public float getDefaultLeading() {
         // Unlike the getters below, this value is returned as stored, not divided by 1000. If the
         // bundle lacked this key, get would return null and the floatValue call would throw
         // NullPointerException.
         PDFNumber n = (PDFNumber)fontMetrics[fontIndex].get(strings[51]);
         return n.floatValue();
     }
    
     /**
      * Return the descender, in <code>em</code>s.
      * @return the descender
      */
     public float getDescender() {
         // Metrics are stored in thousandths of an em, so a stored -120 becomes -0.12 here.
         PDFNumber n = (PDFNumber)fontMetrics[fontIndex].get(strings[23]);
         return n.floatValue() / 1000;
     }
    
     /**
      * Return the ascender, in <code>em</code>s.
      * @return the ascender
      */
     public float getAscender() {
         // Same scaling as getDescender: a stored 880 becomes 0.88.
         PDFNumber n = (PDFNumber)fontMetrics[fontIndex].get(strings[27]);
         return n.floatValue() / 1000;
     }
     
     /**
      * Return the default position for the underline, in <code>em</code>s.
      * @return the underline position for displaying underlined text.
      */
     public float getUnderlinePosition() {
         // The underline and strikeout getters follow the same pattern, each reading its own key
         // and dividing by 1000.
         PDFNumber n = (PDFNumber)fontMetrics[fontIndex].get(strings[50]);
         return n.floatValue() / 1000;
     }
    
     /**
      * Return the default thickness for the underline, in <code>em</code>s.
      * @return the underline thickness for displaying underlined text.
      */
     public float getUnderlineThickness() {
         PDFNumber n = (PDFNumber)fontMetrics[fontIndex].get(strings[0]);
         return n.floatValue() / 1000;
     }
     
     /**
      * Return the default position for a strikeout line, in <code>em</code>s.
      * @return the strikeout position for displaying struckout text.
      */
     public float getStrikeoutPosition() {
         PDFNumber n = (PDFNumber)fontMetrics[fontIndex].get(strings[2]);
         return n.floatValue() / 1000;
     }
    
     /**
      * Return the default thickness for the strikeout line, in <code>em</code>s.
      * @return the strikeout thickness for displaying struckout text.
      */
     public float getStrikeoutThickness() {
         PDFNumber n = (PDFNumber)fontMetrics[fontIndex].get(strings[49]);
         return n.floatValue() / 1000;
     }
    
     /* (non-JavaDoc)
      * No kerning in CJK fonts
      */
     public int getKerning(int c1, int c2) {
         return 0;
     }
    
     /**
      * Return the default position for superscripted text, in ems.
      * This value is hardcoded at 1/2
      * @return the superscript position for displaying superscripted text.
      */
     public float getSuperscriptPosition() {
         return 0.5f;
     }
    
     /**
      * Return the default position for subscripted text, in ems.
      * This value is hardcoded at 0
      * @return the subscript position for displaying subscripted text.
      */
     public float getSubscriptPosition() {
         return 0f;
     }
    
     /* (non-JavaDoc)
      * Default to 1/2
      */
     public float getSubscriptSize() {
         return 0.5f;
     }
    
     public boolean isMonospace() { return true; }
    
     String getBaseFontName() {
         // Returns the alias, so the style suffixes that init appends are not part of this name.
         return fontAliases[fontIndex];
     }
     
     PDFFont getDelegate() {
         return this;
     }
    
     boolean isItalic() {
         return (styleFlags & ITALIC)==ITALIC;
     }
    
     boolean isBold() {
         return (styleFlags & BOLD)==BOLD;
     }
    
     PDFFont getBoldFont() {
         // Returns this when the bold bit is already set; otherwise a new instance adds BOLD and
         // keeps the other bits, so an ITALIC font yields style 3. The new instance reuses the
         // family's cached metrics.
         return isBold()?this:new StandardCJKFont(fontIndex,styleFlags | BOLD);
     }
    
     PDFFont getItalicFont() {
         // Mirrors getBoldFont for the ITALIC bit, so a BOLD font yields a new instance with style
         // 3.
         return isItalic()?this:new StandardCJKFont(fontIndex,styleFlags | ITALIC);
     }

    /**
     * Only a one-character array is altered, by XOR with 40; arrays of any other length come back
     * with their characters unchanged.
     */
    private static char[] encodeConstant(String s) {
        char[] cc = s.toCharArray();
        if(cc.length == 1) {
            cc[0] ^= 40;
        }
        return cc;
    }
    
    /**
     * XORs each character in place with a key chosen by its position modulo 5, so index 6 uses the
     * same key as index 1, which is 21. The interned result lets equal strings share one instance.
     */
    private static String decodeConstant(char[] cc) {
        for(int i=0,l=cc.length;i<l;i++) {
            int key;
            switch(i%5) {
                case 0: key = 66; break;
                case 1: key = 21; break;
                case 2: key = 105; break;
                case 3: key = 101; break;
                default: key = 40; break;
            }
            cc[i] ^= key;
        }
        return new String(cc).intern();
    }
}
