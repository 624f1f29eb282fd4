package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

/**
 * A PDF dictionary: an ordered map from keys (names, held as Strings) to PDF values.
 * The typed getters return null when a key is absent or holds null. Entries whose
 * key starts with an underscore are private to the library and are not written.
 */
public class PDFDictionary extends PDFObject {

    private static final String TYPE = "Type";
    private static final String SUBTYPE = "Subtype";
    private static final String PARENT = "Parent";
    private static final String RESOURCES = "Resources";
    private static final String DR = "DR";
    private static final String ROOT = "Root";
    private static final String ACROFORM = "AcroForm";
    private static final String METADATA = "Metadata";
    private static final String XML = "XML";

    private LinkedHashMap map;
    private PDF pdf;
    private String type;
    private boolean writing;

    /**
     * True once the dictionary has been changed (or was created rather than read).
     */
    boolean modified;

    /**
     * Create an empty dictionary.
     */
    public PDFDictionary() {
        map = new LinkedHashMap();
    }

    /**
     * Create a dictionary whose <code>/Type</code> entry is the name <code>type</code>.
     */
    public PDFDictionary(String type) {
        this();
        this.type = type;
        put(TYPE, new PDFName(type));
    }

    /**
     * Make sure the <code>/Type</code> entry holds the type given when the dictionary
     * was created (if one was given).
     */
    void setType() {
        if (type != null && !new PDFName(type).equals(get(TYPE))) {
            put(TYPE, new PDFName(type));
        }
    }

    /**
     * Mark this dictionary as a new object of its own: it is indirect and counts as changed.
     * Called by the constructors of the dictionaries that PDF requires to be indirect
     * (pages, annotations, outline items, fonts, embedded files, the encryption dictionary).
     */
    void initialize() {
        setIndirect();
        modified = true;
    }

    /**
     * Set whether this dictionary counts as changed since it was read.
     */
    void setModified(boolean modified) {
        this.modified = modified;
    }

    //----------------------------------------------------------------------------
    // The document

    /**
     * Return the document this dictionary belongs to, or null.
     */
    PDF getPDF() {
        return pdf;
    }

    /**
     * Set the document this dictionary belongs to. The dictionaries (and content
     * streams) it holds that belong to no document yet join it as well.
     */
    void setPDF(PDF pdf) {
        this.pdf = pdf;
        if (pdf != null) {
            adopt(this, pdf);
        }
    }

    // Let o, and every dictionary and stream reachable from it that belongs to no document, join pdf
    private static void adopt(PDFObject o, PDF pdf) {
        java.util.ArrayList stack = new java.util.ArrayList();
        IdentitySet seen = new IdentitySet();
        stack.add(o);
        seen.add(o);
        while (!stack.isEmpty()) {
            PDFObject x = (PDFObject)stack.remove(stack.size() - 1);
            if (x instanceof PDFDictionary) {
                PDFDictionary d = (PDFDictionary)x;
                if (d.pdf != null && x != o) {
                    continue;
                }
                d.pdf = pdf;
            } else if (x instanceof PDFStream) {
                PDFStream s = (PDFStream)x;
                if (s.getDocument() != null && x != o) {
                    continue;
                }
                s.setPDF(pdf);
            }
            if (x instanceof FormXObject) {
                x = ((FormXObject)x).getDictionary();
                if (((PDFDictionary)x).pdf == null) {
                    ((PDFDictionary)x).pdf = pdf;
                }
            }
            for (Iterator i = x.getChildIterator(); i.hasNext();) {
                Object c = i.next();
                if ((c instanceof PDFDictionary || c instanceof PDFArray || c instanceof FormXObject) && seen.add(c)) {
                    stack.add(c);
                }
            }
        }
    }

    //----------------------------------------------------------------------------
    // The map

