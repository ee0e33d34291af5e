/*
 * Spring Data JPA repository for data views, each of which links to a data source, a group and
 * three child collections (fields, filters and systemFilters). The JPQL finders locate a view
 * through one of these links and fetch the related data in the same query. The two native
 * findByDataSourceCode overloads return summary rows rather than entities. Each row is an Object[]
 * in the order id, code, name, datasourcegroup, outCount, displayCount. The counts come from
 * engine_form_dataview_field, and only views with t_status 1 are included.
 */
package com.torvevio.platform.formengine.starter.repository.dataview;

import com.torvevio.platform.formengine.entity.DataViewEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("_DataViewEntityRepository")
public interface DataViewRepository extends JpaRepository<DataViewEntity, String>, JpaSpecificationExecutor<DataViewEntity> {

	/**
	 * Returns the views of one data source with the source loaded. Views without a source are
	 * filtered out by the id condition.
	 */
	@Query("from DataViewEntity dataViewEntity  left join fetch dataViewEntity.dataSource dataSource  where dataSource.id = :dataSourceId")
	List<DataViewEntity> findByDataSource(@Param("dataSourceId")
												String dataSourceId);

	/**
	 * Same pattern as findByDataSource, keyed on the group id instead.
	 */
	@Query("from DataViewEntity dataViewEntity  left join fetch dataViewEntity.dataViewGroup dataViewGroup  where dataViewGroup.id = :dataViewGroupId")
	List<DataViewEntity> findByDataViewGroup(@Param("dataViewGroupId")
												String dataViewGroupId);
	/**
	 * Uses two joins on fields. The plain join finds the view that owns the given field, while the
	 * separate fetch join loads all of that view's fields, not only the matched one. Distinct
	 * folds the repeated rows into one view, and null is returned when the field is unknown.
	 */
	@Query("select distinct dataViewEntity from DataViewEntity dataViewEntity  left join fetch dataViewEntity.fields fields  join dataViewEntity.fields matchedField  where matchedField.id = :fieldsId")
	DataViewEntity findByFields(@Param("fieldsId")
											String fieldsId);

	/**
	 * Same two-join pattern as findByFields, applied to filters: it matches the view by one filter
	 * id and loads every filter of that view.
	 */
	@Query("select distinct dataViewEntity from DataViewEntity dataViewEntity  left join fetch dataViewEntity.filters filters  join dataViewEntity.filters matchedFilter  where matchedFilter.id = :filtersId")
	DataViewEntity findByFilters(@Param("filtersId")
											String filtersId);

	/**
	 * Same two-join pattern applied to systemFilters, returning the owning view with all of its
	 * system filters loaded.
	 */
	@Query("select distinct dataViewEntity from DataViewEntity dataViewEntity  left join fetch dataViewEntity.systemFilters systemFilters  join dataViewEntity.systemFilters matchedSystemFilter  where matchedSystemFilter.id = :systemFiltersId")
	DataViewEntity findBySystemFilters(@Param("systemFiltersId")
										 String systemFiltersId);

	/**
	 * Loads the source, the group and all three collections in one query. The SQL rows multiply,
	 * for example 4 fields × 2 filters × 3 system filters gives 24 rows for one view, and distinct
	 * returns a single entity.
	 */
	@Query(value = ("select distinct dataViewEntity from DataViewEntity dataViewEntity  left join  fetch dataViewEntity.dataSource dataViewEntity_dataSource  left join  fetch dataViewEntity.dataViewGroup dataViewEntity_dataViewGroup  left join  fetch dataViewEntity.fields dataViewEntity_fields  left join  fetch dataViewEntity.filters dataViewEntity_filters  left join  fetch dataViewEntity.systemFilters dataViewEntity_systemFilters  where dataViewEntity.id=:id "
	))
	DataViewEntity findDetailsById(@Param(value = "id") String id);


	/**
	 * 根据数据源code获取具体的视图信息
	 * @param dataSourceCode
	 */
	@Query(value = "select dataview.id,dataview.code,dataview.name,dataview.data_source_group datasourcegroup,outfields.outCount,displayfields.displayCount from engine_form_dataview dataview" +
			" left join engine_form_datasource dataSource on dataview.data_source=dataSource.id" +
			" left join (select data_view,count(data_view) outCount from engine_form_dataview_field group by data_view) outfields" +
			" on outfields.data_view=dataview.id " +
			" left join (select data_view,count(data_view) displayCount from engine_form_dataview_field where t_status=1 group by data_view) displayfields " +
			" on displayfields.data_view=dataview.id " +
			" where dataview.t_status=1 and dataSource.code =:dataSourceCode "
			,  nativeQuery = true)
	List<Object[]> findByDataSourceCode(@Param("dataSourceCode") String dataSourceCode);


	/**
	 * Same columns as the overload above. Here "dataSource.code is null" matches views with no
	 * source, since the left join yields null, as well as views whose source has a null code.
	 * Counts come from left-joined subqueries, so a view with 5 fields, 3 of them at t_status 1,
	 * reports outCount 5 and displayCount 3. A view with no fields gets null in both count
	 * columns, not 0.
	 */
	@Query(value = "select dataview.id,dataview.code,dataview.name,dataview.data_source_group datasourcegroup,outfields.outCount,displayfields.displayCount from engine_form_dataview dataview" +
			" left join engine_form_datasource dataSource on dataview.data_source=dataSource.id" +
			" left join (select data_view,count(data_view) outCount from engine_form_dataview_field group by data_view) outfields" +
			" on outfields.data_view=dataview.id " +
			" left join (select data_view,count(data_view) displayCount from engine_form_dataview_field where t_status=1 group by data_view) displayfields " +
			" on displayfields.data_view=dataview.id " +
			" where dataview.t_status=1 and dataSource.code is null "
			,  nativeQuery = true)
	List<Object[]> findByDataSourceCode();

	/**
	 * Derived single-result query by code that returns null when no view has the code.
	 */
	DataViewEntity findByCode(String code);
}
