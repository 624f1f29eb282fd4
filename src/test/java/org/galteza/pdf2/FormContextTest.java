/*
 * Builds a one-page document from the object model in build(), writes it with the writer's passes
 * in the order write() calls them (assign numbers, mark reachable, mark writable, then writeTo),
 * and parses the bytes back. xref() turns the last cross-reference table or stream into object
 * numbers and offsets, and checkStreams() compares each /Length with the bytes actually between
 * stream and endstream. ctx and the dictionaries are fields that build() makes anew; the
 * incremental test calls build() itself so each mode starts fresh.
 */
package org.galteza.pdf2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;
import org.junit.Before;
import org.junit.Test;

/**
 * The writer's rules, on a small document built from the object model: numbering,
 * cross-reference offsets (table and stream), stream lengths and filters, copies,
 * and incremental updates.
 */
public class FormContextTest {

    /**
     * The page's only content; tests decode the written stream, filtered or not, and expect
     * exactly these bytes back.
     */
    private static final String CONTENT = "0 0 1 rg 10 10 100 100 re f\n";

    private FormContext ctx;
    private PDFDictionary trailer, catalog, pages, page, info, shared;
    private PDFStream content;
    private PDFColorSpace icc;

    @Before
    public void build() {
        // A fresh context per build, so numbering always starts again at 1.
        ctx = new FormContext();
        // Only these dictionaries are marked indirect; the tests expect them numbered in the order
        // the trailer reaches them: catalog 1, pages 2, page 3, then content 4, the ICC stream 5,
        // shared 6 and info 7.
        catalog = indirect(new PDFDictionary("Catalog"));
        pages = indirect(new PDFDictionary("Pages"));
        page = indirect(new PDFDictionary("Page"));
        // Reached both from the page (X) and the catalog (Y), yet it must get one number only, 6.
        shared = indirect(new PDFDictionary());
        info = indirect(new PDFDictionary());
        PDFArray kids = new PDFArray(1);
        kids.add(page);
        pages.put("Kids", kids);
        pages.put("Count", new PDFNumber(1));
        catalog.put("Pages", pages);
        page.put("Parent", pages);
        page.put("MediaBox", new PDFArray(0f, 0f, 200f, 200f));
        content = new PDFStream();
        content.writeString(CONTENT);
        page.put("Contents", content);
        PDFDictionary spaces = new PDFDictionary();
        // The color space object is an array whose element 1 is the profile stream; the written
        // resources read [/ICCBased 5 0 R].
        icc = PDFColorSpace.forColorSpace(new ICC_ColorSpace(ICC_Profile.getInstance(ColorSpace.CS_GRAY)));
        spaces.put("CS0", icc);
        PDFDictionary resources = new PDFDictionary();
        resources.put("ColorSpace", spaces);
        page.put("Resources", resources);
        page.put("X", shared);
        catalog.put("Y", shared);
        // Five bytes, the same length as "Other", which the copy test puts in its place so that
        // every offset stays the same.
        info.put("Title", new PDFString("Hello".getBytes(StandardCharsets.ISO_8859_1)));
        trailer = new PDFDictionary();
        // Root is put before Info, and the written trailer lists them in that order, with the
        // catalog numbered first and info last.
        trailer.put("Root", catalog);
        trailer.put("Info", info);
    }

    private static PDFDictionary indirect(PDFDictionary d) {
        d.setIndirect();
        return d;
    }

