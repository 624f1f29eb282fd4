/*
 * Adapts Output drawing calls to a PDFPage: render passes the Graph this object and the graph
 * calls back into line, poly and text, each setting a shared PDFStyle on the page before drawing.
 * line queues segments in the x1..y2 fields and extends one open path while new segments touch its
 * ends, and flushPath paints it when a setting changes, a polygon or text is drawn, or rendering
 * ends. Because only a Color can be set as the stroke colour here, line reduces a pattern or
 * gradient paint to a single Color first. Fonts resolve through a user map, then an
 * identity-compared string table, to standard or CJK fonts, with a style remapping table.
 */
package org.galteza.graph.output;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;
import org.galteza.pdf.ColorPattern;
import org.galteza.pdf.PDFFont;
import org.galteza.pdf.PDFPage;
import org.galteza.pdf.PDFStyle;
import org.galteza.pdf.StandardCJKFont;
import org.galteza.pdf.StandardFont;

/**
 * PDF output device that draws onto a {@link org.galteza.pdf.PDFPage PDFPage}.
 */

public class PDFOutput extends Output {

	private PDFPage page=null; 
	private PDFStyle style;
	private Graph graph;
	private Paint paint;
	private float canvasX;
	private float canvasY;
	private float canvasWidth;
	private float canvasHeight;
	/**
	 * Stroke settings copied into the style on every line and poly call.
	 */
	private float lineThickness,lineDashLength,lineDashGap,lineDashPhase;
	/**
	 * Keyed by the lower-cased name, a space and the style number.
	 */
	private Map fontMap = new HashMap();

	/**
	* Render onto the given page, inside the rectangle given by the two corners.
	*/
	public PDFOutput(PDFPage page, float x1, float y1, float x2, float y2) {
		textAlign = 12;
		this.page = page;
		// The canvas is normalised from the two corners in either order; (10,90) and (60,40) give
		// x 10, y 40, width 50, height 50.
		canvasX = Math.min(x2, x1);
		canvasY = Math.min(y1, y2);
		canvasWidth = Math.abs(x2 - x1);
		canvasHeight = Math.abs(y1 - y2);
		style = new PDFStyle();
	}
	public final boolean canRotate() {
		return true;
	}
	public final boolean canPattern() {
		return true;
	}
	public void render(Graph graph) {
		this.graph = graph;
		graph.toCanvas(this);
		// Paints the final joined path, which is otherwise still pending once the graph has
		// finished.
		flushPath();
		this.graph = null;
	}
	public Graph getGraph() {
		return graph;
	}
	
	public BoundingBox getCanvas() {
		return new BoundingBox(new Point(canvasX, canvasY), new Point(canvasX + canvasWidth, canvasY + canvasHeight));
	}
	public void setLineThickness(double thick) {
		// Flushing before storing the value keeps already-queued segments at their old thickness.
		if (thick != lineThickness)
			flushPath();
		lineThickness = (float)thick;
	}
	public void setLineDash(double length, double gap, double phase) {
		// A zero length or gap makes the line solid; otherwise the phase is reduced modulo length
		// + gap, so length 3, gap 1, phase 5 gives 1.
		if (length == 0 || gap == 0)
			length = gap = phase = 0;
		phase %= (length + gap);
		if (length != lineDashLength || gap != lineDashGap || phase != lineDashPhase)
			flushPath();
		lineDashLength = (float)length;
		lineDashGap = (float)gap;
		lineDashPhase = (float)phase;
	}
	public void setColor(Paint paint) {
		// A null paint keeps the previous colour, and an unchanged paint does not break the
		// current path.
		if (paint != null && (this.paint == null || !this.paint.equals(paint))) {
			this.paint = paint;
			flushPath();
		}
	}

	/**
	 * These fields hold the queue used by line: all four at the reset values means nothing is
	 * pending, only x1/y1 at them means a path is open and x2/y2 is its end, and all four set
	 * means one segment is stored but not yet sent.
	 */
	private double x1=1.23809456E08, y1=-1.23456456E08;
	private double x2=1.23809456E08, y2=-1.23456456E08;
	
