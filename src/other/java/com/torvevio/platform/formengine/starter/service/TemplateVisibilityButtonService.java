/*
 * Manages the button entries of a template visibility: saving them against a visibility, deleting
 * by visibility id, and reading them filtered by layout type.
 */
package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.TemplateVisibilityButtonsEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityEntity;

import java.util.Set;

public interface TemplateVisibilityButtonService {

  /**
   * Takes the static visibility and a set of dynamic buttons, and returns the saved set.
   */
  public Set<TemplateVisibilityButtonsEntity> save(TemplateVisibilityEntity staticTemplateVisibility,
      Set<TemplateVisibilityButtonsEntity> dynamicTemplateVisibilityButtons);

  public void deleteByVisibilityId(String templateVisibilityId);

  public Set<TemplateVisibilityButtonsEntity> findByVisibilityIdAndLayoutType(String visibilityId, Integer layoutType);

}
