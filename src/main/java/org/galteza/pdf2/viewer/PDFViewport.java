package org.galteza.pdf2.viewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.print.DocFlavor;
import javax.print.PrintServiceLookup;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFParser;
import org.galteza.pdf2.PagePainter;
import org.galteza.util.SwingWorker;

/**
 * The viewport that draws the selected portion of a PDF document
 * A viewport must be embedded within a {@link PDFScrollPane}
 * to receive user instruction, and its own {@link #setPageNumber} and {@link #setViewPosition}
 * methods must not be called in this case.
 */

public class PDFViewport extends JPanel {

	private boolean dirty = false; // Set TRUE when pageImage needs to be redrawn
	double dpi;
	double srcLeft;
	double srcTop;
	double srcRight;
	double srcBottom;
	double viewX;
	double viewY;
	double originX; // Normally 0
	double originY; // Same
	int pageNumber;
	double pageWidthPoints;
	double pageHeightPoints;
	RenderWorker renderer;

	private ColorModel colorModel;
	PDFViewport owner;
	PDFParser parser;	
	private PagePainter[] painters;	

	private PDF document;
	private BufferedImage pageImage;		// a page
	private BufferedImage visibleImage;	// the visible part of the page

	ArrayList observers = new ArrayList();

	//==========================================================================
	//
	//	Constructors
	//
	//==========================================================================

	PDFViewport() {
		super();
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		setBackground(Color.GRAY);
		setDoubleBuffered(true);
		owner = this;
		colorModel = ColorModel.getRGBdefault();
    }


	/**
	 * Returns {@code true} if either the width or height of the current
	 * zoomed page is greater than 2000 pixels.
	 */
	private boolean isOversized() {
		return !(Math.max((pageWidthPoints*dpi/72), (pageHeightPoints*dpi/72)) <= 2000);
	}

	/**
	 * If one or both of the image's dimensions are less than the viewport,
	 * generate offsets that will center the image within the viewport.
	 * e.g. If {@code img} is 300 x 500 pixels, viewports is 400 x 600 then
	 * you should place the image at ((400-300)/2, (600-500)/2) = (50,50).
	 */
	private Point2D.Double centeredOffset(int imgw, int imgh) {
		int horizOffset = 0;
		int vertOffset = 0;
		if ( imgw < getWidth() ) {
			horizOffset = (getWidth() - imgw) / 2;
		}
		if ( imgh < getHeight() ) {
			vertOffset = (getHeight() - imgh) / 2;
		}
		return new Point2D.Double(horizOffset, vertOffset);
	}

	/**
	 * Return the number of points a rendered image
	 * will consume horizontally across the viewport
	 */
	double visibleWidth() {
		return Math.max(0, getWidth()/dpi*72);
	}

	/**
	 * Return the number of points a rendered image
	 * will consume vertically across the viewport
	 */
	double visibleHeight() {
		return Math.max(0, getHeight()/dpi*72);
	}

	/** 
	 * Get the total number of points that can be scrolled
	 * horizontally. If the whole page width is visible,
	 * this will return 0, and increase as the zoom level is increased.
	 */
	public double getMaxScrollX() {
		return scrollRangeX();
	}

	/** 
	 * The page width in points minus the visible width, never below zero.
	 */
	private double scrollRangeX() {
		return Math.max(pageWidthPoints-visibleWidth(),0);
	}

	/** 
	 * Get the total number of points that can be scrolled
	 * vertically: the page height minus the visible height.
	 */
	public double getMaxScrollY() {
		return pageHeight() - clampedVisibleHeight();
	}

	private double clampedVisibleHeight() {
		return Math.min(visibleHeight(),pageHeightPoints);
	}

	private double pointsToPixels(double points) { return points*dpi/72; }

    //==========================================================================
	//
	//	page and resolution setting
	//
	//==========================================================================


