/*
 * Builds a PDF font object from a Type 1 font's metrics file and, optionally, its font program.
 * The constructor creates a font descriptor dictionary and passes it to parseMetrics. That method
 * reads the metrics line by line, fills the descriptor and the per-character advance, top, bottom
 * and kerning tables, and sets the encoding; it then closes the tables. Only after that can the
 * get methods below read them, and characters without an entry report 0. When a font stream is
 * given, readFontFile turns it into an embedded PDF stream that records the lengths of its clear,
 * encrypted and trailing parts.
 */
package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.galteza.util.ClosableBinaryHeap;
import org.galteza.util.IdentityMap;
import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * <p>A PDFFont implementation based on an Adobe Type 1 Font.</p>
 *
 * <p>The AGL (Adobe Glyph Mapping) provided in this class can be used to provide
 * the Unicode mapping.</p>
 */
public final class Type1Font extends PDFFont {

    /**
     * kerning is keyed by two characters packed into one number as (c1 << 16) + c2, while rights,
     * tops and bottoms are keyed by a single character; all are filled during parsing and closed
     * at its end.
     */
    private LongMap kerning, rights, tops, bottoms;
    /**
     * Integer metric values in thousandths of the em, as written in the metrics file; each stays 0
     * until parseMetrics meets its line.
     */
    private int ascent, descent, capHeight, xHeight;
    /**
     * Defaults used when the metrics file lacks these lines; parsed values are stored as fractions
     * of the em after dividing by 1000.
     */
    private float lineThickness = 0.05f, underlinePosition = -0.1f;
    /**
     * monospace is computed from the advances in the character metrics; symbolic is set when the
     * matching header line contains a given marker.
     */
    private boolean monospace, symbolic;

	/**
	 * The Adobe Glyph Mapping, a <tt>Map</tt> which can be used to map characters in a font into Unicode character names.
	 * @see org.galteza.pdf2.CompactFontData
	 */
	public static final Map AGL = CompactFontData.AGL_NAMES;

    /**
     * Create a Type1Font object. You must provide an <tt>InputStream</tt> containing
     * a Type 1 font metrics file (end in ".afm" usually), and an <tt>InputStream</tt> with
     * the definition of the font (usually ends in ".pfb" or ".pfa"). This constructor
     * uses the {@link #AGL} encoding - see <a href="#Type1Font(java.io.InputStream, java.io.InputStream, java.util.Map)">here</a>
     * for a version where the encoding can be supplied.
     * If you do not supply the InputStream of the Type 1 definition, then the font will be specified
     * in the PDF file, but not embedded.
     * @param metricstream an <tt>InputStream</tt> containing the data from the .afm file. This parameter cannot be <tt>null</tt>.
     * @param fontstream an <tt>InputStream</tt> containing the data from the .pfb or .pfa file. This parameter may be <tt>null</tt>.
     * @throws IOException if the data in the font or metrics file appears corrupt
     */
    public Type1Font(InputStream metricstream, InputStream fontstream) throws IOException {
        // A null encoding makes the three-argument constructor fall back to AGL.
        this(metricstream, fontstream, null);
    }

    /**
     * Create a Type1Font object, specifying the encoding the font should use. If the encoding is
     * <tt>null</tt> (the default) then the {@link #AGL} mapping of Unicode characters to
     * glyph names is used.
     * @param metricstream an <tt>InputStream</tt> containing the data from the .afm file. This parameter cannot be <tt>null</tt>.
     * @param fontstream an <tt>InputStream</tt> containing the data from the .pfb or .pfa file. This parameter may be <tt>null</tt>.
     * @param enc a <tt>Map</tt> of Unicode characters to Glyph names
     * @throws IOException if the data in the font or metrics file appears corrupt
     */
    public Type1Font(InputStream metricstream, InputStream fontstream, Map enc) throws IOException {
        if (enc == null)
            enc = AGL;

        // The tables must exist before parseMetrics writes into them; parseMetrics later closes
        // them and swaps kerning for a closed clone.
        kerning = new ClosableBinaryHeap();
        rights = new SparseArray();
        tops = new SparseArray();
        bottoms = new SparseArray();

        // The descriptor is made indirect so it is written as its own object and referenced from
        // this font's dictionary.
        PDFDictionary descriptor = new PDFDictionary(strings[47]);
        descriptor.setIndirect();
        // Parsing must come first, because the next lines copy the name entry that parsing stored
        // in the descriptor, and parsing also sets the encoding.
        parseMetrics(metricstream, descriptor, enc);

        put(strings[50], new PDFName(strings[51]));
        put(strings[49], descriptor.get(strings[40]));
        put(strings[47], descriptor);
        // The font program is read last; readFontFile closes the stream, so the caller must not
        // reuse it.
        if (fontstream != null)
            descriptor.put(strings[48], readFontFile(fontstream));
    }

