/*
 * Turns a template group into stored group, property, relation and item records, in one of two
 * ways. The static path builds everything from a persistent class model: the group's name and
 * description come from the parent relation, its package and class name from the class, then its
 * properties and its many-to-one or many-to-many relations become child rows. The dynamic path
 * takes a group graph the caller has already filled in, checks it, resets its ids and owner links,
 * and saves each part. In both paths the group is saved before its children so they can point to
 * it. One-to-many relations and items are handed to TemplateItemService with this group as their
 * parent.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateGroupEntity;
import com.torvevio.platform.formengine.entity.TemplateItemEntity;
import com.torvevio.platform.formengine.entity.TemplatePropertyEntity;
import com.torvevio.platform.formengine.entity.TemplateRelationEntity;
import com.torvevio.platform.formengine.starter.repository.TemplateGroupRepository;
import com.torvevio.platform.formengine.starter.repository.TemplatePropertyRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateRelationRepository;
import com.torvevio.platform.formengine.starter.service.KuiperStaticPersistentService;
import com.torvevio.platform.formengine.starter.service.TemplateGroupService;
import com.torvevio.platform.formengine.starter.service.TemplateItemService;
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
 * <p>
 * 模板分组持久接口实现
 * </p>
 *
 */
@Service("TemplateGroupServiceImpl")
public class TemplateGroupServiceImpl implements TemplateGroupService {

	@Autowired
	private TemplateGroupRepository templateGroupRepository;

	@Autowired
	private TemplatePropertyRepository templatePropertyRepository;

	@Autowired
	private TemplateRelationRepository templateRelationRepository;

	/**
	 * Resolves a class name to its PersistentClass model. The static path uses it for the target
	 * class of each one-to-many relation.
	 */
	@Autowired
	private KuiperStaticPersistentService kuiperStaticPersistentService;

	/**
	 * Builds and saves item records for one-to-many relations. Both init paths call it with this
	 * group as the parent and a null template.
	 */
	@Autowired
	private TemplateItemService templateItemService;

