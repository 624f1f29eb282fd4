package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

/**
 * The object table of a document: every indirect object with its object number and
 * generation, one table per revision with a link to the previous revision. It also
 * writes the document: the header, every object, the cross-reference table and/or
 * stream, and the trailer.
 */
public class FormContext {

    // Deeper than this, markReachable and markWritable queue objects instead of recursing
    private static final int MAX_DEPTH = 256;

    // Entries of a trailer or cross-reference stream that describe the cross-reference itself
    private static final String[] XREF_KEYS = {
        "Size", "Prev", "XRefStm", "Type", "W", "Index", "Filter", "DecodeParms", "Length", "DL"
    };

    private FormContext previous;
    private int revision;
    private PDFDictionary root;
    private List table;                 // ObjectEntry by object number, null where free
    private IdentityHashMap entries;    // PDFObject to ObjectEntry
    private LinkedList pending;         // objects left for the outermost walk
    private boolean compressing;
    private boolean fullRewrite;
    private List loaded;                // the objects as loaded, by object number, null for a new document

    // Where a loaded revision was read from, for an incremental update written after it
    private ContentStream source;       // the bytes of the file, or null
    private int sourceEnd;              // the number of those bytes that make up this revision
    private int sourceXRef;             // the offset of this revision's cross-reference section
    private FormContext base;           // the revision prepareUnsigned chose to write an update after

    /**
     * A single indirect object in the table.
     */
    public static final class ObjectEntry {
        private PDFObject object;
        private final int number;
        private int generation;
        private boolean writable;
        private byte[] loadedDigest;    // the digest of the object as loaded, or null

        ObjectEntry(PDFObject object, int number, int generation) {
            this.object = object;
            this.number = number;
            this.generation = generation;
        }

        /**
         * Return the object.
         */
        public PDFObject getObject() {
            return object;
        }

        /**
         * Return the object number.
         */
        public int getObjectNumber() {
            return number;
        }

        /**
         * Return the generation number.
         */
        public int getGeneration() {
            return generation;
        }
    }

    /**
     * Create an empty table for a new document.
     */
    public FormContext() {
        table = new ArrayList();
        table.add(null);        // object 0 is always free
        entries = new IdentityHashMap();
    }

    /*
     * Create a copy of a table for a copied document: each object that has been
     * copied keeps its number and generation under its copy.
     */
    FormContext(FormContext source, IdentityMap copies) {
        this();
        previous = source.previous;
        revision = source.revision;
        fullRewrite = source.fullRewrite;
        this.source = source.source;
        sourceEnd = source.sourceEnd;
        sourceXRef = source.sourceXRef;
        base = source.base == source ? this : source.base;
        if (source.root != null) {
            root = (PDFDictionary)copies.get(source.root);
        }
        for (int i = 1; i < source.table.size(); i++) {
            ObjectEntry e = (ObjectEntry)source.table.get(i);
            PDFObject copy = e == null ? null : (PDFObject)copies.get(e.object);
            table.add(copy == null ? null : new ObjectEntry(copy, e.number, e.generation));
            if (copy != null) {
                ((ObjectEntry)table.get(i)).loadedDigest = e.loadedDigest;
                entries.put(copy, table.get(i));
            }
        }
    }

    /*
     * Create the table of a revision loaded from a file, to be filled with
     * {@link #addLoaded}.
     * @param previous the table of the revision before, or null if this is the first
     * @param revision the offset at which this revision ends in the file
     * @param trailer the trailer of this revision
     */
    FormContext(FormContext previous, int revision, PDFDictionary trailer) {
        this();
        this.previous = previous;
        this.revision = revision;
        this.root = trailer;
        loaded = new ArrayList();
    }

    /*
     * Add an object loaded from the file, under the number and generation it was loaded with.
     */
    void addLoaded(int number, int generation, PDFObject object) {
        while (table.size() <= number) {
            table.add(null);
        }
        while (loaded.size() <= number) {
            loaded.add(null);
        }
        ObjectEntry e = new ObjectEntry(object, number, generation);
        table.set(number, e);
        entries.put(object, e);
        loaded.set(number, object);
    }

    /**
     * Return the trailer dictionary this revision was loaded with, or null for a new document.
     */
    PDFDictionary getRoot() {
        return root;
    }

