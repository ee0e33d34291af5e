/*
 * Holds one operation log record as plain mutable properties, each field with a getter and setter
 * that store and return it unchanged; nothing is validated or defaulted, so every field stays null
 * until set.
 */
package com.torvevio.platform.core.service.log.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * The operation log record handed to the log notify listeners.
 */
public class LoggerNotifyPojo {

  private String account;

  /**
   * Boxed, so it has three states: true, false, or null when never set.
   */
  private Boolean compare;

  private String ipAddress;

  /**
   * Typed Object, so any value may be stored; readers must cast to whatever type the writer used.
   */
  private Object lastObject;

  private String module;

  private String moduleDisplayName;

  private String msg;

  private String opId;

  /**
   * The Date reference is stored and returned as given, so a change made to it through either side
   * shows in the record.
   */
  private Date opTime;

  private String oprtorName;

  private String pageName;

  private String position;

  /**
   * Typed Object like lastObject, with the same need to cast on reading.
   */
  private Object preObject;

  private String type;

  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  /**
   * May return null; unboxing it straight into a boolean would then throw NullPointerException.
   */
  public Boolean getCompare() {
    return compare;
  }

  public void setCompare(Boolean compare) {
    this.compare = compare;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public Object getLastObject() {
    return lastObject;
  }

  public void setLastObject(Object lastObject) {
    this.lastObject = lastObject;
  }

  public String getModule() {
    return module;
  }

  public void setModule(String module) {
    this.module = module;
  }

  public String getModuleDisplayName() {
    return moduleDisplayName;
  }

  public void setModuleDisplayName(String moduleDisplayName) {
    this.moduleDisplayName = moduleDisplayName;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public String getOpId() {
    return opId;
  }

  public void setOpId(String opId) {
    this.opId = opId;
  }

  public Date getOpTime() {
    return opTime;
  }

  public void setOpTime(Date opTime) {
    this.opTime = opTime;
  }

  public String getOprtorName() {
    return oprtorName;
  }

  public void setOprtorName(String oprtorName) {
    this.oprtorName = oprtorName;
  }

  public String getPageName() {
    return pageName;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }

  public String getPosition() {
    return position;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public Object getPreObject() {
    return preObject;
  }

  public void setPreObject(Object preObject) {
    this.preObject = preObject;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
