/*
 * Spring Data repository for DataSourceTableEntity keyed by string id. Tables with a null
 * dataSource are treated as belonging to the main data source: the Main methods select those rows,
 * while the other lookups match a given data source id.
 */
package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.DataSourceTableEntity;
import com.torvevio.platform.core.repository.internal.DataSourceTableRepositoryCustom;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("DataSourceTableRepository")
public interface DataSourceTableRepository extends JpaRepository<DataSourceTableEntity, String>, JpaSpecificationExecutor<DataSourceTableEntity>, DataSourceTableRepositoryCustom {

  @Query("select t from DataSourceTableEntity t where t.dataSource.id = :dataSourceId")
  List<DataSourceTableEntity> findByDataSource(@Param("dataSourceId") String dataSourceId);

  /**
   * Comparing with = never matches NULL in SQL, so passing a null dataSourceId or projectName
   * returns null; use the Main variant for tables without a data source. More than one match makes
   * this single-result call throw.
   */
  @Query("select t from DataSourceTableEntity t where t.tableName = :tableName and t.dataSource.id = :dataSourceId and t.projectName = :projectName")
  DataSourceTableEntity findByTableNameAndDataSourceAndProjectName(@Param("tableName") String tableName, @Param("dataSourceId") String dataSourceId, @Param("projectName") String projectName);

  @Query("select t from DataSourceTableEntity t where t.tableName = :tableName and t.dataSource is null and t.projectName = :projectName")
  DataSourceTableEntity findMainDataSourceTableByTableNameAndProjectName(@Param("tableName") String tableName, @Param("projectName") String projectName);

  @Query("select t from DataSourceTableEntity t where t.dataSource is null and t.projectName = :projectName")
  List<DataSourceTableEntity> findMainDataSourceTablesByProjectName(@Param("projectName") String projectName);
}
