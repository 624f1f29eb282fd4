package org.galteza.pdf2;

/**
 * The encodings the interactive form uses for its strings and its default font.
 */
final class TextEncodings {

    private TextEncodings() { }

    /** Field names and values where an AcroForm is present: the same as {@link Encoding#TEXT}. */
    static final TextEncoding EXTENDED = Encoding.TEXT;
    /** Field names and values: the same as {@link Encoding#TEXT}. */
    static final TextEncoding PLAIN = Encoding.TEXT;
    /** Keys: the same as {@link Encoding#TEXT}. */
    static final TextEncoding KEY = Encoding.TEXT;
    /** The encoding of the form's default font: WinAnsiEncoding. */
    static final Encoding FONT = Encoding.COMMON;
}
