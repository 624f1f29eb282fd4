/*
 * Reads a style sheet from a file, URL or reader, blanks out its comments, and feeds the text to a
 * lexer rule set whose callbacks all arrive at match. match builds selector stacks and property
 * maps and turns each finished rule into CSSEntry objects. Entries go into one of two maps of
 * lists: one for rules whose selector is a single simple selector without pseudo-classes or
 * languages, one for the rest. Both maps are keyed by the rightmost selector's tag, id, class or
 * an empty bucket. The attribute getters gather a node's candidates from those buckets, test each
 * full selector path and return the matches ordered by score. The fields from pendingStacks to
 * priority carry state between consecutive callbacks, and order rises on every callback.
 */
package org.galteza.report;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;

import org.galteza.lexer.RuleHandler;
import org.galteza.lexer.RuleSet;

final class CSS implements RuleHandler {
    /**
     * Maps from bucket key to a list of CSSEntry; permEntries holds entries whose isPermEntry is
     * true and transientEntries all others.
     */
    private Map permEntries, transientEntries;
    /**
     * Counter raised once per lexer callback and built into each new entry's score; merge also
     * uses it as an offset for entries taken from another sheet.
     */
    private int order;
    /**
     * Base for resolving relative URL values; parse(Reader, URL) sets it before lexing starts.
     */
    private URL baseUrl;

    /**
     * Combinator markers pushed between selector keys; CSSEntry.matches tells them apart by
     * reference, not by content.
     */
    final static Object DESCENDANT = xorDecode(xorChars("")),
                        CHILD = xorDecode(xorChars("")),
                        PREV_SIBLING = xorDecode(xorChars("")),
                        NEXT_SIBLING = xorDecode(xorChars(""));

    /**
     * Stacks for the selectors of the rule being read, held until the end-of-rule callback turns
     * each into an entry.
     */
    private Set pendingStacks;
    private Stack selectorStack;
    private ArrayList classes = new ArrayList();
    private Map properties = new HashMap();
    private Map attributeConstraints;
    private String tag, id, className, propertyName;
    private int priority;

    public CSS() {
        selectorStack = new Stack();
        pendingStacks = new HashSet();
        permEntries = new HashMap();
        transientEntries = new HashMap();
    }

    /**
     * Copies both maps list by list, so adding to one sheet's lists leaves the other's alone, but
     * the CSSEntry objects inside are shared by the two sheets.
     */
    public CSS(CSS template) {
        this();
        Iterator entries = template.permEntries.keySet().iterator();
        while(entries.hasNext()) {
            Object key = entries.next();
            Collection c = (Collection)template.permEntries.get(key);
            permEntries.put(key, new ArrayList(c));
        }
        entries = template.transientEntries.keySet().iterator();
        while(entries.hasNext()) {
            Object key = entries.next();
            Collection c = (Collection)template.transientEntries.get(key);
            transientEntries.put(key, new ArrayList(c));
        }
        this.baseUrl = template.baseUrl;
        order = template.order;
    }

    public void parse(File file) throws IOException {
        parse(file.toURL());
    }

    /**
     * The charset is the text after a marker in the content type; if there is no content type, or
     * the marker is missing or at index 0, the default in strings[21] is used.
     */
    public void parse(URL url) throws IOException {
        URLConnection c = url.openConnection();
        String encoding = c.getContentType();
        if (encoding != null) {
            int pos = encoding.indexOf(strings[20]);
                if (pos>0) {
                    encoding = encoding.substring(pos + 8);
                } else {
                    encoding = null;
                }
        }
        if (encoding == null) {
            encoding = strings[21];
        }
        parse(new InputStreamReader(c.getInputStream(), encoding), url);
    }

