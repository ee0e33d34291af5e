/*
 * Provides the shared steps for template services. saveTemplate fills in missing timestamps and
 * status, records the caller as creator, and flushes the template through the repository. The
 * three upgrade helpers read layouts, events and visibility settings by the old template id and
 * write copies under the new id; the event and visibility helpers also attach the returned copies
 * to the new template object in memory. The two init helpers turn static model property and
 * relation descriptions into unsaved template property and relation entities. Spring injects the
 * repository and the three services into the fields, and subclasses call these protected helpers.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateEventEntity;
import com.torvevio.platform.kuiper.entity.TemplateLayoutEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.starter.repository.TemplateRepository;
import com.torvevio.platform.kuiper.starter.service.TemplateEventService;
import com.torvevio.platform.kuiper.starter.service.TemplateLayoutService;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityService;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * 表单模板相关服务的公共部分：模板基本信息的保存，模板升级时布局、事件、可见性的复制，
 * 以及从静态模型的属性/关联描述生成模板属性与关联
 */
public abstract class AbstractTemplateService {

  /**
   * Field-injected collaborators: the repository persists templates, and the three services read
   * and copy per-template layouts, events and visibility settings.
   */
  @Autowired
  private TemplateRepository templateRepository;
  @Autowired
  private TemplateLayoutService templateLayoutService;
  @Autowired
  private TemplateEventService templateEventService;
  @Autowired
  private TemplateVisibilityService templateVisibilityService;

  /**
   * 保存表单模板的基本信息；创建者为当前操作者，创建时间与修改时间为当前时间（已设置的保持不变），
   * 未设置状态的新模板为正常（1）状态
   */
  protected TemplateEntity saveTemplate(TemplateEntity template, Principal principal) {
    Validate.notNull(template, "保存的表单模板信息不能为空!!");
    Validate.notNull(principal, "必须指定操作者信息!!");
    Date now = new Date();
    // Only a missing creation time, modification time or status is filled in, so values the caller
    // already set are kept; the creator, by contrast, is replaced with the principal's name on
    // every save.
    if (template.getCreateTime() == null) {
      template.setCreateTime(now);
    }
    if (template.getModifyTime() == null) {
      template.setModifyTime(now);
    }
    if (template.getTstatus() == null) {
      template.setTstatus(NormalStatusEnum.ENABLE.getStatus());
    }
    template.setCreator(principal.getName());
    // saveAndFlush writes at once, and the method returns the argument it was given, not the value
    // saveAndFlush returns.
    this.templateRepository.saveAndFlush(template);
    return template;
  }

  /**
   * 模板升级时，将原模板的各种布局（pc端、移动端、打印端）复制到新的模板
   */
  protected void upgradeTemplateLayout(String templateId, String newTemplateId, TemplateEntity newTemplate) {
    // A null or empty layout set means there is nothing to copy. Otherwise each layout is copied
    // by its layout type, one at a time.
    Set<TemplateLayoutEntity> layouts = this.templateLayoutService.findByTemplateId(templateId);
    if (CollectionUtils.isEmpty(layouts)) {
      return;
    }
    for (TemplateLayoutEntity layout : layouts) {
      // The stored content is looked up again for each layout type. A type with no content is
      // skipped instead of causing a failure.
      JSONObject content = this.templateLayoutService.findDetailsByTemplateId(templateId, layout.getLayoutType());
      if (content == null) {
        continue;
      }
      try {
        this.templateLayoutService.save(newTemplateId, layout.getLayoutType(), content);
      } catch (IOException e) {
        // The checked IOException from save is rethrown unchecked with the same message, so the
        // first failing layout stops the loop; layouts copied before it are not removed here.
        throw new IllegalArgumentException(e.getMessage(), e);
      }
    }
  }

