/*
 * A plain carrier for the request side of one data view execution. It holds the codes that pick
 * the data view, the data source and the permission, a map of system parameters, paging and a
 * Hibernate session. No field has a default, so each stays null until its setter is called.
 */
package com.torvevio.platform.core.service.dataview.model;

import java.io.Serializable;
import java.util.Map;
import org.hibernate.Session;

/**
 * The parameters of one data view execution.
 */
public class ExecuteParamModel {

  private String dataViewCode;

  private String dataSourceCode;

  private String authCode;

  /**
   * Stored as given, so the caller keeps the same map and later changes to it show through this
   * getter.
   */
  private Map<String, Object> systemParams;

  /**
   * Null until set, because this class creates no PageableModel of its own.
   */
  private PageableModel pageable;

  private Session session;

  public String getDataViewCode() {
    return dataViewCode;
  }

  public void setDataViewCode(String dataViewCode) {
    this.dataViewCode = dataViewCode;
  }

  public String getDataSourceCode() {
    return dataSourceCode;
  }

  public void setDataSourceCode(String dataSourceCode) {
    this.dataSourceCode = dataSourceCode;
  }

  public String getAuthCode() {
    return authCode;
  }

  public void setAuthCode(String authCode) {
    this.authCode = authCode;
  }

  public Map<String, Object> getSystemParams() {
    return systemParams;
  }

  public void setSystemParams(Map<String, Object> systemParams) {
    this.systemParams = systemParams;
  }

  public PageableModel getPageable() {
    return pageable;
  }

  public void setPageable(PageableModel pageable) {
    this.pageable = pageable;
  }

  public Session getSession() {
    return session;
  }

  public void setSession(Session session) {
    this.session = session;
  }
}
