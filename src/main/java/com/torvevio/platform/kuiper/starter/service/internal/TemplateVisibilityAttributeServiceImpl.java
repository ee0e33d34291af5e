/*
 * Keeps the attribute visibility rules of one template visibility. save replaces every stored
 * attribute for that visibility with fresh copies of the given ones, and the lookup filters a
 * visibility's attributes by layout type.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityAttributesEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.starter.repository.TemplateVisibilityAttributesRepository;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityAttributeService;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 模板可见性中属性可见性的服务：保存时以传入的属性集合替换该可见性下原有的属性
 */
@Service("TemplateVisibilityAttributeServiceImpl")
public class TemplateVisibilityAttributeServiceImpl implements TemplateVisibilityAttributeService {

  @Autowired
  private TemplateVisibilityAttributesRepository templateVisibilityAttributesRepository;
  @Autowired
  private PlatformContext platformContext;

  @Override
  @Transactional
  public Set<TemplateVisibilityAttributesEntity> save(TemplateVisibilityEntity staticTemplateVisibility,
      Set<TemplateVisibilityAttributesEntity> dynamicTemplateVisibilityAttributes) {
    // The old rows are removed first, even when the new set is null, so a null set clears the
    // visibility and returns an empty set.
    templateVisibilityAttributesRepository.deleteByTemplateVisibilityId(staticTemplateVisibility.getId());
    Set<TemplateVisibilityAttributesEntity> saved = new LinkedHashSet<>();
    if (dynamicTemplateVisibilityAttributes == null) {
      return saved;
    }
    for (TemplateVisibilityAttributesEntity attribute : dynamicTemplateVisibilityAttributes) {
      // Each input becomes a new entity carrying only name, controller id, nullable, visibility
      // type and layout type; input ids are not copied, so every save inserts new rows.
      TemplateVisibilityAttributesEntity newAttribute = new TemplateVisibilityAttributesEntity();
      newAttribute.setAttributeName(attribute.getAttributeName());
      newAttribute.setControllerId(attribute.getControllerId());
      newAttribute.setNullable(attribute.getNullable());
      newAttribute.setVisibilityType(attribute.getVisibilityType());
      newAttribute.setLayoutType(attribute.getLayoutType());
      newAttribute.setTemplateVisibility(staticTemplateVisibility);
      newAttribute.setProjectName(platformContext.getAppName());
      // The set holds what the repository returned, in the iteration order of the input set.
      saved.add(templateVisibilityAttributesRepository.save(newAttribute));
    }
    return saved;
  }

  @Override
  @Transactional
  public void deleteByVisibilityId(String templateVisibilityId) {
    if (StringUtils.isBlank(templateVisibilityId)) {
      return;
    }
    templateVisibilityAttributesRepository.deleteByTemplateVisibilityId(templateVisibilityId);
  }

  @Override
  public Set<TemplateVisibilityAttributesEntity> findByVisibilityIdAndLayoutType(String visibilityId, Integer layoutType) {
    if (StringUtils.isBlank(visibilityId)) {
      return new LinkedHashSet<>();
    }
    // Filtering is done in memory after all of the visibility's attributes are loaded;
    // Objects.equals means a null layoutType matches only attributes whose layout type is also
    // null.
    return templateVisibilityAttributesRepository.findByVisiblId(visibilityId).stream()
        .filter(attribute -> Objects.equals(attribute.getLayoutType(), layoutType))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }
}
