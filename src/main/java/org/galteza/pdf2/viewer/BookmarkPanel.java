/*
 * Shows a document's bookmarks as a single-selection Swing tree inside a scroll pane, and turns a
 * selected entry into a jump in the viewport. setDocument builds a fresh tree and root. A one-shot
 * one-second timer then fills the tree from the document's bookmark list, recursing through nested
 * bookmarks, or hides the scroll pane when the list is empty. The timer acts only if the root it
 * captured is still the panel's current root, so a later setDocument call makes an earlier pending
 * timer do nothing. Selecting a node reads its action and, for either of two action types, works
 * out a page position and scale for the viewport.
 */
package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFBookmark;
import org.galteza.pdf2.PDFPage;

class BookmarkPanel extends JPanel implements TreeSelectionListener {
    /**
     * Package-visible so BookmarkCursorListener can hit-test rows. It is replaced on every
     * setDocument call and set to null when the document has no bookmarks.
     */
    JTree tree;
    /**
     * Root of the current tree. The timer compares the root it captured with this field to tell
     * whether its setDocument call is still the latest.
     */
    private DefaultMutableTreeNode rootNode;
    private JScrollPane scrollPane;
    /**
     * Receives page jumps from valueChanged and supplies its width and height for the
     * fit-to-rectangle scale.
     */
    private PDFViewport viewport;
    
    /**
     * Encoded strings, decoded when the class is loaded.
     */
    private static String[] strings = new String[] { 
        xorDecode(xorKeyChars("")), 
        xorDecode(xorKeyChars("")), 
        xorDecode(xorKeyChars("")), 
        xorDecode(xorKeyChars("")), 
        xorDecode(xorKeyChars("")), 
        xorDecode(xorKeyChars(""))
    };

    /**
     * Only the scroll pane is added here; it gets the tree as its view once setDocument's timer
     * finds bookmarks.
     */
    BookmarkPanel(PDFViewport viewport) {
        this.viewport = viewport;
        setLayout(new BorderLayout());
        scrollPane = new JScrollPane();
        add(scrollPane, strings[5]);
    }

