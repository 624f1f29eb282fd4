package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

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

    /**
     * A single indirect object in the table.
     */
    public static final class ObjectEntry {
        private PDFObject object;
        private final int number;
        private int generation;
        private boolean writable;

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
        if (source.root != null) {
            root = (PDFDictionary)copies.get(source.root);
        }
        for (int i = 1; i < source.table.size(); i++) {
            ObjectEntry e = (ObjectEntry)source.table.get(i);
            PDFObject copy = e == null ? null : (PDFObject)copies.get(e.object);
            table.add(copy == null ? null : new ObjectEntry(copy, e.number, e.generation));
            if (copy != null) {
                entries.put(copy, table.get(i));
            }
        }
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
     * Return the number of this revision, counting from 0.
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
     * Prepare the table for a document written without a signature: the document is
     * written whole, as a single revision, and the link to previous revisions is dropped.
     * @param signature the signature to keep the signed revisions for, or null for none
     * @param keptRevisions the number of loaded revisions to keep unchanged, 0 for none
     */
    void prepareUnsigned(FormSignature signature, int keptRevisions) {
        if (signature != null || keptRevisions > 0) {
            throw new UnsupportedOperationException("Keeping loaded revisions unchanged when writing (issue 5)");
        }
        fullRewrite = true;
        previous = null;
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
     * cross-reference table and/or stream, and the trailer.
     * @param trailer the document, whose entries make the trailer
     * @param out the stream to write to
     * @param encryptor the encryption to apply, or null
     * @param xrefTable whether to write a cross-reference table
     * @param xrefStream whether to write a cross-reference stream (with a table as
     * well, the table's trailer points to it)
     */
    void writeTo(PDF trailer, CountingOutputStream out, EncryptionHandler encryptor, boolean xrefTable, boolean xrefStream) throws IOException {
        if (previous != null && !fullRewrite) {
            throw new UnsupportedOperationException("Writing an incremental update of a loaded revision (issue 5)");
        }
        OutputProfile profile = trailer.getBasicOutputProfile();
        compressing = !profile.isDenied(OutputProfile.Feature.RegularCompression);
        int version = profile.getVersion();
        if (xrefStream && version < 5) {
            version = 5;
        }

        PDFObject.writeString("%PDF-1." + version + "\n", out);
        out.write(new byte[] { '%', (byte)0xE2, (byte)0xE3, (byte)0xCF, (byte)0xD3, '\n' });

        int size = table.size();
        long[] offsets = new long[size + 1];
        int[] generations = new int[size + 1];
        PDFObject encryptDictionary = encryptor == null ? null : encryptor.getDictionary();
        for (int i = 1; i < size; i++) {
            ObjectEntry e = (ObjectEntry)table.get(i);
            if (e == null || !e.writable) {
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
            ByteArrayOutputStream data = new ByteArrayOutputStream((size + 1) * 7);
            for (int i = 0; i <= size; i++) {
                boolean used = offsets[i] != 0;
                long value = used ? offsets[i] : 0;
                int gen = used ? generations[i] : (i == 0 ? 65535 : 0);
                data.write(used ? 1 : 0);
                for (int s = 24; s >= 0; s -= 8) {
                    data.write((int)(value >> s));
                }
                data.write(gen >> 8);
                data.write(gen);
            }
            xref.setData(data.toByteArray());
            PDFObject.writeString(size + " 0 obj\n", out);
            xref.writeTo(this, out, null);
            PDFObject.writeString("\nendobj\n", out);
        }
        if (xrefTable || !xrefStream) {
            long xrefOffset = out.tell();
            int count = xrefStream ? size + 1 : size;
            StringBuffer sb = new StringBuffer(count * 20 + 32);
            sb.append("xref\n0 ").append(count).append('\n');
            for (int i = 0; i < count; i++) {
                if (offsets[i] != 0) {
                    sb.append(pad(Long.toString(offsets[i]), 10)).append(' ').append(pad(Integer.toString(generations[i]), 5)).append(" n\r\n");
                } else {
                    sb.append(i == 0 ? "0000000000 65535 f\r\n" : "0000000000 00000 f\r\n");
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

    private static String pad(String s, int len) {
        StringBuffer sb = new StringBuffer(len);
        for (int i = s.length(); i < len; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    /**
     * Replace the references to loaded objects with the objects themselves.
     */
    void resolve() {
        throw new UnsupportedOperationException("Resolving the references of a loaded document (issue 9)");
    }

    /**
     * Check that the signed revisions of a loaded document match the bytes they were signed over.
     */
    void verifyRevisions(ContentStream input, Object signatureInfo) {
        throw new UnsupportedOperationException("Verifying the signed revisions of a loaded document (issue 9)");
    }
}