    /**
     * Both marking passes start at the trailer's children, not at the trailer, so the trailer
     * itself is written as the trailer or xref stream dictionary and never gets a number. table
     * and stream choose a cross-reference table, a stream, or both.
     */
    private static byte[] write(FormContext ctx, PDFDictionary trailer, OutputProfile profile, boolean table, boolean stream) throws IOException {
        ctx.assignNumbers();
        IdentitySet seen = new IdentitySet();
        for (Iterator i = trailer.getChildIterator(); i.hasNext();) {
            ctx.markReachable((PDFObject)i.next(), seen, 0);
        }
        // The same set is reused, so it is emptied and the writable pass starts with nothing
        // marked as seen.
        seen.clear();
        for (Iterator i = trailer.getChildIterator(); i.hasNext();) {
            ctx.markWritable((PDFObject)i.next(), seen, 0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ctx.writeTo(trailer, profile, new CountingOutputStream(bytes), null, table, stream);
        return bytes.toByteArray();
    }

    private byte[] write(OutputProfile profile, boolean table, boolean stream) throws IOException {
        return write(ctx, trailer, profile, table, stream);
    }

    private static OutputProfile profile() {
        // A fresh copy of Default each call, since the shared Default refuses any change.
        return new OutputProfile(OutputProfile.Default, null);
    }

    /**
     * Matches by identity, not equals; -1 means the object got no entry, as a direct dictionary
     * does.
     */
    private int number(PDFObject o) {
        for (Iterator i = ctx.entryIterator(); i.hasNext();) {
            FormContext.ObjectEntry e = (FormContext.ObjectEntry)i.next();
            if (e.getObject() == o) {
                return e.getObjectNumber();
            }
        }
        return -1;
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static int startxref(String s) {
        // lastIndexOf picks the newest section of an incrementally updated file; the offset starts
        // 9 characters on, past "startxref".
        int i = s.lastIndexOf("startxref");
        return Integer.parseInt(s.substring(i + 9, s.indexOf("%%EOF", i)).trim());
    }

    private static int intAfter(String s, String key) {
        // The key is quoted, so "/Length" or "[" are matched literally; a missing key fails the
        // test instead of returning a value.
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s*(\\d+)").matcher(s);
        assertTrue(key + " in " + s, m.find());
        return Integer.parseInt(m.group(1));
    }

    /*
     * The objects listed in the last cross-reference section (a table, or else a
     * stream with /W [1 4 2]), as object number to offset.
     */
    private static Map<Integer, Integer> xref(byte[] pdf) throws IOException {
        String s = text(pdf);
        int at = startxref(s);
        Map<Integer, Integer> offsets = new TreeMap<Integer, Integer>();
        // Lines with two fields are subsection headers "first count" that reset n; the rest are
        // "offset generation n|f" entries, e.g. "0 8" then "0000000000 65535 f" leaves object 0
        // out as free.
        if (s.startsWith("xref\n", at)) {
            String[] lines = s.substring(at + 5, s.indexOf("trailer\n", at)).split("\n");
            int n = 0;
            for (String line : lines) {
                String[] p = line.trim().split(" ");
                if (p.length == 2) {
                    n = Integer.parseInt(p[0]);
                } else {
                    // An entry is 20 bytes ending in \r\n; splitting on \n leaves the \r, hence 19
                    // characters.
                    assertEquals("an entry is 20 bytes", 19, line.length());
                    if (p[2].equals("n")) {
                        offsets.put(n, Integer.parseInt(p[0]));
                    }
                    n++;
                }
            }
        } else {
            // The xref stream's data starts after "stream\n"; with /W [1 4 2] each entry is 7
            // bytes: a type byte, a four-byte big-endian offset and a two-byte generation.
            int data = s.indexOf("stream\n", at) + 7;
            String dict = s.substring(at, data);
            assertTrue(dict, dict.contains("/Type /XRef") && dict.contains("/W [1 4 2]"));
            byte[] raw = Arrays.copyOfRange(pdf, data, data + intAfter(dict, "/Length"));
            byte[] entries = ImageRulesTest.read(new InflaterInputStream(new ByteArrayInputStream(raw)));
            // With no /Index the entries cover objects 0 to Size-1; /Index [3 1 7 3] would cover
            // object 3, then 7, 8 and 9.
            int[] index = { 0, intAfter(dict, "/Size") };
            Matcher m = Pattern.compile("/Index \\[([\\d ]+)\\]").matcher(dict);
            if (m.find()) {
                String[] p = m.group(1).split(" ");
                index = new int[p.length];
                for (int i = 0; i < p.length; i++) {
                    index[i] = Integer.parseInt(p[i]);
                }
            }
            int k = 0;
            for (int i = 0; i < index.length; i += 2) {
                for (int n = index[i]; n < index[i] + index[i + 1]; n++, k += 7) {
                    // Type 1 is an object in use at the given offset; each byte is masked with
                    // 0xFF so a byte of 0x80 or more does not sign-extend into the offset.
                    if (entries[k] == 1) {
                        offsets.put(n, ((entries[k + 1] & 0xFF) << 24) | ((entries[k + 2] & 0xFF) << 16) | ((entries[k + 3] & 0xFF) << 8) | (entries[k + 4] & 0xFF));
                    }
                }
            }
            // Every inflated byte must belong to an entry, so the number of entries times 7 equals
            // the data length.
            assertEquals(entries.length, k);
        }
        for (Map.Entry<Integer, Integer> e : offsets.entrySet()) {
            // Each offset must land exactly on that object's "N 0 obj" line.
            assertTrue("object " + e.getKey() + " at " + e.getValue(), s.startsWith(e.getKey() + " 0 obj\n", e.getValue()));
        }
        return offsets;
    }

    /*
     * Check that the /Length of every stream is the number of bytes between
     * "stream" and "endstream", and return the data of the first stream after from.
     */
    private static byte[] checkStreams(byte[] pdf, int from) {
        String s = text(pdf);
        byte[] first = null;
        // i points at ">>" before "stream\n", so the data begins 10 characters on; /Length is read
        // from its last appearance before i, inside that stream's dictionary.
        for (int i = s.indexOf(">>\nstream\n"); i >= 0; i = s.indexOf(">>\nstream\n", i + 1)) {
            int length = intAfter(s.substring(s.lastIndexOf("/Length", i)), "/Length");
            int data = i + 10;
            assertTrue("stream at " + data + " of length " + length, s.startsWith("\nendstream\nendobj", data + length));
            // Returns the first stream whose data begins after from, which lets a test fetch one
            // object's stream by passing that object's offset.
            if (first == null && data > from) {
                first = Arrays.copyOfRange(pdf, data, data + length);
            }
        }
        return first;
    }

    @Test
    public void numbersIndirectObjectsOnceInTheOrderReached() throws IOException {
        // Before assignNumbers no object has a number, so writing a reference is refused.
        try {
            ctx.writeReference(catalog, new ByteArrayOutputStream());
            fail("a reference to an object with no number");
        } catch (IllegalStateException e) {
            // expected
        }
        write(profile(), true, false);
        assertEquals(1, number(catalog));
        assertEquals(2, number(pages));
        assertEquals(3, number(page));
        assertEquals(4, number(content));
        // the ICC profile stream held by a color space object
        assertEquals(5, number((PDFObject)((PDFArray)icc.getObject()).get(1)));
        assertEquals(6, number(shared));
        assertEquals(7, number(info));
        // Resources is direct, written inline into the page, so it has no entry.
        assertEquals(-1, number(page.getDictionary("Resources")));

        // Added after the first write: the old objects keep their numbers and the new one takes
        // the next free number, 8.
        PDFDictionary added = indirect(new PDFDictionary("Annot"));
        PDFArray annots = new PDFArray(1);
        annots.add(added);
        page.put("Annots", annots);
        byte[] pdf = write(profile(), true, false);
        assertEquals(3, number(page));
        assertEquals(7, number(info));
        assertEquals(8, number(added));
        assertTrue(text(pdf).contains("/Annots [8 0 R]"));
        assertTrue(text(pdf).contains("/ColorSpace <</CS0 [/ICCBased 5 0 R]>>"));
    }

    @Test
    public void xrefTableOffsetsAndStreamLengths() throws IOException {
        byte[] pdf = write(profile(), true, false);
        String s = text(pdf);
        assertTrue(s.startsWith("%PDF-1.4\n%"));
        assertEquals(7, xref(pdf).size());
        // Subsection "0 8" covers objects 0 to 7; object 0 is the head of the free list with
        // generation 65535, and /Size is one more than the highest number.
        assertTrue(s.contains("xref\n0 8\n0000000000 65535 f\r\n"));
        assertTrue(s.contains("trailer\n<<\n/Root 1 0 R\n/Info 7 0 R\n/Size 8\n>>\nstartxref\n"));
        assertFalse(s.contains("/Prev"));

        // Compressed with Flate, and decoded again to the content written
        byte[] data = checkStreams(pdf, s.indexOf("4 0 obj"));
        assertTrue(s.substring(s.indexOf("4 0 obj"), s.indexOf("stream\n", s.indexOf("4 0 obj"))).contains("/Filter /FlateDecode"));
        PDFDictionary dict = new PDFDictionary();
        dict.put("Filter", new PDFName("FlateDecode"));
        assertEquals(CONTENT, text(ImageRulesTest.read(new FormXObject(dict, data).getInputStream())));

        // Not compressed when the profile denies it
        ctx = new FormContext();
        pdf = write(OutputProfile.NoCompression, true, false);
        assertEquals(CONTENT, text(checkStreams(pdf, text(pdf).indexOf("4 0 obj"))));
    }

    @Test
    public void xrefStreamAloneOrWithATable() throws IOException {
        // Without a table the xref stream is itself object 8, listed in its own entries at the
        // startxref offset, so /Size is 9.
        byte[] pdf = write(profile(), false, true);
        String s = text(pdf);
        assertTrue(s.startsWith("%PDF-1.5\n"));
        assertFalse(s.contains("trailer") || s.contains("\nxref\n"));
        Map<Integer, Integer> offsets = xref(pdf);
        assertEquals(8, offsets.size());
        assertEquals(startxref(s), offsets.get(8).intValue());
        String dict = s.substring(startxref(s), s.indexOf("stream\n", startxref(s)));
        assertTrue(dict, dict.contains("/Root 1 0 R") && dict.contains("/Info 7 0 R") && dict.contains("/Size 9"));
        checkStreams(pdf, 0);

        // With both, the trailer's /XRefStm points at the xref stream object 8.
        pdf = write(profile(), true, true);
        s = text(pdf);
        offsets = xref(pdf);
        assertEquals(8, offsets.size());
        assertEquals(offsets.get(8).intValue(), intAfter(s.substring(s.lastIndexOf("trailer")), "/XRefStm"));
        assertTrue(s.startsWith("8 0 obj\n<<", offsets.get(8)));
    }

    @Test
    public void copiedTableKeepsTheNumbers() throws IOException {
        page.getDictionary("Resources").remove("ColorSpace");
        byte[] original = write(profile(), true, false);
        IdentityMap copies = new IdentityMap();
        // copies maps each original object to its copy, and the new context takes the old
        // numbering through it; since "Other" is as long as "Hello", the whole output must match
        // byte for byte apart from the title.
        PDFDictionary copy = (PDFDictionary)trailer.copy(copies);
        FormContext copied = new FormContext(ctx, copies);
        ((PDFDictionary)copy.get("Info")).put("Title", new PDFString("Other".getBytes(StandardCharsets.ISO_8859_1)));
        String s = text(write(copied, copy, profile(), true, false));
        assertEquals(text(original).replace("(Hello)", "(Other)"), s);
        // Rewriting the original still shows Hello: changing the copy left it untouched.
        assertTrue(text(write(profile(), true, false)).contains("(Hello)"));
    }

    @Test
    public void incrementalUpdateWritesOnlyWhatChanged() throws IOException {
        // Mode 0 writes a table, mode 1 a stream; build() resets the objects and the context for
        // each.
        for (int mode = 0; mode < 2; mode++) {
            build();
            boolean stream = mode == 1;
            byte[] first = write(profile(), !stream, stream);
            // The first file becomes the source, with its length and its startxref offset, and
            // recordLoadedState marks what was loaded before the changes below.
            ctx.setSource(new ContentStream(new ByteArrayInputStream(first)), first.length, startxref(text(first)));
            ctx.recordLoadedState();

            info.put("Title", new PDFString("Changed".getBytes(StandardCharsets.ISO_8859_1)));
            PDFDictionary added = indirect(new PDFDictionary("Annot"));
            PDFArray annots = new PDFArray(1);
            annots.add(added);
            page.put("Annots", annots);
            // Keeping one revision makes the next write an update appended to the first file.
            ctx.prepareUnsigned(null, 1);
            byte[] update = write(profile(), !stream, stream);
            String s = text(update);

            // The first file's bytes must stay as they were at the start of the update.
            assertArrayEquals(Arrays.copyOf(first, first.length), Arrays.copyOf(update, first.length));
            Map<Integer, Integer> offsets = xref(update);
            // Only the page (new /Annots), info (new title), the new annotation and, in stream
            // mode, the xref stream object 9 are written.
            assertEquals(stream ? "[3, 7, 8, 9]" : "[3, 7, 8]", offsets.keySet().toString());
            // Subsections skip objects 4 to 6 instead of listing them free: /Index [3 1 7 3], or
            // "3 1" in a table.
            assertTrue("no entry marks a kept object free", s.contains(stream ? "/Index [3 1 7 3]" : "xref\n3 1\n0000"));
            for (int offset : offsets.values()) {
                assertTrue(offset >= first.length);
            }
            String end = s.substring(stream ? startxref(s) : s.lastIndexOf("trailer"));
            assertEquals(startxref(text(first)), intAfter(end, "/Prev"));
            // Size counts objects 0 to 8 with a table, 0 to 9 when the xref stream is object 9.
            assertEquals(stream ? 10 : 9, intAfter(end, "/Size"));
            assertEquals("the unchanged profile stream is not written again", s.indexOf("5 0 obj"), s.lastIndexOf("5 0 obj"));
            checkStreams(update, 0);

            // Keeping no revision writes the document whole again
            ctx.prepareUnsigned(null, 0);
            // With no revision kept the file is whole: one %%EOF, no /Prev, and objects 1 to 8,
            // plus the xref stream's own entry in stream mode.
            s = text(write(profile(), !stream, stream));
            assertTrue(s.startsWith("%PDF-1.") && !s.contains("/Prev") && s.indexOf("%%EOF") == s.lastIndexOf("%%EOF"));
            assertEquals(8, xref(s.getBytes(StandardCharsets.ISO_8859_1)).size() - (stream ? 1 : 0));
        }
        try {
            // A context never given a source has no revision to keep.
            new FormContext().prepareUnsigned(null, 1);
            fail("a revision not read from a file cannot be kept");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void valuesWriteTheirPdfSyntax() {
        // Space, '#', '/' and the byte 0xE9 become #20, #23, #2F and #E9.
        assertEquals("/A#20B#23C#2F#E9", new PDFName("A B#C/\u00e9").toString());
        // Parentheses and the backslash are escaped, and CR and LF are written as \r and \n.
        assertEquals("(a\\(b\\)c\\\\d\\r\\n)", new PDFString("a(b)c\\d\r\n".getBytes(StandardCharsets.ISO_8859_1)).toString());
        PDFString hex = new PDFString(new byte[] { 1, (byte)0xFF });
        hex.setHex(true);
        assertEquals("<01FF>", hex.toString());
        PDFArray a = new PDFArray(0f, 0.5f, 1e9f, -3f);
        a.add(new PDFNumber(1 / 3f));
        a.add(PDFObject.NULL);
        a.add(PdfBoolean.TRUE);
        // No leading zero (.5), no exponent for 1e9, and 1/3f as .33333334.
        assertEquals("[0 .5 1000000000 -3 .33333334 null true]", a.toString());
        assertTrue(new PDFName("Foo").equals("Foo") && new PDFNumber(3).equals(new PDFNumber(3f)));
        PDFArray names = new PDFArray(1);
        names.add(new PDFName("Foo"));
        assertTrue(names.contains(new PDFName("Foo")));
    }

    @Test
    public void decodesTheFiltersItNames() throws IOException {
        // Hex digits of either case are accepted, ending at '>'; ASCII85 ends at "~>".
        assertEquals("Hello", decode("48656c6C6F>", "ASCIIHexDecode"));
        assertEquals("Hello, world", decode("87cURD_*#TDfTZ)~>", "ASCII85Decode"));
        // Byte 1 copies the next 2 bytes "Hi", 253 repeats '!' 257-253 = 4 times, 0 copies "z",
        // and 128 ends the data.
        assertEquals("Hi!!!!z", new String(ImageRulesTest.read(stream(new byte[] { 1, 'H', 'i', (byte)253, '!', 0, 'z', (byte)128 }, "RunLengthDecode").getInputStream()), StandardCharsets.ISO_8859_1));

        // A chain is undone in order: hex of Flate data
        ByteArrayOutputStream flate = new ByteArrayOutputStream();
        java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(flate);
        d.write(CONTENT.getBytes(StandardCharsets.ISO_8859_1));
        d.close();
        StringBuffer hex = new StringBuffer();
        for (byte b : flate.toByteArray()) {
            hex.append(String.format("%02x ", b & 0xFF));
        }
        PDFArray chain = new PDFArray(2);
        chain.add(new PDFName("ASCIIHexDecode"));
        chain.add(new PDFName("FlateDecode"));
        // The chain is undone in array order: the hex text is decoded first, then the Flate data
        // it holds.
        assertEquals(0x14, FormXObject.parseFilters(chain));
        FormXObject x = stream(hex.toString().getBytes(StandardCharsets.ISO_8859_1), null);
        x.getDictionary().put("Filter", chain);
        assertEquals(CONTENT, text(ImageRulesTest.read(x.getInputStream())));

        try {
            // An unknown filter name is accepted by the constructor and refused only when the data
            // is read.
            stream(new byte[1], "Unknown").getInputStream();
            fail("an unknown filter");
        } catch (IllegalStateException e) {
            // expected
        }
        assertNull(stream(new byte[0], null).getDictionary().get("Filter"));
    }

    /**
     * A Filter entry is put only when a filter is named; null leaves the data unfiltered.
     */
    private static FormXObject stream(byte[] data, String filter) {
        PDFDictionary dict = new PDFDictionary();
        if (filter != null) {
            dict.put("Filter", new PDFName(filter));
        }
        return new FormXObject(dict, data);
    }

    private static String decode(String data, String filter) throws IOException {
        return text(ImageRulesTest.read(stream(data.getBytes(StandardCharsets.ISO_8859_1), filter).getInputStream()));
    }
}
