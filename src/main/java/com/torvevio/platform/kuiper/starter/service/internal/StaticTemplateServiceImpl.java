/*
 * Creates, upgrades, deletes and merges form templates of the static type, each built from a
 * static persistent class description looked up by class name. Creation saves the template header
 * first, then turns the class's plain properties into property rows, its many-to-one and
 * many-to-many relations into relation rows, its one-to-many relations into item records and its
 * one-to-one relations into group records. Upgrading builds a fresh header from an existing
 * template, runs it through the same creation path, and then copies layout, events, visibility and
 * maintainers across from the old template id. Creation, upgrade and deletion each run in a
 * transaction and clear every entry of the "template" cache; merge runs in a transaction but does
 * not clear the cache.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.service.NebulaStaticPersistentService;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplateMaintainerEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.service.InstanceService;
import com.torvevio.platform.kuiper.service.StaticTemplateService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.common.enums.FormTemplateTypeEnum;
import com.torvevio.platform.kuiper.starter.model.StaticTemplateMergeModel;
import com.torvevio.platform.kuiper.starter.repository.InstanceRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplatePropertyRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateRelationRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateRepository;
import com.torvevio.platform.kuiper.starter.service.StaticTemplateMergeService;
import com.torvevio.platform.kuiper.starter.service.TemplateEventService;
import com.torvevio.platform.kuiper.starter.service.TemplateGroupService;
import com.torvevio.platform.kuiper.starter.service.TemplateItemService;
import com.torvevio.platform.kuiper.starter.service.TemplateMaintainerService;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.security.Principal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * The bean is registered under this explicit name rather than a generated one, so any lookup by
 * name must use this exact string.
 */
@Service("StaticTemplateServiceImpl")
public class StaticTemplateServiceImpl extends AbstractTemplateService implements StaticTemplateService {
    @Autowired
    private NebulaStaticPersistentService nebulaStaticPersistentService;
    @Autowired
    private TemplateRepository templateRepository;
    @Autowired
    private TemplatePropertyRepository templatePropertyRepository;
    @Autowired
    private TemplateRelationRepository templateRelationRepository;
    @Autowired
    private TemplateMaintainerService templateMaintainerService;
    @Autowired
    private TemplateEventService templateEventService;
    @Autowired
    private TemplateVisibilityService templateVisibilityService;
    @Autowired
    private TemplateItemService templateItemService;
    @Autowired
    private TemplateGroupService templateGroupService;
    @Autowired
    private TemplateService templateService;
    @Autowired
    private InstanceRepository instanceRepository;
    @Autowired
    private InstanceService instanceService;
    @Autowired
    private UserService userService;
    /**
     * Supplies the application name that is stamped as project name on the template and on every
     * property, relation, item and group record this class creates.
     */
    @Autowired
    private PlatformContext platformContext;
    /**
     * Receives the whole merge operation; this class only packs the arguments into a model for it.
     */
    @Autowired
    private StaticTemplateMergeService staticTemplateMergeService;

