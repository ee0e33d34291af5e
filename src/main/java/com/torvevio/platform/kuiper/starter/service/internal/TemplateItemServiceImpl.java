/*
 * Builds and saves template detail items with their property and relation child rows, using one of
 * two paths. initStaticItems derives an item from a PersistentClass and its parent relation.
 * initDynamicItems takes an item the caller has already filled in and stores it as a new row. Both
 * paths save the item first, then point each child at it through setCurrentItem and save the
 * children. Every saved row is stamped with the application name from platformContext. The base
 * class helpers turn model properties and relations into entities.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.starter.repository.TemplateItemRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplatePropertyRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateRelationRepository;
import com.torvevio.platform.kuiper.starter.service.TemplateItemService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("TemplateItemServiceImpl")
public class TemplateItemServiceImpl extends  AbstractTemplateService implements TemplateItemService {
    @Autowired
    private TemplateItemRepository templateItemRepository;
    @Autowired
    private TemplatePropertyRepository templatePropertyRepository;
    @Autowired
    private TemplateRelationRepository templateRelationRepository;
    @Autowired
    private PlatformContext platformContext;
    /**
     * 初始化模板明细
     *
     * @param parentTemplate  父模版
     * @param parentGroup     父分组
     * @param parentRelation  父关联
     * @param persistentClass 当前的持久化类
     * @return 初始化完成的明细单对象
     */
    @Override
    @Transactional
    public TemplateItemEntity initStaticItems(TemplateEntity parentTemplate, TemplateGroupEntity parentGroup, PersistentRelation parentRelation, PersistentClass persistentClass) {
        // The parent class name comes from the parent relation, not from persistentClass; it is
        // stored on the item and also passed to initStaticRelations.
        String parentClassName = parentRelation.getPersistentClassName();
        // 初始化模板明细实体类属性
        TemplateItemEntity templateItem = new TemplateItemEntity();
        templateItem.setPropertyClassName(persistentClass.getClassName());
        String propertyName = parentRelation.getPropertyName();
        Validate.notBlank(propertyName, "明细项属性不能为空，请检查!!");
        // A 64-character name passes, while a 65-character name throws IllegalArgumentException
        // before anything is saved.
        Validate.isTrue(propertyName.length() <= 64, "属性名[%s]的长度需要小于64个字符，请检查!!", propertyName);
        templateItem.setParentClassName(parentClassName);
        templateItem.setPkage(persistentClass.getPkage());
        templateItem.setRepositoryEntity(persistentClass.getRepositoryEntity());
        templateItem.setSimpleClassName(persistentClass.getSimpleClassName());
        // Marks items built from a class model; initDynamicItems leaves the caller's type
        // untouched.
        templateItem.setType("static");
        templateItem.setParentTableName("");
        templateItem.setTableName("");
        templateItem.setParentTemplate(parentTemplate);
        templateItem.setParentGroup(parentGroup);
        // A null id lets the repository save treat the item as a new row.
        templateItem.setId(null);
        templateItem.setParentTableName("");
        templateItem.setQueryService("");
        templateItem.setPropertyDesc(parentRelation.getPropertyDesc());
        templateItem.setPropertyName(propertyName);
        templateItem.setProjectName(platformContext.getAppName());
        //保存模板明细
        templateItemRepository.save(templateItem);

        // 初始化模板属性
        Set<TemplatePropertyEntity> templateProperties = initStaticProperties(persistentClass.getProperties());
        templateItem.setProperties(templateProperties);
        // With no properties, nothing is saved and the item keeps the empty set.
        if (!templateProperties.isEmpty()) {
            templateProperties.stream().forEach(item -> {
                item.setCurrentItem(templateItem);
                item.setProjectName(platformContext.getAppName());
            });
            templatePropertyRepository.saveAll(templateProperties);
            templateItem.setProperties(templateProperties);
        }
        //初始化模板关联
        List<PersistentRelation> relations = persistentClass.getRelations();
        // A class without relations returns here, so the item's relations are never set by this
        // method.
        if (relations == null || relations.isEmpty()) {
            return templateItem;
        }
        // Only ManyToOne and ManyToMany relations become template relations; for example, a
        // OneToMany relation is dropped.
        List<PersistentRelation> currentRelations = relations.stream()
                .filter(item -> item.getRelationType() == PersistentRelation.RelationType.ManyToOne || item.getRelationType() == PersistentRelation.RelationType.ManyToMany)
                .collect(Collectors.toList());

        // Each relation entity is built against the parent relation's class name rather than
        // persistentClass's own name.
        Set<TemplateRelationEntity> templateRelations = initStaticRelations(parentClassName, currentRelations);
        templateItem.setRelations(templateRelations);
        if (!templateRelations.isEmpty()) {
            templateRelations.stream().forEach(item -> {
                item.setCurrentItem(templateItem);
                item.setProjectName(platformContext.getAppName());
            });
            templateRelationRepository.saveAll(templateRelations);
            templateItem.setRelations(templateRelations);
        }
        return templateItem;
    }

    /**
     * 初始化关联实体
     *
     * @param parentClassName     主表类名字
     * @param persistentRelations 关联集合
     * @return 返回实体类集合
     */
    private Set<TemplateRelationEntity> initStaticRelations(String parentClassName, List<PersistentRelation> persistentRelations) {
        // LinkedHashSet keeps the input order; entities that are equal under their equals method
        // collapse into one.
        Set<TemplateRelationEntity> templateRelations = new LinkedHashSet<>();
        for (PersistentRelation persistentRelationItem : persistentRelations) {
            // The base class helper turns the model relation into an entity; only the project name
            // is added here, and initStaticItems links the current item afterwards.
            TemplateRelationEntity relationModel = super.initTemplateRelationEntity(persistentRelationItem, parentClassName);
            relationModel.setProjectName(platformContext.getAppName());
            templateRelations.add(relationModel);
        }
        return templateRelations;
    }

    /**
     * 初始化属性
     *
     * @param persistentProperties 属性集合
     * @return 初始化后的属性集合
     */
    private Set<TemplatePropertyEntity> initStaticProperties(List<PersistentProperty> persistentProperties) {
        // Keeps the model's property order; entities that are equal under their equals method are
        // stored once.
        Set<TemplatePropertyEntity> templateProperties = new LinkedHashSet<>();
        for (PersistentProperty persistentProperty : persistentProperties) {
            // The base class helper builds the entity; initStaticItems links the current item
            // afterwards.
            TemplatePropertyEntity propertyEntity = super.initTemplatePropertyEntity(persistentProperty);
            propertyEntity.setProjectName(platformContext.getAppName());
            templateProperties.add(propertyEntity);
        }
        return templateProperties;
    }

    /**
     * 由动态生成的模板的明细项生成业务模版的明细项
     *
     * @param item            前台动态生成的明细项实体
     * @param parentTemplate  父模板实体类
     * @param parentGroup     父分组实体类
     * @param parentTableName 父表名
     */
    @Override
    @Transactional
    public TemplateItemEntity initDynamicItems(TemplateItemEntity item, TemplateEntity parentTemplate, TemplateGroupEntity parentGroup, String parentTableName) {
        // Clearing the id makes the repository insert the caller's item as a new row rather than
        // update an existing one.
        item.setId(null);
        item.setParentGroup(parentGroup);
        item.setParentTemplate(parentTemplate);
        item.setParentTableName(parentTableName);
        // Class-derived fields are blanked, while the caller-supplied properties, relations and
        // type are kept.
        item.setPkage("");
        item.setQueryService("");
        item.setParentClassName("");
        item.setSimpleClassName("");
        item.setProjectName(platformContext.getAppName());

        // The item must be saved before initDynamicProperties and initDynamicRelations, which
        // point each child at it.
        templateItemRepository.save(item);
        //初始化模板属性
        initDynamicProperties(item);
        //初始化模板关联
        initDynamicRelations(item);

        return item;
    }

    /**
     * 根据ID查询明细详情
     */
    @Override
    public TemplateItemEntity findDetailsById(String templateItemId) {
        // A blank id throws here, whereas findParentById returns null for the same input.
        Validate.notBlank(templateItemId, "查询模版明细ID不能为空!");
        return this.templateItemRepository.findDetailsById(templateItemId);
    }

    @Override
    public TemplateItemEntity findParentById(String templateItemId) {
        // A blank id short-circuits to null without querying the repository.
        if (StringUtils.isBlank(templateItemId)) {
            return null;
        }
        return this.templateItemRepository.findParentById(templateItemId);
    }


    private void initDynamicProperties(TemplateItemEntity item) {
        Set<TemplatePropertyEntity> templateProperties = item.getProperties();
        for (TemplatePropertyEntity templateProperty : templateProperties) {
            // Each property is saved as a new row, attached only to this item and detached from
            // any group or template.
            templateProperty.setId(null);
            templateProperty.setCurrentGroup(null);
            templateProperty.setCurrentItem(item);
            templateProperty.setCurrentTemplate(null);
            templateProperty.setProjectName(platformContext.getAppName());
            // Properties are saved one at a time, unlike the static path, which uses saveAll.
            templatePropertyRepository.save(templateProperty);
        }
    }

    private void initDynamicRelations(TemplateItemEntity item) {
        Set<TemplateRelationEntity> templateRelations = item.getRelations();
        // A null or empty relation set leaves the item with no saved relations.
        if (templateRelations == null || templateRelations.isEmpty()) {
            return;
        }
        for (TemplateRelationEntity templateRelation : templateRelations) {
            templateRelation.setCurrentGroup(null);
            templateRelation.setCurrentItem(item);
            templateRelation.setCurrentTemplate(null);
            // Clearing the id inserts a new relation row instead of updating the one the caller
            // passed in.
            templateRelation.setId(null);
            // The query service is blanked, so the new relation row carries none from the caller's
            // relation.
            templateRelation.setQueryService("");
            templateRelation.setProjectName(platformContext.getAppName());
            templateRelationRepository.save(templateRelation);
        }
    }
}
