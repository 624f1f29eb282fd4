package org.galteza.util;

import java.util.Arrays;

/**
 * An implementation of {@link LongMap} intended to aid with rapid construction
 * and querying of large tree structures. A BinaryHeap is just like a {@link java.util.TreeMap}
 * in most respects (ie it's a Binary Tree, entries are sorted by key,
 * it's a <i>mostly</i> balanced tree, and it's not synchronized), except in that
 * while it can be <code>put</code>, it can't be removed from, except by totally clearing the contents.
 *
 * <p>Once fully populated, a read-only "closed" clone can be created with
 * {@link #getClosedClone}, which uses a much more compact internal representation.
 * The closed representation stores the tree in an array starting at index 1,
 * where the children of the node at index <code>i</code> are at
 * <code>i*2</code> and <code>i*2+1</code>.</p>
 */
public class ClosableBinaryHeap implements LongMap {

	private Node root;
	private int size;

	/**
	 * Create a new empty BinaryHeap
	 */
	public ClosableBinaryHeap() { }

  /**
   * Create a new BinaryHeap containing the mappings in the specified <code>LongMap</code>.
   */
  public ClosableBinaryHeap(LongMap map) {
    long[] keys = map.keyArray();
    for (int i=0;i<keys.length;i++) {
      put(keys[i],map.get(keys[i]));
    }
  }

   /**
     * Add a mapping to the Map.
     *
     * @param key Key object value of map entry to add
     * @param val Value object value of map entry to add
     * @return previous value for this key or <code>null</code> if none
     */
	public Object put(long key, Object val) {
		if (root==null) {
			root = new Node(key,val);
			size++;
			return null;
		}
        Node t = root, p;
		while (true) {
            if (key<t.key) {
                p = t.left();
                if (p==null) {
                    t.setLeft(new Node(key,val));
			    	break;
                }
    		} else if (key>t.key) {
                p = t.right();
                if (p==null) {
                    t.setRight(new Node(key,val));
	    			break;
		    	}
    		} else {
	    		Object prev = t.val;
    			t.val = val;
	    		return prev;
		    }
            t = p;
        }
		rebalance(t.parent());
		size++;
		return null;
	}

	/**
	 * Add every mapping in the specified map to this one.
	 */
	public void putAll(LongMap map) {
		long[] keys = map.keyArray();
		for (int i=0;i<keys.length;i++)
			put(keys[i],map.get(keys[i]));
	}

	// Walks up from the given node, restoring balance with single or double rotations
	private void rebalance(Node q) {
		while (q!=null) {
			Node p = q.parent(), r = null;
			if (q.balance() == -2) {
				if (q.left().balance()==-1) {
					r = q.left();
					Node t = q.left(); Node tleft = t.left(); Node tright = t.right();
					Node rright = q.right();
					t.setRight(q); q.setLeft(tright);
				} else if (q.left().balance()==1) {
					r = q.left().right();
					Node t = q, pleft = q.left(); Node pleftright = q.left().right(); Node pleftleft = pleft.left(); Node pleftrightleft = pleftright.left(); Node pleftrightright = pleftright.right();
					Node rright = t.right();
					pleft.setRight(pleftrightleft); t.setLeft(pleftrightright); pleftright.setLeft(pleft); pleftright.setRight(t);
				}
			} else if (q.balance()==2) {
				if (q.right().balance()==1) {
					r = q.right();
					Node t = q.right(); Node tright = t.right(); Node tleft = t.left();
					Node rleft = q.left();
					t.setLeft(q); q.setRight(tleft);
				} else if (q.right().balance()==-1) {
					r = q.right().left(); 
					Node t = q, pright = q.right(); Node prightleft = q.right().left(); Node prightright = pright.right(); Node prightleftright = prightleft.right(); Node prightleftleft = prightleft.left();
					Node rleft = t.left(); 
					pright.setLeft(prightleftright); t.setRight(prightleftleft); prightleft.setRight(pright); prightleft.setLeft(t);
				} 
			}
      if (r!=null) {
  			if (p==null) r.setAsRoot();
        else if (p.left()==q) p.setLeft(r);
        else if (p.right()==q) p.setRight(r);
      }
			q = p;
		}
	}

	/**
     * Return the value associated with this key. 
     *
     * @param key Key to lookup
     * @return value object with this key, or null if none.
     */
	public Object get(long key) {
	  Object match=null;
		Node t = root;
		while (t!=null) {
			if (key<t.key) {
        t = t.left();
			} else if (key>t.key) {
        t = t.right();
      } else {
             match = t.val;
             break;
        }
      }
      return match;
	}

