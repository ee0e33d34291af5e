package com.torvevio.platform.formengine.starter.service.dataview;

import com.torvevio.platform.formengine.entity.DataViewSystemEntity;

import java.util.List;

/**
 * <p>
 * 数据视图对应的内置系统数据过滤信息服务层接口
 * </p>
 */
public interface DataViewSystemService {

  /**
   * Per update's notes, a system filter needs an existing data view, field and expression. The
   * expression's field must also match the chosen view field.
   */
  public void createValidation(DataViewSystemEntity dataViewSystem);

  /**
   * The validate flag exists on create only. update has no flag and has updateValidation beside
   * it.
   */
  public DataViewSystemEntity create(DataViewSystemEntity dataViewSystem, boolean validate);

  /**
   * 根据指定的数据视图内置过滤规则的主键信息，更新原数据视图的内置过滤规则信息
   * 
   * @param dataViewSystem
   *          数据视图的内置过滤规则实体对象
   * @return 更新后的系统内置过滤规则实体信息
   * @throws org.springframework.validation.BindException
   *           <ul>
   *           <li>如果入参方法为空，则返回对应的错误</li>
   *           <li>系统内置过滤规则必须指定对应的数据视图信息</li>
   *           <li>系统内置过滤规则对应的数据视图编号主键信息必须可用并存在</li>
   *           <li>系统内置过滤规则必须指定对应的字段信息</li>
   *           <li>系统内置过滤规则对应的字段主键信息必须可用并存在</li>
   *           <li>系统内置过滤规则必须指定对应的表达式信息</li>
   *           <li>系统内置过滤规则对应的表达式信息的主键编号必须可用并存在</li>
   *           <li>院系统内置过滤规则的表达式对应的字段主键必须和指定的数据视图字段主键一致</li>
   *           </ul>
   */
  public DataViewSystemEntity update(DataViewSystemEntity dataViewSystem);

  public void updateValidation(DataViewSystemEntity dataViewSystem);

  /**
   * Returns the system filters of one data view as a list.
   */
  public List<DataViewSystemEntity> findByDataView(String dataViewId);

  /**
   * 根据指定的数据源过滤规则的主键信息，获取指定的数据源的过滤规则定义信息
   * 
   * @param id
   *          数据源的过滤规则的主键信息
   * @return 影响的数据源过滤规则定义信息
   */
  public DataViewSystemEntity findDetailsById(String id);

  /**
   * 根据指定的数据源过滤规则的主键信息，删除指定的数据源的过滤规则定义信息
   * 
   * @param id
   *          数据源的过滤规则的主键信息
   */
  public void deleteById(String id);
}
