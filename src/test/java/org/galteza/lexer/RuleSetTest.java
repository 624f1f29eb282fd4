/*
 * Checks RuleSet, which compiles grammar text into a recogniser, parses input with it and calls
 * the handlers registered for each rule. The order is: add the grammar, compile, register
 * handlers, parse; parsing before compiling throws IllegalStateException. Recorder writes each
 * match as rule[text], so a whole sequence of calls can be compared as one string. A failed parse
 * calls no handler at all, even for rules that matched along the way.
 */
package org.galteza.lexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

/**
 * The grammar-driven recogniser behind the CSS parser, on a small CSS
 * grammar of the test's own (the grammar the report generator ships is
 * named by an empty string-table entry).
 */
public class RuleSetTest {

    /**
     * The rules use quoted literals, [..] character classes, ?, * and + for repetition, | for
     * choice, and # for comments. A trailing i makes a literal match either case, which is why
     * '!IMPORTANT' matches '!important'i. The !'!' in value keeps !important out of a value.
     */
    private static final String GRAMMAR =
        "# a small style sheet grammar\n"
        + "sheet = s? (ruleset s?)* ;\n"
        + "ruleset = selector (s? ',' s? selector)* s? '{' s? decl (s? ';' s? decl)* s? ';'? s? '}' ;\n"
        + "selector = simple (comb simple)* ;\n"
        + "comb := s? [>+~] s? | s !'{' ;\n"
        + "simple = tag (id | class)* | (id | class)+ ;\n"
        + "tag = [a-zA-Z] [a-zA-Z0-9]* | '*' ;\n"
        + "id = '#' name ;\n"
        + "class = '.' name ;\n"
        + "name = [a-zA-Z0-9_\\-]+ ;\n"
        + "decl = prop s? ':' s? value (s '!important'i)? ;\n"
        + "prop = [a-z\\-]+ ;\n"
        + "value = vchar+ (s !'!' vchar+)* ;\n"
        + "vchar = '\\\\' . | [^;}! \\t\\n\\\\] ;\n"
        + "s = [ \\t\\n]+ ;\n";

    /**
     * Each call builds a new RuleSet with "sheet" as its start rule, so handlers never carry over
     * from one test to the next.
     */
    private static RuleSet compile() throws Exception {
        RuleSet rules = new RuleSet("sheet");
        rules.add(new StringReader(GRAMMAR));
        rules.compile();
        return rules;
    }

    private static final class Recorder implements RuleHandler {
        final StringBuffer sb = new StringBuffer();
        /**
         * Appends rule[text] for each match, in the order the calls arrive.
         */
        public void match(String rule, String input) {
            sb.append(rule).append('[').append(input).append(']');
        }
    }

    @Test
    public void testCallbacksInTheOrderMatchesEnd() throws Exception {
        RuleSet rules = compile();
        Recorder r = new Recorder();
        rules.addCallback("tag", r);
        rules.addCallback("id", r);
        rules.addCallback("class", r);
        rules.addCallback("comb", r);
        rules.addCallback("prop", r);
        rules.addCallback("value", r, new SimpleEscaper());
        rules.addCallback("ruleset", r);
        // Handlers fire as each match ends, so the tags, ids and classes come before their
        // ruleset, and the whole rule comes last. The value handler gets a SimpleEscaper, so '\41
        // B' reaches it as 'AB': the escape \41 is ended by one space.
        String css = "h1#top.a > p.b, em{color: red;content: '\\41 B' !IMPORTANT}";
        assertTrue(rules.parse(css));
        // Success means the whole input was consumed: the parse length equals the input length.
        assertEquals(css.length(), rules.getParseLength());
        assertEquals(css.length(), rules.getInputLength());
        assertEquals("tag[h1]id[#top]class[.a]comb[ > ]tag[p]class[.b]tag[em]"
                     + "prop[color]value[red]prop[content]value['AB']ruleset[" + css + "]", r.sb.toString());

        // A descendant combinator is white space not followed by the block
        r.sb.setLength(0);
        // The leading spaces are taken by s?. The two spaces between div and p are a combinator,
        // and the space before .x is one too. The space before '{' is not, because comb refuses
        // white space that is followed by '{'.
        assertTrue(rules.parse("  div  p .x { margin : 0 }\n*{a:b}"));
        assertEquals("tag[div]comb[  ]tag[p]comb[ ]class[.x]prop[margin]value[0]ruleset[div  p .x { margin : 0 }]"
                     + "tag[*]prop[a]value[b]ruleset[*{a:b}]", r.sb.toString());
    }

