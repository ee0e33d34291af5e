/*
 * Copies model metadata into persisted template items, their properties and their relations, in
 * two modes. The static path builds a new item of type "static" from a PersistentClass and the
 * PersistentRelation that points to it. It then creates property rows from the class's properties
 * and relation rows from its ManyToOne and ManyToMany relations. The dynamic path takes an
 * already-filled item, clears its id and class fields, and saves it again along with its existing
 * properties and relations. In both paths the item is saved first, and each child is then linked
 * to it through setCurrentItem before being saved itself. Names are limited to 64 characters
 * throughout.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateGroupEntity;
import com.torvevio.platform.formengine.entity.TemplateItemEntity;
import com.torvevio.platform.formengine.entity.TemplatePropertyEntity;
import com.torvevio.platform.formengine.entity.TemplateRelationEntity;
import com.torvevio.platform.formengine.starter.repository.TemplateItemRepository;
import com.torvevio.platform.formengine.starter.repository.TemplatePropertyRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateRelationRepository;
import com.torvevio.platform.formengine.starter.service.TemplateItemService;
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
public class TemplateItemServiceImpl implements TemplateItemService {

    @Autowired
    private TemplateItemRepository templateItemRepository;

    @Autowired
    private TemplatePropertyRepository templatePropertyRepository;

    @Autowired
    private TemplateRelationRepository templateRelationRepository;

    /**
     * The parent relation supplies the item's property name, description and parent class name.
     * The persistent class supplies the package, class names, repository entity, and the child
     * properties and relations. Table names and the query service are set to empty strings.
     */
    @Override
    @Transactional
    public TemplateItemEntity initStaticItems(TemplateEntity parentTemplate, TemplateGroupEntity parentGroup, PersistentRelation parentRelation, PersistentClass persistentClass) {
        String parentClassName = parentRelation.getPersistentClassName();
        TemplateItemEntity templateItem = new TemplateItemEntity();
        templateItem.setPropertyClassName(persistentClass.getClassName());
        String propertyName = parentRelation.getPropertyName();
        Validate.notBlank(propertyName, "明细项属性不能为空，请检查!!");
        // Validate throws if the name is blank or longer than 64 characters: a 64-character name
        // passes and a 65-character one fails. Nothing is saved in either failing case, because
        // this check runs before the save.
        Validate.isTrue(propertyName.length() <= 64, "属性名[%s]的长度需要小于64个字符，请检查!!", propertyName);
        templateItem.setParentClassName(parentClassName);
        templateItem.setPkage(persistentClass.getPkage());
        templateItem.setRepositoryEntity(persistentClass.getRepositoryEntity());
        templateItem.setSimpleClassName(persistentClass.getSimpleClassName());
        templateItem.setType("static");
        templateItem.setParentTableName(StringUtils.EMPTY);
        templateItem.setTableName(StringUtils.EMPTY);
        templateItem.setParentTemplate(parentTemplate);
        templateItem.setParentGroup(parentGroup);
        // A null id lets the save below insert a new item rather than update an existing one.
        templateItem.setId(null);
        templateItem.setParentTableName(StringUtils.EMPTY);
        templateItem.setQueryService(StringUtils.EMPTY);
        templateItem.setPropertyDesc(parentRelation.getPropertyDesc());
        templateItem.setPropertyName(propertyName);
        // The item is saved before the children below point back to it through setCurrentItem.
        templateItemRepository.save(templateItem);

        Set<TemplatePropertyEntity> templateProperties = this.initStaticProperties(persistentClass, persistentClass.getProperties());
        templateItem.setProperties(templateProperties);
        // An empty property set skips the batch save, but the item is still given the empty set.
        if (templateProperties != null && !templateProperties.isEmpty()) {
            templateProperties.stream().forEach(item -> item.setCurrentItem(templateItem));
            templatePropertyRepository.save(templateProperties);
            templateItem.setProperties(templateProperties);
        }

        List<PersistentRelation> relations = persistentClass.getRelations();
        if (relations != null && !relations.isEmpty()) {
            // Only ManyToOne and ManyToMany relations become template relations, so a class with
            // ManyToOne, OneToMany and ManyToMany relations yields two rows. A null or empty
            // relation list leaves the item's relations untouched.
            List<PersistentRelation> currentRelations = relations.stream().filter(item -> (item.getRelationType() == PersistentRelation.RelationType.ManyToOne || item.getRelationType() == PersistentRelation.RelationType.ManyToMany)).collect(Collectors.toList());
            Set<TemplateRelationEntity> templateRelations = this.initStaticRelations(parentClassName, persistentClass, currentRelations);
            templateItem.setRelations(templateRelations);
            if (templateRelations != null && !templateRelations.isEmpty()) {
                templateRelations.stream().forEach(item -> item.setCurrentItem(templateItem));
                templateRelationRepository.save(templateRelations);
                templateItem.setRelations(templateRelations);
            }
        }

        return templateItem;
    }

    /**
     * Maps each relation to an unsaved TemplateRelationEntity, and the LinkedHashSet keeps the
     * list order. The caller attaches the owning item and saves the results.
     */
    private Set<TemplateRelationEntity> initStaticRelations(String parentClassName, PersistentClass persistentClass, List<PersistentRelation> persistentRelations) {
        Set<TemplateRelationEntity> templateRelations = new LinkedHashSet<>();
        for (PersistentRelation persistentRelationItem : persistentRelations) {
            TemplateRelationEntity relationModel = new TemplateRelationEntity();
            relationModel.setCanInsert(persistentRelationItem.getCanInsert());
            relationModel.setCanUpdate(persistentRelationItem.getCanUpdate());
            relationModel.setIndex(persistentRelationItem.getIndex());
            relationModel.setNullable(persistentRelationItem.getNullable());
            relationModel.setPropertyClassName(persistentRelationItem.getPropertyClass());
            // A missing database name is stored as an empty string, which passes the 64-character
            // check.
            String propertyDbName = persistentRelationItem.getPropertyDbName() == null ? StringUtils.EMPTY : persistentRelationItem.getPropertyDbName();
            Validate.isTrue(propertyDbName.length() <= 64, "如填写字段的数据库属性[%s]，其长度应该小于64个字符，请检查!!", propertyDbName);
            relationModel.setPropertyDbName(propertyDbName);
            relationModel.setPropertyDesc(persistentRelationItem.getPropertyDesc());
            String propertyName = persistentRelationItem.getPropertyName();
            Validate.notBlank(propertyName, "明细项属性不能为空，请检查!!");
            Validate.isTrue(propertyName.length() <= 64, "属性名[%s]的长度需要小于64个字符，请检查!!", propertyName);
            relationModel.setPropertyName(propertyName);
            relationModel.setRelationType(persistentRelationItem.getRelationType().toString());
            // StringUtils.equals is null-safe. A relation pointing at the parent class, for
            // example parent A and property class A, is flagged as a back property, and two null
            // class names also count as a match.
            if (StringUtils.equals(parentClassName, persistentRelationItem.getPropertyClass())) {
                // 关联属性指向上级类时，标记为反向属性
                relationModel.setBackProperty(true);
            } else {
                relationModel.setBackProperty(false);
            }
            relationModel.setTargetTableName(StringUtils.EMPTY);
            templateRelations.add(relationModel);
        }
        return templateRelations;
    }

    /**
     * Builds unsaved TemplatePropertyEntity objects in the order of the given list, copying the
     * column flags, defaults and maximum length. The caller sets the owning item and saves them.
     */
    private Set<TemplatePropertyEntity> initStaticProperties(PersistentClass persistentClass, List<PersistentProperty> persistentProperties) {
        Set<TemplatePropertyEntity> templateProperties = new LinkedHashSet<>();
        for (PersistentProperty persistentProperty : persistentProperties) {
            TemplatePropertyEntity propertyEntity = new TemplatePropertyEntity();
            propertyEntity.setCanInsert(persistentProperty.getCanInsert());
            propertyEntity.setCanUpdate(persistentProperty.getCanUpdate());
            propertyEntity.setUnique(persistentProperty.getUnique());
            propertyEntity.setIndex(persistentProperty.getIndex());
            propertyEntity.setNullable(persistentProperty.getNullable());
            propertyEntity.setPrimaryKey(persistentProperty.getPrimaryKey());
            propertyEntity.setPropertyClassName(persistentProperty.getPropertyClass());
            String propertyDbName = persistentProperty.getPropertyDbName() == null ? StringUtils.EMPTY : persistentProperty.getPropertyDbName();
            Validate.isTrue(propertyDbName.length() <= 64, "如填写字段的数据库属性[%s]，其长度应该小于64个字符，请检查!!", propertyDbName);
            propertyEntity.setPropertyDbName(propertyDbName);
            propertyEntity.setPropertyDesc(persistentProperty.getPropertyDesc());
            String propertyName = persistentProperty.getPropertyName();
            Validate.notBlank(propertyName, "明细项属性不能为空，请检查!!");
            Validate.isTrue(propertyName.length() <= 64, "属性名[%s]的长度需要小于64个字符，请检查!!", propertyName);
            propertyEntity.setPropertyName(propertyName);
            propertyEntity.setDefaultKeys(persistentProperty.getDefaultKeys());
            propertyEntity.setDefaultValues(persistentProperty.getDefaultValues());
            // A property without a default type gets an empty default controller instead of null.
            propertyEntity.setDefaultController(persistentProperty.getDefaultType() != null ? persistentProperty.getDefaultType().toString() : StringUtils.EMPTY);
            propertyEntity.setMaxLen(persistentProperty.getMaxLen());
            templateProperties.add(propertyEntity);
        }

        return templateProperties;
    }

    /**
     * Mutates and returns the caller's own item rather than a copy. Clearing the id makes the save
     * insert it as a new row. The class fields are blanked, while the given parent table name is
     * kept.
     */
    @Override
    @Transactional
    public TemplateItemEntity initDynamicItems(TemplateItemEntity templateItem, TemplateEntity parentTemplate, TemplateGroupEntity parentGroup, String parentTableName) {
        templateItem.setId(null);
        templateItem.setParentGroup(parentGroup);
        templateItem.setParentTemplate(parentTemplate);
        templateItem.setParentTableName(parentTableName);
        templateItem.setPkage(StringUtils.EMPTY);
        templateItem.setQueryService(StringUtils.EMPTY);
        templateItem.setParentClassName(StringUtils.EMPTY);
        templateItem.setSimpleClassName(StringUtils.EMPTY);
        templateItemRepository.save(templateItem);

        // Properties are handled before relations, and both come after the item save, so each
        // child can reference the saved item.
        this.initDynamicProperties(templateItem);
        this.initDynamicRelations(templateItem);
        return templateItem;
    }

    @Override
    public TemplateItemEntity findDetailsById(String templateItemId) {
        Validate.notBlank(templateItemId, "查询模版明细ID不能为空!");
        return templateItemRepository.findDetailsById(templateItemId);
    }

    @Override
    public TemplateItemEntity findParentById(String templateItemId) {
        // A blank id returns null instead of throwing, unlike findDetailsById.
        if (StringUtils.isBlank(templateItemId)) {
            return null;
        }
        return templateItemRepository.findParentById(templateItemId);
    }

    /**
     * Each property loses its id, group and template links and is tied to this item only, so
     * saving creates new rows owned by the item. The property set must not be null, because it is
     * iterated without a check.
     */
    private void initDynamicProperties(TemplateItemEntity templateItem) {
        Set<TemplatePropertyEntity> templateProperties = templateItem.getProperties();
        for (TemplatePropertyEntity templateProperty : templateProperties) {
            templateProperty.setId(null);
            templateProperty.setCurrentGroup(null);
            templateProperty.setCurrentItem(templateItem);
            templateProperty.setCurrentTemplate(null);
            templatePropertyRepository.save(templateProperty);
        }
    }

    private void initDynamicRelations(TemplateItemEntity templateItem) {
        Set<TemplateRelationEntity> templateRelations = templateItem.getRelations();
        // Relations are optional here: a null or empty set saves nothing. Otherwise each relation
        // gets a cleared id, this item as its only owner and an empty query service.
        if (!(templateRelations == null || templateRelations.isEmpty())) {
            for (TemplateRelationEntity templateRelation : templateRelations) {
                templateRelation.setCurrentGroup(null);
                templateRelation.setCurrentItem(templateItem);
                templateRelation.setCurrentTemplate(null);
                templateRelation.setId(null);
                templateRelation.setQueryService(StringUtils.EMPTY);
                templateRelationRepository.save(templateRelation);
            }
        }
    }

}