	/** 
	 * Set the document to be displayed in the viewport. The view position will
	 * be reset to page 0, 72 dpi
	 */
	public void setDocument(PDF document) {
		if (document == null) {
			this.document = null;
			painters = null;
			parser = null;
			visibleImage = null;
			pageImage = null;
		} else {
			this.document = document;
			parser = new PDFParser(this.document);
			painters = new PagePainter[parser.getNumberOfPages()];
			
			for (int i =0; i < parser.getNumberOfPages();i++){
				painters[i] = parser.getPagePainter(i);
			}
			setPageNumber(0, 0, 0, 72);
		}
	}


	/**
	 * Set the page number to display, starting from zero. The current dpi is
	 * kept and the view is moved to the top left of the new page.
	 */
	public void setPageNumber(int page) {
		setPageNumber(page, 0, 0, dpi);
	}

	/**
	 * Set the page number to display, as well as the resolution and
	 * pair of coordinates determining the top LHS point of the
	 * viewport
	 */
	public void setPageNumber(int page, double x, double y, double dpi) {
		if (document == null) {
			throw new NullPointerException(lookupStrings[4]);
		}
		if (dpi == 0) {
			throw new IllegalArgumentException(lookupStrings[0]);
		}
		this.pageNumber = page;
		this.dpi = dpi;
		dirty = true;

		PDFPage pdfPage = document.getPage(page);
		float[] fallbackBox = pdfPage.getBox(lookupStrings[7]); //$NON-NLS-1$
		float[] viewport = pdfPage.getBox(lookupStrings[6]); //$NON-NLS-1$
		if (viewport == null) {
			viewport = fallbackBox;  // use the other box if this one is not set
		}
		this.pageWidthPoints = viewport[2]-viewport[0];
		this.pageHeightPoints = viewport[3]-viewport[1];
		this.originX = viewport[0];
		this.originY  = viewport[1];
		pdfPage.flush();

		setViewPosition(x,y);
		for(ViewportObserver o : (ArrayList<ViewportObserver>)observers) {
			o.viewportChanged(viewX,viewY);
		}
	}

	/**
	 * Sets the point, in points from the top left of the page, that appears at
	 * the top left corner of the viewport. The position is clamped to the page.
	 * A coordinate of -1 leaves the position unchanged.
	 */
	public void setViewPosition(double x, double y) {
		if (document == null) {
			throw new NullPointerException(lookupStrings[4]); //$NON-NLS-1$
		}
		if (x != -1 && y != -1) {
			viewX = x;
			viewY = y;

			//Now flip the Y so 0 becomes the top of the page, not the bottom
			double realY = pageHeight()-y;

			/* Clamp the horizontal position if the page is wider than the viewport,
			 * otherwise show from the left edge
			 */
			if ( visibleWidth() < pageWidthPoints) {
				srcLeft = Math.max(0, x);
				srcLeft = Math.min(scrollRangeX(), srcLeft);
				viewX = srcLeft;
			} else {
				viewX = 0;
				srcLeft = 0;
			}

			if ( visibleHeight() < pageHeightPoints ) {
				srcTop = Math.min(pageHeightPoints, realY);	// Bottom edge of viewport at bottom edge of page?
				srcTop = Math.max(clampedVisibleHeight(), srcTop); // If so, back down until viewport is fully located on page
				viewY = (owner.pageHeight() - srcTop);
			} else {
				viewY = 0f;		// If height of page < viewport, just fit on page and ignore offset
				srcTop = pageHeightPoints;
			}

			srcRight = Math.min(srcLeft+visibleWidth(), pageWidthPoints);
			srcBottom = Math.max(srcTop-visibleHeight(), 0);
			/* Shift into page coordinates by the origin of the box */
			srcLeft += originX;
			srcTop += originY;
			srcRight += originX;
			srcBottom += originY;
			
			if(srcRight-srcLeft == 0 || srcBottom-srcTop == 0){
				return; //Nothing to do
			}
			if (renderer == null) {
				renderer = new RenderWorker(this, pageNumber, srcLeft, srcTop, srcRight, srcBottom, dpi);
				renderer.start();
			} else if ( ! renderer.interrupted() ) {
				renderer.interrupt();
			}
		}
	}