    /**
     * Set the value of <code>key</code>, returning the previous value or null.
     * A null value removes the key.
     */
    public PDFObject put(String key, PDFObject value) {
        if (key == null) {
            throw new NullPointerException("Key is null");
        }
        if (value == null) {
            return remove(key);
        }
        modified = true;
        if (pdf != null && (value instanceof PDFDictionary ? ((PDFDictionary)value).pdf != pdf : value instanceof PDFStream ? ((PDFStream)value).getDocument() != pdf : value instanceof PDFArray || value instanceof FormXObject)) {
            adopt(value, pdf);
        }
        return (PDFObject)map.put(key.intern(), value);
    }

    /**
     * Return the value of <code>key</code> (which may be {@link PDFObject#NULL}), or null
     * if the key is absent. The result is typed as the caller needs it.
     */
    public <T extends PDFObject> T get(String key) {
        return (T)map.get(key);
    }

    /**
     * Remove <code>key</code>, returning its value or null.
     */
    public PDFObject remove(String key) {
        PDFObject old = (PDFObject)map.remove(key);
        if (old != null) {
            modified = true;
        }
        return old;
    }

    /**
     * Return true if <code>key</code> is present.
     */
    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    /**
     * Return a snapshot of the keys, in order. The set may be kept while the
     * dictionary changes.
     */
    public Set keySet() {
        return new LinkedHashSet(map.keySet());
    }

    /**
     * Return the live set of entries (<code>Map.Entry</code> from String to PDFObject),
     * in order. Entries may be removed through its iterator.
     */
    public Set entries() {
        return map.entrySet();
    }

    /**
     * Return the live collection of the values, in order.
     */
    public Collection getChildren() {
        return map.values();
    }

    /**
     * Return the number of entries.
     */
    public int size() {
        return map.size();
    }

    /**
     * Return true if there are no entries.
     */
    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Remove every entry.
     */
    public void clear() {
        if (!map.isEmpty()) {
            modified = true;
        }
        map.clear();
    }

    /**
     * Copy every entry of <code>dict</code> (which may be null) into this dictionary.
     * The values themselves are shared, not copied.
     */
    public void putAll(PDFDictionary dict) {
        if (dict != null && dict != this) {
            for (Iterator i = dict.map.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                map.put(e.getKey(), e.getValue());
            }
            modified = true;
        }
    }

    /**
     * Take over the entries of <code>source</code>, a dictionary read from a file
     * that this typed object (a form, an annotation) stands for from now on: its
     * entries, whether it is indirect, and its document if this has none.
     */
    void readFrom(PDFDictionary source) {
        putAll(source);
        if (source.isIndirect()) {
            setIndirect();
        }
        if (pdf == null) {
            pdf = source.pdf;
        }
    }

    /**
     * Move the value of <code>oldKey</code> to <code>newKey</code>. Nothing happens if
     * <code>oldKey</code> is absent.
     */
    public void rename(String oldKey, String newKey) {
        if (map.containsKey(oldKey)) {
            put(newKey, remove(oldKey));
        }
    }

    //----------------------------------------------------------------------------
    // Typed getters

    private PDFObject value(String key) {
        PDFObject o = get(key);
        return o == NULL ? null : o;
    }

    /**
     * Return this dictionary.
     */
    PDFDictionary getDictionary() {
        return this;
    }

    /**
     * Return the dictionary value of <code>key</code>, or null.
     * @throws ClassCastException if the value is not a dictionary
     */
    public PDFDictionary getDictionary(String key) {
        return (PDFDictionary)value(key);
    }

    /**
     * Return the array value of <code>key</code>, or null.
     * @throws ClassCastException if the value is not an array
     */
    public PDFArray getArray(String key) {
        return (PDFArray)value(key);
    }

    /**
     * Return the name value of <code>key</code>, or null.
     * @throws ClassCastException if the value is not a name
     */
    public PDFName getName(String key) {
        return (PDFName)value(key);
    }

    /**
     * Return the number value of <code>key</code>, or null.
     * @throws ClassCastException if the value is not a number
     */
    public PDFNumber getNumber(String key) {
        return (PDFNumber)value(key);
    }

