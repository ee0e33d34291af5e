/*
 * Spring Data JPA repository for data views, with custom methods from DataViewRepositoryCustom.
 * Its JPQL queries fetch a view together with its data source, group, fields, filters and system
 * filters. The fetch-join queries use distinct because each joined child row repeats the view. Two
 * native SQL queries list enabled views together with field counts.
 */
package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewEntity;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("DataViewRepository")
public interface DataViewRepository extends JpaRepository<DataViewEntity, String>, JpaSpecificationExecutor<DataViewEntity>, DataViewRepositoryCustom {

  /**
   * The where clause on ds.id drops views without a data source. In effect this acts as an inner
   * join that also loads the data source.
   */
  @Query("select distinct dv from DataViewEntity dv left join fetch dv.dataSource ds where ds.id = :dataSourceId")
  List<DataViewEntity> findByDataSource(@Param("dataSourceId") String dataSourceId);

  @Query("select distinct dv from DataViewEntity dv left join fetch dv.dataViewGroup g where g.id = :dataViewGroupId")
  List<DataViewEntity> findByDataViewGroup(@Param("dataViewGroupId") String dataViewGroupId);

  /**
   * The plain join f picks the view that owns the given field. The separate fetch join still loads
   * all of that view's fields, not only the matched one.
   */
  @Query("select distinct dv from DataViewEntity dv left join fetch dv.fields join dv.fields f where f.id = :fieldsId")
  DataViewEntity findByFields(@Param("fieldsId") String fieldsId);

  /**
   * Same pattern as findByFields, keyed by a filter id.
   */
  @Query("select distinct dv from DataViewEntity dv left join fetch dv.filters join dv.filters f where f.id = :filtersId")
  DataViewEntity findByFilters(@Param("filtersId") String filtersId);

  /**
   * Same pattern as findByFields, keyed by a system filter id.
   */
  @Query("select distinct dv from DataViewEntity dv left join fetch dv.systemFilters join dv.systemFilters s where s.id = :systemFiltersId")
  DataViewEntity findBySystemFilters(@Param("systemFiltersId") String systemFiltersId);

  /**
   * Loads the whole view graph in one query. Returns null for an unknown id.
   */
  @Query("select distinct dv from DataViewEntity dv left join fetch dv.dataSource left join fetch dv.dataViewGroup left join fetch dv.fields left join fetch dv.filters left join fetch dv.systemFilters where dv.id = :id")
  DataViewEntity findDetailsById(@Param("id") String id);

  @Query("select distinct dv from DataViewEntity dv left join fetch dv.dataSource left join fetch dv.dataViewGroup left join fetch dv.fields left join fetch dv.filters left join fetch dv.systemFilters where dv.code = :code")
  DataViewEntity findDetailsByCode(@Param("code") String code);

  @Query("select distinct dv from DataViewEntity dv left join fetch dv.dataSource left join fetch dv.dataViewGroup left join fetch dv.fields left join fetch dv.filters left join fetch dv.systemFilters where dv.id in (:ids)")
  List<DataViewEntity> findDetailsByIds(@Param("ids") String[] ids);

  /**
   * Each matching row is counted once, so duplicate ids in the array do not raise the count.
   */
  @Query("select count(dv) from DataViewEntity dv where dv.id in (:ids)")
  int countByIds(@Param("ids") String[] ids);

  @Query("select count(dv) from DataViewEntity dv where dv.dataViewGroup.id = :groupId")
  long countByDataViewGroupId(@Param("groupId") String groupId);

  long countByCode(String code);

  DataViewEntity findByCode(String code);

  /**
   * Each row holds id, code, name, the group id aliased datasourcegroup, the total field count,
   * and the count of fields with tstatus 1. Only views with tstatus 1 whose data source has this
   * code are listed. Because of the left joins, a count is null rather than zero for a view with
   * no matching fields.
   */
  @Query(value = "select dataview.id, dataview.code, dataview.name, dataview.data_view_group datasourcegroup, outfields.outCount, displayfields.displayCount from engine_dataview dataview"
      + " left join engine_datasource dataSource on dataview.data_source = dataSource.id"
      + " left join (select data_view, count(data_view) outCount from engine_dataview_field group by data_view) outfields on outfields.data_view = dataview.id"
      + " left join (select data_view, count(data_view) displayCount from engine_dataview_field where tstatus = 1 group by data_view) displayfields on displayfields.data_view = dataview.id"
      + " where dataview.tstatus = 1 and dataSource.code = :dataSourceCode", nativeQuery = true)
  List<Object[]> findByDataSourceCode(@Param("dataSourceCode") String dataSourceCode);

  /**
   * Same columns and counts, but lists enabled views whose data source row is missing or has a
   * null code.
   */
  @Query(value = "select dataview.id, dataview.code, dataview.name, dataview.data_view_group datasourcegroup, outfields.outCount, displayfields.displayCount from engine_dataview dataview"
      + " left join engine_datasource dataSource on dataview.data_source = dataSource.id"
      + " left join (select data_view, count(data_view) outCount from engine_dataview_field group by data_view) outfields on outfields.data_view = dataview.id"
      + " left join (select data_view, count(data_view) displayCount from engine_dataview_field where tstatus = 1 group by data_view) displayfields on displayfields.data_view = dataview.id"
      + " where dataview.tstatus = 1 and dataSource.code is null", nativeQuery = true)
  List<Object[]> findByDataSourceCode();
}
