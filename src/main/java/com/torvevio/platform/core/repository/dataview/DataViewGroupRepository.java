/*
 * Spring Data JPA repository for data view groups. Groups form a tree through parent and children
 * and may belong to a data source. Queries return whole sets or only roots, either per data source
 * or, for groups with no data source, per project name.
 */
package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewGroupEntity;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("DataViewGroupRepository")
public interface DataViewGroupRepository extends JpaRepository<DataViewGroupEntity, String>, JpaSpecificationExecutor<DataViewGroupEntity> {

  long countByCode(String code);

  DataViewGroupEntity findByCode(String code);

  /**
   * Loads every group with its data source and parent in one query; children are not fetched.
   */
  @Query("select distinct g from DataViewGroupEntity g left join fetch g.dataSource left join fetch g.parent")
  List<DataViewGroupEntity> findDetails();

  /**
   * Also fetches direct children, so one level down can be walked without further queries. Returns
   * null for an unknown id.
   */
  @Query("select distinct g from DataViewGroupEntity g left join fetch g.dataSource left join fetch g.parent left join fetch g.children where g.id = :id")
  DataViewGroupEntity findDetailsById(@Param("id") String id);

  /**
   * Returns groups at any depth that have no data source, for one project. A null projectName
   * matches nothing, since = null is never true in JPQL.
   */
  @Query("select g from DataViewGroupEntity g where g.dataSource is null and g.projectName = :projectName")
  List<DataViewGroupEntity> findByDataSourceIsNull(@Param("projectName") String projectName);

  @Query("select g from DataViewGroupEntity g where g.dataSource.id = :dataSourceId")
  List<DataViewGroupEntity> findByDataSource(@Param("dataSourceId") String dataSourceId);

  @Query("select g from DataViewGroupEntity g where g.dataSource.code = :dataSourceCode")
  List<DataViewGroupEntity> findByDataSourceCode(@Param("dataSourceCode") String dataSourceCode);

  /**
   * Returns root groups of a project that have no data source.
   */
  @Query("select g from DataViewGroupEntity g where g.dataSource is null and g.parent is null and g.projectName = :projectName")
  List<DataViewGroupEntity> findByNullDataSourceAndNullParentAndProjectName(@Param("projectName") String projectName);

  /**
   * Returns root groups of one data source.
   */
  @Query("select g from DataViewGroupEntity g where g.dataSource.id = :dataSourceId and g.parent is null")
  List<DataViewGroupEntity> findByDataSourceIdAndNullParent(@Param("dataSourceId") String dataSourceId);
}