	@Override
	@Transactional
	public TemplateGroupEntity initStaticGroups(TemplateEntity parentTemplate, PersistentRelation parentRelation,
			PersistentClass persistentClass) {
		// 获取到当前模板分组试对象的类名
		final String parentClassName = parentRelation.getPersistentClassName();

		// 创建持久对象上的分组
		TemplateGroupEntity templateGroup = new TemplateGroupEntity();

		// 设置当前模板详情分组中的属性类名字
		templateGroup.setPropertyClassName(parentRelation.getPropertyClass());

		// 校验当前模板详情分组对象的属性名称是否合理
		final String propertyName = parentRelation.getPropertyName();
		// A null name throws NullPointerException and a blank one throws IllegalArgumentException.
		// A 65-character name fails the length check on the next line, so 64 is the largest
		// allowed.
		Validate.notBlank(propertyName, "分组项属性不能为空，请检查!!");
		Validate.isTrue(propertyName.length() <= 64, "属性名[%s]的长度需要小于64个字符，请检查!!", propertyName);

		// 设置分组的父对象类名字
		templateGroup.setParentClassName(parentClassName);
		// 设置分组本身的包名
		templateGroup.setPkage(persistentClass.getPkage());
		// 设置分组是否为静态模型
		templateGroup.setRepositoryEntity(persistentClass.getRepositoryEntity());
		// 设置当前的分组的类名
		templateGroup.setSimpleClassName(persistentClass.getSimpleClassName());
		// 设置当前分组的类型为static之静态分组
		templateGroup.setType("static");
		// 设置分组的父表名称和当前分组的表名称都为空
		templateGroup.setParentTableName("");
		templateGroup.setTableName("");
		// 设置当前分组的上级模板
		templateGroup.setParentTemplate(parentTemplate);

		templateGroup.setId(null);
		templateGroup.setParentTableName("");
		templateGroup.setQueryService("");
		templateGroup.setPropertyDesc(parentRelation.getPropertyDesc());
		templateGroup.setPropertyName(propertyName);

		// 向服务器进行持久
		templateGroupRepository.save(templateGroup);

		// 创建当前分组中静态属性的配置项
		Set<TemplatePropertyEntity> templateProperties = this.initStaticProperties(persistentClass,
				persistentClass.getProperties());
		// 创建当前分组中属性集合
		templateGroup.setProperties(templateProperties);
		// Each property gets this group as its owner before the whole set is saved in one
		// repository call.
		if (templateProperties != null && !templateProperties.isEmpty()) {
			templateProperties.stream().forEach(item -> {
				item.setCurrentGroup(templateGroup);
			});
			// 访问服务器进行持久
			templatePropertyRepository.save(templateProperties);

			// 设置当前分组中属性的集合
			templateGroup.setProperties(templateProperties);
		}

		// A class with no relations ends here with only the group and its properties stored, and
		// no relation or item rows.
		final List<PersistentRelation> relations = persistentClass.getRelations();
		if (relations == null || relations.isEmpty()) {
			return templateGroup;
		}

		// 获取到当前持久对象的分组为ManyToOne的所有分组项，这里先处理都是ManyToOne或者是ManyToMany的多对多关联
		final List<PersistentRelation> currentManyToRelations = relations.stream()
				.filter((item) -> item.getRelationType() == PersistentRelation.RelationType.ManyToOne
						|| item.getRelationType() == PersistentRelation.RelationType.ManyToMany)
				.collect(Collectors.toList());

		// 初始化当前数据库表中ManyToOne和ManyToMany的数据库表项
		Set<TemplateRelationEntity> templateRelations = initStaticRelations(parentClassName, currentManyToRelations);
		// 并且将分组下关联关系对象初始化
		templateGroup.setRelations(templateRelations);
		if (templateRelations != null && !templateRelations.isEmpty()) {
			templateRelations.stream().forEach((item) -> {
				item.setCurrentGroup(templateGroup);
			});
			// 访问服务器进行持久
			templateRelationRepository.save(templateRelations);

			// 重新设置完善持久好的分组项目对象，有些以后的持久时才需要继续完善的内容设置进该分组值中
			templateGroup.setRelations(templateRelations);
		}

		// 暂时，至针对一对多关系进行处理，对多对一和多对多的properties和relation数据库单独进行处理
		// 但是，一对多关联项的数据库结构依然需要在当前分组下进行处理
		// 一对多的分组名称是下属项的集合
		final List<PersistentRelation> persistentOneToManyRelations = relations.stream()
				.filter((item) -> item.getRelationType() == PersistentRelation.RelationType.OneToMany)
				.collect(Collectors.toList());

		// 具体的关联项通过一对多的形式进行当前分组的关联项列表创建
		if (persistentOneToManyRelations != null && !persistentOneToManyRelations.isEmpty()) {
			// A HashSet does not keep the relation order, unlike the LinkedHashSet used for
			// properties and relations.
			Set<TemplateItemEntity> items = new HashSet<TemplateItemEntity>();
			// 逐个获取当前一对多关联项目的类名和属性名
			for (PersistentRelation persistentOneToManyRelationItem : persistentOneToManyRelations) {
				final String oneToManyPersistentClassName = persistentOneToManyRelationItem.getPropertyClass();

				// 一对多关联项的持久对象
				PersistentClass oneToManyPersistentClass = kuiperStaticPersistentService
						.findByPersistentClass(oneToManyPersistentClassName);

				// An unknown target class throws NullPointerException. Being a runtime exception,
				// it ends the transaction, including the group already saved above.
				Validate.notNull(oneToManyPersistentClass, "在初始化主静态模型时发现NULL关联信息，请联系表单引擎开发团队!!");

				// 初始化分组详情模型，其中当前的模板为null
				TemplateItemEntity currentTemplateItem = templateItemService.initStaticItems(null, templateGroup,
						persistentOneToManyRelationItem, oneToManyPersistentClass);
				items.add(currentTemplateItem);
			}
			templateGroup.setItemRelations(items);
		}

		return templateGroup;
	}

