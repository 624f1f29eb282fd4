package org.galteza.pdf2;

import java.util.Locale;

/**
 * Replaces the Armenian letter pairs that have ligature characters (ech yiwn,
 * men now, men ech, men ini, vew now, men xeh) with them, where the font has them.
 */
final class ArmenianLigaturizer {

    private ArmenianLigaturizer() { }

    // first letter, second letter, ligature
    private static final char[] PAIRS = {
        '\u0565', '\u0582', '\u0587',
        '\u0574', '\u0576', '\ufb13',
        '\u0574', '\u0565', '\ufb14',
        '\u0574', '\u056b', '\ufb15',
        '\u057e', '\u0576', '\ufb16',
        '\u0574', '\u056d', '\ufb17'
    };

    /**
     * Apply the ligatures to the array in place.
     * @return the new length of the text
     */
    static int ligaturize(char[] ca, int off, int len, PDFFont font, Locale locale) {
        int end = off + len;
        int out = off;
        for (int i = off; i < end; i++) {
            char c = ca[i];
            if (i + 1 < end) {
                char lig = 0;
                for (int p = 0; p < PAIRS.length && lig == 0; p += 3) {
                    if (PAIRS[p] == c && PAIRS[p + 1] == ca[i + 1] && font.isDefined(PAIRS[p + 2]))
                        lig = PAIRS[p + 2];
                }
                if (lig != 0) {
                    ca[out++] = lig;
                    i++;
                    continue;
                }
            }
            ca[out++] = c;
        }
        return out - off;
    }
}
