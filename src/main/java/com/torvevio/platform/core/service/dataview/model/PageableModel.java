package com.torvevio.platform.core.service.dataview.model;

import java.io.Serializable;

/**
 * Zero-based page index and page size of a data view page query.
 */
public class PageableModel {

  private int page;


  private int size;

  public PageableModel() {
  }

  public PageableModel(int page, int size) {
    this.page = page;
    this.size = size;
  }

  public int getPage() {
    return page;
  }

  public void setPage(int page) {
    this.page = page;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }
}
