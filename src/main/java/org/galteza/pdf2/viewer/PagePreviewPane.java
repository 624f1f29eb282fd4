/*
 * Shows page thumbnails of a document in a scrollable panel and lets a click on one move the main
 * viewport to that page. setDocument hands the document to the inner canvas, which builds a
 * parser, sizes the image and bounds arrays to the page count, starts a ThumbnailLoader and adds
 * click and hover listeners. The loader renders pages in order and requests a repaint after each
 * one. paint lays out the loaded images left to right, wrapping to new rows, and records each
 * thumbnail's rectangle for the listeners to hit-test. viewportChanged stores the viewport's page
 * so that paint can outline it in red.
 */
package org.galteza.pdf2.viewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFParser;
import org.galteza.pdf2.PagePainter;
import org.galteza.util.SwingWorker;

class PagePreviewPane extends JScrollPane implements PDFViewport.ViewportObserver {

    private PDFViewport pdfViewport;
    private ThumbnailCanvas canvas;
    /**
     * One slot per page. A slot stays null until the loader renders that page, and paint stops at
     * the first null slot.
     */
    private Image[] images;
    private PDF document;
    /**
     * Screen rectangle of each drawn thumbnail, filled by paint and searched by the mouse
     * listeners; entries past the last drawn thumbnail stay null.
     */
    private Rectangle[] thumbnailBounds;
    private PDFParser parser;
    /**
     * Top-left corner of the most recently drawn thumbnail during paint; the next thumbnail is
     * placed relative to it.
     */
    private Point layoutPoint;
    /**
     * Page shown in the main viewport, compared with thumbnail indices in paint to choose the red
     * outline.
     */
    private int currentPage;

    PagePreviewPane(PDFViewport viewport) {
        super();
        this.pdfViewport = viewport;
        canvas = new ThumbnailCanvas(this);
        this.setViewportView(canvas);
        // Both scroll bars move 15 pixels per unit and per block.
        getVerticalScrollBar().setUnitIncrement(15);
        getVerticalScrollBar().setBlockIncrement(15);
        getHorizontalScrollBar().setUnitIncrement(15);
        getHorizontalScrollBar().setBlockIncrement(15);
        // paint reads this viewport's width to decide where rows wrap.
        this.viewport = getViewport();
    }

    public void setDocument(PDF pdf) {
        // Passing the document already shown does nothing, so the parser, thumbnails and listeners
        // are not rebuilt. pdf must not be null here.
        if(pdf.equals(document))
            return;
        this.document = pdf;
        canvas.setDocument(pdf);
    }
    
    /**
     * Called by ThumbnailLoader after each page so newly rendered thumbnails appear as they
     * arrive.
     */
    private void refresh () {
        this.repaint();
    }
    
    /*
     * ViewportObserver interface
     */
    public void viewportChanged(double x, double y) {
        // Only the page number is used; x and y are ignored.
        currentPage = pdfViewport.getPageNumber();
        this.repaint();
    }

    public void writeAsTIFFComplete() {
    }

    
    static class ThumbnailCanvas extends JPanel {
        
        private final PagePreviewPane pagePreviewPane;

        ThumbnailCanvas(PagePreviewPane pagePreviewPane) {
            this.pagePreviewPane = pagePreviewPane;
            // Initial preferred size; paint raises the height to cover the thumbnails drawn so far
            // so the scroll pane can reach them.
            this.setPreferredSize( new Dimension(100, 500) );
            this.setVisible(true);
        }
        
        public void setDocument(PDF pdf) {
            pagePreviewPane.parser = new PDFParser(pdf);
            pagePreviewPane.images = new Image[pagePreviewPane.parser.getNumberOfPages()];
            pagePreviewPane.thumbnailBounds = new Rectangle[pagePreviewPane.parser.getNumberOfPages()];
            // Both arrays exist before the loader starts, because it writes images into them by
            // page index.
            new ThumbnailLoader(pagePreviewPane).start();
            this.addMouseListener(new ThumbnailClickListener(pagePreviewPane));
            this.addMouseMotionListener(new ThumbnailMoveListener(pagePreviewPane));
        }

