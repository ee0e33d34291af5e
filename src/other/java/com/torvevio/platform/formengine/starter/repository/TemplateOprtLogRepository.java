/*
 * Reads the change log entries of one form template.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.TemplateOprtLogEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 表单模板修改日志持久层对象
 */
@Repository("TemplateOprtLogRepository")
public interface TemplateOprtLogRepository
		extends JpaRepository<TemplateOprtLogEntity, String>, JpaSpecificationExecutor<TemplateOprtLogEntity> {

	/**
	 * Fetches each entry's template and operating user, newest first; filtering on the template
	 * alias makes that left join act as an inner one.
	 */
	@Query("from TemplateOprtLogEntity log  left join fetch log.template te "
			+ " left join fetch log.oprtUser u " + " where te.id = :templateId order by log.createTime desc")
	public Set<TemplateOprtLogEntity> findByTemplateId(@Param("templateId") String templateId);

}
