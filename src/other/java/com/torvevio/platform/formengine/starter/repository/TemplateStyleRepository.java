/*
 * Spring Data JPA repository for theme styles with String ids, where two of its list queries
 * return results ordered newest first by createTime.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.TemplateStyleEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 主题样式 Repository 类
 */
@Repository("TemplateStyleRepository")
public interface TemplateStyleRepository extends JpaRepository<TemplateStyleEntity, String>, JpaSpecificationExecutor<TemplateStyleEntity> {
	/**
	 * Overrides the inherited findAll only to add the createTime-descending order, so the default
	 * unsorted findAll is no longer reachable through this interface.
	 */
	@Override
	@Query("from TemplateStyleEntity tse order by tse.createTime desc ")
	public List<TemplateStyleEntity> findAll();

	/**
	 * Filters on tstatus and keeps the same newest-first order as findAll.
	 */
	@Query("from TemplateStyleEntity tse where tse.tstatus =:tstatus order by tse.createTime desc ")
	List<TemplateStyleEntity> findByTstatus(@Param("tstatus") Integer tstatus);

	/**
	 * Returns the entity or null, unlike the inherited findById, which wraps the result in an
	 * Optional.
	 */
	@Query("from TemplateStyleEntity tse where tse.id = :id")
	TemplateStyleEntity findDetailsById(@Param("id") String id);

	/**
	 * Single-result query: null when no style has the code, and an exception if more than one
	 * does.
	 */
	@Query("from TemplateStyleEntity tse where tse.code = :code")
	TemplateStyleEntity findDetailsByCode(@Param("code") String code);
}
