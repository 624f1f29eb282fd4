/*
 * Maps objects from org.galteza.pdf2 to the wrapper classes of this package, and back through
 * unwrap. The static wrap method checks a shared, synchronized cache first, so repeated calls for
 * the same live delegate return the same wrapper. On a miss it picks a wrapper class by runtime
 * type, stores it and returns it. Unknown types end in an Error whose message starts with a prefix
 * built at class load by the two private string helpers.
 */
package org.galteza.pdf;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.galteza.pdf2.PDFPattern;

/**
 * Wrapping of classes in package org.galteza.pdf2
 */
abstract class PDFWrapper {

    /**
     * Returns the org.galteza.pdf2 object this wrapper delegates to; WrappedList and toString rely
     * on it.
     */
    abstract Object unwrap();

    /** Cache of wrappers by their delegate, so each delegate is wrapped only once */
    private static final WeakHashMap cache = new WeakHashMap();

    /**
     * Built once when the class loads and used only as the start of the Error message in wrap.
     */
    private static String errorPrefix = decode(toChars(""));

    /**
     * Synchronized on the class, so cache lookups and inserts from different threads never
     * interleave; a null delegate gives null.
     */
    static final synchronized Object wrap(Object delegate) {
        if (delegate == null) {
            return null;
        } else {    
            Object d = cache.get(delegate);
            if (d != null) {
                // A cached wrapper may already have been collected, leaving a cleared reference,
                // so d can still be null here.
                d = ((Reference)d).get();
            }
            if (d != null) return d;

            // The first matching instanceof test wins, so a delegate passing several tests gets
            // the wrapper of the earliest branch.
            if (delegate instanceof org.galteza.pdf2.PDFPage) {
                d = new PDFPage((org.galteza.pdf2.PDFPage)delegate);
            } else if (delegate instanceof org.galteza.pdf2.PDFAction) {
                d = new PDFAction((org.galteza.pdf2.PDFAction)delegate);
            } else if (delegate instanceof org.galteza.pdf2.PDFAnnotation) {
                d = new PDFAnnotation((org.galteza.pdf2.PDFAnnotation)delegate);
            } else if (delegate instanceof org.galteza.pdf2.PDFFont) {
                d = new PDFFont((org.galteza.pdf2.PDFFont)delegate);
            } else if (delegate instanceof org.galteza.pdf2.PDFStyle) {
                d = new PDFStyle((org.galteza.pdf2.PDFStyle)delegate);
            } else if (delegate instanceof org.galteza.pdf2.PDFImage) {
                d = new PDFImage((org.galteza.pdf2.PDFImage)delegate);
            } else if (delegate instanceof PDFPattern) {
                d = new ColorPattern((PDFPattern)delegate);
            } else if (delegate instanceof org.galteza.pdf2.PDFBookmark) {
                d = new PDFBookmark((org.galteza.pdf2.PDFBookmark)delegate);
            } else if (delegate instanceof org.galteza.pdf2.FormButton) {
                d = new FormButton((org.galteza.pdf2.FormButton)delegate);
            } else if (delegate instanceof org.galteza.pdf2.FormText) {
                d = new FormText((org.galteza.pdf2.FormText)delegate);
            } else if (delegate instanceof org.galteza.pdf2.FormRadioButton) {
                d = new FormRadioButton((org.galteza.pdf2.FormRadioButton)delegate);
            } else if (delegate instanceof org.galteza.pdf2.FormCheckbox) {
                d = new FormCheckbox((org.galteza.pdf2.FormCheckbox)delegate);
            } else if (delegate instanceof org.galteza.pdf2.FormSignature) {
                d = new FormSignature((org.galteza.pdf2.FormSignature)delegate);
            } else if (delegate instanceof org.galteza.pdf2.FormChoice) {
                d = new FormChoice((org.galteza.pdf2.FormChoice)delegate);
            } else if (delegate instanceof org.galteza.pdf2.Form) {
                d = new Form((org.galteza.pdf2.Form)delegate);
            } else if (delegate instanceof org.galteza.pdf2.PDFSound) {
                d = new PDFSound((org.galteza.pdf2.PDFSound)delegate);
            } else if (delegate instanceof org.galteza.pdf2.LayoutBox.Text) {
                d = new LayoutBox.Text((org.galteza.pdf2.LayoutBox.Text)delegate);
            } else if (delegate instanceof org.galteza.pdf2.LayoutBox.Box) {
                d = new LayoutBox.Box((org.galteza.pdf2.LayoutBox.Box)delegate);
            } else if (delegate instanceof org.galteza.pdf2.LayoutBox) {
                d = new LayoutBox((org.galteza.pdf2.LayoutBox)delegate);
            } else {
                throw new Error(errorPrefix + delegate.getClass());
            }
            // A wrapper such as PDFStyle holds its delegate strongly, so storing it directly as
            // the map value would keep the weak key reachable forever; the WeakReference lets both
            // be collected.
            cache.put(delegate,new WeakReference(d));
            return d;
        }
    }

    /** First step of decoding an obfuscated string */
    private static char[] toChars(String out) {
        char[] in = out.toCharArray();
        if (in.length == 1) in[0] ^= 31;
        return in;
    }

    /** Second step of decoding an obfuscated string: XOR with a repeating five-value key */
    private static String decode(char in[]) {
        for (int n = 0; n < in.length; n++) {
            int key;
            // The key cycles by position, for example n = 7 gives 7 % 5 = 2 and key 56.
            switch (n % 5) {
                case 0: key = 22; break;
                case 1: key = 14; break;
                case 2: key = 56; break;
                case 3: key = 72; break;
                default: key = 31; break;
            }
            in[n] = (char)(in[n] ^ key);
        }
        // Interning returns the canonical shared String instance for equal contents.
        return new String(in).intern();
    }

    /**
     * Both the text and any exception come from the delegate's own toString.
     */
    public String toString() { return unwrap().toString(); }
}
