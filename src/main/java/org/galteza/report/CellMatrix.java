/*
 * Stores cell objects in a sparse map keyed by column and row, with width and height kept one past
 * the largest index set. normalize collapses each row that holds the same cells as the row below
 * it, lowering shared cells' rowSpan and recording the row; getCell then skips recorded rows, so
 * callers see compacted row numbers while storage keeps the old positions.
 */
package org.galteza.report;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

final class CellMatrix {

    private LongMap cells;
    private int width, height, removedRowCount;
    /**
     * Rows removed by normalize, kept in nondecreasing order; only the first removedRowCount
     * entries are in use.
     */
    private int[] removedRows;

    public CellMatrix() {
        cells = new SparseArray();
        height = 0;
        width = 0;
        removedRows = new int[100];
    }

    /**
     * Keys stay distinct only while x is below 128.
     */
    private long cellKey(int x, int y) {
        return (y * 128L + x);
    }

    public void setCell(int x, int y, Td td) {
        if (x >= width)
            width = x + 1;
        if (y >= height)
            height = y + 1;
        cells.put(cellKey(x, y), td);
    }

    public Td getCell(int x, int y) {
        // Each recorded row at or below y moves the read down one stored row, and the scan stops
        // at the first larger entry; with removedRows {2, 2}, getCell(x, 2) reads stored row 4.
        int yy = y;
        for (int i = 0; i < removedRowCount; i++) {
            if (y >= removedRows[i]) {
                yy++;
            }
            else {
                break;
            }
        }
        return ((Td) cells.get(cellKey(x, yy)));
    }

    private void removeRow(int y) {
        if (removedRowCount == removedRows.length - 1) {
            int[] temp = new int[removedRows.length * 2];
            System.arraycopy(removedRows, 0, temp, 0, removedRows.length);
            removedRows = temp;
        }
        removedRows[removedRowCount++] = y;
        --height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Answer the first row at or after row y which has at least one empty cell. */
    public int nextCellRow(int y) {
        int xcount = getWidth();
        if (xcount == 0)
            return y;
        for (;; y++) {
            for (int x = 0; x < xcount; x++) {
                if (getCell(x, y) == null) {
                    return y;
                }
            }
        }
    }

    public void normalize() {
        int xcount = getWidth();
        int ycount = getHeight();
        Td[][] tds = new Td[xcount][ycount];
        for (int y = 0; y < ycount - 1; y++) {
            boolean same = true;
            for (int x = 0; same && x < xcount; x++) {
                // Cells are compared by reference, so rows match only when they hold the same
                // objects or both nulls.
                same = getCell(x, y) == getCell(x, y + 1);
            }
            if (same) {
                for (int x = 0; x < xcount; x++) {
                    Td td = getCell(x, y);
                    if (td != null && (x == 0 || td != getCell(x - 1, y))) { // once for a cell spanning columns
                        // A cell with rowSpan 2 covering rows 0 and 1 ends with rowSpan 1; the
                        // clamp keeps it at least 1.
                        td.rowSpan--;
                        if (td.rowSpan <= 0)
                            td.rowSpan = 1;
                    }
                }
                removeRow(y);
                ycount--;
                // Stepping back re-tests the same index against its new neighbour, so runs of
                // three or more equal rows collapse fully.
                y--;
            }
        }
    }

    public void append(CellMatrix cellMatrix) {
        int ycount = getHeight() + removedRowCount; // stored past the rows normalize removed, where getCell reads them
        int cellYCount = cellMatrix.getHeight();
        int cellXCount = cellMatrix.getWidth();
        for (int x = 0; x < cellXCount; x++) {
            for (int y = 0; y < cellYCount; y++) {
                this.setCell(x, y + ycount, cellMatrix.getCell(x, y));
            }
        }
        // setCell left height counting removed rows; height 3 with one removed row gives ycount 4,
        // rows written at 4 and 5, and height 4 - 1 + 2 = 5.
        height = ycount - removedRowCount + cellYCount;
    }
}
