package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.TemplateStyleEntity;

import java.util.List;

/**
 * <p>
 * 模板样式信息服务层接口
 * </p>
 */
public interface TemplateStyleService {

  /** 查询所有的模板样式定义对象列表 */
  public List<TemplateStyleEntity> findAll();

  /** 查询所有指定状态下的模板样式定义对象列表 */
  public List<TemplateStyleEntity> findByTstatus(Integer tstatus);

  /**
   * 根据主键信息查询对应的详细表单样式定义实体详细信息
   * 
   * @param id
   *          表单样式定义对象的主键信息
   * @return 对应的样式定义详细实体
   */
  TemplateStyleEntity findDetailsById(String id);

  /**
   * Looks up by code, whereas findDetailsById looks up by primary key.
   */
  public TemplateStyleEntity findDetailsByCode(String code);

  /**
   * Returns the style file content as bytes, the same content that create and update take as
   * contentData. Note that publicAccess can be set only on create, because update has no such
   * parameter.
   */
  public byte[] findContentByCode(String code);

  /**
   * 根据定义实体和表单样式文件，完成新增表单样式实体
   * 
   * @param templateStyle
   *          表单样式定义实体信息
   * @param contentData
   *          表单样式的文件内容
   * @return 对应新建的实体对象信息
   */
  public TemplateStyleEntity create(TemplateStyleEntity templateStyle, byte[] fileContent, boolean systemStyle, String prefix);

  /**
   * 根据定义实体和表单样式文件，完成更新表单样式实体
   * 
   * @param templateStyle
   *          表单样式定义实体信息
   * @param contentData
   *          表单样式的文件内容
   * @return 对应更新的实体对象信息
   */
  public TemplateStyleEntity update(TemplateStyleEntity templateStyle, byte[] fileContent, String prefix);

  /**
   * 根据表单样式的主键信息，完成对应表单的
   * 
   * @param tstyleId
   *          表单样式的主键信息
   * @param enabled
   *          表单样式的有效性
   */
  public void updateStatusById(String id, boolean tstatus);
}
