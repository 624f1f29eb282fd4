package org.galteza.pdf2;

import java.util.Locale;

/**
 * Shapes Arabic text: each letter is replaced by its isolated, final, initial or
 * medial presentation form, as its neighbours join to it, and lam followed by alef
 * by the lam-alef ligature. A form is used only where the font has it. The text
 * stays in logical order.
 */
final class ArabicLigaturizer {

    private ArabicLigaturizer() { }

    private static final int NONE = 0, RIGHT = 1, DUAL = 2, CAUSING = 3, TRANSPARENT = 4;

    // For U+0621 to U+064A: the isolated presentation form (the final, initial and medial
    // forms follow it), and how the letter joins
    private static final char[] FORMS = {
        0xfe80, 0xfe81, 0xfe83, 0xfe85, 0xfe87, 0xfe89, 0xfe8d, 0xfe8f, 0xfe93, 0xfe95,     // 0621-062A
        0xfe99, 0xfe9d, 0xfea1, 0xfea5, 0xfea9, 0xfeab, 0xfead, 0xfeaf, 0xfeb1, 0xfeb5,     // 062B-0634
        0xfeb9, 0xfebd, 0xfec1, 0xfec5, 0xfec9, 0xfecd, 0, 0, 0, 0,                         // 0635-063E
        0, 0, 0xfed1, 0xfed5, 0xfed9, 0xfedd, 0xfee1, 0xfee5, 0xfee9, 0xfeed,               // 063F-0648
        0xfeef, 0xfef1                                                                      // 0649-064A
    };
    private static final byte[] JOINING = {
        NONE, RIGHT, RIGHT, RIGHT, RIGHT, DUAL, RIGHT, DUAL, RIGHT, DUAL,
        DUAL, DUAL, DUAL, DUAL, RIGHT, RIGHT, RIGHT, RIGHT, DUAL, DUAL,
        DUAL, DUAL, DUAL, DUAL, DUAL, DUAL, NONE, NONE, NONE, NONE,
        NONE, CAUSING, DUAL, DUAL, DUAL, DUAL, DUAL, DUAL, DUAL, RIGHT,
        RIGHT, DUAL
    };

    private static int joining(char c) {
        if (c >= 0x0621 && c <= 0x064a)
            return JOINING[c - 0x0621];
        if ((c >= 0x064b && c <= 0x065f) || c == 0x0670 || (c >= 0x06d6 && c <= 0x06ed))
            return TRANSPARENT;
        if (c == 0x200d)
            return CAUSING;
        return NONE;
    }

    // The lam-alef ligatures (isolated; the final form follows) for alef with madda,
    // hamza above, hamza below, and alef
    private static char lamAlef(char alef) {
        switch (alef) {
            case 0x0622: return 0xfef5;
            case 0x0623: return 0xfef7;
            case 0x0625: return 0xfef9;
            case 0x0627: return 0xfefb;
            default: return 0;
        }
    }

    /**
     * Shape the text of the array in place.
     * @return the new length of the text
     */
    static int ligaturize(char[] ca, int off, int len, PDFFont font, Locale locale) {
        int end = off + len;
        char[] src = new char[len];
        System.arraycopy(ca, off, src, 0, len);
        int out = off;
        for (int i = 0; i < len; i++) {
            char c = src[i];
            int type = joining(c);
            if (type != DUAL && type != RIGHT) {
                ca[out++] = c;
                continue;
            }
            // the neighbours, skipping marks
            int p = i - 1;
            while (p >= 0 && joining(src[p]) == TRANSPARENT)
                p--;
            int n = i + 1;
            while (n < len && joining(src[n]) == TRANSPARENT)
                n++;
            int pt = p >= 0 ? joining(src[p]) : NONE;
            int nt = n < len ? joining(src[n]) : NONE;
            boolean joinsBefore = pt == DUAL || pt == CAUSING;

            if (c == 0x0644 && i + 1 < len && lamAlef(src[i + 1]) != 0) {
                char lig = (char)(lamAlef(src[i + 1]) + (joinsBefore ? 1 : 0));
                if (font.isDefined(lig)) {
                    ca[out++] = lig;
                    i++;
                    continue;
                }
            }
            boolean joinsAfter = type == DUAL && (nt == DUAL || nt == RIGHT || nt == CAUSING);
            int form = FORMS[c - 0x0621];
            if (form != 0) {
                if (joinsBefore && joinsAfter)
                    form += 3;
                else if (joinsAfter)
                    form += 2;
                else if (joinsBefore)
                    form += 1;
            }
            ca[out++] = form != 0 && font.isDefined((char)form) ? (char)form : c;
        }
        return out - off;
    }
}
