package org.galteza.util;

/**
 * A map from <code>long</code> keys to <code>Object</code> values.
 *
 * @see SparseArray
 * @see ClosableBinaryHeap
 */
public interface LongMap {

    /**
     * Return the value mapped to the key, or <code>null</code> if there is none
     */
    public Object get(long key);

    /**
     * Map the key to the value, returning the value previously mapped to it
     */
    public Object put(long key, Object value);

    /**
     * Add all the mappings in the specified map to this one
     */
    public void putAll(LongMap map);

    /**
     * Return true if a value is mapped to the key
     */
    public boolean containsKey(long key);

    /**
     * Return the number of mappings in this map
     */
    public int size();

    /**
     * Return true if this map holds no mappings
     */
    public boolean isEmpty();

    /**
     * Remove every mapping
     */
    public void clear();

    /**
     * Signal that no more mappings will be added, letting the map compact itself
     */
    public void close();

    /**
     * Return the keys of this map, in ascending order
     */
    public long[] keyArray();
}