	/**
	 * Set the dpi at which the page should be rendered. 72 is equal to base scale
	 */
	public void setDPI(double ppi) {
		if (ppi <= 0) {
			throw new IllegalArgumentException(lookupStrings[0]); //$NON-NLS-1$
		}
		dirty = true;
		this.dpi = ppi;
		setViewPosition(viewX, viewY);
		for(ViewportObserver o : (ArrayList<ViewportObserver>)observers) {
			o.viewportChanged(viewX,viewY);
		}
	}

	/**
	 * Simultaneously set the view position and dpi.
	 * The dpi is set first, then {@link #setViewPosition(double,double)} is called.
	 * @param newDpi A value greater than 0 to be interpreted as the
	 * desired dpi
	 */
	public void setViewPosition(double x, double y, double newDpi) {
		if (newDpi <= 0) {
			throw new IllegalArgumentException(lookupStrings[0]); //$NON-NLS-1$
		}
		dirty = true;
		this.dpi = newDpi;
		setViewPosition(x,y);
	}

	/**
	 * Returns the document displayed in the viewport, or null if there is none.
	 */
	public PDF getDocument() { return document; }

	/**
	 * Returns the currently visible page number, starting at zero.
	 */
	public int getPageNumber() { return pageNumber; }

	/**
	 * Returns a {@code Point2D} giving the coords of the top LHS point of the
	 * viewport, at the current zoom level, in points
	 */
	public java.awt.geom.Point2D getViewPosition() { return new Point2D.Double(viewX,viewY); }

	/**
	 * Returns the dpi at which the viewport is currently rendering the page
	 */
	public double getDPI() { return dpi; }

	/**
	 * Returns the width of the current page in points.
	 */
	int pageWidth() { return (int)pageWidthPoints; }

	/**
	 * Returns the height of the current page in points.
	 */
	int pageHeight() { return (int)pageHeightPoints; }
	
	public void writeAsTIFF(final OutputStream fos, final int nd, final ColorModel colorModel) {
		if (document == null) {
			throw new NullPointerException(PDFViewport.lookupStrings[4]); //$NON-NLS-1$
		}
		new TiffWriterThread(this, fos, nd, colorModel).start(); //Write to the stream in a different thread
	}

	//==========================================================================
	//
	//	Drawing support
	//
	//==========================================================================
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(Color.GRAY);
		g.fillRect(0,0, getWidth(), getHeight());
		if (visibleImage != null) {
			int imgwidth = visibleImage.getWidth(this);
			int imgheight = visibleImage.getHeight(this);
			java.awt.geom.Point2D.Double offset = centeredOffset(imgwidth,imgheight);
			g.setColor(Color.BLACK);
			g.fillRect((int)offset.x + 3, (int)offset.y + 3, imgwidth, imgheight);
			g.drawImage(visibleImage, (int)offset.x, (int)offset.y, this);
			g.drawRect((int)offset.x, (int)offset.y, imgwidth, imgheight);
		}
	}
	
	public static interface ViewportObserver {
		public void viewportChanged(double x, double y);
		public void writeAsTIFFComplete();
	}
	
	public void addObserver(ViewportObserver o) {
		observers.add(o);
	}
	public void removeObserver(ViewportObserver o){
		observers.remove(o);
	}

	/**
	 * Print the document, or show a warning if no print service is available
	 */
	public void print() {
		if (document == null) {
			throw new NullPointerException(lookupStrings[4]); //$NON-NLS-1$
		}
		if (PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PAGEABLE, null).length > 0) {
			try {
				PrinterJob job = PrinterJob.getPrinterJob();
				job.setPageable(parser);
				if (document.getInfo(lookupStrings[3]) != null) {
					job.setJobName(document.getInfo(lookupStrings[3]));
				} else {
					job.setJobName(lookupStrings[1]);
				}
				if (job.printDialog()) {
					job.print();
				}
			} catch (PrinterException e) {
				e.printStackTrace();
			}
		} else {
			JOptionPane.showMessageDialog(owner, lookupStrings[2], lookupStrings[5], JOptionPane.WARNING_MESSAGE);
		}
	}

