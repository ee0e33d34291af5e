/*
 * Spring Data JPA repository for DataViewGroupEntity rows, which may or may not belong to a data
 * source. Lookups select groups by source id, by source code, by the absence of a source, by their
 * own id, or take all of them. Each query that can return a source fetches it in the same
 * statement.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.DataViewGroupEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 业务展现视图分组的JPA辅助类
 */
@Repository("_DataViewGroupEntityRepository")
public interface DataViewGroupRepository
        extends JpaRepository<DataViewGroupEntity, String>, JpaSpecificationExecutor<DataViewGroupEntity> {
	/**
	 * <p>
	 * 通过数据源信息ID查询相关的数据集合
	 * <p/>
	 *
	 * @param dataSourceId
	 *            数据源信息ID
	 * @return 数据源信息ID查询到的集合
	 */
	@Query("from DataViewGroupEntity dataViewGroupEntity "
			+ " left join fetch dataViewGroupEntity.dataSource dataSource "
			+ " where dataSource.id = :dataSourceId")
	List<DataViewGroupEntity> findByDataSource(@Param("dataSourceId") String dataSourceId);

	/**
	 * Overload with no arguments that returns only the groups whose dataSource is null. The by-id
	 * and by-code queries cannot select these groups, because a null source never satisfies their
	 * equality tests.
	 */
	@Query("from DataViewGroupEntity dataViewGroupEntity "
			+ " where dataViewGroupEntity.dataSource is null")
	List<DataViewGroupEntity> findByDataSource();

	/**
	 * Loads one group with its data source fetched. It returns null for an unknown id, and the
	 * left join keeps a group that has no source.
	 */
	@Query("select distinct dataViewGroupEntity from DataViewGroupEntity dataViewGroupEntity "
			+ " left join  fetch dataViewGroupEntity.dataSource dataViewGroupEntity_dataSource "
			+ " where dataViewGroupEntity.id=:id ")
	DataViewGroupEntity findDetailsById(@Param("id") String id);

	/**
	 * Filters on the joined source's code, so groups without a source are excluded. Passing a null
	 * code matches nothing, because an equality test against null is never true; use the
	 * no-argument findByDataSource for those groups.
	 */
	@Query("select distinct dataViewGroupEntity from DataViewGroupEntity dataViewGroupEntity "
			+ " left join  fetch dataViewGroupEntity.dataSource dataViewGroupEntity_dataSource "
			+ " where dataViewGroupEntity_dataSource.code=:code ")
	List<DataViewGroupEntity> findByDataSourceCode(@Param("code") String code);

	/**
	 * Returns every group, with its data source fetched, in one unpaged query over the whole
	 * table. Distinct removes the duplicate rows the join would produce.
	 */
	@Query("select distinct dataViewGroupEntity from DataViewGroupEntity dataViewGroupEntity "
			+ " left join  fetch dataViewGroupEntity.dataSource dataViewGroupEntity_dataSource ")
	List<DataViewGroupEntity> findDetails();
}