    /**
     * Return the string value of <code>key</code>, or null.
     * @throws ClassCastException if the value is not a string
     */
    public PDFString getString(String key) {
        return (PDFString)value(key);
    }

    /**
     * Return the stream value of <code>key</code>, or null.
     * @throws ClassCastException if the value is not a stream
     */
    public PDFStream getStream(String key) {
        return (PDFStream)value(key);
    }

    /**
     * Return the boolean value of <code>key</code>, or null.
     * @throws ClassCastException if the value is not a boolean
     */
    public PdfBoolean getBoolean(String key) {
        return (PdfBoolean)value(key);
    }

    /**
     * Return the action value of <code>key</code>, or null. A plain dictionary read
     * from a file is turned into a PDFAction (which replaces it here and, if the
     * dictionary belongs to a document, in the document's object table); a
     * destination array becomes a go-to action.
     * @throws ClassCastException if the value is neither a dictionary nor an array
     */
    public PDFAction getAction(String key) {
        PDFObject o = value(key);
        if (o == null || o instanceof PDFAction) {
            return (PDFAction)o;
        } else if (o instanceof PDFArray) {
            return new PDFAction((PDFArray)o);
        }
        PDFDictionary d = (PDFDictionary)o;
        PDFAction action = new PDFAction();
        action.clear();
        action.putAll(d);
        if (d.isIndirect()) {
            action.setIndirect();
        }
        action.modified = d.modified;
        put(key, action);
        if (getPDF() != null) {
            getPDF().getObjectStore().register(d, action);
        }
        return action;
    }

    /**
     * Return the value of <code>key</code> from this dictionary or, if absent here, from the
     * nearest dictionary up the <code>/Parent</code> chain that has it (the inheritable
     * attributes of pages and fields: resources, boxes, rotation). Returns null if none
     * has it. The result is typed as the caller needs it.
     */
    public <T extends PDFObject> T getInherited(String key) {
        IdentitySet seen = new IdentitySet();
        for (PDFDictionary d = this; d != null && seen.add(d);) {
            PDFObject o = d.get(key);
            if (o != null && o != NULL) {
                return (T)o;
            }
            PDFObject parent = d.get(PARENT);
            d = parent instanceof PDFDictionary ? (PDFDictionary)parent : null;
        }
        return null;
    }

    /**
     * Return the named resource of the given category (such as a font), looked up in
     * the resources of this dictionary or its parents, then in the default resources
     * of the document's interactive form. Returns null if it is not found.
     */
    public PDFObject getResource(String category, String name) {
        PDFDictionary[] places = {
            (PDFDictionary)getInherited(RESOURCES), (PDFDictionary)getInherited(DR), null
        };
        PDF doc = getPDF();
        if (doc != null) {
            PDFDictionary root = doc.getDictionary(ROOT);
            PDFDictionary form = root == null ? null : root.getDictionary(ACROFORM);
            places[2] = form == null ? null : form.getDictionary(DR);
        }
        for (int i = 0; i < places.length; i++) {
            PDFDictionary cat = places[i] == null ? null : places[i].getDictionary(category);
            PDFObject o = cat == null ? null : cat.get(name);
            if (o != null && o != NULL) {
                return o;
            }
        }
        return null;
    }

    /**
     * Add <code>font</code> to this dictionary (a font resource dictionary) under
     * <code>name</code>, or under <code>name</code> followed by a number if that key
     * holds another font. Returns the key the font is held under.
     */
    public String addFont(String name, PDFFont font) {
        String key = name;
        for (int i = 1; containsKey(key) && get(key) != font; i++) {
            key = name + i;
        }
        if (get(key) != font) {
            put(key, font);
        }
        return key;
    }

