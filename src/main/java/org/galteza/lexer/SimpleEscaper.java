package org.galteza.lexer;

/**
 * Turns the text of a match into the value it stands for, by resolving
 * backslash escapes as CSS writes them: a backslash followed by one to six
 * hexadecimal digits (and optionally one white space character, which ends
 * the escape) is the character with that code point; a backslash before a
 * line break removes both; a backslash before any other character is that
 * character.
 * @see RuleSet#addCallback(String, RuleHandler, SimpleEscaper)
 */
public class SimpleEscaper {

    public SimpleEscaper() {
    }

    /**
     * Return the text with its escapes resolved.
     * @param text the text as it was matched
     */
    public String unescape(String text) {
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.length());
        int len = text.length();
        for (int i=0;i<len;i++) {
            char c = text.charAt(i);
            if (c != '\\' || i == len-1) {
                sb.append(c);
                continue;
            }
            c = text.charAt(++i);
            if (Character.digit(c, 16) >= 0) {
                int end = i;
                while (end < len && end < i+6 && Character.digit(text.charAt(end), 16) >= 0) {
                    end++;
                }
                int cp = Integer.parseInt(text.substring(i, end), 16);
                if (cp == 0 || cp > Character.MAX_CODE_POINT || (cp >= 0xD800 && cp <= 0xDFFF)) {
                    cp = 0xFFFD;
                }
                sb.appendCodePoint(cp);
                if (end < len && text.charAt(end) == '\r' && end+1 < len && text.charAt(end+1) == '\n') {
                    end += 2;
                } else if (end < len && Character.isWhitespace(text.charAt(end))) {
                    end++;
                }
                i = end-1;
            } else if (c == '\r' || c == '\n' || c == '\f') {
                if (c == '\r' && i+1 < len && text.charAt(i+1) == '\n') {
                    i++;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
