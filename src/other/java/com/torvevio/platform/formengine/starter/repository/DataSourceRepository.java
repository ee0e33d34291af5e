/*
 * Spring Data JPA repository for DataSourceEntity rows keyed by a String id. It offers lookups by
 * code, status and id, plus two native bulk updates that set t_status to 0 or 1 for every row
 * whose code is in the given array, each in its own transaction. Because those updates run as SQL
 * outside the persistence context, DataSourceEntity objects already loaded in the same context
 * keep their old status until they are reloaded or refreshed.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.DataSourceEntity;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * @description DataSource的数据库操作类
 */
@Repository("_DataSourceEntityRepository")
public interface DataSourceRepository
        extends JpaRepository<DataSourceEntity, String>, JpaSpecificationExecutor<DataSourceEntity> {
	/**
	 * Derived query on the code property. It returns null when no row matches, and Spring Data
	 * throws IncorrectResultSizeDataAccessException when more than one row has the same code.
	 */
	DataSourceEntity findByCode(String code);

	/**
	 * <p>
	 * 通过数据源状态码查询数据集合
	 * <p/>
	 *
	 * @param tstatus
	 *            数据源状态码
	 * @return 置顶状态码的数据源集合
	 */
	List<DataSourceEntity> findByTstatus(Integer tstatus);

	/**
	 * <p>
	 * 通过数据源编码：code修改数据源的状态为失效状态
	 * <p/>
	 *
	 * @param codes
	 *            数据源编码集合
	 */
	@Modifying
	@Transactional
	@Query(value = "update engine_form_datasource set t_status = 0 where code in (:codes)", nativeQuery = true)
	void updateDisable(@Param("codes") String[] codes);

	/**
	 * <p>
	 * 通过数据源编码：code修改数据源的状态为生效状态
	 * <p/>
	 *
	 * @param codes
	 *            数据源编码集合
	 */
	@Modifying
	@Transactional
	@Query(value = "update engine_form_datasource set t_status = 1 where code in (:codes)", nativeQuery = true)
	void updateEnable(@Param("codes") String[] codes);

    /**
     * <p>
     * 通过数据源编码：code查询数据源详情
     * <p/>
     *
     * @param code
     *              数据源编码
     */
    @Query("select dataSourceEntity from DataSourceEntity dataSourceEntity "
            + " where dataSourceEntity.code=:code ")
    DataSourceEntity findDetailsByCode(@Param("code") String code);

	/**
	 * JPQL lookup by primary key with no fetch joins. It returns the entity itself, or null when
	 * the id is unknown, instead of the Optional returned by findById.
	 */
	@Query("select distinct dataSourceEntity from DataSourceEntity dataSourceEntity "
			+ " where dataSourceEntity.id=:id ")
	DataSourceEntity findDetailsById(@Param("id") String id);
}
