/*
 * Manages the attribute entries of a template visibility: saving them against a visibility,
 * deleting by visibility id, and reading them filtered by layout type.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.TemplateVisibilityAttributesEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;

import java.util.Set;

public interface TemplateVisibilityAttributeService {

  /**
   * Takes the static visibility and a set of dynamic attributes, and returns the saved set.
   */
  public Set<TemplateVisibilityAttributesEntity> save(TemplateVisibilityEntity staticTemplateVisibility,
      Set<TemplateVisibilityAttributesEntity> dynamicTemplateVisibilityAttributes);

  public void deleteByVisibilityId(String templateVisibilityId);

  public Set<TemplateVisibilityAttributesEntity> findByVisibilityIdAndLayoutType(String visibilityId, Integer layoutType);

}
