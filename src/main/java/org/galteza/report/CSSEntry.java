/*
 * Holds one selector path from a parsed rule, together with that rule's property map and a score
 * that orders matching entries. The path is a stack that alternates CSSEntryKey and combinator
 * markers, with the rightmost simple selector on top. matches walks it from the top down against
 * the node tree, and addToMap files the entry under that top key.
 */
package org.galteza.report;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

final class CSSEntry {
    private final Stack selectorPath;
    private final Map attributes;
    private int score;
    private static String[] strings = {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
    };

    /**
     * The score starts from order. Priority 1 adds 1<<30, priority -1 keeps order alone, and
     * otherwise each key's specificity is added; order 7 with a tag key and a class key gives 7 +
     * 1024 + 262144 = 263175.
     */
    public CSSEntry(Stack selectorPath, int order, Map attributes, int priority) {
        this.selectorPath = selectorPath;
        this.attributes = attributes;
        if (priority==1) {
            // highest priority
            order += (1<<30);
        } else if (priority==-1) {
            // Do nothing - no score change
        } else {
            for (Iterator i=selectorPath.iterator();i.hasNext();) {
                Object o = i.next();
                if (o instanceof CSSEntryKey) {
                    order += ((CSSEntryKey)o).score();
                }
            }
        }
        this.score = order;
    }

    public void addScore(int s) {
        score += s;
    }

    public int score() {
        return score;
    }

    /**
     * Return true if the full selector path matches the tree
     */
    public boolean matches(Node spot) {
        // The top key must match spot itself. Each following combinator and key pair moves spot to
        // a parent, ancestor or sibling and tests the key there. The stack must be non-empty and
        // end with a key.
        int stackPos = selectorPath.size()-1;
        boolean matches=false;

        CSSEntryKey key = (CSSEntryKey)selectorPath.elementAt(stackPos--);
        if (key.matches(spot)) {
            matches = true;
        }
        while(stackPos>=0 && matches) {
            Object prev = selectorPath.elementAt(stackPos--);
            key = (CSSEntryKey)selectorPath.elementAt(stackPos--);
            if (prev==CSS.CHILD) {
                spot = spot.getParent();
                matches = key.matches(spot);
            } else if (prev==CSS.DESCENDANT) {
                // Climbs ancestors until one matches; key.matches returns false on null, so
                // passing the root ends the search without a match.
                do {
                    spot = spot.getParent();
                    matches = key.matches(spot);
                } while(!matches && spot!=null);
            } else if (prev==CSS.NEXT_SIBLING) {
                spot = spot.getNextSibling();
                matches = key.matches(spot);
            } else if (prev==CSS.PREV_SIBLING) {
                spot = spot.getPrevSibling();
                matches = key.matches(spot);
            }
        }
        return matches;
    }

    /**
     * Only a single-key path without pseudo-classes or languages counts, since its match depends
     * on the node alone.
     */
    public boolean isPermEntry() {
        if (selectorPath.size()!=1) { return false; }
        for (Iterator i=selectorPath.iterator();i.hasNext();) {
            Object o = i.next();
            if (o instanceof CSSEntryKey) {
                if (((CSSEntryKey)o).isTransient()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void addToMap(Map map) {
        ((CSSEntryKey)selectorPath.peek()).addTo(map, this);
    }

    public String getAttribute(String att) {
        return (String)attributes.get(att);
    }

    /**
     * Returns the map itself, which every entry made from the same rule shares.
     */
    public Map getAttributes() {
        return attributes;
    }

    public String toString() {
        return strings[2]+selectorPath+strings[1]+attributes+strings[0];
    }

    /**
     * Same character scheme as in CSS, with different values.
     */
    private static char[] xorChars(String s) {
        char[] r=s.toCharArray();if(r.length==1)r[0]^=69;return r;
    }

    private static String xorDecode(char[] r) {
        for(int c=0;c<r.length;c++)r[c]^=new int[] {110, 49, 35, 7, 69}[c%5];return new String(r).intern();
    }

}
