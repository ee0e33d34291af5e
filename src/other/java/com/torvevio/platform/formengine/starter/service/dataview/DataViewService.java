package com.torvevio.platform.formengine.starter.service.dataview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;

import java.security.Principal;
import java.util.List;
import java.util.concurrent.Future;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * <p>
 * 数据视图对应的服务层接口
 * </p>
 */
public interface DataViewService {

  /**
   * Validation is exposed apart from create, so a view can be checked without saving it. create
   * also takes a validate flag, while update has none.
   */
  public void createValidation(DataViewEntity dataView);

  public DataViewEntity create(DataViewEntity dataView, boolean validate);

  /**
   * 根据指定的数据源的主键信息，更新数据源的信息
   * 
   * @param dataView
   *          数据视图的实体对象
   * @return 更新后的数据视图对象
   * @throws org.springframework.validation.BindException 
   *          <ul>
   *            <li>如果入参方法为空，则返回对应的错误</li>
   *            <li>数据中心类型信息不可为空</li>
   *            <li>数据中心定义不可为空</li>
   *            <li>数据中心分组信息不可为空</li>
   *            <li>数据中心数据相关信息不可为空</li>
   *            <li>如果数据视图的类型为列表，则数据视图字段不可为空</li>
   *             <li>数据视图编号主键信息不可为空</li>
   *             <li>数据视图编号主键信息对应的数据视图不存在</li>
   *             <li>数据视图名称信息不可为空</li>
   *             <li>如果新建类型，则数据视图的编号主键信息不可重复</li>
   *             <li>数据视图的类型信息不可为空</li>
   *             <li>数据视图类型不存在对应的常量信息描述</li>
   *             <li>数据视图切面类型信息不可为空</li>
   *             <li>数据视图切面类型对应的实体不存在</li>
   *             <li>数据视图必须指定归属的数据源或数据视图分组</li>
   *             <li>数据视图不可能明确指定数据源和所在分组</li>
   *             <li>如果指定了所在分组，则所在分组的数据源将覆盖当前数据视图的数据源</li>
   *             <li>数据视图顺序不可为空</li>
   *          </ul>
   */
  public DataViewEntity update(DataViewEntity dataView);

  /**
   * The rules update documents include that a view belongs to a data source or a data view group
   * but not both. If a group is given, the group's data source overrides the view's own.
   */
  public void updateValidation(DataViewEntity dataView);

  /**
   * A view is found either by data source or by data view group, matching the rule that it belongs
   * to one of the two.
   */
  public List<DataViewEntity> findByDataSource(String dataSourceId);

  public List<DataViewEntity> findByDataViewGroup(String dataViewGroupId);

  /**
   * 根据指定的数据源视图主键信息，加载指定的数据视图字段列表
   * 
   * @param id
   *          数据视图的主键信息
   * @return 影响的数据视图，如果没有找到，则返回空
   */
  public DataViewEntity findByFields(String id);

  /**
   * 根据指定的数据源视图主键信息，加载指定的数据过滤规则的配置列表
   * 
   * @param id
   *          数据视图的主键信息
   * @return 影响的数据视图，如果没有找到，则返回空
   */
  public DataViewEntity findByFilters(String id);

  /**
   * 根据指定的数据视图主键信息，加载影响的所有的系统内置过滤列表
   * 
   * @param id
   *          数据视图主键信息
   * @return 影响的数据视图，如果没有找到，则返回空
   */
  public DataViewEntity findBySystemFilters(String id);

  /**
   * 根据指定的数据源视图主键信息，加载对应的详细数据视图信息
   * 
   * @param id
   *          数据视图的主键信息
   * @return 影响的数据视图，如果没有找到，则返回空
   */
  public DataViewEntity findDetailsById(String id);

  /**
   * 根据指定的数据视图主键信息，删除对应的数据视图信息
   * 
   * @param id
   *          数据视图的主键信息
   */
  public void deleteById(String id);
  
  /**
   * One overload takes an explicit name and the other only the data view. Both return a
   * DataViewEntity.
   */
  public DataViewEntity executeResource(String name, DataViewEntity dataView);
  
  public DataViewEntity executeResource(DataViewEntity dataView);
  
  /**
   * Description 执行单条查询
   * @param pkId
   * @param dataView
   * @param invokeParams
   * @param user
   * @return java.util.concurrent.Future<?>
   */
  public Future<?> executeTop1(String pkId, DataViewEntity dataView, KuiperInvokeParams invokeParams, Principal user);

  /**
   * Description 执行单条查询
   * @param dataView
   * @param invokeParams
   * @param user
   * @return com.alibaba.fastjson.JSONArray
   */
  public JSONArray executeTop1(DataViewEntity dataView, KuiperInvokeParams invokeParams, Principal user);
  
  /**
   * 执行指定的异步数据查询
   * 
   * @param dataKey
   *          数据的Key，用于区分不同的数据，避免同一类型下不同的查询，得到同样Key的问题，如果为空则设置为数据视图的编号代替
   * @param dataView
   *          数据视图的对象信息
   * @param invokeParams
   *          调用的参数信息
   * @param pageable
   *          分页信息
   * @return 可用的提取后的数据视图信息
   */
  public Future<?> execute(String dataKey, DataViewEntity dataView, KuiperInvokeParams invokeParams, Pageable pageable, Principal user);

  /**
   * 执行指定的异步全量查询
   * 
   * @param dataKey
   *          数据的Key，用于区分不同的数据，避免同一类型下不同的查询，得到同样Key的问题，如果为空则设置为数据视图的编号代替
   * @param dataView
   *          数据视图的对象信息
   * @param invokeParams
   *          调用的参数信息
   */
  public Future<?> execute(String dataKey, DataViewEntity dataView, KuiperInvokeParams invokeParams, Principal user);

  /**
   * 
   * @param dataView
   *          数据视图的对象信息
   * @param invokeParams
   *          调用的参数信息
   * @param pageable
   *          分页信息
   * @return 可用的提取后的数据视图信息
   */
  public Page<JSONObject> execute(DataViewEntity dataView, KuiperInvokeParams invokeParams, Pageable pageable, Principal onesEmployee);

  /**
   * 
   * @param dataView
   *          数据视图的对象信息
   * @param invokeParams
   *          调用的参数信息
   */
  public JSONArray execute(DataViewEntity dataView, KuiperInvokeParams invokeParams, Principal user);

  /**
   * Unlike the other finders, this returns a raw JSONArray rather than entities, keyed by data
   * source code.
   */
  public JSONArray findByDataSourceCode(String code);

  /**
   * Takes an existing JSONArray and a dataKey besides the view, parameters and user. Per execute's
   * notes, a dataKey separates results of different queries on the same view.
   */
  public JSONArray findByViewAndDataKey(DataViewEntity dataView, KuiperInvokeParams invokeParams, Principal user, String dataKey, JSONArray array);
}
