/*
 * Adapts an OpenTypeFont to java.awt.Font so that callers can get glyph outlines as Java2D shapes.
 * The constructor finds the font program, sizes a per-glyph outline cache, and builds a base
 * transform that scales font units to one unit per em and flips y. createGlyphVector maps
 * characters to glyph ids and wraps them in GlyphVectorImpl. Its getGlyphOutline takes the cached
 * outline from glyphPath and applies the font's current transform and then a per-glyph transform.
 * glyphPath parses TrueType glyf records lazily through parseGlyph, which handles simple contours
 * and recursive composite glyphs, while deriveFont clones the font with a new transform and size;
 * many other Font methods throw UnsupportedOperationException.
 */
package org.galteza.pdf2;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphJustificationInfo;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.galteza.util.ByteBuffer;

/**
 * This package-private class implements java.awt.Font for an OpenTypeFont,
 * although most methods will throw an UnsupportedOperationException.
 */
class OpenTypeAwtFont extends Font implements Cloneable {

    /**
     * Negating y turns the y-up glyph coordinates into y-down Java2D space; with unitsPerEm 1000
     * this is the matrix (0.001, 0, 0, -0.001, 0, 0).
     */
    private final AffineTransform baseTransform; // How to "fix" the font so 1 unit == 1 point
    /**
     * Starts as baseTransform and is replaced by deriveFont; getGlyphOutline applies it to every
     * outline, so it decides the rendered size.
     */
    private AffineTransform transform;

	/**
	 * Set only by deriveFont, as the x scale of transform, so it includes the 1/unitsPerEm factor:
	 * deriveFont(12) with unitsPerEm 1000 stores 0.012.
	 */
	private float size;
    private final OpenTypeFont font;
    private final FontProgram fontData;
    /**
     * Outlines in font units, indexed by glyph id and filled on demand; clones share this array
     * because super.clone copies the reference.
     */
    private GeneralPath[] glyphPaths;
    
    OpenTypeAwtFont(OpenTypeFont font) {
        super((Map)null);
        this.font = font;
        // When the name entry under one key equals a fixed value, the font program is read from a
        // dictionary nested in the first element of an array entry; otherwise it is a direct entry
        // of the font.
        if (font.getName(_strings[2]).getValue().equals(_strings[1])) {
        	fontData = (FontProgram)font.getArray(_strings[3]).getDictionary(0).getDictionary(_strings[0]);
        } else {
        	fontData = (FontProgram)font.get(_strings[0]);
        }
        // fontData must already be assigned here, because getNumGlyphs and getScale both read it.
        this.glyphPaths = new GeneralPath[getNumGlyphs()];
        // Both fields begin as the same object; deriveFont copies baseTransform before
        // concatenating, so this class does not change the shared base.
        this.transform = this.baseTransform = new AffineTransform(getScale(), 0f, 0f, -getScale(), 0, 0);
    }

    public double getScale() {
        // Converts font units to ems, e.g. 2048 units per em gives about 0.000488 per unit.
        return (1.0 / fontData.getUnitsPerEm());
    }
 
    public boolean canDisplay(char c) {
        return fontData.canDisplay(c);
    } 
    
    public String getFamily() {
        return fontData.getFontName();
    }

    public String getFamily(final Locale loc) {
        return fontData.getFontName();
    }

    public String getFontName() {
        return fontData.getFontName();
    }
 
    public String getFontName(final Locale loc) {
        return fontData.getFontName();
    }
    
    public float getItalicAngle() {
        return 0;
    }
 
    public String getName() {
        return fontData.getFontName();
    }

    public int getNumGlyphs() {
		return fontData.getNumGlyphs();
    }

    public String getPSName() {
        return null;
    }