    /**
     * Returns the same template instance it was given, now saved and with its children attached.
     * The caller must supply code-independent fields (version, name, type, persistent class name),
     * and no id. Every Validate failure throws a runtime exception, so inside this transaction a
     * failure after the header save also undoes that save.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "template", allEntries = true)
    public TemplateEntity initStaticTemplate(TemplateEntity template, Principal principal, boolean initVisibilities) {
        String id = template.getId();
        // A non-blank id is rejected; an id that is blank but not null is then cleared to null so
        // the header is stored as a new template.
        Validate.isTrue(StringUtils.isBlank(id), "表单模板初始化时，不能传入表单模板编号!!");
        template.setId(null);
        String cversion = template.getCversion();
        Validate.notBlank(cversion, "新的表单模板的版本号信息必须指定!!");
        String name = template.getName();
        Validate.notBlank(name, "新的表单模板的名称信息必须传入!!");
        String type = template.getType();
        Validate.notBlank(type, "表单模板类型必须传入");
        // Only the static type passes, so dynamic template types cannot enter this path.
        Validate.isTrue(StringUtils.equals(type, FormTemplateTypeEnum.STATIC.getType()), "目标表单模板类型只支持（static）静态模板类型!!");
        //查找目标静态模型信息
        String persistentClassName = template.getPersistentClassName();
        PersistentClass persistentClass = nebulaStaticPersistentService.findByPersistentClass(persistentClassName);
        Validate.notNull(persistentClass, "没有找到指定的静态模型描述，请检查!!");
        //设置的编码
        template.setCode(persistentClass.getClassName());
        //查找数据库中该编码的模板存不存在
        TemplateEntity currentTemplate = this.templateRepository.findByCodeAndCversion(template.getCode(), cversion);
        // Each code and version pair may exist only once; for example, creating code X at version
        // 1.0 twice fails here on the second call.
        Validate.isTrue(currentTemplate == null, "当前指定的表单模板编号和版本已经存在，请检查!!");
        template.setProjectName(platformContext.getAppName());
        //首先save表单模板基本信息
        super.saveTemplate(template, principal);
        //该静态模型改造为templateProperties:List<TemplateProperty>
        List<PersistentProperty> persistentProperties = persistentClass.getProperties();
        //返回这个模型下属性列表
        Set<TemplatePropertyEntity> templateProperties = initStaticProperties(template, persistentProperties);
        if (!CollectionUtils.isEmpty(templateProperties)) { templateProperties.forEach(p -> p.setProjectName(platformContext.getAppName())); }
        // Properties are saved in the declaration order kept by the LinkedHashSet; a class with no
        // properties yields an empty set and nothing is written.
        this.templatePropertyRepository.saveAll(templateProperties);
        template.setProperties(templateProperties);
        //该静态模型改造为templateRelations:list<TemplateRelation>,但只处理多对一和多对多
        List<PersistentRelation> persistentRelations = persistentClass.getRelations();
        if (persistentRelations != null && !persistentRelations.isEmpty()) {
            // Only many-to-many and many-to-one relations become relation rows; one-to-many and
            // one-to-one relations are handled below as items and groups, and relations of any
            // other type produce no record at all.
            List<PersistentRelation> persistentManyToRelations = persistentRelations.stream().filter(item ->
                    item.getRelationType() == PersistentRelation.RelationType.ManyToMany
                            || item.getRelationType() == PersistentRelation.RelationType.ManyToOne).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(persistentManyToRelations)) {
                Set<TemplateRelationEntity> templateRelations = initStaticRelations(template, persistentManyToRelations);
                if (!CollectionUtils.isEmpty(templateRelations)) {
                    templateRelations.forEach(t -> t.setProjectName(platformContext.getAppName()));
                }
                // Reached only when at least one many-to relation exists, so a template without
                // them keeps whatever relations it already carried.
                this.templateRelationRepository.saveAll(templateRelations);
                template.setRelations(templateRelations);
            }
        }
        //one-to-many属性改造
        if (persistentRelations != null && !persistentRelations.isEmpty()) {
            //每一个单独的oneToManyPersitentRelation就是当前主表实体的对应子表关联关系记录，将其转化为对应item项
            List<PersistentRelation> persistentOneToManyRelations = persistentRelations.stream().filter(item ->
                    item.getRelationType() == PersistentRelation.RelationType.OneToMany)
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(persistentOneToManyRelations)) {
                // A HashSet is used, so unlike properties and relations the items keep no
                // declaration order.
                Set<TemplateItemEntity> items = new HashSet<>();
                for (PersistentRelation persistentOneToManyRelationItem : persistentOneToManyRelations) {
                    //查找该静态模型对应的子表实体
                    String oneToManyPersistentClassName = persistentOneToManyRelationItem.getPropertyClass();
                    PersistentClass oneToManyPersistentClass = this.nebulaStaticPersistentService.findByPersistentClass(oneToManyPersistentClassName);
                    // A one-to-many relation whose child class cannot be found aborts the whole
                    // creation and, through the transaction, rolls back the saved header.
                    Validate.notNull(oneToManyPersistentClass, "在初始化主静态模型时发现NULL关联信息，请联系表单引擎开发团队!!");
                    //将oneToManyPersistentClass转化为便于操作的关联实体类，返回的是一对多的唯一一条记录相关对象
                    TemplateItemEntity currentTemplateItem = this.templateItemService.initStaticItems(template, null,
                            persistentOneToManyRelationItem, oneToManyPersistentClass);
                    // Project name is set on the returned item after the item service has built
                    // it.
                    currentTemplateItem.setProjectName(platformContext.getAppName());
                    items.add(currentTemplateItem);
                }
                template.setItemRelations(items);
            }
        }
        //one-to-one属性改造
        //每一个单独的oneToOnePersitentRelation就是当前主表实体的一对一子表关联关系记录，将其转化为对应Group项
        if (persistentRelations != null && !persistentRelations.isEmpty()) {
            // One-to-one relations are filtered separately, so a relation never lands in both the
            // item set and the group set.
            List<PersistentRelation> persistentOneToOneRelations = persistentRelations.stream().filter(item ->
                    item.getRelationType() == PersistentRelation.RelationType.OneToOne
            ).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(persistentOneToOneRelations)) {
                Set<TemplateGroupEntity> groups = new HashSet<>();
                for (PersistentRelation oneToOneRelationItem : persistentOneToOneRelations) {
                    String oneToOnePersistentClassName = oneToOneRelationItem.getPropertyClass();
                    PersistentClass oneToOnePersistentClass = this.nebulaStaticPersistentService.findByPersistentClass(oneToOnePersistentClassName);
                    // As with items, a missing target class for any one-to-one relation aborts and
                    // rolls back the whole creation.
                    Validate.notNull(oneToOnePersistentClass, "在初始化主静态模型时发现NULL关联信息，请联系表单引擎开发团队!!");
                    TemplateGroupEntity currentTemplateGroup = this.templateGroupService.initStaticGroups(template, oneToOneRelationItem, oneToOnePersistentClass);
                    currentTemplateGroup.setProjectName(platformContext.getAppName());
                    groups.add(currentTemplateGroup);
                }
                template.setGroupRelations(groups);
            }
        }
        //静态模板针对对象进行可见性控制
        if (initVisibilities) {
            Set<TemplateVisibilityEntity> templateVisibilities = this.templateVisibilityService.initStaticTemplateVisibilities(template.getId(), persistentClass);
            template.setVisibility(templateVisibilities);
        }
        return template;
    }

    /**
     * 针对指定的静态模型，生成它们的模型属性列表，并保存至统一的容器中用于返回
     * @param template 表单模板模型
     * @param persistentProperties 静态模型属性列表
     */
    private Set<TemplatePropertyEntity> initStaticProperties(TemplateEntity template, List<PersistentProperty> persistentProperties) {
        Set<TemplatePropertyEntity> templateProperties = new LinkedHashSet<>();
        for (PersistentProperty persistentProperty : persistentProperties) {
            TemplatePropertyEntity property = new TemplatePropertyEntity();
            property.setCanInsert(persistentProperty.getCanInsert());
            property.setCanUpdate(persistentProperty.getCanUpdate());
            property.setUnique(persistentProperty.getUnique());// 是否唯一
            property.setIndex(persistentProperty.getIndex());
            property.setNullable(persistentProperty.getNullable());
            property.setPrimaryKey(persistentProperty.getPrimaryKey());// 是否主键
            property.setPropertyClassName(persistentProperty.getPropertyClass());// 属性所属类实体实现类
            // A null database name becomes empty, so it always passes the length check below; a
            // non-null name longer than 64 characters is rejected.
            String propertyDbName = (persistentProperty.getPropertyDbName() == null) ? "" : persistentProperty.getPropertyDbName();
            Validate.isTrue(propertyDbName != null && propertyDbName.length() <= 64,
                            "在初始化时发现字段的数据库属性描述[%s]，长度超过了64个字符，请检查!!", propertyDbName);
            property.setPropertyDbName(propertyDbName);
            property.setPropertyDesc(persistentProperty.getPropertyDesc());// 属性描述
            String propertyName = persistentProperty.getPropertyName();
            // The property name must be non-blank and at most 64 characters; a 65-character name
            // throws with the name in the message, rolling back the creation.
            Validate.isTrue(!StringUtils.isBlank(propertyName) && propertyName.length() <= 64, "在初始化时发现字段[%s]的长度超过了64个字符，请检查!!", propertyName);
            property.setPropertyName(propertyName);
            // A missing default type is stored as an empty controller value rather than null.
            property.setDefaultController(persistentProperty.getDefaultType() != null ? persistentProperty.getDefaultType() : "");
            property.setDefaultKeys(persistentProperty.getDefaultKeys());
            property.setDefaultValues(persistentProperty.getDefaultValues());
            property.setMaxLen(persistentProperty.getMaxLen());
            // The id is cleared so each row is new, and group and item links stay null because
            // these properties belong to the template itself rather than to a group or item.
            property.setId(null);
            // 导入当前实体模板编号
            property.setCurrentTemplate(template);        //设置对应的初始化初始化的实体
            property.setCurrentGroup(null);
            property.setCurrentItem(null);
            property.setProjectName(this.platformContext.getAppName());
            templateProperties.add(property);
        }
        return templateProperties;
    }

