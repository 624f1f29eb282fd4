package org.galteza.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map which uses object identity (<code>a == b</code>) rather than object equality 
 * (<code>a.equals(b) == true</code>) in order to determine if two items should be considered
 * equal. Otherwise is very similar to {@link java.util.IdentityHashMap} except keys are always presented in the same
 * order they were added.
 *
 */
public class IdentityOrderedMap extends AbstractMap {
    
    static final Object NULL_KEY = new Object();
    static final LinkedEntry TOMBSTONE = new LinkedEntry(new Object(), null);
    LinkedEntry[] table;
    int size, tombstones;
    private float loadFactor; 
    LinkedEntry head, tail;
    short modCount;

    /**
     * Create a new IdentityOrderedMap with default size and load factor
     *
     */
    public IdentityOrderedMap() {
        this(21, 0.75f);
    }        
    
    /**
     * Create a new IdentityOrderedMap, with a specific table size and load factor
     * at which it is rehashed.
     * @param capacity the size of the table
     * @param loadFactor the degree to which the table fills up before it is rehashed. Must be
     *  a value in between 0 and 1.0
     */
    @SuppressWarnings("unchecked") 
    public IdentityOrderedMap(int capacity, float loadFactor) {
        table = new LinkedEntry[capacity];
        size = 0;
        this.loadFactor = loadFactor;
    }

    /**
     * Create a new IdentityOrderedMap containing the Map presented to it
     * @param m the map to copy
     */
    public IdentityOrderedMap(Map m) {
    	this(Math.max(21, (int)(m.size() / 0.7)), 0.75f);
    	putAll(m);
    }
    
    /**
     * Add a new key and value into the table. If the key already exists, the value is over-written.
     * @param k the key
     * @param v the value
     * @return the old value or null if no value was set
     */
    @SuppressWarnings("unchecked") 
    public Object put(Object k, Object v) {
        if (k == null)
            k = NULL_KEY;
        
        // Rehash if we're full, counting removed slots, so that a free slot always remains
        if (size + tombstones > table.length * loadFactor)
            rehash();
        
        int idx = indexFor(k, table.length), free = -1;
        
        while (table[idx] != null && table[idx].key != k) {
            if (free < 0 && table[idx] == TOMBSTONE)
                free = idx;
            idx = (idx + 1) % table.length;
        }
        if (table[idx] == null) {
            if (free >= 0) {
                idx = free;
                tombstones--;
            }
        	modCount++;
            LinkedEntry le = new LinkedEntry(k, v);
            if (tail != null)
                tail.next = le;
            if (head == null)
                head = le;
            le.prev = tail;
            tail = le;
            
            table[idx] = le;
            le.index = idx;
            size++;
            return null;
        } else {
            Object o = table[idx].value;
            table[idx].value = v;
            return o;
        }
    }
    
    /**
     * Return the value linked to key <tt>k</tt> in the table
     * @param k the key
     * @return the value or null if that value does not exist in the table. 
     */
    public Object get(Object k) {
        if (k == null)
            k = NULL_KEY;

        int idx = indexFor(k, table.length);
        while (table[idx] != null && table[idx].key != k) 
            idx = (idx + 1) % table.length;
        return table[idx] == null ? null : table[idx].value;
    }
    
    /**
     * Return true if key <tt>k</tt> exists in the table, false otherwise
     * @param k the key
     * @return true if <tt>k</tt> exists in the table, false otherwise
     */
    public boolean containsKey(Object k) {
        if (k == null)
            k = NULL_KEY;
        
        int idx = indexFor(k, table.length);
        while (table[idx] != null && table[idx].key != k) 
            idx = (idx + 1) % table.length;
        return table[idx] != null;
    }
    
    final int indexFor(Object k, int tableLen) {
        int idx = System.identityHashCode(k);
        if (idx < 0)
            idx = -idx;
        idx = idx % tableLen & ~1;
        return idx;
    }
    
    public Object remove(Object k) {
        if (k == null)
            k = NULL_KEY;
        
        int idx = indexFor(k, table.length);
        while (table[idx] != null && table[idx].key != k) 
            idx = (idx + 1) % table.length;
        LinkedEntry le = table[idx];
        if (le != null) {
        	modCount++;
        	if (head == le)
                head = le.next;
            if (tail == le)
                tail = le.prev;
            if (le.prev != null)
                le.prev.next = le.next;
            if (le.next != null)
                le.next.prev = le.prev;            
            table[idx] = TOMBSTONE;
            tombstones++;
            size--;
            return le.value;
        }
        return null;
    }
    
