/*
 * Spring Data JPA repository for data sources with String ids, looked up by id, code or status.
 * Enabling and disabling are native updates that set t_status to 1 or 0 for a batch of codes.
 * These two carry their own @Transactional, so they run even when the caller has no transaction.
 * Because they bypass the persistence context, data sources already loaded in the same session
 * keep their old status until reloaded.
 */
package com.torvevio.platform.formengine.starter.repository.dataview;

import com.torvevio.platform.formengine.entity.DataSourceEntity;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("_DataSourceEntityRepository")
public interface DataSourceRepository extends JpaRepository<DataSourceEntity, String>, JpaSpecificationExecutor<DataSourceEntity> {

	/**
	 * 根据实体id查找详细信息
	 *
	 * @param id 数据id
	 */
	@Query(value = ("select distinct dataSourceEntity from DataSourceEntity dataSourceEntity  where dataSourceEntity.id=:id "
	))
	public DataSourceEntity findDetailsById(@Param("id") String id);


	/**
	 * Derived single-result query that returns null for an unknown code and throws if the code is
	 * not unique.
	 */
	DataSourceEntity findByCode(String code);

	/**
	 * Returns the list of sources with the given status, for example 1 for those that updateEnable
	 * switched on.
	 */
	List<DataSourceEntity> findByTstatus(Integer tstatus);

	/**
	 * 禁用数据源
	 * @param codes
	 */
	@Transactional
	@Modifying
	@Query(value = "update engine_form_datasource set t_status = 0 where code in (:codes)",
			nativeQuery = true)
	void updateDisable(@Param("codes") String[] codes);

	/**
	 * 启用数据源
	 * @param codes
	 */
	@Transactional
	@Modifying
	@Query(value = "update engine_form_datasource set t_status = 1 where code in (:codes)",
			nativeQuery = true)
	void updateEnable(@Param("codes") String[] codes);


	/**
	 * Same lookup as findByCode but written as JPQL, and it needs no distinct because it fetches
	 * no collections.
	 */
	@Query(value = ("select dataSourceEntity from DataSourceEntity dataSourceEntity  where dataSourceEntity.code=:code "
	))
	DataSourceEntity findDetailsByCode(@Param(value = "code") String code);
}
