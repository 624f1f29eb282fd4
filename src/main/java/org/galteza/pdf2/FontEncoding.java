package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The base of every font encoding: the rule that turns the Unicode text drawn
 * with a font into the codes written in a content stream, and back again.
 * An encoding is stored in the font dictionary under its /Encoding key.
 */
abstract class FontEncoding extends PDFObject {

    private PDFFont font;

    /**
     * Set the font this encoding belongs to.
     */
    void setFont(PDFFont font) {
        this.font = font;
    }

    /**
     * Return the font this encoding belongs to, or null if it has not been set.
     */
    PDFFont getFont() {
        return font;
    }

    /**
     * Write the font codes for the Unicode text in <code>codes</code> to <code>out</code>.
     * Characters outside the Basic Multilingual Plane are held as their two UTF-16 halves.
     * @param codes the text to encode
     * @param out the stream to write the codes to
     */
    abstract void encode(StringBuffer codes, FilterOutputStream out) throws IOException;

    /**
     * Turn the codes of a string drawn with this encoding back into Unicode text.
     * @param data the string bytes
     * @param off the offset of the first byte
     * @param len the number of bytes
     */
    abstract String decode(byte[] data, int off, int len);

    /**
     * Return the value written for this encoding in a font dictionary: a name, or an
     * encoding dictionary.
     */
    abstract PDFObject toEncodingObject();

    /**
     * Return true if the codes of this encoding belong to one font (codes given out as text is
     * drawn, or glyph indices), so two fonts with the same name may not share it.
     */
    abstract boolean isCustom();

    void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        PDFDictionary.writeValue(toEncodingObject(), context, out, encryptor);
    }
}