    @SuppressWarnings("unchecked") 
    private void rehash() {
        LinkedEntry old[] = table;
        // removed slots are dropped; the table grows only if its live entries need it
        table = new LinkedEntry[size > old.length * loadFactor / 2 ? old.length * 2 : old.length];
        tombstones = 0;
        for (LinkedEntry le : old) {
            if (le != null && le != TOMBSTONE) {
                int idx = indexFor(le.key, table.length);
            	while (table[idx] != null) 
                    idx = (idx + 1) % table.length;
                le.index = idx;
                table[idx] = le;
            }
        }
    }
        
    public Set entrySet() {
        return new AbstractSet() {
            public int size() {
                return size;
            }
            
            public Iterator iterator() {
                return new OrderedIterator();
            }
            
            public boolean contains(Object o) {
                if (!(o instanceof Map.Entry))
                    return false;
                Object k = ((Map.Entry)o).getKey();
                if (k == null) 
                    k = NULL_KEY;
                int idx = indexFor(k, table.length);
                while (table[idx] != null && table[idx].key != k)
                    idx = (idx + 1) % table.length;
                return o.equals(table[idx]);
            }

            public boolean remove(Object o) {
                if (!(o instanceof Map.Entry))
                    return false;
                Object k = ((Map.Entry)o).getKey();
                if (k == null) 
                    k = NULL_KEY;
                int idx = indexFor(k, table.length);
                while (table[idx] != null && table[idx].key != k)
                    idx = (idx + 1) % table.length;
                LinkedEntry le = table[idx];
                if (le != null) {
                	modCount++;
                    if (le.prev != null)
                        le.prev.next = le.next;
                    if (le.next != null)
                        le.next.prev = le.prev;
                    table[idx] = TOMBSTONE;
                    tombstones++;
                    if (head == le)
                        head = le.next;
                    if (tail == le)
                        tail = le.prev;
                    size--;
                    return true;
                }
                return false;
            }
            
            public void clear() {
            	modCount++;
                for (int i = 0; i < table.length; i++)
                    table[i] = null;
                head = tail = null;
                size = tombstones = 0;
            }
        };
    }

    //
    // Implementation of a "Linked Map Entry" object
    //
    static final class LinkedEntry implements Map.Entry {
        final Object key;
        Object value;
        LinkedEntry prev, next;
        int index;
        
        LinkedEntry(Object k, Object v) {
            key = k == null ? NULL_KEY : k;
            value = v;
        }
        
        public Object getKey() { 
            return key == NULL_KEY ? null : key; 
        }
        public Object getValue() { 
            return value; 
        }
        
        public Object setValue(Object v) {
            Object ov = value;
            value = v;
            return ov;
        }
        
        public int hashCode() {
            return key.hashCode() ^ (value == null ? 0 : value.hashCode());
        }
        
        public String toString() {
            return "[" + getKey() + "=" + value + "]";
        }
        
        public boolean equals(Object o) {
            if (o == this)
                return true;
            
            if (o == null || !(o instanceof Map.Entry))
                return false;
            
            Map.Entry e = (Map.Entry) o;
            return getKey() == e.getKey() && (getValue() == null ?
                e.getValue() == null :
                getValue().equals(e.getValue()));
        }
    }
    
    class OrderedIterator implements Iterator {
        private short expectedModCount;
    	private LinkedEntry lastEntry;
    	OrderedIterator() {
    	    expectedModCount = modCount;
    	}
    	
    	public boolean hasNext() {
    	    return lastEntry != tail;
    	}
    	
    	public Object next() {
    	    if (expectedModCount != modCount)
    	        throw new ConcurrentModificationException();
    	    lastEntry = lastEntry == null ? head : lastEntry.next; 
    		return lastEntry;
    	}
    	
    	public void remove() {
            if (lastEntry.prev != null)
                lastEntry.prev.next = lastEntry.next;
            if (lastEntry.next != null)
                lastEntry.next.prev = lastEntry.prev;
            table[lastEntry.index] = TOMBSTONE;
            tombstones++;
            if (head == lastEntry)
                head = lastEntry.next;
            if (tail == lastEntry)
                tail = lastEntry.prev;
            lastEntry = lastEntry.prev;
            size--;
    	}
    }

}
