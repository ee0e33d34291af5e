/*
 * Builds and persists form template groups together with the properties, relations and detail
 * items beneath them. The static path turns a persistent-class model and the parent's relation
 * into a new group. It copies the group's properties and its many-to-one and many-to-many
 * relations, then hands each one-to-many relation to the item service to build a detail template
 * under the group. The dynamic path takes a group the caller has already filled in, validates it,
 * clears ids and back-references, and saves it with its properties, relations and items. In both
 * paths the group is saved before its children, which point back to it through their current-group
 * link. Every group, property and relation saved here is stamped with the application name from
 * the platform context.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.service.NebulaStaticPersistentService;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.starter.repository.TemplateGroupRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplatePropertyRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateRelationRepository;
import com.torvevio.platform.kuiper.starter.service.TemplateGroupService;
import com.torvevio.platform.kuiper.starter.service.TemplateItemService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name shown, and it reuses the property and relation builders inherited
 * from the abstract template service.
 */
@Service("TemplateGroupServiceImpl")
public class TemplateGroupServiceImpl extends AbstractTemplateService implements TemplateGroupService {

	@Autowired
	private TemplateGroupRepository templateGroupRepository;

	@Autowired
	private TemplatePropertyRepository templatePropertyRepository;

	@Autowired
	private TemplateRelationRepository templateRelationRepository;

	@Autowired
	private NebulaStaticPersistentService nebulaStaticPersistentService;

	@Autowired
	private TemplateItemService templateItemService;
	
	/**
	 * Supplies the application name that is written as projectName on each group, property and
	 * relation this class saves.
	 */
	@Autowired
	private PlatformContext platformContext;

