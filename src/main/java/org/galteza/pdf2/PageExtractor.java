/*
 * Extracts positioned text runs and images from one PDF page, then lays the text out as a grid of
 * character rows and columns. The constructor reads the page bounds and calls extractContent. That
 * method paints the content stream into textUnordered with the box origin moved to zero, then
 * moves every Image entry into images. Each call to getTextInDisplayOrder or getTextAsStringBuffer
 * reruns layoutLines. layoutLines wraps each Text in a TextLine, merges overlapping runs and sorts
 * them top to bottom, then left to right. It then gives each run an indent and a row index in
 * lines and rows, and sizeCache and medianFontSize keep their values from one layout pass to the
 * next.
 */
package org.galteza.pdf2;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.galteza.util.IdentityMap;
import org.galteza.util.MetaString;

/**
 * PageExtractor provides a way to extract text and images from
 * a page of a PDF file.
 */

public class PageExtractor extends ContentStreamPainter {

    /**
     * Page whose content stream and boxes are read; it is fixed at construction.
     */
    private final PDFPage page;
    /**
     * Bounds of the chosen page box in page units: left and bottom are its lower-left corner,
     * right and top its upper-right corner.
     */
    private final float left;
    private final float bottom;
    private final float right;
    private final float top;
    /**
     * Box height, used to flip image y coordinates and, together with right minus left, as the
     * default text area.
     */
    private final float height;

    /**
     * Maps a run's left x (Double) to an Integer[2] column entry: [0] is the row index in rows,
     * [1] the absolute character indent. Lookups go through findSizeEntry, which tolerates a
     * difference of 0.01, and layoutLines never clears the map.
     */
    private HashMap sizeCache = new HashMap();
    /**
     * Median of the positive font sizes, set by layoutLines and used as the unit for character
     * gaps; it stays 0 when no text has a positive size.
     */
    private double medianFontSize = 0;

    // unordered list of text drawings in document
    private ArrayList textUnordered;

    // lines of text, each one a list of TextLine instances
    private ArrayList lines;

    // rows of text, each one a list of TextLine instances
    private ArrayList rows;

    // list of Image instances found on the page
    private ArrayList images;

    /**
     * Does all extraction eagerly, so the text and image lists are ready once construction
     * returns.
     */
    PageExtractor(PDFPage page, IdentityMap resources) {

        this.page = page;

        // Resources are set before extractContent runs, because that method paints the stream
        // through this painter.
        setResources(resources);

        // Reads two named boxes. When the page lacks the second one, the first is used in its
        // place.
        float[] box = page.getBox(lookupStrings[0]), box2 = page.getBox(lookupStrings[1]);
        if (box2 == null) {
            box2 = box;
        }

        // Box arrays are read as [left, bottom, right, top]; for example, [0, 0, 612, 792] gives a
        // height of 792.
        this.right = box2[2];
        this.left = box2[0];
        this.top = box2[3];
        this.bottom = box2[1];
        this.height = top - bottom;

        extractContent();
    }

    /**
     * Return an unmodifiable {@link Collection} of {@link Text} objects, in the order
     * they are laid out on the page.
     */
    public Collection getTextInDisplayOrder() {

        // Flattens lines, then each TextLine, then each of its Text objects, so the result follows
        // line order and then left-to-right order inside each run.
        ArrayList textOrdered = new ArrayList();

        // Layout is recomputed on every call.
        layoutLines();
        for (Iterator i = lines.iterator(); i.hasNext();) {
            for (Iterator j = ((ArrayList) i.next()).iterator(); j.hasNext();) {
                TextLine myTextLine = (TextLine) j.next();
                textOrdered.addAll(myTextLine.getTexts());
            }
        }

        return Collections.unmodifiableCollection(textOrdered);
    }

    /**
     * return all text as Collection, in the order it was drawn
     */
    public Collection getTextUnordered() {
        // Returns the live list, not a copy. After extractContent it holds only Text entries,
        // because Image entries have been moved out.
        return this.textUnordered;
    }

    /**
     * return all text as {@link StringBuffer} on area
     * 
     * @param left
     * @param bottom
     * @param right
     * @param top
     * 
     * @see StringBuffer
     */
    public StringBuffer getTextAsStringBuffer(float left, float bottom, float right, float top) {
        // Swaps reversed coordinates so that left ≤ right and bottom ≤ top before the containment
        // test.
        float temp;
        if (right<left){
            temp=left;
            left=right;
            right=temp;
        }
        if (top<bottom){
            temp=top;
            top=bottom;
            bottom=temp;
        }

        ArrayList arrayList;
        TextLine myTextLine;
        Text myText, myLastText;

        //to order text
        layoutLines();
        StringBuffer myStringBuffer = new StringBuffer();
        Iterator myLines = this.lines.iterator();
        
        for (int j = 0; myLines.hasNext(); j++) {
            arrayList = (ArrayList) myLines.next();

            boolean isFirst = true;
            myLastText = null;

            for (Iterator i = arrayList.iterator(); i.hasNext();) {
                myTextLine = (TextLine) i.next();
                if (isFirst) {
                    // Finds the smallest rowIndex among the runs of this line, starting from 1000.
                    // That count of newlines goes before the line; for example, row indices {2, 3}
                    // give two newlines.
                    int min = 1000;
                    for (Iterator k = arrayList.iterator(); k.hasNext();) {
                        TextLine abc = (TextLine) k.next();
                        min = (abc.getRowIndex() < min) ? abc.getRowIndex() : min;
                    }

                    while (min > 0) {
                        myStringBuffer.append("\n");
                        min=min-1;
                    }
                    isFirst = false;
                }

                // Writes one space per unit of the run's indent. Indents are character columns
                // relative to the end of the previous run.
                for (int indent = 0; indent < myTextLine.getIndent(); indent++) {
                    myStringBuffer.append(" ");
                }

                // loop through the text to get the string and re-calculate the spacing
                LinkedList textLine = myTextLine.getTexts();
                // Resets at each run, so word-gap spaces are only inserted between Texts of the
                // same run.
                myLastText = null;
                for (Iterator k = textLine.iterator(); k.hasNext();) {
                    myText = (Text) k.next();

                    if (myLastText != null) {
                        // Measures the gap in units of 40% of the previous font size. With font
                        // 10, a gap of 5 gives 1.25 and inserts a space, while a gap of 3 gives
                        // 0.75 and inserts none.
                        float spacing = (float) ((myText.getX1() - myLastText.getX4()) / (myLastText.getFontSize() * .40));
                        if (spacing > 0.9) {
                            myStringBuffer.append(" ");
                        }
                    }
                    // place text inside the boundaries if not then insert space characters
                    if (myText.getX1() >= left && myText.getX4() <= right && myText.getY1() >= bottom
                            && myText.getY2() <= top) {
                        // Copies a Text only when its start x, end x4, baseline y1 and upper y2
                        // all lie inside the area.
                        myStringBuffer.append(myText.getText());

                    } else {
                        // A Text outside the area becomes one space per character, so later
                        // columns stay aligned.
                        String textOutput = myText.getText();
                        for (int k1 = 0; k1 < textOutput.length(); k1++) {
                            myStringBuffer.append(" ");
                        }
                    }
                    myLastText = myText;
                }
            }
        }
        return myStringBuffer;
    }

