/*
 * Spring Data JPA repository for DataViewEntity, with JPQL lookups by parent or child id and two
 * native summary queries that return raw Object[] rows. findByFields, findByFilters and
 * findBySystemFilters each join the same collection twice. The unaliased fetch join loads the
 * view's complete collection, while the separately aliased plain join is the one the where clause
 * restricts to a single child id. If the fetch join itself were filtered, the returned view would
 * hold only that one child.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.DataViewEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 业务展现视图的JPA辅助类
 *
 */
@Repository("_DataViewEntityRepository")
public interface DataViewRepository extends JpaRepository<DataViewEntity, String>, JpaSpecificationExecutor<DataViewEntity> {
	/**
	 * <p>
	 * 通过数据源信息查询业务展现视图信息数据集合
	 * <p/>
	 *
	 * @param dataSourceId
	 *            数据源信息ID
	 * @return 数据源信息查询业务展现视图信息查询到的集合
	 */
	@Query("from DataViewEntity dataViewEntity "
			+ " left join fetch dataViewEntity.dataSource dataSource "
			+ " where dataSource.id = :dataSourceId")
	List<DataViewEntity> findByDataSource(@Param("dataSourceId") String dataSourceId);

	/**
	 * <p>
	 * 通过业务展现视图分组信息查询相关的数据集合
	 * <p/>
	 *
	 * @param dataViewGroupId
	 *            业务展现视图分组信息ID
	 * @return 业务展现视图分组信息ID查询到的集合
	 */
	@Query("from DataViewEntity dataViewEntity "
			+ " left join fetch dataViewEntity.dataViewGroup dataViewGroup "
			+ " where dataViewGroup.id = :dataViewGroupId")
	List<DataViewEntity> findByDataViewGroup(@Param("dataViewGroupId") String dataViewGroupId);

	/**
	 * <p>
	 * 通过输出字段ID查询业务展现视图信息
	 * <p/>
	 *
	 * @param fieldsId
	 *            输出字段ID
	 * @return 输出字段ID查询到的业务展现视图信息
	 */
	@Query("select distinct dataViewEntity from DataViewEntity dataViewEntity "
			+ " left join fetch dataViewEntity.fields "
			+ " left join dataViewEntity.fields fields "
			+ " where fields.id = :fieldsId")
	DataViewEntity findByFields(@Param("fieldsId") String fieldsId);

	/**
	 * <p>
	 * 通过业务展现视图过滤条件ID查询业务展现视图信息
	 * <p/>
	 *
	 * @param filtersId
	 *            过滤条件ID
	 * @return 过滤条件ID查询到的业务展现视图信息
	 */
	@Query("select distinct dataViewEntity from DataViewEntity dataViewEntity "
			+ " left join fetch dataViewEntity.filters "
			+ " left join dataViewEntity.filters filters "
			+ " where filters.id = :filtersId")
	DataViewEntity findByFilters(@Param("filtersId") String filtersId);

	/**
	 * <p>
	 * 通过业务展现视图系统变量ID查询业务展现视图信息
	 * <p/>
	 *
	 * @param systemFiltersId
	 *            业务展现视图系统变量ID
	 * @return 业务展现视图系统变量ID查询到的业务展现视图信息
	 */
	@Query("select distinct dataViewEntity from DataViewEntity dataViewEntity "
			+ " left join fetch dataViewEntity.systemFilters "
			+ " left join dataViewEntity.systemFilters systemFilters "
			+ " where systemFilters.id = :systemFiltersId")
	DataViewEntity findBySystemFilters(@Param("systemFiltersId") String systemFiltersId);

	/**
	 * Fetches two to-one and three collection associations in one statement. The SQL result is the
	 * product of the collection sizes, so 10 fields, 3 filters and 2 system filters give 60 joined
	 * rows, which distinct collapses back into one view.
	 */
	@Query("select distinct dataViewEntity from DataViewEntity dataViewEntity "
			+ " left join  fetch dataViewEntity.dataSource dataViewEntity_dataSource "
			+ " left join  fetch dataViewEntity.dataViewGroup dataViewEntity_dataViewGroup "
			+ " left join  fetch dataViewEntity.fields dataViewEntity_fields "
			+ " left join  fetch dataViewEntity.filters dataViewEntity_filters "
			+ " left join  fetch dataViewEntity.systemFilters dataViewEntity_systemFilters "
			+ " where dataViewEntity.id=:id ")
	DataViewEntity findDetailsById(@Param("id") String id);

	/**
	 * Derived query on code. It returns null when nothing matches and throws
	 * IncorrectResultSizeDataAccessException if several views share the code.
	 */
	DataViewEntity findByCode(String code);

	/**
	 * Each row holds six columns in this order: id, code, name, datasourcegroup, outCount and
	 * displayCount. outCount counts all of a view's field rows, while displayCount counts only the
	 * fields with t_status=1; for example, 5 fields with 3 active give 5 and 3. A view with no
	 * fields, or no active ones, gets null rather than 0 from the left join, and the Java types of
	 * the counts depend on the JDBC driver. Only views with t_status=1 are returned.
	 */
	@Query(value = "select dataview.id,dataview.code,dataview.name,dataview.data_source_group datasourcegroup,outfields.outCount,displayfields.displayCount from engine_form_dataview dataview "
			+ "left join engine_form_datasource dataSource on dataview.data_source=dataSource.id "
			+ "left join (select data_view,count(data_view) outCount from engine_form_dataview_field group by data_view) outfields on outfields.data_view=dataview.id "
			+ " left join (select data_view,count(data_view) displayCount from engine_form_dataview_field where t_status=1 group by data_view) displayfields "
			+ " on displayfields.data_view=dataview.id "
			+ " where dataview.t_status=1 and dataSource.code =:dataSourceCode ", nativeQuery = true)
	List<Object[]> findByDataSourceCode(@Param("dataSourceCode") String dataSourceCode);

	/**
	 * Same columns and active-view condition as the overload above, but it keeps views whose
	 * joined source code is null. That covers views with no data source at all, since the left
	 * join leaves the code null, and views whose source has a null code.
	 */
	@Query(value = "select dataview.id,dataview.code,dataview.name,dataview.data_source_group datasourcegroup,outfields.outCount,displayfields.displayCount from engine_form_dataview dataview "
			+ "left join engine_form_datasource dataSource on dataview.data_source=dataSource.id "
			+ "left join (select data_view,count(data_view) outCount from engine_form_dataview_field group by data_view) outfields on outfields.data_view=dataview.id "
			+ " left join (select data_view,count(data_view) displayCount from engine_form_dataview_field where t_status=1 group by data_view) displayfields "
			+ " on displayfields.data_view=dataview.id "
			+ " where dataview.t_status=1 and dataSource.code is null ", nativeQuery = true)
	List<Object[]> findByDataSourceCode();

}