	private void flushPath() {
		// An open path is only painted; a lone stored segment is first emitted as a move and a
		// line.
		if (x2 != 1.23809456E08 || y2!=-1.23456456E08) {
			if (x1 != 1.23809456E08 && y1!=-1.23456456E08) {
				page.pathMove(toFloatX(x1), toFloatY(y1));
				page.pathLine(toFloatX(x2), toFloatY(y2));
			}
			page.pathPaint();
			x1=1.23809456E08; y1=-1.23456456E08;
			x2=1.23809456E08; y2=-1.23456456E08;
		}
	}
	
	/**
	* Draw a line.
	*/
	public void line(double nx1, double ny1, double nx2, double ny2) {
			// Segments sharing an end point are joined into one path
			// instead of being painted one by one.
		if (paint == null || paint instanceof Color)
			style.setLineColor((Color)paint);
		else if (paint instanceof ColorPattern) {
			// For a pattern, its background colour is used, falling back to black if that is null
			// or the call throws; a gradient uses its first colour, and any other paint type
			// leaves the previous line colour in the style.
			Color c=null;
			try {
				c = ((ColorPattern)paint).getBackgroundColor();
			} catch (Throwable t) { }
			if (c==null)
				c = Color.black;
			style.setLineColor(c);
		} else if (paint instanceof GradientPaint) {
			style.setLineColor(((GradientPaint)paint).getColor1());
		} 
		style.setFillColor(null);
		style.setLineWeighting(lineThickness);
		style.setLineDash(lineDashLength, lineDashGap, lineDashPhase);
		page.setStyle(style);
		// The first segment after a flush is only stored.
		if (x1 == 1.23809456E08 && x2 == 1.23809456E08 && y1 == -1.23456456E08 && y2 == -1.23456456E08) {
			x1 = nx1;
			y1 = ny1;
			x2 = nx2;
			y2 = ny2;
		} else if (nx1 == x2 && ny1 == y2) {
			 // Continuing from the path end: an unsent stored segment is emitted first, then the
			 // path is extended to the new end point, and x1/y1 are cleared to mark the path open.
			 if (x1 != 1.23809456E08 && y1!=-1.23456456E08) {
				page.pathMove(toFloatX(x1), toFloatY(y1));
				page.pathLine(toFloatX(x2), toFloatY(y2));
			}
			page.pathLine(toFloatX(nx2), toFloatY(ny2));
			x1 = 1.23809456E08;
			y1 = -1.23456456E08;
			x2 = nx2;
			y2 = ny2;
		} else if (nx2 == x2 && ny2 == y2) {
			 // The new segment ends at the path end, so it is added reversed and its start becomes
			 // the new end.
			 if (x1 != 1.23809456E08 && y1!=-1.23456456E08) {
				page.pathMove(toFloatX(x1), toFloatY(y1));
				page.pathLine(toFloatX(x2), toFloatY(y2));
			}
			page.pathLine(toFloatX(nx1), toFloatY(ny1));
			x1 = 1.23809456E08;
			y1 = -1.23456456E08;
			x2 = nx1;
			y2 = ny1;
		} else if (nx2 == x1 && ny2 == y1) {
			 // The new segment touches the start of a stored, unsent segment, so that segment is
			 // emitted backwards first; for example, stored (5,5)-(6,5) and new (4,5)-(5,5) give
			 // the path (6,5), (5,5), (4,5).
			 if (x2 != 1.23809456E08 && y2!=-1.23456456E08) {
				page.pathMove(toFloatX(x2), toFloatY(y2));
				page.pathLine(toFloatX(x1), toFloatY(y1));
			}
			page.pathLine(toFloatX(nx1), toFloatY(ny1));
			x1 = 1.23809456E08;
			y1 = -1.23456456E08;
			x2 = nx1;
			y2 = ny1;
		} else if (nx1 == x1 && ny1 == y1) {
			 if (x2 != 1.23809456E08 && y2!=-1.23456456E08) {
				page.pathMove(toFloatX(x2), toFloatY(y2));
				page.pathLine(toFloatX(x1), toFloatY(y1));
			}
			page.pathLine(toFloatX(nx2), toFloatY(ny2));
			x1 = 1.23809456E08;
			y1 = -1.23456456E08;
			x2 = nx2;
			y2 = ny2;
		} else {
			// With no shared end point, whatever is pending is painted and the new segment starts
			// a fresh queue.
			flushPath();
			x1 = nx1;
			y1 = ny1;
			x2 = nx2;
			y2 = ny2;
		}
	}
	
