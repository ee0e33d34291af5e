package com.torvevio.platform.kuiper.service;

import com.torvevio.platform.kuiper.entity.TemplateEntity;

import java.security.Principal;

/**
 * 动态模型定义服务接口类
 */
public interface DynamicTemplateService {

  /**
   * 初始化实体模型
   * 
   * @param dynamicTemplate
   *          实体模型数据
   * @param principal
   *          登录用户
   * @return
   */
  TemplateEntity initDynamicTemplate(TemplateEntity dynamicTemplate, Principal principal);

  /**
   * 升级旧实体模型
   * 
   * @return
   */
  TemplateEntity upgrade(String oldTemplateId, TemplateEntity newTemplate, String code, Principal principal);

  /**
   * 根据实体模型Id，对实体模型的结构详情进行查询操作
   * 
   * @param templateId
   *          实体模型的Id
   * @return 实体模型的结构实体
   */
  TemplateEntity findStructByTemplateId(String templateId);

}
