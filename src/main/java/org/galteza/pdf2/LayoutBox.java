/*
 * Lays out styled text, inline boxes and left or right floats into lines of a fixed width, and
 * gives each box a position. Y values start at 0 and grow more negative going down. Text goes
 * through addText, which cuts it at newlines and into segments, into appendBox. appendBox keeps a
 * run with no break opportunity in a pending buffer, moves it onto the current line when a break
 * is allowed, and ends the line when it overflows. endLine trims, aligns or justifies, and places
 * each box vertically, lowers the running height, then calls placeFloats so floats can take or
 * give back width. flush ends the last line, places queued floats and drops the per-paragraph
 * state, which a later add call rebuilds through reset.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.galteza.util.BidiString;
import org.galteza.util.MetaString;
import org.galteza.util.Queue;

/**
 * The height field starts at 0 and each ended line subtracts its top and bottom extents, so it
 * stays zero or negative; getHeight negates it.
 */
public final class LayoutBox {
	/**
	 * Set once from the locale. It chooses the indent side, the side an unwrapped justified line
	 * falls back to, and whether trim reverses box order.
	 */
	private final boolean rightToLeft;
	/**
	 * Current line. Its ascent holds the width still free between floats and its descent the left
	 * offset where text starts; placeFloats changes both as floats come and go.
	 */
	private LineBuffer line;
	/**
	 * Boxes with no break allowed between them that are not yet on the line. It is null after
	 * flush, and each add method tests for that and calls reset.
	 */
	private LineBuffer pending;
	/**
	 * Bottom y of each placed left float, stacked above -2147483648, a value that height does not
	 * reach in practice, so the pop loop in placeFloats stops there.
	 */
	private FloatStack leftFloats;
	private FloatStack rightFloats;
	/**
	 * Width of each placed left float, parallel to leftFloats, stacked above a 0 that placeFloats
	 * reads as no float on that side.
	 */
	private FloatStack leftFloatWidths;
	private FloatStack rightFloatWidths;
	/**
	 * Boxes with final positions, in the order endLine and placeFloats placed them.
	 */
	private ArrayList boxes;
	/**
	 * Only the first non-null style passed to setStyle is kept; endLine and addTab read its
	 * alignment.
	 */
	private PDFStyle style;
	private float height = 0.0F;
	private float width;
	private float firstBaseline;
	/**
	 * Floats waiting for room. placeFloats moves them into boxes once they fit.
	 */
	private Queue leftBoxes;
	private Queue rightBoxes;
	public static final int CLEAR_NONE = 0;
	public static final int CLEAR_LEFT = 1;
	public static final int CLEAR_RIGHT = 2;
	/**
	 * Each entry is interned, so the constructor can compare an interned language code with ==.
	 */
	private static String[] strings = { LayoutBox
			.xorDecode(LayoutBox.toXorChars("")),
			LayoutBox.xorDecode(LayoutBox.toXorChars("")),
			LayoutBox.xorDecode(LayoutBox.toXorChars("")),
			LayoutBox.xorDecode(LayoutBox.toXorChars("")),
			LayoutBox.xorDecode(LayoutBox.toXorChars("")),
			LayoutBox.xorDecode(LayoutBox.toXorChars("")),
			LayoutBox.xorDecode(LayoutBox.toXorChars("")),
			LayoutBox.xorDecode(LayoutBox.toXorChars("")) };

	public LayoutBox(float paramFloat) {
		this(paramFloat, Locale.getDefault());
	}

	public LayoutBox(float paramFloat, Locale paramLocale) {
		// intern() makes the == tests below compare contents, because the strings entries are
		// interned too.
		String str = paramLocale.getLanguage().intern();
		this.rightToLeft = ((str == strings[1])
				|| (str == strings[2]) || (str == strings[5])
				|| (str == strings[4]) || (str == strings[6]) || (str == strings[3]));

		// NaN means no baseline is known yet. addLineBreak or the first non-empty endLine sets it.
		this.firstBaseline = (0.0F / 0.0F);
		this.width = paramFloat;
		// The line starts with the whole width free and a left offset of 0.
		this.line = new LineBuffer(paramFloat, this.rightToLeft);
		this.boxes = new ArrayList();
		reset();
	}

	/**
	 * Creates the per-paragraph buffers and stacks. Each stack gets a bottom entry, so peek always
	 * has a value and placeFloats never pops past it.
	 */
	private void reset() {
		this.pending = new LineBuffer(this.rightToLeft);
		this.leftFloats = new FloatStack();
		this.rightFloats = new FloatStack();
		this.leftFloatWidths = new FloatStack();
		this.rightFloatWidths = new FloatStack();
		this.leftFloatWidths.push(0.0F);
		this.rightFloatWidths.push(0.0F);
		this.leftFloats.push(-2147483648.0F);
		this.rightFloats.push(-2147483648.0F);

		this.leftBoxes = new Queue();
		this.rightBoxes = new Queue();
	}

	public void setStyle(PDFStyle paramPDFStyle) {
		// Later styles are ignored, so the first style seen sets the alignment and text indent for
		// the whole box.
		if ((this.style == null) && (paramPDFStyle != null)) {
			this.style = paramPDFStyle;
			if (paramPDFStyle.getTextIndent() != 0.0F) {
				// the indent is a float on the side the text starts from
				int i = paramPDFStyle.getTextAlign() & 0x8F;
				// Alignment 2, or 8 or 128 in a right-to-left box, puts the indent on the right.
				// The float has zero height, so the first placeFloats after the next line lowers
				// height pops it, and it lasts one line.
				if ((i == 2) || (((i == 8) || (i == 128)) && (this.rightToLeft)))
				{
					addBoxRight(paramPDFStyle.getTextIndent(), 0.0F,
							0);
				} else
					addBoxLeft(paramPDFStyle.getTextIndent(), 0.0F,
							0);
			}
		}
	}

	public Text addText(String paramString, PDFStyle paramPDFStyle,
			Locale paramLocale) {
		// Null text adds nothing and returns null.
		if (paramString == null)
			return null;
		if ((paramPDFStyle == null) || (paramPDFStyle.getFont() == null)) {
			throw new NullPointerException(strings[0]);
		}
		char[] arrayOfChar = paramString.toCharArray();
		// The count returned by the font's ligaturize is passed on as the number of characters to
		// lay out.
		return addText(arrayOfChar, 0, paramPDFStyle.getFont()
				.ligaturize(arrayOfChar, 0, arrayOfChar.length, paramLocale),
				paramPDFStyle, paramLocale);
	}

