/*
 * Serializable bean for what a front end sends when it calls a service source through the proxy.
 * It holds the service name, key-value params, custom data and a fastjson form-data object, plus
 * form-instance and instance-activity identifiers. Setters only assign: nothing here checks values
 * or copies them.
 */
package com.torvevio.platform.core.service.serviceable.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * 通过服务源代理调用时前端传入的参数：服务名（必传）、k-v结构的调用参数和自定义数据、表单数据
 */
public class InputParamsModel implements Serializable {

  /**
   * A fixed version id; changing it makes earlier serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * 服务源名称
   */
  private String serviceName;

  /**
   * 调用业务上下文
   */
  private Map<String, Object> params;

  /**
   * 自定义数据
   */
  private Map<String, Object> customData;

  /**
   * 前端传入的formData
   */
  private JSONObject formData;

  /**
   * Carried as a plain string; nothing in this class relates it to formData.
   */
  private String formInstanceId;

  private String instanceActivityId;

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  /**
   * Returns the stored map itself, so a caller who changes it changes this model.
   */
  public Map<String, Object> getParams() {
    return params;
  }

  public void setParams(Map<String, Object> params) {
    this.params = params;
  }

  public Map<String, Object> getCustomData() {
    return customData;
  }

  public void setCustomData(Map<String, Object> customData) {
    this.customData = customData;
  }

  /**
   * The JSONObject is returned by reference, so edits made through it are seen by every holder of
   * this model.
   */
  public JSONObject getFormData() {
    return formData;
  }

  public void setFormData(JSONObject formData) {
    this.formData = formData;
  }

  public String getFormInstanceId() {
    return formInstanceId;
  }

  public void setFormInstanceId(String formInstanceId) {
    this.formInstanceId = formInstanceId;
  }

  public String getInstanceActivityId() {
    return instanceActivityId;
  }

  public void setInstanceActivityId(String instanceActivityId) {
    this.instanceActivityId = instanceActivityId;
  }
}
