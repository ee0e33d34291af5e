/*
 * Builds, saves, copies, deletes and reads the named visibility records of a form template, each
 * owning attribute rows and button rows. Initialization creates one non-deletable visibility named
 * "create". It writes one attribute row per layout type for every property, relation, one-to-many
 * item and group, drawn from a PersistentClass model for static templates or from the template's
 * own entities for dynamic ones. Attribute names and controller ids are built from a
 * dash-separated path prefix plus the "Attri" suffix. A visibility row is always saved before the
 * rows that point at it. save reconciles an incoming set against stored rows by visibility name,
 * while upgrade copies a set onto a template as new rows.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.core.service.NebulaStaticPersistentService;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityAttributesEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityButtonsEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.common.enums.TemplateLayoutTypeEnum;
import com.torvevio.platform.kuiper.starter.repository.InstanceActivityRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateVisibilityAttributesRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateVisibilityButtonRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateVisibilityRepository;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityAttributeService;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityButtonService;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @description : Template可见性服务实现
 */
@Service("TemplateVisibilityServiceImpl")
public class TemplateVisibilityServiceImpl implements TemplateVisibilityService {

    /**
     * Separates a parent name from child names in generated paths: group "address" gives prefix
     * "address-", so its child "city" becomes attribute "address-city". The dynamic generators
     * write the literal "-" instead of this constant.
     */
    private static final String CONTROLLER_ID_SPLIT = "-";

    /**
     * Appended to an attribute path to form its controller id, e.g. "address-city" becomes
     * "address-cityAttri".
     */
    private static final String CONTROLLER_ID_SUFFIX = "Attri";

    /**
     * 定义可见性名称默认名称为create
     */
    private static final String VISIBILITY_CREATE = "create";

    @Autowired
    private TemplateVisibilityRepository templateVisibilityRepository;

    @Autowired
    private TemplateVisibilityAttributesRepository templateVisibilityAttributesRepository;

    @Autowired
    private TemplateVisibilityButtonRepository templateVisibilityButtonRepository;

    @Autowired
    private TemplateService templateService;

    @Autowired
    private NebulaStaticPersistentService nebulaStaticPersistentService;

    /**
     * Used only in save, to refuse deleting a visibility that instance activities already
     * reference.
     */
    @Autowired
    private InstanceActivityRepository instanceActivityRepository;

    @Autowired
    @Qualifier("KuiperToolkitService")
    private KuiperToolkitService kuiperToolkitService;

    /**
     * The button and attribute services delete child rows in save, persist child sets for added or
     * updated visibilities, and load layout-filtered children in loadDetails.
     */
    @Autowired
    private TemplateVisibilityButtonService templateVisibilityButtonService;

    @Autowired
    private TemplateVisibilityAttributeService templateVisibilityAttributeService;

    /**
     * Supplies the application name stamped as project name on every visibility, attribute and
     * button created or updated here.
     */
    @Autowired
    private PlatformContext platformContext;


    /**
     * Accepts only a template whose type is "static". It creates one visibility with canDelete
     * false, derives its attributes from persistentClass, bulk-saves them and returns the
     * visibility in a single-element set. No button rows are created.
     */
    @Override
    @Transactional
    public Set<TemplateVisibilityEntity> initStaticTemplateVisibilities(String templateId, PersistentClass persistentClass) {
        Validate.notBlank(templateId, "表单模板编号必须传入!!");
        Validate.notNull(persistentClass, "静态模型的信息必须传入!!");

        TemplateEntity template = this.templateService.findById(templateId);
        Validate.notNull(template, "未找到指定的表单模板信息!!");
        Validate.isTrue("static".equals(template.getType()), "该初始化方法只能针对静态模版");
        TemplateVisibilityEntity templateVisibility = new TemplateVisibilityEntity();
        templateVisibility.setCanDelete(false);
        templateVisibility.setCreateTime(new Date());
        templateVisibility.setVisibilityName(VISIBILITY_CREATE);
        templateVisibility.setTemplate(template);

        /* 设置项目名称 */
        templateVisibility.setProjectName(platformContext.getAppName());
        // The visibility is saved first because every generated attribute row points at it through
        // setTemplateVisibility.
        templateVisibilityRepository.save(templateVisibility);

        Set<TemplateVisibilityAttributesEntity> attributes = this.initStaticTemplateVisibilityAttributes(templateVisibility, persistentClass);
        // A model with no properties or relations yields an empty set; saveAll is skipped, but the
        // empty set is still attached to the visibility.
        if (!CollectionUtils.isEmpty(attributes)) {
            /*设置项目名称*/
            attributes.forEach(a -> a.setProjectName(platformContext.getAppName()));
            templateVisibilityAttributesRepository.saveAll(attributes);
        }
        templateVisibility.setAttributes(attributes);

        /*设置项目名称*/
        templateVisibility.setProjectName(platformContext.getAppName());

        return Collections.singleton(templateVisibility);
    }

