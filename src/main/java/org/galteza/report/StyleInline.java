package org.galteza.report;

import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.xml.sax.SAXException;

class StyleInline extends Node {
	private StringBuffer buffer = new StringBuffer();

	public StyleInline(Map attributes) throws SAXException {
	    super(attributes);
	}

	/**
	 * Append a block of characters to the content of the style node
	 */
	public void addChars(char[] ch, int start, int len) {
	  buffer.append(ch, start, len);
	}
	
	public Reader getReader() {
		return new StringReader(buffer.toString());
	}
	
	public String getContents() {
		return buffer.toString();
	}
}
