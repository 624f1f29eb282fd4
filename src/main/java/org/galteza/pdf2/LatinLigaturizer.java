package org.galteza.pdf2;

import java.util.Locale;

/**
 * Replaces the letter sequences ff, fi, fl, ffi and ffl with their ligature
 * characters, where the font has them.
 */
final class LatinLigaturizer {

    private LatinLigaturizer() { }

    /**
     * Apply the ligatures to the array in place.
     * @return the new length of the text
     */
    static int ligaturize(char[] ca, int off, int len, PDFFont font, Locale locale) {
        // Turkish and Azerbaijani tell i from dotless i, which an fi ligature would hide
        String lang = locale == null ? "" : locale.getLanguage();
        boolean dotted = lang.equals("tr") || lang.equals("az");
        int end = off + len;
        int out = off;
        for (int i = off; i < end; i++) {
            char c = ca[i];
            if (c == 'f' && i + 1 < end) {
                char n = ca[i + 1];
                char n2 = i + 2 < end ? ca[i + 2] : 0;
                if (n == 'f' && n2 == 'i' && !dotted && font.isDefined('\ufb03')) {
                    ca[out++] = '\ufb03';
                    i += 2;
                    continue;
                } else if (n == 'f' && n2 == 'l' && font.isDefined('\ufb04')) {
                    ca[out++] = '\ufb04';
                    i += 2;
                    continue;
                } else if (n == 'f' && n2 != 'i' && n2 != 'l' && font.isDefined('\ufb00')) {
                    ca[out++] = '\ufb00';
                    i++;
                    continue;
                } else if (n == 'i' && !dotted && font.isDefined('\ufb01')) {
                    ca[out++] = '\ufb01';
                    i++;
                    continue;
                } else if (n == 'l' && font.isDefined('\ufb02')) {
                    ca[out++] = '\ufb02';
                    i++;
                    continue;
                }
            }
            ca[out++] = c;
        }
        return out - off;
    }
}