	public Text addText(char[] paramArrayOfChar, int paramInt1,
			int paramInt2, PDFStyle paramPDFStyle, Locale paramLocale) {
		// An empty range takes the no-break path. appendBox then sets the parent of the zero-width
		// Text but does not lay it out.
		if (paramInt2 == 0) {
			return addTextNoBreak(paramArrayOfChar, paramInt1, paramInt2,
					paramPDFStyle, paramLocale);
		}
		if (this.pending == null) {
			reset();
		}

		setStyle(paramPDFStyle);

		// small caps write the sharp s as "ss"
		if (paramPDFStyle.isTextSmallCaps()) {
			for (int i = 0; i < paramInt2; i++) {
				if (paramArrayOfChar[(i + paramInt1)] == '\u00df') {
					// Example: "aßb" with length 3 becomes "assb" with length 4. The i++ skips the
					// inserted second s, and later indexes use the new array from offset 0.
					char[] arrayOfChar = new char[paramInt2 + 1];
					System.arraycopy(paramArrayOfChar, paramInt1,
							arrayOfChar, 0, i);
					arrayOfChar[i] = 's';
					arrayOfChar[(i + 1)] = 's';
					System.arraycopy(paramArrayOfChar, paramInt1 + i + 1,
							arrayOfChar, i + 2, paramInt2 - i - 1);
					paramArrayOfChar = arrayOfChar;
					paramInt1 = 0;
					paramInt2++;
					i++;
				}
			}
		}

		// Width still free for the next segment: the line's free width minus what the line and
		// pending already hold.
		float f = this.line.getAscent() - this.line.getWidth()
				- this.pending.getWidth();
		Text localText = null;
		Text localText1 = null;
		int j = paramInt1;
		int k = paramInt2 + paramInt1;
		// The loop runs up to k inclusive, so the text after the last newline is handled at m ==
		// k, just like a newline.
		for (int m = paramInt1; m <= k; m++) {
			if ((m == k) || (paramArrayOfChar[m] == '\n')) {
				if (m > j) {
					LineSegments localLineSegments = new LineSegments(
							paramArrayOfChar, j, m - j, paramPDFStyle,
							paramLocale);
					// advance is given the free width. f is recomputed after each piece is
					// appended, because appending may have ended a line.
					while (localLineSegments.advance(f)) {
						char[] arrayOfChar1 = localLineSegments.chars();
						int n = localLineSegments.offset();
						int i2 = localLineSegments.length();
						// Pieces from one call are chained with setNextTwin, and only the first
						// piece is returned.
						Text localText2 = localText1;
						localText1 = new Text(arrayOfChar1, n, i2, paramPDFStyle,
								paramLocale);

						if ((localText1.getWidth() > this.width) && (i2 > 4)) {
							// a word wider than the box may break after any character
							char[] arrayOfChar2 = new char[i2 * 2];
							for (int i5 = 0; i5 < i2; i5++) {
								arrayOfChar2[(i5 * 2)] = arrayOfChar1[(n + i5)];
								arrayOfChar2[(i5 * 2 + 1)] = '\u200b';
							}
							// A U+200B after every character lets the recursive call break between
							// any two characters. Pieces added this way are not chained to the
							// twins here.
							addText(arrayOfChar2, 0, arrayOfChar2.length, paramPDFStyle,
									paramLocale);
						} else {
							if (localText == null)
							{
								localText = localText1;
							}
							if (localText2 != null) {
								localText2.setNextTwin(localText1);
							}
							appendBox(localText1);
							f = this.line.getAscent() - this.line.getWidth()
									- this.pending.getWidth();
						}
					}
				}
				// A newline ends the line. No break is added after the final segment.
				if (m != k)
					addLineBreak(paramPDFStyle);
				j = m + 1;
			}
		}
		return localText;
	}

	public Text addTextNoBreak(String paramString, PDFStyle paramPDFStyle,
			Locale paramLocale) {
		if (paramString == null)
			return null;
		if ((paramPDFStyle == null) || (paramPDFStyle.getFont() == null)) {
			throw new NullPointerException(strings[0]);
		}
		char[] arrayOfChar = paramString.toCharArray();
		return addTextNoBreak(arrayOfChar, 0, paramPDFStyle.getFont()
				.ligaturize(arrayOfChar, 0, arrayOfChar.length, paramLocale),
				paramPDFStyle, paramLocale);
	}

	/**
	 * Adds the whole range as one Text, without segmenting or newline handling. appendBox may
	 * still end the line before it.
	 */
	public Text addTextNoBreak(char[] paramArrayOfChar, int paramInt1,
			int paramInt2, PDFStyle paramPDFStyle, Locale paramLocale) {
		if (this.pending == null) {
			reset();
		}

		setStyle(paramPDFStyle);

		// small caps write the sharp s as "ss"
		if (paramPDFStyle.isTextSmallCaps()) {
			for (int i = 0; i < paramInt2; i++) {
				if (paramArrayOfChar[(i + paramInt1)] == '\u00df') {
					char[] arrayOfChar = new char[paramInt2 + 1];
					System.arraycopy(paramArrayOfChar, paramInt1,
							arrayOfChar, 0, i);
					arrayOfChar[i] = 's';
					arrayOfChar[(i + 1)] = 's';
					System.arraycopy(paramArrayOfChar, paramInt1 + i + 1,
							arrayOfChar, i + 2, paramInt2 - i - 1);
					paramArrayOfChar = arrayOfChar;
					paramInt1 = 0;
					paramInt2++;
					i++;
				}
			}
		}

		Text localText = new Text(paramArrayOfChar, paramInt1, paramInt2,
				paramPDFStyle, paramLocale);
		appendBox(localText);
		return localText;
	}

	/**
	 * Moves the line on to the next tab stop after its current width and returns that stop. It
	 * returns 0 when there are no stops, or when the stop does not fit and the line was ended
	 * instead.
	 */
	public float addTab(float[] paramArrayOfFloat) {
		if (paramArrayOfFloat.length == 0)
			return 0.0F;
		if (this.pending == null) {
			reset();
		}
		// Tabs are only accepted when the kept style's alignment is 1; any other value throws
		// IllegalStateException.
		if ((this.style != null)
				&& ((this.style.getTextAlign() & 0x8F) != 1)) {
			throw new IllegalStateException(strings[7]);
		}

		// Commits pending so that the line width includes all the text so far.
		this.line.absorb(this.pending);
		float f1 = this.line.getWidth();

		float f2 = 0.0F;
		// The first stop greater than the width is chosen, so stops are read as ascending.
		// Example: stops {36, 72} with width 40 give 72.
		if (!(f1 >= paramArrayOfFloat[(paramArrayOfFloat.length - 1)])) {
			for (int i = 0; i < paramArrayOfFloat.length; i++) {
				if (paramArrayOfFloat[i] > f1) {
					f2 = paramArrayOfFloat[i];
					break;
				}
			}
		} else {
			// past the last stop, further stops repeat at the last interval
			float f3 = paramArrayOfFloat.length == 1 ? paramArrayOfFloat[0]
					: paramArrayOfFloat[(paramArrayOfFloat.length - 1)]
							- paramArrayOfFloat[(paramArrayOfFloat.length - 2)];
			// Example: stops {36, 72} with width 80 give an interval of 36 and a stop of 108. A
			// single stop {50} with width 60 gives 100.
			f2 = paramArrayOfFloat[(paramArrayOfFloat.length - 1)];
			while (f2 <= f1)
				f2 += f3;
		}

		// The gap becomes an empty zero-height box, stop minus width wide, but only when the stop
		// lies within the free width.
		if (f2 < this.line.getAscent()) {
			appendBox(new Box(f2 - f1, 0.0F, 0.8F, 0));
		} else {
			f2 = 0.0F;
			if (this.line.size2() > 0) {
				endLine(false, 0.0F);
			}
		}
		this.line.absorb(this.pending);
		return f2;
	}

	public void addLineBreak(PDFStyle paramPDFStyle) {
		if (this.pending == null) {
			reset();
		}
		setStyle(paramPDFStyle);

		float f = paramPDFStyle.getFontLeading();

		this.line.absorb(this.pending);
		// Baseline taken from the style. Example: leading 12 and size 10 give (12 - 10) / 2 + 10 *
		// 0.8 = 9.
		if (Float.isNaN(this.firstBaseline)) {
			this.firstBaseline = ((f - paramPDFStyle.getFontSize()) / 2.0F + paramPDFStyle
					.getFontSize() * 0.8F);
		}
		// Passing the leading lets an empty line still lower the height by one leading.
		endLine(false, f);
	}

	/**
	 * Ratio 0.8 splits the height at the baseline: a height of 10 gives a top of 8 and a bottom of
	 * 2. The vertical kind comes from bits 0x70 of paramInt.
	 */
	public Box addBoxInline(float paramFloat1, float paramFloat2, int paramInt) {
		if (this.pending == null) {
			reset();
		}
		Box localBox = new Box(paramFloat1, paramFloat2, 0.8F, paramInt);
		appendBox(localBox);
		return localBox;
	}

	public Box addBoxFullWidth(float paramFloat) {
		if (this.pending == null) {
			reset();
		}
		this.line.absorb(this.pending);

		// A non-empty line is ended first, so the box starts its own line and takes all the free
		// width.
		if (this.line.size2() > 0) {
			endLine(false, 0.0F);
		}

		Box localBox = new Box(this.line.getAscent(), paramFloat, 0.8F,
				0);
		appendBox(localBox);
		return localBox;
	}

	/**
	 * Queues a float. The negated height gives top 0 and bottom -height, and placeFloats moves it
	 * to the current height. It is placed now if it fits; otherwise a later placeFloats places it.
	 */
	public Box addBoxLeft(float paramFloat1, float paramFloat2, int paramInt) {
		if (this.pending == null) {
			reset();
		}
		Box localBox = new Box(paramFloat1, -paramFloat2, 0.0F, 0);
		localBox.setFlags(paramInt);
		this.leftBoxes.push(localBox);
		placeFloats();
		return localBox;
	}

