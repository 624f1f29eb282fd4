package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.util.ByteBuffer;
import org.galteza.util.IdentityMap;

/**
 * Reads an existing PDF document, so it can be loaded into a {@link PDF}
 * with {@link PDF#PDF(PDFReader)} or {@link PDF#PDF(PDFReader,int)}.
 * <p>
 * The reader parses the file's objects, its cross-reference tables and
 * streams (including object streams), each incremental revision, and,
 * for an encrypted document, sets up decryption with the password or the
 * encryption handler given.
 * </p>
 */
public class PDFReader {

    private ContentStream input;
    private FormContext objects;
    private EncryptionHandler encryptionHandler, givenHandler;
    private Object signatureInfo;
    private PDFDictionary trailer;
    private int revisions, version, originalVersion;

    /**
     * Read a PDF document from an InputStream.
     * @throws PasswordException if the document needs a password to open
     * @throws IOException if the document cannot be read
     */
    public PDFReader(InputStream in) throws IOException {
        this(in, (String)null);
    }

    /**
     * Read a PDF document from an InputStream, opening it with the given password.
     * @throws PasswordException if the password does not open the document
     * @throws IOException if the document cannot be read
     */
    public PDFReader(InputStream in, String password) throws IOException {
        this(new ContentStream(in), password, "%PDF-", false);
    }

    /**
     * Read a PDF document from an InputStream, opening it with the given
     * EncryptionHandler, such as a PublicKeyEncryptionHandler made with a KeyStore.
     * @throws IOException if the handler does not open the document, or it cannot be read
     */
    public PDFReader(InputStream in, EncryptionHandler handler) throws IOException {
        this.input = new ContentStream(in);
        this.givenHandler = handler;
        read(null, "%PDF-", false);
    }

    /**
     * Read a PDF document from a file.
     * @throws PasswordException if the document needs a password to open
     * @throws IOException if the document cannot be read
     */
    public PDFReader(File file) throws IOException {
        this(file, null);
    }

    /**
     * Read a PDF document from a file, opening it with the given password.
     * @throws PasswordException if the password does not open the document
     * @throws IOException if the document cannot be read
     */
    public PDFReader(File file, String password) throws IOException {
        this(load(file), password);
    }

    /**
     * Read a document in PDF syntax - a PDF file, or a file of another kind
     * in the same syntax, such as FDF - from a ContentStream.
     * @param in the data
     * @param password the password to open the document with, or null
     * @param header the keyword the file starts with
     * @param repair whether to rebuild the cross-reference table from the objects in the file
     */
    PDFReader(ContentStream in, String password, String header, boolean repair) throws IOException {
        this.input = in;
        read(password, header, repair);
    }

    private static InputStream load(File file) throws IOException {
        return new ByteArrayInputStream(ContentStream.loadStream(new FileInputStream(file)));
    }

    /*
     * Parse the file: header, cross-reference sections, trailers and revisions,
     * then the encryption dictionary, and build the object table.
     */
    private void read(String password, String header, boolean repair) throws IOException {
        originalVersion = version = readHeader(header);
        List groups = null;
        if (!repair) {
            try {
                groups = readSections();
                checkOffsets(groups);
            } catch (IOException e) {
                groups = null;
            } catch (RuntimeException e) {
                groups = null;
            }
        }
        List objectStreams = new ArrayList();
        boolean scanned = groups == null;
        if (scanned) {
            groups = scan(objectStreams);
        }
        revisions = groups.size();

        // The objects and trailer of each revision: those of the revisions before it, updated
        List entryMaps = new ArrayList(revisions);
        List trailers = new ArrayList(revisions);
        int[] ends = new int[revisions];
        HashMap entries = new HashMap();
        List rawTrailers = new ArrayList();
        for (int r = 0; r < revisions; r++) {
            List group = (List)groups.get(r);
            for (int i = group.size() - 1; i >= 0; i--) {
                Section s = (Section)group.get(i);
                entries.putAll(s.entries);
                rawTrailers.add(s.trailer);
                ends[r] = Math.max(ends[r], s.end);
            }
            entryMaps.add(new HashMap(entries));
            trailers.add(new ArrayList(rawTrailers));
        }

        HashMap latest = (HashMap)entryMaps.get(revisions - 1);
        List latestTrailers = (List)trailers.get(revisions - 1);
        setUpDecryption(password, mergeTrailers(latestTrailers), latest);
        if (!objectStreams.isEmpty()) {
            addObjectStreamMembers(objectStreams, latest);
        }

        FormContext previous = null;
        for (int r = 0; r < revisions; r++) {
            previous = load(previous, ends[r], (HashMap)entryMaps.get(r), mergeTrailers((List)trailers.get(r)));
            if (!scanned) {
                // Read from the file as it is, so an update can be written after it
                previous.setSource(input, ends[r], ((Section)((List)groups.get(r)).get(0)).offset);
            }
            previous.recordLoadedState();
        }
        objects = previous;
        trailer = objects.getRoot();
        signatureInfo = ends;
        headers.clear();
        decoded.clear();

        // The catalog may name a later version than the header
        PDFObject catalog = trailer.get(ROOT);
        if (catalog instanceof PDFDictionary && ((PDFDictionary)catalog).get(VERSION) instanceof PDFName) {
            String v = ((PDFName)((PDFDictionary)catalog).get(VERSION)).getValue();
            if (v.length() > 2 && v.startsWith("1.") && Character.isDigit(v.charAt(2))) {
                version = Math.max(version, v.charAt(2) - '0');
            }
        }
    }