/*
 * Methods supporting background renders
 *
 */
	static class RenderWorker extends SwingWorker {
		boolean cancelled;
		int pageIndex;
		double dpi;
		double left;
		double top;
		double right;
		double bottom;
		private final PDFViewport owner;
		// what the render reads of its viewport, taken when the render starts
		private final PagePainter painter;
		private final boolean oversized, dirty;
		private final double hpOff, vpOff;
		private static String errorMessage = decodeString(toXorChars(""));

		RenderWorker(PDFViewport panel, int page, double l, double t, double r, double b, double d) {
			this.owner = panel;
			this.pageIndex = page;
			this.dpi = d;
			left = l;
			right = r;
			top = t;
			bottom = b;
			painter = panel.painters[page];
			oversized = panel.isOversized();
			dirty = panel.dirty;
			hpOff = panel.pointsToPixels(panel.viewX);
			vpOff = panel.pointsToPixels(panel.viewY);
		}

		public Object construct() {
			try{
				if ( oversized ) {
					//Only render what can be seen at current dpi and position
					owner.visibleImage = painter.getSubImage(left, top, right, bottom,(float) dpi, owner.colorModel);
				} else {
					//pageImage is the whole page at current scale, visible image is
					//a part of that
					if ( dirty ) {
						owner.pageImage = painter.getImage((float)dpi, owner.colorModel);
					}
					if ( owner.pageImage != null) {
						double hpts = owner.pageImage.getWidth() - hpOff;
						double vpts = owner.pageImage.getHeight() - vpOff;
						//Pick out part of offscreen buffer and show as visible image
						owner.visibleImage = owner.pageImage.getSubimage((int)hpOff, (int)vpOff,
								(int)hpts, (int)vpts);
					}
				}
			} catch (Exception e) {
				owner.pageImage = null;
				owner.visibleImage = null;
				ErrorDisplay.displayThrowable(e, errorMessage, owner.owner); //$NON-NLS-1$
			}
			return null;
		}
		public void finished() {
			if ( owner.renderer.interrupted() ) {
				//Throw away the current image and do it all again
				owner.renderer = null;
				owner.setViewPosition(owner.viewX, owner.viewY);
			} else {
				owner.renderer = null;
				owner.dirty = false;
				owner.owner.repaint();
			}
		}


		public void interrupt() {
			cancelled = true;
			painter.interrupt();
		}

		public boolean interrupted() {
			return cancelled;
		}

		private static char[] toXorChars(String s) {
			final char a[] = s.toCharArray();
			if (a.length == 1) a[0] ^= 0x37;
			return a;
		}

		static private String decodeString(final char c[]) {
			final int l = c.length;
			for (int i = 0; i < l; i++) {
				switch (i % 0x5) {
					case 0: c[i] ^= 0x13;
					break;
					case 1: c[i] ^= 0xb;
					break;
					case 2: c[i] ^= 0x7a;
					break;
					case 3: c[i] ^= 0x6e;
					break;
					default: c[i] ^= 0x37;
					break;
				}
			}
			return new String(c).intern();
		}
	}  // End RenderWorker


    /* Decoding of the obfuscated string table */
    private static char[] toXorChars(String s) {
        final char a[] = s.toCharArray();
        if (a.length == 1) a[0] ^= 0x6;
        return a;
    }

    static private String decodeString(final char c[]) {
        final int l = c.length;
        for (int i = 0; i < l; i++) {
            switch (i % 0x5) {
                case 0: c[i] ^= 0x30;
                break;
                case 1: c[i] ^= 0x42;
                break;
                case 2: c[i] ^= 0x37;
                break;
                case 3: c[i] ^= 0x39;
                break;
                default: c[i] ^= 0x6;
                break;
            }
        }
        return new String(c).intern();
    }
    private static String lookupStrings[] = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), //$NON-NLS-1$
        decodeString(toXorChars("")) //$NON-NLS-1$
    };
}
