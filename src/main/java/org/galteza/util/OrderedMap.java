/*
 * Keeps a map in insertion order. Entries are stored both in hash bucket chains, which lookups
 * use, and in a circular doubly linked list through the sentinel head, which iteration,
 * containsValue, resize, clone and toString walk. A new key is appended at the tail when its
 * LinkedEntry is constructed. Updating an existing key keeps its position, and replace_2 moves a
 * different key into an old key's position. A null key is stored as NULL_KEY. Structural changes
 * bump modCount, which EntryIterator checks to fail fast.
 */
package org.galteza.util;

import java.util.AbstractMap;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * <p>An implementation of map that behaves very similarly to LinkedHashMap, except that this
 * implementation does not support reordering in any form; entries are kept in the order
 * they were added.
 */
public class OrderedMap extends AbstractMap implements Cloneable {

    /**
     * Sentinel of the order list: head.after is the first entry and head.before is the last. The
     * map is empty when head.after == head.
     */
    private LinkedEntry head;
    /**
     * The bucket index is hash & (length-1), which reaches every bucket only when the length is a
     * power of two.
     */
    private LinkedEntry[] buckets;
    /**
     * The number of entries. It is package-private and is also read by the entry set view.
     */
    int count;
    /**
     * Set to 0.75 of the bucket count; put calls resize once count reaches it.
     */
    private int threshold;
    /**
     * Incremented on additions, removals and clear, but not when an existing value is overwritten.
     */
    private int modCount;

    /**
     * Create an OrderedMap
     */
    public OrderedMap() {
        this(16);
    }

    public OrderedMap(Map m) {
        // Sizes the buckets for m at a 0.75 load factor; for example, 12 entries give 12/0.75+1 =
        // 17 buckets.
        this((int)(m.size() / 0.75f)+1);
        putAll(m);
    }

    /**
     * Create an OrderedMap
     */
    public OrderedMap(int initialcapacity) {
        head = new LinkedEntry();
        // A sentinel linked to itself represents the empty order list.
        head.before = head.after = head;

        buckets = new LinkedEntry[initialcapacity];
        threshold = (int)(initialcapacity * 0.75f);
    }

    /**
     * Stands in for a null key so that hash and equals can be called on it. getKey maps it back to
     * null.
     */
    private static final Object NULL_KEY = new Object();

    /**
     * Mixes the bits of hashCode so that the low bits kept by the bucket mask also depend on the
     * high bits.
     */
    private static final int hash(Object key) {
        int h = key.hashCode();
        h += ~(h << 9);
        h ^= (h >>> 14);
        h += (h << 4);
        h ^= (h >>> 10);
        return h;
    }

    public Object get(Object key) {
        if (key == null)
            key = NULL_KEY;
        int hash = hash(key);
        int idx = hash & (buckets.length-1);
        for (LinkedEntry entry = buckets[idx];entry != null;entry = entry.next) {
            // The cached hash is compared first, so equals is called only on likely matches.
            if (entry.hash == hash && (key == entry.key || key.equals(entry.key)))
                return entry.value;
        }
        return null;
    }

    public boolean containsKey(Object key) {
        if (key == null)
            key = NULL_KEY;
        int hash = hash(key);
        int idx = hash & (buckets.length-1);
        for (LinkedEntry entry = buckets[idx];entry != null;entry = entry.next) {
            if (entry.hash == hash && (key == entry.key || key.equals(entry.key)))
                return true;
        }
        return false;
    }

    final LinkedEntry getEntry(Object key) {
        if (key == null)
            key = NULL_KEY;
        int hash = hash(key);
        int idx = hash & (buckets.length-1);
        LinkedEntry entry = buckets[idx];
        while (entry != null) {
            if (entry.hash == hash && (key == entry.key || key.equals(entry.key)))
                break;
            entry = entry.next;
        }
        // Null when the chain ends without a match.
        return entry;
    }

    public Object put(Object key, Object value) {
        if (key == null)
            key = NULL_KEY;
        int hash = hash(key);
        int idx = hash & (buckets.length-1);
        for (LinkedEntry entry = buckets[idx];entry != null;entry = entry.next) {
            if (entry.hash == hash && (key == entry.key || key.equals(entry.key))) {
                Object oldvalue = entry.value;
                entry.value = value;
                return oldvalue;
            }
        }
        // A new key is pushed onto the front of its bucket chain, and the LinkedEntry constructor
        // appends it to the end of the order list.
        modCount++;
        buckets[idx] = new LinkedEntry(key, value, hash, buckets[idx]);
        // The comparison uses count before the increment. With 16 buckets the threshold is 12, so
        // the 13th new key doubles the table to 32.
        if (count++ >= threshold)
            resize(2 * buckets.length);
        return null;
    }