	/**
	 * 根据传入参数，初始化 TemplateGroupEntity，并返回
	 * 
	 * @param parentTemplate
	 *            分组所属的主模版
	 * @param parentRelation
	 *            主模型中指向该分组的关联信息
	 * @param persistentClass
	 *            该分组对应的实体类信息
	 * @return 初始化后的分组模版
	 */
	@Override
	@Transactional
	public TemplateGroupEntity initStaticGroups(TemplateEntity parentTemplate, PersistentRelation parentRelation,
			PersistentClass persistentClass) {
		// 获取父模版的的实体完全名
		String parentClassName = parentRelation.getPersistentClassName();
		// 初始化一个新的分组模版
		TemplateGroupEntity templateGroup = new TemplateGroupEntity();
		String propertyClassName = parentRelation.getPropertyClass();
		templateGroup.setPropertyClassName(propertyClassName);
		String propertyName = parentRelation.getPropertyName();
		// The relation's property name becomes the group's property name. A blank name is
		// rejected, and so is one longer than 64 characters, so exactly 64 is the longest
		// accepted.
		Validate.notBlank(propertyName, "分组项属性不能为空，请检查!!");
		Validate.isTrue(propertyName.length()<=64, "属性名[%s]的长度需要小于64个字符，请检查!!", propertyName);
		templateGroup.setParentClassName(parentClassName);
		templateGroup.setPkage(persistentClass.getPkage());
		templateGroup.setRepositoryEntity(persistentClass.getRepositoryEntity());
		templateGroup.setSimpleClassName(persistentClass.getSimpleClassName());
		// A static group is bound to a Java class rather than a table, so the table, parent table
		// and query-service fields are set to empty strings, not left null.
		templateGroup.setType("static");
		templateGroup.setParentTableName("");
		templateGroup.setTableName("");
		templateGroup.setParentTemplate(parentTemplate);
		// Clearing the id makes the save below insert a new row.
		templateGroup.setId(null);
		templateGroup.setParentTableName("");
		templateGroup.setQueryService("");
		templateGroup.setPropertyDesc(parentRelation.getPropertyDesc());
		templateGroup.setPropertyName(propertyName);
		templateGroup.setProjectName(platformContext.getAppName());
		// The group is saved before its properties and relations so that they link to an already
		// persisted group.
		templateGroupRepository.save(templateGroup);
		// Properties are built from the class model's property list. An empty list gives an empty
		// set, and the link-and-save block is then skipped.
		Set<TemplatePropertyEntity> templateProperties = this.initStaticProperties(persistentClass.getProperties());
		templateGroup.setProperties(templateProperties);
		if (!templateProperties.isEmpty()) {
			// 初始化 该分组所包含的property 和当前分组之间的关联关系
			templateProperties.stream().forEach((item) -> {
				item.setCurrentGroup(templateGroup);
			});
			// 让 property 和自己关联起来
			templatePropertyRepository.saveAll(templateProperties);
			templateGroup.setProperties(templateProperties);
		}
		List<PersistentRelation> relations = persistentClass.getRelations();
		if (relations == null || relations.isEmpty()) {
			return templateGroup;
		}
		// Only many-to-one and many-to-many relations become relation records of the group, and
		// one-to-many relations become detail items further down. Any other relation type matches
		// neither filter and is ignored. For example, relations [ManyToOne a, OneToMany b] give
		// one relation record for a and one detail item for b.
		List<PersistentRelation> currentManyToRelations = relations.stream().filter((item) -> {
			return item.getRelationType() == PersistentRelation.RelationType.ManyToOne
					|| item.getRelationType() == PersistentRelation.RelationType.ManyToMany;
		}).collect(Collectors.toList());
		// 解析多对一或者多对多关系
		Set<TemplateRelationEntity> templateRelations = this.initStaticRelations(parentClassName,
				currentManyToRelations);
		templateGroup.setRelations(templateRelations);
		if (!templateRelations.isEmpty()) {
			// Each relation is pointed at this group before the batch save, so the saved rows
			// carry the group link.
			templateRelations.stream().forEach(item -> item.setCurrentGroup(templateGroup));
			// 让 relation 和自己关联起来
			templateRelationRepository.saveAll(templateRelations);
			templateGroup.setRelations(templateRelations);
		}
		// 获取OneToMany类型在relations中的数据
		List<PersistentRelation> persistentOneToManyRelations = relations.stream().filter((item) -> {
			return item.getRelationType() == PersistentRelation.RelationType.OneToMany;
		}).collect(Collectors.toList());
		if (persistentOneToManyRelations == null || persistentOneToManyRelations.isEmpty()) {
			return templateGroup;
		}
		// 属于该group的所有明细
		Set<TemplateItemEntity> items = new HashSet<>();
		// Each one-to-many relation is resolved through its property class name to a persistent
		// class model. If nothing is found, Validate throws and no item is built.
		for (PersistentRelation persistentOneToManyRelationItem : persistentOneToManyRelations) {
			// 获取明细的实体类名
			String oneToManyPersistentClassName = persistentOneToManyRelationItem.getPropertyClass();
			// 根据实体类名，获取该实体类对应的 PersistentClass 对象
			PersistentClass oneToManyPersistentClass = this.nebulaStaticPersistentService
					.findByPersistentClass(oneToManyPersistentClassName);
			Validate.notNull(oneToManyPersistentClass, "在初始化主静态模型时发现NULL关联信息，请联系表单引擎开发团队!!");
			// 初始化表单明细模版对象
			TemplateItemEntity currentTemplateItem = this.templateItemService.initStaticItems(null, templateGroup,
					persistentOneToManyRelationItem, oneToManyPersistentClass);
			items.add(currentTemplateItem);
		}
		// Items are gathered in a HashSet, so their order here is not the order of the relations.
		templateGroup.setItemRelations(items);
		return templateGroup;
	}

	/**
	 * Builds one relation entity per relation model through the inherited builder and tags it with
	 * the application name. The LinkedHashSet keeps input order, and nothing is saved here because
	 * the caller saves after linking the relations to the group.
	 */
	private Set<TemplateRelationEntity> initStaticRelations(String parentClassName,
			List<PersistentRelation> persistentRelations) {
		Set<TemplateRelationEntity> templateRelations = new LinkedHashSet<>();
		for (PersistentRelation persistentRelationItem : persistentRelations) {
			TemplateRelationEntity relationModel = super.initTemplateRelationEntity(persistentRelationItem,
					parentClassName);
			relationModel.setProjectName(platformContext.getAppName());
			templateRelations.add(relationModel);
		}
		return templateRelations;
	}

	/**
	 * Builds one property entity per property model through the inherited builder and tags it with
	 * the application name, keeping input order. The entities are left unsaved until the caller
	 * has linked them to the group.
	 */
	private Set<TemplatePropertyEntity> initStaticProperties(List<PersistentProperty> persistentProperties) {
		Set<TemplatePropertyEntity> templateProperties = new LinkedHashSet<>();
		for (PersistentProperty persistentProperty : persistentProperties) {
			TemplatePropertyEntity propertyEntity = super.initTemplatePropertyEntity(persistentProperty);
			propertyEntity.setProjectName(platformContext.getAppName());
			templateProperties.add(propertyEntity);
		}
		return templateProperties;
	}