    /**
     * Answer if the given key has a mapping.
     *
     * @param key The key to lookup
     * @return true if there's a mapping for the given key
     */
	public boolean containsKey(long key) {
		return get(key)!=null;
	}

    /**
     * Return the number of entries in the Map
     *
     * @return number of entries in the map
     */
	public int size() {
		return size;
	}

    /**
     * Return true if there are no entries in the Map
     *
     * @return <code>true</code> if there are no entries in the Map
     */
	public boolean isEmpty() {
		return size==0;
	}

	public Object remove(long key) {
		throw new UnsupportedOperationException($Strings[0]);
	}

	public void clear() {
		root = null;
		size = 0;
	}

	public void close() {
		throw new UnsupportedOperationException($Strings[1]);
	}

	/**
	 * Create a new {@link LongMap} from the BinaryHeap. The <code>LongMap</code> is
	 * more compact in memory than this binary heap, at the expense of it being
	 * read-only.
	 */
	public LongMap getClosedClone() {
		int size = root==null ? 2 : (int)Math.pow(2,root.height());
		long[] keys = new long[size];
		Object[] vals = new Object[size];
		fillSlots(1,root,keys,vals);
		return new ClosedLongMap(keys,vals,this.size);
	}
	
	// Copies the subtree into the array form; empty slots are marked with Long.MIN_VALUE
	private void fillSlots(int i, Node tt, long[] keys, Object[] vals) {
		if (tt==null) {
			if (i<keys.length) keys[i] = Long.MIN_VALUE;
			return;
		}
		keys[i] = tt.key;
		vals[i] = tt.val;
		fillSlots(i*2,tt.left(),keys,vals);
		fillSlots(i*2+1,tt.right(),keys,vals);
	}

    /**
     * Dump structure of tree to standard output.
     */
	public void dump() {
		System.out.println();
		if (root==null) System.out.println($Strings[2]);
		else printSubtree(root,0);
        System.out.println();
	}

    private void printSubtree(Node tt, int margin) {
        String prefix = $Strings[4];
        if (tt==null) return;
        printSubtree(tt.right(), margin+2);
        System.out.println($Strings[4].substring(0,margin)+tt);
        printSubtree(tt.left(), margin+2);
    }

	// Tree node which caches its height; a cached height of 0 means it must be recalculated
	private final class Node {
		private Node leftChild, rightChild, parentNode;
		public long key;
		public Object val; 
		private byte cachedHeight; // Bigger than this and we have bigger problems.

		public Node(long key, Object val) {
			this.key = key; 
			this.val = val;
			cachedHeight=(byte)1;
		}
		public byte height() { 
			if (cachedHeight==0) {
				byte hl = leftChild==null ? 0 : leftChild.height();
				byte hr = rightChild==null ? 0 : rightChild.height();
				cachedHeight = (byte)(1 + (hl<hr ? hr : hl));
				if (parentNode!=null) parentNode.cachedHeight=(byte)0;
			}
			return cachedHeight; 
		}
		public int balance() {
			byte hl = leftChild==null ? (byte)0 : leftChild.height();
			byte hr = rightChild==null ? (byte)0 : rightChild.height();
			return hr-hl;
		}
		public Node left() { return leftChild; }
		public Node right() { return rightChild; }
		public Node parent() { return parentNode; }
		public void setLeft(Node value) { 
			leftChild = value; 
			if (value!=null) value.parentNode = this; 
			cachedHeight=(byte)0; 
		}
		public void setRight(Node value) { 
			rightChild = value; 
			if (value!=null) value.parentNode = this; 
			cachedHeight=(byte)0; 
		}
		public void setAsRoot() {
			parentNode = null;
			root = this;
		}
		public String toString() {
			return $NodeStrings[1]+key+$NodeStrings[4]+val+$NodeStrings[3]+height()+(balance()==-2 ? $NodeStrings[2] : (balance()==2 ? $NodeStrings[0] : ""))+"";
		} 

