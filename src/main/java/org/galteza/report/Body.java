package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The body of a report: the block whose contents flow onto pages. It is
 * what paginates the report, creating a {@link Page} for each page it needs.
 */
final class Body extends AbstractBlock {

    /** The pages created for the body so far, in order */
    private final List pages = new ArrayList();

    public Body(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Return the number of pages the body has been laid out onto.
     */
    public int getNumPages() {
        return pages.size();
    }

    /**
     * Lay the body's contents out at the page width and cut them into pages.
     */
    void predraw() throws SAXException {
        throw new UnsupportedOperationException("Body pagination: laying out the body's blocks and cutting them into Pages (issue 16)");
    }
}
