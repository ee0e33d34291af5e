/*
 * Spring Data JPA repository for form templates keyed by a String id, and it also inherits the
 * methods of TemplateRepositoryCustom. Each code can have several rows, one per cversion, and
 * default_version marks which of them is the default. The three native @Modifying statements write
 * straight to engine_form_template and need a transaction supplied by the caller. To leave exactly
 * one default per code, the one-argument updateDefaultVersion must clear the flag before the
 * two-argument form sets it on the chosen version.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.starter.repository.internal.TemplateRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 模板信息 Repository 类
 */
@Repository("TemplateRepository")
public interface TemplateRepository extends JpaRepository<TemplateEntity, String>, JpaSpecificationExecutor<TemplateEntity>, TemplateRepositoryCustom {

	/**
	 * Sets default_version to 1 only on the row matching both code and cversion, and other
	 * versions keep whatever flag they had.
	 */
	@Modifying
	@Query(value = "update engine_form_template set default_version = 1 where code = :templateCode and cversion = :cversion", nativeQuery = true)
	void updateDefaultVersion(@Param("templateCode") String templateCode, @Param("cversion") String cversion);

	/**
	 * Clears default_version on every row with this code, whatever its cversion.
	 */
	@Modifying
	@Query(value = "update engine_form_template set default_version = 0 where code = :templateCode", nativeQuery = true)
	void updateDefaultVersion(@Param("templateCode") String templateCode);

	/**
	 * Being a native delete, it skips JPA cascades and entity listeners, and any copy of the
	 * template already loaded in the persistence context stays there.
	 */
	@Modifying
	@Query(value = "delete from engine_form_template where engine_form_template.id = :templateId", nativeQuery = true)
	void deleteByTemplateId(@Param("templateId") String templateId);

	/**
	 * Derived single-result query: returns null when nothing matches and fails if two rows share
	 * the same code and cversion.
	 */
	public TemplateEntity findByCodeAndCversion(String code, String cversion);

	/**
	 * Returns every version of the code, newest createTime first, or an empty list when the code
	 * is unknown.
	 */
	@Query("from TemplateEntity te where te.code = :code order by te.createTime desc ")
	public List<TemplateEntity> findByCode(@Param("code") String code);

	/**
	 * Loads creator, properties and relations in one query, and distinct folds the repeated root
	 * rows that the collection joins produce. Left joins keep templates that lack any of them.
	 */
	@Query(value = ("select distinct template from TemplateEntity template "
			+ " left join fetch template.creator c "
			+ " left join fetch template.properties p "
			+ " left join fetch template.relations r "
			+ " where template.id = :id "))
	TemplateEntity findDetailsById(@Param("id") String id);

	List<TemplateEntity> findByFormStyle(String formStyle);

}
