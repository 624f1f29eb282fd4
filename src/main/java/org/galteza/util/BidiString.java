package org.galteza.util;

import java.text.Bidi;
import java.util.Locale;

/**
 * Prepares a run of characters that may hold right-to-left text (Hebrew,
 * Arabic and the like) for drawing from left to right: Arabic letters are
 * given their joined (presentation) forms, and the characters are put into
 * visual order by the Unicode bidirectional algorithm, with mirrored
 * characters such as brackets swapped in right-to-left runs.
 *
 * <p>The status of a BidiString tells what is needed or what was done:</p>
 * <ul>
 * <li><code>NEEDS_BIDI</code> (0): the text holds right-to-left characters, and {@link #bidi} has not been called yet</li>
 * <li><code>NO_BIDI</code> (1): nothing to do; the text is already in visual order</li>
 * <li><code>REORDERED_RTL</code> (2): reordered, the text is all right-to-left; the length is unchanged</li>
 * <li><code>REORDERED_MIXED</code> (3): reordered, the text mixes both directions; the length is unchanged</li>
 * <li><code>LENGTH_CHANGED</code> (4): reordered, and Arabic ligatures changed the length</li>
 * </ul>
 * <p>With status 2 or 3 the result may be copied back over the original
 * characters with {@link #changeInline}; it can always be read with
 * {@link #getLength} and {@link #getCharacter}.</p>
 */
public class BidiString {
	private static final int NEEDS_BIDI = 0;
	private static final int NO_BIDI = 1;
	private static final int REORDERED_RTL = 2;
	private static final int REORDERED_MIXED = 3;
	private static final int LENGTH_CHANGED = 4;

	private final char[] chars;
	private final int offset;
	private final int length;
	private char[] result;
	private int status;

	/**
	 * Return <code>NEEDS_BIDI</code> (0) if the characters need the
	 * bidirectional algorithm (they hold right-to-left characters or
	 * directional controls), or <code>NO_BIDI</code> (1) if they do not.
	 */
	public static int bidiStatus(char[] c, int off, int len) {
		return Bidi.requiresBidi(c, off, off + len) ? NEEDS_BIDI : NO_BIDI;
	}

	/**
	 * Create a BidiString over <code>len</code> characters of <code>c</code>
	 * from <code>off</code>. The array is not copied: {@link #changeInline}
	 * writes back into it.
	 */
	public BidiString(char[] c, int off, int len) {
		this.chars = c;
		this.offset = off;
		this.length = len;
		this.status = bidiStatus(c, off, len);
		this.result = new char[len];
		System.arraycopy(c, off, result, 0, len);
	}

	/**
	 * Return the status, one of the values listed for the class.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Shape and reorder the text. The paragraph direction is right-to-left
	 * if the locale's language is written right to left (Arabic, Hebrew,
	 * Persian, Urdu, Yiddish), and left-to-right otherwise.
	 */
	public void bidi(Locale locale) {
		if (status != NEEDS_BIDI) {
			return;
		}
		char[] shaped = ArabicShaper.shape(result);
		int flags = isRightToLeft(locale) ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT;
		Bidi b = new Bidi(shaped, 0, null, 0, shaped.length, flags);
		int runs = b.getRunCount();
		byte[] levels = new byte[runs];
		Integer[] order = new Integer[runs];
		for (int i = 0; i < runs; i++) {
			levels[i] = (byte)b.getRunLevel(i);
			order[i] = Integer.valueOf(i);
		}
		Bidi.reorderVisually(levels, 0, order, 0, runs);
		char[] visual = new char[shaped.length];
		int n = 0;
		boolean anyLtr = false;
		for (int r = 0; r < runs; r++) {
			int run = order[r].intValue();
			int start = b.getRunStart(run);
			int limit = b.getRunLimit(run);
			if ((b.getRunLevel(run) & 1) == 1) {
				for (int i = limit - 1; i >= start; i--) {
					visual[n++] = mirror(shaped[i]);
				}
			} else {
				for (int i = start; i < limit; i++) {
					visual[n++] = shaped[i];
				}
				anyLtr |= hasStrongLtr(shaped, start, limit);
			}
		}
		if (visual.length != length) {
			status = LENGTH_CHANGED;
		} else if (java.util.Arrays.equals(visual, result)) {
			status = NO_BIDI;
		} else {
			status = anyLtr ? REORDERED_MIXED : REORDERED_RTL;
		}
		result = visual;
	}

	/**
	 * Copy the result over the original characters. Only possible while the
	 * length is unchanged.
	 * @throws IllegalStateException if the status is <code>LENGTH_CHANGED</code>
	 */
	public void changeInline() {
		if (result.length != length) {
			throw new IllegalStateException("the length of the text changed, it cannot be copied in place");
		}
		System.arraycopy(result, 0, chars, offset, length);
	}

	/**
	 * Return the number of characters in the result.
	 */
	public int getLength() {
		return result.length;
	}

	/**
	 * Return the character at position <code>i</code> of the result.
	 */
	public char getCharacter(int i) {
		return result[i];
	}

	private static boolean isRightToLeft(Locale locale) {
		if (locale == null) {
			return false;
		}
		String lang = locale.getLanguage();
		return lang.equals("ar") || lang.equals("he") || lang.equals("iw") || lang.equals("fa")
			|| lang.equals("ur") || lang.equals("yi") || lang.equals("ji");
	}