    //----------------------------------------------------------------------------
    // Header and cross-reference sections

    private static final String ROOT = "Root", PREV = "Prev", XREFSTM = "XRefStm", SIZE = "Size",
        TYPE = "Type", LENGTH = "Length", VERSION = "Version", ENCRYPT = "Encrypt", ID = "ID";

    /*
     * One cross-reference section: a table with its trailer, or a cross-reference stream.
     */
    private static final class Section {
        int offset;                     // where the section starts
        int end;                        // the end of the revision it belongs to
        PDFDictionary trailer;          // the trailer, references not resolved
        HashMap entries = new HashMap();// Integer object number to int[] { type, field 2, field 3 }
    }

    /*
     * Find the header near the start of the file and return the minor version number it gives.
     */
    private int readHeader(String header) throws IOException {
        input.seek(0);
        if (header.length() > 0 && !input.search(PDFObject.toBytes(header), 1024)) {
            throw new IOException("Not a file of this kind: no " + header + " header");
        }
        input.skip(header.length());
        int major = input.read(), dot = input.read(), minor = input.read();
        if (major == '1' && dot == '.' && minor >= '0' && minor <= '9') {
            return minor - '0';
        }
        return 0;
    }

    /*
     * Read the chain of cross-reference sections from the last startxref back through
     * each Prev, and group them into revisions, oldest first. Each group lists its
     * sections newest first. A Prev that points forward in the file (a linearized
     * file's first-page section) continues the same revision.
     */
    private List readSections() throws IOException {
        int length = input.length();
        input.seek(Math.max(0, length - 1024));
        int found = -1;
        while (input.search(PDFObject.toBytes("startxref"))) {
            found = input.tell();
            input.skip(1);
        }
        if (found < 0) {
            throw new IOException("No startxref");
        }
        input.seek(found);
        input.nextToken();
        int offset = input.nextToken().parseInt();

        List groups = new ArrayList();
        List group = null;
        Section last = null;
        HashSet seen = new HashSet();
        while (offset >= 0 && seen.add(Integer.valueOf(offset))) {
            Section s = readSection(offset);
            if (last == null || s.offset < last.offset) {
                group = new ArrayList();
                groups.add(0, group);
            }
            group.add(s);
            last = s;
            PDFObject prev = s.trailer.get(PREV);
            offset = prev instanceof PDFNumber ? prev.intValue() : -1;
        }
        return groups;
    }