    /**
     * return all text on the page as a {@link StringBuffer}
     */
    public StringBuffer getTextAsStringBuffer() {
        // Uses the whole box. extractContent shifted the origin to the box's lower-left corner, so
        // the box spans 0 to width and 0 to height.
        return getTextAsStringBuffer(0, 0, this.right - this.left, this.height);
    }

    /**
     * return all images as Collection
     * 
     * @see BufferedImage
     */
    public Collection getImages() {
        // Read-only view of the images that extractContent moved out of the painted list.
        return Collections.unmodifiableList(this.images);
    }

    /** Extract all text and image objects */
    private void extractContent() {
        // The null check makes extraction happen at most once per instance.
        if (null == this.textUnordered) {
            this.textUnordered = new ArrayList();
            GraphicsState state = new GraphicsState();
            try {
                this.page.getWidth();
                this.page.flush();
                final InputStream is = this.page.getContentStream();
                // Translates by minus the box origin, so text and image coordinates are relative
                // to the box corner; with left 36, x 36 becomes 0.
                AffineTransform translatedByCropBoxOffset = new AffineTransform(1, 0, 0, 1, -this.left, -this.bottom);
                state.setTransform(translatedByCropBoxOffset);
                // Paints the stream and appends each drawn Text and Image to textUnordered, using
                // the page's inherited entry named by lookupStrings[2].
                paintStream(new ContentStream(is), this.page.getInherited(lookupStrings[2]), null, state, this.textUnordered,
                        new HashSet(), null, null);
                is.close();
            } catch (IOException e) {
                // An IOException while reading the stream is rethrown as an Error whose message
                // starts with lookupStrings[3].
                throw new Error(lookupStrings[3] + e);
            }

            // remove images from list
            this.images = new ArrayList();
            int i = 0;
            for (Iterator j = textUnordered.iterator(); j.hasNext();) {
                Object o = j.next();
                // Flips the two y bounds to measure from the top: with height 792, a y of 100
                // becomes 692. The corner fields x1 to y4 keep their original values.
                if (o instanceof Image) {
                    ((Image) o).bounds[1] = (float) (this.height - ((Image) o).bounds[1]);
                    ((Image) o).bounds[3] = (float) (this.height - ((Image) o).bounds[3]);
                    this.images.add(o);
                    // Removes through the iterator, so the list can change during the walk without
                    // a ConcurrentModificationException.
                    j.remove();
                }
                i++;
            }
        }
    }

    /**
     * check to see if there's an entry in the sizeCache that is +- 0.01
     */
    private Integer[] findSizeEntry(double left) {
        // Scans every key, so when several lie within 0.01 of left, the last match in iteration
        // order wins. A key of 72.005 matches a query of 72.0, and the method returns null when
        // nothing matches.
        Integer[] sizeEntry = null;
        for (Iterator j = this.sizeCache.keySet().iterator(); j.hasNext();) {
            Double myWidth = (Double) j.next();
            if (Math.abs((myWidth.doubleValue() - left)) <= 0.01) {
                sizeEntry = (Integer[]) this.sizeCache.get(myWidth);
            }
        }
        return sizeEntry;
    }

