package org.galteza.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The body of a report: the block whose contents flow onto pages. It is
 * what paginates the report, creating a {@link Page} for each page it needs.
 * Each page is created from the attributes of the body (or, after a page
 * break, from those of the body overlaid with those of the break), so the
 * page size, margins, header, footer and background are set on the body
 * or on a page break; the blocks of the body are laid out at the
 * content width of their page and cut at its content height.
 */
final class Body extends AbstractBlock {

    /** The pages created for the body so far, in order */
    private final List pages = new ArrayList();

    /** The XMP metadata of the body element, given to the pages it starts */
    private String xmp;

    public Body(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Return the number of pages the body has been laid out onto.
     */
    public int getNumPages() {
        return pages.size();
    }

    public void setXMP(String xmp) {
        this.xmp = xmp;
    }

    /**
     * Lay the body's contents out at the page width and cut them into pages.
     * Afterwards the kids of the body are its pages, and the blocks are kids
     * of the pages.
     */
    void predraw() throws SAXException {
        if (debug) {
            log("predraw: paginating " + kids.size() + " blocks");
        }
        pages.clear();
        new Paginator().run();
        kids = new ArrayList(pages);
        if (debug) {
            log("predraw: " + pages.size() + " pages");
        }
    }

    /**
     * Draw the pages. The body has no box of its own: each page draws
     * its background and borders itself.
     */
    void draw() throws SAXException {
        int l = kids.size();
        for (int i=0; i<l; i++) {
            ((Node)kids.get(i)).draw();
        }
    }

    /**
     * The pagination rules, apart from the nodes they work on. The blocks to
     * paginate are numbered in their order; a block that is split is followed
     * by its remainder, so that the number of blocks grows as blocks split.
     */
    static abstract class Pager {

        /** The number of the last page created */
        int pageNumber;

        /** The number of blocks */
        abstract int size();

        /** True if the block is a page break, which ends the page and sets the attributes of the following pages */
        abstract boolean isPageBreak(int i);

        /** True if the block is absolutely positioned and so takes no room in the flow */
        abstract boolean isAbsolute(int i) throws SAXException;

        /** Lay the block out at the given width and return its height */
        abstract float layout(int i, float width) throws SAXException;

        /** Return {@link Node#AUTO}, JOIN, SPLIT, LEFT or RIGHT for the boundary after the block */
        abstract int breakAfter(int i) throws SAXException;

        /**
         * Split the block so that its first part fits in the height; return
         * false if it can't be split. After a split the first part is block i,
         * with its new height, and the remainder is block i+1.
         */
        abstract boolean split(int i, float height) throws SAXException;

        /** Return the current height of the block */
        abstract float height(int i);

        /**
         * Start a page with the given number.
         * @param pageBreak the page break whose attributes the page takes, or -1 for none
         */
        abstract void newPage(int pageBreak, int number) throws SAXException;

        /** The width of the content box of the current page */
        abstract float pageWidth() throws SAXException;

        /** The height of the content box of the current page */
        abstract float pageHeight() throws SAXException;

        /** Put the blocks (a list of Integer) onto the current page, which is then complete */
        abstract void endPage(List blocks) throws SAXException;

        private int pageBreak = -1;
        private int parity;             // 0, or the page number parity the next page must have plus one
        private List onPage;            // the blocks of the open page, as Integers
        private int moved;              // how many of them were moved there from the page before
        private float used;

        /**
         * Paginate all blocks.
         */
        void run() throws SAXException {
            pageNumber = 0;
            onPage = null;
            for (int i=0; i<size(); i++) {
                if (isPageBreak(i)) {
                    closePage();
                    pageBreak = i;
                    continue;
                }
                if (onPage == null) {
                    openPage();
                }
                float h = layout(i, pageWidth());
                if (isAbsolute(i)) {
                    onPage.add(new Integer(i));
                    continue;
                }
                while (used + h > pageHeight()) {
                    float room = pageHeight() - used;
                    if (room > 0 && split(i, room)) {
                        // The first part stays on this page, the rest goes on the next
                        onPage.add(new Integer(i));
                        closePage();
                        openPage();
                        i++;
                        h = height(i);  // the rest was laid out by the split
                        continue;
                    }
                    if (used == 0) {
                        break;  // Taller than an empty page and can't be split: it runs off the page
                    }
                    // Move to the next page, with the blocks before it that must stay with it
                    int keep = onPage.size();
                    if (moved < keep) {
                        for (int j=keep-1; j>0; j--) {
                            int b = ((Integer)onPage.get(j)).intValue();
                            if (isAbsolute(b)) {
                                continue;
                            }
                            if (breakAfter(b) != Node.JOIN) {
                                break;
                            }
                            keep = j;
                        }
                    }
                    List carry = new ArrayList(onPage.subList(keep, onPage.size()));
                    onPage = new ArrayList(onPage.subList(0, keep));
                    closePage();
                    openPage();
                    onPage.addAll(carry);
                    moved = carry.size();
                    for (int j=0; j<carry.size(); j++) {
                        int b = ((Integer)carry.get(j)).intValue();
                        if (!isAbsolute(b)) {
                            used += height(b);
                        }
                    }
                }
                onPage.add(new Integer(i));
                used += h;
                int b = breakAfter(i);
                if (b == Node.SPLIT || b == Node.LEFT || b == Node.RIGHT) {
                    closePage();
                    parity = b == Node.LEFT ? 1 : (b == Node.RIGHT ? 2 : 0);
                }
            }
            if (onPage != null) {
                closePage();
            } else if (pageNumber == 0) {
                openPage();     // A report has at least one page
                closePage();
            }
        }

        private void openPage() throws SAXException {
            // A page that has to be a left (even) or right (odd) page may need a blank page first
            if (parity != 0 && (pageNumber + 1) % 2 != parity - 1) {
                newPage(pageBreak, ++pageNumber);
                endPage(new ArrayList());
            }
            parity = 0;
            newPage(pageBreak, ++pageNumber);
            onPage = new ArrayList();
            moved = 0;
            used = 0;
        }

        private void closePage() throws SAXException {
            if (onPage != null) {
                endPage(onPage);
                onPage = null;
            }
        }
    }

    /**
     * The pager that works on the kids of this body, creating the Pages.
     */
    private final class Paginator extends Pager {

        private final List blocks = kids;
        private Page page;

        int size() {
            return blocks.size();
        }

        private Node node(int i) {
            return (Node)blocks.get(i);
        }

        boolean isPageBreak(int i) {
            return node(i) instanceof PageBreak;
        }

        boolean isAbsolute(int i) throws SAXException {
            return !(node(i) instanceof AbstractBlock) || node(i).isAbsolute();
        }

        float layout(int i, float width) throws SAXException {
            Node n = node(i);
            n.setPage(page.page);
            if (!(n instanceof AbstractBlock)) {
                return 0;
            }
            AbstractBlock block = (AbstractBlock)n;
            block.setWidth(width);
            return block.setHeight();
        }

        int breakAfter(int i) throws SAXException {
            return node(i).canSplitAfter();
        }

        boolean split(int i, float height) throws SAXException {
            AbstractBlock block = (AbstractBlock)node(i);
            if (block.avoidsBreakInside()) {
                return false;
            }
            Node next = block.getNextSibling();
            int size = blocks.size();
            AbstractBlock first = block.split(height);
            return first != block || blocks.size() != size || first.getNextSibling() != next;
        }

        float height(int i) {
            Node n = node(i);
            return n instanceof AbstractBlock ? ((AbstractBlock)n).h : 0;
        }

        void newPage(int pageBreak, int number) throws SAXException {
            Map atts = new HashMap(getOrigAttributes());
            if (pageBreak >= 0) {
                PageBreak pbr = (PageBreak)node(pageBreak);
                atts.putAll(pbr.getOrigAttributes());
            }
            atts.put(Page.PAGENUMBER_KEY, new Integer(number));
            page = new Page(atts, null);
            page.setParent(Body.this);
            String pagexmp = pageBreak >= 0 ? ((PageBreak)node(pageBreak)).xmp : xmp;
            if (pagexmp != null) {
                page.setXMP(pagexmp);
            }
            if (debug) {
                log("page " + number + ": " + page.thisrect());
            }
            pages.add(page);
        }

        float pageWidth() {
            return page.w - page.edgew();
        }

        float pageHeight() {
            return page.getHeight();
        }

        void endPage(List list) throws SAXException {
            AbstractBlock lastOnPage = null;
            for (int j=0; j<list.size(); j++) {
                Node n = node(((Integer)list.get(j)).intValue());
                page.addKidToPage(n);
                n.setPage(page.page);
                if (n instanceof AbstractBlock && !n.isAbsolute()) {
                    lastOnPage = (AbstractBlock)n;
                }
            }
            if (lastOnPage != null) {
                lastOnPage.becomeLastSibling();
            }
            page.finish();
        }
    }
}
