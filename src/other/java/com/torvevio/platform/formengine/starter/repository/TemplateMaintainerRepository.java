/*
 * Manages the engine_template_oprt_user_mapping table linking templates to maintainers through
 * native SQL, although the repository is typed on user entities. Replacing a template's
 * maintainers means calling unbindingByTemplateId first and then binding once per maintainer,
 * because binding only adds rows.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.UserEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 模板维护人持久层对象
 */
@Repository("TemplateMaintainerRepository")
public interface TemplateMaintainerRepository extends JpaRepository<UserEntity, String>,
		JpaSpecificationExecutor<UserEntity> {

	@Modifying
	@Query(value = "delete from engine_template_oprt_user_mapping where template_id = :templateId", nativeQuery = true)
	public void unbindingByTemplateId(@Param("templateId") String templateId);

	/**
	 * Inserts one pair without looking for an existing one.
	 */
	@Modifying
	@Query(value = "insert into engine_template_oprt_user_mapping (template_id, maintainer_id) values (:templateId,:maintainerId)", nativeQuery = true)
	public void binding(@Param("templateId") String templateId, @Param("maintainerId") String maintainerId);

	/**
	 * Returns maintainer ids only, not user entities; the Set drops repeated ids.
	 */
	@Query(value = "select  maintainer_id from engine_template_oprt_user_mapping where template_id = :templateId", nativeQuery = true)
	public Set<String> findByTemplateId(@Param("templateId") String templateId);

	/**
	 * Counts mapping rows for this maintainer across all templates.
	 */
	@Query(value = "select count(*) from engine_template_oprt_user_mapping where maintainer_id = :maintainerId", nativeQuery = true)
	public int countTemplateByMaintainerId(@Param("maintainerId") String maintainerId);

}