	/**
	 * 用于初始化当前模型下的关联对象的定义
	 * 
	 * @param parentClassName     当前模型的父类名称
	 * @param persistentRelations 当前持久对象的关联对象集合
	 * @return 返回当前分组项下的关联对象的集合
	 */
	private Set<TemplateRelationEntity> initStaticRelations(final String parentClassName,
			List<PersistentRelation> persistentRelations) {
		// LinkedHashSet keeps the relations in the same order as the input list.
		Set<TemplateRelationEntity> templateRelations = new LinkedHashSet<TemplateRelationEntity>();
		for (PersistentRelation persistentRelationItem : persistentRelations) {
			TemplateRelationEntity relationModel = new TemplateRelationEntity();

			relationModel.setCanInsert(persistentRelationItem.getCanInsert());
			relationModel.setCanUpdate(persistentRelationItem.getCanUpdate());
			relationModel.setIndex(persistentRelationItem.getIndex());
			relationModel.setNullable(persistentRelationItem.getNullable());
			relationModel.setPropertyClassName(persistentRelationItem.getPropertyClass());

			// A null database column name is stored as "", which always passes the length check. A
			// non-null name longer than 64 characters is rejected.
			String propertyDbName = persistentRelationItem.getPropertyDbName() == null ? ""
					: persistentRelationItem.getPropertyDbName();
			Validate.isTrue(propertyDbName.length() <= 64, "如填写字段的数据库属性[%s]，其长度应该小于64个字符，请检查!!", propertyDbName);
			relationModel.setPropertyDbName(propertyDbName);
			// 设置属性描述
			relationModel.setPropertyDesc(persistentRelationItem.getPropertyDesc());

			String propertyName = persistentRelationItem.getPropertyName();
			// The same name rules as the group apply here: null throws NullPointerException, blank
			// or over 64 characters throws IllegalArgumentException.
			Validate.notBlank(propertyName, "明细项属性不能为空，请检查!!");
			Validate.isTrue(propertyName.length() <= 64, "属性名[%s]的长度需要小于64个字符，请检查!!", propertyName);

			// 设置属性名称
			relationModel.setPropertyName(propertyName);
			// 设置关联类型
			relationModel.setRelationType(persistentRelationItem.getRelationType().toString());
			// 设置当前的关联属性是否为自身关联的
			if (StringUtils.equals(parentClassName, persistentRelationItem.getPropertyClass())) {
				relationModel.setBackProperty(true);
			} else {
				relationModel.setBackProperty(false);
			}
			relationModel.setTargetTableName("");

			templateRelations.add(relationModel);
		}
		return templateRelations;
	}

	/**
	 * 初始化静态模型中的所有属性项
	 * 
	 * @param persistentClass      主静态模型的持久对象
	 * @param persistentProperties 持久对象的属性列表
	 * @return 返回的是所有的初始化后的属性项的集合
	 */
	private Set<TemplatePropertyEntity> initStaticProperties(final PersistentClass persistentClass,
			List<PersistentProperty> persistentProperties) {
		// Insertion order follows the property list, so the stored properties keep the model's
		// order.
		Set<TemplatePropertyEntity> templateProperties = new LinkedHashSet<TemplatePropertyEntity>();
		for (PersistentProperty persistentProperty : persistentProperties) {
			TemplatePropertyEntity propertyEntity = new TemplatePropertyEntity();

			propertyEntity.setCanInsert(persistentProperty.getCanInsert());
			propertyEntity.setCanUpdate(persistentProperty.getCanUpdate());
			propertyEntity.setUnique(persistentProperty.getUnique());
			propertyEntity.setIndex(persistentProperty.getIndex());
			propertyEntity.setNullable(persistentProperty.getNullable());
			propertyEntity.setPrimaryKey(persistentProperty.getPrimaryKey());
			propertyEntity.setPropertyClassName(persistentProperty.getPropertyClass());

			// Same null-to-empty rule and 64-character limit as for relation column names.
			String propertyDbName = persistentProperty.getPropertyDbName() == null ? ""
					: persistentProperty.getPropertyDbName();
			Validate.isTrue(propertyDbName.length() <= 64, "如填写字段的数据库属性[%s]，其长度应该小于64个字符，请检查!!", propertyDbName);
			// 设置字段属性
			propertyEntity.setPropertyDbName(propertyDbName);
			// 设置属性描述
			propertyEntity.setPropertyDesc(persistentProperty.getPropertyDesc());

			String propertyName = persistentProperty.getPropertyName();
			Validate.notBlank(propertyName, "明细项属性不能为空，请检查!!");
			Validate.isTrue(propertyName.length() <= 64, "属性名[%s]的长度需要小于64个字符，请检查!!", propertyName);

			// 设置属性名称
			propertyEntity.setPropertyName(propertyName);
			propertyEntity.setDefaultKeys(persistentProperty.getDefaultKeys());
			propertyEntity.setDefaultValues(persistentProperty.getDefaultValues());
			// 设置默认类型
			propertyEntity.setDefaultController(
					persistentProperty.getDefaultType() != null ? persistentProperty.getDefaultType().toString() : "");
			// 设置最大长度
			propertyEntity.setMaxLen(persistentProperty.getMaxLen());

			templateProperties.add(propertyEntity);
		}
		return templateProperties;
	}

