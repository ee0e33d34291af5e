package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.DynamicTemplateDraftEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 实体草稿管理服务
 */
public interface DynamicTemplateDraftService {

  /**
   * 创建的时候校验是否可创建
   * 
   * @param draft
   *          实体草稿
   */
  public void createValidation(DynamicTemplateDraftEntity dynamicTemplateDraftEntity);

  /**
   * 新增实体草稿
   * 
   * @param draft
   *          实体草稿
   * @param code
   *          模型定义的唯一编码
   * @return 返回实体草稿
   */
  public DynamicTemplateDraftEntity create(DynamicTemplateDraftEntity dynamicTemplateDraftEntity, String json);

  /**
   * 更新实体草稿
   * 
   * @param draft
   *          实体草稿
   * @param id
   *          Id
   * @return 返回实体草稿
   */
  public DynamicTemplateDraftEntity update(DynamicTemplateDraftEntity dynamicTemplateDraft, String json);

  /**
   * 根据id查询草稿实体
   * 
   * @param id
   * @return
   */
  DynamicTemplateDraftEntity findDetailsById(String id);

  /**
   * 根据id删除对应草稿
   * 
   * @param id
   */
  void deleteById(String id);

  /**
   * 根据code删除对应实体草稿
   * 
   * @param code
   */
  void deleteByCode(String code);

  /**
   * 根据条件分页查询实体草稿
   * 
   * @param pageable
   * @param queryCondition
   * @return
   */
  public Page<DynamicTemplateDraftEntity> findByConditions(Pageable pageable, String tableName);

  /**
   * 根据实体草稿id查询草稿实体JSON
   * 
   * @param id
   *          实体草稿的Id
   * @return 实体草稿的json数据
   */
  String findJsonById(String id);

}