    /**
     * Set the XML metadata stream (<code>/Metadata</code>) of this dictionary, or remove
     * it if <code>xml</code> is null. The stream holds the XML as UTF-8.
     */
    public void setMetadata(String xml) {
        if (xml == null) {
            remove(METADATA);
        } else {
            PDFStream stream = new PDFStream();
            stream.getDictionary().put(TYPE, new PDFName(METADATA));
            stream.getDictionary().put(SUBTYPE, new PDFName(XML));
            stream.setData(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            put(METADATA, stream);
        }
    }

    /**
     * Return a Reader over the XML metadata stream (<code>/Metadata</code>) of this
     * dictionary, read as UTF-8, or null if there is none.
     */
    public Reader readMetadata() throws IOException {
        PDFObject o = get(METADATA);
        if (!(o instanceof FormXObject)) {
            return null;
        }
        InputStream in = ((FormXObject)o).getInputStream();
        return in == null ? null : new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Return the dictionary value of <code>key</code>, first putting a new empty
     * dictionary there if it is absent.
     */
    public PDFDictionary getOrCreateDictionary(String key) {
        PDFDictionary d = getDictionary(key);
        if (d == null) {
            d = new PDFDictionary();
            put(key, d);
        }
        return d;
    }

    /**
     * Return the array value of <code>key</code>, first putting a new empty array with
     * the given initial capacity there if it is absent.
     */
    public PDFArray ensureArray(String key, int capacity) {
        PDFArray a = getArray(key);
        if (a == null) {
            a = new PDFArray(capacity);
            put(key, a);
        }
        return a;
    }

    //----------------------------------------------------------------------------
    // Hooks for reading and writing

    /**
     * Called before the document is written, to bring entries up to date.
     * A plain dictionary has nothing to bring up to date; subclasses that
     * keep state outside their entries override this.
     */
    void prepareForOutput() {
    }

    /**
     * Called by the writer before this object is written, with the object table.
     * A plain dictionary has nothing to prepare; subclasses that build entries
     * at write time (fonts, outlines) override this.
     */
    void prerender(FormContext context) {
    }

    /**
     * Called once a dictionary has been read, to rebuild state held outside its
     * entries. A plain dictionary has none; subclasses override this.
     */
    void collectChildren() {
    }

    Iterator getChildIterator() {
        return map.values().iterator();
    }

    //----------------------------------------------------------------------------
    // Copying and writing

    PDFObject copy(IdentityMap copies) {
        PDFDictionary c = (PDFDictionary)copies.get(this);
        if (c != null) {
            return c;
        }
        c = newCopy();
        copies.put(this, c);
        copyStateTo(c);
        c.pdf = null;
        c.modified = true;
        c.map = new LinkedHashMap(map.size() * 2 + 1);
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            c.map.put(e.getKey(), ((PDFObject)e.getValue()).copy(copies));
        }
        return c;
    }

    /**
     * Return a new object of the same class as this, sharing none of its entries
     * (the caller fills them in). Subclasses are cloned, so they keep their own fields.
     */
    private PDFDictionary newCopy() {
        if (getClass() == PDFDictionary.class) {
            return new PDFDictionary();
        }
        try {
            return (PDFDictionary)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        if (writing) {
            throw new IllegalStateException("A dictionary contains itself and no object numbers are assigned");
        }
        writing = context == null;
        try {
            out.write('<');
            out.write('<');
            int n = 0;
            byte sep = (byte)(map.size() < 3 ? ' ' : '\n');
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                String key = (String)e.getKey();
                PDFObject value = (PDFObject)e.getValue();
                if (value == NULL || (key.length() > 0 && key.charAt(0) == '_')) {
                    continue;
                }
                if (n++ > 0 || sep == '\n') {
                    out.write(sep);
                }
                PDFName.writeName(key, out);
                out.write(' ');
                writeValue(value, context, out, encryptor);
            }
            if (sep == '\n') {
                out.write(sep);
            }
            out.write('>');
            out.write('>');
        } finally {
            writing = false;
        }
    }

    /**
     * Write a value held by a dictionary or array: a reference if it is an indirect
     * object and object numbers are assigned, the object itself otherwise.
     */
    static void writeValue(PDFObject value, FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        if (context != null && value.isIndirect()) {
            context.writeReference(value, out);
        } else {
            value.writeTo(context, out, encryptor);
        }
    }
}
