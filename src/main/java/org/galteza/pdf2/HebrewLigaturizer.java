package org.galteza.pdf2;

import java.util.Locale;

/**
 * Replaces Hebrew letters followed by their points (dagesh, shin and sin dots,
 * holam, rafe, and others) with the presentation form characters that hold both,
 * and alef lamed with its ligature, where the font has them. A font without
 * mark positioning then shows the points in place.
 */
final class HebrewLigaturizer {

    private HebrewLigaturizer() { }

    // letter, mark, presentation form
    private static final char[] PAIRS = {
        '\u05d9', '\u05b4', '\ufb1d',
        '\u05f2', '\u05b7', '\ufb1f',
        '\u05e9', '\u05c1', '\ufb2a',
        '\u05e9', '\u05c2', '\ufb2b',
        '\ufb49', '\u05c1', '\ufb2c',
        '\ufb49', '\u05c2', '\ufb2d',
        '\u05d0', '\u05b7', '\ufb2e',
        '\u05d0', '\u05b8', '\ufb2f',
        '\u05d0', '\u05bc', '\ufb30',
        '\u05d1', '\u05bc', '\ufb31',
        '\u05d2', '\u05bc', '\ufb32',
        '\u05d3', '\u05bc', '\ufb33',
        '\u05d4', '\u05bc', '\ufb34',
        '\u05d5', '\u05bc', '\ufb35',
        '\u05d6', '\u05bc', '\ufb36',
        '\u05d8', '\u05bc', '\ufb38',
        '\u05d9', '\u05bc', '\ufb39',
        '\u05da', '\u05bc', '\ufb3a',
        '\u05db', '\u05bc', '\ufb3b',
        '\u05dc', '\u05bc', '\ufb3c',
        '\u05de', '\u05bc', '\ufb3e',
        '\u05e0', '\u05bc', '\ufb40',
        '\u05e1', '\u05bc', '\ufb41',
        '\u05e3', '\u05bc', '\ufb43',
        '\u05e4', '\u05bc', '\ufb44',
        '\u05e6', '\u05bc', '\ufb46',
        '\u05e7', '\u05bc', '\ufb47',
        '\u05e8', '\u05bc', '\ufb48',
        '\u05e9', '\u05bc', '\ufb49',
        '\u05ea', '\u05bc', '\ufb4a',
        '\u05d5', '\u05b9', '\ufb4b',
        '\u05d1', '\u05bf', '\ufb4c',
        '\u05db', '\u05bf', '\ufb4d',
        '\u05e4', '\u05bf', '\ufb4e',
        '\u05d0', '\u05dc', '\ufb4f'
    };

    /**
     * Apply the presentation forms to the array in place. A form made from a pair may
     * combine with the next mark too (shin, dagesh, then a shin or sin dot).
     * @return the new length of the text
     */
    static int ligaturize(char[] ca, int off, int len, PDFFont font, Locale locale) {
        int end = off + len;
        int out = off;
        for (int i = off; i < end; i++) {
            char c = ca[i];
            while (i + 1 < end) {
                char form = 0;
                for (int p = 0; p < PAIRS.length && form == 0; p += 3) {
                    if (PAIRS[p] == c && PAIRS[p + 1] == ca[i + 1] && font.isDefined(PAIRS[p + 2]))
                        form = PAIRS[p + 2];
                }
                if (form == 0)
                    break;
                c = form;
                i++;
            }
            ca[out++] = c;
        }
        return out - off;
    }
}