  /**
   * 模板升级时，将原模板的事件复制到新的模板
   */
  protected void upgradeTemplateEvent(String templateId, String newTemplateId, TemplateEntity newTemplate) {
    Set<TemplateEventEntity> events = this.templateEventService.findDetailsByTemplateId(templateId);
    if (CollectionUtils.isEmpty(events)) {
      return;
    }
    // The event service receives a list built from the set, and the set it returns replaces the
    // new template's events in memory; nothing here saves the template.
    Set<TemplateEventEntity> newEvents = this.templateEventService.upgrade(newTemplateId, new ArrayList<>(events));
    newTemplate.setEvent(newEvents);
  }

  /**
   * 模板升级时，将原模板的可见性（含属性与按钮的可见性设定）复制到新的模板
   */
  protected void upgradeTemplateVisibility(String templateId, String newTemplateId, TemplateEntity newTemplate) {
    Set<TemplateVisibilityEntity> visibilities = this.templateVisibilityService.findDetailsByTemplateId(templateId);
    if (CollectionUtils.isEmpty(visibilities)) {
      return;
    }
    // Unlike the events, the visibility set is passed to upgrade as it is, and the result is set
    // on the new template only in memory.
    Set<TemplateVisibilityEntity> newVisibilities = this.templateVisibilityService.upgrade(newTemplateId, visibilities);
    newTemplate.setVisibility(newVisibilities);
  }

  /**
   * 由静态模型的一般属性描述生成（未保存的）表单模板属性
   */
  protected TemplatePropertyEntity initTemplatePropertyEntity(PersistentProperty persistentProperty) {
    TemplatePropertyEntity property = new TemplatePropertyEntity();
    property.setCanInsert(persistentProperty.getCanInsert());
    property.setCanUpdate(persistentProperty.getCanUpdate());
    property.setUnique(persistentProperty.getUnique());
    property.setIndex(persistentProperty.getIndex());
    property.setNullable(persistentProperty.getNullable());
    property.setPrimaryKey(persistentProperty.getPrimaryKey());
    property.setPropertyClassName(persistentProperty.getPropertyClass());
    // A null database name becomes the empty string so the length check can run. For example, a
    // 70-character name fails with IllegalArgumentException after the earlier setters have already
    // run on the new entity.
    String propertyDbName = (persistentProperty.getPropertyDbName() == null) ? "" : persistentProperty.getPropertyDbName();
    Validate.isTrue(propertyDbName.length() <= 64, "在初始化时发现字段的数据库属性描述[%s]，长度超过了64个字符，请检查!!", propertyDbName);
    property.setPropertyDbName(propertyDbName);
    property.setPropertyDesc(persistentProperty.getPropertyDesc());
    property.setPropertyName(persistentProperty.getPropertyName());
    // A missing default type is stored as the empty string rather than null.
    property.setDefaultController(persistentProperty.getDefaultType() != null ? persistentProperty.getDefaultType() : "");
    property.setDefaultKeys(persistentProperty.getDefaultKeys());
    property.setDefaultValues(persistentProperty.getDefaultValues());
    property.setMaxLen(persistentProperty.getMaxLen());
    return property;
  }

  /**
   * 由静态模型的关联属性描述生成（未保存的）表单模板关联；parentClassName为声明该关联的模型类
   */
  protected TemplateRelationEntity initTemplateRelationEntity(PersistentRelation persistentRelation, String parentClassName) {
    TemplateRelationEntity relation = new TemplateRelationEntity();
    relation.setCanInsert(persistentRelation.getCanInsert());
    relation.setCanUpdate(persistentRelation.getCanUpdate());
    relation.setIndex(persistentRelation.getIndex());
    relation.setNullable(persistentRelation.getNullable());
    relation.setPropertyClassName(persistentRelation.getPropertyClass());
    // Relations get the same null-to-empty handling for the database name, but no 64-character
    // limit is checked.
    relation.setPropertyDbName((persistentRelation.getPropertyDbName() == null) ? "" : persistentRelation.getPropertyDbName());
    relation.setPropertyDesc(persistentRelation.getPropertyDesc());
    relation.setPropertyName(persistentRelation.getPropertyName());
    // The relation type is stored in its string form, and the target table name always starts
    // empty; parentClassName is not read.
    relation.setRelationType(persistentRelation.getRelationType().toString());
    relation.setTargetTableName("");
    return relation;
  }
}
