package org.galteza.pdf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galteza.util.ByteBuffer;
import org.galteza.util.CCITTOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading existing PDFs: each job from its entry point (new PDFReader, then
 * new PDF(reader), which stops in PDF() because the hidden info keys are
 * empty), and the reader's own rules: cross-reference tables and streams,
 * object streams, hybrid files, revisions through /Prev, repair of a broken
 * cross-reference, and the hand-over of an encrypted file to its handler.
 * Every file is written by the test itself.
 */
public class PDFReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /*
     * Writes a file in PDF syntax, keeping the offset of each object.
     */
    public static final class Doc {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Map<Integer, Integer> offsets = new LinkedHashMap<Integer, Integer>();

        public Doc(String header) {
            write(header);
        }

        Doc write(String s) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
            return this;
        }

        public Doc obj(int n, String body) {
            offsets.put(n, out.size());
            return write(n + " 0 obj\n" + body + "\nendobj\n");
        }

        Doc stream(int n, String dict, String data) {
            return obj(n, "<<" + dict + ">>\nstream\n" + data + "\nendstream");
        }

        // A cross-reference table of the objects written since the last one, "free" objects
        // marked free, then the trailer; returns the offset of the table
        public int xref(String trailer, int... free) {
            int at = out.size();
            StringBuilder sb = new StringBuilder("xref\n0 1\n0000000000 65535 f\r\n");
            for (int n : free) {
                sb.append(n).append(" 1\n0000000000 00001 f\r\n");
            }
            for (Map.Entry<Integer, Integer> e : offsets.entrySet()) {
                sb.append(e.getKey()).append(" 1\n").append(String.format("%010d 00000 n\r\n", e.getValue()));
            }
            offsets.clear();
            write(sb + "trailer\n<<" + trailer + ">>\nstartxref\n" + at + "\n%%EOF\n");
            return at;
        }

        int size() {
            return out.size();
        }

        public byte[] bytes() {
            return out.toByteArray();
        }
    }

    static final String CONTENT = "BT /F1 24 Tf 72 720 Td (Hello reader) Tj ET";

    // A one-page document with an info dictionary
    public static Doc simple() {
        Doc d = new Doc("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        d.obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
        d.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        d.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>");
        d.stream(4, "/Length " + CONTENT.length(), CONTENT);
        d.obj(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        d.obj(6, "<< /Title (Test \\(doc\\)) /Producer <48656C6C6F> >>");
        return d;
    }

    static PDFReader read(byte[] b) throws IOException {
        return new PDFReader(new ByteArrayInputStream(b));
    }

    static PDFDictionary catalog(PDFReader r) {
        return r.getTrailer().asDictionary().getDictionary("Root");
    }

    static String text(PDFObject o) throws IOException {
        if (o instanceof PDFString) {
            return new String(((PDFString)o).getBytes(), StandardCharsets.ISO_8859_1);
        }
        return new String(ContentStream.loadStream(((FormXObject)o).getInputStream()), StandardCharsets.ISO_8859_1);
    }

    static String title(PDFReader r) throws IOException {
        return text(r.getTrailer().asDictionary().getDictionary("Info").get("Title"));
    }

    public interface Job {
        void run() throws Exception;
    }

    // Run job, which must fail with type, thrown in or under method and each of through ("Class.method")
    public static void assertStops(Job job, Class type, String method, String... through) {
        try {
            job.run();
        } catch (Throwable t) {
            assertTrue("expected " + type.getName() + ", got " + t, type.isInstance(t));
            List<String> frames = new ArrayList<String>();
            for (StackTraceElement e : t.getStackTrace()) {
                frames.add(e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1) + "." + e.getMethodName());
            }
            assertTrue("expected to stop in " + method + ", stopped at " + frames, frames.contains(method));
            for (String f : through) {
                assertTrue(f + " not in " + frames, frames.contains(f));
            }
            return;
        }
        fail("expected the job to stop in " + method);
    }

    //----------------------------------------------------------------------------
    // Jobs

    @Test
    public void loadDocument() throws Exception {
        Doc d = simple();
        d.xref("/Size 7 /Root 1 0 R /Info 6 0 R");
        final PDFReader reader = read(d.bytes());
        assertEquals(1, reader.getNumberOfRevisions());
        assertEquals(4, reader.getVersion());
        PDFDictionary pages = catalog(reader).getDictionary("Pages");
        PDFDictionary page = pages.getArray("Kids").getDictionary(0);
        assertSame(pages, page.getDictionary("Parent"));
        assertEquals(CONTENT, text(page.get("Contents")));
        assertEquals("Test (doc)", title(reader));
        assertEquals("Hello", text(reader.getTrailer().asDictionary().getDictionary("Info").get("Producer")));
        assertEquals(6, reader.getObjects().findEntry(reader.getTrailer().asDictionary().getDictionary("Info")).getObjectNumber());
        // Loading it into a PDF stops at once in PDF(): its hidden info keys are empty
        assertStops(() -> new PDF(reader), IllegalArgumentException.class, "PDF.setInfoValue");
    }

    @Test
    public void openChosenRevision() throws Exception {
        // Revision 0, then an update that changes the info and deletes object 7
        Doc d = simple();
        d.obj(7, "<< /Kept true >>");
        int first = d.xref("/Size 8 /Root 1 0 R /Info 6 0 R /Extra 7 0 R");
        int end0 = d.size();
        d.obj(6, "<< /Title (Second) >>");
        d.xref("/Size 8 /Root 1 0 R /Info 6 0 R /Extra 7 0 R /Prev " + first, 7);
        File file = folder.newFile("revisions.pdf");
        FileOutputStream fo = new FileOutputStream(file);
        fo.write(d.bytes());
        fo.close();

        final PDFReader reader = new PDFReader(file);
        assertEquals(2, reader.getNumberOfRevisions());
        FormContext latest = reader.getObjects();
        FormContext older = latest.previousRevision();
        assertNull(older.previousRevision());
        assertEquals(d.size(), latest.getRevisionNumber());
        assertEquals(end0, older.getRevisionNumber());
        assertEquals("Second", title(reader));
        assertNull(latest.getRoot().getDictionary("Extra"));
        assertEquals("Test (doc)", text(older.getRoot().getDictionary("Info").get("Title")));
        assertEquals(PdfBoolean.TRUE, older.getRoot().getDictionary("Extra").get("Kept"));
        assertNotSame(latest.getRoot().getDictionary("Root"), older.getRoot().getDictionary("Root"));
    }

    @Test
    public void encryptedDocumentGoesToItsHandler() throws Exception {
        Doc d = simple();
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            hex.append(String.format("%02X", i * 7));
        }
        d.obj(7, "<< /Filter /Standard /V 1 /R 2 /O <" + hex + "> /U <" + hex + "> /P -4 >>");
        d.xref("/Size 8 /Root 1 0 R /Encrypt 7 0 R /ID [<0102> <0102>]");
        // The reader gives the encryption dictionary to a StandardEncryptionHandler with the
        // password; the handler reads its entries under hidden (empty) keys and stops there,
        // before it can compare the password (so no PasswordException is reached either)
        for (final String password : new String[] { "user", "wrong", null }) {
            assertStops(() -> new PDFReader(new ByteArrayInputStream(d.bytes()), password),
                IllegalArgumentException.class, "StandardEncryptionHandler.prepareToDecrypt");
        }
    }

    //----------------------------------------------------------------------------
    // The reader's rules

    // An uncompressed cross-reference stream of the given entries, as object n at the current offset
    static void xrefStream(Doc d, int n, String extra, int[][] entries, String index) {
        int at = d.size();
        StringBuilder data = new StringBuilder();
        for (int[] e : entries) {
            data.append((char)e[0]).append((char)(e[1] >> 8)).append((char)(e[1] & 0xFF)).append((char)e[2]);
        }
        d.write(n + " 0 obj\n<< /Type /XRef /W [1 2 1] " + index + " /Length " + data.length() + extra + " >>\nstream\n"
            + data + "\nendstream\nendobj\nstartxref\n" + at + "\n%%EOF\n");
    }

    // Objects 1 and 2 in an object stream, the others on their own, and a cross-reference stream
    static byte[] objectStreams() {
        Doc d = new Doc("%PDF-1.5\n");
        String members = "<< /Type /Catalog /Pages 2 0 R >> << /Type /Pages /Kids [3 0 R] /Count 1 /Name (in a stream) >>";
        String header = "1 0 2 34 ";
        d.stream(5, "/Type /ObjStm /N 2 /First " + header.length() + " /Length " + (header.length() + members.length()), header + members);
        d.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 4 0 R >>");
        d.obj(6, "" + CONTENT.length());
        d.stream(4, "/Length 6 0 R", CONTENT);
        int o5 = d.offsets.get(5), o3 = d.offsets.get(3), o6 = d.offsets.get(6), o4 = d.offsets.get(4);
        int o7 = d.size();
        xrefStream(d, 7, " /Size 8 /Root 1 0 R", new int[][] {
            { 0, 0, 255 }, { 2, 5, 0 }, { 2, 5, 1 }, { 1, o3, 0 }, { 1, o4, 0 }, { 1, o5, 0 }, { 1, o6, 0 }, { 1, o7, 0 } }, "");
        return d.bytes();
    }

    static void assertObjectStreamsRead(PDFReader reader) throws IOException {
        assertEquals(5, reader.getVersion());
        PDFDictionary pages = catalog(reader).getDictionary("Pages");
        assertEquals("in a stream", text(pages.get("Name")));
        assertEquals(-1, pages.getString("Name").getOffset());
        PDFDictionary page = pages.getArray("Kids").getDictionary(0);
        assertSame(pages, page.get("Parent"));
        assertEquals(CONTENT, text(page.get("Contents")));
        // The object and cross-reference streams are not objects of the document
        assertEquals(4, count(reader.getObjects()));
    }

    @Test
    public void xrefStreamAndObjectStream() throws Exception {
        assertObjectStreamsRead(read(objectStreams()));
    }

    static int count(FormContext c) {
        int n = 0;
        for (java.util.Iterator i = c.entryIterator(); i.hasNext(); i.next()) {
            n++;
        }
        return n;
    }

    @Test
    public void hybridFile() throws Exception {
        // The table marks object 4 free; the stream its trailer names puts it in object stream 3
        Doc d = new Doc("%PDF-1.4\n");
        d.obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
        d.obj(2, "<< /Type /Pages /Kids [] /Count 0 >>");
        String member = "<< /Title (Hidden) >>";
        d.stream(3, "/Type /ObjStm /N 1 /First 4 /Length " + (4 + member.length()), "4 0 " + member);
        d.offsets.put(5, d.size());
        d.write("5 0 obj\n<< /Type /XRef /W [1 2 1] /Index [4 1] /Size 6 /Length 4 >>\nstream\n\u0002\u0000\u0003\u0000\nendstream\nendobj\n");
        int stm = d.offsets.get(5);
        d.xref("/Size 6 /Root 1 0 R /Info 4 0 R /XRefStm " + stm, 4);
        assertEquals("Hidden", title(read(d.bytes())));
    }

    @Test
    public void forwardPrevIsTheSameRevision() throws Exception {
        // As in a linearized file: startxref names a section near the start whose /Prev points forward
        Doc d = new Doc("%PDF-1.4\n");
        d.obj(3, "<< /Title (Linear) >>");
        int first = d.xref("/Size 4 /Root 1 0 R /Info 3 0 R /Prev 0000000000");
        d.obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
        d.obj(2, "<< /Type /Pages /Kids [] /Count 0 >>");
        int main = d.xref("/Size 3 /Root 1 0 R");
        byte[] b = d.bytes();
        String s = new String(b, StandardCharsets.ISO_8859_1).replace("/Prev 0000000000", String.format("/Prev %010d", main));
        // the last startxref must name the first section
        s = s.substring(0, s.lastIndexOf("startxref")) + "startxref\n" + first + "\n%%EOF\n";
        PDFReader reader = read(s.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(1, reader.getNumberOfRevisions());
        assertEquals("Linear", title(reader));
        assertEquals(0, catalog(reader).getDictionary("Pages").getArray("Kids").size());
    }

    @Test
    public void brokenCrossReferenceIsRepaired() throws Exception {
        // Offsets all wrong (bytes added after the header), a stream /Length too short,
        // and a later copy of object 6 that no table lists: the later copy wins
        Doc d = simple();
        d.xref("/Size 7 /Root 1 0 R /Info 6 0 R");
        d.obj(6, "<< /Title (Appended) >>");
        String s = new String(d.bytes(), StandardCharsets.ISO_8859_1)
            .replace("%PDF-1.4\n", "%PDF-1.4\n%junk inserted\n")
            .replace("/Length " + CONTENT.length(), "/Length " + (CONTENT.length() - 5));
        PDFReader reader = read(s.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(1, reader.getNumberOfRevisions());
        assertEquals("Appended", title(reader));
        PDFDictionary page = catalog(reader).getDictionary("Pages").getArray("Kids").getDictionary(0);
        assertEquals(CONTENT, text(page.get("Contents")));

        // A cross-reference stream that startxref misses: the trailer is the stream's dictionary,
        // and the members of the object stream are found too
        s = new String(objectStreams(), StandardCharsets.ISO_8859_1);
        s = s.substring(0, s.lastIndexOf("startxref")) + "startxref\n12\n%%EOF\n";
        assertObjectStreamsRead(read(s.getBytes(StandardCharsets.ISO_8859_1)));

        // No cross-reference and no trailer at all: the catalog is found by its type
        Doc bare = new Doc("%PDF-1.3\n");
        bare.obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
        bare.obj(2, "<< /Type /Pages /Kids [] /Count 0 >>");
        reader = read(bare.bytes());
        assertEquals(0, catalog(reader).getDictionary("Pages").getNumber("Count").intValue());
        assertStops(() -> read("%PDF-1.4\nnothing here\n".getBytes(StandardCharsets.ISO_8859_1)), IOException.class, "PDFReader.scan");
        assertStops(() -> read("GIF89a".getBytes(StandardCharsets.ISO_8859_1)), IOException.class, "PDFReader.readHeader");
    }

    @Test
    public void signedRevisionsAndReplacedObjects() throws Exception {
        // Revision 0 holds a signature over all of itself but its /Contents; revision 1 adds to it
        Doc d = simple();
        String zeros = String.format("%064d", 0);
        d.obj(7, "<< /Type /Sig /ByteRange [0000000000 0000000000 0000000000 0000000000] /Contents <" + zeros + "> >>");
        int first = d.xref("/Size 8 /Root 1 0 R /Info 6 0 R");
        int end0 = d.size();
        String s = new String(d.bytes(), StandardCharsets.ISO_8859_1);
        int gap = s.indexOf("<" + zeros), after = gap + zeros.length() + 2;
        String range = String.format("[0000000000 %010d %010d %010d]", gap, after, end0 - after);
        d.out.reset();
        d.write(s.replace("[0000000000 0000000000 0000000000 0000000000]", range));
        d.obj(6, "<< /Title (Second) >>");
        d.xref("/Size 8 /Root 1 0 R /Info 6 0 R /Prev " + first);
        String file = new String(d.bytes(), StandardCharsets.ISO_8859_1);
        PDFReader reader = read(d.bytes());
        FormContext latest = reader.getObjects();
        latest.verifyRevisions(reader.getInput(), reader.getSignatureInfo());
        assertEquals(end0, latest.previousRevision().getRevisionNumber());

        // A signature that stops short of its revision, or leaves out more than its contents
        String[] bad = {
            String.format("[0000000000 %010d %010d %010d]", gap, after, end0 - after - 1),
            String.format("[0000000000 %010d %010d %010d]", gap, after + 1, end0 - after - 1) };
        for (int i = 0; i < bad.length; i++) {
            final PDFReader r = read(file.replace(range, bad[i]).getBytes(StandardCharsets.ISO_8859_1));
            assertStops(() -> r.getObjects().verifyRevisions(r.getInput(), r.getSignatureInfo()), IllegalStateException.class, "FormContext.verifyRevisions");
        }

        // An object that takes the place of a loaded one replaces it wherever it is held
        PDFDictionary pages = catalog(reader).getDictionary("Pages");
        PDFDictionary replacement = new PDFDictionary();
        latest.register(pages, replacement);
        latest.resolve();
        assertSame(replacement, catalog(reader).get("Pages"));
        assertSame(replacement, pages.getArray("Kids").getDictionary(0).get("Parent"));
        assertEquals(2, latest.findEntry(replacement).getObjectNumber());
    }

    @Test
    public void faxImageData() throws Exception {
        // Two rows of 16 pixels, 1 = black, in Group 4 fax code
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CCITTOutputStream fax = new CCITTOutputStream(out, 16, false);
        fax.write(new byte[] { (byte)0xF0, 0x0F, 0x00, (byte)0xFF });
        fax.close();
        String data = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        Doc d = simple();
        d.stream(7, "/Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 16 >> /Length " + data.length(), data);
        d.stream(8, "/Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 16 /BlackIs1 true >> /Length " + data.length(), data);
        d.xref("/Size 9 /Root 1 0 R /Fax 7 0 R /Fax1 8 0 R");
        PDFDictionary trailer = read(d.bytes()).getTrailer().asDictionary();
        // By default a 0 bit is black; with /BlackIs1 a 1 bit is
        assertEquals("\u000F\u00F0\u00FF\u0000", text(trailer.get("Fax")));
        assertEquals("\u00F0\u000F\u0000\u00FF", text(trailer.get("Fax1")));
    }

    @Test
    public void contentTokens() throws Exception {
        String data = "/Na#20me (a (nested) \\) str) <48 65\n6C> << /K [1 -2.5] >> % comment\nBT{}";
        ContentStream in = new ContentStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1)));
        List<String> tokens = new ArrayList<String>();
        for (ByteBuffer t; (t = in.nextToken()) != null;) {
            tokens.add(t.toString());
        }
        assertEquals("[/Na#20me, (a (nested) \\) str), <48656C>, <<, /K, [, 1, -2.5, ], >>, BT, {, }]", tokens.toString());
        assertEquals("a (nested) ) str", text(PDFReader.parseObject(new ByteBuffer(tokens.get(1)), null)));
        // The entries of an inline image, read up to ID
        in = new ContentStream(new ByteArrayInputStream("/W 4 /D [1 0] /Na#20me <4869> ID xyz".getBytes(StandardCharsets.ISO_8859_1)));
        PDFDictionary d = (PDFDictionary)PDFReader.readObject(null, null, in, null, "ID");
        assertEquals("[W, D, Na me]", d.keySet().toString());
        assertEquals(4, d.getNumber("W").intValue());
        assertEquals("Hi", text(d.get("Na me")));
        assertEquals(' ', in.read());
    }
}