    /**
     * 针对静态模型指定的属性，转化并生成对应的关联关系信息
     * @param template 表单模板实体
     * @param persistentRelations 静态模型属性
     */
    private Set<TemplateRelationEntity> initStaticRelations(
            TemplateEntity template, List<PersistentRelation> persistentRelations) {
        Set<TemplateRelationEntity> templateRelations = new LinkedHashSet<>();
        for (PersistentRelation persistentRelationItem : persistentRelations) {
            TemplateRelationEntity relationModel = new TemplateRelationEntity();
            relationModel.setCanInsert(persistentRelationItem.getCanInsert());
            relationModel.setCanUpdate(persistentRelationItem.getCanUpdate());
            relationModel.setIndex(persistentRelationItem.getIndex());
            relationModel.setNullable(persistentRelationItem.getNullable());
            relationModel.setPropertyClassName(persistentRelationItem.getPropertyClass());
            relationModel.setPropertyDbName((persistentRelationItem.getPropertyDbName() == null) ? "" : persistentRelationItem.getPropertyDbName());
            relationModel.setPropertyDesc(persistentRelationItem.getPropertyDesc());
            relationModel.setPropertyName(persistentRelationItem.getPropertyName());
            // getRelationType() cannot be null here, because the caller passes only relations
            // already filtered by type.
            relationModel.setRelationType(persistentRelationItem.getRelationType().toString());
            relationModel.setCurrentView(null);
            relationModel.setId(null);
            // The target table name is left empty at creation time; nothing in this class fills it
            // in later.
            relationModel.setTargetTableName("");
            // 导入当前实体模板编号
            relationModel.setCurrentTemplate(template);    //设置对应的初始化初始化的实体
            relationModel.setCurrentGroup(null);
            relationModel.setCurrentItem(null);
            relationModel.setProjectName(platformContext.getAppName());
            templateRelations.add(relationModel);
        }
        return templateRelations;
    }

