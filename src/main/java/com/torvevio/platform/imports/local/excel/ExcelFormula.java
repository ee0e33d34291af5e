/*
 * Holds one immutable formula string, set in the constructor and read back unchanged.
 */
package com.torvevio.platform.imports.local.excel;

/**
 * 写入excel单元格的公式（不带前导"="）
 *
 */
public class ExcelFormula {

    private String formula;

    public ExcelFormula(String formula) {
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }
}
