package org.galteza.util.xml;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.galteza.util.OrderedMap;

/**
 * The attribute map of a Node.
 * @throws IllegalArgumentException if called with a <code>key</code> that isn't an {@link Attribute},
 * or a <code>value</code> that isn't a <code>String</code> */
class Node$0 extends OrderedMap { 
    private final Node owner;

    Node$0(Node param) {
        super();
        this.owner = param;
    }

    public void putAll(Collection c) {
        for (Iterator i=c.iterator();i.hasNext();) {
            Map.Entry e=(Map.Entry)i.next();
            put(e.getKey(),e.getValue());
        }
    }
    public Object put(Object key, Object value) {
        if (!(key instanceof Attribute)) throw new IllegalArgumentException();
        if (!(value instanceof String)) throw new IllegalArgumentException();
        return super.put(key, value);
    }
}