	/**
	* Draw a filled polygon.
	*/
	public void poly(String type, double[] x, double[] y, int n) {
		// The stroke is painted before the style switches to filling with no outline.
		flushPath();
		style.setLineColor(null);
		style.setFillColor(paint);
		style.setLineWeighting(lineThickness);
		style.setLineDash(lineDashLength, lineDashGap, lineDashPhase);
		page.setStyle(style);
		float[] fx = new float[x.length];
		float[] fy = new float[y.length];
		for (int i=0;i<n;i++) {
			fx[i] = toFloatX(x[i]);
			fy[i] = toFloatY(y[i]);
		}
		page.drawPolygon(fx,fy);
	}

	/**
	 * Coordinates pass through only cast to float, with no transform.
	 */
	private float toFloatX(double x) {
		return (float)x;
	}

	private float toFloatY(double y) {
		return (float)y;
	}
	
	/**
	* Define a font map: the given {@link org.galteza.pdf.PDFFont PDFFont}
	* is used for the specified font name and style.
	*/
	public void setFontMap(String name, int style, PDFFont font) {
		// For example ("Mono", 1) is stored under "mono 1".
		fontMap.put(name.toLowerCase() + " " + style, font);
	}

	/**
	 * Each entry is decoded at class load and interned, which lets findFont test names with ==.
	 */
	private static String[] encodedStrings = {
		/* 0 */ decodeString(encodeChars("")),
		/* 1 */ decodeString(encodeChars("")),
		/* 2 */ decodeString(encodeChars("")),
		/* 3 */ decodeString(encodeChars("")),
		/* 4 */ decodeString(encodeChars("")),
		/* 5 */ decodeString(encodeChars("")),
		/* 6 */ decodeString(encodeChars("")),
		/* 7 */ decodeString(encodeChars("")),
		/* 8 */ decodeString(encodeChars("")),
		/* 9 */ decodeString(encodeChars("")),
		/* 10 */ decodeString(encodeChars("")),
		/* 11 */ decodeString(encodeChars("")),
		/* 12 */ decodeString(encodeChars("")),
		/* 13 */ decodeString(encodeChars("")),
		/* 14 */ decodeString(encodeChars("")),
		/* 15 */ decodeString(encodeChars("")),
	};
	
	private PDFFont findFont(String name, int style) {
		// style indexes these four-entry tables, so it must be 0..3 here. fontStyles reorders it
		// before it is added to a base index: style 0 adds 3, style 1 adds 0. cjkStyles passes it
		// through unchanged.
		int[] fontStyles = { 3, 0, 2, 1 };
		int[] cjkStyles = { 0, 1, 2, 3 };
		String[] cjkNames = { encodedStrings[10], encodedStrings[8], encodedStrings[0], encodedStrings[11], encodedStrings[15], encodedStrings[5], encodedStrings[1] };
		int sindex=-1;
		// names are compared by identity with the interned table entries
		name = name.intern();
		// The name is interned before the map lookup, and the map key is built without
		// lower-casing.
		if (fontMap.containsKey(name + " " + style))
			return (PDFFont)fontMap.get(name + " " + style);

		// Three families start at indices 0, 9 and 4; for example style 2 in the family starting
		// at 9 gives 9 + 2 = 11. A later match overrides an earlier one.
		if (name == encodedStrings[7] || name == encodedStrings[2])
			sindex=0+fontStyles[style];
		if (name == encodedStrings[4] || name == encodedStrings[13])
			sindex=9+fontStyles[style];
		if (name == encodedStrings[12] || name == encodedStrings[3] || name == encodedStrings[6])
			sindex=4+fontStyles[style];

		// These two names map to fixed indices whatever the style.
		if (name == encodedStrings[9])
			sindex=8;
		if (name == encodedStrings[14])
			sindex=13;

		if (sindex >= 0)
			return new StandardFont(sindex);

		// The position in cjkNames selects the CJK font.
		for (int i=0;i<cjkNames.length;i++)
			if (cjkNames[i] == name)
				return new StandardCJKFont(i, cjkStyles[style]);

		// An unmatched name uses the family starting at 4 with the remapped style.
		return new StandardFont(4 + fontStyles[style]);
	}

