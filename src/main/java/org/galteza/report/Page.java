/*
 * Builds one page of a report and the PDF page that backs it. The constructor takes the page
 * number out of the attribute map and reads the width and height, which size the new PDF page. It
 * then resolves the optional header, footer and background references to Macro nodes, widening the
 * top and bottom padding for the header and footer. For each macro it finds, it adds a Div holding
 * deep clones of that macro's children. Every child added to the page is bound to the PDF page,
 * and postdraw sets the page's open and close actions before the inherited drawing finishes.
 */
package org.galteza.report;

import java.util.HashMap;
import java.util.Map;

import org.galteza.pdf2.Event;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

final class Page extends AbstractBlock {

	/**
	 * Taken from the constructor's attribute map and fixed for the page's lifetime.
	 */
	public final int pagenumber;

	// Header/footer/background nodes and instances
	Node header = null; 
	Node footer = null;
	Node background = null;

	/**
	 * Does nothing for a page.
	 */
	final void finish() {}
	
	public Page(Map atts, PDFStyle style) throws SAXException {
		super(atts);
		setAttributes(atts);
		if (debug) log(strings[4]+getParent());
		// The cast requires the entry to be present and an Integer, otherwise the constructor
		// throws; the entry is then removed from the caller's own map.
		pagenumber = ((Integer)atts.get(strings[13])).intValue();
		atts.remove(strings[13]);
		this.w = getNumAttribute(Atts.WIDTH, 0.0F);
		this.h = getNumAttribute(Atts.HEIGHT, 0.0F);
		if (w == 0 || h == 0)
			document.error(strings[6]+pagenumber);

		page = document.getPDF().newPage(w+""+h);
		page.setUnits(1, 1);
		if (style!=null) page.setStyle(style);

		// Create header/footer groups, if there are any
		if (hasAttribute(Atts.HEADER) && !strings[17].equalsIgnoreCase(getStringAttribute(Atts.HEADER)) && getStringAttribute(Atts.HEADER).length()>0) {
			// Only a node that is a Macro is kept; anything else logs a warning and clears header,
			// so no header Div is built.
			header = document.getNodeByID(getStringAttribute(Atts.HEADER));
			if (header != null && header instanceof Macro) {
				// The top padding grows by the header height, so with padding 10 and header height
				// 30 the content starts 40 below the top edge.
				setAttribute(Atts.PADDING_TOP, getNumAttribute(Atts.PADDING_TOP, h) + getNumAttribute(Atts.HEADER_HEIGHT, h));
			} else { 
				document.warning(strings[14]+getStringAttribute(Atts.HEADER)+strings[12]);
				header = null;
			}
		}
		if (hasAttribute(Atts.FOOTER) && !strings[17].equalsIgnoreCase(getStringAttribute(Atts.FOOTER)) && getStringAttribute(Atts.FOOTER).length()>0) {
			footer = document.getNodeByID(getStringAttribute(Atts.FOOTER));
			if (footer != null && footer instanceof Macro) {
				// The footer reserves space the same way, at the bottom.
				setAttribute(Atts.PADDING_BOTTOM, getNumAttribute(Atts.PADDING_BOTTOM, h) + getNumAttribute(Atts.FOOTER_HEIGHT, h));
			} else { 
				document.warning(strings[8]+getStringAttribute(Atts.FOOTER)+strings[12]);
				footer = null;
			}
		}
		if (hasAttribute(Atts.BACKGROUND_MACRO) && !strings[17].equalsIgnoreCase(getStringAttribute(Atts.BACKGROUND_MACRO)) && getStringAttribute(Atts.BACKGROUND_MACRO).length()>0) {
			background = document.getNodeByID(getStringAttribute(Atts.BACKGROUND_MACRO));
			if (background == null || !(background instanceof Macro)) {
				document.warning(strings[7]+getStringAttribute(Atts.BACKGROUND_MACRO)+strings[12]);
				background = null;
			}
		}
		// No margins on page
		setEdges(0.0F);
		// Each clone gives this page its own copy of the macro's children, so changing it cannot
		// affect the macro or other pages.
		if (header != null) {
			Map att = new HashMap();
			att.put(strings[9], strings[1]);
			att.put(strings[11], document);
			att.put(strings[16], strings[10]);
			att.put("", "");
			att.put("", ""+(getNumAttribute(Atts.HEADER_HEIGHT, h)));
			att.put(strings[5], strings[15]);
			att.put(strings[2],""+getNumAttribute(Atts.HEADER_HEIGHT, h));
			Div div = new Div(att);
			div.setAttributes(att);
			for (int i = 0; i < header.kids.size(); i++)
				div.addKid(((Node)header.kids.get(i)).deepclone());
			addKid(div);
			// The width is set only after addKid, so the Div is already bound to the PDF page; it
			// fills the page width minus the horizontal edges.
			div.setWidth(w - edgew());
			div.setHeight();
		}
		if (footer != null) {
			Map att = new HashMap();
			att.put(strings[9], strings[1]);
			att.put(strings[11], document);
			att.put(strings[16], strings[10]);
			att.put("", "");
			att.put("", ""+(h-edgeh()));
			att.put(strings[5], strings[15]);
			att.put(strings[2],""+getNumAttribute(Atts.FOOTER_HEIGHT, h));
			Div div = new Div(att);
			div.setAttributes(att);
			for (int i = 0; i < footer.kids.size(); i++)
				div.addKid(((Node)footer.kids.get(i)).deepclone());
			addKid(div);
			div.setWidth(w - edgew());
			div.setHeight();
		}
		if (background != null) {
			Map att = new HashMap();
			att.put(strings[9], strings[1]);
			att.put(strings[11], document);
			att.put(strings[16], strings[10]);
			// The offset is padding plus margin minus border on the left, and the same on the top
			// in the next line; the size is the whole PDF page.
			att.put("", ""+(pl+ml-bl));
			att.put("", ""+(pt+mt-bt));
			att.put(strings[5], ""+page.getWidth());
			att.put(strings[2], ""+page.getHeight());
			Div div = new Div(att);
			div.setAttributes(att);
			for (int i = 0; i < background.kids.size(); i++)
				div.addKid(((Node)background.kids.get(i)).deepclone());
			addKid(div);
			div.setWidth(w);
			div.setHeight();
		}
		if (debug) log(strings[0]+thisrect()+strings[3]+getOrigAttributes());
	}

