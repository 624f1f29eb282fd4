package org.galteza.pdf2;

/**
 * A form field providing a set of radio buttons, where only one of the set can be 
 * active at any one point in time.
 */
public final class FormRadioButton extends RadioChoiceField {
	private static final String[] strings = new String[] {
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode(""))
	};
	static private final char[] decode(final String s) {
		final char[] c = s.toCharArray();
		if (c.length == 1) {
			c[0] ^= 39;
		}
		return c;
	}
	static private final String decodeChars(final char[] s) {
		final int len = s.length;
		final char[] b = s;
		for (int i=0; len > i; i++ ) {
			int key;
			switch (i % 5) {
				case 0 : 
					key = 94;
					break;
				case 1 : 
					key = 65;
					break;
				case 2 : 
					key = 124;
					break;
				case 3 : 
					key = 93;
					break;
				default : 
					key = 39;
					break;
			}
			b[i] ^= key;
		}
		return new String(b).intern();
	}

	/**
	 * Construct an empty <code>FormRadioButton</code>.
	 */
	public FormRadioButton() {
		put(strings[1], new PDFName(strings[0]));
		put(strings[2], new PDFNumber(0xc000));	
	}

}