    /**
     * Runs the four static generators over the root class with an empty prefix, so root names stay
     * bare, e.g. "name" / "nameAttri". parentRelation is null here, so no many-to-one or
     * many-to-many relation is filtered out at root level.
     */
    private Set<TemplateVisibilityAttributesEntity> initStaticTemplateVisibilityAttributes(TemplateVisibilityEntity templateVisibility, PersistentClass persistentClass) {
        Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(64);

        String idPrefix = StringUtils.EMPTY;
        // 初始化属性的可见性信息
        attributes.addAll(this.initStaticTemplateVisibilityPropertiesAttributes(templateVisibility, persistentClass, idPrefix));

        // 初始化多对一、多对多属性的可见性信息
        attributes.addAll(this.initStaticTemplateVisibilityRelationsAttributes(templateVisibility, persistentClass, idPrefix, null));

        // 初始化一对多属性的可见性信息
        attributes.addAll(this.initStaticTemplateVisibilityItemsAttributes(templateVisibility, persistentClass, idPrefix));

        // 初始化组的可见性信息
        attributes.addAll(this.initStaticTemplateVisibilityGroupAttributes(templateVisibility, persistentClass));

        return attributes;
    }

    /**
     * 初始化Group属性信息
     *
     * @param templateVisibility
     * @param persistentClass
     * @return
     */
    private Set<TemplateVisibilityAttributesEntity> initStaticTemplateVisibilityGroupAttributes(TemplateVisibilityEntity templateVisibility, PersistentClass persistentClass) {
        // Treats every one-to-one relation of the root class as a group. Group rows use the bare
        // property name, since the method takes no prefix. The related class is then looked up and
        // its properties, many-to-one/many-to-many relations and one-to-many items are generated
        // under the prefix "group-". One-to-one relations of that related class are not expanded.
        Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(64);
        List<PersistentRelation> relations =
                persistentClass.getRelations()
                        .stream()
                        .filter(candidate -> (PersistentRelation.RelationType.OneToOne.equals(candidate.getRelationType())))
                        .collect(Collectors.toList());
        for (PersistentRelation relation : relations) {
            String propertyName = relation.getPropertyName();
            for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
                TemplateVisibilityAttributesEntity attributesEntity = new TemplateVisibilityAttributesEntity();
                attributesEntity.setAttributeName(relation.getPropertyName());
                attributesEntity.setControllerId(StringUtils.join(new String[]{propertyName, CONTROLLER_ID_SUFFIX}));
                attributesEntity.setNullable(relation.getNullable());
                attributesEntity.setLayoutType(layoutTypeEnum.getType());
                attributesEntity.setProjectName(platformContext.getAppName());
                // Visibility type 1 is the value rows get when isReadOnly would be true; for a
                // relation it is chosen only when the relation allows neither insert nor update.
                // Every other combination gives type 2, e.g. canInsert false with canUpdate true
                // gives 2.
                if (!relation.getCanInsert() && !relation.getCanUpdate()) {
                    attributesEntity.setVisibilityType(1);
                } else {
                    attributesEntity.setVisibilityType(2);
                }
                attributesEntity.setTemplateVisibility(templateVisibility);
                attributes.add(attributesEntity);
            }
            // Children of group "address" are prefixed "address-", giving names like
            // "address-city" and ids like "address-cityAttri".
            String idPrefix = StringUtils.join(new String[]{propertyName, CONTROLLER_ID_SPLIT});

            // Validate.notNull throws when the related class cannot be resolved, which aborts the
            // whole initialization instead of silently skipping the group.
            PersistentClass newPersistentClass = nebulaStaticPersistentService.findByPersistentClass(relation.getPropertyClass());
            Validate.notNull(newPersistentClass, "在初始化主静态模型时发现NULL关联信息，请联系表单引擎开发团队!!");

            // 初始化属性的可见性信息
            attributes.addAll(this.initStaticTemplateVisibilityPropertiesAttributes(templateVisibility, newPersistentClass, idPrefix));

            // 初始化多对一、多对多属性的可见性信息
            attributes.addAll(this.initStaticTemplateVisibilityRelationsAttributes(templateVisibility, newPersistentClass, idPrefix, relation));

            // 初始化一对多属性的可见性信息
            attributes.addAll(this.initStaticTemplateVisibilityItemsAttributes(templateVisibility, newPersistentClass, idPrefix));
        }
        return attributes;
    }

    /**
     * 初始化一对多的属性信息
     *
     * @param templateVisibility
     * @param persistentClass
     * @param idPrefix
     * @return
     */
    private Set<TemplateVisibilityAttributesEntity> initStaticTemplateVisibilityItemsAttributes(
            TemplateVisibilityEntity templateVisibility, PersistentClass persistentClass, String idPrefix) {
        // Handles one-to-many relations. Each gets rows named prefix plus property name, then the
        // target class's properties and many-to-one/many-to-many relations are generated under
        // "prefix+name-". One-to-many relations of the target class are not walked, so items nest
        // only one level below their owner.
        Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(16);
        List<PersistentRelation> relations = persistentClass.getRelations()
                .stream()
                .filter(candidate -> (PersistentRelation.RelationType.OneToMany.equals(candidate.getRelationType())))
                .collect(Collectors.toList());
        for (PersistentRelation relation : relations) {
            String propertyName = relation.getPropertyName();
            for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
                TemplateVisibilityAttributesEntity attributesEntity = new TemplateVisibilityAttributesEntity();
                attributesEntity.setAttributeName(StringUtils.join(new String[]{idPrefix, propertyName}));
                attributesEntity.setControllerId(StringUtils.join(new String[]{idPrefix, propertyName, CONTROLLER_ID_SUFFIX}));
                attributesEntity.setNullable(relation.getNullable());
                attributesEntity.setLayoutType(layoutTypeEnum.getType());
                attributesEntity.setProjectName(platformContext.getAppName());
                if (!relation.getCanInsert() && !relation.getCanUpdate()) {
                    attributesEntity.setVisibilityType(1);
                } else {
                    attributesEntity.setVisibilityType(2);
                }
                attributesEntity.setTemplateVisibility(templateVisibility);
                attributes.add(attributesEntity);

            }

            PersistentClass newPersistentClass = nebulaStaticPersistentService.findByPersistentClass(relation.getPropertyClass());
            Validate.notNull(newPersistentClass, "在初始化主静态模型时发现NULL关联信息，请联系表单引擎开发团队!!");

            // The new prefix extends the current one: item "lines" inside group "address" gives
            // "address-lines-", so an item property "qty" becomes "address-lines-qty".
            String newIdPrefix = StringUtils.join(new String[]{idPrefix, propertyName, CONTROLLER_ID_SPLIT});

            //初始化属性的可见性信息
            attributes.addAll(this.initStaticTemplateVisibilityPropertiesAttributes(templateVisibility, newPersistentClass, newIdPrefix));

            // 初始化多对一、多对多属性的可见性信息
            attributes.addAll(this.initStaticTemplateVisibilityRelationsAttributes(templateVisibility, newPersistentClass, newIdPrefix, relation));
        }
        return attributes;
    }


    /**
     * 初始化多对一、多对多的可见性信息
     *
     * @param persistentClass
     * @param idPrefix
     * @param parentRelation
     * @return
     */
    private Set<TemplateVisibilityAttributesEntity> initStaticTemplateVisibilityRelationsAttributes(TemplateVisibilityEntity templateVisibility, PersistentClass persistentClass, String idPrefix, PersistentRelation parentRelation) {
        // Emits rows only for many-to-one and many-to-many relations and does not descend into
        // their target classes. When parentRelation is given, it drops any candidate whose
        // property class equals the class owning parentRelation. For example, under Order's
        // "lines" relation, a many-to-one from the line class back to Order is skipped.
        Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(64);
        // 找出模型的所有多对一、多对多的信息（排除指回父级模型的关联）
        List<PersistentRelation> persistentRelations =
                persistentClass.getRelations()
                        .stream()
                        .filter(candidate -> (
                                (PersistentRelation.RelationType.ManyToOne.equals(candidate.getRelationType())
                                        || PersistentRelation.RelationType.ManyToMany.equals(candidate.getRelationType()))
                                        && (parentRelation == null || !parentRelation.getPersistentClassName().equals(candidate.getPropertyClass())))
                        ).collect(Collectors.toList());

        // 找出所有的关联外键信息
        for (PersistentRelation relation : persistentRelations) {
            String propertyName = relation.getPropertyName();
            for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
                TemplateVisibilityAttributesEntity attributesEntity = new TemplateVisibilityAttributesEntity();
                attributesEntity.setAttributeName(StringUtils.join(new String[]{idPrefix, propertyName}));
                attributesEntity.setControllerId(StringUtils.join(new String[]{idPrefix, propertyName, CONTROLLER_ID_SUFFIX}));
                attributesEntity.setNullable(relation.getNullable());
                attributesEntity.setLayoutType(layoutTypeEnum.getType());
                attributesEntity.setProjectName(platformContext.getAppName());
                if (!relation.getCanInsert() && !relation.getCanUpdate()) {
                    attributesEntity.setVisibilityType(1);
                } else {
                    attributesEntity.setVisibilityType(2);
                }
                attributesEntity.setTemplateVisibility(templateVisibility);
                attributes.add(attributesEntity);
            }
        }
        return attributes;
    }

    /**
     * 初始化可见性属性信息
     *
     * @param persistentClass 主静态模型
     * @param idPrefix        前缀
     * @return 属性可见性列表
     */
    private Set<TemplateVisibilityAttributesEntity> initStaticTemplateVisibilityPropertiesAttributes(
            TemplateVisibilityEntity templateVisibility, PersistentClass persistentClass, String idPrefix) {
        // Emits one row per property per layout type. The name and nullable flag come from the
        // model, and the type is decided by isReadOnly. If the class has N properties and the enum
        // has L constants, N×L rows are produced.
        Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(16);
        List<PersistentProperty> properties = persistentClass.getProperties();
        for (PersistentProperty property : properties) {
            for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {

                TemplateVisibilityAttributesEntity attribute = new TemplateVisibilityAttributesEntity();
                attribute.setAttributeName(StringUtils.join(new String[]{idPrefix, property.getPropertyName()}));
                attribute.setControllerId(StringUtils.join(new String[]{idPrefix, property.getPropertyName(), CONTROLLER_ID_SUFFIX}));
                attribute.setNullable(property.getNullable());
                attribute.setLayoutType(layoutTypeEnum.getType());
                // isReadOnly compares the prefixed attribute name with "formInstanceId", so the
                // name must be set before this call. Only a root-level property matches;
                // "lines-formInstanceId" does not.
                if (this.isReadOnly(property, attribute)) {
                    attribute.setVisibilityType(1);
                } else {
                    attribute.setVisibilityType(2);
                }
                attribute.setTemplateVisibility(templateVisibility);
                /*设置项目名称*/
                attribute.setProjectName(platformContext.getAppName());
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    /**
     * 是否只读属性
     *
     * @param property
     * @param attribute
     * @return
     */
    private boolean isReadOnly(PersistentProperty property, TemplateVisibilityAttributesEntity attribute) {
        // Read-only means any of three things: a primary key, an attribute whose full name is
        // exactly "formInstanceId", or a property allowing neither insert nor update.
        return property.getPrimaryKey()
                || StringUtils.equals(attribute.getAttributeName(), "formInstanceId")
                || (!property.getCanInsert() && !property.getCanUpdate());
    }

    /**
     * 是否只读属性
     *
     * @param templateProperty
     * @param attribute
     * @return
     */
    private boolean isReadOnly(TemplatePropertyEntity templateProperty, TemplateVisibilityAttributesEntity attribute) {
        // Missing insert/update flags on a dynamic property count as allowed, so a property with
        // both flags null is editable unless it is a primary key or named "formInstanceId".
        boolean canInsert = (templateProperty.getCanInsert() == null) ? true : templateProperty.getCanInsert();
        boolean canUpdate = (templateProperty.getCanUpdate() == null) ? true : templateProperty.getCanUpdate();

        return templateProperty.getPrimaryKey()
                || StringUtils.equals(attribute.getAttributeName(), "formInstanceId")
                || (!canInsert && !canUpdate);
    }

    /**
     * Accepts only a template of type "dynamic". It creates the same single non-deletable "create"
     * visibility as the static path, but builds attributes from the template's properties,
     * relations, items and groups, each starting from an empty prefix. Buttons are explicitly left
     * null on the returned entity.
     */
    @Transactional
    @Override
    public Set<TemplateVisibilityEntity> initDynamicTemplateVisibilities(TemplateEntity template) {
        Validate.notNull(template, "未找到指定的表单模板信息!!");
        Validate.isTrue(StringUtils.equals(template.getType(), "dynamic"), "该初始化过程只能针对动态模板!!");
        TemplateVisibilityEntity templateVisibility = new TemplateVisibilityEntity();
        templateVisibility.setCanDelete(false);
        templateVisibility.setCreateTime(new Date());
        templateVisibility.setVisibilityName(VISIBILITY_CREATE);
        templateVisibility.setTemplate(template);

        /*设置项目名称*/
        templateVisibility.setProjectName(platformContext.getAppName());
        templateVisibilityRepository.save(templateVisibility);

        Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(64);
        // The property generator iterates its set without a null check, so
        // template.getProperties() must be non-null. The relation, item and group generators
        // return an empty set for null or empty input.
        attributes.addAll(this.initDynamicTemplateVisibilityPropertyAttributes(template.getProperties(), templateVisibility, StringUtils.EMPTY));
        attributes.addAll(this.initDynamicTemplateVisibilityRelationAttributes(template.getRelations(), templateVisibility, StringUtils.EMPTY));
        attributes.addAll(this.initDynamicTemplateVisibilityItemAttributes(template.getItemRelations(), templateVisibility, StringUtils.EMPTY));
        attributes.addAll(this.initDynamicTemplateVisibilityGroupAttributes(template.getGroupRelations(), templateVisibility));
        if (!CollectionUtils.isEmpty(attributes)) {
            /*设置项目名称*/
            attributes.forEach(a -> a.setProjectName(platformContext.getAppName()));
            templateVisibilityAttributesRepository.saveAll(attributes);
        }
        templateVisibility.setAttributes(attributes);

        // Initialization creates no button rows, and the returned entity carries null rather than
        // an empty button set.
        templateVisibility.setButtons(null);
        return Collections.singleton(templateVisibility);
    }


    /**
     * Dynamic item rows always get visibility type 2 and nullable true, whatever flags the item
     * carries. Each item's properties and relations are then generated under "prefix+item-". Items
     * nested inside items are not processed.
     */
    private Set<TemplateVisibilityAttributesEntity> initDynamicTemplateVisibilityItemAttributes(
            Set<TemplateItemEntity> items, TemplateVisibilityEntity templateVisibility, String idPrefix) {
        Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(32);
        if (CollectionUtils.isEmpty(items)) {
            return attributes;
        }
        for (TemplateItemEntity item : items) {
            for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
                TemplateVisibilityAttributesEntity attribute = new TemplateVisibilityAttributesEntity();
                attribute.setAttributeName(StringUtils.join(new String[]{idPrefix, item.getPropertyName()}));
                attribute.setControllerId(StringUtils.join(new String[]{idPrefix, item.getPropertyName(), CONTROLLER_ID_SUFFIX}));
                attribute.setVisibilityType(2);
                attribute.setNullable(true);
                attribute.setLayoutType(layoutTypeEnum.getType());
                attribute.setTemplateVisibility(templateVisibility);
                /*设置项目名称*/
                attribute.setProjectName(platformContext.getAppName());
                attributes.add(attribute);
            }

            // E.g. at root the prefix "" with item "lines" becomes "lines-"; inside group "base"
            // it becomes "base-lines-".
            String newIdPrefix = idPrefix + item.getPropertyName() + "-";

            attributes.addAll(this.initDynamicTemplateVisibilityPropertyAttributes(item.getProperties(), templateVisibility, newIdPrefix));
            attributes.addAll(this.initDynamicTemplateVisibilityRelationAttributes(item.getRelations(), templateVisibility, newIdPrefix));
        }
        return attributes;
    }


    /**
     * Group rows use the bare group name, like the static path, so groups are handled only at the
     * top level. Properties, relations and items of each group are generated under "group-", and
     * items then extend that to "group-item-".
     */
    private Set<TemplateVisibilityAttributesEntity> initDynamicTemplateVisibilityGroupAttributes(Set<TemplateGroupEntity> groups
            , TemplateVisibilityEntity templateVisibility) {
        Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(32);
        if (CollectionUtils.isEmpty(groups)) {
            return attributes;
        }
        for (TemplateGroupEntity group : groups) {
            for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
                TemplateVisibilityAttributesEntity attribute = new TemplateVisibilityAttributesEntity();
                attribute.setAttributeName(group.getPropertyName());
                attribute.setControllerId(StringUtils.join(new String[]{group.getPropertyName(), CONTROLLER_ID_SUFFIX}));
                attribute.setVisibilityType(2);
                attribute.setNullable(true);
                attribute.setLayoutType(layoutTypeEnum.getType());
                attribute.setTemplateVisibility(templateVisibility);
                /*设置项目名称*/
                attribute.setProjectName(platformContext.getAppName());
                attributes.add(attribute);
            }

            String newIdPrefix = group.getPropertyName() + "-";

            // 组的属性信息的处理
            attributes.addAll(this.initDynamicTemplateVisibilityPropertyAttributes(group.getProperties(), templateVisibility, newIdPrefix));

            // 组的关联信息情况
            attributes.addAll(this.initDynamicTemplateVisibilityRelationAttributes(group.getRelations(), templateVisibility, newIdPrefix));

            // 组的一对多的情况
            attributes.addAll(this.initDynamicTemplateVisibilityItemAttributes(group.getItemRelations(), templateVisibility, newIdPrefix));
        }
        return attributes;
    }


    /**
     * Emits rows for dynamic relations without descending into their targets. A null nullable,
     * canInsert or canUpdate flag defaults to true, so with canInsert false and canUpdate null the
     * relation counts as updatable and gets type 2.
     */
    private Set<TemplateVisibilityAttributesEntity> initDynamicTemplateVisibilityRelationAttributes(
            Set<TemplateRelationEntity> relations, TemplateVisibilityEntity templateVisibility, String idPrefix) {
        Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(16);
        if (CollectionUtils.isEmpty(relations)) {
            return attributes;
        }
        for (TemplateRelationEntity relation : relations) {
            for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
                TemplateVisibilityAttributesEntity attribute = new TemplateVisibilityAttributesEntity();
                attribute.setAttributeName(StringUtils.join(new String[]{idPrefix, relation.getPropertyName()}));
                attribute.setControllerId(StringUtils.join(new String[]{idPrefix, relation.getPropertyName(), CONTROLLER_ID_SUFFIX}));
                // The defaults are recomputed for every layout type, but each row of one relation
                // ends up with the same nullable flag and visibility type.
                boolean nullable = (relation.getNullable() == null) ? true : relation.getNullable();
                boolean canInsert = (relation.getCanInsert() == null) ? true : relation.getCanInsert();
                boolean canUpdate = (relation.getCanUpdate() == null) ? true : relation.getCanUpdate();
                attribute.setNullable(nullable);
                attribute.setLayoutType(layoutTypeEnum.getType());
                attribute.setProjectName(platformContext.getAppName());

                if (!canInsert && !canUpdate) {
                    attribute.setVisibilityType(1);
                } else {
                    attribute.setVisibilityType(2);
                }
                attribute.setTemplateVisibility(templateVisibility);
                attributes.add(attribute);
            }

        }
        return attributes;
    }


    /**
     * Unlike the relation generator, the nullable flag is copied from the property without
     * defaulting. The visibility type comes from the TemplatePropertyEntity overload of
     * isReadOnly.
     */
    private Set<TemplateVisibilityAttributesEntity> initDynamicTemplateVisibilityPropertyAttributes(Set<TemplatePropertyEntity> templateProperties,
                                                                                                   TemplateVisibilityEntity templateVisibility, String idPrefix) {
        Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(16);
        for (TemplatePropertyEntity property : templateProperties) {
            for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
                TemplateVisibilityAttributesEntity attribute = new TemplateVisibilityAttributesEntity();
                attribute.setAttributeName(StringUtils.join(new String[]{idPrefix, property.getPropertyName()}));
                attribute.setControllerId(StringUtils.join(new String[]{idPrefix, property.getPropertyName(), CONTROLLER_ID_SUFFIX}));
                attribute.setNullable(property.getNullable());
                attribute.setLayoutType(layoutTypeEnum.getType());
                /*设置项目名称*/
                attribute.setProjectName(platformContext.getAppName());
                // Runs after the attribute name is set, because the overload compares that
                // prefixed name with "formInstanceId".
                if (this.isReadOnly(property, attribute)) {
                    attribute.setVisibilityType(1);
                } else {
                    attribute.setVisibilityType(2);
                }
                attribute.setTemplateVisibility(templateVisibility);
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    /**
     * 保存过程中进行一些验证操作
     * 1.校验必填字段及可见性名称的唯一性
     *
     * @param visibilities
     */

    private void saveValidation(TemplateEntity template, Set<TemplateVisibilityEntity> visibilities) {
        Validate.notNull(template, "模板不存在，请检查!!");
        Validate.isTrue(!CollectionUtils.isEmpty(visibilities), "未发现模板控件可见性数据 , 请检查!!");
        // Set.add returns false on a repeated name, so two incoming visibilities both named
        // "create" fail here with that name in the message. That also means the name-keyed map
        // built in save never meets a duplicate key.
        Set<String> visibilityNameSet = new HashSet<>();
        for (TemplateVisibilityEntity visibility : visibilities) {
            Validate.notNull(visibility.getCanDelete(), "可见性是否能够删除不能为空,请检查!!");
            Validate.notBlank(visibility.getVisibilityName(), "可见性名称不能为空,请检查!!");
            Validate.notNull(visibility.getCreateTime(), "创建时间不能为空,请检查!!");

            Validate.isTrue(visibilityNameSet.add(visibility.getVisibilityName()), "可见性名称:%s ,重复,请检查!!", visibility.getVisibilityName());
        }
    }

    /**
     * Validates the incoming set, loads the template's stored visibilities and hands both to
     * collectionDiscrepancy keyed by visibility name. The three target sets are then processed as
     * deletions of stored entities, insertions of incoming ones and updates of stored ones. The
     * returned set holds only added and updated visibilities, each with the child sets returned by
     * the attribute and button services.
     */
    @Transactional
    @Override
    public Set<TemplateVisibilityEntity> save(TemplateEntity template, Set<TemplateVisibilityEntity> visibilities) {
        Set<TemplateVisibilityEntity> savedVisibilities = new HashSet<>();
        //校验
        this.saveValidation(template, visibilities);
        Set<TemplateVisibilityEntity> oldVisibilityList = templateVisibilityRepository.findByTemplateId(template.getId());
        // A null result from the repository is treated as a template with no stored visibilities,
        // so every incoming one is added.
        if (oldVisibilityList == null) {
            oldVisibilityList = new HashSet<>();
        }
        /** 记录最原始的数据，用来判定处理化信息 */
        Set<TemplateVisibilityEntity> oldVisibilities = new HashSet<>(oldVisibilityList);

        /** 整理好传入进来的可见性信息 */
        Map<String, TemplateVisibilityEntity> visibilitiesMap = visibilities
                .stream()
                .collect(Collectors.toMap(
                        TemplateVisibilityEntity::getVisibilityName,
                        visibility -> visibility,
                        (a, b) -> b,
                        () -> new HashMap<>(16)
                ));

        /** 存储三个容器 增加、修改、删除 **/
        Set<TemplateVisibilityEntity> addVisibilities = new HashSet<>();
        Set<TemplateVisibilityEntity> updateVisibilities = new HashSet<>();
        Set<TemplateVisibilityEntity> deleteVisibilities = new HashSet<>();

        // For updates, visibilitiesMap finds the incoming counterpart of a stored entity by its
        // name.
        kuiperToolkitService.collectionDiscrepancy(visibilities, oldVisibilities, TemplateVisibilityEntity::getVisibilityName,
                deleteVisibilities, updateVisibilities, addVisibilities);
        // All visibilities added in this call share this single creation timestamp.
        Date date = new Date();
        for (TemplateVisibilityEntity visibility : deleteVisibilities) {
            // A stored visibility left out of the incoming set must be deletable. Omitting the
            // initial "create" visibility, which is created with canDelete false, aborts the whole
            // save.
            Validate.isTrue(visibility.getCanDelete(), "可见性【%s】不能删除", visibility.getVisibilityName());
            // Any recorded instance activity for this visibility blocks its deletion, and the
            // message tells the user to upgrade the template instead.
            int count = instanceActivityRepository.countByVisibilityId(visibility.getId());
            Validate.isTrue(count == 0, "可见性【%s】已产生活动信息，不运行进行删除操作，请升级模板进行变更！！", visibility.getVisibilityName());
            /* 先删除按钮 */
            templateVisibilityButtonService.deleteByVisibilityId(visibility.getId());
            /* 再删除属性 */
            templateVisibilityAttributeService.deleteByVisibilityId(visibility.getId());
            templateVisibilityRepository.delete(visibility);
        }

        // Added visibilities have their id cleared so that a new row is inserted even if the
        // caller sent one. The template is reattached and the row saved before its attributes and
        // buttons, which the services persist against the saved entity.
        for (TemplateVisibilityEntity visibility : addVisibilities) {
            visibility.setId(null);
            visibility.setTemplate(template);
            visibility.setCreateTime(date);
            visibility.setProjectName(platformContext.getAppName());
            templateVisibilityRepository.save(visibility);

            Set<TemplateVisibilityAttributesEntity> attributes = templateVisibilityAttributeService.save(visibility, visibility.getAttributes());
            Set<TemplateVisibilityButtonsEntity> buttons = templateVisibilityButtonService.save(visibility, visibility.getButtons());
            visibility.setAttributes(attributes);
            visibility.setButtons(buttons);

            savedVisibilities.add(visibility);
        }

        // The stored entity is kept, so its id, name and creation time stay unchanged. Only
        // canDelete is copied from the incoming entity, while attributes and buttons are taken
        // from the incoming entity and persisted through the services.
        for (TemplateVisibilityEntity visibility : updateVisibilities) {
            TemplateVisibilityEntity newVisibility = visibilitiesMap.get(visibility.getVisibilityName());
            visibility.setCanDelete(newVisibility.getCanDelete());
            visibility.setProjectName(platformContext.getAppName());
            templateVisibilityRepository.save(visibility);

            Set<TemplateVisibilityAttributesEntity> attributes = templateVisibilityAttributeService.save(visibility, newVisibility.getAttributes());
            Set<TemplateVisibilityButtonsEntity> buttons = templateVisibilityButtonService.save(visibility, newVisibility.getButtons());
            visibility.setAttributes(attributes);
            visibility.setButtons(buttons);

            savedVisibilities.add(visibility);
        }
        return savedVisibilities;
    }

    /**
     * Copies each given visibility, with its attributes and buttons, into new rows (ids null)
     * attached to the template found by templateId. The source entities themselves are not
     * modified. Stored visibilities of the target template are neither checked nor removed. A null
     * or empty input returns an empty set, but only after the template has been validated.
     */
    @Transactional
    @Override
    public Set<TemplateVisibilityEntity> upgrade(String templateId, Set<TemplateVisibilityEntity> templateVisibilities) {
        Validate.notBlank(templateId, "升级时,原始指定的templateId必须传入");
        TemplateEntity template = this.templateService.findById(templateId);
        Validate.notNull(template, "未找到指定的模板信息，请检查!!");


        if (templateVisibilities == null || templateVisibilities.isEmpty()) {
            return Sets.newHashSet();
        }

        // LinkedHashSet keeps the copies in the iteration order of the input set.
        Set<TemplateVisibilityEntity> newTemplateVisibilities = new LinkedHashSet<>();
        for (TemplateVisibilityEntity templateVisibility : templateVisibilities) {
            TemplateVisibilityEntity newTemplateVisibility = new TemplateVisibilityEntity();
            newTemplateVisibility.setId(null);
            newTemplateVisibility.setCanDelete(templateVisibility.getCanDelete());
            newTemplateVisibility.setCreateTime(new Date());
            newTemplateVisibility.setVisibilityName(templateVisibility.getVisibilityName());
            newTemplateVisibility.setProjectName(platformContext.getAppName());
            newTemplateVisibility.setTemplate(template);
            /*设置项目名称*/
            newTemplateVisibility.setProjectName(platformContext.getAppName());
            // The copy is saved before its children, since each copied attribute and button points
            // at newTemplateVisibility.
            templateVisibilityRepository.save(newTemplateVisibility);

            // 添加属性
            Set<TemplateVisibilityAttributesEntity> visibilityAttributes = templateVisibility.getAttributes();
            // A source without attributes produces a copy with no attribute rows, and its
            // attribute set is left unset.
            if (visibilityAttributes != null && !visibilityAttributes.isEmpty()) {
                Set<TemplateVisibilityAttributesEntity> newVisibilityAttributes = new LinkedHashSet<>();
                for (TemplateVisibilityAttributesEntity visibilityAttribute : visibilityAttributes) {
                    TemplateVisibilityAttributesEntity newVisibilityAttribute = new TemplateVisibilityAttributesEntity();
                    newVisibilityAttribute.setId(null);
                    newVisibilityAttribute.setAttributeName(visibilityAttribute.getAttributeName());
                    newVisibilityAttribute.setControllerId(visibilityAttribute.getControllerId());
                    newVisibilityAttribute.setNullable(visibilityAttribute.getNullable());
                    newVisibilityAttribute.setVisibilityType(visibilityAttribute.getVisibilityType());
                    newVisibilityAttribute.setTemplateVisibility(newTemplateVisibility);
                    newVisibilityAttribute.setLayoutType(visibilityAttribute.getLayoutType());
                    /*设置项目名称*/
                    newVisibilityAttribute.setProjectName(platformContext.getAppName());
                    newVisibilityAttributes.add(newVisibilityAttribute);
                }
                newTemplateVisibility.setAttributes(newVisibilityAttributes);
                templateVisibilityAttributesRepository.saveAll(newVisibilityAttributes);
            }

            // 添加按钮
            Set<TemplateVisibilityButtonsEntity> visibilityButtons = templateVisibility.getButtons();
            // Buttons are copied field by field (controller id, visible flag, layout type) in the
            // same way as attributes.
            if (visibilityButtons != null && !visibilityButtons.isEmpty()) {
                Set<TemplateVisibilityButtonsEntity> newVisibilityButtons = new LinkedHashSet<>();
                for (TemplateVisibilityButtonsEntity visibilityButton : visibilityButtons) {
                    TemplateVisibilityButtonsEntity newVisibilityButton = new TemplateVisibilityButtonsEntity();
                    newVisibilityButton.setId(null);
                    newVisibilityButton.setControllerId(visibilityButton.getControllerId());
                    newVisibilityButton.setVisible(visibilityButton.getVisible());
                    newVisibilityButton.setTemplateVisibility(newTemplateVisibility);
                    newVisibilityButton.setLayoutType(visibilityButton.getLayoutType());
                    /*设置项目名称*/
                    newVisibilityButton.setProjectName(platformContext.getAppName());
                    newVisibilityButtons.add(newVisibilityButton);
                }
                newTemplateVisibility.setButtons(newVisibilityButtons);
                templateVisibilityButtonRepository.saveAll(newVisibilityButtons);
            }

            newTemplateVisibilities.add(newTemplateVisibility);
        }
        return newTemplateVisibilities;
    }

    /**
     * Returns silently for a blank id, an unknown template or a template with no visibilities. For
     * each visibility it deletes attributes, then buttons, then the row itself. Unlike save, it
     * checks neither canDelete nor instance activities.
     */
    @Transactional
    @Override
    public void deleteByTemplateId(String templateId) {
        if (StringUtils.isBlank(templateId)) {
            return;
        }
        TemplateEntity currentTemplate = this.templateService.findById(templateId);
        if (currentTemplate == null) {
            return;
        }

        Set<TemplateVisibilityEntity> templateVisibilities = templateVisibilityRepository.findByTemplateId(templateId);
        if (templateVisibilities == null || templateVisibilities.isEmpty()) {
            return;
        }

        for (TemplateVisibilityEntity templateVisibilityItem : templateVisibilities) {
            /* 先删除所属的属性 */
            templateVisibilityAttributesRepository.deleteByTemplateVisibilityId(templateVisibilityItem.getId());
            /* 再删除所属的按钮 */
            templateVisibilityButtonRepository.deleteByTemplateVisibilityId(templateVisibilityItem.getId());
            /* 再删除主可见性信息 */
            templateVisibilityRepository.delete(templateVisibilityItem);
        }
    }

    /**
     * A blank id gives an empty mutable set instead of a query.
     */
    @Override
    public Set<TemplateVisibilityEntity> findDetailsByTemplateId(String templateId) {
        if (StringUtils.isBlank(templateId)) {
            return Sets.newHashSet();
        }
        return this.templateVisibilityRepository.findDetailsByTemplateId(templateId);
    }

    /**
     * Returns null when either argument is blank, without querying.
     */
    @Override
    public TemplateVisibilityEntity findByTemplateIdAndVisibilityName(String templateId, String visibilityName) {
        if (StringUtils.isBlank(templateId) || StringUtils.isBlank(visibilityName)) {
            return null;
        }
        return this.templateVisibilityRepository.findByTemplateIdAndVisibilityName(templateId, visibilityName);
    }

    /**
     * A null layoutType defaults to the PC layout. Attributes and buttons are read by two separate
     * repository queries; the first result is returned after merge copies buttons onto it from the
     * matching entities of the second.
     */
    @Override
    public Set<TemplateVisibilityEntity> findDetailsByTemplateIdAndLayoutType(String templateId, Integer layoutType) {
        if (StringUtils.isBlank(templateId)) {
            return Sets.newHashSet();
        }

        if (layoutType == null) {
            layoutType = TemplateLayoutTypeEnum.PC.getType();
        }

        Set<TemplateVisibilityEntity> visibilities = this.templateVisibilityRepository.findVisibilityAndAttributesByTemplateIdAndLayoutType(templateId, layoutType);
        Set<TemplateVisibilityEntity> visibilitiesAndButtons = this.templateVisibilityRepository.findVisibilityAndButtonsByTemplateIdAndLayoutType(templateId, layoutType);

        merge(visibilities, visibilitiesAndButtons);
        return visibilities;
    }

    /**
     * Matches the two sets by entity id and copies only the button set across, changing the first
     * set in place. If either set is empty, nothing changes. A visibility with no match in the
     * second set keeps its own buttons, and among duplicate ids the last one wins.
     */
    private Set<TemplateVisibilityEntity> merge(Set<TemplateVisibilityEntity> visibilities, Set<TemplateVisibilityEntity> visibilitiesAndButtons) {
        if (CollectionUtils.isEmpty(visibilities) || CollectionUtils.isEmpty(visibilitiesAndButtons)) {
            return visibilities;
        }

        Map<String, TemplateVisibilityEntity> tmpMap = visibilitiesAndButtons
                .stream()
                .collect(Collectors.toMap(UuidEntity::getId,
                        visibility -> visibility,
                        (a, b) -> b,
                        () -> new HashMap<>(8)));

        for (TemplateVisibilityEntity visibility : visibilities) {

            TemplateVisibilityEntity entity = tmpMap.get(visibility.getId());
            if (entity != null) {
                visibility.setButtons(entity.getButtons());
            }
        }

        return visibilities;
    }

    /**
     * When the visibility is not found or an argument is blank, null passes through loadDetails
     * and is returned.
     */
    @Override
    public TemplateVisibilityEntity findDetailsByTemplateIdAndVisibilityNameAndLayoutType(String templateId, String visibilityName, Integer layoutType) {
        TemplateVisibilityEntity visibility = this.findByTemplateIdAndVisibilityName(templateId, visibilityName);
        this.loadDetails(visibility, layoutType);
        return visibility;
    }

    /**
     * Replaces the visibility's attributes and buttons with those of one layout type, defaulting
     * to PC when layoutType is null. Null input is returned unchanged.
     */
    private TemplateVisibilityEntity loadDetails(TemplateVisibilityEntity visibility, Integer layoutType) {
        if (visibility == null) {
            return visibility;
        }

        if (layoutType == null) {
            layoutType = TemplateLayoutTypeEnum.PC.getType();
        }

        Set<TemplateVisibilityAttributesEntity> attributes = this.templateVisibilityAttributeService.findByVisibilityIdAndLayoutType(visibility.getId(), layoutType);
        Set<TemplateVisibilityButtonsEntity> buttons = this.templateVisibilityButtonService.findByVisibilityIdAndLayoutType(visibility.getId(), layoutType);
        visibility.setAttributes(attributes);
        visibility.setButtons(buttons);
        return visibility;
    }

    /**
     * A blank code yields an empty set. A non-blank version selects that version, and otherwise
     * the template's default version is queried.
     */
    @Override
    public Set<TemplateVisibilityEntity> findByTemplateCodeAndVersion(String templateCode, String version) {
        if (StringUtils.isBlank(templateCode)) {
            return Sets.newHashSet();
        }
        if (StringUtils.isNotBlank(version)) {
            return this.templateVisibilityRepository.findByTemplateCodeAndVersion(templateCode, version);
        } else {
            return this.templateVisibilityRepository.findByTemplateCodeAndDefaultVersion(templateCode);
        }
    }
}
