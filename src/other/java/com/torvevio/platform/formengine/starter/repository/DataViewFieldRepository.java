/*
 * Spring Data JPA repository for DataViewFieldEntity rows. Its lookups left-join-fetch the owning
 * dataView, so the parent view comes back already loaded with each field in one query. It also
 * declares a bulk JPQL delete by id.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.DataViewFieldEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 业务展现视图字段的JPA辅助类
 */
@Repository("_DataViewFieldEntityRepository")
public interface DataViewFieldRepository
        extends JpaRepository<DataViewFieldEntity, String>, JpaSpecificationExecutor<DataViewFieldEntity> {
	/**
	 * <p>
	 * 通过业务展现视图ID查询相关的数据集合
	 * <p/>
	 *
	 * @param dataViewId
	 *            业务展现视图信息ID
	 * @return 业务展现视图ID查询到的集合
	 */
	@Query("from DataViewFieldEntity dataViewFieldEntity "
			+ " left join fetch dataViewFieldEntity.dataView dataView "
			+ " where dataView.id = :dataViewId")
	List<DataViewFieldEntity> findByDataView(@Param("dataViewId") String dataViewId);

	/**
	 * Loads one field with its dataView fetched. Because the join is a left join, a field with no
	 * view is still returned. The result is null when the id matches nothing.
	 */
	@Query("select distinct dataViewFieldEntity from DataViewFieldEntity dataViewFieldEntity "
			+ " left join  fetch dataViewFieldEntity.dataView dataViewFieldEntity_dataView "
			+ " where dataViewFieldEntity.id=:id ")
	DataViewFieldEntity findDetailsById(@Param("id") String id);

	/**
	 * Replaces the inherited deleteById with a single bulk JPQL delete. It skips entity cascades
	 * and lifecycle callbacks, and it does nothing, without an error, when the id matches no row.
	 */
	@Modifying
	@Query("delete from DataViewFieldEntity field where field.id = :id")
	void deleteById(@Param("id") String id);
}