        public void paint(Graphics g) {
            super.paint(g);
            if(pagePreviewPane.images != null) {
                /* Important bit - choosing where on the canvas to draw the image.
                 * Start at 0,5 and work out subsequent points after drawing the
                 * previous image.
                 */
                pagePreviewPane.layoutPoint = new Point(0,5);
                Point point;
                // height and width hold the previous thumbnail's size, 0 before the first, so each
                // placement is measured from the last image drawn.
                int height = 0;
                int width = 0;
                for(int i=0; i<pagePreviewPane.images.length; i++) {
                    if(pagePreviewPane.images[i] == null)
                        break;
                    // The image stays on the current row if the previous right edge plus this
                    // image's width and a 10 pixel gap ends before the viewport width. Otherwise
                    // it starts a new row at x 10, 20 pixels below the previous thumbnail.
                    // Example: viewport 250, previous thumbnail at x 10 with width 100, next width
                    // 100: 10+100+100+10 = 220 < 250, so it goes at x 120.
                    if( (pagePreviewPane.layoutPoint.x + width + pagePreviewPane.images[i].getWidth(null) + 10) < pagePreviewPane.viewport.getWidth() ) {
                        point = new Point(pagePreviewPane.layoutPoint.x + width + 10,pagePreviewPane.layoutPoint.y);
                    }
                    else {
                        point = new Point(10,pagePreviewPane.layoutPoint.y + height + 20);
                    }
                    height = pagePreviewPane.images[i].getHeight(null);
                    width = pagePreviewPane.images[i].getWidth(null);
                    g.setColor(Color.GRAY);
                    // A gray rectangle offset by 2 pixels behind the image forms a drop shadow.
                    g.fillRect(point.x+2, point.y+2, width, height);
                    g.drawImage(pagePreviewPane.images[i], point.x, point.y, null);
                    g.setColor(Color.BLACK);
                    // Label with the 1-based page number, placed 15 pixels below the thumbnail and
                    // starting at its horizontal center.
                    g.drawString(Integer.toString(i+1), point.x + (width/2), point.y + height + 15);
                    // currentPage is compared with the 0-based array index.
                    if(i != pagePreviewPane.currentPage)
                        g.setColor(Color.BLACK);
                    else
                        g.setColor(Color.RED);
                    g.drawRect(point.x, point.y, width, height);
                    // Recorded for the click and move listeners.
                    pagePreviewPane.thumbnailBounds[i] = new Rectangle(point, new Dimension(width, height));
                    pagePreviewPane.layoutPoint = point;
                    // The height grows to the bottom of the last drawn thumbnail plus 20;
                    // revalidate lets the scroll pane take up the new size.
                    pagePreviewPane.canvas.setPreferredSize( new Dimension(100, point.y + height + 20) );
                    pagePreviewPane.canvas.revalidate();
                }
            }
        }
    }
    

    /**
     * Background worker that creates thumbnail images of the current PDF document
     */
    static class ThumbnailLoader extends SwingWorker {
        
        private final PagePreviewPane pagePreviewPane;
        private float scale;
        
        ThumbnailLoader(PagePreviewPane pagePreviewPane) {
            this.pagePreviewPane = pagePreviewPane;
            scale = 9;
        }
        
        public Object construct() {
            // Each page is stored at its own index and a repaint is requested right away, so
            // thumbnails appear one by one in page order.
            for(int i =0; i<pagePreviewPane.parser.getNumberOfPages();i++) {
                PagePainter pp = pagePreviewPane.parser.getPagePainter(i);
                pagePreviewPane.images[i] = pp.getImage(scale);
                pagePreviewPane.refresh();
            }
            return null;
        }
    }
    
    static class ThumbnailClickListener extends MouseAdapter {
        
        private final PagePreviewPane pagePreviewPane;

        ThumbnailClickListener(PagePreviewPane pagePreviewPane) {
            this.pagePreviewPane = pagePreviewPane;
        }

        /**
         * Scans bounds in page order and stops at the first null entry, so only drawn thumbnails
         * respond. The first rectangle containing the point sends its 0-based index to the
         * viewport.
         */
        public void mouseClicked(MouseEvent evt) {
            Point point = evt.getPoint();
            int i = 0;
            while( ( i < pagePreviewPane.thumbnailBounds.length ) && ( pagePreviewPane.thumbnailBounds[i] != null ) ) {
                if( pagePreviewPane.thumbnailBounds[i].contains(point) ) {
                    pagePreviewPane.pdfViewport.setPageNumber(i);
                    break;
                }
                i++;
            }
        }
    }
    
    static class ThumbnailMoveListener extends MouseMotionAdapter {
        
        private final PagePreviewPane pagePreviewPane;
        
        ThumbnailMoveListener(PagePreviewPane pagePreviewPane) {
            this.pagePreviewPane = pagePreviewPane;
        }
        
        /**
         * Sets the hand cursor on the first thumbnail containing the point and stops. Each
         * thumbnail checked before that sets the default cursor, so a point outside every drawn
         * thumbnail ends with the default.
         */
        public void mouseMoved(MouseEvent evt) {
            Point point = evt.getPoint();
            int i = 0;
            while( ( i < pagePreviewPane.thumbnailBounds.length ) && ( pagePreviewPane.thumbnailBounds[i] != null ) ) {
                if( pagePreviewPane.thumbnailBounds[i].contains(point) ) {
                    evt.getComponent().setCursor( new Cursor(Cursor.HAND_CURSOR) );
                    break;
                } else {
                    evt.getComponent().setCursor( new Cursor(Cursor.DEFAULT_CURSOR) );
                }
                i++;
            }
        }
    }
}