	public Box addBoxRight(float paramFloat1, float paramFloat2,
			int paramInt) {
		if (this.pending == null) {
			reset();
		}
		Box localBox = new Box(paramFloat1, -paramFloat2, 0.0F, 0);
		localBox.setFlags(paramInt);
		this.rightBoxes.push(localBox);
		placeFloats();
		return localBox;
	}

	public boolean isEmpty() {
		// Empty means no height used, no placed boxes, and nothing in the line or pending.
		return (this.height == 0.0F) && (this.boxes.size() == 0)
				&& ((this.line == null) || (this.line.size2() == 0))
				&& ((this.pending == null) || (this.pending.size2() == 0));
	}

	public float getHeight() {
		return -this.height;
	}

	public boolean isFlushed() {
		return ((this.line == null) || (this.line.size2() == 0))
				&& ((this.pending == null) || (this.pending.size2() == 0));
	}

	public void flush() {
		// leftBoxes is null only after a flush, so a second flush does nothing.
		if (this.leftBoxes == null)
			return;
		this.line.absorb(this.pending);
		if (this.line.size2() > 0) {
			endLine(false, 0.0F);
		}
		// Each pass lowers height to the bottom of the newest float on each side, if that is
		// lower. placeFloats can then give back width and place queued floats. The loop repeats
		// until both queues are empty.
		do {
			if ((this.rightFloats != null) && (this.rightFloats.size() > 1)
					&& (this.rightFloats.peek() < this.height)) {
				this.height = this.rightFloats.peek();
			}
			if ((this.leftFloats != null) && (this.leftFloats.size() > 1)
					&& (this.leftFloats.peek() < this.height)) {
				this.height = this.leftFloats.peek();
			}
			placeFloats();
		} while (((this.leftBoxes != null) && (this.leftBoxes.size() > 0))
				|| ((this.rightBoxes != null) && (this.rightBoxes.size() > 0)));

		if (this.leftFloats != null) {
			// Index 0 holds the bottom entry, so the loop starts at 1. Height drops to the deepest
			// float bottom, so the box's height covers every float.
			for (int i = 1; i < this.leftFloats.size(); i++) {
				if (this.leftFloats.peek(i) < this.height) {
					this.height = this.leftFloats.peek(i);
				}
			}
		}
		if (this.rightFloats != null) {
			for (int i = 1; i < this.rightFloats.size(); i++) {
				if (this.rightFloats.peek(i) < this.height) {
					this.height = this.rightFloats.peek(i);
				}
			}
		}
		// Drops the per-paragraph state. The next add call sees pending as null and calls reset.
		this.pending = null;
		this.leftFloatWidths = (this.rightFloatWidths = null);
		this.leftFloats = (this.rightFloats = null);
		this.leftBoxes = (this.rightBoxes = null);
	}

	/**
	 * Lists the placed boxes, then the boxes of the unfinished line and of pending, which have no
	 * final position yet.
	 */
	public Box[] getBoxes() {
		List localList;
		if ((this.line.size2() == 0)
				&& ((this.pending == null) || (this.pending.size2() == 0))) {
			localList = this.boxes;
		} else {
			localList = new ArrayList(
					this.boxes.size() + 5);
			for (int i = 0; i < this.boxes.size(); i++) {
				localList.add(this.boxes.get(i));
			}
			for (int i = 0; i < this.line.size2(); i++) {
				localList.add(this.line.boxAt(i));
			}
			if (this.pending != null) {
				for (int i = 0; i < this.pending.size2(); i++) {
					localList.add(this.pending.boxAt(i));
				}
			}
		}
		return (Box[]) localList.toArray(new Box[0]);
	}

	public PDFStyle getStyle() {
		return this.style;
	}

	/**
	 * Cuts at paramFloat below the top. This layout keeps the boxes before the cut, and the
	 * returned layout gets the rest, shifted up to 0, plus the unfinished line.
	 */
	public LayoutBox splitAt(float paramFloat) {
		paramFloat = -paramFloat;

		LayoutBox localLayoutBox = new LayoutBox(this.width);
		localLayoutBox.setStyle(this.style);
		ArrayList localArrayList = new ArrayList();
		ArrayList localArrayList1 = localLayoutBox.boxes;
		ArrayList localArrayList2 = localArrayList;
		int i = 0;

		float f1 = (1.0F / 0.0F);
		float f2 = (-1.0F / 0.0F);

		// First pass. f2 is the highest top among boxes whose bottom lies below the cut, and f1
		// the lowest bottom among the boxes that stay above it. Example: a cut at 30 and a box
		// from -24 to -36 give f2 = -24.
		for (int j = 0; j < this.boxes.size(); j++) {
			Box localBox = (Box) this.boxes.get(j);
			if (localBox.getBottom() < paramFloat)
				f2 = Math.max(f2, localBox.getTop());
			else
				f1 = Math.min(f1, localBox.getBottom());
		}
		for (int j = 0; j < this.boxes.size(); j++) {
			Box localBox = (Box) this.boxes.get(j);

			// From the first box whose top is at or below f2, that box and every later box go to
			// the new layout.
			if ((localArrayList2 == localArrayList)
					&& (localBox.getTop() <= f2)) {
				localArrayList2 = localArrayList1;

				// The new layout takes the height below f2, and this one ends at f1. Line numbers
				// of moved boxes restart from i, the line of the first moved box.
				localLayoutBox.height = (this.height - f2);
				this.height = f1;
				i = localBox.getLineNumber();
			}

			// boxes moved to the new layout are shifted up to its origin
			if (localArrayList2 == localArrayList1) {
				// Continuing the example: the box from -24 to -36 moves to a top of 0 and a bottom
				// of -12.
				localBox.setTop(localBox.getTop() - f2);
				localBox.setBottom(localBox.getBottom() - f2);
				localBox.setLineCoords(
						localBox.getLineTop() - f2,
						localBox.getLineBottom() - f2,
						localBox.getLineNumber() - i);
				if ((localBox instanceof Text)) {
					Text localText = (Text) localBox;
					localText.setAdjust(localText.getAdjust() - f2);
				}
			}
			localArrayList2.add(localBox);
		}

		this.boxes = localArrayList;
		// The unfinished line and pending move to the new layout. This layout gets an empty line
		// numbered i - 1, so getNumberOfLines returns i.
		localLayoutBox.line = this.line;
		localLayoutBox.pending = this.pending;
		this.line = new LineBuffer(this.rightToLeft);
		this.line.lineNumber = (i - 1);
		localLayoutBox.line.lineNumber -= i;
		this.pending = null;

		localLayoutBox.width = this.width;
		return localLayoutBox;
	}

	public int getNumberOfLines() {
		// lineNumber counts the ended non-empty lines, which makes it the index of the line being
		// filled.
		return this.boxes.size() == 0 ? 0 : this.line.lineNumber + 1;
	}

	float getBaseline() {
		return Float.isNaN(this.firstBaseline) ? 0.0F : this.firstBaseline;
	}

	/**
	 * Tallest top plus deepest bottom over both the line and pending.
	 */
	float getLineHeight() {
		return Math.max(this.line.getMaxTop(), this.pending.getMaxTop())
				+ Math.max(this.line.getMaxBottom(), this.pending.getMaxBottom());
	}

	float getFirstLineTop() {
		Text localText;
		// the first box may be a non-text box such as the indent
		try
		{
			localText = (Text) this.boxes.get(0);
		} catch (ClassCastException localClassCastException) {
			localText = (Text) this.boxes.get(1);
		}
		PDFStyle localPDFStyle = localText.getStyle();
		// Computed from the style of the first text box, not from that box's position.
		return localPDFStyle.getFontLeading() - localPDFStyle.getFontSize()
				* localPDFStyle.getFont().getAscender();
	}

	/**
	 * Bottom y of the first text box. One non-text box at index 0 is skipped.
	 */
	float getFirstLineBottom() {
		Text localText;
		try
		{
			localText = (Text) this.boxes.get(0);
		} catch (ClassCastException localClassCastException) {
			localText = (Text) this.boxes.get(1);
		}
		return localText.getBottom();
	}

