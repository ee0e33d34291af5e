package com.torvevio.platform.kuiper.starter.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.kuiper.entity.InstanceItemImportEntity;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

/**
 * 导入管理
 */
public interface InstanceItemImportService {

  /**
   * 新增导入管理
   *
   * @param itemImport
   *          导入管理实体
   * @return 导入管理实体
   */
  InstanceItemImportEntity save(InstanceItemImportEntity itemImport);

  /**
   * 条件查询导入管理列表
   * 
   * @param instanceId
   *          流程实例Id
   * @param pageable
   *          分页管理
   * @return 导入管理列表
   */
  public Page<InstanceItemImportEntity> queryPage(String templateItemId, Pageable pageable);

  /**
   * 明细样式导入
   *
   * @param templateId
   *          模板Id
   * @param file
   *          上传文件
   * @param headRowNum
   *          头所占的行数
   * @param sheetNum
   *          sheet页数
   * @return 明细样式实体
   */
  public JSONObject uploadExample(String templateItemId, MultipartFile file, Integer sheetNum, Integer rowNum, Principal opUser);

  /**
   * 明细导入
   * 
   * @param row
   *          样式信息
   * @param file
   *          上传文件
   * @param headRowNum
   *          头所占的行数
   * @param sheetNum
   *          sheet页数
   * @param user
   *          用户
   * @param instanceId
   *          流程实例Id
   * @param itemTemplateCode
   *          明细模板编码
   * @return 明细实体
   */
  public JSONObject upload(JSONObject jsonObject, HttpServletRequest request, HttpServletResponse response, MultipartFile file, Integer sheetNum, Integer startRow, Integer endRow, Principal opUser, String instanceId, String paramsJson);

  /**
   * 明细导出
   * 
   * @param row
   *          主表实体
   * @param response
   */
  public void downloadItems(JSONObject jsonObject,HttpServletResponse response);
}
