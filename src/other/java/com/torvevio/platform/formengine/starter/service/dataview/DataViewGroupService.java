package com.torvevio.platform.formengine.starter.service.dataview;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataViewGroupEntity;

import java.util.List;

/**
 * <p>
 * 数据视图下的分组信息服务层接口
 * </p>
 */
public interface DataViewGroupService {

  /**
   * Per create's notes, a group's level must be within 1 to 7. Its default display type may only
   * be 0 or 1, and it needs a data source or a parent group but not both.
   */
  public void createValidation(DataViewGroupEntity dataViewGroup);

  /**
   * 根据指定的数据源分组的实体对象，创建并保存指定的分组定义信息
   * @param dataSourceGroup
   *          需要创建和保存的数据源分组的实体对象
   * @return 创建后的数据源分组实体对象
   * @throws org.springframework.validation.BindException
   *           <ul>
   *           <li>如果入参方法为空，则返回对应的错误</li>
   *           <li>数据视图分组编号主键信息不可为空</li>
   *           <li>数据视图分组编号不可重复</li>
   *           <li>数据视图分组编号名称信息不可为空</li>
   *           <li>数据视图分组所在层级类型信息不可为空</li>
   *           <li>数据集团所在层级需要在1-7之间</li>
   *           <li>数据视图分组必须指定所属数据源或所属数据视图分组</li>
   *           <li>数据视图分组不能同时指定所属的数据源和所属上级数据视图分组（通过指定上级数据视图分组，可以间接得到所属数据源）</li>
   *           <li>数据视图分组指定了上级数据视图必须为真实的数据视图</li>
   *           <li>数据视图分组的默认展现类型不可为空</li>
   *           <li>数据视图分组的默认展现类型仅可值为0,1</li>
   *           </ul>
   */
  public DataViewGroupEntity create(DataViewGroupEntity dataSourceGroup, boolean validate);

  /**
   * 根据指定的数据源分组的主键信息，更新原数据源的分组定义信息
   * 
   * @param group
   *          数据源的分组实体对象，其中主键信息不可以发生变更
   * @return 更新后的数据源的分组实体对象信息
   * @throws org.springframework.validation.BindException
   *           <ul>
   *           <li>如果入参方法为空，则返回对应的错误</li>
   *           <li>数据视图分组编号主键信息不可为空</li>
   *           <li>数据视图分组编号不可重复</li>
   *           <li>数据视图分组编号名称信息不可为空</li>
   *           <li>数据视图分组所在层级类型信息不可为空</li>
   *           <li>数据集团所在层级需要在1-7之间</li>
   *           <li>数据视图分组必须指定所属数据源或所属数据视图分组</li>
   *           <li>数据视图分组不能同时指定所属的数据源和所属上级数据视图分组（通过指定上级数据视图分组，可以间接得到所属数据源）</li>
   *           <li>数据视图分组指定了上级数据视图必须为真实的数据视图</li>
   *           <li>数据视图分组的默认展现类型不可为空</li>
   *           <li>数据视图分组的默认展现类型仅可值为0,1</li>
   *           </ul>
   */
  public DataViewGroupEntity update(DataViewGroupEntity group);

  /**
   * update has no validate flag, unlike create. Per its notes, the group's primary key must not
   * change.
   */
  public void updateValidation(DataViewGroupEntity group);


  /**
   * Groups can be listed by data source id here or by data source code below. Both return a list
   * without ordering rules stated.
   */
  public List<DataViewGroupEntity> findByDataSource(String dataSourceId);

  public List<DataViewGroupEntity> findByDataSourceCode(String dataSourceCode);

  /**
   * 根据指定的数据源分组的主键信息，获取对应的数据源的分组实体对象详细信息列表，其中分组和分组的子分组一起提取
   * 
   * @param id
   *          数据源分组定义的主键信息
   * @return 影响和当前分组一起使用LazyLoad提取的详细信息
   */
  public DataViewGroupEntity findDetailsById(String id);

  /**
   * 根据给定的主键信息，删除指定的数据模型分组信息
   * 
   * @param id
   *          数据视图分组的主键信息
   */
  public void deleteById(String id);

  /**
   * 将指定的数据源分组，移动到指定的目标分组下
   * 
   * @param source
   *          源数据分组
   * @param target
   *          目标数据分组，如果为空则数据源分组移动到顶层
   */
  public void moveGroup(String source, String target);

  /**
   * 根据指定的数据源信息，按照指定的分层级别，递归获取详细的数据分组域
   * 
   * @param dataSourceId
   *          数据源的主键信息
   * @return 影响数据源下递归得到的详细的数据视图分组信息列表，按照层级进行递归提取
   */
  public List<JSONObject> findDetailsByDataSource(String dataSourceId);
}
