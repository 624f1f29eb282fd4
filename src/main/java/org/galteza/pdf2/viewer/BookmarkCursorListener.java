/*
 * Switches the bookmark panel's cursor to a hand while the mouse is over a row of the panel's
 * current tree, and back to the default arrow when getRowForLocation reports -1 for no row.
 */
package org.galteza.pdf2.viewer;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class BookmarkCursorListener extends MouseMotionAdapter {
    private final BookmarkPanel bookmarkPanel;
    
    BookmarkCursorListener(BookmarkPanel bookmarkPanel) {
        this.bookmarkPanel = bookmarkPanel;
    }
    public void mouseMoved(MouseEvent e) {
        if( bookmarkPanel.tree.getRowForLocation( e.getX(), e.getY()) == -1) {
            bookmarkPanel.setCursor( new Cursor(Cursor.DEFAULT_CURSOR) );
        } else {
            bookmarkPanel.setCursor( new Cursor(Cursor.HAND_CURSOR) );
        }
    }
}