    @Test
    public void testHandlersOfTheStartRuleAndAfterRecompiling() throws Exception {
        RuleSet rules = compile();
        Recorder r = new Recorder();
        rules.addCallback("tag", r);
        // A handler on the start rule fires last, with the whole input. Adding a rule and
        // compiling again keeps the handlers already registered.
        rules.addCallback("sheet", r);
        rules.add(new StringReader("unused = 'x' ;"));
        rules.compile();
        assertTrue(rules.parse("p{a:b}"));
        assertEquals("tag[p]sheet[p{a:b}]", r.sb.toString());
    }

    @Test
    public void testFailedParseCallsNoHandler() throws Exception {
        RuleSet rules = compile();
        Recorder r = new Recorder();
        rules.addCallback("tag", r);
        assertFalse(rules.parse("p { color red }"));
        // 10 characters is "p { color " up to the space where ':' was expected; the input is 15
        // characters.
        assertEquals(10, rules.getParseLength());     // as far as "p { color": the ':' is missing
        assertEquals(15, rules.getInputLength());
        assertEquals("", r.sb.toString());
        // The trailing " q" is not a full ruleset, so the whole parse fails and the tag p already
        // matched is never reported.
        assertFalse(rules.parse("p { a: b } q"));
        assertEquals("", r.sb.toString());
    }

    @Test
    public void testGrammarErrors() throws Exception {
        // Each case fails its own way: y is never defined; the text has no rules; a parenthesis is
        // left open; a handler names an unknown rule; a set is parsed without compiling.
        RuleSet rules = new RuleSet("x");
        rules.add(new StringReader("x = y ;"));
        try {
            rules.compile();
            fail();
        } catch (IllegalArgumentException e) { }
        rules = new RuleSet("x");
        rules.add(new StringReader("# nothing\n"));
        try {
            rules.compile();
            fail();
        } catch (IllegalArgumentException e) { }
        rules = new RuleSet("x");
        rules.add(new StringReader("x = 'a' ("));
        try {
            rules.compile();
            fail();
        } catch (IllegalArgumentException e) { }
        try {
            compile().addCallback("nosuchrule", new Recorder());
            fail();
        } catch (IllegalArgumentException e) { }
        try {
            new RuleSet("x").parse("a");
            fail();
        } catch (IllegalStateException e) { }
    }

    @Test
    public void testStartRuleAndRepetition() throws Exception {
        // Without a rule named as the set, the first rule is the start rule
        RuleSet rules = new RuleSet("list");
        // item is one or more a in either case, then a lookahead for ',' or the end of input that
        // consumes nothing. "a,,a" fails on the empty item between the commas, and "" fails
        // because an item needs at least one a.
        rules.add(new StringReader("items = item (',' item)* ; item = 'a'i+ &(',' | !.) ;"));
        rules.compile();
        Recorder r = new Recorder();
        rules.addCallback("item", r);
        assertTrue(rules.parse("aA,a,AAA"));
        assertEquals("item[aA]item[a]item[AAA]", r.sb.toString());
        assertFalse(rules.parse("a,,a"));
        assertFalse(rules.parse(""));
    }

    @Test
    public void testEscapes() {
        // In these escapes, up to six hex digits make a character and one white space after them
        // is dropped. \0 becomes U+FFFD, and 1F600 becomes a surrogate pair. Any other escaped
        // character stands for itself, and a lone backslash at the end is kept.
        SimpleEscaper e = new SimpleEscaper();
        assertEquals("plain", e.unescape("plain"));
        assertEquals("A B", e.unescape("\\41  B"));          // one white space ends the escape
        assertEquals("\u00e9t\u00e9", e.unescape("\\E9 t\\0000e9"));   // at most six hex digits
        assertEquals("a\"b;", e.unescape("a\\\"b\\;"));
        assertEquals("ab", e.unescape("a\\\nb"));               // an escaped line break is removed
        assertEquals("\ufffd", e.unescape("\\0"));              // no NUL
        assertEquals("\ud83d\ude00", e.unescape("\\1F600"));
        assertEquals("x\\", e.unescape("x\\"));
    }
}