    /**
     * Set the document whose bookmarks are shown. The bookmark tree is
     * built a second later; if there are no bookmarks the panel is hidden.
     */
    public void setDocument(PDF pdf) {
        rootNode = new DefaultMutableTreeNode(strings[4]);
        tree = new JTree(rootNode);
        tree.setFont(new Font(strings[3], Font.PLAIN, 12));
        // The custom renderer is installed only when the icon loads; otherwise the tree keeps its
        // default renderer and icons.
        ImageIcon icon = PDFViewer.createImageIcon(strings[2]);
        if(icon != null) {
            DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
            renderer.setLeafIcon(icon);
            renderer.setOpenIcon(icon);
            renderer.setClosedIcon(icon);
            tree.setCellRenderer(renderer);
        }
        tree.setEditable(false);
        // Single selection keeps getLastSelectedPathComponent in valueChanged pointing at the one
        // entry the user picked.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);
        BookmarkCursorListener bookmakListener = new BookmarkCursorListener(this);
        tree.addMouseMotionListener(bookmakListener);
        final PDF document = pdf;
        final DefaultMutableTreeNode root = rootNode;
        // A javax.swing.Timer fires on the event dispatch thread, so the tree and scroll pane
        // changes inside it run on the Swing thread. setRepeats(false) below makes it fire just
        // once.
        final Timer timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // A null document leaves the tree empty and unattached. A root mismatch means
                // setDocument ran again before this timer fired, so the stale result is dropped.
                if(document != null && root == rootNode) {
                    List bookmarks = document.getBookmarks();
                    if(bookmarks.size() != 0) {
                        scrollPane.setVisible(true);
                        addBookmarks(bookmarks, rootNode);
                        scrollPane.setViewportView(tree);
                        // Row 0 is the root node, so expanding it shows the top-level bookmarks.
                        tree.expandRow(0);
                    } else {
                        // An empty list hides the pane and drops both tree and root, so no earlier
                        // document's bookmarks stay on screen.
                        scrollPane.setVisible(false);
                        scrollPane.setViewportView(null);
                        rootNode = null;
                        tree = null;
                    }
                }
            }
        }
                               );
        timer.setRepeats(false);
        timer.start();

    }

    /**
     * Depth-first: each bookmark becomes a BookmarkNode appended to node in list order. A non-null
     * child list is added beneath that node by recursion before the next sibling is processed.
     */
    private void addBookmarks(List bookmarks, DefaultMutableTreeNode node) {
        Iterator it = bookmarks.iterator();
        while(it.hasNext()) {
            PDFBookmark bookmark = (PDFBookmark) it.next();
            BookmarkNode bookmarkNode = new BookmarkNode(this, bookmark);
            node.add(bookmarkNode);
            List children = bookmark.getBookmarks();
            if(children != null) {
                bookmarkNode.setAllowsChildren(true);
                addBookmarks(children, bookmarkNode);
            }
        }
    }

    /**
     * Only repaints the panel; the page number is not used to change the selection.
     */
    public void pageChanged(int pageNumber) {
        this.repaint();
    }
    
    /*
     * TreeSelectionListener interface
     */
    public void valueChanged(TreeSelectionEvent event) {
        // The root, and any node that is not a BookmarkNode, is ignored, as are bookmarks without
        // an action or a page.
        Object obj = tree.getLastSelectedPathComponent();
        if(!(obj instanceof BookmarkNode))
            return;
        PDFAction action = ((BookmarkNode)obj).getAction();
        if(action == null)
            return;
        // Default scale when the action gives no zoom. A zoom z becomes 72 * z; for example, 1.5
        // gives 108.
        double scale = 72.0;
        // The first branch reads rc as left, top and zoom; the second reads it as a rectangle x1,
        // y1, x2, y2.
        float[] rc = action.getGoToCoordinates();
        PDFPage page = action.getPage();
        if(page == null)
            return;
        double pageHeight = page.getHeight();
        if(action.getType().equals(strings[1])) {
            if(!Float.isNaN(rc[2])&&rc[2]!=0)
                scale = 72.0F * rc[2];
            float x = rc[0];
            float y = rc[1];
            // A missing left edge becomes 0 and a missing top becomes the page height, that is,
            // the top of the page.
            if(Float.isNaN(x))
                x = 0f;
            if(Float.isNaN(y))
                y = (float)pageHeight;
            // PDF y runs up from the bottom, so pageHeight - y is the distance from the page top;
            // for example, height 792 and y 700 give 92. The viewport receives the page number
            // minus one.
            viewport.setPageNumber(page.getPageNumber() - 1, x, pageHeight - y, scale);
        }
        else if (action.getType().equals(strings[0])) {
            double x1 = rc[0];
            double y1 = rc[1];
            double x2 = rc[2];
            double y2 = rc[3];
            
            // Rectangle size in inches at 72 points each; for example, a 144 by 72 point rectangle
            // gives 2 by 1.
            double width = (x2- x1)/72.0;
            double height = (y2- y1)/72.0;
            double viewWidth = viewport.getWidth();
            double viewHeight = viewport.getHeight();
            //Work out the scale factor required
            float hDelta = (float)( viewHeight / height);
            float wDelta = (float)( viewWidth / width);
            // The smaller ratio makes the whole rectangle fit. For example, a 600 by 400 viewport
            // with a 2 by 1 inch rectangle gives wDelta 300 and hDelta 400, so factor is 300.
            float factor = (hDelta<wDelta?hDelta:wDelta);
            
            // The rectangle's top edge y2 is flipped to a distance from the page top, as in the
            // first branch.
            viewport.setPageNumber(page.getPageNumber() - 1, x1, pageHeight - y2, factor);
        }
    }

    /*
     * Converts an encoded string to characters, masking the single
     * character of a short string.
     */
    private static char[] xorKeyChars(String keyAsString) {
        char[] keyAsChars = keyAsString.toCharArray();
        if(keyAsChars.length == 1) {
            keyAsChars[0] = (char)(keyAsChars[0] ^ 118);
        }
        return keyAsChars;
    }

    /*
     * Decodes the characters against a repeating five-character mask.
     */
    private static String xorDecode(char[] chars) {
        char[] xor = new char[] { 38, 110, 79, 77, 118 };
        for(int i=0, len=chars.length; i<len; i++) {
            chars[i] = (char)(chars[i]^xor[i%xor.length]);
        }
        return new String(chars).intern();
    }
    

    /**
     * Tree node wrapping a bookmark. JTree displays toString, so each row shows the bookmark's
     * name.
     */
    static class BookmarkNode extends DefaultMutableTreeNode {
        
        private final BookmarkPanel bookmarkPanel;
        PDFBookmark bookmark;

        BookmarkNode(BookmarkPanel bookmarkPanel, PDFBookmark bookmark) {
            super(bookmark);
            this.bookmarkPanel = bookmarkPanel;
            this.bookmark = bookmark;
        }
        public String toString() {
            return bookmark.getName();
        }
        public PDFAction getAction() { return bookmark.getAction(); }
    }
    
}