    /** Order Texts on the page into Row/Col notation */
    private void layoutLines() {

        ArrayList textAll = new ArrayList();
        ArrayList linesOffset = new ArrayList();

        // loop through all text objects to create TextLine objects
        for (int i = 0; i < this.textUnordered.size(); i++) {
            // get font size
            Text text = (Text) this.textUnordered.get(i);
            // Every entry is cast to Text, which relies on extractContent having already removed
            // the images.
            double fontSize = text.getFontSize();
            if (fontSize > 0.0) {
                // Zero or negative font sizes are left out of the median but still get a TextLine.
                textAll.add(new Double(fontSize));
            }

            // add text to the linesOffset array base on the left-bottom corner
            TextLine myTextLine = new TextLine(text);
            linesOffset.add(myTextLine);
        }
        if (textAll.size() != 0) {
            // The median is only recomputed when at least one positive size exists; otherwise the
            // previous value, initially 0, stays.
            this.medianFontSize = median(textAll.toArray());
        }

        // (we need to combine TextLine objects)
        for (int i = 0; i < linesOffset.size(); i++) {
            // Merge pass: each run absorbs every other run that canMerge accepts, so after this
            // pass one TextLine can span several Texts.
            TextLine baseLine = (TextLine) linesOffset.get(i);
            boolean foundOverLap = false;

            TextLine overLappingLine;

            for (int i2 = 0; i2 < linesOffset.size(); i2++) {
                overLappingLine = (TextLine) linesOffset.get(i2);
                // skip if same object
                if (overLappingLine.compareTo(baseLine) == 0) {
                    continue;
                }

                if (baseLine.canMerge(overLappingLine)) {
                    foundOverLap = true;
                    baseLine.absorb(overLappingLine);
                    // remove the merged one all-together
                    linesOffset.remove(i2);
                    i2--;
                } else if (foundOverLap) {
                    // Once a merge has happened, the scan stops at the first candidate that cannot
                    // be merged.
                    break;
                }
            }
        }

        Object[] array = linesOffset.toArray();
        // Sorts by TextLine.sortKey: higher bottoms come first, then smaller left x; for example,
        // bottom 700 sorts before bottom 680.
        Arrays.sort(array);
        linesOffset = new ArrayList(Arrays.asList(array));

        // reset / init
        ArrayList lineRow = new ArrayList();
        ArrayList myLineRow = new ArrayList();
        TextLine lastTextLine = null;

        this.lines = new ArrayList();
        this.rows = new ArrayList();
        int lineIndent = 0;
        int myRowIndex = 0;
        for (int i = 0; i < linesOffset.size(); i++) {
            TextLine myTextLine = (TextLine) linesOffset.get(i);

            if (lastTextLine != null) {

                // The test below casts only the bottom difference to int before dividing by the
                // average font size. With equal bottoms and fonts of 10, the result is 0, which is
                // ≤ 1. The run then continues the line when its left lies past
                // lastTextLine.getTop(), which holds the end x of that run's text.
                float fontA = lastTextLine.getLastText().getFontSize();
                float fontB = myTextLine.getFirstText().getFontSize();

                // this text continues the current line to the right of the previous one
                if ((int) (lastTextLine.getBottom() - myTextLine.getBottom())
                        / ((fontA + fontB) / 2) <= 1
                        && myTextLine.getLeft() > lastTextLine.getTop()) {

                    // Moving right within a line advances to the next row index, creating that row
                    // if needed.
                    myRowIndex++;
                    if (this.rows.size() <= myRowIndex) {
                        this.rows.add(new ArrayList());
                    }

                    // find a Col position match
                    Integer[] s = findSizeEntry(myTextLine.getLeft());
                    if (s != null) {
                        // adjust rows as necessary
                        if (s[0].intValue() < myRowIndex) {
                            ArrayList previousRow = (ArrayList) this.rows.get(myRowIndex - 1);
                            ArrayList currentRow = (ArrayList) this.rows.get(myRowIndex);
                            for (int k = 0; k < previousRow.size(); k++) {
                                TextLine o3 = (TextLine) previousRow.get(k);
                                if (Math.abs((o3.getLeft() - myTextLine.getLeft())) <= 0.01) {
                                    previousRow.remove(k);
                                    currentRow.add(o3);
                                    k--;
                                }
                            }
                            s[0] = new Integer(myRowIndex);
                        }
                        myRowIndex = s[0].intValue();
                    }

                    // detect nested rows and split
                    ArrayList row = (ArrayList) this.rows.get(myRowIndex);
                    for (int k = 0; !row.isEmpty() && k < row.size(); k++) {
                        TextLine o2 = (TextLine) row.get((row.size() - 1) - k);
                        if (rowGap(o2, myTextLine) == 1) {
                            TextLine o3 = o2.splitAt(myTextLine.getLeft());
                            if (o3 != null) {
                                placeInRow(myRowIndex + 1, o3, (ArrayList) this.lines.get((this.lines
                                        .size() - 2)
                                        - k));
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // find a Col position match
                    s = findSizeEntry(myTextLine.getLeft());
                    if (s == null) {
                        s = new Integer[2];
                        s[1] = new Integer(lineIndent
                                + (int) ((myTextLine.getLeft() - lastTextLine.getTop()) / (this.medianFontSize * .40)));
                        s[0] = new Integer(myRowIndex);
                        this.sizeCache.put(new Double(myTextLine.getLeft()), s);
                    }
                    myRowIndex = s[0].intValue();
                    // check for rows to adjust
                    if (myRowIndex <= this.rows.size() - 2) {
                        ArrayList nextRow = (ArrayList) this.rows.get(myRowIndex + 1);
                        if (!nextRow.isEmpty()) {
                            TextLine o2 = (TextLine) nextRow.get(nextRow.size() - 1);
                            if (rowGap(o2, myTextLine) == 1) {
                                TextLine o3 = myTextLine.splitAt(o2.getLeft());
                                if (o3 != null) {
                                    linesOffset.add(i + 1, o3);
                                }
                            }
                        }
                    }

                    // don't overlap with previous text out same or the previous row
                    int indent = s[1].intValue() - lineIndent;
                    if (indent < 0) {
                        // move the rest of the nested text out
                        s[1] = new Integer(s[1].intValue() + Math.abs(indent) + 1);
                        this.sizeCache.put(new Double(myTextLine.getLeft()), s);
                        ArrayList currentRow = (ArrayList) this.rows.get(myRowIndex);
                        indent = Math.abs(indent) + 1;
                        for (int i3 = currentRow.size() - 1; i3 >= 0; i3--) {
                            TextLine myLineToMove = (TextLine) currentRow.get(i3);
                            if (myLineToMove.getSpacing() > 2) {
                                break;
                            }
                            myLineToMove.setIndent(myLineToMove.getIndent() + indent);
                        }
                        indent = 1;
                    }
                    myTextLine.setIndent(indent);

                    // Advances the line column by this run's indent plus its character count.
                    lineIndent += myTextLine.getIndent() + myTextLine.getLength2();
                    TextLine o2;
                    int rowGap;
                    // The run's rowIndex, later used as a newline count, is the rowGap to the last
                    // run already in its row, and that run's spacing gets the same value. With no
                    // such run, the previous run's rowIndex is reused.
                    if (!row.isEmpty()
                            && (o2 = (TextLine) row.get(row.size() - 1)) != null) {
                        rowGap = rowGap(o2, myTextLine);
                        o2.setSpacing(rowGap);
                        myTextLine.setRowIndex(rowGap);
                    } else {
                        myTextLine.setRowIndex(lastTextLine.getRowIndex());
                    }

                    // The run is recorded both in its row and in the current line.
                    myLineRow = (ArrayList) this.rows.get(myRowIndex);
                    myLineRow.add(myTextLine);
                    lineRow.add(myTextLine);
                } else {
                    //
                    // here we know that this Text object is a new line
                    //

                    // test if another object that below this one is not more to the left
                    if (i < linesOffset.size() - 1) {
                        // Looks one run ahead. When the next run sits within one average font size
                        // below and starts further left, the two swap places, so the leftmost run
                        // opens the new line.
                        TextLine lastTextLine2 = (TextLine) linesOffset.get(i + 1);
                        float fontA2 = lastTextLine2.getLastText().getFontSize();
                        float fontB2 = myTextLine.getFirstText().getFontSize();
                        if ((int) (myTextLine.getBottom() - lastTextLine2.getBottom())
                                / ((fontA2 + fontB2) / 2) < 1
                                && lastTextLine2.getLeft() < myTextLine.getLeft()) {
                            myTextLine = lastTextLine2;
                            linesOffset.remove(i + 1);
                            linesOffset.add(i, myTextLine);
                        }
                    }

                    // trash follows the chain of split pieces, so each new piece becomes the next
                    // run tested against this line's left.
                    TextLine trash = myTextLine;
                    // detect nested rows and split
                    for (int k = 0; k < myLineRow.size(); k++) {
                        TextLine o2 = (TextLine) myLineRow.get((myLineRow.size() - 1) - k);
                        if (rowGap(o2, trash) == 1) {
                            TextLine o3 = o2.splitAt(trash.getLeft());
                            if (o3 != null) {
                                // Pieces go into the next row and into the line k + 1 from the end
                                // of lines, which is the last line when k is 0.
                                placeInRow(myRowIndex + 1, o3, (ArrayList) this.lines.get((this.lines
                                        .size() - 1)
                                        - k));
                                trash = o3;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // find a Col position match
                    Integer[] s = findSizeEntry(myTextLine.getLeft());
                    if (s == null) {
                        s = new Integer[2];
                        s[1] = new Integer((int) ((myTextLine.getLeft() / (this.medianFontSize * .40))));
                        s[0] = new Integer(0);
                        this.sizeCache.put(new Double(myTextLine.getLeft()), s);
                    }
                    myRowIndex = s[0].intValue();

                    // adjust the spacing of the previous element
                    myLineRow = (ArrayList) this.rows.get(myRowIndex);
                    // The run's rowIndex is the rowGap to the last run of its row, and that
                    // earlier run's spacing is set to the same value. Its indent is the absolute
                    // column, because nothing precedes it in the line.
                    trash = (TextLine) myLineRow.get(myLineRow.size() - 1);
                    int rowGap = rowGap(trash, myTextLine);
                    trash.setSpacing(rowGap);
                    myTextLine.setRowIndex(rowGap);
                    myTextLine.setIndent(s[1].intValue());
                    myLineRow.add(myTextLine);

                    // add line
                    lineRow = new ArrayList();
                    lineRow.add(myTextLine);
                    this.lines.add(lineRow);

                    // split rows
                    // Row adjustment
                    if (myRowIndex < this.rows.size() - 1) {
                        ArrayList nextRow = (ArrayList) this.rows.get(myRowIndex + 1);
                        if (!nextRow.isEmpty()) {
                            TextLine o2 = (TextLine) nextRow.get(nextRow.size() - 1);
                            int rowGap2 = rowGap(o2, myTextLine);
                            if (rowGap2 == 1) {
                                TextLine o3 = myTextLine.splitAt(o2.getLeft());
                                if (o3 != null) {
                                    linesOffset.add(i + 1, o3);
                                }
                            }
                        }
                    }
                    // update index vars
                    lineIndent = myTextLine.getIndent() + myTextLine.getLength2();
                }
            } else {
                // starting text
                myTextLine.setIndent((int) (myTextLine.getLeft() / (myTextLine.getFirstText()
                        .getFontSize() * .40)));
                // The first run takes its indent and rowIndex from its own font size rather than
                // the median. With left 72 and font 12 the indent is 15; with top 792, bottom 700
                // and font 10, the rowIndex is 92 / 4 = 23.
                myTextLine.setRowIndex((int) ((this.top - myTextLine.getBottom()) / (myTextLine
                        .getFirstText().getFontSize() * .40)));

                lineRow.add(myTextLine);
                this.lines.add(lineRow);
                myLineRow.add(myTextLine);
                this.rows.add(myLineRow);

                // add this column to size position cache
                Integer[] s = new Integer[2];
                // Seeds the column cache with this run's left at row 0.
                s[1] = new Integer(myTextLine.getIndent());
                s[0] = new Integer(0);
                this.sizeCache.put(new Double(myTextLine.getLeft()), s);

                lineIndent = myTextLine.getIndent() + myTextLine.getLength2();
            }
            // The next iteration compares against this run, which may be the look-ahead run
            // swapped in above.
            lastTextLine = myTextLine;
        }
    }

    // vertical distance between two lines, measured in lines of their average font size
    private int rowGap(TextLine o2, TextLine myTextLine) {
        // Uses the first Text of each run. A fraction above 0.7 rounds up and the result is at
        // least 1: bottoms 700 and 686 with fonts 10 give 1.4, which becomes 1; bottoms 700 and
        // 682 give 1.8, which becomes 2; equal bottoms give 1.
        float fontA = o2.getFirstText().getFontSize();
        float fontB = myTextLine.getFirstText().getFontSize();
        float spacing = Math.abs(o2.getBottom() - myTextLine.getBottom())
                / ((fontA + fontB) / 2);
        return (int) Math.max(1, ((spacing % 1) > .70) ? spacing + 1 : spacing);
    }

    /** Insert the {@link TextLine} into the specified row */
    private void placeInRow(int rowIndex, TextLine myTextLine, ArrayList line) {

        // Reuses the row at rowIndex when it exists; otherwise one new row is appended at the end
        // of rows.
        ArrayList myLineRow = new ArrayList();
        if (rowIndex < this.rows.size()) {
            myLineRow = (ArrayList) this.rows.get(rowIndex);
        } else {
            this.rows.add(myLineRow);
        }

        // add to row logic
        boolean flag = false;
        // Inserts before the first run whose bottom is lower on the page. When there is none, the
        // run goes at the end.
        for (int k = 0; k < myLineRow.size(); k++) {
            TextLine trash = (TextLine) myLineRow.get(k);
            if (myTextLine.getBottom() > trash.getBottom()) {
                myLineRow.add(k, myTextLine);
                flag = true;
                break;
            }
        }
        if (!flag) {
            myLineRow.add(myTextLine);
        }
        // The run also joins the given line, at its end.
        line.add(myTextLine);

        // figure out the right indent
        int lineIndent = 0;
        TextLine lastTextLine = null;
        Iterator lines = line.iterator();
        while (lines.hasNext()) {
            TextLine trash = (TextLine) lines.next();
            if (trash.compareTo(myTextLine) == 0) {
                break;
            }
            lineIndent += trash.getIndent() + trash.getLength2();
            lastTextLine = trash;
        }

        // A new column entry takes the preceding columns plus the gap from the end of
        // lastTextLine, measured in 40% of the median font size.
        Integer[] s = findSizeEntry(myTextLine.getLeft());
        if (s == null) {
            s = new Integer[2];
            s[1] = new Integer(lineIndent
                    + (int) ((myTextLine.getLeft() - lastTextLine.getTop()) / (this.medianFontSize * .40)));
            s[0] = new Integer(rowIndex);
            this.sizeCache.put(new Double(myTextLine.getLeft()), s);
        }
        // The stored indent is relative to the columns already used in the line.
        int indent = s[1].intValue() - lineIndent;
        myTextLine.setIndent(indent);
    }

    /**
     * Turns a direction vector into degrees. For example, (1, 0) gives 180, (0, 1) gives 270, (-1,
     * 0) gives 0, and (1, 1) gives 225.
     */
    private static float angleOf(float x, float y) {

        double a;
        if (y == 0) {
            a = (x < 0) ? -1 * Math.PI / 2 : Math.PI / 2;
        } else {
            a = Math.atan(x / y);
            if (y < 0) {
                a += Math.PI;
            }
        }
        a = 630.0 - a * 180.0 / Math.PI;
        return (float) a % 360;
    }

    // median of an array of Double values
    private static double median(Object[] list) {
        // Sorts the caller's array in place. An even length averages the two middle values, so {8,
        // 10, 12, 14} gives 11, and an odd length takes the middle one, so {8, 10, 12} gives 10.
        // Callers must not pass an empty array.
        Arrays.sort(list);
        int candidate = list.length / 2;
        if (list.length % 2 == 0) {
            return ((Double) list[candidate] + (Double) list[candidate - 1]) / 2;
        }
        return (Double) list[candidate];
    }

    // XOR decoding of the lookup strings
    private static char[] toXorChars(String text) {
        // Only a one-character input is changed; longer inputs pass through unchanged.
        char[] result = text.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (0x51 ^ result[0]);
        }
        return result;
    }

    /**
     * XORs each char with one of five keys picked by its position mod 5, then interns the result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, size = chars.length; i < size; i++) {
            final char lookup;
            switch (i % 5) {
                case 0:
                    lookup = 0x76;
                    break;
                case 1:
                    lookup = 0x55;
                    break;
                case 2:
                    lookup = 0x7F;
                    break;
                case 3:
                    lookup = 0x17;
                    break;
                default:
                    lookup = 0x51;
                    break;
            }
            chars[i] = (char) (lookup ^ chars[i]);
        }
        return new String(chars).intern();
    }

    /**
     * Built once when the class initialises; the constructor and extractContent read entries by
     * index.
     */
    private static String[] lookupStrings = { decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")) };

    /**
     * Text object to return text and information such as rendering color, size and location-based attributes
     * 
     * @see Comparable
     */
    public static class Text implements Comparable {

        /**
         * A Text is one painted string with its four corners, font and paint. Layout uses x1/y1 as
         * its start and baseline, x4 as its end x and y2 as its upper y.
         */
        private String fontName;
        private String text;
        private final float x1;
        private final float y1;
        private final float x2;
        private final float y2;
        private final float x3;
        private final float y3;
        private final float x4;
        private final float y4;
        private final float fontSize;
        private final Paint color;
        /**
         * Set by TextLine.absorb when this text overlaps a text with a larger font; updateBounds
         * then leaves it out of the run's vertical bounds.
         */
        private boolean marked;

        Text(String textIn, float x1In, float y1In, float x2In, float y2In, float x3In,
                float y3In, float x4In, float y4In, float fontSizeIn, String fontNameIn,
                Paint colorIn) {

            // Text is cleaned once at construction; the copy constructor reuses the
            // already-cleaned string.
            this.text = cleanText(textIn);
            
            // When PDF.isLicensed() returns false, every 'e' in the stored text becomes 'a'.
            if (!PDF.isLicensed()) {
                text = text.replace('e', 'a');
            }

            this.x1 = x1In;
            this.y1 = y1In;
            this.x2 = x2In;
            this.y2 = y2In;
            this.x3 = x3In;
            this.y3 = y3In;
            this.x4 = x4In;
            this.y4 = y4In;
            this.fontSize = fontSizeIn;
            this.fontName = fontNameIn;
            this.color = colorIn;
        }

        /**
         * Copies all fields except marked, so every copy starts unmarked.
         */
        Text(Text textIn) {
            this.text = textIn.text;
            this.x1 = textIn.x1;
            this.y1 = textIn.y1;
            this.x2 = textIn.x2;
            this.y2 = textIn.y2;
            this.x3 = textIn.x3;
            this.y3 = textIn.y3;
            this.x4 = textIn.x4;
            this.y4 = textIn.y4;
            this.fontSize = textIn.fontSize;
            this.fontName = textIn.fontName;
            this.color = textIn.color;

        }

        float getX1() {
            return this.x1;
        }

        float getY2() {
            return this.y2;
        }

        float getY1() {
            return this.y1;
        }

        float getX4() {
            return this.x4;
        }

        /** Return the length of the text in PDF text units */
        public float getLength() {
            // Euclidean distance from corner 1 to corner 4; a run from (0, 0) to (30, 40) has
            // length 50.
            float dx = this.x4 - this.x1;
            float dy = this.y4 - this.y1;
            return (float) (Math.sqrt((dx * dx) + (dy * dy)));
        }

        /** Return the font size */
        public float getFontSize() {
            return this.fontSize;
        }

        /**
         * Joins the text, integer font size, font name and angle, separated by entries of Text's
         * own lookup table.
         */
        public java.lang.String toString() {
            /**
             * return String representation of Text
             */
            return lookupStrings[4]
                    + this.text
                    + lookupStrings[0]
                    + (int) this.fontSize
                    + lookupStrings[2]
                    + this.fontName
                    + lookupStrings[1]
                    + getAngle()
                    + lookupStrings[3];
        }

        // sort value: top to bottom, then left to right
        private int sortKey() {
            // y1 dominates: one unit of y weighs 300000 against 100 for x. With y1 700 and x1 50
            // the key is -209995000, and a higher y1 sorts earlier.
            return (int) (-y1 * 300000) + (int) (x1 * 100);

        }

        public int compareTo(Object arg0) {
            // Orders by the difference of the two sort keys.
            return sortKey() - ((Text) arg0).sortKey();
        }

        /** Return the coordinates enclosing the text, relative to the bottom left corner */
        public float[] getCorners() {
            // Builds a fresh array on each call, so callers cannot change the fields through it.
            return new float[] { this.x1, this.y1, this.x2, this.y2, this.x3, this.y3, this.x4,
                    this.y4 };
        }

        /**
         * Return the angle of rotation of the text in degrees
         */
        public float getAngle() {
            // Angle of the baseline from corner 1 to corner 4, computed by angleOf.
            return angleOf(x4 - x1, y4 - y1);
        }

        /** Return the Color that this was Painted in */
        public Paint getColor() {
            return color;
        }

        /** Return the font name */
        public String getFontName() {
            return fontName;
        }

        /** Return the text */
        public String getText() {
            return this.text.toString();
        }

        /**
         * Private, but TextLine reaches these accessors because both are nested in PageExtractor.
         */
        private boolean isMarked() {
            return this.marked;
        }

        private void setMarked(boolean in) {
            this.marked = in;
        }
        
        private String cleanText(String inputString) {

            // Applies MetaString.replace five times in sequence, each call with an empty string
            // and one lookup entry, using entries 5, 6, 9, 7 and 8 in that order.
            String newString = MetaString.replace(inputString, "", lookupStrings[5]);
            newString = MetaString.replace(newString, "", lookupStrings[6]);
            newString = MetaString.replace(newString, "", lookupStrings[9]);
            newString = MetaString.replace(newString, "", lookupStrings[7]);
            newString = MetaString.replace(newString, "", lookupStrings[8]);
            return newString;
        }

        /**
         * Only a one-character input is changed before the positional XOR.
         */
        private static char[] decodeChars(String text) {

            char[] result = text.toCharArray();
            if (result.length == 1) {
                result[0] = (char) (0x60 ^ result[0]);
            }
            return result;
        }

        /**
         * Same positional scheme as the outer decodeString, with its own five keys.
         */
        private static String decodeString(char[] chars) {
            for (int i = 0, size = chars.length; i < size; i++) {
                final char lookup;
                switch (i % 5) {
                    case 0:
                        lookup = 0x7A;
                        break;
                    case 1:
                        lookup = 0x5F;
                        break;
                    case 2:
                        lookup = 0x38;
                        break;
                    case 3:
                        lookup = 0x16;
                        break;
                    default:
                        lookup = 0x60;
                        break;
                }
                chars[i] = (char) (lookup ^ chars[i]);
            }
            return new String(chars).intern();
        }

        /**
         * Text's own ten-entry table, built when Text initialises; toString and cleanText read it
         * by index.
         */
        private static String lookupStrings[] = { decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")) };

    }

    /**
     * A run of {@link Text} objects on one line, with its bounds, indent and row position
     */
    private class TextLine implements Comparable {
        /**
         * left is the first text's x1 and bottom its baseline y1. right holds the highest upper y
         * (y2), top holds the furthest end x (x4), and layoutLines and canMerge read them in those
         * meanings.
         */
        private float left;
        private float top;
        private float right;
        private float bottom;
        /**
         * Kept ordered by x1, because absorb inserts each text before the first one starting at or
         * right of it.
         */
        private LinkedList texts;
        private StringBuffer buffer;
        /**
         * Character count of buffer, used as the run's width in character columns.
         */
        private int length;
        /**
         * Newline count to the run above it in its row, set by layoutLines and read by
         * getTextAsStringBuffer.
         */
        private int rowIndex = 0;
        /**
         * rowGap to the next run in the same row; a value above 2 stops the shift loop in
         * layoutLines.
         */
        private int spacing = 0;
        private int indent = 0;
        private int depth = 0;

        /**
         * Stores a copy of the Text, so marks set later do not touch the painted list. A null Text
         * leaves zero bounds and no texts list.
         */
        TextLine(Text textIn) {
            if (textIn != null) {
                this.buffer = new StringBuffer();
                this.buffer.append(textIn.getText());
                this.texts = new LinkedList();
                Text newText = new Text(textIn);
                this.left = newText.getX1();
                this.bottom = newText.getY1();
                this.right = newText.getY2();
                this.top = newText.getX4();
                this.length = this.buffer.length();
                this.texts.addFirst(newText);
            } else {
                this.left = this.bottom = this.right = this.top = 0f;
                this.length = 0;
            }
        }

        private LinkedList getTexts() {
            return this.texts;
        }

        /**
         * Inserts each text in x1 order and marks overlaps. It then rebuilds bounds and buffer
         * from the merged list.
         */
        private void absorb(TextLine myTextLine) {
            if (this.buffer == null) {
                this.buffer = new StringBuffer();
                this.texts = new LinkedList();
            }
            LinkedList texts = myTextLine.getTexts();

            for (int i = 0; i < texts.size(); i++) {
                Text myText = (Text) texts.get(i);
                Text base = null;
                boolean inserted = false;

                for (int j = 0; j < this.texts.size(); j++) {
                    base = (Text) (this.texts).get(j);
                    if (myText.getX1() <= base.getX1()) {
                        (this.texts).add(j, myText);
                        inserted = true;
                        break;
                    }
                }

                if (!inserted) {
                    (this.texts).add(myText);
                }
                // check if the text should be marked because it overlaps another text
                if ((myText.getY1() != base.getY1())&&(((myText.getY1() < base.getY2()) && (myText.getY2() > base.getY2()))
                        || ((myText.getY2() < base.getY2()) && (myText.getY2() > base.getY1())))
                        && (Math.abs(myText.getFontSize() - base.getFontSize()) > 2)) {
                    // Applies when the baselines differ, the vertical spans overlap and font sizes
                    // differ by more than 2; the smaller-font text is marked. For example, base y
                    // 700 to 712 at font 12 and a text at y 705 to 709 with font 6 marks the
                    // font-6 text.
                    if (myText.getFontSize() > base.getFontSize()) {
                        base.setMarked(true);
                    } else {
                        myText.setMarked(true);
                    }
                }
            }
            // Recomputes the bounds and text from the merged, ordered list.
            updateBounds();
        }

        /**
         * Splits only when left lies more than 0.01 right of this run's left. From the first text
         * after index 0 whose x1 is within 0.01 of left, that text and all later ones move into a
         * new run. The method returns null when nothing matches.
         */
        private TextLine splitAt(double left) {
            if (!((Math.abs((left - this.getLeft())) <= 0.01) || (this.getLeft() > (left + 0.01)))) {

                // look for the split left
                TextLine trash = null;
                boolean flag = false;
                for (int i = 1; i < this.texts.size(); i++) {
                    Text myText = (Text) this.texts.get(i);
                    if (((Math.abs((myText.getX1() - left)) <= 0.01) || flag)) {
                        flag = true;
                        if (trash == null) {
                            trash = new TextLine(myText);
                        } else {
                            trash.absorb(new TextLine(myText));
                        }
                        this.texts.remove(i);
                        i--;
                    }
                }
                if (trash != null) {
                    // The split-off run takes this run's rowIndex and spacing, and this run's
                    // bounds are rebuilt from the texts that remain.
                    trash.setRowIndex(this.getRowIndex());
                    trash.setSpacing(this.getSpacing());
                    top = 0;
                    updateBounds();
                }
                return trash;
            }
            return null;
        }

        float getLeft() {
            return this.left;
        }

        float getRight() {
            return this.right;
        }

        float getTop() {
            return this.top;
        }

        float getBottom() {
            return this.bottom;
        }

        int getLength2() {
            return this.length;
        }

        /**
         * Like getFirstText, this throws NoSuchElementException from LinkedList when the run has
         * no texts.
         */
        private Text getLastText() {
            return (Text) this.texts.getLast();
        }

        private Text getFirstText() {
            return (Text) this.texts.getFirst();
        }

        public String toString() {
            return "" + this.buffer + lookupString + (int) this.left + "" + (int) this.bottom + ""
                    + (int) this.right + "" + (int) this.top;
        }

        /**
         * Same weighting as Text.sortKey, applied to the run's lowest baseline and leftmost x.
         */
        int sortKey() {
            return (int) (-bottom * 300000) + (int) (left * 100);
        }

        public int compareTo(Object arg0) {
            return sortKey() - ((TextLine) arg0).sortKey();
        }

        void setRowIndex(int rowIndexIn) {
            this.rowIndex = rowIndexIn;
        }

        int getRowIndex() {
            return this.rowIndex;
        }

        void setSpacing(int spacingIn) {
            this.spacing = spacingIn;
        }

        int getSpacing() {
            return this.spacing;
        }

        void setIndent(int indentIn) {
            this.indent = indentIn;
        }

        int getIndent() {
            return this.indent;
        }

        /**
         * The first text sets the bounds and later texts widen them. Marked texts never change
         * bottom or right, so a marked first text leaves those two from the previous values. The
         * buffer and length are rebuilt in list order.
         */
        private void updateBounds() {
            Text base = null;
            this.buffer.setLength(0);
            for (Iterator j = this.texts.iterator(); j.hasNext();) {
                Text myText = (Text) j.next();
                if (base == null) {
                    this.left = myText.getX1();
                    this.top = myText.getX4();
                    if (!myText.isMarked()) {
                        this.bottom = myText.getY1();
                        this.right = myText.getY2();
                    }
                } else {
                    this.left = Math.min(this.getLeft(), myText.getX1());
                    this.top = Math.max(this.getTop(), myText.getX4());
                    if (!myText.isMarked()) {
                        this.right = Math.max(this.getRight(), myText.getY2());
                        this.bottom = Math.min(this.getBottom(), myText.getY1());
                    }
                }
                base = myText;
                this.buffer.append(myText.getText());
            }
            this.length = this.buffer.length();
        }

        /**
         * Vertical test: equal bottoms, or spans that overlap through the right (upper y) values,
         * and a smaller-to-larger font ratio above 40%. Fonts 5 and 12 give 41.7 and pass; 4 and
         * 12 give 33.3 and fail.
         */
        private boolean canMerge(TextLine myTextLine) {
            boolean canMerge = false;

            // check if lines overlap and font size is the same
            double differentrow;

            double fontSizeB = myTextLine.getFirstText().fontSize;
            double fontSizeA = this.getFirstText().fontSize;
            double fontRatio = (Math.min(fontSizeB, fontSizeA) / Math.max(fontSizeB, fontSizeA)) * 100;

            if (((this.getBottom() == myTextLine.getBottom())
                    || ((myTextLine.getBottom() <= this.getRight()) && (myTextLine.getRight() >= this.getRight())) || ((myTextLine.getRight() <= this
                    .getRight()) && (myTextLine.getRight() >= this.getBottom())))
                    && (fontRatio > 40)) {

                // Horizontal test: one run starts inside the other's x span, from left to end x
                // (top).
                if ((myTextLine.getLeft() > this.getLeft())
                        && (myTextLine.getLeft() < this.getTop())) {
                    canMerge = true;
                } else if ((this.getLeft() > myTextLine.getLeft()) && (this.getLeft() < myTextLine.getTop())) {
                    canMerge = true;

                } else {
                    // Otherwise the gap is divided by the median, then multiplied by 0.4 and
                    // rounded. With a median of 10, a gap of 12 gives 0.48, which rounds to 0 and
                    // merges; a gap of 13 gives 0.52, which rounds to 1 and does not.
                    differentrow = Math.round(Math.abs((this.getLeft() - myTextLine.getTop())
                            / medianFontSize * .40));

                    if (differentrow == 0) {
                        canMerge = true;
                    } else {
                        differentrow = Math.round(Math.abs((myTextLine.getLeft() - this.getTop())
                                / medianFontSize * .40));

                        if (differentrow == 0) {
                            canMerge = true;
                        }
                    }
                }
            }
            return canMerge;
        }

        /**
         * Only a one-character input is changed before the positional XOR.
         */
        private static char[] decodeChars(String text) {

            char[] result = text.toCharArray();
            if (result.length == 1) {
                result[0] = (char) (0x15 ^ result[0]);
            }
            return result;
        }

        private static String decodeString(char[] chars) {
            for (int i = 0, size = chars.length; i < size; i++) {
                final char lookup;
                switch (i % 5) {
                    case 0:
                        lookup = 0x78;
                        break;
                    case 1:
                        lookup = 0x36;
                        break;
                    case 2:
                        lookup = 0x14;
                        break;
                    case 3:
                        lookup = 0x3D;
                        break;
                    default:
                        lookup = 0x15;
                        break;
                }
                chars[i] = (char) (lookup ^ chars[i]);
            }
            return new String(chars).intern();
        }

        /**
         * Single separator used by toString between the buffer text and the integer bounds.
         */
        private static String lookupString = decodeString(decodeChars(""));

    }

    /**
     * Image object to return images in original size as well as the scaled size based on the positioning
     * 
     * @see BufferedImage
     */
    public static class Image {
        private final BufferedImage image;
        /**
         * Holds x1, y1, x3 and y3. extractContent replaces the two y entries with height minus y,
         * while the corner fields keep the painted values.
         */
        private final float[] bounds;
        float x1, y1, x2, y2, x3, y3, x4, y4;

        Image(BufferedImage imageIn, float x1In, float y1In, float x2In, float y2In, float x3In,
                float y3In, float x4In, float y4In) {
            this.x1 = x1In;
            this.y1 = y1In;
            this.x2 = x2In;
            this.y2 = y2In;
            this.x3 = x3In;
            this.y3 = y3In;
            this.x4 = x4In;
            this.y4 = y4In;
            this.image = imageIn;
            this.bounds = new float[] { x1In, y1In, x3In, y3In };
        }

        /** Return the resolution of the image in DPI across the page width */
        public float getDPIX() {
            // Pixel width over drawn width in points, times 72; 600 pixels drawn across 144 points
            // gives 300.
            return ((float) this.image.getWidth() / (bounds[2] - bounds[0])) * 72;
        }

        /** Return the resolution of the image in DPI across the page height */
        public float getDPIY() {
            // Uses the two flipped y bounds: 600 pixels between flipped values 548 and 692 gives
            // 600 / 144 × 72 = 300.
            return ((float) this.image.getHeight() / (bounds[3] - bounds[1])) * 72;
        }

        /** Return the image data in a {@link BufferedImage} */
        public BufferedImage getImage() {
            return this.image;
        }

        /** Return the coordinates enclosing the drawn image, relative to the page bottom left */
        public float[] getCorners() {
            // Unflipped corners as painted, returned in a new array on each call.
            return new float[] { this.x1, this.y1, this.x2, this.y2, this.x3, this.y3, this.x4,
                    this.y4 };
        }

        /**
         * Return the rotation of the image as an angle in degrees
         */
        public float getAngle() {
            // Angle of the edge from corner 1 to corner 4, using the same scale as Text.getAngle.
            return angleOf(x4 - x1, y4 - y1);
        }
    }

}
