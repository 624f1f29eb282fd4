/*
 * Tests the package's map and bit-set classes. `IdentityMap` must key by reference.
 * `IdentityOrderedMap` must keep insertion order, reuse removed slots, and copy other maps.
 * `OrderedMap.replace_2` must put the new key in the old key's place. `SuperBitSet` must keep bits
 * above its size clear. `CacheMap` expiry must remove entries, and `clear` must cancel pending
 * expiries. The timeouts turn a lookup that never ends into a failure.
 */
package org.galteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CollectionsTest {

    @Test
    public void identityMapKeysByIdentity() {
        IdentityMap map = new IdentityMap();
        // Two distinct String objects with equal contents are two keys; the literal "k" is another
        // object, so looking it up finds nothing.
        String a = new String("k"), b = new String("k");
        map.put(a, "A");
        map.put(b, "B");
        assertEquals(2, map.size());
        assertEquals("A", map.get(a));
        assertEquals("B", map.get(b));
        assertNull(map.get("k"));
    }

    @Test(timeout = 10000)
    public void identityOrderedMapReusesKeysAfterRemovals() {
        IdentityOrderedMap map = new IdentityOrderedMap();
        Object[] keys = new Object[200];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new Object();
            map.put(keys[i], Integer.valueOf(i));
        }
        // Removes the even-numbered keys, then puts a new value for the odd ones. Those are
        // existing keys, so they must keep their original order and get the new value: 100 entries
        // in rising index order.
        for (int i = 0; i < keys.length; i += 2) {
            map.remove(keys[i]);
        }
        for (int i = 1; i < keys.length; i += 2) {
            map.put(keys[i], "again");
        }
        assertEquals(100, map.size());
        int n = 0, last = -1;
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); n++) {
            Map.Entry e = (Map.Entry)it.next();
            int index = Arrays.asList(keys).indexOf(e.getKey());
            assertTrue("insertion order kept", index > last);
            last = index;
            assertEquals("again", e.getValue());
        }
        assertEquals(100, n);

        // keys put and removed in batches leave no free slot unless removed ones are reclaimed
        map = new IdentityOrderedMap();
        // Each of the 1000 rounds adds 15 keys and removes them again. The `get` of a new object
        // must return null, and not loop forever, after the table fills with removed slots. The
        // table must stay under 100 slots, so removed slots are being reused rather than the table
        // growing.
        for (int i = 0; i < 1000; i++) {
            for (int j = 0; j < 15; j++)
                map.put(keys[j] = new Object(), "x");
            for (int j = 0; j < 15; j++)
                map.remove(keys[j]);
            assertNull(map.get(new Object()));
        }
        assertTrue(map.table.length < 100);
    }

    @Test(timeout = 5000)
    public void identityOrderedMapCopiesAndIteratorRemovals() {
        Object k = new Object();
        // A map copied from an empty `HashMap` must still accept a `put`. A copy of a one-entry
        // map must return null for an unknown key.
        IdentityOrderedMap map = new IdentityOrderedMap(new HashMap());
        map.put(k, "v");
        assertEquals("v", map.get(k));
        assertNull(new IdentityOrderedMap(Collections.singletonMap(k, "v")).get(new Object()));
        // keys removed through the key set's iterator leave counted removed slots
        map = new IdentityOrderedMap();
        // Each round puts one key and removes it through the key set's iterator, so the map is
        // empty after 60 rounds. The 30 puts that follow must then give a size of exactly 30.
        for (int i = 0; i < 60; i++) {
            map.put(new Object(), "v");
            Iterator it = map.keySet().iterator();
            it.next();
            it.remove();
        }
        for (int i = 0; i < 30; i++)
            map.put(new Object(), "w");
        assertEquals(30, map.size());
    }

    @Test
    public void orderedMapReplaceTakesNewValueAndPlace() {
        OrderedMap map = new OrderedMap();
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "3");
        // Replacing "a" with the existing key "c" returns a's old value. "c" takes a's place and
        // its old entry goes: [a, b, c] becomes [c, b].
        assertEquals("1", map.replace_2("a", "c", "NEW"));
        assertEquals(Arrays.asList("c", "b"), new ArrayList(map.keySet()));
        assertEquals("NEW", map.get("c"));
        map.replace_2("b", "d", "4");
        assertEquals(Arrays.asList("c", "d"), new ArrayList(map.keySet()));
        // the new key is the old key's neighbour
        map.replace_2("c", "d", "5");
        assertEquals(Arrays.asList("d"), new ArrayList(map.keySet()));
        map.put("e", "6");
        map.replace_2("e", "d", "7");
        assertEquals(Arrays.asList("d"), new ArrayList(map.keySet()));
        assertEquals(1, map.size());
    }

    @Test
    public void orderedMapPutAllIntoCopyOfEmptyMap() {
        OrderedMap map = new OrderedMap(new HashMap());
        Map m = new HashMap();
        m.put("a", "1");
        m.put("b", "2");
        map.putAll(m);
        assertEquals(m, map);
    }

    @Test
    public void superBitSetKeepsBitsAboveSizeClear() {
        SuperBitSet s = new SuperBitSet(40);
        s.set(35);
        // Shrinking to 10 and growing back to 40 must not bring bit 35 back. The hash must also
        // equal that of a new 40-bit set, so bits above the size cannot affect it.
        s.resize(10);
        s.resize(40);
        assertTrue("bit 35 came back", !s.get(35));
        assertEquals(new SuperBitSet(40).hashCode(), s.hashCode());
        SuperBitSet all = new SuperBitSet(10), bits = new SuperBitSet(10);
        // `setAll` on 10 bits must equal setting bits 0 to 9 one by one, and growing to 20 must
        // leave bit 15 clear.
        all.setAll();
        for (int i = 0; i < 10; i++)
            bits.set(i);
        assertEquals(bits, all);
        all.resize(20);
        assertTrue("bit 15 set by growing", !all.get(15));
    }

    @Test
    public void cacheMapDropsExpiredTasks() throws Exception {
        CacheMap map = new CacheMap();
        map.put("k", "v", 20);
        // Polls every 20 ms, for up to 100 times, until the entry expires. A key that has gone
        // must report a TTL of `Long.MAX_VALUE`.
        for (int i = 0; i < 100 && map.containsKey("k"); i++)
            Thread.sleep(20);
        assertEquals(Long.MAX_VALUE, map.getTTL("k"));
    }

    @Test
    public void cacheMapClearDropsPendingExpiries() throws Exception {
        CacheMap map = new CacheMap();
        map.put("k", "old", 100);
        // `clear` must cancel the old entry's expiry at 100. Otherwise that expiry would remove
        // the new value within the 400 ms sleep.
        map.clear();
        map.put("k", "new", 5000);
        Thread.sleep(400);
        assertEquals("new", map.get("k"));
    }

    @Test
    public void seekableStreamSearch() throws Exception {
        SeekableInputStream in = new SeekableInputStream(new java.io.ByteArrayInputStream("xxaabyyab".getBytes("US-ASCII")));
        // In "xxaabyyab", the first "ab" starts at index 3, and `tell` must report that start.
        // From position 4, the next match is at 7 and ends at the last byte. From position 8, only
        // "b" is left, so the search fails.
        assertTrue(in.search("ab".getBytes("US-ASCII")));
        assertEquals(3, in.tell());
        in.seek(4);
        assertTrue("match ending at the end of the data", in.search("ab".getBytes("US-ASCII")));
        assertEquals(7, in.tell());
        in.seek(8);
        assertTrue(!in.search("ab".getBytes("US-ASCII")));
    }
}