	/**
	 * Zero-width boxes get their parent set but are not laid out.
	 */
	private void appendBox(Box paramBox) {
		paramBox.setParent(this);
		if (paramBox.getWidth() == 0.0F)
			return;
		// When a break is allowed between pending's last box and this one, pending is committed to
		// the line. This way pending only holds boxes that must stay together.
		if (canBreakAfter(this.pending, paramBox)) {
			this.line.absorb(this.pending);
		}
		this.pending.addBox(paramBox);

		// The trimmed width leaves out trailing whitespace, so a space at the end does not force a
		// wrap. On overflow the line ends as wrapped, and the whole pending run starts the next
		// line.
		if (this.line.getWidth() + LineBuffer.kerningBetween(this.line, this.pending)
				+ this.pending.getTrimmedWidth() >= this.line.getAscent()) {
			endLine(true, 0.0F);
			this.line.absorb(this.pending);
		}
	}

	// drops floats the current height has passed and places waiting ones
	private void placeFloats() {
		// These are the bottoms of the newest floats. While height is at or below one, that float
		// is popped and its width is given back.
		float f1 = this.leftFloats.peek();
		float f2 = this.rightFloats.peek();
		while (this.height <= f1) {
			this.leftFloats.pop();
			float f3 = this.leftFloatWidths.pop();
			// A left float gives back both the left offset and the width. A right float, below,
			// gives back only the width.
			this.line.setDescent(this.line.getDescent() - f3);
			this.line.setAscent(this.line.getAscent() + f3);
			f1 = this.leftFloats.peek();
		}
		while (this.height <= f2) {
			this.rightFloats.pop();
			float f3 = this.rightFloatWidths.pop();
			this.line.setAscent(this.line.getAscent() + f3);
			f2 = this.rightFloats.peek();
		}

		if (this.leftBoxes.size() > 0) {
			Box localBox = (Box) this.leftBoxes.peek(0);
			// Places the next left float when no left float is active, or when it is not marked
			// break-before and fits in the free width.
			while ((this.leftFloatWidths.peek() == 0.0F)
					|| ((!localBox.isBreakBefore()) && (localBox.getWidth() < this.line
							.getAscent() - this.line.getWidth()))) {
				// While a right float is active, a break-after box, or one that does not fit,
				// waits.
				if (this.rightFloatWidths.peek() != 0.0F) {
					if ((localBox.isBreakAfter())
							|| (localBox.getWidth() >= this.line.getAscent()
									- this.line.getWidth()))
						break;
				}
				localBox = (Box) this.leftBoxes.pop();
				this.boxes.add(localBox);
				// Placed at the left offset and the current height. Example: on a 500 wide line, a
				// 100 wide left float makes the descent 100 and the ascent 400.
				localBox.setLeft(this.line.getDescent());
				localBox.setTop(this.height);
				localBox.setBottom(localBox.getBottom() + this.height);
				localBox.setLineCoords(localBox.getTop(), localBox.getBottom(),
						this.line.lineNumber);

				this.line.setDescent(this.line.getDescent() + localBox.getWidth());
				this.line.setAscent(this.line.getAscent() - localBox.getWidth());
				this.leftFloatWidths.push(localBox.getWidth());
				// Its bottom y is stacked so that a later placeFloats can pop it once height
				// reaches it.
				this.leftFloats.push(localBox.getBottom());
				if (this.leftBoxes.size() == 0) {
					break;
				}
				localBox = (Box) this.leftBoxes.peek(0);
			}
		}

		if (this.rightBoxes.size() > 0) {
			Box localBox = (Box) this.rightBoxes.peek(0);
			while ((this.leftFloatWidths.peek() == 0.0F)
					|| ((!localBox.isBreakBefore()) && (localBox.getWidth() < this.line
							.getAscent() - this.line.getWidth()))) {
				if (this.rightFloatWidths.peek() != 0.0F) {
					if ((localBox.isBreakAfter())
							|| (localBox.getWidth() >= this.line.getAscent()
									- this.line.getWidth()))
						break;
				}
				localBox = (Box) this.rightBoxes.pop();
				this.boxes.add(localBox);
				localBox.setTop(this.height);
				localBox.setBottom(localBox.getBottom() + this.height);
				localBox.setLineCoords(localBox.getTop(), localBox.getBottom(),
						this.line.lineNumber);

				this.line.setAscent(this.line.getAscent() - localBox.getWidth());
				// Right floats sit against the right edge. Continuing the example, a 50 wide float
				// makes the ascent 350 and its left 100 + 350 = 450.
				localBox.setLeft(this.line.getDescent() + this.line.getAscent());
				this.rightFloatWidths.push(localBox.getWidth());
				this.rightFloats.push(localBox.getBottom());
				if (this.rightBoxes.size() == 0) {
					break;
				}
				localBox = (Box) this.rightBoxes.peek(0);
			}
		}
	}

	private static boolean canBreakBetween(Box paramBox1, Box paramBox2) {
		// A missing box on either side allows a break.
		if ((paramBox1 == null) || (paramBox2 == null))
			return true;
		char c1 = '\000';
		if ((paramBox1 instanceof Text)) {
			c1 = ((Text) paramBox1).lastChar();
		}
		char c2 = '\000';
		if ((paramBox2 instanceof Text)) {
			c2 = ((Text) paramBox2).firstChar();
		}
		// Two non-text boxes never break apart, and whitespace text next to a non-text box always
		// may.
		if ((c1 == 0) && (c2 == 0))
			return false;
		if (((c1 == 0) && (Character.isWhitespace(c2)))
				|| ((c2 == 0) && (Character.isWhitespace(c1)))) {
			return true;
		}
		// never break after a high surrogate
		if ((c1 >= 55296) && (c1 <= 56319))
			return false;
		return MetaString.canBreakBetween(c1, c2);
	}

	private static boolean canBreakAfter(LineBuffer paramLineBuffer, Box paramBox) {
		return canBreakBetween(paramLineBuffer.lastBox(), paramBox);
	}

