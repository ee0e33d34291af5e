package com.torvevio.platform.core.service.dataview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.service.dataview.model.ExecuteParamModel;
import com.torvevio.platform.core.vo.dataview.DataviewExportExcelFieldVo;

import java.security.Principal;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;

/**
 * <p>
 * 数据视图实体的服务接口
 * </p>
 *
 */
public interface DataViewService {

	/**
	 * 创建前校验数据视图实体
	 *
	 * @param dataView
	 *            需要被保存的数据视图实体
	 */
	void createValidation(DataViewEntity dataView);

	/**
	 * 保存数据视图实体
	 *
	 * @param dataView
	 *            需要被保存的数据视图实体
	 * @param autoGeneratorCode 是否自动生成编码
	 *
	 * @return 被保存的数据视图实体
	 */
	DataViewEntity create(DataViewEntity dataView, boolean autoGeneratorCode);

	/**
	 * 更新数据视图实体
	 *
	 * @param newsDataView
	 *            需要被更新的数据视图实体
	 *
	 * @return 被更新的数据视图实体
	 */
	DataViewEntity update(DataViewEntity newsDataView);

	/**
	 * 更新数据视图实体前的校验
	 * 
	 * @param newsDataView
	 */
	void updateValidation(DataViewEntity newsDataView);

	/**
	 * 根据所属数据源查询数据视图
	 *
	 * @param dataSourceId 数据源的ID
	 * @return 多个数据视图实体
	 */
	List<DataViewEntity> findByDataSource(String dataSourceId);

	/**
	 * 获取数据视图实体列表
	 *
	 * @param dataViewGroupId
	 *            数据视图分组id
	 * 
	 * @return 数据视图实体列表
	 */
	List<DataViewEntity> findByDataViewGroup(String dataViewGroupId);

	/**
	 * 获取数据视图的字段信息
	 *
	 * @param id
	 *            数据视图的ID号
	 * @return 数据视图实体
	 */
	DataViewEntity findByFields(String id);

	/**
	 * 获取数据视图的过滤条件信息
	 * 
	 * @param id
	 * @return
	 */
	DataViewEntity findByFilters(String id);

	/**
	 * 获取数据视图的系统过滤条件信息
	 *
	 * @param id
	 *            数据视图的ID号
	 * @return 数据视图实体
	 */
	DataViewEntity findBySystemFilters(String id);

	/**
	 * 根据数据视图的编码获取数据视图的详细信息对象
	 *
	 * @param code
	 *            数据视图的编码
	 * @return 一个数据视图的详细对象
	 */
	DataViewEntity findDetailsByCode(String code);

	/**
	 * 获取 DataViewEntity 实例
	 * 
	 * @param code
	 *            数据视图编码
	 * @return DataViewEntity
	 */
	DataViewEntity findByCode(String code);

	/**
	 * 根据数据视图的ID号获取数据视图的实体对象列表
	 *
	 * @param ids
	 *            需要检索的数据视图的ID号列表
	 * 
	 * @return 一个数据视图的实体对象列表
	 */
	List<DataViewEntity> findDetailsByIds(String[] ids);

	/**
	 * 根据数据视图的ID号获取数据视图的基本对象
	 *
	 * @param id
	 *            数据视图的ID号
	 * @return 数据视图实体，只包含数据视图的基本属性
	 */
	DataViewEntity findById(String id);

	/**
	 * 根据所属数据源CODE搜索数据视图
	 *
	 * @param dataSourceCode 数据源的编号
	 * @return 多个数据视图实体
	 */
	JSONArray findByDataSourceCode(String dataSourceCode);

	/**
	 * 根据主键列表获取匹配的数据视图对象总数
	 * 
	 * @param id
	 *            数据视图主键对象列表
	 * 
	 * @return 匹配的数据视图对象总数
	 */
	int countByIds(String[] id);

	/**
	 * 根据ID删除数据视图实体的数据信息
	 *
	 * @param id
	 *            需要删除的数据视图实体的ID号
	 */
	void deleteById(String id);

	/**
	 * Builds an Excel export of the query described by executeParam, limited to the given export
	 * fields. The file comes back as raw bytes.
	 */
	byte[] exportExcel(ExecuteParamModel executeParam, Principal principal, List<DataviewExportExcelFieldVo> fields);

	DataViewEntity executeResource(String dataViewCode, DataViewEntity dataView);

	DataViewEntity executeResource(DataViewEntity dataView);

	/**
	 * Runs the view query without paging. The executor's paged variant rejects parameters that
	 * carry no pageable.
	 */
	List<JSONObject> executeQuery(ExecuteParamModel executeParam);

	/**
	 * Paged query; the parameters must carry paging information or the executor throws.
	 */
	Page<JSONObject> executePageQuery(ExecuteParamModel executeParam);

	/**
	 * Moves the data view with the given id into the group with the given groupId.
	 */
	void moveGroup(String id, String groupId);

    /**
     * Counts the data views that belong to the given group.
     */
    long countByDataViewGroupId(String groupId);

	List<DataViewEntity> findAllByConditions(DataViewEntity dataView);

	/**
	 * Imports data views from the migration package described by the model.
	 */
	void importData(MigrateImportModel model);

	/**
	 * Returns the field names for the view with this code as seen under the given data authority
	 * code.
	 */
	Set<String> findFieldsByCodeAndAuthCode(String code, String authCode);
}
