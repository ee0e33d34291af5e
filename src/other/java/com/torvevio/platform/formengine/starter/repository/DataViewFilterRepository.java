/*
 * Spring Data JPA repository for DataViewFilterEntity rows. Each lookup left-join-fetches the
 * associations it filters on, so the parent view or field is loaded in the same query. In
 * findByDataView and findByField the where clause tests the joined alias, so the left join acts as
 * an inner join there: a filter with a null dataView or field never matches. Deletion is a bulk
 * JPQL statement.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.DataViewFilterEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 业务展现视图过滤条件的JPA辅助类
 */
@Repository("_DataViewFilterEntityRepository")
public interface DataViewFilterRepository
        extends JpaRepository<DataViewFilterEntity, String>, JpaSpecificationExecutor<DataViewFilterEntity> {
	/**
	 * <p>
	 * 通过业务展现视图ID查询过滤条件的数据集合
	 * <p/>
	 *
	 * @param dataViewId
	 *            业务展现视图信息ID
	 * @return 业务展现视图ID查询到的集合
	 */
	@Query("from DataViewFilterEntity dataViewFilterEntity "
			+ " left join fetch dataViewFilterEntity.dataView dataView "
			+ " where dataView.id = :dataViewId")
	List<DataViewFilterEntity> findByDataView(@Param("dataViewId") String dataViewId);

	/**
	 * <p>
	 * 通过业务展现视图字段ID查询过滤条件的数据集合
	 * <p/>
	 *
	 * @param fieldId
	 *            业务展现视图字段ID
	 * @return 业务展现视图字段ID查询到的集合
	 */
	@Query("from DataViewFilterEntity dataViewFilterEntity "
			+ " left join fetch dataViewFilterEntity.field field "
			+ " where field.id = :fieldId")
	List<DataViewFilterEntity> findByField(@Param("fieldId") String fieldId);

	/**
	 * Fetches both to-one associations, dataView and field, in one statement. Left joins keep a
	 * filter whose view or field is null, and the lookup returns null for an unknown id.
	 */
	@Query("select distinct dataViewFilterEntity from DataViewFilterEntity dataViewFilterEntity "
			+ " left join  fetch dataViewFilterEntity.dataView dataViewFilterEntity_dataView "
			+ " left join  fetch dataViewFilterEntity.field dataViewFilterEntity_field "
			+ " where dataViewFilterEntity.id=:id ")
	DataViewFilterEntity findDetailsById(@Param("id") String id);

	/**
	 * Bulk JPQL delete that replaces the inherited deleteById. It bypasses cascades and entity
	 * callbacks, and it does not report a missing id.
	 */
	@Modifying
	@Query("delete from DataViewFilterEntity filter where filter.id = :id")
	void deleteById(@Param("id") String id);
}
