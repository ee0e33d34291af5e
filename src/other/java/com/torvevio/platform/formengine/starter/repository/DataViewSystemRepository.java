/*
 * Spring Data JPA repository for DataViewSystemEntity rows, the system variables attached to a
 * data view. Lookups left-join-fetch the owning dataView. In findByDataView the where clause on
 * the joined id keeps out any row without a view. Deletion by id is a bulk JPQL statement.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.DataViewSystemEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 业务展现视图系统变量的JPA辅助类
 */
@Repository("_DataViewSystemEntityRepository")
public interface DataViewSystemRepository
        extends JpaRepository<DataViewSystemEntity, String>, JpaSpecificationExecutor<DataViewSystemEntity> {
	/**
	 * <p>
	 * 通过业务展现视图ID查询系统变量的数据集合
	 * <p/>
	 *
	 * @param dataViewId
	 *            业务展现视图信息ID
	 * @return 业务展现视图ID查询到的集合
	 */
	@Query("from DataViewSystemEntity dataViewSystemEntity "
			+ " left join fetch dataViewSystemEntity.dataView dataView "
			+ " where dataView.id = :dataViewId")
	List<DataViewSystemEntity> findByDataView(@Param("dataViewId") String dataViewId);

	/**
	 * Loads one system variable with its dataView fetched. It returns null for an unknown id, and
	 * the left join keeps a row whose view is null.
	 */
	@Query("select distinct dataViewSystemEntity from DataViewSystemEntity dataViewSystemEntity "
			+ " left join  fetch dataViewSystemEntity.dataView dataViewSystemEntity_dataView "
			+ " where dataViewSystemEntity.id=:id ")
	DataViewSystemEntity findDetailsById(@Param("id") String id);

	/**
	 * Bulk JPQL delete that replaces the inherited deleteById. It ignores cascades and entity
	 * callbacks, and it silently affects no rows when the id does not exist.
	 */
	@Modifying
	@Query("delete from DataViewSystemEntity sys where sys.id = :id")
	void deleteById(@Param("id") String id);
}
