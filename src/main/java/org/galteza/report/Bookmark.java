package org.galteza.report;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFBookmark;
import org.xml.sax.SAXException;

/**
 * An entry in the document's outline. Its title is the <code>name</code>
 * attribute and its action is parsed from <code>href</code> (or
 * <code>onclick</code>) as for a link. Bookmarks nested inside a bookmark
 * become its children. Bookmarks inherit no attributes from their parents.
 */

final class Bookmark extends Node {

    private PDFBookmark bookmark;

    public Bookmark(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Add the bookmark to the outline. This is done after the body is drawn,
     * so that the actions can refer to anything the body defines.
     */
    void postdraw() throws SAXException {
        String href = getStringAttribute(Atts.HREF);
        if (href == null) {
            href = getStringAttribute(Atts.ONCLICK);
        }
        PDFAction action = Action.parse(href, document);
        String name = getStringAttribute(Atts.NAME);
        if (name == null) {
            name = "";
        }
        if (debug) {
            log("bookmark " + name + " action " + action);
        }
        bookmark = new PDFBookmark(name, action);
        Color color = getColorAttribute(Atts.COLOR);
        if (color != null) {
            bookmark.setColor(color);
        }

        List list = (parent instanceof Bookmark && ((Bookmark)parent).bookmark != null)
            ? ((Bookmark)parent).bookmark.getBookmarks()
            : document.getPDF().getBookmarks();
        list.add(bookmark);
        super.postdraw();
    }
}