	/**
	 * paramBoolean tells whether the line wrapped. paramFloat is how far height drops when the
	 * line turns out empty.
	 */
	private void endLine(boolean paramBoolean, float paramFloat) {
		// trim applies bidi, drops trailing space, and clears a line that is narrower than 0.1.
		this.line.trim();

		// Height drops to the baseline by the tallest top. The deepest bottom is subtracted after
		// the boxes are placed.
		this.height -= this.line.getMaxTop();
		float f1 = this.line.getDescent();
		float f2 = this.line.getMaxTop();
		float f3 = this.line.getMaxBottom();

		if (this.line.getWidth() > 0.0F) {
			if (Float.isNaN(this.firstBaseline)) {
				// Height is negative here, so this stores the distance from the top down to the
				// first baseline.
				this.firstBaseline = (-this.height);
			}
			float f4 = this.line.getAscent() - this.line.getWidth();

			float f5 = 0.0F;
			float f6 = 0.0F;
			// Alignment 8 or 128 justifies. A line that ended without wrapping uses 2 in a
			// right-to-left box and 1 otherwise.
			int i = this.style.getTextAlign() & 0x8F;
			// a line that was not wrapped is not justified
			if ((i == 8) && (!paramBoolean)) {
				i = this.rightToLeft ? 2 : 1;
			}
			// Alignment 2 starts the line after all the spare width and 4 after half of it. Other
			// values start at the left offset.
			if (i == 2) {
				f1 += f4;
			} else if (i == 4) {
				f1 += f4 / 2.0F;
			} else if ((i == 8) || (i == 128)) {
				// Spare width is split by the style's ratio into word spacing per space and char
				// spacing per glyph gap. Example: spare 10, 4 spaces, 21 glyphs (20 gaps), ratio
				// 0.5 give 1.25 and 0.25. With no spaces, all of it goes to char spacing.
				int j = 0;
				int k = 0;
				for (int m = 0; m < this.line.size2(); m++) {
					Box localBox = this.line.boxAt(m);
					if ((localBox instanceof Text)) {
						k += ((Text) localBox).countSpaces();
						j += ((Text) localBox).getGlyphCount();
					}
				}
				j--;
				if (k > 0) {
					f5 = f4 / k * (1.0F - this.style.getTextJustificationRatio());
					f6 = f4 / j * this.style.getTextJustificationRatio();
				} else {
					f6 = f4 / j;
				}
				// A single glyph leaves no gap to spread over, and negative spacing is not
				// applied.
				if ((f6 < 0.0F) || (j == 0))
					f6 = 0.0F;
				if (f5 < 0.0F) {
					f5 = 0.0F;
				}
			}

			Box localBox2 = null;
			// Boxes leave the line in order. Each is placed from f1 onward, widened by its share
			// of spacing, and linked to its neighbour.
			while (this.line.size2() != 0) {
				Box localBox1 = this.line.removeFirst();

				if (localBox2 != null) {
					// With alignment 2 each box links back to the box before it; otherwise the
					// previous box links forward to this one.
					if (i == 2) {
						localBox1.setNext(localBox2);
					} else {
						localBox2.setNext(localBox1);
					}
				}
				this.boxes.add(localBox1);

				localBox1.setLeft(f1);
				if (((f5 > 0.0F) || (f6 > 0.0F)) && ((localBox1 instanceof Text))) {
					localBox1.setWidth(localBox1.getWidth()
							+ (((Text) localBox1).countSpaces() * f5 + ((Text) localBox1)
									.getGlyphCount() * f6));
				}

				// vertical alignment of the box within the line
				int n = localBox1.getKind();
				float f7 = 0.0F;
				// Kind 32 centres the box in the line, 16 puts its top at the line top, and 64
				// puts its bottom at the line bottom. Other kinds sit on the baseline.
				if (n == 32) {
					f7 = f2 - (f2 + f3) / 2.0F + (localBox1.getTop() + localBox1
							.getBottom()) / 2.0F - localBox1.getTop();
				} else if (n == 16) {
					f7 = f2 - localBox1.getTop();
				} else if (n == 64) {
					f7 = -f3 + localBox1.getBottom();
				}
				// f7 becomes this box's baseline y. The line coords reach maxTop above and
				// maxBottom below the line's own baseline.
				f7 += this.height;

				localBox1.setLineCoords(f7 + f2, f7 - f3,
						this.line.lineNumber);

				// Top and bottom change here from extents into y values.
				localBox1.setTop(f7 + localBox1.getTop());
				localBox1.setBottom(f7 - localBox1.getBottom());

				if ((localBox1 instanceof Text)) {
					Text localText = (Text) localBox1;
					// The text keeps its baseline and the spacing it must write with. The last
					// argument marks alignment 2 for setText.
					localText.setAdjust(f7);
					localText
							.setSpacing(f6, f5, i == 2);
				}

				f1 += localBox1.getWidth();
				localBox2 = localBox1;
			}

			// Only non-empty lines are counted.
			this.line.lineNumber += 1;
		} else {
			// For an empty line nothing is placed, and only the given height is used.
			this.line.clear();
			this.height -= paramFloat;
		}

		this.height -= f3;

		// Floats may now end above the new height, or queued ones may fit beside the next line.
		placeFloats();
	}

	public String toString() {
		return this.boxes.toString();
	}

	/**
	 * A single character is first XORed with 0x1A; other input is returned unchanged.
	 */
	private static char[] toXorChars(String paramString) {
		char[] arrayOfChar = paramString.toCharArray();
		if (arrayOfChar.length == 1)
			arrayOfChar[0] = (char) (arrayOfChar[0] ^ 0x1A);
		return arrayOfChar;
	}

	/**
	 * XORs each character with the five-character key in turn, then interns the result.
	 */
	private static String xorDecode(char[] paramArrayOfChar) { int i = paramArrayOfChar.length;
		for (int j = 0; j < i; j++)
			paramArrayOfChar[j] = (char) (paramArrayOfChar[j] ^ "<V4b\032"
					.charAt(j % 5));
		return new String(paramArrayOfChar).intern();
	}

	/**
	 * Growable float stack that holds the float bottoms and widths.
	 */
	private class FloatStack {
		private float[] f = new float[8];
		private int n;
		private static String[] strings = {
				FloatStack.xorDecode(FloatStack.toXorChars("")),
				FloatStack.xorDecode(FloatStack.toXorChars("")),
				FloatStack.xorDecode(FloatStack.toXorChars("")) };

		public FloatStack() {
		}

		public void push(float paramFloat) {
			if (this.n == this.f.length) {
				// Grows by half when full: 8, then 12, then 18.
				float[] arrayOfFloat = new float[this.f.length
						+ (this.f.length >> 1)];
				System.arraycopy(this.f, 0, arrayOfFloat, 0, this.n);
				this.f = arrayOfFloat;
			}
			this.f[(this.n++)] = paramFloat;
		}

		public float peek(int paramInt) {
			// Reads from the bottom of the stack by index. flush starts at 1 to skip the bottom
			// entry.
			return this.f[paramInt];
		}

		public float peek() {
			if (this.n == 0) {
				throw new ArrayIndexOutOfBoundsException(
						strings[0]);
			}
			return this.f[(this.n - 1)];
		}

		public float pop() {
			if (this.n == 0) {
				throw new ArrayIndexOutOfBoundsException(
						strings[2]);
			}
			return this.f[(--this.n)];
		}

		public int size() {
			return this.n;
		}

		public boolean isEmpty() {
			return this.n == 0;
		}

		public String toString() {
			if (this.n == 0)
				return strings[1];
			String str = "";
			for (int i = 0; i < this.n; i++)
				str = str + " " + this.f[i];
			// The elements are joined by single spaces, and substring(1) drops the leading space.
			return "" + str.substring(1) + "";
		}

		private static char[] toXorChars(String paramString) {
			char[] arrayOfChar = paramString.toCharArray();
			if (arrayOfChar.length == 1)
				arrayOfChar[0] = (char) (arrayOfChar[0] ^ 0x13);
			return arrayOfChar;
		}

		private static String xorDecode(char[] paramArrayOfChar) { int i = paramArrayOfChar.length;
			for (int j = 0; j < i; j++)
				paramArrayOfChar[j] = (char) (paramArrayOfChar[j] ^ "nzR\036\023"
						.charAt(j % 5));
			return new String(paramArrayOfChar).intern();
		}

	}

	/**
	 * Ordered boxes with their summed width and their largest top and bottom extents. In line,
	 * ascent is the free width and descent the left offset; in pending both stay 0.
	 */
	static final class LineBuffer {
		private Queue boxes = new Queue();
		private float width;
		private float maxTop;
		private float maxBottom;
		private float ascent;
		private float descent;

		private final boolean rightToLeft;
		int lineNumber;
		private Box lastBox;

		LineBuffer(boolean paramBoolean) {
			this.rightToLeft = paramBoolean;
			this.lineNumber = 0;
		}

		LineBuffer(float paramFloat, boolean paramBoolean) {
			this(paramBoolean);
			this.ascent = paramFloat;
		}

		static float kerningBetween(LineBuffer paramLineBuffer1,
				LineBuffer paramLineBuffer2) {
			if ((paramLineBuffer1.size2() > 0) && (paramLineBuffer2.size2() > 0)
					&& ((paramLineBuffer2.boxAt(0) instanceof Text))
					&& ((paramLineBuffer1.boxAt(paramLineBuffer1.size2() - 1) instanceof Text))) {
				return ((Text) paramLineBuffer1.boxAt(paramLineBuffer1.size2() - 1))
						.kerningWith((Text) paramLineBuffer2.boxAt(0));
			}
			return 0.0F;
		}

		float getTrimmedWidth() {
			// Width without the trailing whitespace of the last text box.
			return this.width
					- ((this.lastBox != null) && ((this.lastBox instanceof Text)) ? ((Text) this.lastBox)
							.getTrailingWidth() : 0.0F);
		}

		float getWidth() {
			return this.width;
		}

		float getDescent() {
			return this.descent;
		}

		float getAscent() {
			return this.ascent;
		}

		float getMaxTop() {
			return this.maxTop;
		}

		float getMaxBottom() {
			return this.maxBottom;
		}

		void setAscent(float paramFloat) {
			this.ascent = paramFloat;
		}

		void setDescent(float paramFloat) {
			this.descent = paramFloat;
		}

		/**
		 * Moves every box of the other buffer here through addBox, so kerning and merging apply
		 * across the join, then empties it. Null is ignored.
		 */
		void absorb(LineBuffer paramLineBuffer) {
			if (paramLineBuffer == null)
				return;
			while (!paramLineBuffer.boxes.isEmpty()) {
				addBox((Box) paramLineBuffer.boxes.pop());
			}
			paramLineBuffer.clear();
		}

