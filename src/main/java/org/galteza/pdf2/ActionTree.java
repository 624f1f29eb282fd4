package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galteza.util.IdentitySet;

/**
 * The root of a PDF name tree (the document's JavaScript, named actions, embedded
 * files). The map methods {@link #get}, {@link #put}, {@link #remove},
 * {@link #containsKey}, {@link #keySet} and {@link #size} work on the names held by
 * the tree; the dictionary's own entries are the tree structure. A tree read from a
 * file may be spread over <code>/Kids</code>; once changed it is written as a single
 * root holding every name in <code>/Names</code>, sorted.
 */
final class ActionTree extends PDFDictionary {

    private static final String NAMES = "Names";
    private static final String KIDS = "Kids";
    private static final String LIMITS = "Limits";

    private Map names;

    /**
     * Create an empty name tree.
     */
    ActionTree() {
        names = new HashMap();
        store();
    }

    /**
     * Create a name tree holding the entries of <code>tree</code>, a name tree read
     * from a file.
     */
    ActionTree(PDFDictionary tree) {
        putAll(tree);
        if (tree.isIndirect()) {
            setIndirect();
        }
        setPDF(tree.getPDF());
        modified = tree.modified;
    }

    // Read every name of the tree, following /Kids
    private Map names() {
        if (names == null) {
            Map m = new HashMap();
            collect(this, m, new IdentitySet());
            names = m;
        }
        return names;
    }

    private static void collect(PDFDictionary node, Map m, IdentitySet seen) {
        if (!seen.add(node)) {
            return;
        }
        PDFArray pairs = node instanceof ActionTree ? ((ActionTree)node).rawArray(NAMES) : node.getArray(NAMES);
        if (pairs != null) {
            for (int i = 0; i + 1 < pairs.size(); i += 2) {
                PDFObject key = pairs.get(i);
                String name = key instanceof PDFString ? ((PDFString)key).getText(null) : key instanceof PDFName ? ((PDFName)key).getValue() : null;
                if (name != null) {
                    m.put(name, pairs.get(i + 1));
                }
            }
        }
        PDFArray kids = node instanceof ActionTree ? ((ActionTree)node).rawArray(KIDS) : node.getArray(KIDS);
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                PDFDictionary kid = kids.getDictionary(i);
                if (kid != null) {
                    collect(kid, m, seen);
                }
            }
        }
    }

    private PDFArray rawArray(String key) {
        PDFObject o = super.get(key);
        return o instanceof PDFArray ? (PDFArray)o : null;
    }

    // The names in tree order: sorted by the bytes of their string encoding
    private static List sorted(Set names) {
        List keys = new ArrayList(names);
        final Map encoded = new HashMap();
        for (Iterator i = keys.iterator(); i.hasNext();) {
            String k = (String)i.next();
            encoded.put(k, new PDFString(k, null));
        }
        Collections.sort(keys, new Comparator() {
            public int compare(Object a, Object b) {
                byte[] x = ((PDFString)encoded.get(a)).getBytes();
                byte[] y = ((PDFString)encoded.get(b)).getBytes();
                for (int i = 0; i < x.length && i < y.length; i++) {
                    if (x[i] != y[i]) {
                        return (x[i] & 0xFF) - (y[i] & 0xFF);
                    }
                }
                return x.length - y.length;
            }
        });
        return keys;
    }

    // Write the names back as a single sorted /Names array
    private void store() {
        List keys = sorted(names.keySet());
        PDFArray pairs = new PDFArray(keys.size() * 2);
        for (Iterator i = keys.iterator(); i.hasNext();) {
            String k = (String)i.next();
            pairs.add(new PDFString(k, null));
            pairs.add((PDFObject)names.get(k));
        }
        super.remove(KIDS);
        super.remove(LIMITS);
        super.put(NAMES, pairs);
    }

    /**
     * Return the value held under <code>name</code> in the tree, or null.
     */
    public <T extends PDFObject> T get(String name) {
        return (T)names().get(name);
    }

    /**
     * Set the value held under <code>name</code> in the tree, returning the previous value.
     * A null value removes the name.
     */
    public PDFObject put(String name, PDFObject value) {
        if (value == null) {
            return remove(name);
        }
        PDFObject old = (PDFObject)names().put(name, value);
        store();
        return old;
    }

    /**
     * Remove <code>name</code> from the tree, returning its value or null.
     */
    public PDFObject remove(String name) {
        if (!names().containsKey(name)) {
            return null;
        }
        PDFObject old = (PDFObject)names.remove(name);
        store();
        return old;
    }

    /**
     * Return true if the tree holds <code>name</code>.
     */
    public boolean containsKey(String name) {
        return names().containsKey(name);
    }

    /**
     * Return a snapshot of the names in the tree, in tree order.
     */
    public Set keySet() {
        return new LinkedHashSet(sorted(names().keySet()));
    }

    /**
     * Return the number of names in the tree.
     */
    public int size() {
        return names().size();
    }

    public boolean isEmpty() {
        return names().isEmpty();
    }

    PDFObject copy(org.galteza.util.IdentityMap copies) {
        ActionTree c = (ActionTree)super.copy(copies);
        c.names = null;
        return c;
    }
}
