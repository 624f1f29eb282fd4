package org.galteza.report;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The pagination rules of {@link Body}, run on blocks that are only heights,
 * since no report node can be built while the string tables are empty.
 * Pages are 100 high; a page is written as "number[@break]:blocks".
 */
public class BodyPaginationTest {

    private static final class Block {
        String name;
        float h, line;          // line: the height of a line, for a block that can split between lines
        int after = Node.AUTO;
        boolean pbr, abs;
        Block(String name, float h) {
            this.name = name;
            this.h = h;
        }
    }

    private static final class TestPager extends Body.Pager {
        final List blocks = new ArrayList();
        final List pages = new ArrayList();
        private String page;

        TestPager add(String name, float h) {
            blocks.add(new Block(name, h));
            return this;
        }
        TestPager lines(String name, float h, float line) {
            add(name, h);
            last().line = line;
            return this;
        }
        TestPager after(int after) {
            last().after = after;
            return this;
        }
        TestPager abs(String name) {
            add(name, 30);
            last().abs = true;
            return this;
        }
        TestPager pbr(String name) {
            add(name, 0);
            last().pbr = true;
            return this;
        }
        private Block last() {
            return (Block)blocks.get(blocks.size() - 1);
        }
        private Block block(int i) {
            return (Block)blocks.get(i);
        }
        String result() throws Exception {
            run();
            return pages.toString();
        }

        int size() { return blocks.size(); }
        boolean isPageBreak(int i) { return block(i).pbr; }
        boolean isAbsolute(int i) { return block(i).abs; }
        float layout(int i, float width) {
            assertEquals(500f, width, 0f);
            return block(i).h;
        }
        int breakAfter(int i) { return block(i).after; }
        boolean split(int i, float height) {
            Block b = block(i);
            int n = b.line == 0 ? 0 : (int)(height / b.line);
            if (n < 1 || n * b.line >= b.h) {
                return false;
            }
            Block rest = new Block(b.name + "'", b.h - n * b.line);
            rest.line = b.line;
            rest.after = b.after;
            b.h = n * b.line;
            blocks.add(i + 1, rest);
            return true;
        }
        float height(int i) { return block(i).h; }
        void newPage(int pageBreak, int number) {
            page = number + (pageBreak >= 0 ? "@" + block(pageBreak).name : "") + ":";
        }
        float pageWidth() { return 500; }
        float pageHeight() { return 100; }
        void endPage(List list) {
            StringBuffer sb = new StringBuffer(page);
            for (int i=0; i<list.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(block(((Integer)list.get(i)).intValue()).name);
            }
            pages.add(sb.toString());
        }
    }

    @Test
    public void testBlocksFillPagesInOrder() throws Exception {
        assertEquals("[1:a,b, 2:c,d, 3:e]", new TestPager().add("a", 40).add("b", 60).add("c", 50).add("d", 10).add("e", 95).result());
        assertEquals("[1:]", new TestPager().result());   // an empty body still makes a page
        assertEquals("[1:a, 2:b]", new TestPager().add("a", 60).add("b", 41).result());
    }

    @Test
    public void testBlockSplitsAcrossPages() throws Exception {
        // 55 high and splitting between 10-high lines: 40 fits in the 40 left, the rest goes on
        assertEquals("[1:a,b, 2:b',c]", new TestPager().add("a", 60).lines("b", 55, 10).add("c", 20).result());
        // A block taller than several pages is cut again and again
        assertEquals("[1:a, 2:a', 3:a'']", new TestPager().lines("a", 250, 10).result());
        // One that can't split moves whole to the next page, and one taller than a page runs off it
        assertEquals("[1:a, 2:b, 3:c]", new TestPager().add("a", 60).add("b", 150).add("c", 10).result());
        // Where no line fits in the room left, the block moves on
        assertEquals("[1:a, 2:b]", new TestPager().add("a", 95).lines("b", 30, 10).result());
    }

    @Test
    public void testPageBreaks() throws Exception {
        // page-break-after/before: always
        assertEquals("[1:a, 2:b]", new TestPager().add("a", 10).after(Node.SPLIT).add("b", 10).result());
        // left and right pages: a blank page is put in where the next page has the wrong side
        assertEquals("[1:a, 2:, 3:b]", new TestPager().add("a", 10).after(Node.RIGHT).add("b", 10).result());
        assertEquals("[1:a, 2:b]", new TestPager().add("a", 10).after(Node.LEFT).add("b", 10).result());
        assertEquals("[1:a, 2:b, 3:, 4:c]", new TestPager().add("a", 10).after(Node.SPLIT).add("b", 10).after(Node.LEFT).add("c", 10).result());
        // A pbr ends the page and the pages after it take its attributes; two in a row make no blank page
        assertEquals("[1:a, 2@x:b,c]", new TestPager().add("a", 10).pbr("x").add("b", 10).add("c", 10).result());
        assertEquals("[1:a, 2@y:b]", new TestPager().add("a", 10).pbr("x").pbr("y").add("b", 10).result());
        assertEquals("[1@x:a]", new TestPager().pbr("x").add("a", 10).result());
        assertEquals("[1:a, 2@x:b]", new TestPager().add("a", 10).after(Node.SPLIT).pbr("x").add("b", 10).result());
    }

    @Test
    public void testKeepWithNext() throws Exception {
        // page-break-after: avoid takes the block to the next page with the one that doesn't fit
        assertEquals("[1:a, 2:b,c]", new TestPager().add("a", 30).add("b", 30).after(Node.JOIN).add("c", 50).result());
        assertEquals("[1:a, 2:b,c,d]", new TestPager().add("a", 30).add("b", 20).after(Node.JOIN).add("c", 20).after(Node.JOIN).add("d", 50).result());
        // The first block of a page always stays
        assertEquals("[1:a, 2:b]", new TestPager().add("a", 60).after(Node.JOIN).add("b", 50).result());
        // Blocks moved once are not moved again: the block that still doesn't fit goes on alone
        assertEquals("[1:a, 2:b, 3:c]", new TestPager().add("a", 30).add("b", 60).after(Node.JOIN).add("c", 50).result());
        // Absolutely positioned blocks take no room and stay with their neighbours
        assertEquals("[1:a,p,b, 2:c]", new TestPager().add("a", 50).abs("p").add("b", 50).add("c", 10).result());
        assertEquals("[1:a, 2:b,p,c]", new TestPager().add("a", 40).add("b", 30).after(Node.JOIN).abs("p").add("c", 40).result());
    }
}
