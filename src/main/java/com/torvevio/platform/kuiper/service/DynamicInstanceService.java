package com.torvevio.platform.kuiper.service;


import com.alibaba.fastjson.JSONObject;

/**
 * 动态实例的相关操作方法，同时也是数据层的操作方法
 */
public interface DynamicInstanceService {

  /**
   * 根据表单实例的Id，获取表单实例数据
   * 
   * @return 表单的实例数据的JSON结果集
   */
  JSONObject findByFormInstanceId(String formInstanceId);

  /**
   * This looks up the form instance by its Id, as findByFormInstanceId does, but returns the
   * details variant.
   */
  JSONObject findDetailsByFormInstanceId(String formInstanceId);

  /**
   * 根据表单定义，获取当前表单保存的方式，然后根据保存方式，保存起表单实例的相关信息
   * 
   * @param rows
   *          表单实例数据
   */


  /**
   * 根据表单的实例数据和表单的定义，更新表单实例的相关数据
   * 
   * @param rows
   *          表单实例数据
   */
  public void update(JSONObject jsonObject);
public void create(JSONObject jsonObject);
}
