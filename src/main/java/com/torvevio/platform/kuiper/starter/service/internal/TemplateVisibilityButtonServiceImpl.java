/*
 * Keeps the button visibility rules of one template visibility. save swaps all stored buttons for
 * that visibility for fresh copies of the given ones, and the lookup narrows them to one layout
 * type.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityButtonsEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.starter.repository.TemplateVisibilityButtonRepository;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityButtonService;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 模板可见性中按钮可见性的服务：保存时以传入的按钮集合替换该可见性下原有的按钮
 */
@Service("TemplateVisibilityButtonServiceImpl")
public class TemplateVisibilityButtonServiceImpl implements TemplateVisibilityButtonService {

  @Autowired
  private TemplateVisibilityButtonRepository templateVisibilityButtonRepository;
  @Autowired
  private PlatformContext platformContext;

  @Override
  @Transactional
  public Set<TemplateVisibilityButtonsEntity> save(TemplateVisibilityEntity templateVisibility, Set<TemplateVisibilityButtonsEntity> templateVisibilityButtons) {
    // The delete uses the visibility's id and runs before any insert, so a null button set leaves
    // the visibility with no buttons.
    templateVisibilityButtonRepository.deleteByTemplateVisibilityId(templateVisibility.getId());
    Set<TemplateVisibilityButtonsEntity> saved = new LinkedHashSet<>();
    if (templateVisibilityButtons == null) {
      return saved;
    }
    for (TemplateVisibilityButtonsEntity button : templateVisibilityButtons) {
      // Only controller id, visible flag and layout type are copied; the new entity has no id, so
      // each button is inserted as a new row bound to this visibility.
      TemplateVisibilityButtonsEntity newButton = new TemplateVisibilityButtonsEntity();
      newButton.setControllerId(button.getControllerId());
      newButton.setVisible(button.getVisible());
      newButton.setLayoutType(button.getLayoutType());
      newButton.setTemplateVisibility(templateVisibility);
      newButton.setProjectName(platformContext.getAppName());
      saved.add(templateVisibilityButtonRepository.save(newButton));
    }
    return saved;
  }

  @Override
  @Transactional
  public void deleteByVisibilityId(String templateVisibilityId) {
    // A blank id is ignored rather than rejected.
    if (StringUtils.isBlank(templateVisibilityId)) {
      return;
    }
    templateVisibilityButtonRepository.deleteByTemplateVisibilityId(templateVisibilityId);
  }

  @Override
  public Set<TemplateVisibilityButtonsEntity> findByVisibilityIdAndLayoutType(String templateVisibilityId, Integer layoutType) {
    if (StringUtils.isBlank(templateVisibilityId)) {
      return new LinkedHashSet<>();
    }
    // All buttons of the visibility are loaded and kept only where the layout type equals the
    // argument, with null matching only null.
    return templateVisibilityButtonRepository.findByVisiblId(templateVisibilityId).stream()
        .filter(button -> Objects.equals(button.getLayoutType(), layoutType))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }
}
