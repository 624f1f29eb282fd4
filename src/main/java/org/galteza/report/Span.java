/*
 * Models an inline run inside a Paragraph. It merges adjacent text children as they arrive and
 * measures its optimal and minimum widths from its children. During layout it splits across line
 * boxes: sizeAndSplitInlines unions each child's boxes into layoutbox, and once one no longer
 * fits, it moves the remaining children into cloned spans placed after it. The width measures and
 * getStyle need a Paragraph ancestor.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

final class Span extends AbstractBlock {

    static {
      initStrings();
    }

	/**
	 * Cached widest line. Zero means not yet computed, so a span that measures zero is recomputed
	 * on every call; minimumContentWidth works the same way.
	 */
	private float optimalContentWidth;
	private float minimumContentWidth;
	private org.galteza.pdf2.PDFStyle style;
	
	public Span(Map attributes) throws SAXException {
		super(attributes);
		setAttribute(Atts.DISPLAY, strings[15]);
	}
	
    public void addKid(Node n) throws SAXException {
        if (!(n instanceof VisibleInlineNode)) {
            document.error("" + getTag() + strings[14] + n.getTag() + strings[12]);
            return;
        }
		boolean add = true;
		// When the font-variant attribute equals this table value, splitByCase on a text child
		// decides whether it is added at all.
		if (n instanceof CData && getAttribute(Atts.FONT_VARIANT)==strings[13]) {
			add = ((CData)n).splitByCase();
		}
		if (add) {
    		if (n instanceof CData && kids.size()>0 && !(n instanceof Break)) {
	    		Node last = (Node)kids.get(kids.size()-1);
		    	// Consecutive text children merge into one CData unless either one is a Break or
		    	// reports isVoodoo; those stay separate kids.
		    	if (last instanceof CData && !(last instanceof Break) && !((CData)n).isVoodoo() && !((CData)last).isVoodoo()) {
					((CData)last).append((CData)n);
				} else {
		    		super.addKid(n);
				}
		    } else {
		    	super.addKid(n);
		    }
		}
    }
	
	public float setWidth(float contentWidth) throws SAXException {
		float width = contentWidth;
		setEdges(width);
		for (int i=0, l=kids.size();i<l;i++) {
		    Object o = kids.get(i);
			if (o instanceof Span) {
				((Span)o).setWidth(width);
			}
		}
		// Widths are passed only to nested Span children; the span itself reports zero width here,
		// and zero height in setHeight.
		return 0;
	}
	
	public float setHeight() {
		return 0;
	}
	
	public float getOCW(float countTo) throws SAXException {
		getStyle(); // Trigger setting of various things
		// Sums the children's optimal widths between Break nodes and keeps the largest line. For
		// example, kids 10, 5, Break, 20 give lines of 15 and 20, so the result is 20.
		if (optimalContentWidth == 0) {
			float width = 0;
			for (int i=0, l=kids.size();i<l;i++) {
				VisibleInlineNode d = (VisibleInlineNode)kids.get(i);
				if (d instanceof Break) {
					if (width > optimalContentWidth) {
						optimalContentWidth = width;
					}
					width = 0;
				} else {
					width+= d.getOCW(0);
				}
			}
			if (width > optimalContentWidth) {
				optimalContentWidth = width;
			}
		}
		return optimalContentWidth;	
	}

	public float getMCW(float countTo) throws SAXException {
		getStyle(); // Trigger setting of various things
		if (minimumContentWidth == 0) {
			// For this whitespace value the minimum is the optimal width. Otherwise it is the
			// largest child minimum, so children of 4, 9 and 6 give 9.
			if (getStringAttribute(Atts.WHITESPACE) == strings[16]) {
				minimumContentWidth = getOCW(0);
			} else {
				for (int i=0, l=kids.size();i<l;i++) {
					VisibleInlineNode d = (VisibleInlineNode)kids.get(i);
					float x = d.getMCW(0);
					if (x > minimumContentWidth) {
						minimumContentWidth = x;
					}
				}
			}
		}
		return minimumContentWidth;	
	}
	
	/**
	 * Lazily computes the text style from the width of the enclosing paragraph.
	 */
	public org.galteza.pdf2.PDFStyle getStyle() throws SAXException {
		if (style == null) {
			Node n = getParent();
			// Climbs to the nearest Paragraph, whose w is the width the style is computed from;
			// the style is then kept for later calls.
			while (!(n instanceof Paragraph)) {
				n = n.getParent();
			}
			float width = ((Paragraph)n).w;
			style = super.getTextStyle(width);
		}
		return style;
	}

	public LayoutBoxWrapper[] sizeAndSplitInlines() {
		if (debug) {
	        log(strings[7]+kids.size());
		}
		// Return array with 1 element if we fit on the line,
		// or an empty array if we don't
		for (int i=0;i<kids.size();i++) {
			VisibleInlineNode n = (VisibleInlineNode)kids.get(i);
			LayoutBoxWrapper[] boxes = n.sizeAndSplitInlines();
			if (debug) {
		        log(strings[6]+i+""+kids.size()+strings[2]+n+strings[0]+layoutbox);
				for (int j=0;boxes!=null && j<boxes.length;j++) {
	        		log(strings[1] + boxes[j]);
				}
			}
			int splitAt = -1;
			// Unions the child's boxes into layoutbox in order. The first box for which union
			// returns null marks where the line is full, and the boxes before it stay merged.
			for (int j=0;splitAt<0 && j<boxes.length;j++) {
				LayoutBoxWrapper r = LayoutBoxWrapper.union(layoutbox, boxes[j]);
				if (debug) {
			        log(strings[5]+j+""+boxes.length+strings[11]+boxes[j]+strings[3]+r);
				}
				if (r == null) {
					splitAt = j;
				} else {
					layoutbox = r;
				}
			}
			if (splitAt < 0) {
				continue;
			}
			if (debug) {
		        log(strings[8]+splitAt+strings[10]+layoutbox);
			}
			// If we need to split, split
			Span pos = this;
			Span copy = null;
			List rest = kids;
			// The kid list is detached before cloning, so clones are made while this span holds an
			// empty list. The original kids are handed out below as subList views of rest.
			kids = new ArrayList(0);
			if (n instanceof Span) {
				// 'n' is a Span, no choice. So don't split it yet, just
				// replace it with an empty Span and copy everything else
				// to the next one. Technically it won't be an empty Span,
				// but for all intents and purposes it is
				copy = (Span)clone();
				copy.layoutbox = null;
				pos.addNodeAfter(copy);
			} else {
				// Chains one clone after this span for each box from splitAt onward, each clone
				// carrying that box; copy ends up as the last clone.
				for (int j=splitAt;j<boxes.length;j++) {
					copy = (Span)clone();
					copy.layoutbox = boxes[j];
					pos.addNodeAfter(copy);
					pos = copy;
				}
				if (boxes.length>1) splitAt=1;
			}
			// For example, with i=2 and splitAt=1, this span keeps kids 0 to 2 and the last clone
			// gets kid 3 onward.
			copy.kids = rest.subList(i+splitAt,rest.size());
			kids = rest.subList(0,i+splitAt);
			break;
		}
		LayoutBoxWrapper[] boxes;
		// A span that fit nothing returns an empty array and resets layoutbox to an empty box;
		// otherwise it returns its single merged box.
		if (layoutbox == null) {
			boxes = new LayoutBoxWrapper[0];
			layoutbox = new LayoutBoxWrapper();
		} else {
			boxes = new LayoutBoxWrapper[] { layoutbox };
		}
		if (debug) {
	        log(strings[4]+boxes.length+strings[9]+(boxes.length==0?null:boxes[0]));
		}
		return boxes;	
	}

	public boolean addToParagraph(Paragraph paragraph) throws SAXException {
		this.paragraph = paragraph;
        // The span reports that it needs inline boxes if it has a background or a left or right
        // border, or if any child reports that it does.
        boolean isInline = hasAttribute(Atts.BACKGROUND_COLOR) || hasAttribute(Atts.BORDER_LEFT_WIDTH) || hasAttribute(Atts.BORDER_RIGHT_WIDTH) || hasAttribute(Atts.BACKGROUND_IMAGE);
		int count = kids.size();
		// Left padding, border and margin go in as one inline box before the children, and the
		// right ones go in after them.
		if (pl+bl+ml>0) {
			paragraph.getLayoutBox().addBoxInline(pl+bl+ml,0,0);
		}
		for (int i = 0; i < count; i++) {
		    Node kid = (Node)kids.get(i);
 	        if (kid instanceof CData) {
                isInline |= ((CData)kid).addToParagraph(paragraph);
            } else {
                isInline |= ((VisibleInlineNode)kid).addToParagraph(paragraph);
            }
		}
		if (pr+br+mr>0) {
			paragraph.getLayoutBox().addBoxInline(pr+br+mr,0,0);
		}
		return isInline;
	}

    private static String[] strings;
    private static void initStrings() {
      strings = (new String[] {
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars("")),
      decode(chars(""))
      });
    }
    private static char[] chars(String s) {
      char[] a = s.toCharArray();
      if (a.length == 1) {
        a[0] ^= 0x18;
      }
      return a;
    }
    private static String decode(char[] a) {
      int l = a.length;
      for (int i=0;l>i;i++) {
        int key;
        switch (i % 5) {
          case 0: key = 97; break;
          case 1: key = 107; break;
          case 2: key = 78; break;
          case 3: key = 99; break;
          default: key = 24; break;
        }
        a[i] = (char)(a[i] ^ key);
      }
      return new String(a).intern();
    }

}