	private static boolean hasStrongLtr(char[] c, int start, int limit) {
		for (int i = start; i < limit; i++) {
			byte d = Character.getDirectionality(c[i]);
			if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT
					|| d == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING
					|| d == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE) {
				return true;
			}
		}
		return false;
	}

	// Characters with the Bidi_Mirrored property, in pairs
	private static final String MIRRORS = "()<>[]{}\u00ab\u00bb\u2039\u203a\u2045\u2046\u207d\u207e\u208d\u208e"
		+ "\u2208\u220b\u2209\u220c\u220a\u220d\u2264\u2265\u2266\u2267\u226a\u226b\u2282\u2283\u2286\u2287"
		+ "\u2308\u2309\u230a\u230b\u2329\u232a\u27e8\u27e9\u3008\u3009\u300a\u300b\u300c\u300d\u300e\u300f"
		+ "\u3010\u3011\u3014\u3015\uff08\uff09\uff1c\uff1e\uff3b\uff3d\uff5b\uff5d";

	private static char mirror(char c) {
		int i = MIRRORS.indexOf(c);
		if (i < 0) {
			return c;
		}
		return MIRRORS.charAt(i ^ 1);
	}

	/*
	 * Arabic shaping: replaces the letters U+0621 to U+064A with their
	 * isolated, final, initial or medial presentation forms (U+FE80 to
	 * U+FEF4), and lam followed by an alef with the lam-alef ligatures
	 * (U+FEF5 to U+FEFC).
	 */
	private static final class ArabicShaper {
		// For U+0621..U+064A: the isolated presentation form, and the number of forms
		// (1 = does not join, 2 = joins to the previous letter only, 4 = joins on both sides);
		// 0 means the letter has no presentation forms in this block.
		private static final char[] BASE = {
			0xFE80, 0xFE81, 0xFE83, 0xFE85, 0xFE87, 0xFE89, 0xFE8D, 0xFE8F,	// 0621-0628
			0xFE93, 0xFE95, 0xFE99, 0xFE9D, 0xFEA1, 0xFEA5, 0xFEA9, 0xFEAB,	// 0629-0630
			0xFEAD, 0xFEAF, 0xFEB1, 0xFEB5, 0xFEB9, 0xFEBD, 0xFEC1, 0xFEC5,	// 0631-0638
			0xFEC9, 0xFECD, 0, 0, 0, 0, 0, 0,									// 0639-0640
			0xFED1, 0xFED5, 0xFED9, 0xFEDD, 0xFEE1, 0xFEE5, 0xFEE9, 0xFEED,	// 0641-0648
			0xFEEF, 0xFEF1														// 0649-064A
		};
		private static final byte[] FORMS = {
			1, 2, 2, 2, 2, 4, 2, 4,
			2, 4, 4, 4, 4, 4, 2, 2,
			2, 2, 4, 4, 4, 4, 4, 4,
			4, 4, 0, 0, 0, 0, 0, 0,
			4, 4, 4, 4, 4, 4, 4, 2,
			2, 4
		};
		private static final char TATWEEL = 0x0640;
		private static final char LAM = 0x0644;

		private static int forms(char c) {
			if (c >= 0x0621 && c <= 0x064A) {
				return FORMS[c - 0x0621];
			}
			return 0;
		}

		// Does the character join to the character after it (in logical order)?
		private static boolean joinsNext(char c) {
			return c == TATWEEL || forms(c) == 4;
		}

		// Does the character join to the character before it?
		private static boolean joinsPrevious(char c) {
			return c == TATWEEL || forms(c) >= 2;
		}

		// Marks that do not break joining
		private static boolean isTransparent(char c) {
			int t = Character.getType(c);
			return t == Character.NON_SPACING_MARK || t == Character.ENCLOSING_MARK || t == Character.FORMAT && c != 0x200C;
		}

		private static int ligature(char alef) {
			switch (alef) {
				case 0x0622: return 0xFEF5;
				case 0x0623: return 0xFEF7;
				case 0x0625: return 0xFEF9;
				case 0x0627: return 0xFEFB;
				default: return 0;
			}
		}

		static char[] shape(char[] in) {
			boolean arabic = false;
			for (int i = 0; i < in.length && !arabic; i++) {
				arabic = forms(in[i]) > 0;
			}
			if (!arabic) {
				return in;
			}
			char[] out = new char[in.length];
			int n = 0;
			for (int i = 0; i < in.length; i++) {
				char c = in[i];
				int f = forms(c);
				if (f == 0) {
					out[n++] = c;
					continue;
				}
				int p = i - 1;
				while (p >= 0 && isTransparent(in[p])) p--;
				boolean prev = f >= 2 && p >= 0 && joinsNext(in[p]);
				if (c == LAM && i + 1 < in.length && ligature(in[i + 1]) != 0) {
					out[n++] = (char)(ligature(in[i + 1]) + (prev ? 1 : 0));
					i++;
					continue;
				}
				int q = i + 1;
				while (q < in.length && isTransparent(in[q])) q++;
				boolean next = f == 4 && q < in.length && joinsPrevious(in[q]);
				int form;
				if (prev && next) form = 3;
				else if (next) form = 2;
				else if (prev) form = 1;
				else form = 0;
				out[n++] = (char)(BASE[c - 0x0621] + form);
			}
			if (n == out.length) {
				return out;
			}
			char[] shorter = new char[n];
			System.arraycopy(out, 0, shorter, 0, n);
			return shorter;
		}
	}
}
