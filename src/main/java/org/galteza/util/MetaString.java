package org.galteza.util;

/**
 * Helpers for working with text: replacing substrings, and finding where a
 * line of text may be broken.
 */
public class MetaString {
	private MetaString() {
	}

	/**
	 * Return <code>src</code> with every occurrence of <code>find</code>
	 * replaced by <code>repl</code>, searching from the start and never
	 * inside a replacement. An empty <code>find</code> matches nothing, so
	 * <code>src</code> is returned unchanged.
	 */
	public static String replace(String src, String find, String repl) {
		if (src == null || find == null || find.length() == 0) {
			return src;
		}
		int i = src.indexOf(find);
		if (i < 0) {
			return src;
		}
		StringBuffer sb = new StringBuffer(src.length());
		int start = 0;
		while (i >= 0) {
			sb.append(src, start, i);
			sb.append(repl);
			start = i + find.length();
			i = src.indexOf(find, start);
		}
		sb.append(src, start, src.length());
		return sb.toString();
	}

	/**
	 * Return true if a line may be broken between the two characters,
	 * following the main rules of the Unicode line breaking algorithm
	 * (UAX #14) that can be decided from two characters alone. A character
	 * value of 0 stands for an object that is not text, such as an image,
	 * which allows a break on either side.
	 */
	public static boolean canBreakBetween(char c1, char c2) {
		int b1 = lineBreakClass(c1);
		int b2 = lineBreakClass(c2);
		// Always break after a hard line end, never before one
		if (b1 == BK) return true;
		if (b2 == BK) return false;
		// Never break before spaces, break after them
		if (b2 == SP) return false;
		if (b1 == SP) return true;
		// Objects: a break is allowed on either side
		if (b1 == CB || b2 == CB) return true;
		// Glue and word joiners
		if (b1 == GL || b2 == GL) return false;
		// Marks stay with their base
		if (b2 == CM) return false;
		// No break before closing punctuation, exclamation marks, separators
		// or a solidus, nor after opening punctuation
		if (b2 == CL || b2 == CP || b2 == EX || b2 == IS || b2 == SY) return false;
		if (b1 == OP) return false;
		// Quotation marks bind on both sides
		if (b1 == QU || b2 == QU) return false;
		// No break before hyphens, small kana and other non-starters
		if (b2 == BA || b2 == HY || b2 == NS) return false;
		// Em dashes: break on both sides, but not between two
		if (b1 == B2 && b2 == B2) return false;
		if (b1 == B2 || b2 == B2) return true;
		// Numbers: keep "-1", "1.5", "2/3" and "$5" together
		if (b2 == NU && (b1 == HY || b1 == IS || b1 == SY || b1 == PR || b1 == NU || b1 == AL)) return false;
		if (b1 == NU && (b2 == AL || b2 == PO)) return false;
		if (b1 == PR && (b2 == AL || b2 == OP)) return false;
		// Break after hyphens and other break-after characters
		if (b1 == HY || b1 == BA) return true;
		// Ideographs may be broken before and after
		if (b1 == ID || b2 == ID) return true;
		// A closing parenthesis stays with what follows it; other closing
		// punctuation, '!' and '?' allow a break after them, as a solidus does
		// before letters
		if (b1 == CP) return false;
		if (b1 == CL || b1 == EX) return b2 != PO;
		if (b1 == SY) return b2 == AL;
		// Letters, numbers and the like stay together
		return false;
	}

	// Line break classes (UAX #14), those told apart here
	private static final int AL = 0, BK = 1, SP = 2, CB = 3, GL = 4, CM = 5, CL = 6, EX = 7, IS = 8,
		SY = 9, OP = 10, QU = 11, BA = 12, HY = 13, NS = 14, B2 = 15, NU = 16, PR = 17, PO = 18, ID = 19, CP = 20;

