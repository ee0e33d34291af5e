package com.torvevio.platform.formengine.starter.service.dataview;

import com.torvevio.platform.formengine.entity.DataViewFilterEntity;

import java.util.List;

/**
 * <p>
 * 数据视图下过滤规则定义信息服务层接口
 * </p>
 */
public interface DataViewFilterService {

  /**
   * Validation is exposed apart from create, so a filter can be checked without saving it. create
   * also takes a validate flag.
   */
  public void createValidation(DataViewFilterEntity filter);

  /**
   * The validate flag exists on create only. update has no flag and has updateValidation beside it
   * instead.
   */
  public DataViewFilterEntity create(DataViewFilterEntity filter, boolean validate);

  /**
   * 根据指定的数据源过滤规则的主键信息，更新原数据源的过滤规则定义
   * 
   * @param filter
   *          数据源的过滤规则实体对象
   * @return 更新后的规则定义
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
   *           <li>过滤字段主键信息不可为空</li>
   *           <li>过滤字段主键信息对应的字段不存在</li>
   *           <li>过滤字段隶属的数据视图编号信息，需要和已存在的数据视图一致</li>
   *           <li>过滤字段所在的顺序不可为空</li>
   *           <li>过滤定义对应的表达式不可为空</li>
   *           <li>表达式主键信息对应的表达式不存在</li>
   *           </ul>
   */
  public DataViewFilterEntity update(DataViewFilterEntity filter);

  /**
   * The rules update documents include that the filter's field must exist and belong to the same
   * data view. They also require an order and an existing expression.
   */
  public void updateValidation(DataViewFilterEntity filter);

  /**
   * 根据指定的数据视图主键信息，查询所有的过滤规则定义列表
   * 
   * @param dataViewId
   *          数据视图主键信息
   * @return 影响的过滤规则列表
   */
  public List<DataViewFilterEntity> findByDataView(String dataViewId);

  /**
   * 根据指定的字段定义的主键信息，提取指定的过滤规则定义信息
   * @param fieldId
   *          字段定义的主键信息
   * @return 影响的过滤规则定义列表
   */
  public List<DataViewFilterEntity> findByField(String fieldId);

  /**
   * 根据指定的数据源过滤规则的主键信息，获取指定的数据源的过滤规则定义信息
   * 
   * @param id
   *          数据源的过滤规则的主键信息
   * @return 影响的数据源过滤规则定义信息
   */
  public DataViewFilterEntity findDetailsById(String id);

  /**
   * 根据指定的数据源过滤规则的主键信息，删除指定的数据源的过滤规则定义信息
   * 
   * @param id
   *          数据源的过滤规则的主键信息
   */
  public void deleteById(String id);

  /**
   * 根据指定的数据源字段的主键信息，删除指定的数据源过滤规则定义
   * 
   * @param fieldId
   *          数据源字段的主键信息
   */
  public void deleteByField(String fieldId);
}