    /**
     * Top and bottom come from the character bounding boxes in the metrics; characters without
     * metrics give 0.
     */
    protected int getTop(int c) {
        Integer top = (Integer)tops.get(c);
        return top == null ? 0 : top.intValue();
    }

    protected int getBottom(int c) {
        Integer bottom = (Integer)bottoms.get(c);
        return bottom == null ? 0 : bottom.intValue();
    }

    /**
     * Left side bearing is not taken from the metrics, so it is 0 for every character.
     */
    protected int getLeft(int c) {
        return 0;
    }

    /**
     * Advance width in thousandths of the em, taken from the character metrics and possibly zeroed
     * at the end of parsing.
     */
    protected int getRight(int c) {
        Integer right = (Integer)rights.get(c);
        return right == null ? 0 : right.intValue();
    }

    /**
     * The key is packed the same way parseMetrics stores pairs: for 'A' (0x41) and 'V' (0x56) it
     * is 0x00410056. Pairs that were not listed return 0.
     */
    public int getKerning(int c1, int c2) {
        Integer k = (Integer)kerning.get((c1 << 16) + c2);
        return k == null ? 0 : k.intValue();
    }

    /**
     * Fixed proportions of the font size, not read from the metrics file.
     */
    public float getDefaultLeading() { return 1.2f; }

    public float getSubscriptPosition() { return -0.2f; }
    public float getSuperscriptPosition() { return 0.6f; }
    public float getSubscriptSize() { return 0.6f; }

    public float getStrikeoutThickness() { return lineThickness; }
    public float getStrikeoutPosition() { return 0.25f; }

    public float getUnderlineThickness() { return lineThickness; }
    public float getUnderlinePosition() { return underlinePosition; }

    /**
     * Converts thousandths of the em to a fraction: an ascent of 718 gives 0.718.
     */
    public float getAscender() { return ascent / 1000f; }
    public float getDescender() { return descent / 1000f; }

    /**
     * True only when consecutive character metric lines all had the same advance.
     */
    public boolean isMonospace() { return monospace; }

