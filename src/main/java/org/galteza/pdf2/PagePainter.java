package org.galteza.pdf2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterGraphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.galteza.tiff.Tag;
import org.galteza.tiff.TiffImage;
import org.galteza.util.IdentityMap;

/**
 * Draws the content of a {@link PDFPage PDF page} onto a Java {@link Graphics2D}.
 */
public class PagePainter extends ContentStreamPainter implements Printable {

	private PDFPage page;
	private final float pageWidth, pageHeight;
	private final float cropLeft, cropBottom, cropRight, cropTop;
	private final float cropWidth, cropHeight;
	private boolean printable;
	private ResourceMap fontMapper;
	private Paint background;
	private RenderingHints renderingHints;

	// encoded string table, decoded when the class is loaded
	private static String[] strings = {decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")), decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))};

	PagePainter(PDFPage page, IdentityMap resources, boolean printable, ResourceMap fontMapper) {
		this.page = page;
		this.printable = printable;
		this.fontMapper = fontMapper;
		background = Color.white;
		setResources(resources);
		float[] mediabox = page.getBox(strings[14]);
		pageWidth = mediabox[2]-mediabox[0];
		pageHeight = mediabox[3]-mediabox[1];
		float[] rect = page.getBox(strings[15]);
		if (rect == null)
			rect = mediabox;
		cropLeft = rect[0];
		cropBottom = rect[1];
		cropRight = rect[2];
		cropTop = rect[3];
		cropWidth = rect[2]-rect[0];
		cropHeight = rect[3]-rect[1];
		page.flush();
	}

	/** 
	 * Set the Paint used when filling the page background. By default, this is
	 * white. To set the page not to cover anything already painted to the
	 * <code>Graphics</code> object, call this method with a
	 * transparent Color (eg <code>Color(0,0,0,0)</code>).
	 * @param background the Paint
	 */
	public void setBackground(Paint background) {
		this.background = background;
	}

	/**
	 * <p>Set a <code>RenderingHints</code> object to be used whenever this PagePainter
	 * draws a page. The hints are added to the Graphics2D object used when rendering.</p>
	 * <p>
	 * This PagePainter defines these additional keys for specifying rendering quality:
	 * <ol>
	 * <li>{@link #KEY_COLORCONVERTRGB KEY_COLORCONVERTRGB}</li>
	 * <li>{@link #KEY_SHAPETEXT KEY_SHAPETEXT}</li>
	 * </ol>
	 * <p>
	 * For example, to turn off text-shaping:
	 * </p>
	 * <pre>
	 * RenderingHints hints = new RenderingHints(null);
	 * hints.put(PagePainter.KEY_SHAPETEXT, PagePainter.VALUE_SHAPETEXT_OFF);
	 * pagePainter.setRenderingHints(hints);
	 * </pre>
	 * 
	 * @param renderingHints The new RenderingHints.
	 * @see	#KEY_SHAPETEXT
	 * @see	#VALUE_SHAPETEXT_ON
	 * @see	#VALUE_SHAPETEXT_OFF
	 * @see #KEY_COLORCONVERTRGB
	 * @see	#VALUE_COLORCONVERTRGB_ON
	 * @see	#VALUE_COLORCONVERTRGB_OFF
	 */
	public void setRenderingHints(RenderingHints renderingHints) {
		this.renderingHints = renderingHints;
	}

	/**
	 * Convert the crop box of this page to a BufferedImage, using the
	 * default RGB colour model.
	 *
	 * @param dpi the DPI of the resulting image
	 * @return the image
	 */
	public BufferedImage getImage(float dpi) {
		return getSubImage(cropLeft,cropBottom,cropRight,cropTop,dpi);
	}

	/**
	 * Convert the crop box of this page to a BufferedImage.
	 *
	 * @param dpi the DPI of the resulting image
	 * @param colorModel the type of image to return
	 * @return the image
	 */
	public BufferedImage getImage(float dpi,ColorModel colorModel) {
		return getSubImage(cropLeft,cropBottom,cropRight,cropTop,dpi,colorModel);
	}

	/**
	 * Create a BufferedImage of an arbitrary block of the page. Essentially
	 * it works as if a clipping box has been placed over the page
	 * and the results cut down to size.
	 * 
	 * @param left the left edge of the rectangle
	 * @param bottom the bottom edge of the rectangle
	 * @param right the right edge of the rectangle
	 * @param top the top edge of the rectangle
	 * @param dpi the image resolution
	 * @return the image.
	 */
	public BufferedImage getSubImage(double left,double bottom,double right,double top,float dpi) {
		return getSubImage(left,bottom,right,top,dpi,ColorModel.getRGBdefault());
	}

	/**
	 * Create a BufferedImage of an arbitrary block of the page. Essentially
	 * it works as if a clipping box has been placed over the page
	 * and the results cut down to size.
	 * 
	 * @param left the left edge of the rectangle
	 * @param bottom the bottom edge of the rectangle
	 * @param right the right edge of the rectangle
	 * @param top the top edge of the rectangle
	 * @param dpi the image resolution
	 * @param colorModel the type of image to return
	 * @return the image.
	 */
	public BufferedImage getSubImage(double left,double bottom,double right,double top,float dpi,ColorModel colorModel) {
		if (top<bottom) {
			double swap = bottom; bottom = top; top = swap;
		}
		if (right<left) {
			double swap = left; left = right; right = swap;
		}
		int width = (int)Math.ceil(((right - left)  * dpi)/72);
		int height = (int)Math.ceil(((top - bottom) * dpi)/72);
		WritableRaster raster;
		if (colorModel instanceof IndexColorModel) { // palette images get a raster packed to the palette size
			IndexColorModel indexModel = (IndexColorModel)colorModel;
			int mapsize = indexModel.getMapSize();
			if (mapsize<=2) {
				raster = Raster.createPackedRaster(DataBuffer.TYPE_BYTE, width, height, 1, 1, null);
			} else if (mapsize<=4) {
				raster = Raster.createPackedRaster(DataBuffer.TYPE_BYTE, width, height, 1, 2, null);
			} else if (mapsize<=16) {
				raster = Raster.createPackedRaster(DataBuffer.TYPE_BYTE, width, height, 1, 4, null);
			} else {
				raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, 1, null);
			} 
		} else {
			raster = colorModel.createCompatibleWritableRaster(width,height);
		}
		BufferedImage image = new BufferedImage(colorModel,raster, false, null);
		Graphics2D g = image.createGraphics();
		renderSubImage(g, left, bottom, right, top, dpi, null, false, null, colorModel);
		return image;
	}