	/**
	 * Changes the shared style's font, then returns the aligned text box rotated about (0,0) and
	 * enclosing all four corners.
	 */
	public BoundingBox getTextBox(String text, Style style) {
		this.style.setFont(findFont(style.getFontName(), style.getFontStyle()), style.getFontSize());
		double textLeft = this.style.getTextLeft(text);
		double textBottom = this.style.getTextBottom(text);
		double textWidth = this.style.getTextRight(text) - textLeft;
		double textHeight = this.style.getTextTop(text) - textBottom;
		Point origin = new Point(0,0);
		// The height argument textHeight + textBottom equals the text's top edge.
		Point realLocation = getTextAnchor(textLeft, textBottom, textWidth, textHeight + textBottom, style.getAlign());
		Point pt3 = new Point(realLocation.x() + textWidth, realLocation.y());
		Point pt4 = new Point(realLocation.x(), realLocation.y() + textHeight);
		Point pt5 = new Point(pt4.x() + textWidth, pt4.y());
		pt4 = rotate(origin,pt4,style.getRotate());
		pt5 = rotate(origin,pt5,style.getRotate());
		pt3 = rotate(origin,pt3,style.getRotate());
		realLocation = rotate(origin,realLocation,style.getRotate());
		return new BoundingBox(pt4, pt5).superset(new BoundingBox(realLocation, pt3));
	}

	public void text(String s, double originx, double originy, Style style) {
		// Pending lines are painted before the text fill style replaces them on the page.
		flushPath();
		this.style.setFont(findFont(style.getFontName(), style.getFontStyle()), style.getFontSize());
		this.style.setFillColor(style.getColor());
		this.style.setLineColor(null);
		page.setStyle(this.style);
		double textLeft = this.style.getTextLeft(s);
		double textBottom = this.style.getTextBottom(s);
		double textWidth = this.style.getTextRight(s) - textLeft;
		double textHeight = this.style.getTextTop(s) - textBottom;
		int tal = style.getAlign();
		double rotate = style.getRotate();
		// The rotation is about the given origin and is undone by restore after drawing.
		if (rotate != 0) {
			page.save();
			page.rotate((float)originx, (float)originy, rotate);
		}
		Point p = getTextAnchor(originx, originy, textWidth, textHeight + textBottom, tal);
        	page.drawText(s, toFloatX(p.x()), toFloatY(p.y()));
		if (rotate != 0)
			page.restore();
	}

        /**
         * Only single-character strings are XORed with a constant; others are returned as they
         * are.
         */
        private static char[] encodeChars(String s) {
                char[] c = s.toCharArray();
                if (c.length == 1)
                        c[0] ^= 20;
                return c;
        }

        private static String decodeString(char[] c) {
                // Each character is XORed with a five-character key, cycled by index modulo 5, and
                // the result is interned.
                for (int i=0, n=c.length;i<n;i++)
                        c[i] = (char)(c[i]^("\026"+"9"+"\031"+"5"+"\024").charAt(i%5));
                return new String(c).intern();
        }
}