    // Read the font file, check its segment structure, convert hex data to binary, and
    // record the lengths of the clear, encrypted and trailing parts
    private PDFStream readFontFile(InputStream in) throws IOException, IllegalArgumentException {
        // Collects the font program as the bytes that will become the PDF stream's data.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b0 = in.read();
        // A first byte of 0x80 selects the segmented layout, where each segment is 0x80, a type
        // byte, a 4-byte length and data; a type byte of 3 ends the loop.
        if (b0 == 0x80) {
            int b1 = in.read();
            while (b1 != 3) {
                if (b0 != 0x80 || (b1 != 1 && b1 != 2))
                    throw new IllegalArgumentException(strings[4] + b0 + strings[0] + b1 + "");
                int l = 0;
                // The length is little-endian: bytes 0x10, 0x02, 0x00, 0x00 give 0x0210, that is
                // 528.
                for (int k = 0; k < 4; k++) {
                    int c = in.read();
                    if (c < 0)
                        throw new EOFException();
                    l |= c << (8 * k);
                }
                // A fourth byte of 0x80 or above sets the sign bit, so the length turns negative
                // and is rejected.
                if (l < 0)
                    throw new IOException();
                if (b1 == 1 || b1 == 2) {
                    for (int i = 0; i < l; i++) {
                        int c = in.read();
                        if (c < 0)
                            throw new EOFException();
                        out.write(c);
                    }
                }
                // Reads the next segment header; at end of stream read returns -1, and on the next
                // pass the 0x80 check throws.
                b0 = in.read();
                b1 = in.read();
            }
        } else {
            // Assume it's a .pfa
            out.write(b0);
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            String s;
            boolean binary = false;
            while ((s = r.readLine()) != null) {
                // A non-empty line made only of '0' characters ends the hex section, so later
                // lines are copied as text again.
                boolean empty = s.length() > 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) != '0')
                        empty = false;
                }
                if (empty)
                    binary = false;
                // In the hex section each pair of hex digits becomes one byte, so "A3F0" gives
                // 0xA3 and 0xF0.
                if (binary) {
                    for (int i = 0; i < s.length(); i += 2) {
                        out.write((byte)Integer.parseInt(s.substring(i, i+2), 16));
                    }
                } else {
                    // Text lines are copied with a newline, because readLine drops the line
                    // terminator.
                    out.write(toBytes(s));
                    out.write('\n');
                }
                // A line ending in the five-character marker switches the following lines to hex
                // decoding.
                if (s.length() > 5 && s.substring(s.length() - 5).equals(strings[6]))
                    binary = true;
            }
        }
        // Both streams are closed here, including the caller's input.
        out.close();
        in.close();
        byte[] data = out.toByteArray();
        PDFStream stream = new PDFStream();
        stream.setData(data);

        // Find the first occurrence of the marker preceded by whitespace or a control character
        int i;
        // Finds the first marker preceded by a byte below 33, that is a space or a control
        // character, so an occurrence inside another word does not match.
        for (i = 0; i < data.length; i++) {
            if (bytesToString(data, i, 5).equals(strings[6]) && data[i - 1] < 33)
                break;
        }
        // Skips the five marker bytes and one separator, so i is where the encrypted part begins.
        i += 6;
        // Look for a run of 512 zeros or whitespace that starts the trailer
        int p = i;
        // The trailer starts at the first offset with 512 consecutive bytes that are '0' or
        // whitespace. With p = 1000, s = 5000 and 5600 bytes in all, the three lengths are 1000,
        // 4000 and 600.
        for (int s = p; s < data.length - 512; s++) {
            int m = s;
            while (m < data.length && (data[m] == '0' || Character.isWhitespace((char)data[m])) && m - s < 512) {
                m++;
            }
            if (m - s >= 512) {
                stream.getDictionary().put(strings[1], new PDFNumber(p));
                stream.getDictionary().put(strings[5], new PDFNumber(s - p));
                stream.getDictionary().put(strings[3], new PDFNumber(data.length - s));
                return stream;
            }
        }
        // No such run was found, so the stream cannot be split into its three parts.
        throw new IOException(strings[2]);
    }

    // Parse relevant metric information from AFM file, and place in
    // the font Descriptor
    private void parseMetrics(InputStream afm, PDFDictionary descriptor, Map agl) throws IOException {
        // Reads the metrics with the platform default charset.
        BufferedReader r = new BufferedReader(new InputStreamReader(afm));
        String s;
        // Maps each glyph name to the characters that use it; the shared AGL uses a prebuilt table
        // instead of a fresh inversion.
        Map inverted = invertEncoding(agl);

        // Default values for three descriptor entries, so the required-entry check below passes
        // even when the file has no matching lines; parsed lines overwrite them.
        descriptor.put(strings[35], new PDFNumber(96));
        descriptor.put(strings[26], new PDFNumber(80));
        descriptor.put(strings[9], new PDFNumber(0));

        // Each line is tested against every keyword in turn, so the checks run independently and
        // their order does not matter.
        while ((s = r.readLine()) != null) {
            if (s.startsWith(strings[44])) {
                descriptor.put(strings[40], new PDFName(s.substring(strings[44].length())));
            }
            if (s.startsWith(strings[27])) {
                descriptor.put(strings[9], new PDFNumber(Float.parseFloat(s.substring(strings[27].length()))));
            }
            if (s.startsWith(strings[36])) {
                symbolic = s.indexOf(strings[11]) >= 0;
            }
            if (s.startsWith(strings[37])) {
                // The value is parsed as a float and truncated, so "718.5" is stored as 718.
                capHeight = (int)Float.parseFloat(s.substring(strings[37].length()));
                descriptor.put(strings[19], new PDFNumber(capHeight));
            }
            if (s.startsWith(strings[18])) {
                xHeight = (int)Float.parseFloat(s.substring(strings[18].length()));
                descriptor.put(strings[42], new PDFNumber(xHeight));
            }
            if (s.startsWith(strings[38])) {
                ascent = (int)Float.parseFloat(s.substring(strings[38].length()));
                descriptor.put(strings[41], new PDFNumber(ascent));
            }
            if (s.startsWith(strings[28])) {
                descent = (int)Float.parseFloat(s.substring(strings[28].length()));
                descriptor.put(strings[12], new PDFNumber(descent));
            }
            if (s.startsWith(strings[16])) {
                descriptor.put(strings[26], new PDFNumber(Float.parseFloat(s.substring(strings[16].length()))));
            }
            if (s.startsWith(strings[46])) {
                // Line values are stored as fractions of the em: 50 becomes 0.05.
                lineThickness = Float.parseFloat(s.substring(strings[46].length())) / 1000;
            }
            if (s.startsWith(strings[22])) {
                underlinePosition = Float.parseFloat(s.substring(strings[22].length())) / 1000;
            }
            if (s.startsWith(strings[20])) {
                // The bounding box takes the four numbers that follow the keyword, split on
                // spaces.
                String[] segs = split(s, " ");
                float x1 = Float.parseFloat(segs[1]);
                float y1 = Float.parseFloat(segs[2]);
                float x2 = Float.parseFloat(segs[3]);
                float y2 = Float.parseFloat(segs[4]);
                descriptor.put(strings[14], new PDFArray(x1, y1, x2, y2));
            }
            // The character metrics section runs until its end keyword or the end of file, and the
            // encoding is built from it.
            if (s.startsWith(strings[30])) {
                // Glyph names indexed by character code; only codes 1 to 255 are stored.
                String[] glyphs = new String[256];
                // The sentinel marks that no advance has been seen yet, so the first line cannot
                // clear monospace.
                int lastAdvance = -999;
                monospace = true;
                s = r.readLine();
                while (s != null && !s.startsWith(strings[39])) {
                    int c = 0, advance = 0, top = 0, bottom = 0;
                    String name = null;
                    String[] segs = split(s, "");
                    for (int i = 0; i < segs.length; i++) {
                        String[] parts = split(segs[i], " ");
                        // The code field under this key is parsed as hexadecimal.
                        if (parts[0].equals(strings[13])) {
                            c = Integer.parseInt(parts[1], 16);
                        }
                        if (parts[0].equals("")) {
                            c = Integer.parseInt(parts[1]);
                        }
                        // Either of two keys supplies the advance, which is truncated to an int.
                        if (parts[0].equals(strings[8]) || parts[0].equals(strings[43])) {
                            advance = (int)Float.parseFloat(parts[1]);
                        }
                        if (parts[0].equals("")) {
                            name = parts[1];
                        }
                        if (parts[0].equals("")) {
                            bottom = Integer.parseInt(parts[2]);
                            top = Integer.parseInt(parts[4]);
                        }
                    }
                    // Every named glyph except the one named by strings[21] gets metrics.
                    if (name != null && !name.equals(strings[21])) {
                        if (c > 0 && c < 256)
                            glyphs[c] = name;
                        // A glyph name may map to several characters, and each of them receives
                        // the same metrics below.
                        char[] ch = (char[])inverted.get(name);
                        if (ch == null) {
                            // A name of seven characters with the given three-character prefix
                            // carries its character in its last four hex digits, so "00E9" after
                            // the prefix gives U+00E9.
                            if (name.startsWith(strings[33]) && name.length() == 7) {
                                ch = new char[] { (char)Integer.parseInt(name.substring(3), 16) };
                                // The shared AGL map is copied before it is changed, so the static
                                // table stays untouched; the shared inverted table is not updated
                                // either.
                                if (agl == AGL) {
                                    agl = new HashMap(agl);
                                }
                                agl.put(new Character(ch[0]), name);
                                if (inverted != CompactFontData.AGL_CHARS) {
                                    inverted.put(name, ch);
                                }
                            }
                        }
                        if (ch == null) {
                            // An unmapped glyph gets a private-use character at 0xEF00 plus its
                            // code: code 65 gives U+EF41, and a warning is logged.
                            ch = new char[] { (char)(0xef00 + c) };
                            PDF.logWarning(strings[24], strings[45] + name + strings[29] + Integer.toHexString(ch[0]));
                            if (agl == AGL) {
                                agl = new HashMap(agl);
                            }
                            agl.put(new Character(ch[0]), name);
                            if (inverted != CompactFontData.AGL_CHARS) {
                                inverted.put(name, ch);
                            }
                        }
                        for (int i = 0; i < ch.length; i++) {
                            rights.put(ch[i], new Integer(advance));
                            tops.put(ch[i], new Integer(top));
                            bottoms.put(ch[i], new Integer(bottom));
                        }
                    }
                    // Any change between consecutive lines clears monospace, including lines
                    // without a name.
                    if (lastAdvance != -999 && advance != lastAdvance) {
                        monospace = false;
                    }
                    lastAdvance = advance;
                    s = r.readLine();
                }
                // Kerning lookups use this encoding, so kerning pairs only resolve when the
                // character metrics come before them.
                setEncoding(new CompactFontData(agl, glyphs, true));
            }

            // The kerning section runs until its end keyword or the end of file.
            if (s.startsWith(strings[25])) {
                s = r.readLine();
                while (s != null && !s.startsWith(strings[32])) {
                    String[] parts = split(s, " ");
                    if (parts.length > 0 && parts[0].equals(strings[34])) {
                        // Glyph names are turned into characters through the encoding; a result of
                        // 0 means the name is unknown, and the pair is dropped.
                        char c1 = ((CompactFontData)getEncoding()).getChar(parts[1]);
                        char c2 = ((CompactFontData)getEncoding()).getChar(parts[2]);
                        if (c1 != 0 && c2 != 0) {
                            // Stored under the same packed key that getKerning builds.
                            kerning.put((c1 << 16) + c2, new Integer(Integer.parseInt(parts[3])));
                        }
                    }
                    s = r.readLine();
                }
            }
        }

        // Without a cap height line, the top of 'A' is used, which is 0 if the font has no 'A'.
        if (!descriptor.containsKey(strings[19])) {
            descriptor.put(strings[19], new PDFNumber(getTop('A')));
        }

        // Collects the keyword of every required entry that is missing, so a single IOException
        // names them all.
        String missing = "";
        if (!descriptor.containsKey(strings[41])) {
            missing += strings[10];
        }
        if (!descriptor.containsKey(strings[19])) {
            missing += strings[37];
        }
        if (!descriptor.containsKey(strings[35])) {
            missing += strings[23];
        }
        if (!descriptor.containsKey(strings[14])) {
            missing += strings[20];
        }
        if (!descriptor.containsKey(strings[40])) {
            missing += strings[44];
        }
        if (!descriptor.containsKey(strings[9])) {
            missing += strings[27];
        }
        if (!descriptor.containsKey(strings[26])) {
            missing += strings[31];
        }
        if (missing.length() > 0)
            throw new IOException(strings[15] + missing + strings[17]);
        // Characters listed in strings[7] that are in the font get an advance of zero
        for (int i = 0; i < strings[7].length(); i++) {
            // Only characters that already have an advance are zeroed; no new entries are added.
            if (rights.get(strings[7].charAt(i)) != null) {
                rights.put(strings[7].charAt(i), new Integer(0));
            }
        }
        // After this point the tables are closed and no more entries are added to them.
        kerning = ((ClosableBinaryHeap)kerning).getClosedClone();
        rights.close();
        tops.close();
        bottoms.close();
    }

    /**
     * StringTokenizer never yields empty tokens, so "a  b" split on a space gives ["a", "b"].
     */
    private static String[] split(String s, String sep) {
        Vector ret = new Vector();
        StringTokenizer tok = new StringTokenizer(s, sep);
        while (tok.hasMoreTokens()) {
            ret.add(tok.nextToken());
        }
        return (String[])ret.toArray(new String[0]);
    }

    /**
     * If the encoding is already an Encoding, this font is returned; otherwise a copy with the
     * default encoding is returned, and this object stays unchanged.
     */
    PDFFont getDelegate() {
        if (getEncoding() instanceof Encoding)
            return this;
        Type1Font del = (Type1Font)copy(new IdentityMap());
        del.setEncoding(Encoding.DEFAULT);
        return del;
    }

    /**
     * Turns a character-to-name map into name-to-characters. When two characters share a name, the
     * array grows by one, in the map's iteration order.
     */
    private Map invertEncoding(Map m) {
        if (m == AGL)
            return CompactFontData.AGL_CHARS;
        Map ret = new HashMap();
        Iterator it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            char c = ((Character)e.getKey()).charValue();
            String s = (String)e.getValue();
            if (ret.containsKey(s)) {
                char[] mm = (char[])ret.get(s);
                char[] tt = new char[mm.length + 1];
                System.arraycopy(mm, 0, tt, 0, mm.length);
                tt[mm.length] = c;
                ret.put(s, tt);
            } else {
                ret.put(s, new char[] { c });
            }
        }
        return ret;
    }

	/**
	 * Only a one-character string is changed: its single character is XORed with 10. An empty
	 * string gives an empty array.
	 */
	private static char[] encodeConstant(String s) {
		char[] data = s.toCharArray();
		if (data.length == 1) data[0] ^= 10;
		return data;
	}
	
	// Undo the XOR masking of a string constant
	private static String decodeConstant(char[] s) {
		// Each character is XORed with one of five keys, chosen by its position modulo 5, so
		// position 7 uses 0x1c. The result is interned, so equal constants share one instance.
		for (int i=0, l=s.length;i<l;i++)
			s[i] ^= (i % 5 == 0) ? 0x62 : (i % 5 == 1) ? 0x3a : (i % 5 == 2) ? 0x1c : (i % 5 == 3) ? 0x46 : 0x0a;
		return new String(s).intern();
	}

    /**
     * Constants used as dictionary keys, metric keywords and message parts, looked up by index
     * throughout the class; changing their order changes what every reference means.
     */
    private static String[] strings = { 
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
        decodeConstant(encodeConstant("")),
    };
}
