package org.galteza.pdf2;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Turns the font dictionaries of a document into fonts that can measure, decode
 * and draw text, and keeps the fonts made for each document.
 */
final class FontFactory {

    private static final Map caches = new WeakHashMap();    // PDF -> FontCache

    private FontFactory() { }

    /**
     * The fonts made from the font dictionaries of one document.
     */
    static final class FontCache {
        private final Map fonts = new IdentityHashMap();

        /**
         * Return the font made from a font dictionary, or null if none has been made.
         */
        synchronized PDFFont getFont(PDFDictionary dict) {
            return (PDFFont)fonts.get(dict);
        }

        /**
         * Record the font made from a font dictionary.
         */
        synchronized void putFont(PDFDictionary dict, PDFFont font) {
            if (dict != null)
                fonts.put(dict, font);
        }
    }

    /**
     * Give a document that has been read, with its objects, a new font cache, so that each
     * font dictionary it holds is made into a font once.
     */
    static void attach(PDF pdf, FormContext objects) {
        synchronized (caches) {
            caches.put(pdf, new FontCache());
        }
    }

    /**
     * Return the font cache of a document, creating it if need be.
     */
    static FontCache getFontCache(PDF pdf) {
        synchronized (caches) {
            FontCache cache = (FontCache)caches.get(pdf);
            if (cache == null) {
                cache = new FontCache();
                caches.put(pdf, cache);
            }
            return cache;
        }
    }

    /**
     * Make a font from a font dictionary.
     * @param dict the font dictionary
     * @param cache the cache to record the font in, or null
     * @param forWriting true for a font that new text will be written with (its encoding is
     * built from its font program), false for a font only read, drawn or measured (a standard
     * font is then replaced by its built-in metrics)
     * @return the font, or null if dict is null
     */
    static PDFFont createFont(PDFDictionary dict, FontCache cache, boolean forWriting) {
        if (dict == null)
            return null;
        PDFFont font;
        if (dict instanceof PDFFont) {
            font = (PDFFont)dict;
        } else {
            WidthTableFont w = new WidthTableFont(dict);
            font = forWriting ? w.applyFont() : w.resolve();
        }
        if (cache != null)
            cache.putFont(dict, font);
        return font;
    }

    /**
     * Return the font for a font dictionary from the cache, making it if it isn't there.
     * @param dict the font dictionary, or null
     * @param cache the cache of the document, or null
     * @param forWriting as for {@link #createFont}
     * @return the font, or null if dict is null
     */
    static PDFFont loadFont(PDFDictionary dict, FontCache cache, boolean forWriting) {
        if (dict == null)
            return null;
        PDFFont font = cache == null ? null : cache.getFont(dict);
        if (font == null)
            font = createFont(dict, cache, forWriting);
        return font;
    }
}