	@Override
	@Transactional
	public TemplateGroupEntity initDynamicGroups(
			TemplateGroupEntity templateGroup, TemplateEntity parentTemplate) {
		// 1. 校验
		String propertyName = templateGroup.getPropertyName();
		Validate.notBlank(propertyName, "分组数据表的属性名必须填写!!");

		String propertyClassName = templateGroup.getPropertyClassName();
		// A blank property class falls back to java.lang.String, and the default is written back
		// onto the group.
		if (StringUtils.isBlank(propertyClassName)) {
			propertyClassName = "java.lang.String";
			templateGroup.setPropertyClassName(propertyClassName);
		}
		String propertyDesc = templateGroup.getPropertyDesc();
		Validate.notBlank(propertyDesc, "分组数据表的属性说明必须填写");
		String groupType = templateGroup.getType();
		// Only a type equal to "dynamic" is accepted, so "static" or a null type fails here.
		Validate.isTrue(StringUtils.equals(groupType, "dynamic"),
				"分组数据表的类型必须是动态数据表（dynamic）");
		String groupTableName = templateGroup.getTableName();
		Validate.notBlank(groupTableName, "分组数据表的数据说明信息必须指定!!");
		templateGroup.setId(null);
		templateGroup.setParentTemplate(parentTemplate);
		// The parent template's table name becomes the group's parent table name. The Java-class
		// fields are blanked because a dynamic group is described by its table.
		String parentTableName = parentTemplate.getTableName();
		templateGroup.setParentTableName(parentTableName);
		// repositoryEntity 必须为true
		templateGroup.setRepositoryEntity(true);
		templateGroup.setSimpleClassName("");
		templateGroup.setQueryService("");
		templateGroup.setParentClassName("");
		templateGroup.setPkage("");
		templateGroup.setProjectName(platformContext.getAppName());
		// As in the static path, the group is saved before its children so they can reference it.
		this.templateGroupRepository.save(templateGroup);
		// 获取到分组下的（数据库字段）
		Set<TemplatePropertyEntity> templateProperties = templateGroup
				.getProperties();
		// The property set is iterated without a null check, so the group must carry one.
		// Relations and items, by contrast, may be null or empty.
		this.initDynamicProperties(templateGroup, templateProperties);
		// 获取分组下的关联关系
		Set<TemplateRelationEntity> templateRelations = templateGroup
				.getRelations();
		this.initDynamicRelations(templateGroup, templateRelations);
		// 获取所有的明细信息
		Set<TemplateItemEntity> templateItems = templateGroup.getItemRelations();
		if (templateItems != null && !templateItems.isEmpty()) {
			for (TemplateItemEntity templateItem : templateItems) {
				// Each item is initialised with no parent template, this group as parent, and the
				// group's table name.
				this.templateItemService.initDynamicItems(templateItem, null, templateGroup, groupTableName);
			}
		}
		return templateGroup;
	}

	@Override
	public TemplateGroupEntity findParentById(String templateGroupId) {
		// A blank id returns null without querying the repository.
		if (StringUtils.isBlank(templateGroupId)) {
			return null;
		}
		return this.templateGroupRepository.findParentById(templateGroupId);
	}

	/**
	 * Detaches each property from any template or item, attaches it to this group, and clears its
	 * id, so each save inserts a new row.
	 */
	private void initDynamicProperties(TemplateGroupEntity currentGroup,
			Set<TemplatePropertyEntity> properties) {
		for (TemplatePropertyEntity templateProperty : properties) {
			templateProperty.setId(null);
			templateProperty.setCurrentTemplate(null);
			templateProperty.setCurrentGroup(currentGroup);
			templateProperty.setCurrentItem(null);
			// 将属性数据持久化
			templateProperty.setProjectName(platformContext.getAppName());
			this.templatePropertyRepository.save(templateProperty);
		}
	}

	private void initDynamicRelations(TemplateGroupEntity currentGroup,
			Set<TemplateRelationEntity> relations) {
		// Null or empty relations are skipped. Each remaining relation is re-linked only to this
		// group with its id cleared, and it gets an empty query service before it is saved.
		if (relations == null || relations.isEmpty()) {
			return;
		}
		for (TemplateRelationEntity templateRelation : relations) {
			templateRelation.setId(null);
			templateRelation.setCurrentGroup(currentGroup);
			templateRelation.setCurrentItem(null);
			templateRelation.setCurrentTemplate(null);
			// 动态关联没有查询信息
			templateRelation.setQueryService("");
			templateRelation.setProjectName(platformContext.getAppName());
			this.templateRelationRepository.save(templateRelation);
		}
	}
}
