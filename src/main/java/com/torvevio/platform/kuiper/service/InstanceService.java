package com.torvevio.platform.kuiper.service;
import com.torvevio.platform.kuiper.entity.TemplateEntity;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.entity.InstanceViewEntity;

import java.security.Principal;
import java.util.Date;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 实例管理类
 */
public interface InstanceService {

  /**
   * 新增流程实例
   * 
   * @param instance
   *          流程实例实体
   * @param principal
   *          登录用户
   * @return 流程实例实体
   */


  /**
   * 根据实体模型Id，对业务实体进行新增操作
   * 
   * @param templateId
   *          实体模型的Id
   * @param principal
   *          创建者信息
   */


  /**
   * 根据实体模型Id，以及相关的必要参数，新增一条业务实例相关数据
   * 
   * @param templateId
   *          实体模型Id
   * @param principal
   *          当前登录者相关信息
   * @param stage
   *          新增领域数据时所对应的动作类型
   * @param mainForm
   *          当前请求参数中的main_form参数
   * @param contextData
   *          上下文数据参数
   * @return 业务实例相关信息
   */


  /**
   * 根据业务实例Id，查询实例相关的结构
   * 
   * @param id
   *          实例的Id
   * @return 实例的详情
   */
  public InstanceEntity findDetailsById(String instanceId);

  /**
   * 根据条件分页查询业务实例列表
   *
   * @param id
   * @param instanceName
   * @param instanceCode
   * @param instanceStatus
   * @param instanceType
   * @param actualCreator
   * @param createTimeStart
   * @param createTimeEnd
   * @param longString
   *          关键词
   * @param pageable
   *          分页对象
   * @return 实例分页列表
   */
  public Page<InstanceViewEntity> findByConditions(String code, String instanceId, String cversion, String domain, String templateName, String projectName, Date beginCreateTime, Date endCreateTime, String userName, Pageable pageable);

  /**
   * 根据实体模型的Id，统计当前的实体有多少实例数量
   *
   * @param templateId
   *          实体模型Id
   * @return 当前实例的数量
   */
  int countByTemplateId(String templateId);

  /**
   * 根据流程实例Id，查询流程实例信息
   * 
   * @param id
   *          流程实例Id
   * @return 流程实例
   */
  InstanceEntity findById(String id);
public InstanceEntity createByTemplateId(String templateId, String taskCode, String account);
public InstanceEntity createByTemplateCode(String templateCode, String cversion, String taskCode, String account);
public InstanceEntity createByTemplateCode(String templateCode, String taskCode, String account);
public void updateTemplate(TemplateEntity template);
public Page<InstanceEntity> findByTemplateId(String templateId, Pageable pageable);
}