		/**
		 * Null and zero-width boxes are skipped. Next to a text box, the kerning is added to the
		 * width. If mergeWith joins the box into lastBox, it is not queued and lastBox stays the
		 * same.
		 */
		void addBox(Box paramBox) {
			if (paramBox == null)
				return;
			float f = paramBox.getWidth();
			if (f == 0.0F)
				return;
			boolean bool = false;

			if ((paramBox instanceof Text)) {
				if ((this.lastBox != null)
						&& ((this.lastBox instanceof Text))) {
					float f0 = ((Text) this.lastBox)
							.kerningWith((Text) paramBox);
					bool = ((Text) this.lastBox).mergeWith((Text) paramBox,
							f0);

					this.width += f0;
				}
			}
			this.width += f;
			if (!bool) {
				this.boxes.push(paramBox);
				this.maxTop = Math.max(this.maxTop, paramBox.getTop());
				this.maxBottom = Math.max(this.maxBottom, paramBox.getBottom());
				this.lastBox = paramBox;
			}
		}

		/**
		 * When the last box leaves, clear resets the width, the extents and lastBox.
		 */
		Box removeFirst() {
			Box localBox = (Box) this.boxes.pop();
			if (this.boxes.isEmpty()) {
				clear();
			}
			return localBox;
		}

		int size2() {
			return this.boxes.size();
		}

		Box boxAt(int paramInt) {
			return (Box) this.boxes.peek(paramInt);
		}

		void clear() {
			this.boxes.clear();
			this.lastBox = null;
			this.width = 0.0F;
			this.maxBottom = (this.maxTop = 0.0F);
		}

		public String toString() {
			return this.boxes.toString();
		}

		Box lastBox() {
			return this.lastBox;
		}

		/**
		 * If any text needs bidi, all text is reordered, and a right-to-left buffer reverses its
		 * box order. The trailing space of the last text box is then taken off the width.
		 */
		void trim() {
			boolean bool = false;
			for (int i = 0; i < size2(); i++) {
				Box localBox = boxAt(i);
				if ((localBox instanceof Text)) {
					bool |= ((Text) localBox).needsBidi();
				}
			}
			if (bool) {
				for (int i = 0; i < size2(); i++) {
					Box localBox = boxAt(i);
					if ((localBox instanceof Text)) {
						((Text) localBox).applyBidi();
					}
				}
				if (this.rightToLeft) {
					this.boxes.reverse();
				}
			}
			if ((this.lastBox != null) && ((this.lastBox instanceof Text))) {
				float f = ((Text) this.lastBox).trimTrailingSpace();
				this.width -= f;
			}
			// A buffer under 0.1 wide is cleared, so endLine treats a line of only spaces as
			// empty.
			if (this.width < 0.1F)
				clear();
		}
	}

	/**
	 * Before placing, top and bottom are extents above and below the baseline. After endLine or
	 * placeFloats they are y values.
	 */
	public static class Box {
		private float left;
		private float bottom;
		private float width;
		private float top;
		private float lineTop;
		private float lineBottom;
		/**
		 * Holds bits 0x70 of the constructor flags. endLine aligns the box vertically for 16, 32
		 * and 64.
		 */
		private int kind;
		/**
		 * Bit 1 means break before and bit 2 break after; placeFloats reads both.
		 */
		private int flags;
		/**
		 * Stays -1 until the box is placed.
		 */
		private int lineNumber;
		private PDFImage image;
		/**
		 * Neighbour on the same line, set by endLine. Text.setText walks this chain.
		 */
		private Box next;
		private Object linkedObject;
		private LayoutBox parent;
		private static String[] strings = {
				Box.xorDecode(Box.toXorChars("")),
				Box.xorDecode(Box.toXorChars("")),
				Box.xorDecode(Box.toXorChars("")),
				Box.xorDecode(Box.toXorChars("")),
				Box.xorDecode(Box.toXorChars("")),
				Box.xorDecode(Box.toXorChars("")),
				Box.xorDecode(Box.toXorChars("")) };

		/**
		 * paramFloat3 is the share of the height above the baseline. Example: a height of 12 and a
		 * share of 0.75 give a top of 9 and a bottom of 3.
		 */
		protected Box(float paramFloat1, float paramFloat2, float paramFloat3,
				int paramInt) {
			this.lineNumber = -1;
			this.width = paramFloat1;
			this.kind = (paramInt & 0x70);

			this.top = (paramFloat2 * paramFloat3);
			this.bottom = (paramFloat2 * (1.0F - paramFloat3));
		}

		final void setParent(LayoutBox paramLayoutBox) {
			this.parent = paramLayoutBox;
		}

		void setNext(Box paramBox) {
			this.next = paramBox;
		}

		Box getNext() {
			return this.next;
		}

		boolean isBreakBefore() {
			return (this.flags & 0x1) != 0;
		}

		boolean isBreakAfter() {
			return (this.flags & 0x2) != 0;
		}

		void setFlags(int paramInt) {
			this.flags = paramInt;
		}

		protected void setLeft(float paramFloat) {
			this.left = paramFloat;
		}

		protected void setWidth(float paramFloat) {
			this.width = paramFloat;
		}

		protected void setTop(float paramFloat) {
			this.top = paramFloat;
		}

		protected void setBottom(float paramFloat) {
			this.bottom = paramFloat;
		}

		float getWidth() {
			return this.width;
		}

		int getKind() {
			return this.kind;
		}

		/**
		 * mergeWith calls this on the box it absorbs, leaving it with no size.
		 */
		void clearGeometry() {
			this.bottom = 0.0F;
			this.width = 0.0F;
			this.top = 0.0F;
			this.left = 0.0F;
		}

		protected void setLineCoords(float paramFloat1, float paramFloat2,
				int paramInt) {
			this.lineTop = paramFloat1;
			this.lineBottom = paramFloat2;
			this.lineNumber = paramInt;
		}

		public final int getLineNumber() {
			return this.lineNumber;
		}

		public final float getLeft() {
			return this.left;
		}

		public final float getRight() {
			return this.left + this.width;
		}

		public final float getTop() {
			return this.top;
		}

		public final float getBottom() {
			return this.bottom;
		}

		public final float getLineTop() {
			return this.lineTop;
		}

		public final float getLineBottom() {
			return this.lineBottom;
		}

		public String toString() {
			return strings[4] + getLeft() + strings[3]
					+ getRight() + strings[2] + getTop() + strings[5]
					+ getBottom() + strings[1] + getLineTop()
					+ strings[0] + getLineBottom() + strings[6]
					+ getLineNumber() + "";
		}

		public void setImage(PDFImage paramPDFImage) {
			this.image = paramPDFImage;
		}

		public PDFImage getImage() {
			return this.image;
		}

		public LayoutBox getParent() {
			return this.parent;
		}

		public final Object getLinkedObject() {
			return this.linkedObject;
		}

		public final void setLinkedObject(Object paramObject) {
			this.linkedObject = paramObject;
		}

		private static char[] toXorChars(String paramString) {
			char[] arrayOfChar = paramString.toCharArray();
			if (arrayOfChar.length == 1)
				arrayOfChar[0] = (char) (arrayOfChar[0] ^ 0x78);
			return arrayOfChar;
		}

		private static String xorDecode(char[] paramArrayOfChar) { int i = paramArrayOfChar.length;
			for (int j = 0; j < i; j++)
				paramArrayOfChar[j] = (char) (paramArrayOfChar[j] ^ "[\r8Zx"
						.charAt(j % 5));
			return new String(paramArrayOfChar).intern();
		}

	}

	/**
	 * A run of characters in one style. It also splits itself into runs that one font can draw,
	 * for writing.
	 */
	public static final class Text extends LayoutBox.Box
	{
		private char[] chars;
		private int offset;
		private int length;
		/**
		 * -1 means not counted yet. countSpaces fills this field and glyphCount together.
		 */
		private short spaceCount = -1;
		private short glyphCount;
		private float adjust;
		private float charSpacing;
		private float wordSpacing;
		/**
		 * -1 means not measured yet. getTrailingWidth caches the result here.
		 */
		private float trailingWidth;
		private PDFStyle style;
		private LayoutBox.Text nextTwin;
		private Locale locale;
		private boolean reversed;
		private boolean inlined;

