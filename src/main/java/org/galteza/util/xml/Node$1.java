package org.galteza.util.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The list of children of a Node. Will throw <code>IllegalArgumentException</code> if
 * called with something other than a <code>Node</code>, or with a <code>Node</code> that is
 * already in this list. A <code>Node</code> with another parent is removed from that parent first.
 */
class Node$1 extends ArrayList { 
    private final Node owner;
    private static String duplicateMessage;

    Node$1(Node param) {
        super();
        this.owner = param;
    }

    public boolean addAll(Collection c) {
        for (Iterator i=c.iterator();i.hasNext();)
            add(i.next());
        return true;
    }

    public boolean add(Object o) {
        add(size(), o);
        return true;
    }

    public Object set(int index, Object node) {
        if (!(node instanceof Node)) throw new IllegalArgumentException();
        if (contains(node)) throw new IllegalArgumentException(duplicateMessage);
        if (((Node)node).getParent()!=null)
            ((Node)node).getParent().getKids().remove(node);
        ((Node)node).parent=owner;
        return super.set(index, node);
    }

    public void add(int index, Object node) {
        if (!(node instanceof Node)) throw new IllegalArgumentException();
        if (contains(node)) throw new IllegalArgumentException(duplicateMessage);
        if (((Node)node).getParent()!=null)
            ((Node)node).getParent().getKids().remove(node);
        ((Node)node).parent=owner;
        super.add(index, node);
    }


    private static char[] decodeChars(String s) {
        char[] chars=s.toCharArray();
        if (chars.length==1) chars[0]^=(char)28;
        return chars;
    }


    private static String decodeString(char[] s) {
        int l=s.length;
        for (int i=0;i<l;i++) { 
            s[i]^=(char)(i%5==0 ? 81 : i%5==1 ? 28 : i%5==2 ? 59 : i%5==3 ? 112 : 28); 
        }
        return new String(s).intern();
    }
    static {
        duplicateMessage=decodeString(decodeChars(""));
    }
}
