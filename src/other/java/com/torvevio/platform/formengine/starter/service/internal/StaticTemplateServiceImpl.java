/*
 * Creates, versions and deletes form templates built from static persistent-class descriptions.
 * initStaticTemplate checks the header fields and looks up the persistent class through
 * kuiperStaticPersistentService. It then saves the template, builds its properties and many-to
 * relations here, and hands one-to-many relations to the item service and one-to-one relations to
 * the group service. upgradeStaticTemplate copies an existing static template's header into a new
 * entity and sends it through initStaticTemplate. It then copies layouts, events, visibilities and
 * maintainer bindings from the old id and makes the new version the default. deleteById refuses
 * while instances exist, and each public method clears every entry of the "template" cache.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateEventEntity;
import com.torvevio.platform.formengine.entity.TemplateGroupEntity;
import com.torvevio.platform.formengine.entity.TemplateItemEntity;
import com.torvevio.platform.formengine.entity.TemplateLayoutEntity;
import com.torvevio.platform.formengine.entity.TemplatePropertyEntity;
import com.torvevio.platform.formengine.entity.TemplateRelationEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.repository.InstanceRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateMaintainerRepository;
import com.torvevio.platform.formengine.starter.repository.TemplatePropertyRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateRelationRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateRepository;
import com.torvevio.platform.formengine.starter.service.KuiperStaticPersistentService;
import com.torvevio.platform.formengine.starter.service.StaticTemplateService;
import com.torvevio.platform.formengine.starter.service.TemplateEventService;
import com.torvevio.platform.formengine.starter.service.TemplateGroupService;
import com.torvevio.platform.formengine.starter.service.TemplateItemService;
import com.torvevio.platform.formengine.starter.service.TemplateLayoutService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.TemplateVisibilityService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.UserVo;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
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

@Service("StaticTemplateServiceImpl")
public class StaticTemplateServiceImpl implements StaticTemplateService {

	/**
	 * Resolves persistent-class names to PersistentClass descriptions; every initialization looks
	 * up the main class and each related class here.
	 */
	@Autowired
	private KuiperStaticPersistentService kuiperStaticPersistentService;

	@Autowired
	private TemplateRepository templateRepository;

	@Autowired
	private TemplateMaintainerRepository templateMaintainerRepository;

	@Autowired
	private TemplatePropertyRepository templatePropertyRepository;

	@Autowired
	private TemplateRelationRepository templateRelationRepository;

	@Autowired
	private TemplateEventService templateEventService;

	@Autowired
	private TemplateVisibilityService templateVisibilityService;

	@Autowired
	private TemplateLayoutService templateLayoutService;

	@Autowired
	private TemplateItemService templateItemService;

	@Autowired
	private TemplateGroupService templateGroupService;

	@Autowired
	private TemplateService templateService;

	@Autowired
	private InstanceRepository instanceRepository;

	@Autowired
	private UserService userService;

	@Override
	@Transactional
	@CacheEvict(cacheNames = "template", allEntries = true)
	public TemplateEntity initStaticTemplate(TemplateEntity template, Principal principal, boolean initVisibilities) {
		// Builds and saves a new static template in place and returns the same object. A failed
		// Validate check throws a runtime exception, which rolls back everything saved in this
		// transaction.
		String id = template.getId();
		Validate.isTrue(StringUtils.isBlank(id), "表单模板初始化时，不能传入表单模板编号!!");
		// The check above also accepts "" or whitespace; clearing it to null means the entity is
		// saved with no id of its own.
		template.setId(null);
		// 模板版本号
		String cversion = template.getCversion();
		Validate.notBlank(cversion, "新的表单模板的版本号信息必须指定!!");

		String name = template.getName();
		Validate.notBlank(name, "新的表单模板的名称信息必须传入!!");

		String type = template.getType();
		Validate.notBlank(type, "表单模板类型必须传入");
		Validate.isTrue(StringUtils.equals(type, "static"), "目标表单模板类型只支持（static）静态模板类型!!");
		String persistentClassName = template.getPersistentClassName();
		PersistentClass persistentClass = this.kuiperStaticPersistentService
				.findByPersistentClass(persistentClassName);
		Validate.notNull(persistentClass, "没有找到指定的静态模型描述，请检查!!");
		// Any code the caller supplied is replaced by the persistent class name, and uniqueness is
		// then checked on that code plus cversion.
		template.setCode(persistentClass.getClassName());
		TemplateEntity currentTemplate = this.templateRepository.findByCodeAndCversion(template.getCode(), cversion);
		Validate.isTrue(currentTemplate == null, "当前指定的表单模板编号和版本已经存在，请检查!!");

		Date currentTime = new Date();
		template.setCreateTime(currentTime);
		// A freshly initialized template is never the default; upgradeStaticTemplate promotes its
		// new version separately through updateDefaultVersion.
		template.setDefaultVersion(false);
		// Null domain and project name are stored as empty strings, while supplied values are
		// kept.
		template.setDomain(template.getDomain() == null ? "" : template.getDomain());
		template.setPorjectName(template.getPorjectName() == null ? "" : template.getPorjectName());
		// principal must be non-null, and its name must match an account known to the user
		// service.
		UserVo creator = this.userService.findByAccount(principal.getName());
		Validate.notNull(creator, "没有找到任何创建者信息，请检查!!");
		// Only the id is filled in, so the creator is attached as a reference to the existing
		// user.
		UserEntity creatorEntity = new UserEntity();
		creatorEntity.setId(creator.getId());
		template.setCreator(creatorEntity);
		// Saving and flushing first writes the template before any child row refers to it, and
		// gives template.getId() a value for the visibility step below.
		this.templateRepository.save(template);
		this.templateRepository.flush();

		List<PersistentProperty> persistentProperties = persistentClass.getProperties();
		// Properties follow the order of the persistent class, because initStaticProperties
		// collects them in a LinkedHashSet.
		Set<TemplatePropertyEntity> templateProperties = initStaticProperties(template, persistentProperties);
		this.templatePropertyRepository.save(templateProperties);
		template.setProperties(templateProperties);

		// 主模板的主关联
		List<PersistentRelation> persistentRelations = persistentClass.getRelations();
		// Relations are split three ways by type: ManyToMany and ManyToOne become relation rows
		// here, OneToMany become items, and OneToOne become groups. A relation matching none of
		// these filters produces nothing.
		if (persistentRelations != null && !persistentRelations.isEmpty()) {
			List<PersistentRelation> persistentManyToRelations = persistentRelations.stream()
					.filter(item -> item.getRelationType() == PersistentRelation.RelationType.ManyToMany
							|| item.getRelationType() == PersistentRelation.RelationType.ManyToOne)
					.collect(Collectors.toList());
			if (persistentManyToRelations != null && !persistentManyToRelations.isEmpty()) {
				Set<TemplateRelationEntity> templateRelations = initStaticRelations(template, persistentManyToRelations);
				this.templateRelationRepository.save(templateRelations);
				template.setRelations(templateRelations);
			}
		}
		// 主模板的所有主从表关联
		if (persistentRelations != null && !persistentRelations.isEmpty()) {
			List<PersistentRelation> persistentOneToManyRelations = persistentRelations.stream()
					.filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToMany)
					.collect(Collectors.toList());
			if (persistentOneToManyRelations != null && !persistentOneToManyRelations.isEmpty()) {
				// Items are gathered in a HashSet, so their iteration order need not match the
				// order of the relations.
				Set<TemplateItemEntity> items = new HashSet<TemplateItemEntity>();
				for (PersistentRelation persistentOneToManyRelationItem : persistentOneToManyRelations) {
					// The relation's property class names the detail model; if it cannot be
					// resolved, the whole initialization fails and rolls back.
					String oneToManyPersistentClassName = persistentOneToManyRelationItem.getPropertyClass();
					PersistentClass oneToManyPersistentClass = this.kuiperStaticPersistentService
							.findByPersistentClass(oneToManyPersistentClassName);
					Validate.notNull(oneToManyPersistentClass, "在初始化主静态模型时发现NULL关联信息，请联系表单引擎开发团队!!");
					TemplateItemEntity currentTemplateItem = this.templateItemService.initStaticItems(template, null,
							persistentOneToManyRelationItem, oneToManyPersistentClass);
					items.add(currentTemplateItem);
				}
				template.setItemRelations(items);
			}
		}
		// 主模板的所有一对一关联
		if (persistentRelations != null && !persistentRelations.isEmpty()) {
			List<PersistentRelation> persistentOneToOneRelations = persistentRelations.stream()
					.filter(item -> item.getRelationType() == PersistentRelation.RelationType.OneToOne)
					.collect(Collectors.toList());
			if (persistentOneToOneRelations != null && !persistentOneToOneRelations.isEmpty()) {
				// As with items, each one-to-one relation needs a resolvable target class, and the
				// resulting groups go into an unordered HashSet.
				Set<TemplateGroupEntity> groups = new HashSet<TemplateGroupEntity>();
				for (PersistentRelation oneToOneRelationItem : persistentOneToOneRelations) {
					String oneToOnePersistentClassName = oneToOneRelationItem.getPropertyClass();
					PersistentClass oneToOnePersistentClass = this.kuiperStaticPersistentService
							.findByPersistentClass(oneToOnePersistentClassName);
					Validate.notNull(oneToOnePersistentClass, "在初始化主静态模型时发现NULL关联信息，请联系表单引擎开发团队!!");
					TemplateGroupEntity currentTemplateGroup = this.templateGroupService.initStaticGroups(template,
							oneToOneRelationItem, oneToOnePersistentClass);
					groups.add(currentTemplateGroup);
				}
				template.setGroupRelations(groups);
			}
		}

		// Visibilities are generated from the persistent class only on request;
		// upgradeStaticTemplate passes false and copies the old template's visibilities instead.
		if (initVisibilities) {
			Set<TemplateVisibilityEntity> templateVisibilities = this.templateVisibilityService
					.initStaticTemplateVisibilities(template.getId(), persistentClass);
			template.setVisibility(templateVisibilities);
		}
		return template;
	}

	/**
	 * Maps each persistent property to an unsaved TemplatePropertyEntity owned by the template
	 * itself, with group and item left null. An empty list yields an empty set.
	 */
	private Set<TemplatePropertyEntity> initStaticProperties(TemplateEntity template,
			List<PersistentProperty> persistentProperties) {
		Set<TemplatePropertyEntity> templateProperties = new LinkedHashSet<TemplatePropertyEntity>();
		for (PersistentProperty persistentProperty : persistentProperties) {
			TemplatePropertyEntity property = new TemplatePropertyEntity();
			property.setCanInsert(persistentProperty.getCanInsert());
			property.setCanUpdate(persistentProperty.getCanUpdate());
			property.setUnique(persistentProperty.getUnique());
			property.setIndex(persistentProperty.getIndex());
			property.setNullable(persistentProperty.getNullable());
			property.setPrimaryKey(persistentProperty.getPrimaryKey());
			property.setPropertyClassName(persistentProperty.getPropertyClass());

			// A null database name becomes "", which then passes the length check below; only a
			// value longer than 64 characters fails.
			String propertyDbName = persistentProperty.getPropertyDbName() == null ? ""
					: persistentProperty.getPropertyDbName();
			Validate.isTrue(propertyDbName != null && propertyDbName.length() <= 64,
					"在初始化时发现字段的数据库属性描述[%s]，长度超过了64个字符，请检查!!", propertyDbName);
			property.setPropertyDbName(propertyDbName);

			property.setPropertyDesc(persistentProperty.getPropertyDesc());

			String propertyName = persistentProperty.getPropertyName();
			// A blank name fails here too, with the same length message. A 64-character name
			// passes and a 65-character one throws.
			Validate.isTrue(!StringUtils.isBlank(propertyName) && propertyName.length() <= 64,
					"在初始化时发现字段[%s]的长度超过了64个字符，请检查!!", propertyName);
			property.setPropertyName(propertyName);
			// The default type is stored as its toString text, or "" when absent.
			property.setDefaultController(
					persistentProperty.getDefaultType() != null ? persistentProperty.getDefaultType().toString() : "");
			property.setDefaultKeys(persistentProperty.getDefaultKeys());
			property.setDefaultValues(persistentProperty.getDefaultValues());
			property.setMaxLen(persistentProperty.getMaxLen());

			property.setId(null);
			property.setCurrentTemplate(template);
			property.setCurrentGroup(null);
			property.setCurrentItem(null);
			templateProperties.add(property);
		}
		return templateProperties;
	}

	/**
	 * Maps each ManyToMany or ManyToOne relation to an unsaved TemplateRelationEntity on the main
	 * template. Unlike properties, no name lengths are checked here.
	 */
	private Set<TemplateRelationEntity> initStaticRelations(TemplateEntity template,
			List<PersistentRelation> persistentRelations) {
		Set<TemplateRelationEntity> templateRelations = new LinkedHashSet<TemplateRelationEntity>();
		for (PersistentRelation persistentRelationItem : persistentRelations) {
			TemplateRelationEntity relationModel = new TemplateRelationEntity();
			relationModel.setCanInsert(persistentRelationItem.getCanInsert());
			relationModel.setCanUpdate(persistentRelationItem.getCanUpdate());
			relationModel.setIndex(persistentRelationItem.getIndex());
			relationModel.setNullable(persistentRelationItem.getNullable());
			relationModel.setPropertyClassName(persistentRelationItem.getPropertyClass());
			relationModel.setPropertyDbName(
					persistentRelationItem.getPropertyDbName() == null ? "" : persistentRelationItem.getPropertyDbName());
			relationModel.setPropertyDesc(persistentRelationItem.getPropertyDesc());
			relationModel.setPropertyName(persistentRelationItem.getPropertyName());
			// The type is never null here, because the caller filtered on specific type values; it
			// is stored as its toString text.
			relationModel.setRelationType(persistentRelationItem.getRelationType().toString());
			relationModel.setId(null);
			// The target table name always starts empty for static relations.
			relationModel.setTargetTableName("");
			relationModel.setCurrentTemplate(template);
			relationModel.setCurrentGroup(null);
			relationModel.setCurrentItem(null);
			templateRelations.add(relationModel);
		}
		return templateRelations;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	@CacheEvict(cacheNames = "template", allEntries = true)
	public TemplateEntity upgradeStaticTemplate(String templateId, String newVersion, Principal principal) {
		// Creates version newVersion under the old template's code. Properties and relations are
		// rebuilt from the current persistent class, while layouts, events, visibilities and
		// maintainers are copied from templateId.
		Validate.notBlank(templateId, "升级时,原始指定的templateId必须传入");
		Validate.notBlank(newVersion, "升级时,新的版本信息必须传入");
		TemplateEntity currentTemplate = this.templateRepository.findOne(templateId);
		Validate.notNull(currentTemplate, "未找到指定的模板信息，请检查!!");
		Validate.isTrue(StringUtils.equals(currentTemplate.getType(), "static"),
				"该升级方法只适用于“静态表单模板”!!");
		TemplateEntity exsitTemplate = this.templateRepository.findByCodeAndCversion(currentTemplate.getCode(),
				newVersion);
		// Checking code plus newVersion up front gives a clearer message; initStaticTemplate
		// repeats the same check.
		Validate.isTrue(exsitTemplate == null, "指定的版本编号信息已经在指定的code[%s]中存在，请重新指定版本编号信息!!", currentTemplate.getCode());

		Validate.notNull(principal, "必须指定操作者信息!!");
		UserVo user = this.userService.findByAccount(principal.getName());
		Validate.notNull(user, "未找到任何创建者信息，请检查!!");

		String type = currentTemplate.getType();
		Validate.isTrue(StringUtils.equals(type, "static"), "目前本接口只支持基于静态模型的静态模板升级");
		String persistentClassName = currentTemplate.getPersistentClassName();
		Validate.notBlank(persistentClassName, "未发现指定的静态模型信息，请检查数据库数据!!");

		PersistentClass currentPersistentClass = this.kuiperStaticPersistentService
				.findByPersistentClass(persistentClassName);
		Validate.notNull(currentPersistentClass, "未发现指定的静态模型定义，请检查[%s]", persistentClassName);
		// id, default flag and creation details are filled in again by initStaticTemplate, so only
		// header fields are copied here.
		TemplateEntity newTemplate = new TemplateEntity();
		newTemplate.setCode(currentTemplate.getCode());
		newTemplate.setCreateTime(new Date());
		UserEntity creator = new UserEntity();
		creator.setId(user.getId());
		newTemplate.setCreator(creator);
		newTemplate.setCversion(newVersion);
		newTemplate.setDomain(currentTemplate.getDomain());
		newTemplate.setFormStyle(currentTemplate.getFormStyle());
		newTemplate.setName(currentTemplate.getName());
		newTemplate.setPersistentClassName(currentTemplate.getPersistentClassName());
		newTemplate.setPorjectName(currentTemplate.getPorjectName());
		newTemplate.setRepositoryEntity(currentTemplate.getRepositoryEntity());
		newTemplate.setTstatus(currentTemplate.getTstatus());
		newTemplate.setType(currentTemplate.getType());
		// Runs inside this method's transaction, so a failure in any later copy step also rolls
		// back the new template.
		newTemplate = this.initStaticTemplate(newTemplate, principal, false);
		String newTemplateId = newTemplate.getId();

		// Layout kinds 1, 2 and 3 are copied in turn into the normal, mobile and print layout
		// slots. A kind the old template lacks is simply skipped.
		try {// PC布局
			JSONObject templateLayout = this.templateLayoutService.findDetailsByTemplateId(templateId, 1);
			if (templateLayout != null) {
				TemplateLayoutEntity newLayout = this.templateLayoutService.save(newTemplateId, 1, templateLayout);
				newTemplate.setTemplateLayout(newLayout);
			}

			templateLayout = this.templateLayoutService.findDetailsByTemplateId(templateId, 2);
			if (templateLayout != null) {
				TemplateLayoutEntity newLayout = this.templateLayoutService.save(newTemplateId, 2, templateLayout);
				newTemplate.setMobileTemplateLayout(newLayout);
			}

			templateLayout = this.templateLayoutService.findDetailsByTemplateId(templateId, 3);
			if (templateLayout != null) {
				TemplateLayoutEntity newLayout = this.templateLayoutService.save(newTemplateId, 3, templateLayout);
				newTemplate.setPrintTemplateLayout(newLayout);
			}
		} catch (IOException e) {// 把IOException转换为非受检异常
			throw new IllegalArgumentException(e);
		}

		List<TemplateEventEntity> templateEvents = this.templateEventService.findByTemplateId(templateId);
		List<TemplateEventEntity> events;
		// upgrade always receives a non-null list copy, which is empty when the old template had
		// no events.
		if (CollectionUtils.isEmpty(templateEvents)) {
			events = new ArrayList<TemplateEventEntity>();
		} else {
			events = new ArrayList<TemplateEventEntity>(templateEvents);
		}
		Set<TemplateEventEntity> newTemplateEvents = this.templateEventService.upgrade(newTemplateId, events);
		newTemplate.setEvent(newTemplateEvents);

		Set<TemplateVisibilityEntity> templateVisibilities = this.templateVisibilityService
				.findDetailsByTemplateId(templateId);
		// Visibilities are copied only when the old template has some. Otherwise the new version
		// has none, since initialization skipped them.
		if (templateVisibilities != null && !templateVisibilities.isEmpty()) {
			Set<TemplateVisibilityEntity> newTemplateVisibilities = this.templateVisibilityService.upgrade(newTemplateId,
					templateVisibilities);
			newTemplate.setVisibility(newTemplateVisibilities);
		}
		// The new version becomes the default only after all its parts have been copied.
		this.templateService.updateDefaultVersion(newTemplateId);

		// 模板的维护权限
		Set<String> maintainers = templateMaintainerRepository.findByTemplateId(templateId);
		if (!CollectionUtils.isEmpty(maintainers)) {
			for (String maintainerId : maintainers) {
				// 添加该权限
				templateMaintainerRepository.binding(newTemplateId, maintainerId);
			}
		}

		return newTemplate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	@CacheEvict(cacheNames = "template", allEntries = true)
	public void deleteById(String templateId) {
		// Deletion is refused while any instance refers to the template, and a null count is
		// treated as zero.
		Validate.notBlank(templateId, "进行删除时，模板信息编号必须填入!!");
		Integer insCount = this.instanceRepository.countByTemplateId(templateId);
		Validate.isTrue(insCount == null || insCount == 0, "当前指定的模板信息已存在实例，不允许被删除!!");
		// Visibilities and events are removed before the template row, so the rows that point at
		// it go first.
		this.templateVisibilityService.deleteByTemplateId(templateId);
		this.templateEventService.deleteByTemplateId(templateId);
		this.templateRepository.deleteByTemplateId(templateId);
	}
}