    /**
     * Return the table of the previous revision, or null if this is the first.
     */
    FormContext previousRevision() {
        return previous;
    }

    /**
     * Return the number of this revision: the offset at which it ends in the file
     * it was loaded from (just after its <code>%%EOF</code> line), which is where
     * a signature over it ends; 0 for a new document.
     */
    int getRevisionNumber() {
        return revision;
    }

    /**
     * Record that <code>replacement</code> takes the place of <code>old</code>: it gets
     * the object number and generation <code>old</code> had. Nothing happens if
     * <code>old</code> is null or has no number.
     */
    void register(PDFObject old, PDFObject replacement) {
        if (old == null || old == replacement) {
            return;
        }
        ObjectEntry e = (ObjectEntry)entries.remove(old);
        if (e != null) {
            ObjectEntry prior = (ObjectEntry)entries.remove(replacement);
            if (prior != null) {
                table.set(prior.number, null);
            }
            e.object = replacement;
            entries.put(replacement, e);
        }
    }

    /**
     * Return an iterator over the {@link ObjectEntry} of every object in the table,
     * in order of object number.
     */
    Iterator entryIterator() {
        List list = new ArrayList(entries.size());
        for (int i = 1; i < table.size(); i++) {
            if (table.get(i) != null) {
                list.add(table.get(i));
            }
        }
        return list.iterator();
    }

    /**
     * Return the entry of the specified object, or null if it has no number.
     */
    ObjectEntry findEntry(PDFDictionary object) {
        return (ObjectEntry)entries.get(object);
    }

    /*
     * Return the entry of an object, giving it the next free number if it has none.
     */
    private ObjectEntry entryFor(PDFObject object) {
        ObjectEntry e = (ObjectEntry)entries.get(object);
        if (e == null) {
            e = new ObjectEntry(object, table.size(), 0);
            table.add(e);
            entries.put(object, e);
        }
        return e;
    }

    /**
     * Write a reference to an indirect object: "n g R".
     * @throws IllegalStateException if the object has not been given a number
     */
    void writeReference(PDFObject object, OutputStream out) throws IOException {
        ObjectEntry e = (ObjectEntry)entries.get(object);
        if (e == null) {
            throw new IllegalStateException("No object number assigned to " + object.getClass().getName());
        }
        PDFObject.writeString(e.number + " " + e.generation + " R", out);
    }

    /**
     * Return true if streams without a filter are compressed when written.
     */
    boolean isCompressing() {
        return compressing;
    }

    /**
     * Prepare the table for a document written without a signature. With no
     * signature and no revisions to keep, the document is written whole, as a single
     * revision, and the link to previous revisions is dropped. Otherwise the loaded
     * revisions the signature covers, or the first <code>keptRevisions</code> of them
     * if that is more, are kept byte for byte, and the document is written as an
     * incremental update after them.
     * @param signature the signature to keep the signed revisions for, or null for none
     * @param keptRevisions the number of loaded revisions to keep unchanged, 0 for none
     * @throws IllegalStateException if a revision to keep was not read from a file
     */
    void prepareUnsigned(FormSignature signature, int keptRevisions) {
        int keep = keptRevisions;
        if (signature != null) {
            keep = Math.max(keep, signature.getNumberOfRevisionsCovered());
        }
        if (keep <= 0) {
            fullRewrite = true;
            previous = null;
            base = null;
            return;
        }
        List chain = new ArrayList();
        for (FormContext c = this; c != null; c = c.previous) {
            chain.add(0, c);
        }
        FormContext kept = (FormContext)chain.get(Math.min(keep, chain.size()) - 1);
        if (kept.source == null) {
            throw new IllegalStateException("Revision " + keep + " was not read from a file, so it cannot be kept");
        }
        base = kept;
        fullRewrite = false;
    }

    /**
     * For the loading side: record that this revision was read from <code>source</code>,
     * of which it takes the first <code>end</code> bytes, with its cross-reference
     * section at <code>xrefOffset</code>. The table grows to the <code>/Size</code> of
     * the revision's trailer, so new objects get numbers no revision has used. A
     * document written after this revision with a signature, or kept by
     * {@link #prepareUnsigned}, is written as an incremental update: these bytes
     * unchanged, then the objects that are new or changed.
     */
    void setSource(ContentStream source, int end, int xrefOffset) {
        this.source = source;
        sourceEnd = end;
        sourceXRef = xrefOffset;
        PDFObject size = root == null ? null : root.get("Size");
        while (size instanceof PDFNumber && table.size() < size.intValue()) {
            table.add(null);
        }
    }