		/**
		 * Width comes from the style, height is the leading, split at the baseline share. Example:
		 * leading 12 and size 10 give (1 + 8) / 12 = 0.75, so a top of 9 and a bottom of 3. A rise
		 * lifts both edges by rise times size.
		 */
		Text(char[] paramArrayOfChar, int paramInt1, int paramInt2,
				PDFStyle paramPDFStyle, Locale paramLocale) {
			super(paramPDFStyle.getTextLength(paramArrayOfChar,
					paramInt1, paramInt2), paramPDFStyle.getFontLeading(),
					((paramPDFStyle.getFontLeading() - paramPDFStyle
							.getFontSize()) / 2.0F + paramPDFStyle.getFontSize() * 0.8F)
							/ paramPDFStyle.getFontLeading(),
					paramPDFStyle.getTextAlign());
			float f = paramPDFStyle.getTextRise() * paramPDFStyle.getFontSize();
			if (f != 0.0F) {
				setBottom(getBottom() - f);
				setTop(getTop() + f);
			}
			this.chars = paramArrayOfChar;
			this.offset = paramInt1;
			this.length = paramInt2;
			this.style = paramPDFStyle;
			this.locale = paramLocale;

			this.trailingWidth = -1.0F;
		}

		float getAdjust() {
			return this.adjust;
		}

		float getWordSpacing() {
			return this.wordSpacing;
		}

		// the text rise (Ts) of the box, in points
		float getRise() {
			return this.style.getTextRise() * this.style.getFontSize();
		}

		float getCharSpacing() {
			return this.charSpacing;
		}

		void setAdjust(float paramFloat) {
			this.adjust = paramFloat;
		}

		void setNextTwin(Text paramText) {
			this.nextTwin = paramText;
		}

		char firstChar() {
			return this.chars[this.offset];
		}

		char lastChar() {
			return this.chars[(this.offset + this.length - 1)];
		}

		Locale getLocale() {
			return this.locale;
		}

		public PDFStyle getStyle() {
			return this.style;
		}

		public String getText() {
			return new String(this.chars, this.offset, this.length);
		}

		public Text getNextTwin() {
			// Skips twins of zero length and unlinks them as it goes.
			while ((this.nextTwin != null) && (this.nextTwin.length == 0)) {
				this.nextTwin = this.nextTwin.nextTwin;
			}
			return this.nextTwin;
		}

		public void setText(String paramString) {
			// f is the new width minus the old one. Boxes after this one along next move by f. For
			// a reversed box the shift starts at this box and is negated.
			this.chars = paramString.toCharArray();

			this.offset = 0;
			this.length = this.chars.length;

			// shift the following boxes on the line by the change in width
			float f = this.style.getTextLength(this.chars,
					this.offset, this.length)
					- getWidth();
			if (this.reversed) {
				f = -f;
			}
			Box localBox = this.reversed ? this : getNext();
			while (localBox != null) {
				localBox.setLeft(localBox.getLeft() + f);
				localBox = localBox.getNext();
			}
		}

		float kerningWith(Text paramText) {
			// Only boxes that share the same style object kern. Surrogate pairs at the join are
			// first combined into code points.
			if (this.style == paramText.style) {
				int i = this.chars[(this.offset + this.length - 1)];
				if ((i >= 56320) && (i <= 57343)) {
					i = PDFFont.combineSurrogates(
							this.chars[(this.offset + this.length - 2)], i);
				}
				int j = paramText.chars[paramText.offset];
				if ((j >= 55296) && (j <= 56319)) {
					j = PDFFont.combineSurrogates(j,
							paramText.chars[(paramText.offset + 1)]);
				}
				// Example: an adjustment of -50 at size 12 and stretch 1 gives -0.6.
				return this.style.getFont().getPairAdjustment(i, j, 0.0F,
								this.style.getTrackKerning()) * this.style.getFontSize()
						* this.style.getTextStretch() / 1000.0F;
			}
			return 0.0F;
		}

		public String toString() {
			return strings2[2]
					+ new String(this.chars, this.offset, this.length)
					+ strings2[6] + getLeft() + strings2[1]
					+ getRight() + strings2[7] + getTop()
					+ strings2[5] + getBottom() + strings2[3]
					+ getAdjust() + strings2[4] + getLineNumber()
					+ "";
		}

		int getGlyphCount() {
			// Both counts are filled by the same pass in countSpaces.
			if (this.spaceCount == -1) {
				countSpaces();
			}
			return this.glyphCount;
		}

		int countSpaces() {
			// Counts U+0020 and U+00A0 as spaces, and every character that is not ignorable as a
			// glyph. A surrogate pair counts once.
			if (this.spaceCount == -1) {
				this.spaceCount = 0;
				this.glyphCount = 0;
				for (int i = 0; i < this.length; i++) {
					int j = this.chars[(this.offset + i)];
					if ((j >= 55296) && (j <= 56319)) {
						j = PDFFont.combineSurrogates(j,
								this.chars[(this.offset + ++i)]);
					}
					if ((j == 32) || (j == 160)) {
						this.spaceCount = ((short) (this.spaceCount + 1));
					}
					if (!PDFFont.isIgnorable(j)) {
						this.glyphCount = ((short) (this.glyphCount + 1));
					}
				}
			}
			return this.spaceCount;
		}

		void setSpacing(float paramFloat1, float paramFloat2,
				boolean paramBoolean) {
			// Both values are divided by the stretch. paramBoolean marks a box on an alignment-2
			// line, for setText.
			this.wordSpacing = (paramFloat2 / this.style.getTextStretch());
			this.charSpacing = (paramFloat1 / this.style.getTextStretch());
			this.reversed = paramBoolean;
		}

		float getTrailingWidth() {
			// Adds up the widths of the trailing whitespace characters once, then returns the
			// cached sum.
			if (this.trailingWidth < 0.0F) {
				int i = this.length;
				this.trailingWidth = 0.0F;
				while ((i > 0)
						&& (Character.isWhitespace(this.chars[(this.offset + i - 1)]))) {
					this.trailingWidth += this.style
							.getCharacterWidth(this.chars[(this.offset + i - 1)]);
					i--;
				}
			}
			return this.trailingWidth;
		}

		/**
		 * Returns how much the width shrank. Example: width 30 with a 3 wide trailing space gives
		 * 3 and a width of 27. A hyphen 4 wide added with no trailing space gives -4.
		 */
		float trimTrailingSpace() {
			if (this.length == 0)
				return 0.0F;
			float f1 = getWidth();
			// a soft hyphen at the end of a line becomes visible
			if (this.chars[(this.offset + this.length - 1)] == '\u00ad') {
				this.chars[(this.offset + this.length - 1)] = '-';
				f1 += this.style.getCharacterWidth('-');
			}
			countSpaces();
			int i = this.length;
			while ((i > 0)
					&& (Character.isWhitespace(this.chars[(this.offset + i - 1)]))) {
				f1 -= this.style.getCharacterWidth(this.chars[(this.offset
						+ i - 1)]);
				i--;
				// Every trailing whitespace character lowers the space count, so justification
				// ignores it.
				this.spaceCount = ((short) (this.spaceCount - 1));
			}
			float f2 = getWidth() - f1;
			if (f2 != 0.0F)
				setWidth(f1);
			return f2;
		}

		boolean mergeWith(Text paramText, float paramFloat) {
			// Joins only contiguous slices of the same array in the same style, under 255
			// characters together. The width gains the other box's width plus the kerning, and
			// this box takes over its twin.
			if ((paramText.style == this.style)
					&& (paramText.chars == this.chars)
					&& (paramText.offset == this.offset + this.length)
					&& (paramText.length + this.length < 255)) {
				this.length += paramText.length;
				setWidth(getWidth() + paramText.getWidth() + paramFloat);
				this.nextTwin = paramText.nextTwin;
				paramText.clearGeometry();
				return true;
			}
			return false;
		}

		boolean needsBidi() {
			// Only text with a locale is checked, and it needs bidi when BidiString reports status
			// 0.
			if (this.locale != null) {
				return BidiString.bidiStatus(this.chars, this.offset,
						this.length) == 0;
			}
			return false;
		}

