package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class PageBreak extends AbstractBlock {

	String xmp;

	/**
	 * Create the page break, with no size, margins, padding or borders.
	 */
	public PageBreak(Map atts) throws SAXException {
		super(atts);
		w = h = br = bl = bb = bt = pr = pl = pb = pt = mr = ml = mb = mt = 0;
	}
	
	/**
	 * This should never be called
	 */
	public void addKid(Node kid) throws SAXException {
		document.warning(""+getTag()+message+kid);
	}
	
	public void draw() {}

	public float setWidth(float w) { return 0; }

	public float setHeight() { return 0; }

	public void setXMP(String xmp) {
		this.xmp = xmp;	
	}
	
	
	private static String message = unscramble(scrambleChars("")); 

	private static char[] scrambleChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x2b;
		return chars;
	}

	// XOR each character with a repeating five-value key
	private static String unscramble(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 17; break;
				case 1: key = 118; break;
				case 2: key = 89; break;
				case 3: key = 116; break;
				default: key = 43; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
