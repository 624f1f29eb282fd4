package org.galteza.pdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * A TrueType or OpenType font that can be used to render text.
 */
public class TrueTypeFont extends PDFSimpleFont {

    /**
     * Create a new TrueType font.
     * @param in the InputStream containing the font file
     * @param embed whether the font should be embedded in the document
     * @throws IOException if an error occurred while reading the font
     * @throws IllegalArgumentException if the font could not be loaded
     */
    public TrueTypeFont(InputStream in, boolean embed) throws IOException,IllegalArgumentException {
        super(new org.galteza.pdf2.OpenTypeFont(in,embed ? 2 : 1));
        ((org.galteza.pdf2.OpenTypeFont)font).setEmbed(embed);
    }

    /**
     * Create a new TrueType font
     * @param in the InputStream containing the font file
     * @param embed whether the font should be embedded in the document
     * @param subset whether the font should be subset
     * @throws IOException if an error occurred while reading the font
     * @throws IllegalArgumentException if the font could not be loaded
     */
    public TrueTypeFont(InputStream in, boolean embed, boolean subset) throws IOException,IllegalArgumentException {
        super(new org.galteza.pdf2.OpenTypeFont(in,embed ? 2 : 1));
        ((org.galteza.pdf2.OpenTypeFont)font).setEmbed(embed);
        ((org.galteza.pdf2.OpenTypeFont)font).setSubset(subset);
    }
}