    /**
     * For the loading side, once the objects of this revision are resolved: remember
     * how each object in the table is written now, so that an incremental update
     * after this revision writes only the objects that are written differently since.
     */
    void recordLoadedState() {
        for (int i = 1; i < table.size(); i++) {
            ObjectEntry e = (ObjectEntry)table.get(i);
            if (e != null) {
                e.loadedDigest = digest(e.object);
            }
        }
    }

    /*
     * Return a digest of how an object is written without compression or encryption,
     * or null if it cannot be written yet (it refers to an object with no number).
     */
    private byte[] digest(PDFObject object) {
        boolean compress = compressing;
        compressing = false;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            object.writeTo(this, new DigestOutputStream(OutputStream.nullOutputStream(), md), null);
            return md.digest();
        } catch (IllegalStateException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e.toString());
        } finally {
            compressing = compress;
        }
    }

    /**
     * Start numbering for a write: every object already in the table keeps its
     * number, and is not to be written until {@link #markWritable} finds it again.
     */
    void assignNumbers() {
        for (int i = 1; i < table.size(); i++) {
            ObjectEntry e = (ObjectEntry)table.get(i);
            if (e != null) {
                e.writable = false;
            }
        }
        pending = null;
    }

    /**
     * Give every indirect object reachable from <code>object</code> a number if it has
     * none, in the order they are reached, without changing anything.
     * @param object the object to start from (may be null)
     * @param seen the objects walked already
     * @param depth the depth of the calling walk, 0 at the top
     */
    void markReachable(PDFObject object, IdentitySet seen, int depth) {
        walk(object, seen, depth, false);
    }

    /**
     * Prepare <code>object</code> and everything it refers to for writing, and mark
     * them to be written. Pages, the form and dictionaries that build entries at
     * write time bring themselves up to date first.
     * @param object the object to start from (may be null)
     * @param seen the objects walked already
     * @param depth the depth of the calling walk, 0 at the top
     */
    void markWritable(PDFObject object, IdentitySet seen, int depth) {
        walk(object, seen, depth, true);
    }

    private void walk(PDFObject object, IdentitySet seen, int depth, boolean write) {
        if (object == null) {
            return;
        }
        if (depth > MAX_DEPTH) {
            if (pending == null) {
                pending = new LinkedList();
            }
            pending.add(object);
            return;
        }
        if (!seen.add(object)) {
            return;
        }
        if (write) {
            prepare(object);
        }
        if (object.isIndirect()) {
            ObjectEntry e = entryFor(object);
            if (write) {
                e.writable = true;
            }
        }
        Iterator children = null;
        if (object instanceof PDFDictionary) {
            children = ((PDFDictionary)object).getChildIterator();
        } else if (object instanceof PDFArray) {
            children = ((PDFArray)object).getChildIterator();
        } else if (object instanceof FormXObject) {
            children = ((FormXObject)object).getDictionary().getChildIterator();
        } else if (object instanceof PDFColorSpace && ((PDFColorSpace)object).getObject() != null) {
            children = Collections.singletonList(((PDFColorSpace)object).getObject()).iterator();
        }
        if (children != null) {
            List list = new ArrayList();
            while (children.hasNext()) {
                list.add(children.next());
            }
            for (int i = 0; i < list.size(); i++) {
                walk((PDFObject)list.get(i), seen, depth + 1, write);
            }
        }
        if (depth == 0) {
            while (pending != null && !pending.isEmpty()) {
                walk((PDFObject)pending.removeFirst(), seen, 0, write);
            }
        }
    }

    /*
     * Let an object bring itself up to date before it is written.
     */
    private void prepare(PDFObject object) {
        if (object instanceof PDFPage) {
            PDFPage page = (PDFPage)object;
            page.prepareForWrite();
            page.validateAnnotations(this);
            page.removeLinkedAnnotations();
        }
        if (object instanceof Form) {
            ((Form)object).writeAcroForm(this);
        }
        if (object instanceof PDFDictionary) {
            ((PDFDictionary)object).prepareForOutput();
            ((PDFDictionary)object).prerender(this);
        } else if (object instanceof FormXObject) {
            ((FormXObject)object).flush();
        }
    }

    /**
     * Write the document: the header, every object marked to be written, the
     * cross-reference table and/or stream, and the trailer. A document loaded from a
     * file and written with a signature, or after {@link #prepareUnsigned} chose
     * revisions to keep, is written as an incremental update instead: the bytes of
     * the kept revision, the objects that are new or changed since (all objects
     * marked to be written if later revisions are dropped), a cross-reference
     * section for them alone and a trailer pointing back with <code>/Prev</code>.
     * @param trailer the document, whose entries make the trailer
     * @param out the stream to write to
     * @param encryptor the encryption to apply, or null
     * @param xrefTable whether to write a cross-reference table
     * @param xrefStream whether to write a cross-reference stream (with a table as
     * well, the table's trailer points to it)
     */
    void writeTo(PDF trailer, CountingOutputStream out, EncryptionHandler encryptor, boolean xrefTable, boolean xrefStream) throws IOException {
        writeTo(trailer, trailer.getBasicOutputProfile(), out, encryptor, xrefTable, xrefStream);
    }

    /*
     * Write the document as above, with the trailer entries and the output profile
     * (the PDF version, and whether streams are compressed) given apart.
     */
    void writeTo(PDFDictionary trailer, OutputProfile profile, CountingOutputStream out, EncryptionHandler encryptor, boolean xrefTable, boolean xrefStream) throws IOException {
        FormContext kept = fullRewrite ? null : base != null ? base : source != null ? this : null;
        compressing = !profile.isDenied(OutputProfile.Feature.RegularCompression);
        int version = profile.getVersion();
        if (xrefStream && version < 5) {
            version = 5;
        }

        if (kept == null) {
            PDFObject.writeString("%PDF-1." + version + "\n", out);
            out.write(new byte[] { '%', (byte)0xE2, (byte)0xE3, (byte)0xCF, (byte)0xD3, '\n' });
        } else {
            // The kept revision, byte for byte
            InputStream in = kept.source.getBuffer();
            byte[] buf = new byte[8192];
            int last = '\n';
            for (int left = kept.sourceEnd, n; left > 0 && (n = in.read(buf, 0, Math.min(buf.length, left))) >= 0; left -= n) {
                if (n > 0) {
                    out.write(buf, 0, n);
                    last = buf[n - 1];
                }
            }
            in.close();
            if (last != '\n' && last != '\r') {
                out.write('\n');
            }
        }

        int size = table.size();
        long[] offsets = new long[size + 1];
        int[] generations = new int[size + 1];
        PDFObject encryptDictionary = encryptor == null ? null : encryptor.getDictionary();
        for (int i = 1; i < size; i++) {
            ObjectEntry e = (ObjectEntry)table.get(i);
            if (e == null || !e.writable) {
                continue;
            }
            if (kept == this && e.loadedDigest != null && Arrays.equals(e.loadedDigest, digest(e.object))) {
                continue;
            }
            offsets[i] = out.tell();
            generations[i] = e.generation;
            EncryptionHandler objectEncryptor = e.object == encryptDictionary ? null : encryptor;
            if (objectEncryptor != null) {
                objectEncryptor.setObject(e.number, e.generation);
            }
            PDFObject.writeString(e.number + " " + e.generation + " obj\n", out);
            e.object.writeTo(this, out, objectEncryptor);
            PDFObject.writeString("\nendobj\n", out);
        }

        // The trailer, without the entries of the cross-reference it may have been read with
        PDFDictionary trailerDictionary = new PDFDictionary();
        trailerDictionary.putAll(trailer);
        for (int i = 0; i < XREF_KEYS.length; i++) {
            trailerDictionary.remove(XREF_KEYS[i]);
        }
        if (kept != null) {
            trailerDictionary.put("Prev", new PDFNumber(kept.sourceXRef));
        }
        long xrefStreamOffset = -1;
        if (xrefStream) {
            xrefStreamOffset = out.tell();
            offsets[size] = xrefStreamOffset;
            FormXObject xref = new FormXObject();
            PDFDictionary dict = xref.getDictionary();
            dict.putAll(trailerDictionary);
            dict.put("Type", new PDFName("XRef"));
            dict.put("Size", new PDFNumber(size + 1));
            PDFArray widths = new PDFArray(3);
            widths.add(new PDFNumber(1));
            widths.add(new PDFNumber(4));
            widths.add(new PDFNumber(2));
            dict.put("W", widths);
            int[] sections = sections(offsets, size + 1, kept != null);
            if (kept != null) {
                PDFArray index = new PDFArray(sections.length);
                for (int i = 0; i < sections.length; i++) {
                    index.add(new PDFNumber(sections[i]));
                }
                dict.put("Index", index);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream((size + 1) * 7);
            for (int s = 0; s < sections.length; s += 2) {
                for (int i = sections[s]; i < sections[s] + sections[s + 1]; i++) {
                    boolean used = offsets[i] != 0;
                    long value = used ? offsets[i] : 0;
                    int gen = used ? generations[i] : (i == 0 ? 65535 : 0);
                    data.write(used ? 1 : 0);
                    for (int b = 24; b >= 0; b -= 8) {
                        data.write((int)(value >> b));
                    }
                    data.write(gen >> 8);
                    data.write(gen);
                }
            }
            xref.setData(data.toByteArray());
            PDFObject.writeString(size + " 0 obj\n", out);
            xref.writeTo(this, out, null);
            PDFObject.writeString("\nendobj\n", out);
        }
        if (xrefTable || !xrefStream) {
            long xrefOffset = out.tell();
            int count = xrefStream ? size + 1 : size;
            int[] sections = sections(offsets, count, kept != null);
            StringBuffer sb = new StringBuffer(count * 20 + 32);
            sb.append("xref\n");
            for (int s = 0; s < sections.length; s += 2) {
                sb.append(sections[s]).append(' ').append(sections[s + 1]).append('\n');
                for (int i = sections[s]; i < sections[s] + sections[s + 1]; i++) {
                    if (offsets[i] != 0) {
                        sb.append(pad(Long.toString(offsets[i]), 10)).append(' ').append(pad(Integer.toString(generations[i]), 5)).append(" n\r\n");
                    } else {
                        sb.append(i == 0 ? "0000000000 65535 f\r\n" : "0000000000 00000 f\r\n");
                    }
                }
            }
            sb.append("trailer\n");
            PDFObject.writeString(sb.toString(), out);
            trailerDictionary.put("Size", new PDFNumber(count));
            if (xrefStream) {
                trailerDictionary.put("XRefStm", new PDFNumber((int)xrefStreamOffset));
            }
            trailerDictionary.writeTo(this, out, null);
            PDFObject.writeString("\nstartxref\n" + xrefOffset + "\n%%EOF\n", out);
        } else {
            PDFObject.writeString("startxref\n" + xrefStreamOffset + "\n%%EOF\n", out);
        }
        out.flush();
    }

    /*
     * Return the subsections of a cross-reference section as pairs of first object
     * number and count: the one subsection 0 to count for a whole document, or for an
     * incremental update each run of objects written.
     */
    private static int[] sections(long[] offsets, int count, boolean update) {
        if (!update) {
            return new int[] { 0, count };
        }
        List list = new ArrayList();
        for (int i = 1; i < count; i++) {
            if (offsets[i] != 0 && (i == 1 || offsets[i - 1] == 0)) {
                list.add(new int[] { i, 0 });
            }
            if (offsets[i] != 0) {
                ((int[])list.get(list.size() - 1))[1]++;
            }
        }
        int[] result = new int[list.size() * 2];
        for (int i = 0; i < list.size(); i++) {
            result[i * 2] = ((int[])list.get(i))[0];
            result[i * 2 + 1] = ((int[])list.get(i))[1];
        }
        return result;
    }

    private static String pad(String s, int len) {
        StringBuffer sb = new StringBuffer(len);
        for (int i = s.length(); i < len; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    /**
     * Replace the references to loaded objects with the objects themselves: every
     * loaded object that has since been replaced by another (see {@link #register})
     * is replaced by it wherever the objects of this revision and its trailer hold it.
     */
    void resolve() {
        if (loaded == null) {
            return;     // nothing was loaded, so nothing refers to a loaded object
        }
        IdentityMap replaced = new IdentityMap();
        for (int i = 1; i < loaded.size(); i++) {
            PDFObject old = (PDFObject)loaded.get(i);
            ObjectEntry e = i < table.size() ? (ObjectEntry)table.get(i) : null;
            if (old != null && e != null && e.object != old) {
                replaced.put(old, e.object);
                loaded.set(i, e.object);
            }
        }
        if (replaced.size() == 0) {
            return;
        }
        IdentitySet seen = new IdentitySet();
        replaceIn(root, replaced, seen);
        for (int i = 1; i < table.size(); i++) {
            ObjectEntry e = (ObjectEntry)table.get(i);
            if (e != null) {
                replaceIn(e.object, replaced, seen);
            }
        }
    }

    // Replace the values held by o, and by the direct objects it holds, that have been replaced
    private static void replaceIn(PDFObject o, IdentityMap replaced, IdentitySet seen) {
        if (o instanceof FormXObject) {
            o = ((FormXObject)o).getDictionary();
        }
        if (o == null || !seen.add(o)) {
            return;
        }
        if (o instanceof PDFDictionary) {
            for (Iterator i = ((PDFDictionary)o).entries().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                PDFObject v = (PDFObject)replaced.get(e.getValue());
                if (v != null) {
                    e.setValue(v);
                } else if (!((PDFObject)e.getValue()).isIndirect()) {
                    replaceIn((PDFObject)e.getValue(), replaced, seen);
                }
            }
        } else if (o instanceof PDFArray) {
            PDFArray a = (PDFArray)o;
            for (int i = 0; i < a.size(); i++) {
                PDFObject v = (PDFObject)replaced.get(a.get(i));
                if (v != null) {
                    a.set(i, v);
                } else if (!a.get(i).isIndirect()) {
                    replaceIn(a.get(i), replaced, seen);
                }
            }
        }
    }

    /**
     * Check that the signatures of a loaded document lie where they say: the
     * <code>/ByteRange</code> of each signature dictionary starts at the start of the
     * file, its ranges follow each other within the file, each gap between them holds
     * exactly the <code>/Contents</code> string, and the last range ends where a
     * revision of the file ends, so the signed bytes are that revision whole.
     * @param input the data the document was read from
     * @param signatureInfo the offsets at which the revisions of the file end, oldest first
     * @throws IllegalStateException if a signature does not match the file
     */
    void verifyRevisions(ContentStream input, Object signatureInfo) {
        int[] ends = (int[])signatureInfo;
        for (int n = 1; n < table.size(); n++) {
            ObjectEntry e = (ObjectEntry)table.get(n);
            if (e == null || !(e.object instanceof PDFDictionary)) {
                continue;
            }
            PDFDictionary d = (PDFDictionary)e.object;
            if (!(d.get("ByteRange") instanceof PDFArray) || !(d.get("Contents") instanceof PDFString)) {
                continue;
            }
            PDFArray range = d.getArray("ByteRange");
            int pos = 0;
            for (int i = 0; i + 1 < range.size(); i += 2) {
                int start = range.getNumber(i).intValue(), length = range.getNumber(i + 1).intValue();
                if (start < pos || length < 0 || start + length > input.length() || (i == 0 && start != 0)) {
                    throw new IllegalStateException("Signature in object " + n + " has a byte range outside the file");
                }
                if (i > 0 && !isString(input, pos, start)) {
                    throw new IllegalStateException("Signature in object " + n + " leaves out more than its contents");
                }
                pos = start + length;
            }
            int offset = d.getString("Contents").getOffset();
            if (range.size() < 4 || (offset >= 0 && offset != range.getNumber(1).intValue())) {
                throw new IllegalStateException("Signature in object " + n + " does not leave out its contents");
            }
            boolean whole = false;
            for (int i = 0; i < ends.length; i++) {
                whole |= ends[i] == pos;
            }
            if (!whole) {
                throw new IllegalStateException("Signature in object " + n + " does not end where a revision ends");
            }
        }
    }

    // Return true if the bytes from start to end hold a single hex string and nothing else
    private static boolean isString(ContentStream input, int start, int end) {
        int pos = input.tell();
        try {
            input.seek(start);
            if (input.read() != '<') {
                return false;
            }
            for (int i = start + 1; i < end - 1; i++) {
                int c = input.read();
                if (PDFReader.hexValue((char)c) < 0 && c != ' ' && c != '\n' && c != '\r' && c != '\t' && c != '\f') {
                    return false;
                }
            }
            return input.read() == '>';
        } catch (IOException e) {
            return false;
        } finally {
            input.seek(pos);
        }
    }
}