    /**
     * Replace a key by another key and value, which takes the old key's place in the order.
     * Returns the value of the old key, or null if the old key was not in the map.
     */
    public Object replace_2(Object oldkey, Object newkey, Object newvalue) {
        // Runs only when the keys differ, with null handled like equals; an equal key goes to put
        // and keeps its place.
        if (oldkey != newkey && (oldkey == null || !oldkey.equals(newkey))) {
            // The old entry is unlinked from its bucket and the order list. If it is absent,
            // nothing changes and null is returned.
            LinkedEntry entry = removeEntry(oldkey);
            if (entry != null) {
                if (newkey == null)
                    newkey = NULL_KEY;
                int hash = hash(newkey);
                int idx = hash & (buckets.length-1);
                LinkedEntry entry2;
                for (entry2 = buckets[idx];entry2 != null;entry2 = entry2.next) {
                    if (entry2.hash == hash && (newkey == entry2.key || newkey.equals(entry2.key))) {
                        break;
                    }
                }
                // A missing new key is created here at the tail, then moved into the old key's
                // place below.
                if (entry2 == null) {
                    modCount++;
                    buckets[idx] = entry2 = new LinkedEntry(newkey, newvalue, hash, buckets[idx]);
                    count++;
                }
                entry2.value = newvalue;
                // removeEntry leaves entry's own before and after links intact, so they still name
                // its former neighbours once entry2 is unlinked.
                entry2.before.after = entry2.after;
                entry2.after.before = entry2.before;
                // a new key that was the old key's neighbour takes its place beside its own neighbour
                if (entry.after == entry2)
                    entry.after = entry2.after;
                if (entry.before == entry2)
                    entry.before = entry2.before;
                // Example: with order A X B C, replacing X by B unlinks X and then B, leaving A C.
                // entry.after still points to B, so it is corrected to C. B is then spliced
                // between A and C, giving A B C.
                entry2.after = entry.after;
                entry2.before = entry.before;
                entry2.after.before = entry2;
                entry2.before.after = entry2;
                // The value of the removed old key is returned.
                return entry.value;
            }
            return null;
        } else {
            return put(newkey, newvalue);
        }
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Drops all entries and empties the order list. The bucket array keeps its size.
     */
    public void clear() {
        modCount++;
        for (int i=0;i<buckets.length;i++) {
            buckets[i] = null;
        }
        count = 0;
        head.before = head.after = head;
    }

    public boolean containsValue(Object value) {
        // Walks the order list; a null value matches only a null value.
        LinkedEntry entry = head.after;
        while (entry != head) {
            if (value == entry.value || (value != null && value.equals(entry.value)))
                return true;
            entry = entry.after;
        }
        return false;
    }

    public Object remove(Object key) {
        LinkedEntry entry = removeEntry(key);
        return entry == null ? null : entry.value;
    }

    /**
     * Unlinks the match from its bucket chain, using last as its predecessor, and from the order
     * list. The entry's own links are left unchanged, which replace_2 relies on.
     */
    final LinkedEntry removeEntry(Object key) {
        if (key == null)
            key = NULL_KEY;
        int hash = hash(key);
        int idx = hash & (buckets.length-1);
        LinkedEntry entry = buckets[idx];
        LinkedEntry last = null;
        while (entry != null) {
            if (entry.hash == hash && (key == entry.key || key.equals(entry.key))) {
                if (last != null) {
                    last.next = entry.next;
                } else {
                    buckets[idx] = entry.next;
                }
                entry.before.after = entry.after;
                entry.after.before = entry.before;
                modCount++;
                count--;
                break;
            }
            last = entry;
            entry = entry.next;
        }
        return entry;
    }

    public void putAll(Map m) {
        int ms = m.size();
        if (ms == 0)
            return;
        if (ms >= threshold) {
            // Doubles the current size until it holds ms at a 0.75 load factor, capped at 2^30.
            // For example, 100 entries need 134 buckets, so 16 grows to 256.
            int sizeneeded = (int)(ms / 0.75f) + 1;
            if (sizeneeded > (1<<30))
                sizeneeded = (1<<30);
            int newsize = buckets.length;
            while (newsize < sizeneeded)
                newsize <<= 1;
            resize(newsize);
        }
        Iterator iterator = m.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    private final void resize(int newsize) {
        // Does nothing while count is below threshold or when newsize is smaller than the current
        // table.
        if (count < threshold || buckets.length > newsize)
            return;
        LinkedEntry[] newbuckets = new LinkedEntry[newsize];
        // Rebuilds the bucket chains by walking the order list and reusing each entry's next link.
        // The order list itself is left untouched.
        LinkedEntry entry = head.after;
        while (entry != head) {
            int idx = entry.hash & (newsize-1);
            entry.next = newbuckets[idx];
            newbuckets[idx] = entry;
            entry = entry.after;
        }
        buckets = newbuckets;
        threshold = (int)(newsize * 0.75f);
    }

    public Object clone() {
        // Copies the entries in iteration order into new entries that share the same keys and
        // values, so the clone keeps the same order.
        OrderedMap map = new OrderedMap(buckets.length);
        map.putAll(this);
        return map;
    }
    
    public Set entrySet() {
        // Created on first call and cached. It reads the live map, so changes to the map show
        // through.
        if (entrySetView == null) {
            entrySetView = new java.util.AbstractSet() {
                public int size() {
                    return count;
                }
                public void clear() {
                    OrderedMap.this.clear();
                }
                public boolean remove(Object o) {
                    Map.Entry entry = (Map.Entry)o;
                    // Removes by key alone, whatever value the given entry holds.
                    return removeEntry(entry.getKey()) != null;
                }
                public boolean contains(Object o) {
                    Map.Entry entry = (Map.Entry)o;
                    LinkedEntry e = getEntry(entry.getKey());
                    // Requires both the key and the value to match, through LinkedEntry.equals.
                    return e != null && e.equals(entry);
                }
                public Iterator iterator() {
                    return new EntryIterator();
                }
            };
        }
        return entrySetView;
    }
    private Set entrySetView;

    /**
     * An entry in the OrderedMap, linked both into its hash bucket and into
     * the list that keeps the order of the map.
     */
    private class LinkedEntry implements Map.Entry {

        /**
         * May be NULL_KEY. The sentinel head has a null key and hash 0.
         */
        final Object key;
        Object value;
        final int hash;
        /**
         * before and after link the order list.
         */
        LinkedEntry before, after;
        /* for hashed buckets */
        LinkedEntry next;

        LinkedEntry() {
            key = null;
            hash = 0;
        }

        /**
         * Links itself just before head, which is the tail of the order list.
         */
        LinkedEntry(Object key, Object value, int hash, LinkedEntry next) {
            this.key = key;
            this.value = value;
            this.hash = hash;
            this.next = next;
            this.after = head;
            this.before = head.before;
            this.after.before = this;
            this.before.after = this;
        }
        public Object getKey() {
            // Reports NULL_KEY as null.
            return key == NULL_KEY ? null : key;
        }
        public Object getValue() {
            return value;
        }
        public Object setValue(Object newvalue) {
            Object oldvalue = this.value;
            this.value = newvalue;
            return oldvalue;
        }
        public int hashCode() {
            // Key hash XOR value hash, with null counting as 0, as the Map.Entry contract
            // requires.
            return (key==NULL_KEY?0:key.hashCode()) ^ (value==null?0:value.hashCode());
        }
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (o == null || !(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry)o;
            return (getKey()==null ? e.getKey() == null : getKey().equals(e.getKey())) &&
                (value==null ? (e.getValue() == null) : value.equals(e.getValue()));
        }
        public String toString() {
            // Shows the key, value, hash, and the keys of the neighbours in the order list and in
            // the bucket chain, separated by entries of labels.
            return ""+key+""+value+labels[0]+hash+labels[2]+after.key+
                labels[1]+before.key+labels[3]+(next==null?null:next.key)+"";
        }

        private static char[] toXorChars(String s) {
            // Same scheme as the outer class's helper, using its own constants.
            char[] out = s.toCharArray();
            if (out.length == 1)
                out[0] ^= (char)0x29;
            return out;
        }

        private static String xorDecode(char[] s) {
            for (int i=0;i<s.length;i++) {
                s[i] ^= (char)(i%5 == 0 ? 0x59 : i%5 == 1 ? 0x0e : i%5 == 2 ? 0x78 : i%5 == 3 ? 0x13 : 0x29);
            }
            return new String(s).intern();
        }

        /**
         * Built once when LinkedEntry initialises and read only by index in toString.
         */
        private static String[] labels = {
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars(""))
        };
    }

    /**
     * An iterator over the linked list itself
     */
    private class EntryIterator implements Iterator {
        /**
         * last is the entry most recently returned, reset to null by remove. next is the following
         * entry, and reaching head means the end.
         */
        LinkedEntry last;
        LinkedEntry next;
        int expectedModCount;
        EntryIterator() {
            // Takes a snapshot of modCount. Any structural change made other than through this
            // iterator's remove makes next and remove throw.
            this.expectedModCount = modCount;
            this.last = head;
            this.next = last.after;
        }
        public boolean hasNext() {
            return next != head;
        }
        public Object next() {
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
            if (next == null)
                throw new NoSuchElementException();
            last = next;
            next = last.after;
            return last;
        }
        public void remove() {
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
            if (last == null)
                throw new IllegalStateException();
            // Removes by key, then resynchronises expectedModCount so iteration can continue.
            OrderedMap.this.removeEntry(last.getKey());
            expectedModCount = modCount;
            last = null;
        }
    }

    public String toString() {
        String s = "";
        LinkedEntry entry = head.after;
        while (entry != head) {
            // Joins each entry's toString in order, followed by strings and the entry count.
            s += entry.toString()+" ";
            entry = entry.after;
        }
        return ""+s+strings+count;
    }

    private static char[] toXorChars(String s) {
        char[] out = s.toCharArray();
        if (out.length == 1)
            out[0] ^= (char)0x0f;
        return out;
    }

    private static String xorDecode(char[] s) {
        for (int i=0;i<s.length;i++) {
            // XORs each character in place with a five-value key chosen by i%5, then interns the
            // result.
            s[i] ^= (char)(i%5 == 0 ? 0x47 : i%5 == 1 ? 0x45 : i%5 == 2 ? 0x7a : i%5 == 3 ? 0x26 : 0x0f);
        }
        return new String(s).intern();
    }

    /**
     * Built once when the class initialises and appended by toString.
     */
    private static String strings = xorDecode(toXorChars(""));
}