    /**
     * Creates a new version of an existing static template under the same code, then carries the
     * old template's layout, events, visibility and maintainers over to it. For example, upgrading
     * template T at version 1.0 to 2.0 yields a new template with a new id and version 2.0; it
     * fails if that code already has a 2.0. Optionally, instances are switched to the new
     * template.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "template", allEntries = true)
    public TemplateEntity upgradeStaticTemplate(String templateId, String newVersion, boolean updateInstance, Principal principal) {
        Validate.notBlank(templateId, "升级时,原始指定的templateId必须传入");
        Validate.notBlank(newVersion, "升级时,新的版本信息必须传入");

        // An id that matches no row becomes null and is rejected on the next line.
        TemplateEntity currentTemplate = this.templateRepository.findById(templateId).orElse(null);
        Validate.notNull(currentTemplate, "未找到指定的模板信息，请检查!!");
        Validate.isTrue(StringUtils.equals(currentTemplate.getType(), FormTemplateTypeEnum.STATIC.getType()), "该升级方法只适用于“静态表单模板”!!");

        TemplateEntity exsitTemplate = this.templateRepository.findByCodeAndCversion(currentTemplate.getCode(), newVersion);
        Validate.isTrue(exsitTemplate == null, "指定的版本编号信息已经在指定的code[%s]中存在，请重新指定版本编号信息!!", currentTemplate.getCode());

        // An operator is mandatory, and their account must resolve to a known user before anything
        // is written.
        Validate.notNull(principal, "必须指定操作者信息!!");
        String account = principal.getName();
        UserVo user = this.userService.findByAccount(account);
        Validate.notNull(user, "未找到任何创建者信息，请检查!!");

        String type = currentTemplate.getType();
        Validate.isTrue(StringUtils.equals(type, FormTemplateTypeEnum.STATIC.getType()), "目前本接口只支持基于静态模型的静态模板升级");

        String persistentClassName = currentTemplate.getPersistentClassName();
        Validate.notBlank(persistentClassName, "未发现指定的静态模型信息，请检查数据库数据!!");
        // This lookup only confirms that the class still exists; the creation call below looks it
        // up again and builds the new fields from it.
        PersistentClass currentPersistentClass = this.nebulaStaticPersistentService.findByPersistentClass(persistentClassName);
        Validate.notNull(currentPersistentClass, "未发现指定的静态模型定义，请检查[%s]", persistentClassName);

        // Only header fields are copied; create and modify times are set to now, and the creator
        // is the operator's account.
        TemplateEntity newTemplate = new TemplateEntity();
        // 编号用原始的一样的…
        newTemplate.setCode(currentTemplate.getCode());
        newTemplate.setCreateTime(new Date());
        newTemplate.setCreator(account);
        newTemplate.setCversion(newVersion);
        newTemplate.setDomain(currentTemplate.getDomain());
        newTemplate.setFormStyle(currentTemplate.getFormStyle());
        newTemplate.setName(currentTemplate.getName());
        newTemplate.setPersistentClassName(currentTemplate.getPersistentClassName());
        newTemplate.setProjectName(this.platformContext.getAppName());
        newTemplate.setRepositoryEntity(currentTemplate.getRepositoryEntity());
        newTemplate.setTstatus(currentTemplate.getTstatus());
        newTemplate.setType(currentTemplate.getType());
        newTemplate.setModifyTime(new Date());

        // Reuses the full creation path, so the new version's properties and relations reflect the
        // persistent class as it is now, not the old template's fields. It runs in the same
        // transaction as this method because it is called on this instance.
        newTemplate = this.initStaticTemplate(newTemplate, principal, false);
        String newTemplateId = newTemplate.getId();

        // 布局，赋值过程
        super.upgradeTemplateLayout(templateId, newTemplateId, newTemplate);

        // 事件模板升级
        super.upgradeTemplateEvent(templateId, newTemplateId, newTemplate);

        super.upgradeTemplateVisibility(templateId, newTemplateId, newTemplate);
        // 设置该模板为默认使用模板
        this.templateService.updateDefaultVersion(newTemplateId);
        // 模板编辑授权信息赋值（传进去的是旧模板编号）
        this.bindingTemplateMaintainer(templateId, newTemplateId);

        // Instances are moved to the new template only when the caller asks for it; otherwise they
        // keep pointing at the old version.
        if (updateInstance) {
            this.instanceService.updateTemplate(newTemplate);
        }
        return newTemplate;
    }

    /**
     * Deletion is refused while any instance references the template; for example, a count of 1
     * throws before anything is removed. Visibility and event records are deleted before the
     * template row itself.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "template", allEntries = true)
    public void deleteById(String templateId) {
        Validate.notBlank(templateId, "进行删除时，模板信息编号必须填入!!");
        int insCount = this.instanceRepository.countByTemplateId(templateId);
        Validate.isTrue(insCount == 0, "当前指定的模板信息已存在实例，不允许被删除!!");

        this.templateVisibilityService.deleteByTemplateId(templateId);
        this.templateEventService.deleteByTemplateId(templateId);
        this.templateRepository.deleteByTemplateId(templateId);
    }

    /**
     * Packs the arguments into a merge model and hands it to the merge service, returning its
     * result. Only the operator is checked here, and unlike creation, upgrade and deletion this
     * method does not clear the "template" cache.
     */
    @Override
    @Transactional
    public TemplateEntity merge(String refTemplateId, String templateId, String name, String version, Principal principal) {
        StaticTemplateMergeModel model = new StaticTemplateMergeModel();
        model.setReferenceTemplateId(refTemplateId);
        model.setMergedTemplateId(templateId);
        model.setNewTemplateName(name);
        model.setNewTemplateVersion(version);
        Validate.notNull(principal, "必须指定操作者信息!!");
        model.setAccount(principal.getName());
        return this.staticTemplateMergeService.merge(model);
    }

    /**
     * 将原表单模板的可编辑人员信息绑定到新的表单模板上
     *
     * @param templateId 原表单模板编号
     * @param newTemplateId 用于绑定可操作人的新表单模板编号
     */
    private void bindingTemplateMaintainer(String templateId, String newTemplateId) {
        Set<TemplateMaintainerEntity> maintainers = this.templateMaintainerService.findByTemplateId(templateId);
        if (!CollectionUtils.isEmpty(maintainers)) {
            String[] accounts =
                    maintainers.stream().map(TemplateMaintainerEntity::getUserAccount)
                            .collect(Collectors.toList())
                            .toArray(new String[maintainers.size()]);
            this.templateMaintainerService.binding(newTemplateId, accounts);
        }
    }

}