    private GeneralPath glyphPath(int glyph) {
        // Out-of-range ids get a fresh empty path that is never cached.
        if (glyph < 0 || glyph >= glyphPaths.length) {
            return new GeneralPath();
        }
        // Locking the cache array serializes parsing; the writes parseGlyph makes for composite
        // components happen inside this lock too, since this is its only caller.
        synchronized (glyphPaths) {
            // Glyph 0 is never parsed and always yields a new empty path, which matches
            // getMissingGlyphCode returning 0.
            if (glyph == 0) {
                glyphPaths[glyph] = new GeneralPath();
            } else if (glyphPaths[glyph] == null) {
                final InputStream in = font.getGlyphData(glyph);
                glyphPaths[glyph] = parseGlyph(in);
            }
        }
        return glyphPaths[glyph];
    }
 
    public GlyphVector createGlyphVector(FontRenderContext frc, String str) {
        int[] g = new int[str.length()];
        for (int i=0;i<g.length;i++) {
			// One lookup per UTF-16 unit, so a surrogate pair becomes two glyph ids.
			g[i] = font.getGlyphId(str.charAt(i));
        }
        return createGlyphVector(frc, g);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) {
        int[] g = new int[chars.length];
        for (int i=0;i<g.length;i++) {
			g[i] = font.getGlyphId(chars[i]);
        }
        return createGlyphVector(frc, g);
    }
        
    public GlyphVector createGlyphVector(FontRenderContext frc, int[] glyphs) {
        return new GlyphVectorImpl(this, glyphs, frc);
    }


