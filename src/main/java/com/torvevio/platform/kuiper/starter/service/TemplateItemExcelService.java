package com.torvevio.platform.kuiper.starter.service;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.kuiper.entity.TemplateEntity;

import com.torvevio.platform.kuiper.entity.TemplateItemExcelEntity;

import java.util.List;

/**
 * Excel settings can be looked up by template, by group or by item. Template and group lookups
 * return lists, while the item lookup returns a single entity.
 */
public interface TemplateItemExcelService {

  /**
   * 保存对应的Excel配置
   * 
   * @param templateItemExcel
   *          Excel配置信息实体对象的Model对象
   */
  public TemplateItemExcelEntity save(TemplateItemExcelEntity templateItemExcelEntity);

  /**
   * 根据指定的模板信息编号，获取指定的Excel配置列表信息
   * 
   * @param templateId
   *          模板信息的主键信息
   * 
   * @return 对应的Excel配置列表信息
   */
  public List<TemplateItemExcelEntity> findByTemplate(String templateId);

  /**
   * 根据指定的模板分组的信息编号，获取指定的Excel配置列表信息
   * 
   * @param groupId
   *          模板分组的主键信息，可为空，为空时，使用模板信息编号，获取对应的列表信息
   * @return 对应的Excel配置列表信息
   */
  public List<TemplateItemExcelEntity> findByTemplateGroup(String templateGroupId);

  /**
   * 根据指定的模板组件编号，获取指定的Excel配置列表信息
   * 
   * @param itemId
   *          模板组件的主键，不可为空
   * @return 对应的Excel配置列表信息
   */
  public TemplateItemExcelEntity findByTemplateItem(String templateItemId);

  /**
   * 根据指定的模板Excel的配置信息编号，删除指定的配置信息
   * 
   * @param id
   *          模板Excel的主键，不可为空
   */
  public void delete(String templateItemExcelEntityId);
public void importData(TemplateEntity template, List<TemplateItemExcelEntity> templateItemExcels, MigrateImportModel importModel);
}
