package org.galteza.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
<p>
SparseArray is an implementation of <code>LongMap</code>, mapping a
<code>long</code> to an <code>Object</code> -- ie, rather than
taking an <code>Object</code> as a key
<code>SparseArray</code> takes a long value.
</p>
<p>
<code>SparseArray</code> is sparsely filled. An attempt to lookup 
a key where <code>x[i]=null</code> will be relatively efficient.
</p>
<p>
The <em>get()</em> and <em>put()</em> methods are not <em>synchronized</em>,
so if you need thread safety you must provide it yourself.
</p>
*/

public final class SparseArray implements LongMap {

	private final class Node {
		public final Object[] objs = new Object[16];
	
		public Node() {
		}
		
		public Object clone() {
			Node n = new Node();
			for (int i=0;i<objs.length;i++) {
				Object o = objs[i];
				if (o != null) {
					if (o instanceof Node) {
						n.objs[i] = ((Node)o).clone();
					} else {
						n.objs[i] = o;
					}
				}
			}
			return n;
		}
		
		int collectKeys(long key[], long initial, int count) {
			for (int ix=0;ix<objs.length;ix++) {
				Object i = objs[ix];
				if (i != null) {
					if (i instanceof Node) {
						count = ((Node)i).collectKeys(key, initial + ((long)ix)<<4, count);
					} else {
						key[count++] = initial + ((long)ix);
					}
				}
			}
			return count;
		}
	}
	
	private Node[] roots = new Node[16];
	private int count;
	
	/**
	 * Create a new, empty <code>SparseArray</code>.
	 * @param size an size hint to associate with this array. Currently ignored.
	 */
	public SparseArray(int size) {
		this();
	}
	
	/**
	 * Create a new, empty <code>SparseArray</code>.
	 */
	public SparseArray() {
		clear();
	}

	/**
	 * Create a new <code>SparseArray</code> with contents from another
	 * <code>LongMap</code>.
	 */
	public SparseArray(LongMap l) {
		this();
		if (l instanceof SparseArray) {
			SparseArray r = (SparseArray)l;
			for (int i=0;i<r.roots.length;i++) {
				roots[i] = (Node)r.roots[i].clone();
			}
			count = r.count;
		} else {
			putAll(l);
		}
	}

	/**
	 * Associate all the contents of the specified map with this <code>SparseArray</code>
	 */	
	public void putAll(LongMap map) {
		long[] keys = map.keyArray();
		for (int i=0;i<keys.length;i++) {
			put(keys[i], map.get(keys[i]));
		}
	}

	/**
	 * @see LongMap#get
	 */
	public Object get(long key) {
		int ix = 0;
		while (key != 0 && (key & 0xF000000000000000L)==0L) {
			key <<= 4;
			ix++;
		}
		Node n = roots[ix];
		do {
			int k = (int)((key >> 60) & 0xf);
			key <<= 4;
			Object o = n.objs[k];
			ix++;
			if (ix==16 || o == null) {
				return o;
			}
			n = (Node)o;
		} while (true);
	}


	/**
	 * @see LongMap#containsKey
	 */
	public boolean containsKey(long key) {
		return get(key) != null;
	}
	
	/**
	 * @see LongMap#set
	 */
	public void set(long key, Object value) {
		put(key, value);
	}

	/**
	 * @see LongMap#put
	 */
	public Object put(long key, Object value) {
		int ix = 0;
		Node n;
		Object old = null;
		while (key != 0 && (key & 0xF000000000000000L)==0L) {
			key <<= 4;
			ix++;
		}
		n = roots[ix];
		do {
			int k = (int)((key >> 60) & 0xf);
			key <<= 4;
			ix++;
			if (ix==16) {
				if (value != null && n.objs[k] == null) {
					this.count++;
				} else if (value == null && n.objs[k] != null) {
					this.count--;
				}
				old = n.objs[k];
				n.objs[k] = value; 
				break;
			} else {
				Node nn = (Node)n.objs[k];
				if (nn == null) { 
					nn = new Node();
					n.objs[k] = nn;
				}
				n = nn;
			}
		} while (true);
		return old;			
	}

	/**
	 * @see LongMap#remove
	 */
	public Object remove(long n) {
		return put(n, null);
	}
		
	/**
	 * Does nothing
	 */
	public void close() {
	}

	/**
	 * Return the number of elements stored in the array
	 */
	public int size() {
		return count;
	}

	/**
	 * Return true if and only if the number of elements stored in the array is zero
	 */
	public boolean isEmpty() {
		return count == 0;
	}


	/**
	 * Reset the array, removing all elements
	 */
	public void clear() {
		for (int i=0;i<roots.length;i++) {
			roots[i] = new Node();
		}
		count = 0;
	}

	/**
	 * @see LongMap#keyArray
	 */	
	public long[] keyArray() {
		long[] keys = new long[size()];
		int count = 0;
		for (int i=0;i<roots.length;i++) {
			Node n = roots[i];
			if (n != null) {
				count = n.collectKeys(keys, 0L, count);
			}
		}
		return keys;
	}

	/**
	 * @see LongMap#keySet
	 */	
	public Set keySet() {
		long keys[] = keyArray();
		Set s = new HashSet();
		for (int i=0;i<keys.length;i++) {
			s.add(new Long(keys[i]));
		}
		return s;
	}

	/**
	 * Return a diagnostic string for the SparseArray.
	 */
	public String toString() {
		long[] keys = keyArray();
		Arrays.sort(keys);
		String s = "";
		for (int i=0;i<keys.length;i++) {
			s += keys[i] + "=" + get(keys[i]) + " ";
		}
		return keys.length==0 ? emptyText : ("{" + s.substring(0, s.length()-1) + "}");
	}

	public Object clone() {
		SparseArray s = new SparseArray();
		for (int i=0;i<roots.length;i++) {
			s.roots[i] = (Node)roots[i].clone();
		}
		s.count = count;
		return s;
	}
	
	private static String emptyText = decodeString(decodeChars(""));
	
	// Decodes an XOR-obfuscated string constant.
	private static char[] decodeChars(String s) {
		char[] a = s.toCharArray();
		if (a.length == 1) {
			a[0] ^= 58;
		}
		return a;
	}

	private static String decodeString(char[] b) {
		for (int i=0, u=b.length;i<u;i++) {
			b[i] ^= ("\u0005w11:".charAt(i%5));
		}
		return new String(b).intern();		
	}
	
}