	private static int lineBreakClass(char c) {
		switch (c) {
			case 0: case 0xFFFC:
				return CB;
			case '\n': case '\r': case 0x0B: case 0x0C: case 0x85: case 0x2028: case 0x2029:
				return BK;
			case ' ': case '\t':
				return SP;
			case 0xA0: case 0x202F: case 0x2007: case 0x2011: case 0x2060: case 0xFEFF: case 0x0F0C:
				return GL;
			case '-':
				return HY;
			case 0xAD: case 0x2010: case 0x2012: case 0x2013: case 0x058A: case 0x05BE: case 0x2000:
			case 0x2001: case 0x2002: case 0x2003: case 0x2004: case 0x2005: case 0x2006: case 0x2008:
			case 0x2009: case 0x200A: case 0x200B: case '|':
				return BA;
			case 0x2014:
				return B2;
			case ')': case ']':
				return CP;
			case '}': case 0x3001: case 0x3002: case 0xFF0C: case 0xFF0E:
			case 0x3009: case 0x300B: case 0x300D: case 0x300F: case 0x3011: case 0x3015:
			case 0xFF09: case 0xFF3D: case 0xFF5D:
				return CL;
			case '(': case '[': case '{': case 0xA1: case 0xBF: case 0x3008: case 0x300A: case 0x300C:
			case 0x300E: case 0x3010: case 0x3014: case 0xFF08: case 0xFF3B: case 0xFF5B:
				return OP;
			case '!': case '?': case 0xFF01: case 0xFF1F:
				return EX;
			case ',': case '.': case ':': case ';': case 0x37E: case 0x589: case 0x60C: case 0x60D:
				return IS;
			case '/':
				return SY;
			case '"': case '\'': case 0xAB: case 0xBB: case 0x2018: case 0x2019: case 0x201C:
			case 0x201D: case 0x2039: case 0x203A:
				return QU;
			case '$': case '+': case '\\': case 0xA3: case 0xA5: case 0x20AC: case 0xB1:
				return PR;
			case '%': case 0xA2: case 0xB0: case 0x2030: case 0x2032: case 0x2033: case 0x2103:
				return PO;
			case 0x3005: case 0x309D: case 0x309E: case 0x30FB: case 0x30FC: case 0x30FD: case 0x30FE:
			case 0x3041: case 0x3043: case 0x3045: case 0x3047: case 0x3049: case 0x3063: case 0x3083:
			case 0x3085: case 0x3087: case 0x308E: case 0x30A1: case 0x30A3: case 0x30A5: case 0x30A7:
			case 0x30A9: case 0x30C3: case 0x30E3: case 0x30E5: case 0x30E7: case 0x30EE: case 0x30F5:
			case 0x30F6: case 0x3099: case 0x309A: case 0x309B: case 0x309C: case 0xFF70:
				return NS;
			default:
				break;
		}
		int type = Character.getType(c);
		if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
				|| type == Character.COMBINING_SPACING_MARK || c == 0x200D) {
			return CM;
		}
		if (type == Character.DECIMAL_DIGIT_NUMBER) {
			return NU;
		}
		if (type == Character.START_PUNCTUATION) {
			return OP;
		}
		if (type == Character.END_PUNCTUATION) {
			return CL;
		}
		if (type == Character.SPACE_SEPARATOR) {
			return BA;
		}
		if (isIdeographic(c)) {
			return ID;
		}
		return AL;
	}

	private static boolean isIdeographic(char c) {
		return (c >= 0x2E80 && c <= 0x2FFF)	// CJK radicals, Kangxi radicals
			|| (c >= 0x3040 && c <= 0x30FF)		// Hiragana, Katakana (small kana handled above)
			|| (c >= 0x3100 && c <= 0x31FF)		// Bopomofo, Hangul compatibility jamo, Katakana extensions
			|| (c >= 0x3200 && c <= 0x4DBF)		// enclosed CJK, compatibility, CJK extension A
			|| (c >= 0x4E00 && c <= 0x9FFF)		// CJK unified ideographs
			|| (c >= 0xA000 && c <= 0xA4CF)		// Yi
			|| (c >= 0xAC00 && c <= 0xD7A3)		// Hangul syllables
			|| (c >= 0xF900 && c <= 0xFAFF)		// CJK compatibility ideographs
			|| (c >= 0xFE30 && c <= 0xFE4F)		// CJK compatibility forms
			|| (c >= 0xFF00 && c <= 0xFF60)		// fullwidth forms (punctuation handled above)
			|| (c >= 0xFFE0 && c <= 0xFFE6)
			|| c == 0x3000;						// ideographic space
	}
}
