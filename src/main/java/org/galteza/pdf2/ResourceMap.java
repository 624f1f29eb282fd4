package org.galteza.pdf2;

import java.awt.Font;
import java.io.InputStream;

import org.galteza.util.IdentityMap;

/**
 * ResourceMap is an internal class mapping each {@link PDFFont} met while
 * painting to the Java {@link Font} used to draw it. One map is shared by
 * all the pages of a {@link PDFParser}, so each font is set up once.
 * <p>
 * An embedded TrueType/OpenType font is drawn from its own glyphs
 * ({@link OpenTypeAwtFont}), an embedded compact (CFF) font program
 * likewise ({@link CffFont}); any other font is drawn with the closest
 * Java font: the font named, if installed, otherwise the logical
 * serif, sans-serif or monospaced font in the same style.
 */
class ResourceMap {

    private final IdentityMap fonts;

    ResourceMap() {
        fonts = new IdentityMap();
    }

    /**
     * Return the Java Font for a PDF font, at size 1.
     */
    synchronized Font getFont(PDFFont pdffont) {
        if (pdffont == null)
            return null;
        Font font = (Font)fonts.get(pdffont);
        if (font == null) {
            font = createFont(pdffont);
            fonts.put(pdffont, font);
        }
        return font;
    }

    private static Font createFont(PDFFont pdffont) {
        if (pdffont instanceof OpenTypeFont) {
            try {
                return new OpenTypeAwtFont((OpenTypeFont)pdffont);
            } catch (RuntimeException e) {
                // not embedded or not readable: use a Java font below
            }
        }
        try {
            PDFDictionary descriptor = pdffont.getDictionary("FontDescriptor");
            if (descriptor != null && descriptor.containsKey("FontFile3")) {
                PDFObject program = descriptor.get("FontFile3");
                PDFName subtype = program.getDictionary().getName("Subtype");
                if (subtype == null || !subtype.equals("OpenType")) {
                    InputStream in = ((FormXObject)program).getInputStream();
                    try {
                        return new CffFont(in, pdffont.getEncoding());
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            // not readable: use a Java font below
        }
        return systemFont(pdffont.getBaseName());
    }

    /**
     * Return the Java font closest to a PDF base font name, such as
     * "ABCDEF+Times-BoldItalic" or "Arial,Bold".
     */
    private static Font systemFont(String name) {
        if (name == null)
            name = "";
        int plus = name.indexOf('+');
        if (plus == 6)
            name = name.substring(7);
        String lower = name.toLowerCase();
        int style = Font.PLAIN;
        if (lower.indexOf("bold") >= 0 || lower.indexOf("black") >= 0 || lower.indexOf("heavy") >= 0)
            style |= Font.BOLD;
        if (lower.indexOf("italic") >= 0 || lower.indexOf("oblique") >= 0)
            style |= Font.ITALIC;
        String family = name;
        int cut = family.indexOf(',');
        if (cut < 0)
            cut = family.indexOf('-');
        if (cut > 0)
            family = family.substring(0, cut);
        if (family.length() > 0) {
            Font f = new Font(family, style, 1);
            if (f.getFamily().equalsIgnoreCase(family) || f.getFontName().equalsIgnoreCase(name))
                return f;
        }
        String logical;
        if (lower.indexOf("courier") >= 0 || lower.indexOf("mono") >= 0)
            logical = Font.MONOSPACED;
        else if ((lower.indexOf("times") >= 0 || lower.indexOf("serif") >= 0 || lower.indexOf("roman") >= 0
                  || lower.indexOf("georgia") >= 0 || lower.indexOf("garamond") >= 0) && lower.indexOf("sans") < 0)
            logical = Font.SERIF;
        else
            logical = Font.SANS_SERIF;
        return new Font(logical, style, 1);
    }
}
