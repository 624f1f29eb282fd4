package org.galteza.lexer;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>A grammar-driven recogniser. A RuleSet reads a grammar of named rules,
 * matches an input against it and reports each match of a chosen rule to a
 * {@link RuleHandler}.</p>
 *
 * <p>A grammar is a list of rules, each written <code>name = expression ;</code>
 * (<code>:=</code> may be used for <code>=</code>). A <code>#</code> starts a
 * comment that runs to the end of the line. Rule names are made of letters,
 * digits, <code>_</code> and <code>-</code>. Expressions are parsing expressions,
 * matched greedily and without backtracking into a repetition:</p>
 * <ul>
 * <li><code>'text'</code> or <code>"text"</code>: the text itself; with a trailing
 * <code>i</code> (<code>'text'i</code>) in any case. Escapes: <code>\n \r \t \f
 * \\ \' \" \\uXXXX</code>.</li>
 * <li><code>[a-z_]</code>: one character of the class; <code>[^...]</code> one
 * character not in it. The same escapes, and <code>\]</code>, <code>\-</code>, work inside.</li>
 * <li><code>.</code>: any one character.</li>
 * <li><code>name</code>: the rule of that name.</li>
 * <li><code>( e )</code>: grouping; <code>e1 e2</code>: sequence; <code>e1 | e2</code>:
 * ordered choice, the first alternative that matches wins.</li>
 * <li><code>e*</code>, <code>e+</code>, <code>e?</code>: repetition; <code>!e</code> and
 * <code>&amp;e</code>: the input does not / does match e here, consuming nothing.</li>
 * </ul>
 * <p>The start rule is the rule named as the RuleSet, or, if the grammar has no
 * rule of that name, its first rule. Rules must not be left-recursive.</p>
 *
 * <p>A successful {@link #parse} matches the whole input. It then calls the
 * handlers of every rule match that is part of the successful parse, in the order
 * the matches end (so a rule's handler is called after those of the rules inside it).</p>
 */
public class RuleSet {

    private final String name;
    private final StringBuffer grammar = new StringBuffer();
    private Map rules;                       // name -> Rule
    private Rule start;
    private final Map callbacks = new HashMap(); // name -> List of Callback

    private String input;
    private int parseLength, inputLength, farthest;
    private final List events = new ArrayList();  // ends of matches of rules with callbacks

    /**
     * Create a RuleSet.
     * @param name the name of the RuleSet, which is also the name of its start rule
     */
    public RuleSet(String name) {
        this.name = name;
    }

    /**
     * Read grammar rules and add them to those already read. Rules are only
     * usable after {@link #compile}. The reader is read to its end but not closed.
     * @param reader the grammar text
     */
    public void add(Reader reader) throws IOException {
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) >= 0) {
            grammar.append(buf, 0, n);
        }
        rules = null;
        start = null;
    }

    /**
     * Compile the grammar read by {@link #add}.
     * @throws IllegalArgumentException if the grammar has a syntax error, defines
     * a rule twice, refers to a rule it does not define, or has no rules
     */
    public void compile() {
        GrammarParser gp = new GrammarParser(grammar.toString());
        Map newRules = gp.parseRules();
        if (gp.firstRule == null) {
            throw new IllegalArgumentException("The grammar of " + name + " has no rules");
        }
        for (int i=0;i<gp.refs.size();i++) {
            Ref ref = (Ref)gp.refs.get(i);
            ref.rule = (Rule)newRules.get(ref.name);
            if (ref.rule == null) {
                throw new IllegalArgumentException("Undefined rule \"" + ref.name + "\" in the grammar of " + name);
            }
        }
        rules = newRules;
        Object[] names = callbacks.keySet().toArray();
        for (int i=0;i<names.length;i++) {
            Rule rule = (Rule)rules.get(names[i]);
            if (rule != null) {
                rule.hasCallbacks = true;
            }
        }
        start = rules.containsKey(name) ? (Rule)rules.get(name) : gp.firstRule;
    }

    /**
     * Call the handler for every match of the named rule in a successful parse.
     * @param ruleName the name of a rule of the compiled grammar
     * @param handler the handler to call
     * @throws IllegalArgumentException if the grammar has no such rule
     */
    public void addCallback(String ruleName, RuleHandler handler) {
        addCallback(ruleName, handler, null);
    }

    /**
     * Call the handler for every match of the named rule in a successful parse,
     * with the matched text passed through the escaper first.
     * @param ruleName the name of a rule of the compiled grammar
     * @param handler the handler to call
     * @param escaper resolves the escapes in the matched text, or null to pass the text as it is
     * @throws IllegalArgumentException if the grammar has no such rule
     */
    public void addCallback(String ruleName, RuleHandler handler, SimpleEscaper escaper) {
        if (rules == null) {
            throw new IllegalStateException("RuleSet " + name + " is not compiled");
        }
        Rule rule = (Rule)rules.get(ruleName);
        if (rule == null) {
            throw new IllegalArgumentException("No rule \"" + ruleName + "\" in the grammar of " + name);
        }
        rule.hasCallbacks = true;
        List list = (List)callbacks.get(ruleName);
        if (list == null) {
            list = new ArrayList();
            callbacks.put(ruleName, list);
        }
        list.add(new Callback(handler, escaper));
    }

    /**
     * Match the whole input against the start rule. If it matches, the handlers
     * are called for the matches of their rules, and this returns true. If not,
     * no handler is called, this returns false and {@link #getParseLength}
     * tells how far the input matched.
     * @param input the text to parse
     */
    public boolean parse(String input) {
        if (rules == null) {
            throw new IllegalStateException("RuleSet " + name + " is not compiled");
        }
        this.input = input;
        inputLength = input.length();
        events.clear();
        farthest = 0;
        int end = match(start.body, 0);
        if (end >= 0 && start.hasCallbacks) {
            events.add(new Event(start, 0, end));
        }
        boolean ok = end == input.length();
        parseLength = ok ? end : Math.max(farthest, end);
        if (ok) {
            List fire = new ArrayList(events);
            events.clear();
            for (int i=0;i<fire.size();i++) {
                Event e = (Event)fire.get(i);
                List list = (List)callbacks.get(e.rule.name);
                String text = input.substring(e.start, e.end);
                for (int j=0;j<list.size();j++) {
                    Callback cb = (Callback)list.get(j);
                    cb.handler.match(e.rule.name, cb.escaper == null ? text : cb.escaper.unescape(text));
                }
            }
        }
        events.clear();
        this.input = null;
        return ok;
    }

    /**
     * Return the number of characters of the last input that were matched: all
     * of them after a successful parse, otherwise the furthest point the parse reached.
     */
    public int getParseLength() {
        return parseLength;
    }

    /**
     * Return the length of the last input parsed.
     */
    public int getInputLength() {
        return inputLength;
    }

    // Match node at pos: return the end of the match, or -1
    private int match(Node node, int pos) {
        switch (node.type) {
            case Node.LITERAL: {
                Literal lit = (Literal)node;
                int l = lit.text.length();
                if (input.regionMatches(lit.ignoreCase, pos, lit.text, 0, l)) {
                    reached(pos + l);
                    return pos + l;
                }
                return -1;
            }
            case Node.CLASS: {
                if (pos < input.length() && ((CharClass)node).matches(input.charAt(pos))) {
                    reached(pos + 1);
                    return pos + 1;
                }
                return -1;
            }
            case Node.ANY: {
                if (pos < input.length()) {
                    reached(pos + 1);
                    return pos + 1;
                }
                return -1;
            }
            case Node.REF: {
                Rule rule = ((Ref)node).rule;
                int end = match(rule.body, pos);
                if (end >= 0 && rule.hasCallbacks) {
                    events.add(new Event(rule, pos, end));
                }
                return end;
            }
            case Node.SEQUENCE: {
                int mark = events.size();
                Node[] parts = ((Group)node).parts;
                int p = pos;
                for (int i=0;i<parts.length;i++) {
                    p = match(parts[i], p);
                    if (p < 0) {
                        truncate(mark);
                        return -1;
                    }
                }
                return p;
            }
            case Node.CHOICE: {
                Node[] parts = ((Group)node).parts;
                int mark = events.size();
                for (int i=0;i<parts.length;i++) {
                    int end = match(parts[i], pos);
                    if (end >= 0) {
                        return end;
                    }
                    truncate(mark);
                }
                return -1;
            }
            case Node.REPEAT: {
                Repeat rep = (Repeat)node;
                int count = 0, p = pos;
                while (rep.max < 0 || count < rep.max) {
                    int mark = events.size();
                    int end = match(rep.part, p);
                    if (end < 0) {
                        truncate(mark);
                        break;
                    }
                    count++;
                    if (end == p) {
                        break;  // an empty match would repeat forever
                    }
                    p = end;
                }
                return count >= rep.min ? p : -1;
            }
            case Node.LOOK: {
                Look look = (Look)node;
                int mark = events.size();
                int end = match(look.part, pos);
                truncate(mark);
                return (end >= 0) == look.positive ? pos : -1;
            }
            default:
                throw new IllegalStateException();
        }
    }

    private void reached(int pos) {
        if (pos > farthest) {
            farthest = pos;
        }
    }

    private void truncate(int size) {
        for (int i=events.size()-1;i>=size;i--) {
            events.remove(i);
        }
    }

    //------------------------------------------------------------------
    // The compiled grammar

    private static class Node {
        static final int LITERAL = 0, CLASS = 1, ANY = 2, REF = 3, SEQUENCE = 4, CHOICE = 5, REPEAT = 6, LOOK = 7;
        final int type;
        Node(int type) {
            this.type = type;
        }
    }

    private static final class Literal extends Node {
        final String text;
        final boolean ignoreCase;
        Literal(String text, boolean ignoreCase) {
            super(LITERAL);
            this.text = text;
            this.ignoreCase = ignoreCase;
        }
    }

    private static final class CharClass extends Node {
        final String ranges; // pairs of first and last character
        final boolean negated;
        CharClass(String ranges, boolean negated) {
            super(CLASS);
            this.ranges = ranges;
            this.negated = negated;
        }
        boolean matches(char c) {
            for (int i=0;i<ranges.length();i+=2) {
                if (c >= ranges.charAt(i) && c <= ranges.charAt(i+1)) {
                    return !negated;
                }
            }
            return negated;
        }
    }

    private static final class Ref extends Node {
        final String name;
        Rule rule;
        Ref(String name) {
            super(REF);
            this.name = name;
        }
    }

    private static final class Group extends Node {
        final Node[] parts;
        Group(int type, List parts) {
            super(type);
            this.parts = (Node[])parts.toArray(new Node[parts.size()]);
        }
    }

    private static final class Repeat extends Node {
        final Node part;
        final int min, max;   // max -1 for no limit
        Repeat(Node part, int min, int max) {
            super(REPEAT);
            this.part = part;
            this.min = min;
            this.max = max;
        }
    }

    private static final class Look extends Node {
        final Node part;
        final boolean positive;
        Look(Node part, boolean positive) {
            super(LOOK);
            this.part = part;
            this.positive = positive;
        }
    }

    private static final class Rule {
        final String name;
        Node body;
        boolean hasCallbacks;
        Rule(String name) {
            this.name = name;
        }
    }

    private static final class Callback {
        final RuleHandler handler;
        final SimpleEscaper escaper;
        Callback(RuleHandler handler, SimpleEscaper escaper) {
            this.handler = handler;
            this.escaper = escaper;
        }
    }

    private static final class Event {
        final Rule rule;
        final int start, end;
        Event(Rule rule, int start, int end) {
            this.rule = rule;
            this.start = start;
            this.end = end;
        }
    }

    //------------------------------------------------------------------
    // Reading the grammar

    private static final class GrammarParser {
        private final String text;
        private int pos;
        final List refs = new ArrayList();
        Rule firstRule;

        GrammarParser(String text) {
            this.text = text;
        }

        Map parseRules() {
            Map rules = new HashMap();
            skipSpace();
            while (pos < text.length()) {
                String ruleName = parseName();
                if (ruleName == null) {
                    throw error("rule name expected");
                }
                skipSpace();
                if (text.startsWith(":=", pos)) {
                    pos += 2;
                } else if (text.startsWith("=", pos)) {
                    pos++;
                } else {
                    throw error("'=' expected after rule name " + ruleName);
                }
                Rule rule = new Rule(ruleName);
                if (rules.put(ruleName, rule) != null) {
                    throw error("rule " + ruleName + " is defined twice");
                }
                if (firstRule == null) {
                    firstRule = rule;
                }
                rule.body = parseChoice();
                skipSpace();
                if (pos >= text.length() || text.charAt(pos) != ';') {
                    throw error("';' expected at the end of rule " + ruleName);
                }
                pos++;
                skipSpace();
            }
            return rules;
        }

        private Node parseChoice() {
            List alts = new ArrayList();
            alts.add(parseSequence());
            skipSpace();
            while (pos < text.length() && text.charAt(pos) == '|') {
                pos++;
                alts.add(parseSequence());
                skipSpace();
            }
            return alts.size() == 1 ? (Node)alts.get(0) : new Group(Node.CHOICE, alts);
        }

        private Node parseSequence() {
            List parts = new ArrayList();
            while (true) {
                skipSpace();
                if (pos >= text.length()) {
                    break;
                }
                char c = text.charAt(pos);
                if (c == '|' || c == ')' || c == ';') {
                    break;
                }
                parts.add(parsePrefixed());
            }
            return parts.size() == 1 ? (Node)parts.get(0) : new Group(Node.SEQUENCE, parts);
        }

        private Node parsePrefixed() {
            char c = text.charAt(pos);
            if (c == '!' || c == '&') {
                pos++;
                skipSpace();
                return new Look(parsePostfix(), c == '&');
            }
            return parsePostfix();
        }

        private Node parsePostfix() {
            Node node = parsePrimary();
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '*') {
                    node = new Repeat(node, 0, -1);
                } else if (c == '+') {
                    node = new Repeat(node, 1, -1);
                } else if (c == '?') {
                    node = new Repeat(node, 0, 1);
                } else {
                    break;
                }
                pos++;
            }
            return node;
        }

        private Node parsePrimary() {
            if (pos >= text.length()) {
                throw error("expression expected");
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                Node node = parseChoice();
                skipSpace();
                if (pos >= text.length() || text.charAt(pos) != ')') {
                    throw error("')' expected");
                }
                pos++;
                return node;
            } else if (c == '\'' || c == '"') {
                pos++;
                StringBuffer sb = new StringBuffer();
                while (true) {
                    if (pos >= text.length()) {
                        throw error("unterminated literal");
                    }
                    char d = text.charAt(pos);
                    if (d == c) {
                        pos++;
                        break;
                    }
                    sb.append(parseChar());
                }
                boolean ignoreCase = false;
                if (pos < text.length() && text.charAt(pos) == 'i'
                    && (pos+1 >= text.length() || !isNameChar(text.charAt(pos+1)))) {
                    ignoreCase = true;
                    pos++;
                }
                return new Literal(sb.toString(), ignoreCase);
            } else if (c == '[') {
                pos++;
                boolean negated = false;
                if (pos < text.length() && text.charAt(pos) == '^') {
                    negated = true;
                    pos++;
                }
                StringBuffer ranges = new StringBuffer();
                while (true) {
                    if (pos >= text.length()) {
                        throw error("unterminated character class");
                    }
                    if (text.charAt(pos) == ']') {
                        pos++;
                        break;
                    }
                    char first = parseChar();
                    char last = first;
                    if (pos+1 < text.length() && text.charAt(pos) == '-' && text.charAt(pos+1) != ']') {
                        pos++;
                        last = parseChar();
                        if (last < first) {
                            throw error("bad range in character class");
                        }
                    }
                    ranges.append(first).append(last);
                }
                return new CharClass(ranges.toString(), negated);
            } else if (c == '.') {
                pos++;
                return new Node(Node.ANY);
            } else {
                String refName = parseName();
                if (refName == null) {
                    throw error("unexpected '" + c + "'");
                }
                Ref ref = new Ref(refName);
                refs.add(ref);
                return ref;
            }
        }

        // One character of a literal or class, resolving an escape
        private char parseChar() {
            char c = text.charAt(pos++);
            if (c != '\\') {
                return c;
            }
            if (pos >= text.length()) {
                throw error("escape at end of grammar");
            }
            c = text.charAt(pos++);
            switch (c) {
                case 'n': return '\n';
                case 'r': return '\r';
                case 't': return '\t';
                case 'f': return '\f';
                case 'u':
                    if (pos+4 > text.length()) {
                        throw error("bad \\u escape");
                    }
                    try {
                        c = (char)Integer.parseInt(text.substring(pos, pos+4), 16);
                    } catch (NumberFormatException e) {
                        throw error("bad \\u escape");
                    }
                    pos += 4;
                    return c;
                default: return c;
            }
        }

        private String parseName() {
            int start = pos;
            while (pos < text.length() && isNameChar(text.charAt(pos))) {
                pos++;
            }
            return pos == start ? null : text.substring(start, pos);
        }

        private static boolean isNameChar(char c) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-';
        }

        private void skipSpace() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '#') {
                    while (pos < text.length() && text.charAt(pos) != '\n') {
                        pos++;
                    }
                } else if (Character.isWhitespace(c)) {
                    pos++;
                } else {
                    break;
                }
            }
        }

        private IllegalArgumentException error(String msg) {
            int line = 1;
            for (int i=0;i<pos && i<text.length();i++) {
                if (text.charAt(i) == '\n') {
                    line++;
                }
            }
            return new IllegalArgumentException("Grammar error at line " + line + ": " + msg);
        }
    }
}
