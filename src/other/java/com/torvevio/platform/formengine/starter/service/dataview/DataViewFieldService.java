package com.torvevio.platform.formengine.starter.service.dataview;

import com.torvevio.platform.formengine.entity.DataViewFieldEntity;

import java.util.List;

/**
 * <p>
 * 数据视图下的字段定义信息服务层接口
 * </p>
 */
public interface DataViewFieldService {

  /**
   * Validation is exposed apart from create, so an entity can be checked without saving it. create
   * also takes a validate flag.
   */
  public void createValidation(DataViewFieldEntity dataViewField);

  /**
   * The validate flag exists on create only. update has no flag and has updateValidation beside it
   * instead.
   */
  public DataViewFieldEntity create(DataViewFieldEntity dataViewField, boolean validate);

  /**
   * 根据指定的数据源字段定义的主键信息，更新数据源的字段定义
   * 
   * @param dataViewField
   *          数据源的字段定义的实体对象
   * @return 更新后的数据源的字段定义
   * @throws org.springframework.validation.BindException
   *           <ul>
   *           <li>如果入参方法为空，则返回对应的错误</li>
   *           <li>数据中心类型信息不可为空</li>
   *           <li>数据中心定义不可为空</li>
   *           <li>数据中心分组信息不可为空</li>
   *           <li>数据中心数据相关信息不可为空</li>
   *           <li>如果数据视图的类型为列表，则数据视图字段不可为空</li>
   *           <li>数据视图编号主键信息不可为空</li>
   *           <li>数据视图编号主键信息对应的数据视图不存在</li>
   *           <li>数据视图名称信息不可为空</li>
   *           <li>如果新建类型，则数据视图的编号主键信息不可重复</li>
   *           <li>数据视图的类型信息不可为空</li>
   *           <li>数据视图类型不存在对应的常量信息描述</li>
   *           <li>数据视图切面类型信息不可为空</li>
   *           <li>数据视图切面类型对应的实体不存在</li>
   *           <li>数据视图必须指定归属的数据源或数据视图分组</li>
   *           <li>数据视图不可能明确指定数据源和所在分组</li>
   *           <li>如果指定了所在分组，则所在分组的数据源将覆盖当前数据视图的数据源</li>
   *           <li>数据视图顺序不可为空</li>
   *           <li>数据字段的真实的引擎展示顺序不可为空</li>
   *           <li>数据字段的数据长度不可为空</li>
   *           <li>数据字段的编号主键信息不可为空</li>
   *           <li>数据字段的编号主键信息对应的字段不存在</li>
   *           <li>数据字段的是否包含规则表达式信息不可为空</li>
   *           <li>数据字段的组件类型信息不可为空</li>
   *           <li>数据字段的组件类型信息对应的常量信息不存在</li>
   *           <li>数据字段的数据字段类型信息不可为空</li>
   *           <li>数据字段的数据字段类型信息对应的常量信息不存在</li>
   *           <li>数据字段的统计字段标识信息不可为空</li>
   *           <li>数据字段的跨度信息不可为空</li>
   *           </ul>
   */
  public DataViewFieldEntity update(DataViewFieldEntity dataViewField);

  /**
   * The rules update documents include that a view belongs to a data source or a group but not
   * both. They also require that field id, length, order, span, component type and field type are
   * all set.
   */
  public void updateValidation(DataViewFieldEntity dataViewField);

  /**
   * 根据指定的数据视图主键提取所有的字段定义信息列表
   * 
   * @param dataViewId
   *          数据视图主键信息
   * @return 影响的字段列表
   */
  public List<DataViewFieldEntity> findByDataView(String dataViewId);

  /**
   * 根据指定的数据源字段定义的主键信息，获取指定的数据源的字段定义信息
   * 
   * @param id
   *          数据源的字段定义的主键信息
   * @return 影响的数据源字段定义信息
   */
  public DataViewFieldEntity findDetailsById(String id);

  /**
   * 根据指定的数据源字段定义的主键信息，删除指定的数据源的字段定义信息
   * 
   * @param id
   *          数据源的字段定义的主键信息
   */
  public void deleteById(String id);
}