		void applyBidi() {
			// Status 3 or 2 changes the text in place and marks it inlined. Status 4 copies the
			// result into a new array from offset 0, which later mergeWith calls will not treat as
			// the same array.
			BidiString localBidiString = new BidiString(this.chars,
					this.offset, this.length);
			if (localBidiString.getStatus() == 0) {
				localBidiString.bidi(this.locale);
				if ((localBidiString.getStatus() == 3)
						|| (localBidiString.getStatus() == 2)) {
					localBidiString.changeInline();
					this.inlined = true;
				}
				else if (localBidiString.getStatus() == 4) {
					this.length = localBidiString.getLength();
					this.chars = new char[this.length];
					for (int i = 0; i < this.chars.length; i++) {
						this.chars[i] = localBidiString.getCharacter(i);
					}
					this.offset = 0;
				}
			}
		}

		/**
		 * Run walk state. Callers call resetRun, then nextRun until it returns false, using
		 * getRunStyle and writeRun for each run.
		 */
		private int runStart = 0;
		private int runLength = 0;
		private PDFStyle runStyle = null;
		private static String[] strings2 = {
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")),
				LayoutBox.Text.xorDecode(LayoutBox.Text.toXorChars("")) };

		void resetRun() {
			this.runLength = (this.runStart = 0);
			this.runStyle = null;
		}

		// finds the next run of characters that can be drawn with one style:
		// the main font, a backup font, or reduced size for small caps
		boolean nextRun() {
			// Each call starts right after the previous run.
			this.runStart += this.runLength;
			this.runLength = 0;
			this.runStyle = null;
			// True for small caps when the locale's language equals strings2[13]. It maps i to
			// U+0130 and U+0131 to I.
			boolean bool = (this.style.isTextSmallCaps())
					&& (this.locale != null)
					&& (strings2[13]
							.equals(this.locale.getLanguage()));

			while ((this.runStyle == null) && (this.runStart < this.length)) {
				int j = 0;

				// j is 1 when uppercasing changes the first character; that run is later drawn at
				// 0.8 size.
				if ((this.runStart >= this.length)
						|| (!this.style.isTextSmallCaps())
						|| (Character.toUpperCase(this.chars[(this.offset
								+ this.runStart)]) == this.chars[(this.offset + this.runStart)])) {
					j = 0;
				}
				else {
					j = 1;
				}
				int k = 0;
				PDFFont localPDFFont = this.style.getFont();
				this.runStyle = this.style;
				this.runLength = 0;
				while (this.runStart + this.runLength < this.length) {
					k = this.chars[(this.offset + this.runStart + this.runLength)];
					char c3;
					int i3;
					// Surrogate pairs are combined, with runLength moved onto the low surrogate.
					// In small caps the run stops where a character's case change differs from j,
					// and other characters are overwritten in chars with their upper case.
					if ((k >= 55296) && (k <= 56319)) {
						k = PDFFont.combineSurrogates(k,
								this.chars[(this.offset + this.runStart
										+ ++this.runLength)]);
					}
					else if (this.style.isTextSmallCaps()) {
						c3 = Character.toUpperCase((char) k);
						int i2 = c3 != k ? 1 : 0;
						if ((i2 != 0) && (bool)) {
							if (k == 105) {
								c3 = '\u0130';
							} else if (k == 305)
								c3 = 'I';
						}
						if (i2 != j)
							break;
						k = this.chars[(this.offset + this.runStart + this.runLength)] = c3;
					}

					if ((PDFFont.isIgnorable(i3 = PDFFont.normalizeChar(k)))
							|| (localPDFFont.isDefined(i3))) {
						this.runLength += 1;
					} else {
						// An undefined supplementary character moves runLength back off its high
						// surrogate, so the run ends before the pair.
						if (i3 > 65535) {
							this.runLength -= 1;
						}
						break;
					}
				}

				// The main font lacks the first character, so the backup fonts are searched in
				// order.
				if (this.runLength == 0) {
					int m = 0;
					k = this.chars[(this.offset + this.runStart)];
					if ((k >= 55296) && (k <= 56319)) {
						k = PDFFont.combineSurrogates(k,
								this.chars[(this.offset + this.runStart + 1)]);
					}
					PDFFont localPDFFont2 = this.style.getBackupFont(m);
					while ((localPDFFont2 != null)
							&& (!localPDFFont2.isDefined(k))) {
						localPDFFont2 = this.style.getBackupFont(++m);
					}
					// No font has it: a warning lists the fonts tried, and the character is
					// skipped (two chars for a pair). runStyle stays null, so the outer loop
					// starts a new run.
					if (localPDFFont2 == null) {
						String str = "" + this.style.getFont().getBaseName()
								+ "";
						// drop a subset prefix from the font name
						if ((str.length() > 7) && (str.charAt(7) == 43)) {
							str = "" + str.substring(8);
						}
						if (m > 0) {
							for (int n = 0; n < m; n++) {
								String str2 = this.style.getBackupFont(n)
										.getBaseName();
								if ((str2.length() > 6) && (str2.charAt(6) == 43)) {
									str2 = str2.substring(7);
								}
								str = str
										+ (n == m - 1 ? strings2[12]
												: strings2[10])
										+ str2 + "";
							}
						}
						PDF.logWarning(strings2[9], strings2[11]
								+ Integer.toHexString(k)
								+ strings2[8] + str);
						this.runStart += 1;
						if (k > 65535) {
							this.runStart += 1;
						}
						this.runStyle = null;
					} else {
						// A clone of the style with the backup font at the same size.
						this.runStyle = ((PDFStyle) this.style.clone());
						this.runStyle.setFont(localPDFFont2, this.style.getFontSize());
					}

					if (this.runStyle != null) {
						this.runLength = 0;
						// The backup run takes characters the main font lacks and the backup has,
						// plus ignorable ones.
						while (this.runStart + this.runLength < this.length) {
							k = this.chars[(this.offset + this.runStart
									+ this.runLength)];
							if ((k >= 55296) && (k <= 56319)) {
								k = PDFFont.combineSurrogates(k,
										this.chars[(this.offset + this.runStart
												+ ++this.runLength)]);
							}
							int i4 = PDFFont.normalizeChar(k);
							if ((PDFFont.isIgnorable(i4))
									|| ((!localPDFFont.isDefined(i4)) && (localPDFFont2
											.isDefined(i4)))) {
								this.runLength += 1;
							} else {
								if (i4 > 65535) {
									this.runLength -= 1;
								}
								break;
							}
						}
					}
				}
				if (j != 0) {
					// Lowercase small caps runs use 0.8 of the size, and the track kerning is
					// divided by the same factor.
					this.runStyle = ((PDFStyle) this.style.clone());

					this.runStyle.setFont(this.runStyle.getFont(),
							this.style.getFontSize() * 0.8F);

					this.runStyle.setTrackKerning(this.runStyle.getTrackKerning() / 0.8F);
				}
			}
			// True while characters remain after runStart.
			return this.runStart < this.length;
		}

		PDFStyle getRunStyle() {
			return this.runStyle;
		}

		/**
		 * Word spacing is written in thousandths of the font size: 1.2 at size 12 gives 100. An
		 * IOException is logged, not thrown.
		 */
		void writeRun(OutputStream paramOutputStream) {
			try {
				this.runStyle.getFont().writeTextArray(this.chars,
						this.offset + this.runStart, this.runLength,
						this.runStyle.getTrackKerning(),
						this.wordSpacing / this.runStyle.getFontSize() * 1000.0F,
						paramOutputStream);
			} catch (IOException localIOException) {
				PDF.logWarning(strings2[0], localIOException
						.toString());
			}
		}

		/**
		 * A single character is first XORed with 0x21; other input is returned unchanged.
		 */
		private static char[] toXorChars(String paramString) {
			char[] arrayOfChar = paramString.toCharArray();
			if (arrayOfChar.length == 1)
				arrayOfChar[0] = (char) (arrayOfChar[0] ^ 0x21);
			return arrayOfChar;
		}

		/**
		 * XORs each character with the five-character key in turn, then interns the result.
		 */
		private static String xorDecode(char[] paramArrayOfChar) { int i = paramArrayOfChar.length;
			for (int j = 0; j < i; j++)
				paramArrayOfChar[j] = (char) (paramArrayOfChar[j] ^ " XK\020!"
						.charAt(j % 5));
			return new String(paramArrayOfChar).intern();
		}

	}
}
