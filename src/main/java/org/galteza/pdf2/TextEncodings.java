package org.galteza.pdf2;

/**
 * The encodings the interactive form uses for its strings and its default font.
 */
final class TextEncodings {

    private TextEncodings() { }

    /** Field names and values where an AcroForm is present: PDFDocEncoding, or UTF-16 where it won't do. */
    static final TextEncoding EXTENDED = TextEncoding.TEXT;
    /** Plain field strings, one byte a character. */
    static final TextEncoding PLAIN = TextEncoding.PLAIN;
    /** Keys compared as plain bytes. */
    static final TextEncoding KEY = TextEncoding.PLAIN;
    /** The encoding of the form's default font: WinAnsiEncoding, its strings written with its codes. */
    static final TextEncoding FONT = new TextEncoding(Encoding.COMMON, TextEncoding.MODE_FONT);
}
