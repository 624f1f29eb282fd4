/*
 * Builds glyph outlines for a CFF font by interpreting each glyph's Type2 charstring into a
 * GeneralPath, and exposes them through the java.awt.Font and GlyphVector API. CffFontData
 * supplies the charstrings, subroutines, widths and font matrix. On first use of a glyph,
 * glyphPath runs its charstring once and caches both the path and the advance width.
 * CffGlyphVector maps glyph ids to those cached paths and applies the font transform plus any
 * per-glyph transform when an outline is requested. The interpreter keeps its operand stack, stem
 * count and subroutine depth in instance fields, so a charstring and the subroutines it calls
 * share them.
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
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.galteza.util.ByteBuffer;

//
// A CFF font. Does not actually use the native platform font or anything
// else java; it's all rolled from scratch (for our sins)
//
class CffFont extends Font implements Cloneable
{
    /**
     * Source of all font tables; clones share it because clone is shallow.
     */
    private final CffFontData fontData;
    /**
     * Lazily filled cache indexed by glyph id, where a slot stays null until glyphPath builds it.
     * Clones share this array, and therefore also share the lock taken on it in glyphPath.
     */
    private GeneralPath[] glyphPaths; // One for each glyph
    /**
     * Advance widths in font units, written only by glyphPath alongside the path, so a slot means
     * something only after that glyph's path has been built.
     */
    private float[] glyphAdvances;
    /**
     * Value reported by getSize and getSize2D; it comes from the font data at construction and is
     * replaced by the x scale of the derivation transform in deriveFont.
     */
    private float fontSize;
    /**
     * The font matrix, kept unchanged as the base that every derived transform starts from.
     */
    private final AffineTransform originalTransform;
    /**
     * Font matrix combined with any derivation scale; it is applied to outlines and used to scale
     * advances.
     */
    private AffineTransform transform;
    private int subrDepth;          // current callsubr/callgsubr nesting while running a charstring
    private boolean inAccentGlyph;  // true while building the components of an accented composite
    private Stack stack;            // the operand stack, shared by a charstring and the subroutines it calls
    private int hintBits;           // the stem hints declared so far in the charstring and its subroutines
    private static final int MAX_SUBR_DEPTH = 10; // Type2 subroutine nesting limit
    
    CffFont(InputStream in, FontEncoding encoding) throws IOException
    {
        super((Map)null);
        // The font data is parsed first because its glyph count sizes both caches below.
        fontData = new CffFontData(in,encoding);
        glyphPaths = new GeneralPath[getNumGlyphs()];
        glyphAdvances = new float[getNumGlyphs()];
        originalTransform = new AffineTransform(fontData.getFontMatrix());
        // Both fields start as the same object, so isTransformed reports false until deriveFont
        // replaces this one.
        transform = originalTransform;
        fontSize = fontData.getFontSize();
    }
    
    public boolean canDisplay(char c)
    {       
        // Glyph 0 counts as missing, consistent with getMissingGlyphCode returning 0.
        return fontData.getGlyph(c)!=0;
    }
    
    public String getFamily()
    {
        return fontData.getFamilyName();
    }
    
    public String getFamily(Locale locale)
    {
        return fontData.getFamilyName();
    }
    
    public String getFontName()
    {
        return fontData.getFontName();
    }
    
    public String getFontName(Locale locale)
    {
        return fontData.getFontName();
    }
    
    public float getItalicAngle()
    {
        return fontData.getItalicAngle();
    }
    
    public String getName()
    {
        return fontData.getFontName();
    }
    
    public int getNumGlyphs()
    {
        return fontData.getNumGlyphs();
    }
    
    public String getPSName()
    {
        return fontData.getPSName();
    }

    /* End of standard exposed methods */
    
    private GeneralPath glyphPath(int g)
    {
        // Locking on the cache array serialises charstring runs, which matters because the
        // interpreter keeps its stack and counters in fields. Java monitors are reentrant, so
        // endChar can call back into glyphPath for composite components on the same thread.
        synchronized(glyphPaths) {
            if (glyphPaths[g]==null) {
                // NaN marks that no width operand was seen; the moveto, stem, hintmask and endchar
                // handlers overwrite it when the charstring begins with a width.
                float[] advance = new float[] { Float.NaN };
                // The advance is the nominal width plus the width operand, e.g. a nominal width of
                // 500 and an operand of 20 give 520. With no operand the default width is used
                // instead.
                glyphPaths[g] = runCharString(fontData.getCharString(g),new GeneralPath(),advance);
                // Calculate the advance while we're at it, if we have to.
                glyphAdvances[g] = Float.isNaN(advance[0]) ? fontData.getDefaultWidth() : (float)fontData.getNominalWidth() + advance[0];
                
            }
        }
        return glyphPaths[g];
    }
    private float glyphAdvance(int g)
    {
        // Stored advances are in font units, so multiplying by the transform's x scale converts
        // them. For example, a width of 600 with a font matrix scale of 0.001 derived to size 12
        // gives 600 × 0.012 = 7.2.
        return glyphAdvances[g] * (float)transform.getScaleX();
    }
    
    /* Standard exposed methods */
    
    public GlyphVector createGlyphVector(FontRenderContext frc, String text)
    {
        // Maps one glyph per char through the font's encoding, with no shaping or ligature
        // handling.
        int[] glyphs = new int[text.length()];
        for (int i=0;i<glyphs.length;i++) {
            glyphs[i] = fontData.getGlyph(text.charAt(i));
        }
        return createGlyphVector(frc,glyphs);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, char[] text)
    {
        int[] glyphs = new int[text.length];
        for (int i=0;i<glyphs.length;i++) {
            glyphs[i] = fontData.getGlyph(text[i]);
        }
        return createGlyphVector(frc,glyphs);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, int[] glyphs)
    {
        // The vector holds a reference to this font, so outlines use the font's transform at the
        // moment they are requested.
        return new CffGlyphVector(this,glyphs,frc);
    }

    public GlyphVector createGlyphVector(java.awt.font.FontRenderContext frc, CharacterIterator iter) 
    {
        throw new UnsupportedOperationException();
    }

    // We don't produce a brand new object, we just clone this one
    public Object clone()
    {
        CffFont nf = null;
        try {
            // super.clone is shallow: the copy shares fontData and the glyph caches but gets its
            // own copy of the transform, so changing the clone's transform leaves this font
            // untouched. The catch cannot fire because the class implements Cloneable.
            nf = (CffFont)super.clone();
            nf.transform = (AffineTransform)transform.clone();
        } catch (CloneNotSupportedException e) {
        }
        return nf;
    }

    public Font deriveFont(AffineTransform trn) 
    {
        CffFont nf = (CffFont)clone();
        // Derivation always starts from the font matrix rather than the current transform, so
        // deriving twice does not compound the scales. For example, deriveFont(10) on a font
        // already derived to 12 gives size 10.
        nf.transform = new AffineTransform(nf.originalTransform);
        nf.transform.concatenate(trn);
        // Only the x scale is kept as the size, so a transform with rotation or unequal scales
        // reports just that one component.
        nf.fontSize = (float)trn.getScaleX();
        return nf;
    }
    public Font deriveFont(float size) 
    { 
        // A uniform scale by the size, with no translation.
        return deriveFont(new AffineTransform(size,0,0,size,0,0));
    }
    public Font deriveFont(int style) 
    {
        throw new UnsupportedOperationException();
    }

    public Font deriveFont(int style, AffineTransform trn) 
    {
        throw new UnsupportedOperationException();
    }

    public Font deriveFont(int style, float size) 
    {
        throw new UnsupportedOperationException();
    }

    public Font deriveFont(Map attributes) 
    {
        throw new UnsupportedOperationException();
    }

    public Map getAttributes() 
    {
        throw new UnsupportedOperationException();
    }

    public AttributedCharacterIterator.Attribute[] getAvailableAttributes() 
    {
        throw new UnsupportedOperationException();
    }

    public byte getBaselineFor(char c) 
    {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(char[] chars, int begin, int limit, FontRenderContext ctx) 
    {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(CharacterIterator ci, int begin, int limit, FontRenderContext ctx) 
    {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(String str, FontRenderContext ctx) 
    {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(String str, int begin, int limit, FontRenderContext ctx) 
    {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getMaxCharBounds(FontRenderContext ctx) 
    {
        throw new UnsupportedOperationException();
    }

    public int getMissingGlyphCode() 
    {
        // Zero matches the missing-glyph test in canDisplay.
        return 0;
    }

    public int getSize() 
    {
        // Truncates, so a size of 10.8 reports 10.
        return (int)fontSize;
    }

    public float getSize2D() 
    {
        return fontSize;
    }

    public Rectangle2D getStringBounds(char[] chars, int begin, int limit, FontRenderContext ctx) 
    {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(CharacterIterator ci, int begin, int limit, FontRenderContext ctx) 
    {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(String str, FontRenderContext ctx) 
    {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(String str, int begin, int limit, FontRenderContext ctx) 
    {
        throw new UnsupportedOperationException();
    }

    public int getStyle() 
    {
        throw new UnsupportedOperationException();
    }

    public AffineTransform getTransform() 
    {
        return transform;
    }

    public boolean hasUniformLineMetrics() 
    {
        throw new UnsupportedOperationException();
    }

    public boolean isBold() 
    {
        return false;
    }

    public boolean isItalic() 
    {
        return false;
    }

    public boolean isPlain() 
    {
        return true;
    }

    public boolean isTransformed() 
    {
        // Compares by value with the font matrix, so deriving with the identity transform still
        // reports false.
        return transform != null && !transform.equals(originalTransform);
    }

    public GlyphVector layoutGlyphVector(FontRenderContext ctx, char[] chars, int begin, int limit, int algorthm) 
    {
        throw new UnsupportedOperationException();
    }

    /* End of public methods. The rest is "just" a Type2 charstring interpreter */
    
    private GeneralPath runCharString(ByteBuffer buff, GeneralPath path, float[] advance)
    {
        // Every buffer, including a subroutine's, is read from its start each time it is run.
        buff.seek(0);
        float flexHeight = 0; // Set by flex, passed on to hflex and hflex1
        if (subrDepth == 0) { // a subroutine carries on with the stack, hints and current point of its caller
            hintBits = 0;
            stack = new Stack();
            path.moveTo(0,0); // Every path starts with an implicit moveto at the origin
        }
        while (true) {
        	// Each byte is masked to 0–255 before the ranges below classify it as an operand or an
        	// operator.
        	int i = (int)buff.getByte()&0xff;
            if (i<0) {
                break;
            } else if (i>=32 && i<=246) {
                // One-byte integer: byte 139 pushes 0, 32 pushes -107 and 246 pushes 107.
                stack.push(new Integer(i-139));
            } else if (i>=247 && i<=250) {
                // Two-byte positive integer: bytes 247,0 give 108 and bytes 250,255 give
                // 3*256+255+108 = 1131.
                stack.push(new Integer( (i-247)*256+((int)buff.getByte()&0xff)+108 ));
            } else if (i>=251 && i<=254) {
                // Negative mirror of the previous case: 251,0 gives -108 and 254,255 gives -1131.
                stack.push(new Integer(-(i-251)*256-((int)buff.getByte()&0xff)-108));
            } else if (i==28) {
                // A 16-bit big-endian value cast to short to keep its sign, so bytes 0xFF,0xFE
                // push -2.
                stack.push(new Integer((short)((((int)buff.getByte()&0xff)<<8) + ((int)buff.getByte()&0xff))));
            } else if (i==255) {
                // 16.16 fixed point: a signed integer part plus an unsigned fraction. So
                // 0x0001,0x8000 gives 1.5 and 0xFFFE,0x8000 gives -2 + 0.5 = -1.5. This is the
                // only case that pushes a Double; popNumber reads through Number, so either type
                // works.
                int high   = (short)((((int)buff.getByte()&0xff)<<8) + ((int)buff.getByte()&0xff));
                int low  = (((int)buff.getByte()&0xff)<<8) + ((int)buff.getByte()&0xff);
                stack.push(new Double(high + (low/65536f)));
            } else {
                float x1,y1,x2,y2,x3,y3,x4,y4,x5,y5,x6,y6,x7,y7;
                Point2D start = path.getCurrentPoint();
                // Operators other than endchar, hintmask and cntrmask are skipped when the stack
                // is empty; those three may run with no operands.
                if (i==14 || i==19 || i==20 || !stack.isEmpty()) {
                	switch(i) {
                        case 21: // rmoveto
                            rMoveTo(stack,path,advance);break;
                        case 22: // hmoveto
                            hMoveTo(stack,path,advance);break;
                        case 4: // vmoveto
                            vMoveTo(stack,path,advance);break;
                        case 5: // rlineto
                            rLineTo(stack,path);break;
                        case 6: // hlineto
                            hLineTo(stack,path);break;
                        case 7: // vlineto
                            vLineTo(stack,path);break;
                        case 8: // rrcurveto
                            rrCurveTo(stack,path);break;
                        case 24: // rcurveline
                            curveLine(stack,path);break;
                        case 25: // rlinecurve
                            rLineCurve(stack,path);break;
                        case 26: // vvcurveto
                            vvCurveTo(stack,path);break;
                        case 27: // hhcurveto
                            hhCurveTo(stack,path);break;
                        case 30: // vhcurveto
                        case 31: // hvcurveto
                            hvCurveTo(stack,path,i);break;
                        case 1: // hstem
                        case 18: // hstemhm
                            hintBits = hStem(hintBits,stack,advance);break;
                        case 3: // vstem
                        case 23: // vstemhm
                            hintBits = vStem(hintBits,stack,advance);break;
                        case 14: // endchar
                            endChar(stack,path,advance);break;
                        case 19: // hintmask
                        	// Stem pairs left on the stack before a mask are an implicit vstem.
                        	// They must be counted first because the mask length depends on the
                        	// total stem count.
                        	if (stack.size()>1)
                        		hintBits = vStem(hintBits,stack,advance); 
                            skipHintMask(buff,hintBits,stack,advance);break;
                        case 20: // cntrmask
                        	if (stack.size()>1)
                        		hintBits = vStem(hintBits,stack,advance); 
                            skipHintMask(buff,hintBits,stack,advance);break;
                        case 11: // return
                            // Ends a subroutine run and hands the shared stack and path back to
                            // the caller.
                            return path;
                        case 10: // callsubr
                            // The subroutine draws into the same path and writes the same advance
                            // array, so a width or moveto inside it affects this glyph.
                            callLocalSubr(stack,path,advance);break;
                        case 29: // callgsubr
                            callGlobalSubr(stack,path,advance);break;
                        case 12: // flex operators
                            // Two-byte escape, where the second byte selects the flex variant;
                            // other escaped operators are read and ignored.
                            switch (buff.getByte()) {
                                case 35: // flex
                                    // The final operand of flex is kept here for any later hflex
                                    // or hflex1 in the same run.
                                    flexHeight = (float)flex(stack,path); break;
                                case 34: 
			                         // hFlex
                                    hFlex(stack,path,flexHeight); break;
                                case 36: 
			                         // hFlex1
                                    hFlex1(stack,path,flexHeight); break;
                                case 37: // flex1
                                    flex1(stack,path); break;
                                default:
                                    break;
                            }
                            break;
                	}
                }
            }
            // The loop also stops when the buffer is used up, so a charstring or subroutine
            // without endchar or return still finishes.
            if (buff.remaining()==0)
                break;
        }
        return path;
    }

    private float popNumber(Stack stack)
    {
        // Operands are taken from the bottom of the stack, index 0, so they come out in the order
        // they were pushed. For rlineto 10 20, the first pop is 10 (dx) and the next is 20 (dy).
        float ret = ((Number)stack.get(0)).floatValue();
        stack.remove(0);
        return ret;
    }
    
    /*
     * Implementations of the various charstring operators, for when I mean them
     */

    // callgsubr
    private void callGlobalSubr(Stack stack, GeneralPath path, float[] advance)
    {
        int idx = ((Number)stack.pop()).intValue(); // the subroutine number is on top of its arguments
        // The depth check comes before the lookup, so a subroutine that keeps calling itself stops
        // with an exception after MAX_SUBR_DEPTH levels instead of overflowing the Java stack.
        if (subrDepth >= MAX_SUBR_DEPTH)
            throw new IllegalStateException("Subroutine nesting too deep");
        ByteBuffer b = fontData.getGlobalSubr(idx);
        subrDepth++;
        try {
            runCharString(b,path,advance);
        } finally {
            subrDepth--;
        }
    }

    // callsubr
    private void callLocalSubr(Stack stack, GeneralPath path, float[] advance)
    {
        int idx = ((Number)stack.pop()).intValue(); // the subroutine number is on top of its arguments
        if (subrDepth >= MAX_SUBR_DEPTH)
            throw new IllegalStateException("Subroutine nesting too deep");
        // Looks the index up in the local subroutine table; otherwise this matches callGlobalSubr.
        ByteBuffer b = fontData.getLocalSubr(idx);
        subrDepth++;
        try {
            runCharString(b,path,advance);
        } finally {
            subrDepth--;
        }
    }

    // hvcurveto/vhcurveto
    // I'm sure there's a clever way to make this code more compact but I can't find it
    private void hvCurveTo(Stack stack, GeneralPath path, int opcode)
    {
        float x1,y1,x2,y2,x3,y3;
        if (stack.size()<4 || (stack.size()%4)>1)
            throw new IllegalStateException(errorMessages[1]);
        // vh flips after each curve, so curves alternate between starting horizontally and
        // starting vertically. Opcode 30 begins vertical and opcode 31 begins horizontal.
        int vh = 0;
        while (stack.size()>=4) {
            Point2D pt = path.getCurrentPoint();
            if (opcode==30) {
                if (vh==0) {
                    x1 = (float)pt.getX();
                    y1 = (float)pt.getY() + popNumber(stack);
                    x2 = x1 + popNumber(stack);
                    y2 = y1 + popNumber(stack);
                    x3 = x2 + popNumber(stack);
                    // When exactly one operand remains after these four, it is the final off-axis
                    // delta of the last curve. For example, vhcurveto 10 20 30 40 5 takes dy1=10,
                    // dx2=20, dy2=30, dx3=40 and dy3=5.
                    if (stack.size()==1)
                       y3 = y2 + popNumber(stack);
                    else
                        y3 = y2;
                    vh = 1;
                } else {
                    // The second curve of a vhcurveto pair starts horizontal and ends vertical.
                    x1 = (float)pt.getX() + popNumber(stack);
                    y1 = (float)pt.getY();
                    x2 = x1 + popNumber(stack);
                    y2 = y1 + popNumber(stack);
                    y3 = y2 + popNumber(stack);
                    if (stack.size()==1)
                       x3 = x2 + popNumber(stack);
                    else
                        x3 = x2;
                    vh = 0;
                }
            } else {
                if (vh==0) {
                    // The first hvcurveto curve starts horizontal and ends vertical. For example,
                    // 10 20 30 40 gives x1 = x+10, a second control point offset by (20,30), and
                    // an end point 40 above it with x3 = x2.
                    x1 = (float)pt.getX() + popNumber(stack);
                    y1 = (float)pt.getY();
                    x2 = x1 + popNumber(stack);
                    y2 = y1 + popNumber(stack);
                    y3 = y2 + popNumber(stack);
                    if (stack.size()==1)
                       x3 = x2 + popNumber(stack);
                    else
                        x3 = x2;
                    vh = 1;
                } else {
                    x1 = (float)pt.getX();
                    y1 = (float)pt.getY() + popNumber(stack);
                    x2 = x1 + popNumber(stack);
                    y2 = y1 + popNumber(stack);
                    x3 = x2 + popNumber(stack);
                    if (stack.size()==1)
                        y3 = y2 + popNumber(stack);
                    else
                        y3 = y2;
                    vh = 0;
                }
            }
            // Each curve starts where the previous one ended, because the current point is re-read
            // on every pass.
            path.curveTo(x1,y1,x2,y2,x3,y3);
        }
    }
    // hhcurveto
    private void hhCurveTo(Stack stack, GeneralPath path)
    {
        if (stack.size()<4)
            throw new IllegalStateException(errorMessages[3]);
        while (stack.size()>=4) {
            Point2D pt = path.getCurrentPoint();
            float x1,y1,x2,y2,x3,y3;
            // An operand count of the form 4n+1 means there is a leading dy1. For example, with 3
            // 10 20 30 40: y1 = y+3, x1 = x+10, the second control point is offset by (20,30), and
            // the end point is 40 to the right at y2.
            if (stack.size()%4==1) 
                y1 = (float)pt.getY() + popNumber(stack);
            else
                y1 = (float)pt.getY();
            x1 = (float)pt.getX() + popNumber(stack);
            x2 = x1 + popNumber(stack);
            y2 = y1 + popNumber(stack);
            x3 = x2 + popNumber(stack);
            // The curve ends horizontal: its end y equals the second control point's y.
            y3 = y2;
            path.curveTo(x1,y1,x2,y2,x3,y3);
        }
    }
    // vvcurveto
    private void vvCurveTo(Stack stack, GeneralPath path)
    {
        if (stack.size()<4)
            throw new IllegalStateException(errorMessages[5]);
        while (stack.size()>=4) {
            Point2D pt = path.getCurrentPoint();
            float x1,y1,x2,y2,x3,y3;
            // An operand count of the form 4n+1 means there is a leading dx1.
            if (stack.size()%4==1) 
                x1 = (float)pt.getX() + popNumber(stack);
            else
                x1 = (float)pt.getX();
            y1 = (float)pt.getY() + popNumber(stack);
            x2 = x1 + popNumber(stack);
            y2 = y1 + popNumber(stack);
            // The curve ends vertical: its end x equals the second control point's x.
            x3 = x2;
            y3 = y2 + popNumber(stack);
            path.curveTo(x1,y1,x2,y2,x3,y3);
        }
    }
    // rlinecurve
    private void rLineCurve(Stack stack, GeneralPath path)
    {
        // Every pair above the final six becomes a line; for example, 10 operands give two lines
        // and then one curve.
        while (stack.size()>6) {
            Point2D pt = path.getCurrentPoint();
            path.lineTo((float)pt.getX() + popNumber(stack), (float)pt.getY() + popNumber(stack));
        }
        Point2D pt = path.getCurrentPoint();
        float x1 = (float)pt.getX() + popNumber(stack);
        float y1 = (float)pt.getY() + popNumber(stack);
        float x2 = x1 + popNumber(stack);
        float y2 = y1 + popNumber(stack);
        float x3 = x2 + popNumber(stack);
        float y3 = y2 + popNumber(stack);
        path.curveTo(x1,y1,x2,y2,x3,y3);
    }
    // rcurveline
    private void curveLine(Stack stack, GeneralPath path)
    {
        // rrCurveTo consumes whole groups of six while at least six remain, which leaves the final
        // two for the line. With 8 operands that gives one curve and one line.
        rrCurveTo(stack,path);
        Point2D pt = path.getCurrentPoint();
        path.lineTo((float)pt.getX() + popNumber(stack), (float)pt.getY() + popNumber(stack));
    }
    // hmoveto
    private void hMoveTo(Stack stack, GeneralPath path, float[] advance)
    {
        // A width precedes the single dx only when two operands are present.
        if (stack.size()==2)
            advance[0] = popNumber(stack);
        Point2D pt = path.getCurrentPoint();
        path.moveTo((float)pt.getX() + popNumber(stack), (float)pt.getY());
    }
    // rmoveto
    private void rMoveTo(Stack stack, GeneralPath path, float[] advance)
    {
        Point2D pt = path.getCurrentPoint();
        // An odd count means the width comes first: rmoveto 500 10 20 stores 500 as the width and
        // moves by (10,20).
        if ((stack.size()%2)==1)
            advance[0] = popNumber(stack);
        path.moveTo((float)pt.getX() + popNumber(stack), (float)pt.getY() + popNumber(stack));
    }
    // vmoveto
    private void vMoveTo(Stack stack, GeneralPath path, float[] advance)
    {
        if (stack.size()==2)
            advance[0] = popNumber(stack);
        Point2D pt = path.getCurrentPoint();
        path.moveTo((float)pt.getX(), (float)pt.getY() + popNumber(stack));
    }
    // endchar - also covers acecent composites.
    private void endChar(Stack stack, GeneralPath path, float[] advance)
    {
        // One operand (a plain glyph) or five (an accented composite) means the first is the
        // width.
        if (stack.size()==1 || stack.size()==5)
            advance[0] = popNumber(stack);
        // Four remaining operands are the accent offset dx and dy, then the base and accent codes;
        // the accent outline is shifted by that offset relative to the base.
        if (stack.size()==4) {
            float dx = popNumber(stack);
            float dy = popNumber(stack);
            int baseCode = (int)popNumber(stack);
            int accCode = (int)popNumber(stack);
            // A component that is itself a composite is refused, which bounds the recursion
            // through glyphPath.
            if (inAccentGlyph)
                throw new IllegalStateException("Nested accented composite");
            // The codes index the standard encoding name table, so out-of-range codes throw
            // instead of reading past it.
            if (baseCode < 0 || baseCode >= CffFontData.STANDARD_ENCODING.length || accCode < 0 || accCode >= CffFontData.STANDARD_ENCODING.length)
                throw new IllegalStateException("Invalid accented composite code");
            String base = CffFontData.STANDARD_ENCODING[baseCode];
            String acc = CffFontData.STANDARD_ENCODING[accCode];
            int savedDepth = subrDepth;
            inAccentGlyph = true;
            // Zeroing the depth makes each component run as a top-level charstring with a fresh
            // stack and stem count; the saved depth is restored in the finally block.
            subrDepth = 0;
            try {
                // Components go through glyphPath, so they are cached with their advances like
                // ordinary glyphs. Appending with false keeps each one as separate subpaths.
                path.append(glyphPath(fontData.getGlyphByName(base)),false);
                Shape accShape = (Shape)glyphPath(fontData.getGlyphByName(acc));
                path.append(AffineTransform.getTranslateInstance(dx,dy).createTransformedShape(accShape),false);
            } finally {
                inAccentGlyph = false;
                subrDepth = savedDepth;
            }
        }
        // Closes the last contour back to its moveto point.
        path.closePath();
    }
    // hstem, hstemhm
    private int hStem(int hintBytes, Stack stack, float[] advance)
    {
        if (stack.size()<2 || (stack.size()%2)>1)
            throw new IllegalStateException(errorMessages[0]);
        // An odd operand count means the first operand is the width.
        if ((stack.size()%2)==1)
            advance[0] = popNumber(stack);
        // Stems come as start and height pairs, and only the number of pairs is returned. For
        // example, hstem 10 20 30 40 raises the count by 2.
        popNumber(stack); // start
        float h = popNumber(stack); // height
        hintBytes++;
        while (stack.size()>=2) {
            float l = popNumber(stack)+h;
            float h2 = popNumber(stack);
            h = h2;
            hintBytes++;
        }
        return hintBytes;
    }
    // vstem, vstemhm
    private int vStem(int hintBytes, Stack stack, float[] advance)
    {
        if (stack.size()<2 || (stack.size()%2)>1)
            throw new IllegalStateException(errorMessages[4]);
        if ((stack.size()%2)==1)
            advance[0] = popNumber(stack);
        // Each pair counts as one stem; the summed values are not returned, only the count.
        float h = popNumber(stack) + popNumber(stack);
        hintBytes++;
        while (stack.size()>=2) {
            float h2 = popNumber(stack) + popNumber(stack);
            h = h + h2;
            hintBytes++;
        }
        return hintBytes;
    }
    // hintmask, cntrmask
    private void skipHintMask(ByteBuffer buff, int hintBits, Stack stack, float[] advance)
    {
        // A lone operand here is the width, which happens when no stems precede the mask.
        if (stack.size()==1)
            advance[0] = popNumber(stack);
        // The mask holds one bit per declared stem, padded to whole bytes, so ceil(hintBits/8)
        // bytes are read past. For example, 10 stems skip 2 bytes, 8 skip 1 and none skip nothing,
        // and the main loop then resumes at the next operator.
        if (hintBits>0) {
            int i = 0;
            while (true) {
                buff.getByte();
                i += 8;
                if (i>=hintBits)
                    break;
            }
        }
    }
    // rrcurveto
    private void rrCurveTo(Stack stack, GeneralPath path)
    {
        // Each group of six deltas gives two control points and an end point, each relative to the
        // point before it. Operands beyond the last full group are left for the caller, which is
        // how curveLine gets its line.
        while (stack.size()>=6) {
            Point2D pt = path.getCurrentPoint();
            float x1 = (float)pt.getX() + popNumber(stack);
            float y1 = (float)pt.getY() + popNumber(stack);
            float x2 = x1 + popNumber(stack);
            float y2 = y1 + popNumber(stack);
            float x3 = x2 + popNumber(stack);
            float y3 = y2 + popNumber(stack);
            path.curveTo(x1,y1,x2,y2,x3,y3);
        }
    }
    // vlineto
    private void vLineTo(Stack stack, GeneralPath path)
    {
        if (stack.size()<1 || (stack.size()%2)>1)
            throw new IllegalStateException(errorMessages[2]);
        Point2D pt = path.getCurrentPoint();
        boolean v = true;
        // Lines always begin vertical and then alternate; vlineto 10 20 30 draws up 10, across 20,
        // then up 30.
        if ((stack.size()%2)==1) { // odd
            float y = (float)pt.getY() + popNumber(stack);
            path.lineTo((float)pt.getX(),y);
            v = false;
        }
        while (!stack.isEmpty()) {
            pt = path.getCurrentPoint();
            float ty = v ? (float)pt.getY() + popNumber(stack) : (float)pt.getY();
            float tx = v ? (float)pt.getX() : (float)pt.getX() + popNumber(stack);
            path.lineTo(tx,ty);
            v = !v;
        }
    }
    // hlineto
    private void hLineTo(Stack stack, GeneralPath path)
    {
        if (stack.size()<1 || (stack.size()%2)>1)
            throw new IllegalStateException(errorMessages[6]);
        Point2D pt = path.getCurrentPoint();
        boolean v = false;
        // The horizontal mirror of vLineTo: hlineto 10 20 30 draws across 10, up 20, then across
        // 30.
        if ((stack.size()%2)==1) { // odd
            path.lineTo((float)pt.getX() + popNumber(stack), (float)pt.getY());
            v = true;
        }
        while (!stack.isEmpty()) {
            pt = path.getCurrentPoint();
            float ty = v ? (float)pt.getY() + popNumber(stack) : (float)pt.getY();
            float tx = v ? (float)pt.getX() : (float)pt.getX() + popNumber(stack);
            path.lineTo(tx,ty);
            v = !v;
        }
    }
    // rlineto
    private void rLineTo(Stack stack, GeneralPath path)
    {
        Point2D pt;
        // Consumes pairs until the stack is empty, with each line starting at the previous end
        // point.
        while (!stack.isEmpty()) {
            pt = path.getCurrentPoint();
            path.lineTo((float)pt.getX() + popNumber(stack), (float)pt.getY() + popNumber(stack));
        }
    }
    
    /* Flex operations */
        
    /*
     * Implementations of the flex operators, because they're a pain in the arse.
     */
    
    // flex
    private float flex(Stack stack, GeneralPath path)
    {
        if (stack.size()!=13)
            throw new IllegalStateException(errorMessages[7]);
        // The flex depth is the top operand and is taken with pop before the twelve coordinates
        // are read from the bottom.
        float flexHeight = ((Number)stack.pop()).floatValue();
        float x1,y1,x2,y2,x3,y3,x4,y4,x5,y5, x6, y6;
        Point2D pt = path.getCurrentPoint();
        x1 = (float)pt.getX() + popNumber(stack);
        y1 = (float)pt.getY() + popNumber(stack);
        x2 = x1 + popNumber(stack);
        y2 = y1 + popNumber(stack);
        x3 = x2 + popNumber(stack);
        y3 = y2 + popNumber(stack);
        // Two joined curves; the second starts at the end of the first.
        path.curveTo(x1,y1,x2,y2,x3,y3);
        x4 = x3 + popNumber(stack);
        y4 = y3 + popNumber(stack);
        x5 = x4 + popNumber(stack);
        y5 = y4 + popNumber(stack);
        x6 = x5 + popNumber(stack);
        y6 = y5 + popNumber(stack);
        path.curveTo(x4,y4,x5,y5,x6,y6);
        return flexHeight;
    }
    
    // flex1
    private void flex1(Stack stack, GeneralPath path)
    {
        if (stack.size()!=11)
            throw new IllegalStateException(errorMessages[7]);
        float x1,y1,x2,y2,x3,y3,x4,y4,x5,y5, x6, y6;
        Point2D pt = path.getCurrentPoint();
        x1 = (float)pt.getX() + popNumber(stack);
        y1 = (float)pt.getY() + popNumber(stack);
        x2 = x1 + popNumber(stack);
        y2 = y1 + popNumber(stack);
        x3 = x2 + popNumber(stack);
        y3 = y2 + popNumber(stack);
        path.curveTo(x1,y1,x2,y2,x3,y3);
        x4 = x3 + popNumber(stack);
        y4 = y3 + popNumber(stack);
        x5 = x4 + popNumber(stack);
        y5 = y4 + popNumber(stack);
        // The last delta is a dx when the total x travel from the start exceeds the y travel, and
        // a dy otherwise. The other coordinate snaps back to the start, so travel of (100, 5)
        // makes d6 a dx with the curve ending at the start's y.
        if (Math.abs(x5-pt.getX())>Math.abs(y5-pt.getY())) { // final operation had to be horizontal
            x6 = x5 + popNumber(stack);
            y6 = (float)pt.getY();
        } else { 
            x6 = (float)pt.getX();
            y6 = y5 + popNumber(stack);
        }
        path.curveTo(x4,y4,x5,y5,x6,y6);
    }

    //  hFlex
    private void hFlex(Stack stack, GeneralPath path,float flexHeight)
    {
        if (stack.size()!=7)
            throw new IllegalStateException(errorMessages[7]);
        float x1,y1,x2,y2,x3,y3,x4,y4,x5,y5, x6, y6;
        Point2D pt = path.getCurrentPoint();
        // The first control point stays at the starting y. y3 and y4 stay at y2, and both y5 and
        // the end point return to the starting y.
        x1 = (float)pt.getX() + popNumber(stack);
        y1 = (float)pt.getY();
        x2 = x1 + popNumber(stack);
        y2 = y1 + popNumber(stack);
        x3 = x2 + popNumber(stack);
        y3 = y2;
        path.curveTo(x1,y1,x2,y2,x3,y3);
        x4 = x3 + popNumber(stack);
        y4 = y3;
        x5 = x4 + popNumber(stack);
        y5 = (float)pt.getY();
        x6 = x5 + popNumber(stack);
        y6 = y5;
        path.curveTo(x4,y4,x5,y5,x6,y6);
    }

    // hFlex1
    private void hFlex1(Stack stack, GeneralPath path,float flexHeight)
    {
        if (stack.size()!=9)
            throw new IllegalStateException(errorMessages[7]);
        float x1,y1,x2,y2,x3,y3,x4,y4,x5,y5, x6, y6;
        Point2D pt = path.getCurrentPoint();
        // Only y1, y2 and y5 take deltas; y3 and y4 stay at y2's height, and the end point returns
        // to the starting y.
        x1 = (float)pt.getX() + popNumber(stack);
        y1 = (float)pt.getY() + popNumber(stack);
        x2 = x1 + popNumber(stack);
        y2 = y1 + popNumber(stack);
        x3 = x2 + popNumber(stack);
        y3 = y2;
        path.curveTo(x1,y1,x2,y2,x3,y3);
        x4 = x3 + popNumber(stack);
        y4 = y3;
        x5 = x4 + popNumber(stack);
        y5 = y4 + popNumber(stack);
        x6 = x5 + popNumber(stack);
        y6 = (float)pt.getY();
        path.curveTo(x4,y4,x5,y5,x6,y6);
    }

    /* 
     * These methods are used to make it somewhat fiddly to extract the actual text from the code.
     */
    private static char[] stringToChars(String s)
    {
    	char[] c = s.toCharArray();
    	if (c.length == 1) c[0] ^= 51;
    	return c;
    }
    private static String xorDecode(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
        	int k = 0;
        	switch(i%5) {
        		case 0:	k = 123; break;
        		case 1:	k = 14; break;
        		case 2: k = 9; break;
        		case 3: k = 3; break;
        		default:
        			k = 51; break;
        	}
        	c[i] ^= k;
        }
        return new String(c).intern();
    }
    private static String[] errorMessages = new String[] {
    	xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")),
    	xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars(""))
    };
    
    // The GlyphVector that we locate all our glyph shapes in.
    private static class CffGlyphVector extends GlyphVector
    {
        private CffFont font;
        private FontRenderContext context;
        private int[] glyphIds;
        /**
         * One transform per glyph, identity at first and replaceable through setGlyphTransform;
         * getGlyphOutline combines it with the font transform.
         */
        private AffineTransform[] glyphTransforms;
        
        CffGlyphVector(CffFont font, int[] glyphIds, FontRenderContext frc)
        {
            this.font = font;
            this.context = frc;
            this.glyphIds = glyphIds;
            glyphTransforms = new AffineTransform[glyphIds.length];
            for (int i=0;i<glyphTransforms.length;i++)
                glyphTransforms[i] = new AffineTransform();
        }
        
        public Font getFont() { return font; }
        public FontRenderContext getFontRenderContext() { return context; }
        public void performDefaultLayout()  { throw new UnsupportedOperationException(); }

        public int getNumGlyphs() { return glyphIds.length; }
        public int getGlyphCode(int i) { throw new UnsupportedOperationException(); }
        public int[] getGlyphCodes(int beginGlyphIndex, int numEntries, int[] codeReturn)
        {
            if (codeReturn == null)
                codeReturn = new int[numEntries];
            for (int i=0;i<numEntries;i++)
                codeReturn[i] = getGlyphCode(beginGlyphIndex + i);
            return codeReturn;
        }
        public int getGlyphCharIndex(int i) { return super.getGlyphCharIndex(i); }
        public int[] getGlyphCharIndices(int beginGlyphIndex, int numEntries, int[] indicesReturn)
        {
            if (indicesReturn == null)
                indicesReturn = new int[numEntries];
            for (int i=0;i<numEntries;i++)
                indicesReturn[i] = getGlyphCharIndex(beginGlyphIndex + i);
            return indicesReturn;
        }

        public Rectangle2D getLogicalBounds()
        {
            Shape p = getGlyphOutline(0);
            return p.getBounds2D();
        }
        public Rectangle2D getVisualBounds() { throw new UnsupportedOperationException(); }
        public Rectangle getPixelBounds(FontRenderContext ctx, float x, float y) { throw new UnsupportedOperationException(); }
        public Shape getOutline() { throw new UnsupportedOperationException(); }
        public Shape getOutline(float x, float y) { throw new UnsupportedOperationException(); }

        public Shape getGlyphOutline(int i)
        {
            // glyphPath builds and caches the outline on first request, which also records the
            // advance that getGlyphMetrics reads.
            GeneralPath path = font.glyphPath(glyphIds[i]);
            // The font transform is cloned so that concatenating the per-glyph transform leaves
            // the font's own transform untouched. Points get the per-glyph transform first and the
            // font transform after it.
            AffineTransform trn = (AffineTransform)getFont().getTransform().clone();
            trn.concatenate(glyphTransforms[i]);
            return (Shape)(path.createTransformedShape(trn));
        }

        public Shape getGlyphOutline(int i, float x, float y) 
        {
            // The translation is applied after the font and glyph transforms, so x and y are in
            // output units.
            AffineTransform trn = AffineTransform.getTranslateInstance(x,y);
            return trn.createTransformedShape(getGlyphOutline(i));
        }
        public Point2D getGlyphPosition(int i) { throw new UnsupportedOperationException(); }
        public void setGlyphPosition(int i, Point2D newPos) { throw new UnsupportedOperationException(); }
        
        public AffineTransform getGlyphTransform (int i) { throw new UnsupportedOperationException(); }
        public void setGlyphTransform(int i, AffineTransform trn) 
        { 
            // Stores the caller's reference, so later changes to that object change this glyph's
            // outline.
            glyphTransforms[i] = trn;
        }

        public int getLayoutFlags() { return 0; }
        public float[] getGlyphPositions(int beginGlyphIndex, int numEntries, float[] positionReturn) { throw new UnsupportedOperationException(); }
        public Shape getGlyphLogicalBounds(int index) { throw new UnsupportedOperationException(); }
        public Shape getGlyphVisualBounds(int index) { throw new UnsupportedOperationException(); }
        public Rectangle getGlyphPixelBounds(int index, FontRenderContext frc, float x, float y) { throw new UnsupportedOperationException(); }
        public GlyphMetrics getGlyphMetrics(int i) 
        {
            // This outline call must come first, because it runs glyphPath, which fills in the
            // advance read on the next line.
            Rectangle2D r = getGlyphOutline(i).getBounds2D();
            // Horizontal advance only, scaled by the font transform; type 0 is
            // GlyphMetrics.STANDARD.
            return new GlyphMetrics(font.glyphAdvance(glyphIds[i]), r.getBounds2D(), (byte)0); 
        }
        public GlyphJustificationInfo getGlyphJustificationInfo(int i) { throw new UnsupportedOperationException(); }
        /**
         * Compares by identity only.
         */
        public boolean equals(GlyphVector vector) { return this == vector; }
    }
}
