package org.galteza.pdf2;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * The encoding of a font the viewer supplies, through one of the predefined
 * CMaps (such as the UCS-2 and UTF-16 CMaps of the Adobe CJK character
 * collections): every character is written as its two-byte UTF-16 code.
 */
final class BuiltInFont extends FontEncoding {

    private final String cmapName;

    /**
     * Create an encoding for the named predefined CMap.
     */
    BuiltInFont(String cmapName) {
        this.cmapName = cmapName;
    }

    /**
     * Return true if the CMap is a UTF-16 one, which can also encode characters
     * outside the Basic Multilingual Plane.
     */
    boolean usesUtf16() {
        return cmapName != null && cmapName.indexOf("UTF16") >= 0;
    }

    /**
     * Return whether the font program is embedded: a font named through a predefined CMap is
     * one the viewer supplies, so it never is.
     */
    boolean isEmbedded() {
        return false;
    }

    /**
     * A predefined CMap is the same for every font that uses it.
     */
    boolean isCustom() {
        return false;
    }

    void encode(StringBuffer codes, FilterOutputStream out) throws IOException {
        for (int i = 0, l = codes.length(); i < l; i++) {
            char c = codes.charAt(i);
            out.write(c >> 8);
            out.write(c & 0xff);
        }
    }

    String decode(byte[] data, int off, int len) {
        StringBuffer sb = new StringBuffer(len / 2);
        for (int i = off; i + 1 < off + len; i += 2)
            sb.append((char)(((data[i] & 0xff) << 8) | (data[i + 1] & 0xff)));
        return sb.toString();
    }

    PDFObject toEncodingObject() {
        return new PDFName(cmapName);
    }
}