	/**
	 * This excludes the edges, so the reserved header and footer space is subtracted; a page 842
	 * high with 100 of vertical edges gives 742.
	 */
	public float getHeight() { return page.getHeight() - edgeh(); }

	public void addKid(Node n) throws SAXException {
		super.addKid(n);
		// Every child, including the header, footer and background Divs, draws onto this page's
		// PDF page.
		n.setPage(page);
	}

	public void postdraw() throws SAXException {
		// The actions are attached before the inherited postdraw runs.
		if (hasAttribute(Atts.ONOPEN))
			page.setAction(Event.OPEN, Action.parse(getStringAttribute(Atts.ONOPEN), document));
		if (hasAttribute(Atts.ONCLOSE))
			page.setAction(Event.CLOSE, Action.parse(getStringAttribute(Atts.ONCLOSE), document));
		super.postdraw();
	}
	
	/**
	 * Set the XMP metadata for the eventual PDF Document underlying this page
	 */
	public void setXMP(String xmp) {
    // A null or empty value is ignored and leaves any existing metadata in place.
    if (xmp != null && xmp.length() > 0)
      page.setMetaData(xmp);
	}

	/**
	 * Scrambled strings
	 */
	
	private static String[] strings = {
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
		unscramble(scrambleChars("")),
	};

	/** The key of the page number in the attribute map a Page is created with (used by Body) */
	static final String PAGENUMBER_KEY = strings[13];

	/**
	 * Flips bit 1 of the character when the input has exactly one character; any other length is
	 * returned unchanged.
	 */
	private static char[] scrambleChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 2;
		return chars;
	}

	// XOR each character with a repeating five-value key
	private static String unscramble(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 66; break;
				case 1: key = 53; break;
				case 2: key = 17; break;
				case 3: key = 122; break;
				default: key = 2; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// The result is interned, so equal entries share one String instance.
		return new String(chars).intern();
	}
}