    /*
     * Read the cross-reference table or stream at the given offset, with the
     * cross-reference stream a hybrid file's table names.
     */
    private Section readSection(int offset) throws IOException {
        Section s = new Section();
        s.offset = offset;
        input.seek(offset);
        ByteBuffer token = input.nextToken();
        if (token != null && token.equals("xref")) {
            for (;;) {
                token = input.nextToken();
                if (token == null) {
                    throw new IOException("No trailer");
                }
                if (token.equals("trailer")) {
                    break;
                }
                int first = token.parseInt();
                int count = input.nextToken().parseInt();
                for (int i = 0; i < count; i++) {
                    int field2 = input.nextToken().parseInt();
                    int field3 = input.nextToken().parseInt();
                    ByteBuffer type = input.nextToken();
                    Integer key = Integer.valueOf(first + i);
                    if (type.equals("n")) {
                        s.entries.put(key, new int[] { 1, field2, field3 });
                    } else if (type.equals("f")) {
                        s.entries.put(key, new int[] { 0, field2, field3 });
                    } else {
                        throw new IOException("Bad cross-reference entry at " + input.getTokenStart());
                    }
                }
            }
            s.trailer = (PDFDictionary)readObject(new FormContext(), null, input, null, null);
            s.end = findEnd(input.tell());
            PDFObject stm = s.trailer.get(XREFSTM);
            if (stm instanceof PDFNumber) {
                // A hybrid file: the stream lists the objects the table leaves out
                Section hidden = readSection(stm.intValue());
                for (Iterator i = hidden.entries.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry)i.next();
                    int[] entry = (int[])s.entries.get(e.getKey());
                    if (entry == null || entry[0] == 0) {
                        s.entries.put(e.getKey(), e.getValue());
                    }
                }
            }
        } else {
            input.seek(offset);
            Object[] o = readIndirect(null, null, -1);
            if (!(o[0] instanceof FormXObject)) {
                throw new IOException("No cross-reference section at " + offset);
            }
            FormXObject stream = (FormXObject)o[0];
            s.trailer = stream.getDictionary();
            s.end = findEnd(input.tell());
            readStreamEntries(stream, s.entries);
        }
        return s;
    }

    /*
     * Read the entries of a cross-reference stream.
     */
    private static void readStreamEntries(FormXObject stream, HashMap entries) throws IOException {
        PDFDictionary dict = stream.getDictionary();
        PDFArray w = dict.getArray("W");
        int[] widths = { w.getNumber(0).intValue(), w.getNumber(1).intValue(), w.getNumber(2).intValue() };
        PDFArray index = dict.getArray("Index");
        if (index == null) {
            index = new PDFArray(2);
            index.add(new PDFNumber(0));
            index.add(dict.getNumber(SIZE));
        }
        InputStream in = stream.getInputStream();
        try {
            for (int i = 0; i + 1 < index.size(); i += 2) {
                int first = index.getNumber(i).intValue();
                int count = index.getNumber(i + 1).intValue();
                for (int n = 0; n < count; n++) {
                    int[] entry = new int[3];
                    for (int f = 0; f < 3; f++) {
                        if (widths[f] == 0) {
                            entry[f] = f == 0 ? 1 : 0;
                        }
                        for (int b = 0; b < widths[f]; b++) {
                            int c = in.read();
                            if (c < 0) {
                                throw new IOException("Cross-reference stream too short");
                            }
                            entry[f] = (entry[f] << 8) | c;
                        }
                    }
                    if (entry[0] <= 2) {
                        entries.put(Integer.valueOf(first + n), entry);
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    /*
     * Return the end of the revision whose cross-reference section is at or
     * before <code>offset</code>: just after its %%EOF marker and line end.
     */
    private int findEnd(int offset) throws IOException {
        int pos = input.tell();
        input.seek(offset);
        int end = input.length();
        if (input.search(PDFObject.toBytes("%%EOF"))) {
            input.skip(5);
            int c = input.read();
            if (c == '\r') {
                if (input.read() != '\n') {
                    input.unread();
                }
            } else if (c != '\n' && c >= 0) {
                input.unread();
            }
            end = input.tell();
        }
        input.seek(pos);
        return end;
    }

    /*
     * Check that every object the cross-reference sections place in the file is there.
     */
    private void checkOffsets(List groups) throws IOException {
        for (int g = 0; g < groups.size(); g++) {
            List group = (List)groups.get(g);
            for (int i = 0; i < group.size(); i++) {
                for (Iterator it = ((Section)group.get(i)).entries.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry)it.next();
                    int[] entry = (int[])e.getValue();
                    if (entry[0] == 1) {
                        input.seek(entry[1]);
                        ByteBuffer num = input.nextToken(), gen = input.nextToken(), obj = input.nextToken();
                        if (obj == null || !obj.equals("obj") || num.parseInt() != ((Integer)e.getKey()).intValue()) {
                            throw new IOException("No object " + e.getKey() + " at " + entry[1]);
                        }
                    }
                }
            }
        }
    }

    /*
     * Rebuild the cross-reference from the objects in the file, for a file whose
     * cross-reference is missing or damaged: every "n g obj" found, the later of
     * two with the same number winning, and the trailers found, the later entries
     * winning. Object streams found are added to <code>objectStreams</code>, their
     * members are added once decryption is set up. The result is a single revision.
     */
    private List scan(List objectStreams) throws IOException {
        Section s = new Section();
        PDFDictionary found = null;
        int lastXRef = -1, catalog = -1, catalogGen = 0;
        int[] current = null;
        input.seek(0);
        ByteBuffer back1 = null, back2 = null, last = null;
        int start1 = -1, start2 = -1;
        for (ByteBuffer token; (token = input.nextToken()) != null;) {
            int start = input.getTokenStart();
            if (token.equals("obj") && isInteger(back1) && isInteger(back2)) {
                current = new int[] { 1, start2, back1.parseInt(), back2.parseInt() };
                s.entries.put(Integer.valueOf(current[3]), new int[] { 1, start2, current[2] });
            } else if (token.equals("stream")) {
                if (!input.search(PDFObject.toBytes("endstream"))) {
                    break;
                }
                input.skip(9);
            } else if (token.equals("trailer")) {
                PDFObject d = readObject(new FormContext(), null, input, null, null);
                if (d instanceof PDFDictionary) {
                    if (found == null) {
                        found = new PDFDictionary();
                    }
                    found.putAll((PDFDictionary)d);
                }
            } else if (current != null && last != null && last.equals("/Type")) {
                if (token.equals("/XRef")) {
                    lastXRef = current[1];
                } else if (token.equals("/ObjStm")) {
                    objectStreams.add(current);
                } else if (token.equals("/Catalog")) {
                    catalog = current[3];
                    catalogGen = current[2];
                }
            }
            last = token;
            back2 = back1;
            start2 = start1;
            back1 = token;
            start1 = start;
        }
        if (found == null && lastXRef >= 0) {
            input.seek(lastXRef);
            Object[] o = readIndirect(null, null, -1);
            found = new PDFDictionary();
            found.putAll(((PDFObject)o[0]).getDictionary());
        }
        if (found == null) {
            found = new PDFDictionary();
        }
        if (!(found.get(ROOT) instanceof Reference) && catalog >= 0) {
            found.put(ROOT, new Reference(catalog, catalogGen));
        }
        if (found.isEmpty()) {
            throw new IOException("No trailer and no catalog found");
        }
        found.remove(PREV);
        found.remove(XREFSTM);
        s.trailer = found;
        s.end = input.length();
        List group = new ArrayList();
        group.add(s);
        List groups = new ArrayList();
        groups.add(group);
        return groups;
    }

    private static boolean isInteger(ByteBuffer token) {
        if (token == null || token.length() == 0) {
            return false;
        }
        for (int i = 0; i < token.length(); i++) {
            if (token.charAt(i) < '0' || token.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /*
     * Add the members of the object streams a scan found, where no object with
     * the same number comes later in the file.
     */
    private void addObjectStreamMembers(List objectStreams, HashMap entries) throws IOException {
        HashMap positions = new HashMap();
        for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            positions.put(e.getKey(), Integer.valueOf(((int[])e.getValue())[1]));
        }
        for (int i = 0; i < objectStreams.size(); i++) {
            int[] stm = (int[])objectStreams.get(i);
            int[] header = objectStreamHeader(stm[3], entries);
            for (int k = 0; k < header.length / 2; k++) {
                Integer key = Integer.valueOf(header[k * 2]);
                Integer pos = (Integer)positions.get(key);
                if (pos == null || pos.intValue() < stm[1]) {
                    entries.put(key, new int[] { 2, stm[3], k });
                    positions.put(key, Integer.valueOf(stm[1]));
                }
            }
        }
    }

    //----------------------------------------------------------------------------
    // Encryption

    /*
     * Set up decryption if the trailer names an encryption dictionary. The
     * dictionary is given to the handler the reader was made with, or to a
     * StandardEncryptionHandler, which checks the password.
     */
    private void setUpDecryption(String password, PDFDictionary trailer, HashMap entries) throws IOException {
        PDFObject encrypt = trailer.get(ENCRYPT);
        if (encrypt == null || encrypt == PDFObject.NULL) {
            return;
        }
        if (encrypt instanceof Reference) {
            encryptNumber = ((Reference)encrypt).number;
            encrypt = resolveDirect(encrypt, entries, null);
        }
        if (!(encrypt instanceof PDFDictionary)) {
            throw new IOException("Bad encryption dictionary");
        }
        PDFDictionary dict = (PDFDictionary)encrypt;
        PDFObject filter = dict.get("Filter");
        if (givenHandler == null && (!(filter instanceof PDFName) || !((PDFName)filter).getValue().equals("Standard"))) {
            throw new IOException("Unsupported security handler: " + filter);
        }
        EncryptionHandler handler = givenHandler != null ? givenHandler : new StandardEncryptionHandler(password);
        handler.getDictionary().clear();
        for (Iterator i = dict.entries().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            handler.getDictionary().put((String)e.getKey(), resolveDirect((PDFObject)e.getValue(), entries, null));
        }
        PDFObject ids = resolveDirect(trailer.get(ID), entries, null);
        if (ids instanceof PDFArray && ((PDFArray)ids).size() > 0 && ((PDFArray)ids).get(0) instanceof PDFString) {
            handler.setFileId(((PDFArray)ids).getString(0).getBytes());
        }
        PDFObject metadata = dict.get("EncryptMetadata");
        encryptMetadata = !PdfBoolean.FALSE.equals(metadata);
        handler.prepareToDecrypt();
        encryptionHandler = handler;
    }

    /*
     * Return the data of a stream decrypted, if the document is encrypted and the
     * stream is (cross-reference streams, and metadata the encryption leaves out, are not).
     */
    private byte[] decryptStream(byte[] data, PDFDictionary dict, int number, int generation) throws IOException {
        if (encryptionHandler == null || number < 0 || number == encryptNumber) {
            return data;
        }
        PDFObject type = dict.get(TYPE);
        if (type instanceof PDFName) {
            String t = ((PDFName)type).getValue();
            if (t.equals("XRef") || (t.equals("Metadata") && !encryptMetadata)) {
                return data;
            }
        }
        encryptionHandler.setObject(number, generation);
        return decrypt(encryptionHandler, data);
    }

    private static byte[] decrypt(EncryptionHandler decryptor, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        OutputStream d = decryptor.getDecryptionStream(out);
        d.write(data);
        d.close();
        return out.toByteArray();
    }

    //----------------------------------------------------------------------------
    // Objects

    /*
     * A reference "n g R" read from the file, replaced by the object it names
     * once every object of the revision has been read.
     */
    private static final class Reference extends PDFObject {
        final int number, generation;

        Reference(int number, int generation) {
            this.number = number;
            this.generation = generation;
        }

        void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
            writeString(number + " " + generation + " R", out);
        }
    }

    /*
     * Read "n g obj", the object, and its stream data if it is a stream, at the
     * current position. Returns { object, number, generation }. The object's
     * strings are decrypted as object <code>number</code> (-1 for none);
     * the length of a stream given by reference is looked up in <code>entries</code>.
     */
    private Object[] readIndirect(HashMap entries, FormContext context, int number) throws IOException {
        ByteBuffer num = input.nextToken(), gen = input.nextToken(), obj = input.nextToken();
        if (obj == null || !obj.equals("obj")) {
            throw new IOException("No object at " + input.tell());
        }
        int n = num.parseInt(), g = gen.parseInt();
        if (number >= 0 && n != number) {
            throw new IOException("Object " + n + " found where " + number + " was expected");
        }
        EncryptionHandler decryptor = number >= 0 && number != encryptNumber ? encryptionHandler : null;
        if (decryptor != null) {
            decryptor.setObject(n, g);
        }
        PDFObject o = readObject(context == null ? new FormContext() : context, decryptor, input, null, null);
        int mark = input.tell();
        ByteBuffer next = input.nextToken();
        if (next != null && next.equals("stream") && o instanceof PDFDictionary) {
            PDFDictionary dict = (PDFDictionary)o;
            int c = input.read();
            if (c == '\r') {
                if (input.read() != '\n') {
                    input.unread();
                }
            } else if (c != '\n' && c >= 0) {
                input.unread();
            }
            int start = input.tell();
            int length = -1;
            PDFObject len = entries == null ? dict.get(LENGTH) : resolveDirect(dict.get(LENGTH), entries, null);
            if (len instanceof PDFNumber) {
                length = len.intValue();
            }
            boolean ok = false;
            if (length >= 0 && start + length <= input.length()) {
                input.seek(start + length);
                ByteBuffer end = input.nextToken();
                ok = end != null && end.equals("endstream");
            }
            if (!ok) {
                // The length is wrong or missing: the data runs to "endstream", less a line end
                input.seek(start);
                if (!input.search(PDFObject.toBytes("endstream"))) {
                    throw new IOException("No endstream for object " + n);
                }
                int end = input.tell();
                input.seek(end - 1);
                if (end > start && input.read() == '\n') {
                    end--;
                }
                input.seek(end - 1);
                if (end > start && input.read() == '\r') {
                    end--;
                }
                length = end - start;
                input.seek(end);
                input.nextToken();
            }
            int after = input.tell();
            byte[] data = new byte[length];
            input.seek(start);
            for (int read = 0, k; read < length; read += k) {
                if ((k = input.read(data, read, length - read)) < 0) {
                    throw new IOException("Stream data of object " + n + " cut short");
                }
            }
            input.seek(after);
            dict.remove(LENGTH);
            o = new PDFStream(dict, decryptStream(data, dict, number, g));
        } else {
            input.seek(mark);
        }
        return new Object[] { o, Integer.valueOf(n), Integer.valueOf(g) };
    }

    /*
     * Return a value with a reference to a simple value or a dictionary replaced by
     * that object, read on its own (for stream lengths and the encryption set-up).
     */
    private PDFObject resolveDirect(PDFObject o, HashMap entries, HashSet seen) throws IOException {
        if (!(o instanceof Reference)) {
            return o;
        }
        Reference r = (Reference)o;
        if (seen == null) {
            seen = new HashSet();
        }
        if (!seen.add(Integer.valueOf(r.number))) {
            throw new IOException("Reference loop at object " + r.number);
        }
        int[] entry = (int[])entries.get(Integer.valueOf(r.number));
        PDFObject target = readEntry(r.number, entry, entries, new FormContext(), -1);
        return target == null ? PDFObject.NULL : resolveDirect(target, entries, seen);
    }

    /*
     * Read the object a cross-reference entry places, or return null for a free entry.
     * Strings are decrypted as object <code>decryptAs</code> if it is not -1.
     */
    private PDFObject readEntry(int number, int[] entry, HashMap entries, FormContext context, int decryptAs) throws IOException {
        if (entry == null || entry[0] == 0) {
            return null;
        }
        if (entry[0] == 1) {
            int pos = input.tell();
            input.seek(entry[1]);
            try {
                return (PDFObject)readIndirect(entries, context, decryptAs < 0 ? -1 : number)[0];
            } finally {
                input.seek(pos);
            }
        }
        int[] header = objectStreamHeader(entry[1], entries);
        int index = entry[2];
        if (index * 2 >= header.length || header[index * 2] != number) {
            throw new IOException("Object " + number + " is not in object stream " + entry[1]);
        }
        int[] stm = (int[])entries.get(Integer.valueOf(entry[1]));
        ContentStream in = new ContentStream(new ByteArrayInputStream((byte[])decoded.get(Integer.valueOf(stm[1]))));
        in.seek(header[header.length - 1] + header[index * 2 + 1]);
        return readObject(context, null, in, null, null);
    }

    /*
     * Return the header of an object stream, { number, offset, ... , First }, keeping
     * its decoded data for its members to be read from.
     */
    private int[] objectStreamHeader(int number, HashMap entries) throws IOException {
        int[] entry = (int[])entries.get(Integer.valueOf(number));
        if (entry == null || entry[0] != 1) {
            throw new IOException("No object stream " + number);
        }
        Integer key = Integer.valueOf(entry[1]);
        int[] header = (int[])headers.get(key);
        if (header == null) {
            PDFObject o = readEntry(number, entry, entries, new FormContext(), number);
            if (!(o instanceof FormXObject)) {
                throw new IOException("Object " + number + " is not an object stream");
            }
            PDFDictionary dict = ((FormXObject)o).getDictionary();
            int n = ((PDFNumber)resolveDirect(dict.get("N"), entries, null)).intValue();
            int first = ((PDFNumber)resolveDirect(dict.get("First"), entries, null)).intValue();
            byte[] data = ContentStream.loadStream(((FormXObject)o).getInputStream());
            ContentStream in = new ContentStream(new ByteArrayInputStream(data));
            header = new int[n * 2 + 1];
            for (int i = 0; i < n * 2; i++) {
                header[i] = in.nextToken().parseInt();
            }
            header[n * 2] = first;
            headers.put(key, header);
            decoded.put(key, data);
        }
        return header;
    }

    private final HashMap headers = new HashMap();     // object stream offset to its header
    private final HashMap decoded = new HashMap();     // object stream offset to its decoded data
    private int encryptNumber = -1;                    // the object number of the encryption dictionary
    private boolean encryptMetadata = true;

    /*
     * Merge trailers, oldest first, into the trailer of a revision; the later entries win.
     * Each revision gets its own copy of what they hold.
     */
    private static PDFDictionary mergeTrailers(List trailers) {
        PDFDictionary d = new PDFDictionary();
        for (int i = 0; i < trailers.size(); i++) {
            PDFDictionary t = (PDFDictionary)trailers.get(i);
            for (Iterator it = t.entries().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry)it.next();
                d.put((String)e.getKey(), ((PDFObject)e.getValue()).copy(new IdentityMap()));
            }
        }
        d.remove(PREV);
        d.remove(XREFSTM);
        return d;
    }

    /*
     * Read every object of a revision, replace each reference by the object it
     * names, and build the revision's object table. Dictionaries, arrays and
     * streams become indirect objects in the table; a reference to any other value
     * (a number, a name) is replaced by the value itself.
     */
    private FormContext load(FormContext previous, int end, HashMap entries, PDFDictionary trailer) throws IOException {
        HashMap loaded = new HashMap();
        HashSet inStreams = new HashSet();
        FormContext context = new FormContext(previous, end, trailer);
        List numbers = new ArrayList(entries.keySet());
        Collections.sort(numbers);
        for (int i = 0; i < numbers.size(); i++) {
            Integer key = (Integer)numbers.get(i);
            int[] entry = (int[])entries.get(key);
            PDFObject o = readEntry(key.intValue(), entry, entries, context, key.intValue());
            if (o == null) {
                continue;
            }
            PDFObject type = o instanceof FormXObject ? ((FormXObject)o).getDictionary().get(TYPE) : null;
            if (type instanceof PDFName && (((PDFName)type).getValue().equals("XRef") || ((PDFName)type).getValue().equals("ObjStm"))) {
                continue;
            }
            loaded.put(key, new Object[] { o, Integer.valueOf(entry[0] == 1 ? entry[2] : 0) });
            if (entry[0] == 2) {
                inStreams.add(key);
            }
        }
        for (int i = 0; i < numbers.size(); i++) {
            Integer key = (Integer)numbers.get(i);
            Object[] o = (Object[])loaded.get(key);
            if (o != null) {
                link((PDFObject)o[0], loaded, inStreams.contains(key));
            }
        }
        link(trailer, loaded, false);
        for (int i = 0; i < numbers.size(); i++) {
            Integer key = (Integer)numbers.get(i);
            Object[] o = (Object[])loaded.get(key);
            if (o != null && (o[0] instanceof PDFDictionary || o[0] instanceof PDFArray || o[0] instanceof FormXObject)) {
                PDFObject object = (PDFObject)o[0];
                object.setIndirect();
                context.addLoaded(key.intValue(), ((Integer)o[1]).intValue(), object);
            }
        }
        return context;
    }

    /*
     * Replace the references held by an object, and by the direct objects it holds,
     * with the objects they name (null for a free or missing object, or one of
     * another generation), and mark its dictionaries as unchanged.
     */
    private static void link(PDFObject o, HashMap loaded, boolean inStream) {
        if (o instanceof FormXObject) {
            o = ((FormXObject)o).getDictionary();
        }
        if (o instanceof PDFDictionary) {
            for (Iterator i = ((PDFDictionary)o).entries().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                PDFObject v = (PDFObject)e.getValue();
                if (v instanceof Reference) {
                    e.setValue(target((Reference)v, loaded));
                } else {
                    link(v, loaded, inStream);
                }
            }
            ((PDFDictionary)o).setModified(false);
        } else if (o instanceof PDFArray) {
            PDFArray a = (PDFArray)o;
            for (int i = 0; i < a.size(); i++) {
                PDFObject v = a.get(i);
                if (v instanceof Reference) {
                    a.set(i, target((Reference)v, loaded));
                } else {
                    link(v, loaded, inStream);
                }
            }
        } else if (o instanceof PDFString && inStream) {
            ((PDFString)o).offset = -1;     // not an offset in the file
        }
    }

    private static PDFObject target(Reference r, HashMap loaded) {
        Object[] o = (Object[])loaded.get(Integer.valueOf(r.number));
        if (o == null || ((Integer)o[1]).intValue() != r.generation) {
            return PDFObject.NULL;
        }
        return (PDFObject)o[0];
    }

    /**
     * Return the number of revisions (incremental updates, plus the original) in the document.
     */
    public int getNumberOfRevisions() {
        return revisions;
    }

    /**
     * Return the PDF version of the document, as the minor version number
     * (for example 4 for PDF 1.4), taking the catalog's Version entry into account.
     */
    int getVersion() {
        return version;
    }

    /**
     * Return the PDF version given in the file header.
     */
    int getOriginalVersion() {
        return originalVersion;
    }

    /**
     * Return the objects of the latest revision.
     */
    FormContext getObjects() {
        return objects;
    }

    /**
     * Return the data the document was read from.
     */
    ContentStream getInput() {
        return input;
    }

    /**
     * Return the encryption handler of an encrypted document, or null.
     */
    EncryptionHandler getEncryptionHandler() {
        return encryptionHandler;
    }

    /**
     * Return what the reader collected for checking signatures against the
     * revisions, for {@link FormContext#verifyRevisions}: the offsets at which
     * the revisions end in the file (an <code>int[]</code>, oldest first).
     */
    Object getSignatureInfo() {
        return signatureInfo;
    }

    /**
     * Return the trailer dictionary of the latest revision.
     */
    PDFObject getTrailer() {
        return trailer;
    }

    /**
     * Release the data the document was read from.
     */
    public void close() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                // nothing is left to release
            }
            input = null;
        }
    }

    /**
     * Release the data the document was read from.
     */
    public void finalize() {
        close();
    }

    /**
     * Return the value of a hexadecimal digit, or -1 if the character is not one.
     */
    static int hexValue(char c) {
        return Character.digit(c, 16);
    }

    /**
     * Return the object a single token stands for: a string, a name, a number,
     * a boolean or null.
     * @param token the token
     * @param decryptor the encryption handler strings are decrypted with, or null if they are not encrypted
     * @throws IllegalArgumentException if the token is not a complete object
     */
    static PDFObject parseObject(ByteBuffer token, EncryptionHandler decryptor) {
        char c = token.charAt(0);
        if (c == '(' || (c == '<' && (token.length() < 2 || token.charAt(1) != '<'))) {
            PDFString s = PDFString.parse(token);
            if (decryptor != null) {
                try {
                    PDFString d = new PDFString(decrypt(decryptor, s.getBytes()));
                    d.setHex(c == '<');
                    s = d;
                } catch (IOException e) {
                    throw new IllegalArgumentException("Cannot decrypt string: " + e);
                }
            }
            return s;
        }
        if (c == '/')
            return new PDFName(PDFName.decodeName(token));
        if (token.equals("true"))
            return PdfBoolean.TRUE;
        if (token.equals("false"))
            return PdfBoolean.FALSE;
        if (token.equals("null"))
            return PDFObject.NULL;
        if (c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9')) {
            String s = token.toString();
            try {
                if (s.indexOf('.') < 0)
                    return new PDFNumber(Integer.parseInt(s.charAt(0) == '+' ? s.substring(1) : s));
            } catch (NumberFormatException e) {
                // too large for an int: read it as a real number
            }
            return new PDFNumber(Float.parseFloat(s));
        }
        throw new IllegalArgumentException("Not an object: " + token);
    }

    /**
     * Read an object, or a run of dictionary entries, from a stream of tokens.
     * Arrays and dictionaries are read whole. References to indirect objects
     * ("n g R") are read as references, which the reader replaces by the objects
     * they name once it has read every object of the revision.
     * @param context the objects of the revision being read, or null if the data holds no references
     * @param decryptor the encryption handler strings are decrypted with, or null
     * @param in the tokens
     * @param first the first token of the object if it has been read already, or null
     * @param stop if not null, read dictionary entries (key, value) until this
     * keyword and return them as a dictionary: for example the entries of an
     * inline image, which end with <code>ID</code>
     * @return the object, or null at the end of the data
     */
    static PDFObject readObject(FormContext context, EncryptionHandler decryptor, ContentStream in, ByteBuffer first, String stop) throws IOException {
        if (stop != null) {
            PDFDictionary d = new PDFDictionary();
            for (;;) {
                ByteBuffer key = first != null ? first : in.nextToken();
                first = null;
                if (key == null)
                    throw new IOException("Missing " + stop);
                if (key.equals(stop))
                    return d;
                if (key.charAt(0) != '/')
                    throw new IOException("Not a name: " + key);
                d.put(PDFName.decodeName(key), readObject(context, decryptor, in, null, null));
            }
        }
        ByteBuffer token = first != null ? first : in.nextToken();
        if (token == null)
            return null;
        if (token.equals("[")) {
            PDFArray a = new PDFArray(8);
            for (;;) {
                ByteBuffer t = in.nextToken();
                if (t == null)
                    throw new IOException("Unterminated array");
                if (t.equals("]"))
                    return a;
                a.add(readValue(context, decryptor, in, t));
            }
        }
        if (token.equals("<<")) {
            PDFDictionary d = new PDFDictionary();
            for (;;) {
                ByteBuffer t = in.nextToken();
                if (t == null)
                    throw new IOException("Unterminated dictionary");
                if (t.equals(">>"))
                    return d;
                if (t.charAt(0) != '/')
                    throw new IOException("Not a name: " + t);
                d.put(PDFName.decodeName(t), readObject(context, decryptor, in, null, null));
            }
        }
        return readValue(context, decryptor, in, token);
    }

    /*
     * Read the value starting with the given token, which may be a reference "n g R".
     */
    private static PDFObject readValue(FormContext context, EncryptionHandler decryptor, ContentStream in, ByteBuffer token) throws IOException {
        if (token.equals("[") || token.equals("<<"))
            return readObject(context, decryptor, in, token, null);
        char c = token.charAt(0);
        if (c >= '0' && c <= '9' && token.indexOf('.') < 0) {
            // possibly the start of a reference: look at the next two tokens
            int mark = in.tell();
            ByteBuffer gen = in.nextToken();
            ByteBuffer r = gen == null ? null : in.nextToken();
            if (r != null && r.equals("R") && gen.length() > 0 && gen.charAt(0) >= '0' && gen.charAt(0) <= '9') {
                if (context == null)
                    throw new IOException("Reference " + token + " " + gen + " R with no document");
                return new Reference(token.parseInt(), gen.parseInt());
            }
            in.seek(mark);
        }
        int start = in.getTokenStart();
        PDFObject o = parseObject(token, decryptor);
        if (o instanceof PDFString && context != null) {
            ((PDFString)o).offset = start;
        }
        return o;
    }
}
