package org.galteza.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A Set which uses object identity (<code>a == b</code>) rather than object equality 
 * (<code>a.equals(b) == true</code>) in order to determine if two items should be
 * regarded as equal, and <em>always</em> uses {@link System#identityHashCode} 
 * to place objects in the set.
 * <p>NB: Does not implement the Collection or Set interface.
 *
 */
public class IdentitySet {
    
    private Object[] table;
    private int size;
    private float loadFactor;
    
    private static String[] strings = {
    	xorString(xorChars("")),
    	xorString(xorChars("")),
    	xorString(xorChars("")),
    };
    
    /**
     * Create a new IdentitySet with default size and load factor
     *
     */
    public IdentitySet() {
        this(109, 0.75f);
    }        
    
    /**
     * Create a new IdentitySet, with a specific table size and load factor
     * at which any additions will cause the data structure to be rehashed. 
     * @param capacity the initial capacity of the table to hold
     * @param loadFactor the degree to which the table fills before a write causes it to be rehashed. 
     *   Must be a value between 0 and 1.0
     */
    @SuppressWarnings("unchecked") 
    public IdentitySet(int capacity, float loadFactor) {
        table = new Object[capacity];
        size = 0;
        this.loadFactor = loadFactor;
    }

    /**
     * Add a new element to this set
     * @param o
     * @return true if the element was added, false otherwise (because it already exists.)
     */
    public boolean add(Object o) {
        if (o == null)
            throw new NullPointerException(strings[0]);
        
        if (size > table.length * loadFactor)
            rehash();
        int idx = System.identityHashCode(o);
        if (idx < 0)
            idx = -idx;

        idx = idx % table.length;
        while (table[idx] != null && table[idx] != o) 
            idx = (idx + 1) % table.length;
        if (table[idx] == null) {
            table[idx] = o;
            size++;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns true if the given object is found in the Set. Note this is identity
     * based - <tt>IdentitySet.contains("foo")</tt> may return false, as it is unlikely
     * that the string "foo" is also at the same memory location as the "foo" you've typed
     * in.
     * @param o the element to check 
     * @return true if that element is in the set.
     */
    public boolean contains(Object o) {
        if (o == null)
            throw new NullPointerException(strings[0]);
        
        int idx = System.identityHashCode(o);
        if (idx < 0)
            idx = -idx;

        idx = idx % table.length;
        while (table[idx] != null && table[idx] != o) 
            idx = (idx + 1) % table.length;
        return table[idx] == o;        
    }
    
    /**
     * Clear the contents of the set, making it empty.
     */
    public void clear() {
        for (int i = 0; i < table.length; i++)
            table[i] = null;
        size = 0;
    }
    
    /**
     * Return the size of the set, or the number of elements it currently contains.
     * @return the size of the set
     */
    public int size() {
        return size;
    }

    /**
     * Returns an iterator which will return all the items in the set.
     * The order of the iterator is not defined - it may appear to return objects
     * in "chaos".
     * @return an iterator for this set. 
     */
    public Iterator iterator() {
        return new IdentityIterator();
    }
    
    private class IdentityIterator implements Iterator {
        private int i, expectedModCount;
        IdentityIterator() {
            expectedModCount = size;
            i = 0;
            while (i < table.length && table[i] == null)
                i++;
        }
        
        public boolean hasNext() {
            return i < table.length;
        }
        
        public Object next() {
            if (i == table.length)
                throw new NoSuchElementException();
            if (size != expectedModCount)
                throw new ConcurrentModificationException();
            
            Object o = table[i];

            i++;
            while (i < table.length && table[i] == null)
                i++;
            return o;
        }
        
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
    //
    // Recalculate size, and re-put all items in list
    //
    @SuppressWarnings("unchecked") 
    private void rehash() {
        Object[] t = table;
        table = new Object[t.length * 2 - 1];
        size = 0;
        for (int i = 0; i < t.length; i++) 
            if (t[i] != null)
                add(t[i]);
    }
    
    /**
     * Return a string representing the contents of this IdentitySet
     * @return the contents this set
     */
    public String toString() {
        String s = "";
        for (int i = 0; i < table.length; i++) {
            if (table[i] != null) {
                s = s + strings[2] + table[i].toString();
            }
        }
        return s == "" ? strings[1] : "" + s.substring(2) + "";
    }
    
    // =================================================================
    // Obfuscated strings
    // 
    
    private static char[] xorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) chars[0] ^= 12;
        return chars;
    }

	private static String xorString(char[] buffer) {
	    for (int len = buffer.length, i = 0; len > i; i++) {
			buffer[i] ^= i % 5 == 0 ? 0x60
				: i % 5 == 1 ? 0x6c
				: i % 5 == 2 ? 0x42
				: i % 5 == 3 ? 0x5d
				: 12;
	    }
	    return new String(buffer).intern();
	}    
}