	/**
	 * The caller must supply a non-blank property name, description and table name, and the type
	 * exactly "dynamic". For example, "Dynamic" fails because StringUtils.equals is
	 * case-sensitive.
	 */
	@Override
	@Transactional
	public TemplateGroupEntity initDynamicGroups(TemplateGroupEntity templateGroup, TemplateEntity parentTemplate) {
		String propertyName = templateGroup.getPropertyName();
		Validate.notBlank(propertyName, "分组数据表的属性名必须填写!!");

		String propertyClassName = templateGroup.getPropertyClassName();
		// A blank class name defaults to java.lang.String, and the default is written back onto
		// the group.
		if (StringUtils.isBlank(propertyClassName)) {
			propertyClassName = "java.lang.String";
			templateGroup.setPropertyClassName(propertyClassName);
		}

		String propertyDesc = templateGroup.getPropertyDesc();
		Validate.notBlank(propertyDesc, "分组数据表的属性说明必须填写");
		String groupType = templateGroup.getType();
		Validate.isTrue(StringUtils.equals(groupType, "dynamic"), "分组数据表的类型必须是动态数据表（dynamic）");

		String groupTableName = templateGroup.getTableName();
		Validate.notBlank(groupTableName, "分组数据表的数据说明信息必须指定!!");

		// Clearing the id, whatever the caller sent, makes the save below store the group as a new
		// record.
		templateGroup.setId(null);
		templateGroup.setParentTemplate(parentTemplate);

		// The parent table comes from the template. The fields used only by static groups are
		// blanked, and repositoryEntity is forced to true.
		final String parentTableName = parentTemplate.getTableName();
		templateGroup.setParentTableName(parentTableName);
		templateGroup.setRepositoryEntity(true);
		templateGroup.setSimpleClassName("");
		templateGroup.setQueryService("");
		templateGroup.setParentClassName("");
		templateGroup.setPkage("");

		templateGroupRepository.save(templateGroup);

		// These sets are read from the group as the caller built them. Properties are iterated
		// without a null check, while relations may be null or empty.
		final Set<TemplatePropertyEntity> templateProperties = templateGroup.getProperties();
		initDynamicProperties(templateGroup, templateProperties);

		final Set<TemplateRelationEntity> templateRelations = templateGroup.getRelations();
		initDynamicRelations(templateGroup, templateRelations);

		// Each item is passed on with this group as parent and the group's table name, so nested
		// items are saved below it.
		final Set<TemplateItemEntity> templateItems = templateGroup.getItemRelations();
		if (templateItems != null && !templateItems.isEmpty()) {
			for (TemplateItemEntity templateItem : templateItems) {
				// 向服务器进行递归保存
				templateItemService.initDynamicItems(templateItem, null, templateGroup, groupTableName);
			}
		}

		return templateGroup;
	}

	@Override
	public TemplateGroupEntity findParentById(final String templateGroupId) {
		// A blank id returns null without querying the repository.
		if (StringUtils.isBlank(templateGroupId)) {
			return null;
		}
		return templateGroupRepository.findParentById(templateGroupId);
	}

	/**
	 * 将所有的属性关联到当前分组并保存
	 */
	private void initDynamicProperties(TemplateGroupEntity currentGroup, Set<TemplatePropertyEntity> properties) {
		// Each property is detached from any template or item, owned only by this group, and saved
		// one at a time with a cleared id.
		for (TemplatePropertyEntity templateProperty : properties) {
			templateProperty.setId(null);
			templateProperty.setCurrentTemplate(null);
			templateProperty.setCurrentGroup(currentGroup);
			templateProperty.setCurrentItem(null);

			templatePropertyRepository.save(templateProperty);
		}
	}

	/**
	 * 将所有的关联项信息关联到当前分组并保存
	 */
	private void initDynamicRelations(TemplateGroupEntity currentGroup, Set<TemplateRelationEntity> relations) {
		// A null or empty relation set saves nothing.
		if (relations == null || relations.isEmpty()) {
			return;
		}

		for (TemplateRelationEntity templateRelation : relations) {
			templateRelation.setId(null);
			templateRelation.setCurrentGroup(currentGroup);
			templateRelation.setCurrentItem(null);
			templateRelation.setCurrentTemplate(null);
			// The query service is cleared for each dynamic relation, as it is for dynamic groups.
			templateRelation.setQueryService("");

			templateRelationRepository.save(templateRelation);
		}
	}
}
