package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableInputStream;

/**
 * ContentStream is an internal class that splits PDF data - a page's
 * content stream, or a whole file - into tokens. It is a
 * {@link SeekableInputStream}, so the reader can move about the data
 * and read raw bytes (inline image data, stream data) between tokens.
 * <p>
 * The tokens returned are:
 * <ul>
 * <li>a literal string, with its parentheses and escapes as written: <code>(...)</code></li>
 * <li>a hex string with its angle brackets: <code>&lt;...&gt;</code></li>
 * <li>a name with its leading slash: <code>/Name</code></li>
 * <li>each of <code>[</code>, <code>]</code>, <code>{</code>, <code>}</code>,
 * <code>&lt;&lt;</code> and <code>&gt;&gt;</code> on its own</li>
 * <li>any other run of regular characters (numbers, keywords and operators)</li>
 * </ul>
 * White space and comments are skipped.
 */
class ContentStream extends SeekableInputStream {

    private byte[] token = new byte[64];
    private int tokenLength;
    private int tokenStart = -1;

    /**
     * Create a ContentStream reading all of the given data.
     */
    ContentStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Return the next token, or null at the end of the data.
     */
    ByteBuffer nextToken() throws IOException {
        int c = read();
        for (;;) {
            while (isWhitespace(c))
                c = read();
            if (c == '%') { // a comment runs to the end of the line
                while (c >= 0 && c != '\n' && c != '\r')
                    c = read();
            } else {
                break;
            }
        }
        if (c < 0)
            return null;
        tokenStart = tell() - 1;
        tokenLength = 0;
        append(c);
        switch (c) {
            case '(': {
                int depth = 1;
                while (depth > 0 && (c = read()) >= 0) {
                    append(c);
                    if (c == '\\') {
                        c = read();
                        if (c < 0)
                            break;
                        append(c);
                    } else if (c == '(') {
                        depth++;
                    } else if (c == ')') {
                        depth--;
                    }
                }
                break;
            }
            case '<': {
                c = read();
                if (c == '<') {
                    append(c);
                } else {
                    while (c >= 0) {
                        if (!isWhitespace(c))
                            append(c);
                        if (c == '>')
                            break;
                        c = read();
                    }
                }
                break;
            }
            case '>': {
                c = read();
                if (c == '>')
                    append(c);
                else if (c >= 0)
                    unread();
                break;
            }
            case '[': case ']': case '{': case '}': case ')':
                break;
            default: { // a name, or a run of regular characters
                while ((c = read()) >= 0) {
                    if (isWhitespace(c) || isDelimiter(c)) {
                        unread();
                        break;
                    }
                    append(c);
                }
            }
        }
        byte[] b = new byte[tokenLength];
        System.arraycopy(token, 0, b, 0, tokenLength);
        return new ByteBuffer(b);
    }

    /**
     * Return the offset at which the token last returned by {@link #nextToken} starts.
     */
    int getTokenStart() {
        return tokenStart;
    }

    private void append(int c) {
        if (tokenLength == token.length) {
            byte[] t = new byte[token.length * 2];
            System.arraycopy(token, 0, t, 0, tokenLength);
            token = t;
        }
        token[tokenLength++] = (byte)c;
    }

    /**
     * Return true if the byte is PDF white space.
     */
    private static boolean isWhitespace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    /**
     * Return true if the byte is a PDF delimiter.
     */
    private static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']'
            || c == '{' || c == '}' || c == '/' || c == '%';
    }
}
