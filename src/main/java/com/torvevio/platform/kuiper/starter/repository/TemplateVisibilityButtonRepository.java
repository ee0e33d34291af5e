/*
 * Reads and bulk-deletes the button visibility settings of one template visibility, matched
 * through the id of the templateVisibility association.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateVisibilityButtonsEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 表单模板可见性中按钮可见性设定的数据层
 */
@Repository("TemplateVisibilityButtonRepository")
public interface TemplateVisibilityButtonRepository extends JpaRepository<TemplateVisibilityButtonsEntity, String>, JpaSpecificationExecutor<TemplateVisibilityButtonsEntity> {

  /**
   * An unknown visibility id yields an empty set; the owning visibility is not fetched.
   */
  @Query("select e from TemplateVisibilityButtonsEntity e where e.templateVisibility.id = :visibilityId")
  Set<TemplateVisibilityButtonsEntity> findByVisiblId(@Param("visibilityId") String visibilityId);

  /**
   * A single bulk delete without cascades; button entities already loaded stay in the persistence
   * context, so they should be reloaded before reuse.
   */
  @Modifying
  @Query("delete from TemplateVisibilityButtonsEntity e where e.templateVisibility.id = :visibilityId")
  void deleteByTemplateVisibilityId(@Param("visibilityId") String visibilityId);
}
