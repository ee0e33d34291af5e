/*
 * Holds a fixed rectangle of cells as its first and last row and column, set once in the
 * constructor with no setters.
 */
package com.torvevio.platform.imports.local.excel;

/**
 * excel中的一个单元格区域，行列索引均从0开始且包含首尾
 *
 */
public class CellRegion {

    private int firstRow;

    private int footRow;

    private int firstCol;

    private int footCol;

    /**
     * Row bounds come first, then column bounds; none is checked for order or sign.
     */
    public CellRegion(int firstRow, int footRow, int firstCol, int footCol) {
        this.firstRow = firstRow;
        this.footRow = footRow;
        this.firstCol = firstCol;
        this.footCol = footCol;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getFootRow() {
        return footRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public int getFootCol() {
        return footCol;
    }
}
