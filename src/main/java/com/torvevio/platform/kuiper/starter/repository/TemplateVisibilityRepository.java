/*
 * Loads the visibility states of a template, chosen by template id, by template code with its
 * default version, or by template code and version. Most queries fetch-join the template together
 * with the attribute and button settings, so each visibility comes back fully populated, and
 * distinct collapses the rows those joins multiply. The two layout-type queries fetch only one of
 * the two collections and filter its elements by layout type.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 表单模板可见性（状态）的数据层
 */
@Repository("TemplateVisibilityRepository")
public interface TemplateVisibilityRepository extends JpaRepository<TemplateVisibilityEntity, String>, JpaSpecificationExecutor<TemplateVisibilityEntity> {

  /**
   * Fetches only the template; attributes and buttons are not loaded by this query.
   */
  @Query("select distinct v from TemplateVisibilityEntity v left join fetch v.template t where t.id = :templateId")
  Set<TemplateVisibilityEntity> findByTemplateId(@Param("templateId") String templateId);

  @Query("select distinct v from TemplateVisibilityEntity v left join fetch v.template t left join fetch v.attributes a left join fetch v.buttons b where t.id = :templateId")
  Set<TemplateVisibilityEntity> findDetailsByTemplateId(@Param("templateId") String templateId);

  /**
   * Returns null when the template has no visibility of that name; because a single result is
   * required, the name must be unique within a template.
   */
  @Query("select distinct v from TemplateVisibilityEntity v left join fetch v.template t left join fetch v.attributes a left join fetch v.buttons b where t.id = :templateId and v.visibilityName = :visibilityName")
  TemplateVisibilityEntity findByTemplateIdAndVisibilityName(@Param("templateId") String templateId, @Param("visibilityName") String visibilityName);

  /**
   * Uses the template flagged defaultVersion true; if several versions of the code carry that
   * flag, visibilities from each of them are returned.
   */
  @Query("select distinct v from TemplateVisibilityEntity v left join fetch v.template t left join fetch v.attributes a left join fetch v.buttons b where t.code = :templateCode and t.defaultVersion = true")
  Set<TemplateVisibilityEntity> findByTemplateCodeAndDefaultVersion(@Param("templateCode") String templateCode);

  /**
   * The version argument is compared with the template's cversion field.
   */
  @Query("select distinct v from TemplateVisibilityEntity v left join fetch v.template t left join fetch v.attributes a left join fetch v.buttons b where t.code = :templateCode and t.cversion = :version")
  Set<TemplateVisibilityEntity> findByTemplateCodeAndVersion(@Param("templateCode") String templateCode, @Param("version") String version);

  /**
   * The layoutType condition filters the fetched attributes, so with layoutType 2 each
   * visibility's attributes hold only entries with layoutType 2 or null. A visibility whose
   * attributes all have other layout types is dropped, while one with no attributes survives
   * through the left join's null row.
   */
  @Query("select distinct v from TemplateVisibilityEntity v left join fetch v.template t left join fetch v.attributes a where t.id = :templateId and (a.layoutType is null or a.layoutType = :layoutType)")
  Set<TemplateVisibilityEntity> findVisibilityAndAttributesByTemplateIdAndLayoutType(@Param("templateId") String templateId, @Param("layoutType") Integer layoutType);

  /**
   * Applies the same layout-type filtering to buttons instead of attributes, with the same effect
   * on visibilities whose buttons all fall outside the layout type.
   */
  @Query("select distinct v from TemplateVisibilityEntity v left join fetch v.template t left join fetch v.buttons b where t.id = :templateId and (b.layoutType is null or b.layoutType = :layoutType)")
  Set<TemplateVisibilityEntity> findVisibilityAndButtonsByTemplateIdAndLayoutType(@Param("templateId") String templateId, @Param("layoutType") Integer layoutType);
}
