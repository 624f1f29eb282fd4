package org.galteza.pdf2;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * LineSegments is an internal class that cuts a run of text (with no
 * line feeds) into the pieces {@link LayoutBox} places one after
 * another: each piece ends where a line may be broken, by the line
 * breaking rules of the text's locale. Where all the text left fits in
 * the width still free on the line, it is kept as one piece.
 */
class LineSegments {

    private final char[] chars;
    private final int first, end;
    private final PDFStyle style;
    private final BreakIterator breaks;
    private int start, pos;

    /**
     * @param chars the characters
     * @param offset the first character of the run
     * @param length the number of characters in the run
     * @param style the style the run is set in, used to measure it
     * @param locale the locale of the text, or null for the default locale
     */
    LineSegments(char[] chars, int offset, int length, PDFStyle style, Locale locale) {
        this.chars = chars;
        this.first = this.start = this.pos = offset;
        this.end = offset + length;
        this.style = style;
        this.breaks = BreakIterator.getLineInstance(locale == null ? Locale.getDefault() : locale);
        this.breaks.setText(new String(chars, offset, length));
    }

    /**
     * Move to the next piece.
     * @param available the width still free on the current line
     * @return false if there is no more text
     */
    boolean advance(float available) {
        start = pos;
        if (start >= end)
            return false;
        if (style.getTextLength(chars, start, end - start) <= available) {
            pos = end;
        } else {
            // break iterator positions count from the start of the run
            int next = breaks.following(start - first);
            pos = next == BreakIterator.DONE ? end : first + next;
            // the break iterator misses the break after a zero width space, which LayoutBox puts between the characters of a word too wide for its box
            for (int i = start; i < pos - 1; i++) {
                if (chars[i] == '\u200b') {
                    pos = i + 1;
                    break;
                }
            }
            if (pos <= start)
                pos = end;
        }
        return true;
    }

    /**
     * Return the characters; the current piece is at {@link #offset} for {@link #length}.
     */
    char[] chars() {
        return chars;
    }

    /**
     * Return the offset of the current piece in {@link #chars}.
     */
    int offset() {
        return start;
    }

    /**
     * Return the length of the current piece.
     */
    int length() {
        return pos - start;
    }
}
