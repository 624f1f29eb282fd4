/*
 * Models one simple selector: optional tag, id and class, a filtered set of pseudo-classes,
 * language codes and attribute constraints. matches tests every part against one node, and score
 * gives its specificity weight. addTo picks the bucket key under which CSS stores an entry ending
 * in this selector.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CSSEntryKey {
    /**
     * Weights are 256 apart, so 256 class-level parts equal one id and 256 tags equal one class.
     */
    private final int
        ID_SCORE = 1<<26,
        CLASS_SCORE = 1<<18,
        TAG_SCORE = 1<<10;

    private final String tag, className, id;
    private final Collection pseudoClasses;
    private final String[] languages;
    private final Map attributeValues;
    private static String[] strings = {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars(""))
    };

    /**
     * The pseudoClasses collection is edited in place: language entries move into languages, and
     * names that are not recognised are removed.
     */
    public CSSEntryKey(String tag, String id, String className, Collection pseudoClasses, Map attributeValues) {
        this.tag = (tag=="") ? null : tag;
        this.id = id;
        this.className = className;
        this.attributeValues = attributeValues;
        Set languages = new HashSet();
        for (Iterator i=pseudoClasses.iterator();i.hasNext();) {
            String s = (String)i.next();
            // A language pseudo-class loses 5 leading characters and the last one, is lowercased,
            // has commas turned into spaces and '-' into '_', and is split on spaces. An inner
            // text of en-US, fr yields en_us and fr.
            if (s.startsWith(strings[10])) {
                s = s.substring(5, s.length()-1);
                s = s.toLowerCase().replace(',',' ').replace('-','_').trim();
                int pos;
                while((pos=s.indexOf(' '))>=0) {
                    languages.add(s.substring(0,pos).trim());
                    s = s.substring(pos+1).trim();
                }
                languages.add(s);
                i.remove();
            } else if (s.equals(strings[9]) || s.equals(strings[7]) || s.equals(strings[6]) || s.equals(strings[8])) {
            } else {
                i.remove();
            }
        }
        // Empty collections are stored as null, which matches, score and isTransient read as no
        // constraint.
        this.pseudoClasses = pseudoClasses.isEmpty() ? null : pseudoClasses;
        this.languages = languages.isEmpty() ? null : ((String[])languages.toArray(new String[0]));
    }

    public boolean matches(Node spot) {
        if (spot==null) {
            return false;
        }
        if (tag != null) {
            // Tag, class and id are compared by reference, so they match only when the node
            // returns the same interned string.
            if (tag != spot.getTag()) {
                return false;
            }
        }
        if (className != null) {
            String classes[] = spot.getTagClasses();
            boolean r=false;
            for (int i=0;i<classes.length;i++) {
                if (className == classes[i]) {
                    r=true;
                    break;
                }
            }
            if (!r) {
                return false;
            }
        }
        if (id != null) {
            if (id != spot.getId()) {
                return false;
            }
        }
        // strings[9] requires no previous sibling and strings[7] no next sibling. strings[6]
        // rejects a Page with an even number and strings[8] one with an odd number; other nodes
        // pass both page tests.
        if (pseudoClasses != null) {
            if (pseudoClasses.contains(strings[9]) && spot.getPrevSibling()!=null) {
                return false;
            }
            if (pseudoClasses.contains(strings[7]) && spot.getNextSibling()!=null) {
                return false;
            }
            if (pseudoClasses.contains(strings[6]) && spot instanceof Page && ((Page)spot).pagenumber%2==0) {
                return false;
            }
            if (pseudoClasses.contains(strings[8]) && spot instanceof Page && ((Page)spot).pagenumber%2==1) {
                return false;
            }
        }
        if (languages != null) {
            boolean match = false;
            Locale l = spot.getLocale();
            String lang = l.getLanguage();
            String country = l.getCountry();
            // A code matches when it equals the locale's language. A five-character code also
            // matches when it starts with the language and positions 3 and 4 equal the country
            // ignoring case, so en_us matches a locale of en and US.
            for (int i=0;i<languages.length;i++) {
                if (languages[i].equals(lang)) {
                    match=true; break;
                } else if (country != null && languages[i].length()==5 && languages[i].startsWith(lang) && languages[i].regionMatches(true, 3, country, 0, 2)) {
                    match=true; break;
                }
            }
            if (!match) {
                return false;
            }
        }
        // Every constrained attribute must be set on the node itself; a null value only requires
        // presence, otherwise the text must be equal.
        if (attributeValues != null) {
            Iterator keys = attributeValues.keySet().iterator();
            while(keys.hasNext()) {
                Integer key = (Integer)keys.next();
                String value = (String)attributeValues.get(key);
                Object att = spot.getDirectAttribute(key.intValue());
                if (att==null) {
                    return false;
                } else if (value != null && !att.toString().equals(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A tag counts 1<<10 and an id 1<<26. The class, the language set, each pseudo-class and each
     * attribute count 1<<18, so a tag with a class and one pseudo-class scores 1024 + 262144 +
     * 262144 = 525312.
     */
    public int score() {
        int r = (tag==null) ? 0 : TAG_SCORE;
        r += (id==null) ? 0 : ID_SCORE;
        r += (className==null) ? 0 : CLASS_SCORE;
        if (languages != null) {
            r += CLASS_SCORE;
        }
        if (pseudoClasses != null) {
            r += pseudoClasses.size() * CLASS_SCORE;
        }
        if (attributeValues != null) {
            r += attributeValues.size() * CLASS_SCORE;
        }
        return r;
    }

    /**
     * True when matching depends on siblings, page number or locale rather than only on the node's
     * own tag, id, class and attributes.
     */
    public boolean isTransient() {
        return (pseudoClasses != null || languages != null);
    }

    /**
     * Joins labelled parts with spaces and drops the final space; with no parts it returns
     * strings[1].
     */
    public String toString() {
        String s = "";
        if (tag != null) { s += strings[4]+tag+" "; }
        if (className != null) { s += strings[3]+className+" "; }
        if (id != null) { s += strings[5]+id+" "; }
        if (pseudoClasses != null) { 
            for (Iterator i=pseudoClasses.iterator();i.hasNext();) {
                s += strings[0]+i.next()+" ";
            }
        }
        if (languages != null) {
            for (int i=0;i<languages.length;i++) {
                s += strings[2]+languages[i]+" ";
            }
        }
        if (s.equals("")) {
            return strings[1];
        } else {
            return s.substring(0,s.length()-1)+"";
        }
    }

    /**
     * Picks the most specific key available: tag first, then id, then class, else the empty
     * bucket. The CSS lookups probe the same keys for a node.
     */
    void addTo(Map map, Object value) {
        if (tag !=null) {
            addToList(map, tag, value);
        } else if (id != null) {
            addToList(map, ""+id, value);
        } else if (className != null) {
            addToList(map, ""+className, value);
        } else {
            addToList(map, "", value);
        }
    }

    /**
     * Creates the list the first time a key is used.
     */
    private void addToList(Map map, String key, Object value) {
        Collection c = (Collection)map.get(key);
        if (c==null) {
            c = new ArrayList();
            map.put(key, c);
        }
        c.add(value);
    }

    private static char[] xorChars(String s) {
        char[] r=s.toCharArray();if(r.length==1)r[0]^=38;return r;
    }

    private static String xorDecode(char[] r) {
        for(int c=0;c<r.length;c++)r[c]^=new int[] {70, 70, 65, 84, 38}[c%5];return new String(r).intern();
    }

}
