/*
 * Base class for fonts that measure, shape and write text: subclasses supply per-character metrics
 * in thousandths and kerning, and this class turns them into string measurements, width tables and
 * text-showing operators. Every measuring and writing loop first combines surrogate pairs into
 * code points, then applies normalizeChar and isIgnorable. prerender does its work once per
 * enable: it writes CMap and width entries, calls the superclass, then clears the flag the
 * constructor set. ligaturize and requote rewrite char arrays in place before text is measured or
 * written.
 */
package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * A font that can be used to draw text.
 */
public abstract class PDFFont extends PDFDictionary {

    /**
     * Bytes written after each text array is closed; assigned once in the static block.
     */
    private static final byte[] operatorBytes;
    private String baseName;
    /**
     * True from construction until prerender finishes; read through isPrerenderRequired.
     */
    private boolean prerenderActive;
    // stored obfuscated, decoded when the class is loaded
    private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};


    static {
        operatorBytes = toBytes(decode(toChars("")));
    }
    /**
     * Prerender is enabled here so that the first prerender call writes the CMap and width tables.
     */
    PDFFont() {
        super(strings[1]);
        initialize();
        enablePrerender();
    }

    /**
     * Strings are treated as starting at the origin, so the left offset is always 0.
     */
    public float getLeft(String s) {
        return 0F;
    }

    /**
     * Sums the advance (getRight) of each kept char plus its kerning against the previous kept
     * char, in thousandths, then divides by 1000: two chars of 500 with kerning -20 give
     * (500+500-20)/1000 = 0.98. A zero-width non-joiner (0x200c) adds no width but still becomes
     * lastchar, so the next char is kerned against it rather than against the char before it.
     */
    float measureChars(char[] ca, int off, int len) {
        int leftwidth = 0;
        int lastchar = 0;
        for (int i=off;i<off+len;i++) {
            int ch = ca[i];
            // A high surrogate consumes the following slot as its low half, and the loop index
            // skips past it.
            if (ch >= 0xd800 && ch <= 0xdbff) {
                i++;
                ch = combineSurrogates(ch, ca[i]);
            }
            if (!isIgnorable(ch)) {
                ch = normalizeChar(ch);
                leftwidth += getRight(ch);
                // lastchar is 0 only before the first kept char, so the first char gets no
                // kerning.
                if (lastchar != 0) {
                    leftwidth += getKerning(lastchar, ch);
                }
                lastchar = ch;
            } else if (ch == 0x200c) {
                lastchar = ch;
            }
        }
        return leftwidth/1000F;
    }

    /**
     * Returns the highest glyph top among kept chars divided by 1000; max starts at 0, so an empty
     * string or one whose glyphs all lie below the baseline gives 0.
     */
    public float getTop(String s) {
        int max = 0;
        int l = s.length();
        for (int i=0;i<l;i++) {
            int cd = s.charAt(i);
            if (cd >= 0xd800 && cd <= 0xdbff) {
                i++;
                cd = combineSurrogates(cd, s.charAt(i));
            }
            if (!isIgnorable(cd)) {
                cd = getTop(normalizeChar(cd));
                if (cd > max) {
                    max = cd;
                }
            }
        }
        return max/1000F;
    }

    /**
     * Returns the lowest glyph bottom among kept chars divided by 1000; min starts at 0, so a
     * non-empty string never gives more than 0.
     */
    public float getBottom(String s) {
        int min = 0;
        int l = s.length();
        // An empty string starts from 10000 instead and so returns 10000/1000 = 10.
        if (l == 0) {
            min = 10000;
        }
        for (int i=0;i<l;i++) {
            int cd = s.charAt(i);
            if (cd >= 0xd800 && cd <= 0xdbff) {
                i++;
                cd = combineSurrogates(cd, s.charAt(i));
            }
            if (!isIgnorable(cd)) {
                cd = getBottom(normalizeChar(cd));
                if (cd < min) {
                    min = cd;
                }
            }
        }
        return min/1000F;
    }

    protected abstract int getLeft(int charval);
    protected abstract int getRight(int charval);
    protected abstract int getTop(int charval);
    protected abstract int getBottom(int charval);

    /**
     * A char counts as defined when its right-edge metric is non-zero.
     */
    public final boolean isDefined(char c) { return getRight(c)!=0; }
    public boolean isDefined(int ch) { return getRight(ch)!=0; }

    /**
     * Width is the right metric minus the left one, in thousandths.
     */
    public final int getCharWidth(char c) {
        return getRight(c)-getLeft(c);
    }

    public final int getCharWidth(int ch) {
        return getRight(ch)-getLeft(ch);
    }

    /**
     * Measures the whole string through measureChars, so kerning and ignorable chars are handled
     * the same way.
     */
    public float getRight(String s) {
        char[] ca = s.toCharArray();
        return measureChars(ca, 0, ca.length);
    }

    public abstract float getAscender();
    public abstract float getDescender();
    public abstract float getDefaultLeading();
    public abstract float getUnderlineThickness();
    public abstract float getUnderlinePosition();
    public abstract float getStrikeoutThickness();
    public abstract float getStrikeoutPosition();
    public abstract float getSubscriptSize();
    public abstract float getSuperscriptPosition();
    public abstract float getSubscriptPosition();

    FontEncoding getEncoding() {
        return (FontEncoding)get(strings[0]);
    }

    /**
     * put returns the value previously under the key; if there was one and the font is attached to
     * a document, the old and new encodings are registered together with the document's object
     * store before the encoding is linked back to this font.
     */
    void setEncoding(FontEncoding e) {
        PDFObject oldenc = put(strings[0], e);
        if (oldenc != null && getPDF() != null)
            getPDF().getObjectStore().register(oldenc,e);
        e.setFont(this);
    }

    synchronized void prerender(FormContext ctx) {
        if (isPrerenderRequired()) {
            FontEncoding encoding = getEncoding();
            // A CID encoding with a CMap has it written as a stream, and the context registers the
            // value previously under that key together with the new stream.
            if (encoding instanceof CIDFont) {
                CMap cmap = ((CIDFont) encoding).getCMap();
                if (cmap != null) {
                    PDFStream stream = cmap.toStream(getPDF());
                    ctx.register(put(strings[23],stream), stream);
                }
            }
            // Width tables are built only for Type1 fonts and for OpenType fonts that are not
            // compact, since && binds tighter than ||.
            if (this instanceof OpenTypeFont && !((OpenTypeFont)this).isCompact() || this instanceof Type1Font) {
                char[] w;
                if (encoding instanceof CompactFontData) {
                    boolean subset = this instanceof OpenTypeFont && ((OpenTypeFont)this).isSubset();
                    w = ((CompactFontData)encoding).getCharTable(subset);
                } else {
                    w = ((Encoding)encoding).getCharTable();
                }
                int first = 0;
                int last = 0;
                // skip the unused codes at both ends of the table
                for (first=0;first<255 && w[first]==0;first++);
                for (last=255;last>first && w[last]==0;last--);
                put(strings[22], new PDFNumber(first));
                put(strings[24], new PDFNumber(last));
                PDFArray widths = new PDFArray(last-first+1);
                for (int i=first;i<=last;i++)
                    widths.add(new PDFNumber(getCharWidth(w[i])));
                put(strings[25],widths);
            }
            super.prerender(ctx);
            // Clearing the flag makes later prerender calls do nothing until enablePrerender is
            // called again.
            disablePrerender();
        }
    }
    
    /**
     * Writes a text array of parenthesised encoded runs separated by integer adjustments, then the
     * operator bytes. A new run starts whenever getPairAdjustment is non-zero, and the adjustment
     * is written negated, so kerning of -30 with no spacing writes 30 between runs. len must be at
     * least 1, because the first char is read without a check.
     */
    final void writeTextArray(char[] ca, int from, int len, float charspace, float wordspace, OutputStream out) throws IOException {
        FilterOutputStream fout = PDFString.escapingStream(out);
        FontEncoding encoder = getEncoding();
        StringBuffer codebuf = new StringBuffer(len);
        final int end = from + len;
        // Word spacing is applied through the array only for CID encodings; for any other encoding
        // it is zeroed here.
        if (!(encoder instanceof CIDFont))
            wordspace = 0f;
        int lastchar = 0;

        // The first char is taken before the loop because nothing precedes it, so it needs no
        // adjustment.
        int ch = ca[from++];
        if (ch >= 0xd800 && ch <= 0xdbff) {
            ch = combineSurrogates(ch, ca[from++]);
        }
        ch = normalizeChar(ch);
        if (!isIgnorable(ch)) {
            // Code points above 65535 are stored as their surrogate pair, high half first.
            if (ch > 65535) {
                ch = toUtf16Packed(ch);
                codebuf.append((char) ((ch >> 16) & 0xffff));
                codebuf.append( (char) (ch & 0xffff));
            } else {
                codebuf.append((char)ch);
            }
        }
        lastchar = ch;

        out.write(91);                // 91 is ASCII for [
        for (int i=from;i<end;i++) {
            ch = ca[i];
            if (ch >= 0xd800 && ch <= 0xdbff) {
                ch = combineSurrogates(ch, ca[++i]);
            }
            ch = normalizeChar(ch);
            if (!isIgnorable(ch)) {
                // Chars the font lacks are neither encoded nor made lastchar, so kerning continues
                // from the last char actually written.
                if (isDefined(ch)) {
                    float adj = getPairAdjustment(lastchar,ch,wordspace,charspace);
                    if (adj != 0f) {
                        out.write(40);               // ASCII for (
                        encoder.encode(codebuf, fout);
                        out.write(41);               // ASCII for )
                        // The pending run is flushed before the adjustment, so the adjustment
                        // falls between the previous char and this one.
                        PDFNumber.write((int) (-adj), out);
                        codebuf.setLength(0);
                    }
                    if (ch > 65535) {
                        ch = toUtf16Packed(ch);
                        codebuf.append((char) ((ch >> 16) & 0xffff));
                        codebuf.append( (char) (ch & 0xffff));
                    } else {
                        codebuf.append((char)ch);
                    }
                    lastchar = ch;
                } else {
                    // A char this font can't display is dropped from the text with a warning
                    PDF.logWarning(strings[18], strings[20]+((char)ch)+strings[19]+Integer.toHexString(ch)+"");
                }
            } else {
                if (ch == 0x200c)
                    lastchar = ch;
            }
        }
        out.write(40);// (
        encoder.encode(codebuf, fout);
        out.write(41);// )
        // Each pair adjustment already includes charspace, so writing it once more after the last
        // run gives the final char the same spacing as the others.
        if (charspace != 0f)
            PDFNumber.write((int) -charspace, out);
        out.write(operatorBytes);
    }

    public final boolean isHorizontal() {
        return true;
    }

    public abstract boolean isMonospace();

    abstract PDFFont getDelegate();

    public String getBaseName() {
        // The name is cached only once a non-null value is found, so a font without the entry
        // looks it up again on each call.
        if (baseName == null) {
            PDFName n = getName(strings[21]);
            if (n != null) {
                baseName = n.getValue();
            }
        }
        return baseName;
    }

    /**
     * Maps the hyphen variants to ASCII hyphen-minus and no-break space to space, so they measure
     * and encode as those chars.
     */
    static final int normalizeChar(int ch) {
        switch (ch) {
            case 0x2010: // Hyphen
            case 0x2011: // Non-breaking hyphen
                return 0x2d;
            case 0xa0: // Non-breaking space
                return 0x20;
            default:
                return ch;
        }
    }
    /**
     * Soft hyphen, byte-order mark and 0x200b..0x200f take no width and are never encoded.
     */
    static final boolean isIgnorable(int ch) {
        return (ch==0xad || ch==0xfeff || ch>=0x200b && ch<=0x200f);
        // 0xad is soft-hyphen; rest are other ignorables - ZWSP and directional marks.
    }

    /**
     * Return the Unicode general category of a code point, as {@link Character#getType(int)} does.
     */
    static final int getCharType(int ch) {
        return Character.getType(ch);
    }

    /**
     * Return true for the general categories whose characters take no room of their own:
     * non-spacing and enclosing marks, and format characters.
     */
    static final boolean isZeroWidthType(int type) {
        return type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK || type == Character.FORMAT;
    }

    /**
     * Kerning plus char spacing, plus word spacing when the right char is a space: kerning -20, cs
     * 10 and ws 50 before a space give 40.
     */
    final float getPairAdjustment(int left, int right, float ws, float cs) {
        return getKerning(left, right) + cs + ((right==0x20) ? ws : 0f);
    }

    public final int getKerning(char left, char right) {
        return getKerning((int)left, (int)right);
    }
    public abstract int getKerning(int left, int right);

    /**
     * Subclasses can return false, in which case reportFeatures records embedding restrictions.
     */
    boolean allowsEmbedding() {
        return true;
    }

    String getBaseFontName() { return getBaseName(); }

    /**
     * Apply the ligature rules for any Latin, Hebrew, Armenian or Arabic text in the array, returning the
     * new length. Line and paragraph separators are replaced with newlines, and Latin ligatures are
     * skipped for monospaced fonts.
     * @return the new length
     */
    public int ligaturize(char[] ca, int off, int len, Locale locale) {
        // The scan decides which script passes to run, so text with no chars in a range skips that
        // pass; each pass receives the length returned by the one before, since a pass can change
        // it.
        boolean latin=false, arabic=false, hebrew=false, armenian=false;
        for (int i=off;i<off+len;i++) {
            char ch = ca[i];
            if (ch != 0x2028 && ch != 0x2029) {
                if (ch < 128)
                    latin = true;
                else if (ch >= 0x0530 && ch < 0x0590)
                    armenian = true;
                else if (ch >= 0x0590 && ch < 0x0600)
                    hebrew = true;
                else if (ch >= 0x0600 && ch < 0x0700)
                    arabic = true;
            } else {
                ca[i]='\n';
            }
        }
        if (!isMonospace() && latin)
            len = LatinLigaturizer.ligaturize(ca, off, len, this, locale);
        if (hebrew)
            len = HebrewLigaturizer.ligaturize(ca, off, len, this, locale);
        if (armenian)
            len = ArmenianLigaturizer.ligaturize(ca, off, len, this, locale);
        if (arabic)
            len = ArabicLigaturizer.ligaturize(ca, off, len, this, locale);
        return len; // Note that this is NOT necessarily the same as the length passed in
    }

    /**
     * Convert double quotes in the input string into opening and closing quotes for the given locale. This will also
     * replace apostrophes. This version is done in place.
     * @return true iff any changes were made to this array
     */
    public boolean requote(char[] ca, int off, int len, Locale locale) {
        // ASCII quotes are the defaults and stay in place for any language outside the four groups
        // below.
        char qo = '"';
        char qc = '"';
        char aa = '\'', ca2 = '\'';
        boolean changed = false;
        // The language is interned so it can be compared by identity with the interned table
        // strings.
        String lang = locale.getLanguage().intern();
        if (lang==strings[10] || lang==strings[3] || lang==strings[9] || lang==strings[13] || lang==strings[2] || lang==strings[7] || lang==strings[15])
        {
            qo = 0x201c; qc = 0x201d; aa = 0x2018; ca2 = 0x2019;
        }
        else if (lang==strings[16] || lang==strings[12] || lang==strings[5])
        {
            qo = 0x201e; qc = 0x201c; aa = 0x201a; ca2 = 0x2018;
        }
        else if (lang==strings[14] || lang==strings[4] || lang==strings[6] || lang==strings[11])
        {
            qo = 0x201d; qc = 0x201d; aa = 0x201a; ca2 = 0x2019;
        }
        else if (lang==strings[17] || lang==strings[8])
        {
            qo = 0x201e; qc = 0x201d; aa = 0x201a; ca2 = 0x2019;
        }

        // Fall back to ASCII quotes if the font lacks the curly ones.
        if (!isDefined((char)qo) || !isDefined((char) qc)) {
            qo = qc = '"';
        }
        if (!isDefined((char)aa) || !isDefined((char) ca2)) {
            aa = ca2='\'';
        }

        // A quote opens after whitespace or opening punctuation, with the start of the range
        // counting as a space, and closes before whitespace, with the end counting as a space, or
        // before closing or other punctuation that is not itself a quote; otherwise it is left
        // unchanged. In say "hi" the first quote follows a space and opens, and the second
        // precedes the end and closes.
        for (int i=0;i<len;i++) {
            if (ca[off+i] == '"') {
                char before = (i==0)     ? ' ' : ca[off+i-1];
                if (Character.isWhitespace(before) || Character.getType(before) == Character.START_PUNCTUATION) 
                { ca[off+i] = qo; changed = true; } 
                else {
                    char after =  (i==len-1) ? ' ' : ca[off+i+1];
                    if (Character.isWhitespace(after)) 
                    { ca[off+i] = qc; changed = true; } 
                    else {
                        int type = Character.getType(after);
                        if ((type == Character.END_PUNCTUATION || type==Character.OTHER_PUNCTUATION) 
                        && after != qc && after != qo && after != '"') 
                        { ca[off+i] = qc; changed = true; } // No chain quotes
                    }
                }
            } else if (ca[off+i] == '\'') {
                if (i>0 && i<len-1 && Character.isLetter(ca[off+i-1]) && Character.isLetter(ca[off+i+1])) {
                    ca[off+i] = '\u2019'; changed = true; // Special case - closing curly apostrophe, because it's in the middle of a word
                } else {
                    // Apostrophes not inside a word follow the same opening and closing rules as
                    // double quotes, using the single-quote pair.
                    char before = (i==0)     ? ' ' : ca[off+i-1];
                    if (Character.isWhitespace(before) || Character.getType(before) == Character.START_PUNCTUATION) 
                    { ca[off+i] = aa; changed = true; } 
                    else {
                        char after =  (i==len-1) ? ' ' : ca[off+i+1];
                        if (Character.isWhitespace(after)) 
                        { ca[off+i] = ca2; changed = true; } 
                        else {
                            int type = Character.getType(after);
                            if ((type == Character.END_PUNCTUATION || type==Character.OTHER_PUNCTUATION) 
                            && after != ca2 && after != aa && after != '\'') 
                            { ca[off+i] = ca2; changed = true; } // No chain quotes
                        }
                    }
                }
            }
        }
        return changed;
    }
    /**
     * Convert double quotes in the input string into opening and closing quotes for the given locale. This will also
     * replace apostrophes. This version is not done in place.
     */
    public String requote(String text, Locale locale) {
        // A new String is built only when requote reports a change; otherwise the input object is
        // returned.
        char[] ca = text.toCharArray();
        if (requote(ca, 0, ca.length, locale))
            text = new String(ca,0,ca.length);
        return text;
    }

    /**
     * Apply the ligature rules to a String, as {@link #ligaturize(char[],int,int,Locale)} does for an array.
     */
    public String ligaturize(String text, Locale locale) {
        char[] ca = text.toCharArray();
        // The result is cut to the length ligaturize returns, which can differ from the input
        // length.
        return new String(ca,0, ligaturize(ca, 0, ca.length, locale));
    }

    

    // Values >= 65536 are stored as their UTF-16 surrogate pair packed into one int.
    // The following methods convert between that form and the code point.

    static final int toUtf16Packed(int ch) {
        // Shifts and masks the code point into two 10-bit halves, then one subtraction adds both
        // surrogate bases: 0x1F600 becomes 0xD83DDE00, a negative int, with high surrogate 0xD83D
        // in the top 16 bits and low 0xDE00 below.
        return (ch < 0 || ch >= 65536) ? (((ch << 6) & 0x3ff0000) | (ch & 0x3ff)) - 0x283f2400 : ch;
    }
    static final int combineSurrogates(int major, int minor) {
        // Undoes the high-surrogate base and joins the two 10-bit halves: 0xD83D and 0xDE00 give
        // (0x7D << 10) | 0x200 = 0x1F600.
        return ((major - 0xd7c0) << 10) | (minor & 0x3ff);
    }
    static final int unpackCodePoint(long encoded) {
        // Values of 65536 or more are split into their top and bottom 16 bits and recombined;
        // smaller values are already code points.
        return (encoded>=65536L) 
                ? combineSurrogates( (int)((encoded>>16)&0xffff), (int)(encoded&0xffff))
                : (int)encoded;
    }
    
    /**
     * Records one feature for the font's subtype, plus one for the first descendant of a composite
     * font, choosing embedded or unembedded variants by which keys the descriptor holds, then adds
     * the embedding-restriction and UTF-16 features where they apply. A subtype matching none of
     * the branches adds no subtype feature.
     */
    void reportFeatures(OutputProfile p) {
        PDFName subtype = getName(strings[30]);
        PDFDictionary descr = getDictionary(strings[38]);
        if (subtype.equals(strings[34])) {
            // For this subtype a missing descriptor maps to FontStandard14; otherwise the first
            // matching descriptor key picks the feature, in the order tested.
            if (descr == null) {
                p.addFeature(OutputProfile.Feature.FontStandard14);
            } else if (!descr.containsKey(strings[23])) {
                p.addFeature(OutputProfile.Feature.FontType1Incomplete);
            } else if (descr.containsKey(strings[37])) {
                p.addFeature(OutputProfile.Feature.FontType1Embedded);
            } else if (descr.containsKey(strings[31])) {
                p.addFeature(OutputProfile.Feature.FontCompactEmbedded);
            } else {
                p.addFeature(OutputProfile.Feature.FontType1Unembedded);
            }
        } else if (subtype.equals(strings[32])) {
            if (descr != null && descr.containsKey(strings[29])) {
                p.addFeature(OutputProfile.Feature.FontTrueTypeEmbedded);
            } else {
                p.addFeature(OutputProfile.Feature.FontTrueTypeUnembedded);
            }
        } else if (subtype.equals(strings[28])) {
            p.addFeature(OutputProfile.Feature.FontMultipleMaster);
        } else if (subtype.equals(strings[33])) {
            p.addFeature(OutputProfile.Feature.FontType3);
        } else if (subtype.equals(strings[36])) {
            p.addFeature(OutputProfile.Feature.FontType0);
            // Only the first descendant entry is examined.
            PDFDictionary desc = getArray(strings[26]).get(0);
            subtype = desc.getName(strings[30]);
            if (subtype.equals(strings[27])) {
                descr = desc.getDictionary(strings[38]);
                if (descr.containsKey(strings[37])) {
                    p.addFeature(OutputProfile.Feature.CIDFontType1Embedded);
                } else if (descr.containsKey(strings[31])) {
                    p.addFeature(OutputProfile.Feature.CIDFontCompactEmbedded);
                } else {
                    p.addFeature(OutputProfile.Feature.CIDFontType1Unembedded);
                }
            } else if (subtype.equals(strings[35])) {
                if (desc.getDictionary(strings[38]).containsKey(strings[29])) {
                    p.addFeature(OutputProfile.Feature.CIDFontTrueTypeEmbedded);
                } else {
                    p.addFeature(OutputProfile.Feature.CIDFontTrueTypeUnembedded);
                }
            }
        }

        if (!allowsEmbedding())
            p.addFeature(OutputProfile.Feature.FontEmbeddingRestrictions);

        // getEncoding is called again for the cast, so both calls see the same stored entry.
        if (getEncoding() instanceof BuiltInFont && ((BuiltInFont)getEncoding()).usesUtf16()) {
            p.addFeature(OutputProfile.Feature.UTF16Encoding);
        }
    }

    protected final boolean isPrerenderRequired() {
        return prerenderActive;
    }

    final void enablePrerender() {
        prerenderActive = true;
    }

    final void disablePrerender() {
        prerenderActive = false;
    }

    /**
     * A single-character input has that character XORed with a fixed value; longer inputs are
     * returned as their plain char array.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x6f;
        }
        return cs;
    }

    /**
     * XORs each char in place with one of five keys chosen by its index modulo 5, then interns the
     * result so requote can compare language codes by identity.
     */
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 111;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