    /**
     * Builds and compiles the rule set from a grammar resource on every call and registers this
     * object for each rule, so all lexer events reach match in input order.
     */
    public void parse(Reader reader, URL referrer) throws IOException {
        RuleSet ruleSet = new RuleSet(strings[17]);
        InputStream in = ParserHandler.getResourceFromJar(strings[16]);
        if (in==null) {
            // A missing grammar resource is reported as an internal error rather than as bad
            // input.
            throw new InternalError(strings[18]);
        }
        ruleSet.add(new InputStreamReader(in, strings[14]));
        ruleSet.compile();
        ruleSet.addCallback(strings[4], this);     // tag
        ruleSet.addCallback(strings[11], this);    // id
        ruleSet.addCallback(strings[2], this);     // next selector
        ruleSet.addCallback(strings[5], this);     // class
        ruleSet.addCallback(strings[10], this);    // pseudo-class
        ruleSet.addCallback(strings[12], this);    // attribute
        ruleSet.addCallback(strings[9], this);     // end of simple selector
        ruleSet.addCallback(strings[0], this);     // property name
        ruleSet.addCallback(strings[7], this,
            new org.galteza.lexer.SimpleEscaper()
        );    // value
        ruleSet.addCallback(strings[6], this);     // end ruleset

        // readLine drops line breaks, so the whole sheet is lexed as one line with its lines
        // joined end to end.
        BufferedReader br = new BufferedReader(reader);
        String line;
        StringBuffer sb = new StringBuffer();
        while ((line=br.readLine()) != null) { 
            sb.append(line);
        }
        reader.close();

        // Remove all text in comments
        int state = 0;
        for (int i=0;i<sb.length()-1;i++) {
            if (state==0 && sb.charAt(i)=='/' && sb.charAt(i+1)=='*') {
                state = 1;
            } else if (state==1 && sb.charAt(i)=='*' && sb.charAt(i+1)=='/') {
                sb.setCharAt(i, ' ');
                sb.setCharAt(i+1, ' ');
                state = 0;
            }
            if (state != 0) {
                sb.setCharAt(i, ' ');
            }
        }
        // The lock keeps another parse on this object from changing baseUrl and the callback state
        // while this one runs.
        synchronized(this) {
            this.baseUrl = referrer;
            if (!ruleSet.parse(sb.toString())) {
                // The message gives how far the lexer got, the input length and the last property
                // name seen, to help locate the failing declaration.
                throw new IOException(strings[13]
                    +ruleSet.getParseLength()+strings[15]
                    +ruleSet.getInputLength()+strings[19]
                    +propertyName+"");
            }
        }
    }
    /**
     * Dispatches on the rule name. Selector parts collect in the fields until the
     * end-of-simple-selector rule packs them into a CSSEntryKey. Declarations fill properties, and
     * the end-of-rule event turns every pending stack into an entry.
     */
    public void match(String rule, String input) {
        // Tag, id and class names are interned so CSSEntryKey.matches can compare them by
        // reference; id and class inputs lose their first character.
        if (rule.equals(strings[4])) { tag=input.toLowerCase().intern();
        } else if (rule.equals(strings[11])) { id=input.substring(1).intern();
        } else if (rule.equals(strings[5])) { className = input.substring(1).intern();
        } else if (rule.equals(strings[10])) { classes.add(input.substring(1));
        } else if (rule.equals(strings[12])) {
            int pos;
            // Drops the first and last characters and splits the rest at the first '='. With no
            // '=' the value is null and only presence is required; an inner text of width=5 gives
            // k width and v 5.
            String js = input.substring(1, input.length()-1), k, v;
            if ((pos=js.indexOf('='))<0) {
                k = js; v = null;
            } else {
                k = js.substring(0,pos);
                v = js.substring(pos+1);
            }
            int att = (Atts.stringToAtt(k));
            // Keeps only names that Atts turns into a code and back into the same text; any other
            // attribute name is ignored.
            if (Atts.attToString(att).equals(k)) {
                if (attributeConstraints==null) {
                    attributeConstraints = new HashMap();
                }
                attributeConstraints.put(new Integer(att), v);
            }
        } else if (rule.equals(strings[9])) {
            // Each finished simple selector is pushed and then followed by a combinator, so the
            // stack alternates key and combinator.
            selectorStack.push(new CSSEntryKey(tag, id, className, classes, attributeConstraints));
            if (input.startsWith("")) {
                selectorStack.push(CHILD);
            } else if (input.startsWith("")) {
                selectorStack.push(NEXT_SIBLING);
            } else if (input.startsWith("")) {
                selectorStack.push(PREV_SIBLING);
            } else {
                selectorStack.push(DESCENDANT);
            }
            // A fresh list is needed because CSSEntryKey keeps and edits the list it is given.
            classes = new ArrayList();
            tag = className = id = null;
            attributeConstraints = null;
        } else if (rule.equals(strings[2])) {
            // The current selector is complete; a new stack starts for the next selector of the
            // same rule.
            pendingStacks.add(selectorStack);
            selectorStack = new Stack();
        } else if (rule.equals(strings[0])) {
            propertyName = input;
        } else if (rule.equals(strings[7])) {
            // A trailing priority marker is recorded and cut off: strings[1] sets priority 1 and
            // removes 10 characters, strings[8] sets -1 and removes 12.
            String v = input.trim();
            if (v.endsWith(strings[1])) {
                priority = 1;
                v = v.substring(0, v.length()-10);
            } else if (v.endsWith(strings[8])) {
                priority = -1;
                v = v.substring(0, v.length()-12);
            }

            // A single-quoted value loses its quotes. A value starting with strings[3] loses 4
            // leading characters, the last one and any quotes, and is resolved against baseUrl; it
            // keeps its relative text when that fails.
            if (v.charAt(0)=='\'') {
                v = v.substring(1,v.length()-1);
            } else if (v.startsWith(strings[3])) {
                v = v.substring(4, v.length()-1);
                if (v.charAt(0)=='\'' || v.charAt(0)=='"') {
                    v = v.substring(1,v.length()-1);
                }
                v = v.trim();
                try {
                    v = (new URL(baseUrl, v)).toString();
                } catch (MalformedURLException e) {
                }
            } else {
                v = v.trim();
            }
            // A property repeated within one rule overwrites the earlier value.
            properties.put(propertyName,v);
        } else if (rule.equals(strings[6])) {
            for (Iterator i=pendingStacks.iterator();i.hasNext();) {
                Stack s = (Stack)i.next();
                s.pop(); // drop the trailing combinator

                // All selectors of one rule share the same properties map and priority.
                CSSEntry entry = new CSSEntry(s, order, properties, priority);
                entry.addToMap(entry.isPermEntry() ? permEntries : transientEntries);
            }
            // Reset so the next rule starts from empty state.
            priority = 0;
            properties = new HashMap();
            pendingStacks = new HashSet();
            selectorStack = new Stack();
        }
        // Raised for every event, not once per rule, so scores also reflect position within the
        // sheet.
        order++;
    }

