package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteBuffer;

/**
 * The data of a CFF (Compact Font Format) font program: its glyph names, charstrings,
 * subroutines, widths and font matrix.
 */
final class CffFontData {

    /**
     * The CFF standard encoding: the glyph name of each code (null where unused). It is the
     * same as the Adobe StandardEncoding.
     */
    static final String[] STANDARD_ENCODING = CompactFontData.STANDARD_GLYPHS;

    /**
     * Read a CFF font program.
     * @param in the CFF data
     * @param encoding the encoding of the font that uses the program, or null for its own
     */
    CffFontData(InputStream in, FontEncoding encoding) throws IOException {
        throw new UnsupportedOperationException("CFF font parsing is not written yet (issue 6)");
    }

    String[] getGlyphNames() {
        throw new UnsupportedOperationException("CFF glyph names are not written yet (issue 6)");
    }

    double[] getFontMatrix() {
        throw new UnsupportedOperationException("CFF font matrix is not written yet (issue 6)");
    }

    float getFontSize() {
        throw new UnsupportedOperationException("CFF font size is not written yet (issue 6)");
    }

    int getGlyph(char c) {
        throw new UnsupportedOperationException("CFF glyph lookup is not written yet (issue 6)");
    }

    int getGlyphByName(String name) {
        throw new UnsupportedOperationException("CFF glyph lookup is not written yet (issue 6)");
    }

    String getFamilyName() {
        throw new UnsupportedOperationException("CFF font names are not written yet (issue 6)");
    }

    String getFontName() {
        throw new UnsupportedOperationException("CFF font names are not written yet (issue 6)");
    }

    String getPSName() {
        throw new UnsupportedOperationException("CFF font names are not written yet (issue 6)");
    }

    float getItalicAngle() {
        throw new UnsupportedOperationException("CFF font dictionary is not written yet (issue 6)");
    }

    int getNumGlyphs() {
        throw new UnsupportedOperationException("CFF charstrings are not written yet (issue 6)");
    }

    ByteBuffer getCharString(int glyph) {
        throw new UnsupportedOperationException("CFF charstrings are not written yet (issue 6)");
    }

    ByteBuffer getGlobalSubr(int index) {
        throw new UnsupportedOperationException("CFF subroutines are not written yet (issue 6)");
    }

    ByteBuffer getLocalSubr(int index) {
        throw new UnsupportedOperationException("CFF subroutines are not written yet (issue 6)");
    }

    float getDefaultWidth() {
        throw new UnsupportedOperationException("CFF widths are not written yet (issue 6)");
    }

    float getNominalWidth() {
        throw new UnsupportedOperationException("CFF widths are not written yet (issue 6)");
    }
}