        private static String[] $NodeStrings = {
    decodeNodeString(decodeNodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeNodeString(decodeNodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeNodeString(decodeNodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeNodeString(decodeNodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeNodeString(decodeNodeChars(""))    }; //$NON-NLS-1$ //$NON-NLS-2$

        private static char[] decodeNodeChars(String str) {
                char[] chars = str.toCharArray();
                if (chars.length==1) chars[0]=(char)(chars[0]^0x40);
                return chars;
        }
        private static String decodeNodeString(char[] chars) {
                for (int i=0,l=chars.length;i<l;i++) {
                        chars[i]=(char)(chars[i]^(new int[] { 0x30,0x69,0x5a,0x2f,0x40 })[i%5]);
                }
                return new String(chars).intern();
        }
	}

	/**
	 * Convenience method. Expensive.
	 *
	 * @return an array of the keys in this map
	 */
	public long[] keyArray() {
		return getClosedClone().keyArray(); // Uses recursion
	}

	public String toString() {
		long[] k = keyArray();
		Arrays.sort(k);
		String out="";
		for (int i=0;i<k.length;i++) {
			out += k[i]+""+get(k[i])+" ";
		}
		return k.length==0 ? $Strings[3] : ""+out.substring(0,out.length()-1)+"";
	}

// Compact, fast Map used internally to dump the Heap to.
		
	private static class ClosedLongMap implements Cloneable, LongMap {
		private long[] keys;
		private Object[] vals;
		private int size;

		ClosedLongMap(long[] keys, Object[] vals, int size) {
			this.keys=keys;
			this.vals=vals;
			this.size=size;
		}

		public Object put(long key, Object value) {  
			throw new UnsupportedOperationException($MapStrings[2]);
		}

		public void putAll(LongMap value) {
			throw new UnsupportedOperationException($MapStrings[2]);
		}

		public Object remove(long key) {
			throw new UnsupportedOperationException($MapStrings[0]);
		}

		public void clear() {
			throw new UnsupportedOperationException($MapStrings[1]);
		}

		public void close() { }

		public Object get(long key) {
			int pos=1; 
			while (pos<keys.length) {
				if (keys[pos]==key) {
					return vals[pos];
				} else if (keys[pos]<key) {
					pos = pos + pos +1;
				} else {
					pos = pos + pos;
				}
			}
			return null;
		}

		public long[] keyArray() {
			long[] out = new long[size];
			fillKeys(out,1,0);
			return out;
		}

		private int fillKeys(long[] out, int in, int of) {
			if (in>=keys.length || of>=out.length) return of;
			if (keys[in]==Long.MIN_VALUE) return of;
			int next = fillKeys(out,in*2,of);
			out[next++] = keys[in];
			return fillKeys(out,in*2+1,next);
		}
			
		public int size() {
			return size;
		}

		public boolean isEmpty() {
			return size==0;
		}

		public boolean containsKey(long key) {
			int pos=1; 
			while (pos<keys.length) {
				if (keys[pos]==Long.MIN_VALUE) {
					return false;
				} else if (keys[pos]==key) {
					return true;
				} else if (keys[pos]<key) {
					pos = pos + pos +1;
				} else {
					pos = pos + pos;
				}
			}
			return false;
		}

		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}

		public String toString() {
			long[] k = keyArray();
			java.util.Arrays.sort(k);
			String out="";
			for (int i=0;i<k.length;i++) {
				out += k[i]+""+get(k[i])+" ";
			}
 			return k.length==0 ? $MapStrings[3] : ""+out.substring(0,out.length()-1)+"";
		}

        private static String[] $MapStrings = {
    decodeMapString(decodeMapChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeMapString(decodeMapChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeMapString(decodeMapChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeMapString(decodeMapChars(""))    }; //$NON-NLS-1$ //$NON-NLS-2$

        private static char[] decodeMapChars(String str) {
                char[] chars = str.toCharArray();
                if (chars.length==1) chars[0]=(char)(chars[0]^0x7e);
                return chars;
        }
        private static String decodeMapString(char[] chars) {
                for (int i=0,l=chars.length;i<l;i++) {
                        chars[i]=(char)(chars[i]^(new int[] { 0x4b,0x16,0x4b,0x71,0x7e })[i%5]);
                }
                return new String(chars).intern();
        }
	}

        private static String[] $Strings = {
    decodeString(decodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeString(decodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeString(decodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeString(decodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeString(decodeChars(""))    }; //$NON-NLS-1$ //$NON-NLS-2$

        private static char[] decodeChars(String str) {
                char[] chars = str.toCharArray();
                if (chars.length==1) chars[0]=(char)(chars[0]^0x11);
                return chars;
        }
        private static String decodeString(char[] chars) {
                for (int i=0,l=chars.length;i<l;i++) {
                        chars[i]=(char)(chars[i]^(new int[] { 0x27,0x02,0x7e,0x55,0x11 })[i%5]);
                }
                return new String(chars).intern();
        }
}