    public String toString() {
        return permEntries.toString()+transientEntries.toString();
    }

    /**
     * Orders entries by ascending score, so for a node the highest-scoring entry comes last.
     */
    private class CSSEntryComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((CSSEntry)o1).score() - ((CSSEntry)o2).score();
        }
        public boolean equals(Object o1, Object o2) {
            return o1.equals(o2);
        }
    }

    /**
     * Candidates come from the node's tag bucket, its id bucket, each class bucket and the empty
     * bucket, the same keys CSSEntryKey.addTo chooses. Only entries whose full selector path
     * matches the node are kept.
     */
    public SortedSet getPermAttributes(Node node) {
        Collection collections = new ArrayList();
        SortedSet sorted = new java.util.TreeSet(new CSSEntryComparator());
        Collection c;

        c = (Collection)permEntries.get(node.getTag());
        if (c!=null) { collections.addAll(c); }
        c = (Collection)permEntries.get(""+node.getId());
        if (c!=null) { collections.addAll(c); }
        String classes[] = node.getTagClasses();
        for (int i=0;i<classes.length;i++) {
            c = (Collection)permEntries.get(""+classes[i]);
            if (c!=null) { collections.addAll(c); }
        }
        c = (Collection)permEntries.get("");
        if (c!=null) { collections.addAll(c); }
        for (Iterator i=collections.iterator();i.hasNext();) {
            CSSEntry s = (CSSEntry)i.next();
            if (s.matches(node)) {
                sorted.add(s);
            }
        }
        return sorted;
    }

    /**
     * Same lookup as getPermAttributes over the map of entries whose match depends on siblings,
     * page number or locale.
     */
    public SortedSet getTransientAttributes(Node node) {
        Collection collections = new ArrayList();
        SortedSet sorted = new java.util.TreeSet(new CSSEntryComparator());
        Collection c;

        c = (Collection)transientEntries.get(node.getTag());
        if (c!=null) { collections.addAll(c); }
        c = (Collection)transientEntries.get(""+node.getId());
        if (c!=null) { collections.addAll(c); }
        String classes[] = node.getTagClasses();
        for (int i=0;i<classes.length;i++) {
            c = (Collection)transientEntries.get(""+classes[i]);
            if (c!=null) { collections.addAll(c); }
        }
        c = (Collection)transientEntries.get("");
        if (c!=null) { collections.addAll(c); }
        for (Iterator i=collections.iterator();i.hasNext();) {
            CSSEntry s = (CSSEntry)i.next();
            if (s.matches(node)) {
                sorted.add(s);
            }
        }
        return sorted;
    }

    /**
     * Appends each entry of css to this sheet's list under the same key, first raising its score
     * by this sheet's order. Merged entries therefore sort after this sheet's own entries of equal
     * specificity: with order 50, an entry scored 3 becomes 53. The entries are shared with css,
     * so their scores change there too.
     */
    public void merge(CSS css) {
        for (Iterator i=css.permEntries.keySet().iterator();i.hasNext();) {
            Object key = i.next();
            Collection c1 = (Collection)permEntries.get(key);
            if (c1==null) {
                c1 = new ArrayList();
                permEntries.put(key, c1);
            }
            Collection c2 = (Collection)css.permEntries.get(key);
            for (Iterator i2=c2.iterator();i2.hasNext();) {
                CSSEntry entry = (CSSEntry)i2.next();
                entry.addScore(order);
                c1.add(entry);
            }
        }
        for (Iterator i=css.transientEntries.keySet().iterator();i.hasNext();) {
            Object key = i.next();
            Collection c1 = (Collection)transientEntries.get(key);
            if (c1==null) {
                c1 = new ArrayList();
                transientEntries.put(key, c1);
            }
            Collection c2 = (Collection)css.transientEntries.get(key);
            for (Iterator i2=c2.iterator();i2.hasNext();) {
                CSSEntry entry = (CSSEntry)i2.next();
                entry.addScore(order);
                c1.add(entry);
            }
        }
        // Moves order past the merged sheet so later merges and parses are shifted further.
        order += css.order;
    }

    /**
     * Parses the file named by the first argument and prints any failure.
     */
    public static void main(String[] args) {
        try {
            new CSS().parse(new File(args[0]));
        } catch(Exception msg) {
            msg.printStackTrace();
        }
    }

    /**
     * A one-character input has its character XORed with a fixed value; longer input passes
     * through unchanged.
     */
    private static char[] xorChars(String s) {
        char[] r=s.toCharArray();if(r.length==1)r[0]^=28;return r;
    }

    /**
     * XORs each character with a five-value key chosen by position, then interns the result so the
     * constants can be compared with ==.
     */
    private static String xorDecode(char[] r) {
        for(int c=0;c<r.length;c++)r[c]^=new int[] {73, 49, 121, 59, 28}[c%5];return new String(r).intern();
    }

    /**
     * Rule names, resource and encoding names and message fragments, addressed by index throughout
     * the class.
     */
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
        xorDecode(xorChars("")),
        xorDecode(xorChars(""))
    };

}
