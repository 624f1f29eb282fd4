package org.galteza.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Maps Object's to Object's, using {@link System#identityHashCode}
 * and identity (<code>a == b</code>) to compare keys.
 * <p>Does not implement the Map interface.
 */
public class IdentityMap {

    private Object[] table; // 0=Key1, 1=Value1, 2=Key2, 3=Value2, ..
    private int size;
    private float loadFactor;
    private int modCount;
    private boolean closed;
    
    private static String[] strings = {
	xorString(xorChars("")),
    	xorString(xorChars("")),
    };

    /**
     * Create a new IdentityMap with default size and load factor
     *
     */
    public IdentityMap() {
        this(109, 0.75f);
    }        
    
    /**
     * Create a new IdentityMap, with a specific table size and load factor
     * at which it is rehashed.
     * @param capacity the number of entries the table initially holds
     * @param loadFactor the degree to which the table fills up before it is rehashed. Must be
     *  a value in between 0 and 1.0
     */
    public IdentityMap(int capacity, float loadFactor) {
        table = new Object[capacity * 2];
        size = 0;
        this.loadFactor = loadFactor;
    }

    /**
     * Add a new key and value into the table. If the key already exists, the value is over-written.
     * @param k the key
     * @param v the value
     * @return the old value or null if no value was set
     */
    public Object put(Object k, Object v) {
	if (closed)
	    throw new IllegalStateException(strings[0]);
	
        modCount++;
        if (k == null)
            throw new NullPointerException(strings[1]);
        
        // Rehash if we're full..
        if (size * 2 > table.length * loadFactor)
            resize();
        
        int idx = System.identityHashCode(k);
        if (idx < 0)
            idx = -idx;
        idx = idx % table.length & ~1;
        
        while (table[idx] != null && table[idx] != k) 
            idx = (idx + 2) % table.length;
        if (table[idx] == null) {
            table[idx] = k;
            table[idx+1] = v;
            size++;
            return null;
        } else {
            Object o = table[idx+1];
            table[idx+1] = v;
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
            return null;
        
        int idx = System.identityHashCode(k);
        if (idx < 0)
            idx = -idx;
        idx = idx % table.length & ~1;
        
        while (table[idx] != null && table[idx] != k) 
            idx = (idx + 2) % table.length;
        return table[idx] == k ? table[idx+1] : null;
    }
    
    /**
     * Return true if key <tt>k</tt> exists in the table, false otherwise
     * @param k the key
     * @return true if <tt>k</tt> exists in the table, false otherwise
     */
    public boolean containsKey(Object k) {
        if (k == null)
            throw new NullPointerException(strings[1]);
        
        int idx = System.identityHashCode(k);
        if (idx < 0)
            idx = -idx;
        idx = idx % table.length & ~1;
        
        while (table[idx] != null && table[idx] != k) 
            idx = (idx + 2) % table.length;
        return table[idx] == k;        
    }
    
    /**
     * Clear the table of all contents
     */
    public void clear() {
    	if (closed)
    	    throw new IllegalStateException(strings[0]);
    	
        modCount = 0;
        for (int i = 0; i < table.length; i++)
            table[i] = null;
        size = 0;
    }
    
    /**
     * Return the number of items currently in the table
     * @return size
     */
    public int size() {
        return size;
    }
    
    private void resize() {
        Object[] t = table;
        table = new Object[t.length * 2];
        size = 0;
        for (int i = 0; i < t.length; i+=2) 
            if (t[i] != null)
                put(t[i], t[i+1]);
    }

    /**
     * Return the keys in the table as an iterator. The elements returned are in
     * no particular order.
     * @return a new iterator for keys in the map
     */
    public Iterator keyIterator() {
        return new SlotIterator() {
            Object slotAt(int i) {
                return table[i];
            }
        };
    }
    
    /**
     * Return the values in the table as an iterator. The elements returned are in
     * no particular order.
     * @return a new iterator for values in the map
     */
    public Iterator valueIterator() {
        return new SlotIterator() {
            Object slotAt(int i) {
                return table[i+1];
            }
        };
    }
    
    private abstract class SlotIterator implements Iterator {
        
        private int i, expectedModCount;
        
        SlotIterator() {
            expectedModCount = modCount;
            i = 0;
            while (i < table.length && table[i] == null)
                i += 2;
        }
        
        public boolean hasNext() {
            return i < table.length;
        }
        
        public Object next() {
            if (i == table.length)
                throw new NoSuchElementException();
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
            
            Object o = slotAt(i);

            i += 2;
            while (i < table.length && table[i] == null)
                i += 2;
            return o;
        }
        
        public void remove() {
            throw new UnsupportedOperationException();
        }

        abstract Object slotAt(int i);
    }
    
    /**
     *  Close this map. Any later call to put or clear throws an IllegalStateException.
     */
    public void close() {
        closed = true;
    }
    
    // =================================================================
    // Obfuscated strings
    // 
    
    private static char[] xorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x12;
        return chars;
    }

	private static String xorString(char[] buffer) {
	    for (int len = buffer.length, i = 0; len > i; i++) {
			buffer[i] ^= i % 5 == 0 ? 0x4b
				: i % 5 == 1 ? 0x0e
				: i % 5 == 2 ? 0x6b
				: i % 5 == 3 ? 0x68
				: 0x12;
	    }
	    return new String(buffer).intern();
	}    
}