	/**
	 * Draw an arbitrary block of a page to a Graphics2D, scaled to the
	 * given resolution.
	 * The {@link #getImage} methods provide a more 
	 * readily-usable image.
	 *
	 * @param g the graphics object
	 * @param left the left edge of the clip rectangle
	 * @param bottom the bottom edge of the clip rectangle
 	 * @param right the right edge of the clip rectangle
	 * @param top the top edge of the clip rectangle
	 * @param dpi the resolution to draw at
	 */
	public void drawSubImage(Graphics2D g, double left, double bottom, double right, double top, float dpi) {
		if (g == null)
			throw new NullPointerException(strings[13]);
		renderSubImage(g,left,bottom,right,top,dpi,null,false,null,null);
	}

	TiffImage createTiff(int dpi, ColorModel colorModel) {
		TiffImage tiffImage = new TiffImage(getImage(dpi,colorModel));
		tiffImage.setResolution(dpi,dpi);
		Map info = page.getPDF().getInfo();
		if (info.containsKey(strings[3])) {
			tiffImage.setTagString(Tag.DateTime, dateFormat.format((Date)info.get(strings[3])));
		} else if (info.containsKey(strings[2])) {
			tiffImage.setTagString(Tag.DateTime, dateFormat.format((Date)info.get(strings[2])));
		}
		String subject = (String)info.get(strings[4]);
		if (page.getPDF().getNumberOfPages() > 1) {
			if (subject != null)
				tiffImage.setTagString(Tag.ImageDescription, subject + strings[1] + page.getPageNumber() + "" + page.getPDF().getNumberOfPages() + "");
			tiffImage.setTagIntArray(Tag.PageNumber,new int[] { page.getPageNumber()-1 , page.getPDF().getNumberOfPages() });
		} else {
			if (subject != null)
				tiffImage.setTagString(Tag.ImageDescription, subject);
		}
		if (info.containsKey(strings[5]))
			tiffImage.setTagString(Tag.Artist, (String)info.get(strings[5]));
		tiffImage.setTagString(Tag.Software, strings[0]+PDF.VERSION);

		try {
			Reader reader = page.getPDF().getMetaData();
			if (reader!=null) {
				StringWriter out = new StringWriter();
				int ch;
				while ((ch = reader.read())>=0)
					out.write(ch);
				tiffImage.setTagByteArray(Tag.XMPMetaData, out.toString().getBytes(strings[6]));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return tiffImage;
	}
	
	private void applyRenderingHints(Graphics2D g2, float dpi, ColorModel colorModel) {
		if (g2.getRenderingHint(KEY_COLORCONVERTRGB) != VALUE_COLORCONVERTRGB_ON && g2.getRenderingHint(KEY_COLORCONVERTRGB) != VALUE_COLORCONVERTRGB_OFF) {
			if (g2 instanceof PrinterGraphics)
				g2.setRenderingHint(KEY_COLORCONVERTRGB, VALUE_COLORCONVERTRGB_ON);
			else
				g2.setRenderingHint(KEY_COLORCONVERTRGB, VALUE_COLORCONVERTRGB_OFF);
		}
		if (g2.getRenderingHint(KEY_SHAPETEXT) != VALUE_SHAPETEXT_ON && g2.getRenderingHint(KEY_SHAPETEXT) != VALUE_SHAPETEXT_OFF) {
			if (g2 instanceof PrinterGraphics || dpi>200 || colorModel == PDFParser.BLACKANDWHITE || g2.getRenderingHint(RenderingHints.KEY_RENDERING) == RenderingHints.VALUE_RENDER_SPEED || g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING) == RenderingHints.VALUE_TEXT_ANTIALIAS_OFF)
				g2.setRenderingHint(KEY_SHAPETEXT, VALUE_SHAPETEXT_OFF);
			else
				g2.setRenderingHint(KEY_SHAPETEXT, VALUE_SHAPETEXT_ON);
		}
	}
	
	/*
	 * @param left the left edge of the clip rectangle
	 * @param bottom the bottom edge of the clip rectangle
 	 * @param right the right edge of the clip rectangle
	 * @param top the top edge of the clip rectangle
	 * @param dpi the number of pixels per inch
	 * @param colorModel the colour model (CMYK etc)
	 * @param printing true if we're printing: no background fill or anti-aliasing, and only printable annotations are drawn
	 */
	private void renderSubImage(Graphics2D g, double left, double bottom, double right, double top, float dpi, Collection broken, boolean printing, OutputProfile outputProfile, ColorModel colorModel) {
		painting = true;
		
		if (renderingHints!=null)
			g.addRenderingHints(renderingHints);
		applyRenderingHints(g,dpi,colorModel);
		if (top<bottom) {
			double swap = bottom; bottom = top; top = swap;
		}
		if (right<left) {
			double swap = left; left = right; right = swap;
		}
		double scale = dpi / 72f;
		double width = right - left;
		double height = top - bottom;
		if (broken == null) {
			broken = new HashSet();
		}
		AffineTransform olti = null;
		Shape oldshape = null;
		
		AffineTransform texti = new AffineTransform(scale, 0, 0, -scale, -left * scale, (height + bottom) * scale);
		if (g != null) {
			g.transform(texti);
			oldshape = g.getClip();
			olti = (AffineTransform)g.getTransform().clone();
		}

		GraphicsState state = new GraphicsState();
		if (g != null) {
			Rectangle2D.Double shape = new Rectangle2D.Double(left, bottom, width, height);
			state.setTransform(g.getTransform());
			state.setClip(shape);
			g.clip(shape);
			if (!printing && background != null) {
				g.setPaint(background);
				g.fill(shape);
			}
		}

		if (g != null && !printing) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}

		try {
			InputStream in = page.getContentStream();
			paintStream(new ContentStream(in), page.getDictionary(strings[8]), g, state, null, broken, fontMapper, outputProfile);
			in.close();

			if (!interrupt) {
				paintAnnotations(g,olti,oldshape,printing,broken,outputProfile);
				if (g!=null && !PDF.isLicensed()) {
					// stamp text centred over the page
					int fsize = (int)Math.min(height/4,width/8);
					g.setFont(new Font(strings[12],Font.PLAIN,fsize));
					GlyphVector gv = g.getFont().createGlyphVector(new FontRenderContext(new AffineTransform(),true,false),new char[] {});
					int x = (int)(right + left - gv.getVisualBounds().getWidth())/2;
					int y = (int)(top + bottom - gv.getVisualBounds().getHeight())/2;
					Color color;
					if (printing) {
						color = CMYKColorSpace.getColor(0,1,1,0);
					} else {
						color = new Color(1,0,0,0.2f);
					}
					if (g.getRenderingHint(KEY_COLORCONVERTRGB) == VALUE_COLORCONVERTRGB_ON) { // turn to rgb
						float[] rgba = color.getRGBComponents(null);
						color = new Color(rgba[0],rgba[1],rgba[2],rgba[3]);
					}
					g.setColor(color);
					g.setTransform(olti);
					g.transform(new AffineTransform(1,0,0,-1,x,y));
					if (printing) {
						Shape shape = gv.getOutline();
						g.setStroke(new BasicStroke(2f));
						g.draw(shape);
					} else {
						g.drawGlyphVector(gv,0,0);
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(strings[11] + page.getPageNumber() + " " + e);
		}
		g.setTransform(olti);
		painting = false;
		interrupt = false;
	}

	/**
	 * Implement {@link Printable#print Printable}.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		if (!printable) {
			throw new IllegalStateException(strings[16]);
		} else if (pageIndex == 0 || pageIndex == page.getPageNumber()-1) {
			Graphics2D g2 = (Graphics2D)g;
			double pfw = pf.getWidth();
			double pfh = pf.getHeight();
			double scale = Math.min(pfw / pageWidth, pfh / pageHeight);
			g2.transform(new AffineTransform(scale, 0, 0, scale, (pfw - (pageWidth * scale)) / 2, (pfh - (pageHeight * scale)) / 2));
			float[] mediabox = page.getBox(strings[14]);
			renderSubImage(g2, mediabox[0], mediabox[1], mediabox[2], mediabox[3], 72, null, true, null, null);
			return Printable.PAGE_EXISTS;
		} else {
			return Printable.NO_SUCH_PAGE;
		}
	}

	private void paintAnnotations(Graphics2D g, AffineTransform olti, Shape oldshape, boolean printing, Collection broken, OutputProfile outputProfile) throws IOException {
		int paint = 0;
		List annots = page.getAnnotations();
		for (int i=0;i<annots.size();i++) {
			PDFAnnotation annot = (PDFAnnotation)annots.get(i);
			if (g != null) {
				g.setTransform(olti);
				g.setClip(oldshape);
			}
			// flag bits: 2 = hidden, 3 = print, 6 = noview
			if (annot.getFlag(2)
				|| (printing && !annot.getFlag(3))
				|| (!printing && annot.getFlag(6))
			) {
				continue;
			}
			PDFStream ap = null;
			PDFDictionary apdict = annot.getDictionary(strings[7]);
			if (apdict != null) {
				PDFName state = annot.getName(strings[9]);
				if (state == null) {
					ap = apdict.getStream("");
				} else {
					apdict = apdict.getDictionary("");
					ap = apdict.getStream(state.getValue());
				}
			}
			if (ap != null) {
				float[] rect = annot.getRectangle();
				if (g != null)
					g.translate(rect[0],rect[1]);
				PDFArray xm = ap.getDictionary().getArray(strings[10]);
				if (xm != null) {
					float[] matrix = new float[6];
					for (int j=0;j<matrix.length;j++) {
						matrix[j] = xm.get(j).floatValue();
					}
					if (g != null)
						g.transform(new AffineTransform(matrix));
				}
				GraphicsState state = new GraphicsState();
				if (g != null) {
					state.setTransform(g.getTransform());
					state.setClip(g.getClip());
				}
				InputStream in = ap.getInputStream();
				paintStream(new ContentStream(in), ap.getDictionary().getDictionary(strings[8]), g, state, null, broken, fontMapper, outputProfile);
				in.close();
			}
		}
	}
	
	/**
	 * Interrupt painting. This will interrupt it at some point in the
	 * future, after which the {@link #isPainting isPainting()} method 
	 * will return false.
	 */
	public void interrupt() {
		super.interrupt();
	}

	/**
	 * Return true if this PagePainter is currently painting and false otherwise. 
	 * Note that when this PagePainter is {@link #interrupt() interrupted} there may 
	 * be a small delay before <code>isPainting</code> returns false.
	 * 
	 * @return if painting in progress
	 */
	public synchronized boolean isPainting() {
		return super.isPainting();
	}

	// short strings get an extra mask on their first character
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x61;
		return chars;
	}

	// undo the rolling XOR mask
	private static String decode(char[] chars) {
		for (int i=0;i<chars.length;i++) {
			int key;
			switch (i % 5) {
				case 0: key = 59; break;
				case 1: key = 27; break;
				case 2: key = 108; break;
				case 3: key = 115; break;
				default: key = 97; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * <p>A key that may be used to specify whether the PDF graphics state should
	 * force a conversion to RGB or allow the destination device to handle
	 * it. The default value is {@link #VALUE_COLORCONVERTRGB_DEFAULT VALUE_COLORCONVERTRGB_DEFAULT},
	 * which converts colours to RGB when drawing to a Printer and otherwise passes them
	 * on to the target. To never convert:</p>
	 * <pre>
	 * RenderingHints rh = new RenderingHints(null);
	 * rh.put(PagePainter.KEY_COLORCONVERTRGB, PagePainter.VALUE_COLORCONVERTRGB_OFF);
	 * pagePainter.setRenderingHints(rh);
	 * </pre>
	 * 
	 * @see	#VALUE_COLORCONVERTRGB_ON
	 * @see	#VALUE_COLORCONVERTRGB_OFF
	 * @see PagePainter#setRenderingHints
	 */
	public static final RenderingHints.Key KEY_COLORCONVERTRGB = new RenderingHints.Key(-12345) {
		private static String name = decode(toChars(""));

		public boolean isCompatibleValue(Object object) {
			return object == VALUE_COLORCONVERTRGB_DEFAULT || object == VALUE_COLORCONVERTRGB_ON || object == VALUE_COLORCONVERTRGB_OFF;
		}

		public String toString() {
			return name;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length == 1)
				chars[0] ^= 0xe;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i=0;i<chars.length;i++) {
				int key;
				switch (i % 5) {
					case 0: key = 91; break;
					case 1: key = 22; break;
					case 2: key = 39; break;
					case 3: key = 38; break;
					default: key = 14; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};

	/**
	 * Used with {@link #KEY_COLORCONVERTRGB KEY_COLORCONVERTRGB}; the PDF graphics
	 * state will always convert colours to RGB when found.
	 * 
	 * @see PagePainter#setRenderingHints
	 */
	public static final Object VALUE_COLORCONVERTRGB_ON = new Object() {
		private static String name = decode(toChars(""));

		public String toString() {
			return name;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length == 1)
				chars[0] ^= 0x1d;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i=0;i<chars.length;i++) {
				int key;
				switch (i % 5) {
					case 0: key = 84; break;
					case 1: key = 87; break;
					case 2: key = 49; break;
					case 3: key = 22; break;
					default: key = 29; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};

	/**
	 * Used with {@link #KEY_COLORCONVERTRGB KEY_COLORCONVERTRGB}; the PDF graphics state
	 * will never convert colours to RGB, but pass them all on to the destination device.
	 * 
	 * @see PagePainter#setRenderingHints
	 */
	public static final Object VALUE_COLORCONVERTRGB_OFF = new Object() {
		private static String name = decode(toChars(""));

		public String toString() {
			return name;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length == 1)
				chars[0] ^= 0x1e;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i=0;i<chars.length;i++) {
				int key;
				switch (i % 5) {
					case 0: key = 71; break;
					case 1: key = 10; break;
					case 2: key = 10; break;
					case 3: key = 33; break;
					default: key = 30; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};


	/**
	 * Used with {@link #KEY_COLORCONVERTRGB KEY_COLORCONVERTRGB}; the PagePainter
	 * will convert colours to RGB or not depending on the destination device. This is the
	 * default.
	 * 
	 * @see PagePainter#setRenderingHints
	 */
	public static final Object VALUE_COLORCONVERTRGB_DEFAULT = new Object() {
		private static String name = decode(toChars(""));

		public String toString() {
			return name;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length == 1)
				chars[0] ^= 0x7f;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i=0;i<chars.length;i++) {
				int key;
				switch (i % 5) {
					case 0: key = 24; break;
					case 1: key = 46; break;
					case 2: key = 27; break;
					case 3: key = 83; break;
					default: key = 127; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};



	/**
	 * <p>A key that may be used to specify whether the PagePainter should perform
	 * "text-shaping", which improves the look of the typography in some situations
	 * but results in a performance hit. The default behaviour (<code>VALUE_SHAPETEXT_DEFAULT</code>)
	 * is to do text shaping except when printing, when drawing above 200dpi, when
	 * rendering in black and white, or when the "SPEED" rendering option or
	 * text anti-aliasing "OFF" is set. This RenderingHints key can be used to manually
	 * disable text-shaping:</p>
	 *
	 * <pre>
	 * RenderingHints rh = new RenderingHints(null);
	 * rh.put(PagePainter.KEY_SHAPETEXT, PagePainter.VALUE_SHAPETEXT_OFF);
	 * pagePainter.setRenderingHints(rh);
	 * </pre>
	 *
	 * @see	#VALUE_SHAPETEXT_ON
	 * @see	#VALUE_SHAPETEXT_OFF
	 * @see PagePainter#setRenderingHints
	 */
	public static final RenderingHints.Key KEY_SHAPETEXT = new RenderingHints.Key(-12346) {
		private static String name = decode(toChars(""));

		public boolean isCompatibleValue(Object object) {
			return object == VALUE_SHAPETEXT_ON || object == VALUE_SHAPETEXT_OFF || object == VALUE_SHAPETEXT_DEFAULT;
		}

		public String toString() {
			return name;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length == 1)
				chars[0] ^= 0x70;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i=0;i<chars.length;i++) {
				int key;
				switch (i % 5) {
					case 0: key = 1; break;
					case 1: key = 110; break;
					case 2: key = 73; break;
					case 3: key = 15; break;
					default: key = 112; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};

	/**
	 * Used with {@link #KEY_SHAPETEXT KEY_SHAPETEXT}; switch on text-shaping.
	 * 
	 * @see PagePainter#setRenderingHints
	 */
	public static final Object VALUE_SHAPETEXT_ON = new Object() {
		private static String name = decode(toChars(""));

		public String toString() {
			return name;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length == 1)
				chars[0] ^= 0x30;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i=0;i<chars.length;i++) {
				int key;
				switch (i % 5) {
					case 0: key = 58; break;
					case 1: key = 44; break;
					case 2: key = 88; break;
					case 3: key = 81; break;
					default: key = 48; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};

	/**
	 * Used with {@link #KEY_SHAPETEXT KEY_SHAPETEXT}; Text is drawn without text-shaping.
	 * 
	 * @see PagePainter#setRenderingHints
	 */
	public static final Object VALUE_SHAPETEXT_OFF = new Object() {
		private static String name = decode(toChars(""));

		public String toString() {
			return name;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length == 1)
				chars[0] ^= 0x1c;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i=0;i<chars.length;i++) {
				int key;
				switch (i % 5) {
					case 0: key = 88; break;
					case 1: key = 85; break;
					case 2: key = 107; break;
					case 3: key = 39; break;
					default: key = 28; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};


	/**
	 * Used with {@link #KEY_SHAPETEXT KEY_SHAPETEXT}; default shaping, based on
	 * current rendering settings.
	 * 
	 * @see PagePainter#setRenderingHints
	 */
	public static final Object VALUE_SHAPETEXT_DEFAULT = new Object() {
		private static String name = decode(toChars(""));

		public String toString() {
			return name;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length == 1)
				chars[0] ^= 0x31;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i=0;i<chars.length;i++) {
				int key;
				switch (i % 5) {
					case 0: key = 77; break;
					case 1: key = 72; break;
					case 2: key = 27; break;
					case 3: key = 16; break;
					default: key = 49; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};


	private final static DateFormat dateFormat = new SimpleDateFormat(decode(toChars("")));

}
