/*
 * Wraps a PDFViewport in a BorderLayout panel with a vertical and a horizontal scroll bar and
 * keeps the bars and the view position in step. When a bar's value changes or the mouse wheel
 * moves, both bar values are passed to the viewport as a position in points. The viewport reports
 * page or zoom changes back through viewportChanged, which resets each bar's value, extent and
 * maximum from the viewport's sizes. On a resize, the bar values are clamped to the new maximum
 * scroll, the viewport is moved there, and the visible amounts are refreshed later on the event
 * thread.
 */
package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * A simple Swing scrollpane that can display a PDF file.
 */

public final class PDFScrollPane extends JPanel implements PDFViewport.ViewportObserver {

	PDFViewport viewport;
	JScrollBar verticalBar;
	JScrollBar horizontalBar;

	/**
	 * Create a new scrollpane. The pane is initially empty; you need to get a handle
	 * to the viewport with {@link #getViewport} and give it a document to display.
	 */
	public PDFScrollPane() {
		super();
		
		setDoubleBuffered(true);
		addComponentListener(new ComponentResizeAdapter(this));

		verticalBar = new JScrollBar(JScrollBar.VERTICAL);
		horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);


		// The wheel only moves the vertical bar; that bar's adjustment listener then moves the
		// viewport.
		addMouseWheelListener(new MouseWheelScroller());

		horizontalBar.setMinimum(0);
		// Increments are in points, the unit the bars share with the viewport; the wheel scroller
		// multiplies wheel units by the vertical unit increment.
		horizontalBar.setBlockIncrement(15);
		horizontalBar.setUnitIncrement(15);
		horizontalBar.addAdjustmentListener(new HorizontalAdjustmentListener());

		verticalBar.setMinimum(0);
		verticalBar.setBlockIncrement(15);
		verticalBar.setUnitIncrement(15);
		verticalBar.addAdjustmentListener(new VerticalAdjustmentListener());

		setLayout(new BorderLayout());

		verticalBar.setVisible(true);
		horizontalBar.setVisible(true);

		viewport = new PDFViewport();
		// Registering lets page and zoom changes made on the viewport reach the bars through
		// viewportChanged.
		viewport.addObserver(this); 

		add(viewport, lookupStrings[2]);
		add(verticalBar, lookupStrings[1]);
		add(horizontalBar, lookupStrings[0]);
	}

	public void viewportChanged(double newViewX, double newViewY) {
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					// The bar value is the view position, the extent is the visible size and the
					// maximum is the page size, all in points and truncated to int. For example, a
					// page 612 wide with 400 visible gives values from 0 to 212.
					horizontalBar.setValues( (int)newViewX, (int)(viewport.visibleWidth()), 0, (int)viewport.pageWidth() );
					verticalBar.setValues( (int)newViewY, (int)(viewport.visibleHeight()), 0, (int)viewport.pageHeight() );
				}
			}
		);
	}

	public PDFViewport getViewport() { return viewport; }

	static class ComponentResizeAdapter extends ComponentAdapter {
		final PDFScrollPane scrollPane;
		ComponentResizeAdapter(PDFScrollPane scrollPane) {
			this.scrollPane = scrollPane;
		}
		public void componentResized(ComponentEvent ce) {
			// If the pane grew and the maximum scroll shrank, the bar is pulled back. For example,
			// a value of 300 with a maximum scroll of 212 becomes 212.
			final double newx = Math.min( scrollPane.viewport.getMaxScrollX(), scrollPane.horizontalBar.getValue() );
			final double newy = Math.min( scrollPane.viewport.getMaxScrollY(), scrollPane.verticalBar.getValue() );
			// setValue notifies the adjustment listeners only when the value actually changes. The
			// explicit setViewPosition that follows is therefore what refreshes the viewport for
			// its new size when the clamp leaves the values as they were.
			scrollPane.horizontalBar.setValue((int)newx);
			scrollPane.verticalBar.setValue((int)newy);

			//Move the viewport to the clamped scrollbar position
			scrollPane.viewport.setViewPosition(scrollPane.horizontalBar.getValue(), scrollPane.verticalBar.getValue());

			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						scrollPane.horizontalBar.setVisibleAmount((int)(scrollPane.viewport.visibleWidth()));
						scrollPane.verticalBar.setVisibleAmount((int)(scrollPane.viewport.visibleHeight()));
					}
				}
			);
		}		
	}
		
	class HorizontalAdjustmentListener implements AdjustmentListener {
		public void adjustmentValueChanged(AdjustmentEvent e) {
			// Both listeners pass both bar values, so a change on one axis keeps the current
			// position on the other.
			viewport.setViewPosition(horizontalBar.getValue(), verticalBar.getValue());
		}		
	}

	class VerticalAdjustmentListener implements AdjustmentListener {
		public void adjustmentValueChanged(AdjustmentEvent e) {
			viewport.setViewPosition(horizontalBar.getValue(), verticalBar.getValue());
		}		
	}

	class MouseWheelScroller implements MouseWheelListener {
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Only unit scrolling is handled; block scroll events are ignored. getUnitsToScroll is
			// negative for upward rotation. For example, 3 units times 15 gives 45 points down,
			// and the bar keeps the new value within its own range.
			if ( e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL ) {
				int notches = e.getUnitsToScroll();
				notches *= verticalBar.getUnitIncrement();
				verticalBar.setValue(verticalBar.getValue() + notches);
			}
		}		
	}

	/** 
	 * Unsupported, but must be here for the interface. See
	 * {@link PDFViewport.ViewportObserver}
	 */
	public void writeAsTIFFComplete() { }


    /* Decoding of the obfuscated string table */
    private static char[] toXorChars(String s) {
        final char a[] = s.toCharArray();
        if (a.length == 1) a[0] ^= 0x4;
        return a;
    }

    static private String decodeString(final char c[]) {
        final int l = c.length;
        for (int i = 0; i < l; i++) {
            switch (i % 0x5) {
                case 0: c[i] ^= 0x72;
                break;
                case 1: c[i] ^= 0xe;
                break;
                case 2: c[i] ^= 0x6;
                break;
                case 3: c[i] ^= 0x5f;
                break;
                default: c[i] ^= 0x4;
                break;
            }
        }
        return new String(c).intern();
    }
    private static String lookupStrings[] = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars(""))
    };
}