    public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator ci) {
        throw new UnsupportedOperationException();
    }
        
    public Object clone() {
        OpenTypeAwtFont cff = null;
        try {
            // super.clone copies fields shallowly, so fontData, baseTransform and glyphPaths stay
            // shared; the catch cannot fire because the class implements Cloneable.
            cff = (OpenTypeAwtFont)super.clone();
            // Only the transform is copied, so deriveFont can change the copy's transform without
            // touching this font's transform.
            cff.transform = (AffineTransform)transform.clone();
        } catch (CloneNotSupportedException e) {}
        return cff;
    }

    public Font deriveFont(final AffineTransform trans) {
        OpenTypeAwtFont cff = (OpenTypeAwtFont)this.clone();
        // Starting from baseTransform, not the current transform, keeps sizes from compounding:
        // deriveFont(10) followed by deriveFont(12) gives a scale of 12/unitsPerEm, not
        // 120/unitsPerEm.
        cff.transform = new AffineTransform(cff.baseTransform);
        cff.transform.concatenate(trans);
        cff.size = (float)cff.transform.getScaleX();
        return cff;
    }

    public Font deriveFont(float size) {
        return deriveFont(new AffineTransform(size, 0f, 0f, size, 0f, 0f));
    }

    public Font deriveFont(int style) {
        throw new UnsupportedOperationException();
    }

    public Font deriveFont(int style, java.awt.geom.AffineTransform trans) {
        throw new UnsupportedOperationException();
    }

    public Font deriveFont(int style, float size) {
        throw new UnsupportedOperationException();
    }

    public Font deriveFont(final Map attrs) {
        throw new UnsupportedOperationException();
    }
        
    public Map getAttributes() {
        throw new UnsupportedOperationException();
    }
        
    public AttributedCharacterIterator.Attribute[] getAvailableAttributes() {
        throw new UnsupportedOperationException();
    }

    public byte getBaselineFor(char c) {
        throw new UnsupportedOperationException();
    }
        
    public LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, FontRenderContext fr) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(CharacterIterator iter, int beginIndex, int limit, FontRenderContext fr) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(String s, FontRenderContext fr) { 
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(String s, int beginIndex, int limit, FontRenderContext fr) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getMaxCharBounds(FontRenderContext context) {
        throw new UnsupportedOperationException();
    }

    public int getMissingGlyphCode(){
        return 0;
    }

    public int getSize() {
        // Truncates the stored size, which is already divided by unitsPerEm, so deriveFont(12)
        // with unitsPerEm 1000 reports 0 here.
        return (int)size;
    }

    public float getSize2D() {
        return size;
    }
    
    public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, FontRenderContext fr) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(CharacterIterator iter, int beginIndex, int limit, FontRenderContext fr) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(String s, FontRenderContext fr) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(String s, int beginIndex, int limit, FontRenderContext fr) {
        throw new UnsupportedOperationException();
    }

    public int getStyle() {
        throw new UnsupportedOperationException();
    }

    public java.awt.geom.AffineTransform getTransform() {
        return transform;
    }
        
    public boolean hasUniformLineMetrics() {
        throw new UnsupportedOperationException();
    }
    
    public boolean isBold() {
        return false;
    }
    
    public boolean isItalic() {
        return false;
    }
    
    public boolean isPlain() {
        return true;
    }

    public boolean isTransformed() {
        // deriveFont(1f) concatenates the identity, so its result equals baseTransform and reports
        // false; any other size reports true.
        return transform != null && !transform.equals(baseTransform);
    }
 
    public GlyphVector layoutGlyphVector(FontRenderContext fr, char[] text, int start, int limit, int flags) {
        throw new UnsupportedOperationException();
    }

    private GeneralPath parseGlyph(final InputStream in) {
        return parseGlyph(in, new HashSet());
    }

    /**
     * A positive contour count is read as a simple outline and any other count as a list of
     * components; parents holds the glyph ids currently being expanded above this call.
     */
    private GeneralPath parseGlyph(final InputStream in, final HashSet parents) {
        ByteBuffer buf = null;
        try {
            byte[] glyphdata = ContentStream.loadStream(in);
            buf = new ByteBuffer(glyphdata);
        } catch (IOException e) {
           e.printStackTrace();
        }

        final GeneralPath path = new GeneralPath();
        // Glyphs with no data, such as blank glyphs, give an empty outline.
        if (buf == null || buf.length() == 0) {
            return path;
        }

        final int ncontours = buf.getShort();
        // skip xMin, yMin, xMax, yMax
        buf.getShort();
        buf.getShort();
        buf.getShort();
        buf.getShort();

        if (ncontours > 0) {
            int[] endpoints = new int[ncontours];
            for (int i=0;i<endpoints.length;i++) {
                // Endpoints are unsigned point indices: {3, 7} gives 8 points, with contour 0
                // covering points 0 to 3 and contour 1 covering points 4 to 7.
                endpoints[i] = buf.getShort() & 65535;
            }
            int numpoints = endpoints[endpoints.length-1] + 1;
            int instructionLength = buf.getShort() & 65535;
            // Hinting instructions are skipped, not interpreted.
            buf.seek(buf.tell() + instructionLength);

            int[] flags = new int[numpoints];
            for (int i=0,repeat=0;i<flags.length;i++) {
                if (repeat == 0) {
                    flags[i] = buf.getByte() & 255;
                    // Bit 3 means the next byte repeats this flag; flag 0x09 followed by 2 fills
                    // three entries with 0x09.
                    repeat = hasFlag(3, flags[i]) ? buf.getByte() & 255 : 0;
                } else {
                    flags[i] = flags[i-1];
                    repeat--;
                }
            }
            double[] xcoords = new double[numpoints];
            double[] ycoords = new double[numpoints];
            for (int i=0;i<xcoords.length;i++) {
                int flag = flags[i];
                double x = 0;
                // Bit 1 gives a one-byte magnitude whose sign comes from bit 4 (set means
                // positive), so byte 5 without bit 4 gives -5; with bit 1 clear, bit 4 set means
                // the same x as before (delta 0) and clear means a signed 16-bit delta.
                if (hasFlag(1, flag)) { 
                    x = buf.getByte() & 255;
                    if (!hasFlag(4, flag)) x = -x;
                } else if (!hasFlag(4, flag)) {
                    x = buf.getShort();
                }
                xcoords[i] = x;
            }
            for (int i=0;i<ycoords.length;i++) {
                int flag = flags[i];
                double y = 0;
                // The y deltas follow the same scheme using bits 2 and 5.
                if (hasFlag(2, flag)) {
                    y = buf.getByte() & 255;
                    if (!hasFlag(5, flag)) y = -y;
                } else if (!hasFlag(5, flag)) {
                    y = buf.getShort();
                }
                ycoords[i] = y;
            }
            // Coordinates are deltas, and pos keeps the running absolute position across contours,
            // starting at the origin.
            path.moveTo(0f, 0f);
            Point2D pos = path.getCurrentPoint();
            Point2D start = pos;
            int point = 0;
            for (int contour=0;contour<ncontours;contour++) {
                if (point >= numpoints) {
                    break;
                }
                // Each contour opens a subpath at its first point; start is kept so that a
                // trailing off-curve point can curve back to it.
                path.moveTo((float)(pos.getX() + xcoords[point]), (float)(pos.getY() + ycoords[point]));
                start = path.getCurrentPoint();
                point++;
                int endpoint = endpoints[contour];
                // max and may hold the pending off-curve control point while quad is true.
                float max = 0;
                float may = 0;
                boolean quad = false;
                while (point <= endpoint && point < numpoints) {
                    Point2D spos = path.getCurrentPoint();
                    // Bit 0 marks an on-curve point: a straight line if no control point is
                    // pending, otherwise a quadratic segment through the pending control point.
                    if (hasFlag(0, flags[point])) {
                        float cx,cy;
                        if (!quad) {
                            cx = (float)(spos.getX() + xcoords[point]);
                            cy = (float)(spos.getY() + ycoords[point]);
                            path.lineTo(cx, cy);
                        } else {
                            cx = (float)(max + xcoords[point]);
                            cy = (float)(may + ycoords[point]);
                            path.quadTo(max, may, cx, cy);
                            quad = false;
                        }
                        pos.setLocation(cx, cy);
                    } else if (!quad) {
                        max = (float)((quad ? max : spos.getX()) + xcoords[point]);
                        may = (float)((quad ? may : spos.getY()) + ycoords[point]);
                        quad = true;
                        pos.setLocation(max, may);
                    } else {
                        // Two off-curve points in a row imply an on-curve midpoint: with the
                        // control at (100,0) and a next delta of (40,20), the curve ends at
                        // (120,10) and the new control is (140,20).
                        path.quadTo(max, may, (float)(max + xcoords[point]/2), (float)(may + ycoords[point]/2));
                        max = (float)(max + xcoords[point]);
                        may = (float)(may + ycoords[point]);
                        pos.setLocation(max, may);
                    }
                    point++;
                }
                if (quad) {
                    // A control point still pending at the contour's end curves back to its start.
                    path.quadTo(max, may, (float)start.getX(), (float)start.getY());
                }
                path.closePath();
            }
        } else {
            boolean more;
            int flag;
            float x,y;
            do {
                // Each component record starts with flags and a glyph id; bit 5 says whether
                // another record follows.
                flag = buf.getShort() & 65535;
                int glyphNum = buf.getShort() & 65535;
                GeneralPath component;
                Integer key = Integer.valueOf(glyphNum);
                // A component already on the parent chain becomes empty, so a cycle such as glyph
                // 5 using 7 using 5 stops at the inner 5 instead of recursing forever.
                if (glyphNum >= getNumGlyphs() || parents.contains(key)) {
                    component = new GeneralPath();
                } else if (glyphNum != 0 && glyphPaths[glyphNum] != null) {
                    component = glyphPaths[glyphNum];
                } else {
                    // The id is removed after recursion, so the same glyph can be used by two
                    // sibling components without being taken for a cycle.
                    parents.add(key);
                    component = parseGlyph(font.getGlyphData(glyphNum), parents);
                    parents.remove(key);
                    if (glyphNum != 0) {
                        glyphPaths[glyphNum] = component;
                    }
                }
                // Bit 0 selects 16-bit offsets; otherwise each offset is one byte.
                if (hasFlag(0, flag)) {
                    x = buf.getShort();
                    y = buf.getShort();
                } else {
                    x = buf.getByte();
                    y = buf.getByte();
                }
                // the component's scale or 2x2 transform, in F2Dot14
                float a = 1f, b = 0f, c = 0f, d = 1f;
                // Values are F2Dot14, where 16384 is 1.0 and 0x2000 is 0.5; bit 3 gives one
                // uniform scale, bit 6 separate x and y scales, and bit 7 a full 2x2 matrix.
                if (hasFlag(3, flag)) {
                    a = d = buf.getShort() / 16384f;
                } else if (hasFlag(6, flag)) {
                    a = buf.getShort() / 16384f;
                    d = buf.getShort() / 16384f;
                } else if (hasFlag(7, flag)) {
                    a = buf.getShort() / 16384f;
                    b = buf.getShort() / 16384f;
                    c = buf.getShort() / 16384f;
                    d = buf.getShort() / 16384f;
                }
                if (hasFlag(1, flag)) {
                    // Only when bit 1 marks the arguments as x,y offsets is the component
                    // appended, using the offsets as the translation; otherwise it contributes
                    // nothing.
                    path.append(component.createTransformedShape(new AffineTransform(a,b,c,d,x,y)), false);
                }
                more = hasFlag(5, flag);
            } while (more);
        }
        return path;
    }

    // Return true if bit number "flag" is set in "flags"
    private boolean hasFlag(int flag, int flags) {
        // Shift binds tighter than &: hasFlag(3, 0x09) computes 0x09>>3 = 1, giving true.
        return (flags >> flag & 1)!=0;
    }

    /**
     * Keeps the glyph ids and one transform per glyph and computes outlines on demand; it stores
     * no glyph positions.
     */
    private static class GlyphVectorImpl extends GlyphVector {
    
        private OpenTypeAwtFont font;
        private FontRenderContext context;
        private int[] glyphCodes;
        /**
         * Each starts as identity; in getGlyphOutline it is applied to the font-unit path before
         * the font transform.
         */
        private AffineTransform[] glyphTransforms;

        GlyphVectorImpl(final OpenTypeAwtFont font, final int[] glyphCodes, final FontRenderContext context) {
            this.font = font;
            this.context = context;
            this.glyphCodes = glyphCodes;
            this.glyphTransforms = new AffineTransform[glyphCodes.length];
            for (int i=0;i<glyphTransforms.length;i++) {
                glyphTransforms[i] = new AffineTransform();
            }
        }

        public Font getFont() {
            return font;
        }

        public FontRenderContext getFontRenderContext() {
            return context;
        }

        public void performDefaultLayout() {
            throw new UnsupportedOperationException();
        }

        public int getNumGlyphs() {
            return glyphCodes.length;
        }

        public int getGlyphCode(int index) {
            throw new UnsupportedOperationException();
        }

        public int[] getGlyphCodes(int index, int count, int[] dst) {
            if (dst == null) dst = new int[count];
            for (int i=0;i<count;i++) {
                dst[i] = getGlyphCode(index + i);
            }
            return dst;
        }
        
        public int getGlyphCharIndex(int index) {
            return super.getGlyphCharIndex(index);
        }

        public int[] getGlyphCharIndices(int index, int count, int[] dst) {
            if (dst == null) dst = new int[count];
            for (int i=0;i<count;i++) {
                dst[i] = getGlyphCharIndex(index + i);
            }
            return dst;
        }
        
        public Rectangle2D getLogicalBounds() {
            Shape p = getGlyphOutline(0);
            return p.getBounds2D();
        }
        
        public Rectangle2D getVisualBounds() {
            throw new UnsupportedOperationException();
        }

        public Rectangle getPixelBounds(FontRenderContext frc, float x, float y) {
            throw new UnsupportedOperationException();
        }
        
        public Shape getOutline() {
            throw new UnsupportedOperationException();
        }

        public Shape getOutline(float x, float y) {
            throw new UnsupportedOperationException();
        }
        
        public Shape getGlyphOutline(int index) {
            GeneralPath path = font.glyphPath(glyphCodes[index]);
            
            // The clone is needed because getTransform returns the font's live transform and
            // concatenate would change it; createTransformedShape returns a new shape, so the
            // cached path stays in font units.
            AffineTransform fontTransform = (AffineTransform)getFont().getTransform().clone();
            AffineTransform transform = glyphTransforms[index];
            fontTransform.concatenate(transform);

            return path.createTransformedShape(fontTransform);
        }
        
        public java.awt.Shape getGlyphOutline(int index, float x, float y) {
            // The translation is applied after the font and glyph transforms, so x and y are in
            // output units, not font units.
            return AffineTransform.getTranslateInstance(x, y).createTransformedShape(getGlyphOutline(index));
        }
        
        public Point2D getGlyphPosition(int index) {
            throw new UnsupportedOperationException();
        }
        
        public void setGlyphPosition(int index, Point2D pos) {
            throw new UnsupportedOperationException();
        }
        
        public AffineTransform getGlyphTransform(int index) {
            throw new UnsupportedOperationException();
        }
        
        public void setGlyphTransform(int index, AffineTransform trans) {
            glyphTransforms[index] = trans;
        }

        public int getLayoutFlags() {
            return 0;
        }
        
        public float[] getGlyphPositions(int index, int count, float[] dst) {
            throw new UnsupportedOperationException();
        }
        
        public Shape getGlyphLogicalBounds(int index) {
            throw new UnsupportedOperationException();
        }
        
        public Shape getGlyphVisualBounds(int index) {
            throw new UnsupportedOperationException();
        }

        public java.awt.Rectangle getGlyphPixelBounds(int index, FontRenderContext context, float x, float y) {
            throw new UnsupportedOperationException();
        }
            
        public GlyphMetrics getGlyphMetrics(int index){
            Rectangle2D bounds = (Rectangle2D)getGlyphOutline(index).getBounds2D();
            // size already carries 1/unitsPerEm, so this reduces to advance × point size / 1000:
            // an advance of 500 at deriveFont(12) gives 6 for any unitsPerEm.
            float advance = font.fontData.getAdvance(glyphCodes[index]) * font.getSize2D() * (font.fontData.getUnitsPerEm() / 1000f);
            return new GlyphMetrics(advance, bounds.getBounds2D(), (byte)0);
        }

        public GlyphJustificationInfo getGlyphJustificationInfo(int index) {
            throw new UnsupportedOperationException();
        }

        public boolean equals(GlyphVector that) {
            // Only the same instance counts as equal.
            return this == that;
        }
    }

    private static char[] xorChars(String s) {
    	// A one-character input has that character XORed with a fixed mask; inputs of any other
    	// length are returned unchanged as a new array.
    	char[] output = s.toCharArray();
    	if (output.length == 1) {
    		output[0] ^= 0x57;
    	}
    	return output;
    }
    
    private static String xorDecode(char[] sarry) {
    	char[] ecarry = sarry;
    	int count = ecarry.length;
    	// Each character is XORed in place with one of five masks picked by index mod 5, and the
    	// result is interned.
    	for (int i=0;i<count;i++) {
			char e = ecarry[i];
			char x = 0;
			switch (i % 5) {
            case 0: x = 0x1d; break;
            case 1: x = 0x24; break;
            case 2: x = 0x0d; break;
            case 3: x = 0x67; break;
            case 4: x = 0x57; break;
			}
			e ^= x;
			ecarry[i] = e;    		
		}
        return new String(ecarry).intern(); 
    }

    /**
     * Filled once at class initialization; the constructor uses entries 0, 2 and 3 as dictionary
     * keys and entry 1 as the compared name value.
     */
    private static String[] _strings = {
		xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))
	};

}
