/*
 * A mutable bean describing one column of an export. Setters only assign, so values and the dicts
 * map are kept exactly as given.
 */
package com.torvevio.platform.core.vo.dataview;

import java.io.Serializable;
import java.util.Map;

/**
 * One column of a data view Excel export.
 */
public class DataviewExportExcelFieldVo {

  /**
   * The field key the column is filled from, as distinct from the header text in displayName.
   */
  private String fieldName;

  private String displayName;

  private String fieldType;

  private String format;

  /**
   * An Integer, so it stays null when unset; ordering code must handle null.
   */
  private Integer sortIndex;

  /**
   * Maps strings to strings; the setter keeps the caller's map itself, not a copy.
   */
  private Map<String, String> dicts;

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getFieldType() {
    return fieldType;
  }

  public void setFieldType(String fieldType) {
    this.fieldType = fieldType;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public Integer getSortIndex() {
    return sortIndex;
  }

  public void setSortIndex(Integer sortIndex) {
    this.sortIndex = sortIndex;
  }

  public Map<String, String> getDicts() {
    return dicts;
  }

  public void setDicts(Map<String, String> dicts) {
    this.dicts = dicts;
  }
}
