package org.galteza.pdf2;

import java.io.InputStream;

import org.galteza.util.LongMap;

/**
 * The program of a TrueType or OpenType font: its tables, metrics and glyphs,
 * the subsetting of its glyphs and the FontDescriptor it is stored in.
 */
final class FontProgram extends PDFDictionary {

    /**
     * Read a TrueType or OpenType font program.
     * @param data the sfnt data
     * @param mode 1 for a simple font, 2 for a CID font
     * @param descriptor the descriptor of a font read from a document, or null
     */
    FontProgram(byte[] data, int mode, PDFDictionary descriptor) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Create the encoding of the font for the given mode.
     */
    Object createEncoding(String encodingName) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Create an encoding that holds every character of the font.
     */
    FontEncoding createFullEncoding() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return true if the glyphs are CFF outlines rather than TrueType ones.
     */
    boolean hasCffOutlines() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the PostScript name of the font, with its subset tag if it is subset.
     */
    String getFontName() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Set how far the font is subset: 0 not at all.
     */
    void setSubsetLevel(int level) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return true if the font is subset.
     */
    boolean isSubset() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Set whether the font program is embedded.
     */
    void setEmbedded(boolean embed) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return true if the font's licence flags allow embedding.
     */
    boolean allowsEmbedding() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the glyph index of a character, 0 if the font has none.
     */
    int getGlyphId(char c) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the number of glyphs.
     */
    int getGlyphCount() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the advance of a glyph, in 1/1000 em.
     */
    int getGlyphWidth(int gid) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return true if the font has a glyph for the character.
     */
    boolean hasGlyph(char c) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the kerning between two characters, in 1/1000 em.
     */
    int getKerning(char c1, char c2) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the left edge of a character's glyph, in 1/1000 em.
     */
    int getLeft(char c) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the advance of a character, in 1/1000 em.
     */
    int getRight(char c) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the top of a character's glyph, in 1/1000 em.
     */
    int getTop(char c) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the bottom of a character's glyph, in 1/1000 em.
     */
    int getBottom(char c) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the default leading, in em.
     */
    float getDefaultLeading() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the ascender, in em.
     */
    float getAscender() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the descender, in em.
     */
    float getDescender() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the underline position, in em.
     */
    float getUnderlinePosition() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the underline thickness, in em.
     */
    float getUnderlineThickness() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the strikeout position, in em.
     */
    float getStrikeoutPosition() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the strikeout thickness, in em.
     */
    float getStrikeoutThickness() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the superscript position, in em.
     */
    float getSuperscriptPosition() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the subscript position, in em.
     */
    float getSubscriptPosition() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the subscript size, in em.
     */
    float getSubscriptSize() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return true if every glyph has the same advance.
     */
    boolean isMonospace() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Subset the font to the glyphs given (null for all) and build the font file stream.
     */
    void prepare(LongMap glyphs, boolean cid, FormContext context) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the font data.
     */
    InputStream getFontStream() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the outline data of a glyph.
     */
    InputStream getGlyphData(int gid) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the units per em of the font.
     */
    int getUnitsPerEm() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return true if the font has a glyph for the character.
     */
    boolean canDisplay(char c) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the number of glyphs.
     */
    int getNumGlyphs() {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }

    /**
     * Return the advance of a glyph, in font units.
     */
    float getAdvance(int gid) {
        throw new UnsupportedOperationException("The TrueType/OpenType font parser is not written yet (issue 6)");
    }
}
