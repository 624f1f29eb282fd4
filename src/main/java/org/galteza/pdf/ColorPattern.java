package org.galteza.pdf;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

import org.galteza.pdf2.PDFPattern;

/**
 * <p>A Paint implementation based on patterns commonly used when
 * ornamenting paper or cloth surfaces.</p>
 *
 */
public class ColorPattern extends PDFWrapper implements Paint, Cloneable {

    final PDFPattern pattern;

    Object unwrap() {
        return pattern;
    }

    ColorPattern(PDFPattern pattern) {
        this.pattern = pattern;
    }

    /**
     * Cloning is not supported, so this method always throws an Error.
     */
    public Object clone() {
        throw new Error(encodedStrings[2]);
    }

    /**
     * Returns the transparency of the underlying pattern.
     */
    public int getTransparency() {
        return pattern.getTransparency();
    }

    /**
     * This is not supported and will throw an UnsupportedOperationException if called.
     */
    public PaintContext createContext(ColorModel colorModel, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        throw new UnsupportedOperationException(encodedStrings[5]);
    }

    /**
     * Returns the background color for the pattern. This implementation returns
     * null.
     */
    public Color getBackgroundColor() {
        return null;
    }

    /**
     * Returns the foreground color for the pattern. This implementation returns
     * null.
     */
    public Color getForegroundColor() {
        return null;
    }

    /**
     * Return a "stripey" pattern of lines.
     * @param color1 the first color
     * @param color2 the second color
     * @param width the width of the pattern cell
     * @param spacing the height of the pattern cell
     * @param angle the angle of the lines in degrees
     */
    public static ColorPattern stripe(Color color1, Color color2, float width, float spacing, float angle) {
        return new ColorPattern(new PDFPattern(encodedStrings[3]+(int)angle, 0,0, width,spacing,color2,color1));
    }

    /**
     * Return a check pattern
     * @param color1 the first color
     * @param color2 the second color
     * @param width the width of a square
     */
    public static ColorPattern check(Color color1, Color color2, float width) {
        return new ColorPattern(new PDFPattern(encodedStrings[6], 0,0, 2*width,2*width,color2,color1));
    }

    /**
     * Return a brick pattern
     * @param color the brick color
     * @param color2 the mortar color
     * @param width the width of a brick
     * @param height the height of a brick
     */
    public static ColorPattern brick(Color color, Color color2, float width, float height) {
        return new ColorPattern(new PDFPattern(encodedStrings[7], 0,0, width,2*height,color2,color));
    }

    /**
     * Return a grid pattern
     * @param color1 the grid color
     * @param color2 the background color
     * @param lineWidth the width of a line
     * @param lineSpacing the space between lines
     */
    public static ColorPattern grid(Color color1, Color color2, float lineWidth, float lineSpacing) {
        return new ColorPattern(new PDFPattern(encodedStrings[0], 0,0, lineWidth+lineSpacing,lineWidth+lineSpacing,color1,color2));
    }

    /**
     * Return a spot pattern
     * @param color1 the color of the spots
     * @param color2 the background color
     * @param spacing half the size of the pattern cell
     */
    public static ColorPattern spot(Color color1, Color color2, float spacing) {
        return new ColorPattern(new PDFPattern(encodedStrings[1], 0,0, 2*spacing,2*spacing,color2,color1));
    }

    /**
     * Return a polka-dot pattern
     * @param color1 the color of the spots
     * @param color2 the background color
     * @param spacing half the size of the pattern cell
     */
    public static ColorPattern polka(Color color1, Color color2, float spacing) {
        return new ColorPattern(new PDFPattern(encodedStrings[8], 0,0, 2*spacing,2*spacing,color2,color1));
    }

    /**
     * Return a pattern of stars
     * @param color1 the color of the stars
     * @param color2 the background color
     * @param size half the size of the pattern cell
     */
    public static ColorPattern star(Color color1, Color color2, float size) {
        return new ColorPattern(new PDFPattern(encodedStrings[4], 0,0, 2*size,2*size,color2,color1));
    }

    public ColorPattern adjustBrightness(float h, float s, float b) {
        return (ColorPattern)PDFWrapper.wrap(pattern.brightnessClone(h,s,b));
    }

    private static String[] encodedStrings = new String[] {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

    private static char[] toChars(String s) {
		char[] bb = s.toCharArray();
		if(bb.length==1) bb[0]^= 9;
		return bb;
	}

    private static String decode(final char[] bb) {
		for(int i=0,l=bb.length;l>i;i++) {
			char b = bb[i];
			switch(i%5) {
				case 0: b^=92; break;
				case 1: b^=87; break;
				case 2: b^=104; break;
				case 3: b^=113; break;
				default: b^=9; break;
			}
			bb[i]=b;
		}
        return new String(bb).intern();
	}

}
