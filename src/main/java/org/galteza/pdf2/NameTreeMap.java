package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A live <code>java.util.Map</code> view of a dictionary, from String keys to PDF
 * values: changes to the map change the dictionary. Over an {@link ActionTree} the
 * keys are those of the name tree. Subclasses check what may be put and may act on
 * removals through {@link #postRemove}.
 */
class NameTreeMap extends AbstractMap {

    /**
     * The object the map belongs to (a document or form).
     */
    protected final PDFDictionary owner;

    /**
     * The dictionary or name tree the map shows.
     */
    protected final PDFDictionary source;

    NameTreeMap(PDFDictionary owner, PDFDictionary source) {
        if (source == null) {
            throw new NullPointerException("Dictionary is null");
        }
        this.owner = owner;
        this.source = source;
    }

    public Object get(Object key) {
        return key instanceof String ? source.get((String)key) : null;
    }

    public boolean containsKey(Object key) {
        return key instanceof String && source.containsKey((String)key);
    }

    public Object put(Object key, Object value) {
        if (value == null) {
            throw new NullPointerException("Value is null");
        }
        return source.put((String)key, (PDFObject)value);
    }

    public Object remove(Object key) {
        if (!containsKey(key)) {
            return null;
        }
        Object value = source.remove((String)key);
        postRemove(new SimpleImmutableEntry(key, value));
        return value;
    }

    public int size() {
        return source.size();
    }

    /**
     * Called after an entry has been removed, with the removed <code>Map.Entry</code>.
     * The map itself has nothing more to do; subclasses detach the removed value.
     */
    protected void postRemove(Object entry) {
    }

    public Set entrySet() {
        return new AbstractSet() {
            public int size() {
                return source.size();
            }
            public Iterator iterator() {
                final Iterator keys = source.keySet().iterator();
                return new Iterator() {
                    private Object last;
                    private boolean removable;
                    public boolean hasNext() {
                        return keys.hasNext();
                    }
                    public Object next() {
                        if (!keys.hasNext()) {
                            throw new NoSuchElementException();
                        }
                        last = keys.next();
                        removable = true;
                        return new Entry(last);
                    }
                    public void remove() {
                        if (!removable) {
                            throw new IllegalStateException();
                        }
                        removable = false;
                        NameTreeMap.this.remove(last);
                    }
                };
            }
        };
    }

    // An entry whose value is read from, and written to, the dictionary
    private final class Entry implements Map.Entry {
        private final Object key;

        Entry(Object key) {
            this.key = key;
        }
        public Object getKey() {
            return key;
        }
        public Object getValue() {
            return NameTreeMap.this.get(key);
        }
        public Object setValue(Object value) {
            return NameTreeMap.this.put(key, value);
        }
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry e = (Map.Entry)o;
            Object v = getValue();
            return key.equals(e.getKey()) && (v == null ? e.getValue() == null : v.equals(e.getValue()));
        }
        public int hashCode() {
            Object v = getValue();
            return key.hashCode() ^ (v == null ? 0 : v.hashCode());
        }
        public String toString() {
            return key + "=" + getValue();
        }
    }
}
