/*
 * Builds a new static form template by merging a reference template with a second template that
 * has the same code and persistent class but a different version, all in one transaction. merge
 * validates the request and caches both source templates and the persistent class on the
 * StaticTemplateMergeModel. It then saves an empty new template and walks properties, relations,
 * sub-tables and groups. For each of these it splits names into shared, reference-only and
 * merged-only sets, stores them on the model, and the field processors read them back from there.
 * Base fields and ext/extend fields follow different precedence rules, chosen by matchExt. Layout
 * JSON, events, the create visibility and maintainers are merged afterwards against the new
 * template's id, and any failed Validate check throws an unchecked exception that rolls the
 * transaction back.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.service.NebulaStaticPersistentService;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateEventEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplateLayoutEntity;
import com.torvevio.platform.kuiper.entity.TemplateMaintainerEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityAttributesEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityButtonsEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.common.enums.FormTemplateTypeEnum;
import com.torvevio.platform.kuiper.starter.common.enums.TemplateLayoutTypeEnum;
import com.torvevio.platform.kuiper.starter.model.StaticTemplateMergeModel;
import com.torvevio.platform.kuiper.starter.repository.TemplateGroupRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateItemRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplatePropertyRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateRelationRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateVisibilityAttributesRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateVisibilityButtonRepository;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;
import com.torvevio.platform.kuiper.starter.service.StaticTemplateMergeService;
import com.torvevio.platform.kuiper.starter.service.TemplateEventService;
import com.torvevio.platform.kuiper.starter.service.TemplateLayoutService;
import com.torvevio.platform.kuiper.starter.service.TemplateMaintainerService;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 静态模型对于表单模板的合并
 *
 */
@Service
public class StaticTemplateMergeServiceImpl implements StaticTemplateMergeService {

	/**
	 * Loads both source templates with their details and checks that the requested new version is
	 * not already taken for the shared code.
	 */
	@Autowired
	private TemplateService templateService;

	/**
	 * Used only to confirm that the operator account exists; the account string itself becomes the
	 * new template's creator.
	 */
	@Autowired
	private UserService userService;

	/**
	 * Resolves a static persistent class description by name; the field processors look it up
	 * again for the class they check, which for sub-tables and groups is their own property class.
	 */
	@Autowired
	private NebulaStaticPersistentService nebulaStaticPersistentService;

	@Autowired
	private TemplateRepository templateRepository;

	/**
	 * Produces every copied entity in the merge; callers clear the id of each copy so that saving
	 * inserts a new row instead of touching the source row.
	 */
	@Autowired
	@Qualifier("KuiperToolkitService")
	private KuiperToolkitService kuiperToolkitService;

	@Autowired
	private TemplatePropertyRepository templatePropertyRepository;

	@Autowired
	private TemplateRelationRepository templateRelationRepository;

	@Autowired
	private TemplateItemRepository templateItemRepository;

	@Autowired
	private TemplateGroupRepository templateGroupRepository;

	@Autowired
	private TemplateLayoutService templateLayoutService;

	@Autowired
	private TemplateEventService templateEventService;

	@Autowired
	private TemplateVisibilityService templateVisibilityService;

	@Autowired
	private TemplateVisibilityAttributesRepository templateVisibilityAttributesRepository;

	@Autowired
	private TemplateVisibilityButtonRepository templateVisibilityButtonRepository;

	@Autowired
	private TemplateMaintainerService templateMaintainerService;

	/**
	 * Its app name is written as the project name on the new template and on every copied
	 * property, relation, sub-table and group.
	 */
	@Autowired
	private PlatformContext platformContext;

	/**
	 * 扩展字段名的匹配表达式
	 */
	private static final String EXTEND_PATTERN = "extend\\d+";
	/**
	 * Both patterns are applied with Pattern.matches, so the whole name must match: ext3 and
	 * extend12 count as extension fields, while ext, extra or myext1 do not, because at least one
	 * trailing digit is required and nothing may precede the prefix.
	 */
	private static final String EXT_PATTERN = "ext\\d+";

	/**
	 * 内置事件
	 */
	private static final Set<String> INNER_EVENT_NAME = Sets.newHashSet("onLoad", "beforeSubmit", "afterSubmit");

	/**
	 * Steps run in a fixed order. validate fills the model's reference, merged and
	 * persistent-class fields that every later step reads. buildTemplateProperties must save the
	 * new template next, because layouts, events, visibilities and maintainers are all attached by
	 * its id. Properties are always processed, even when both sides are empty, while relations,
	 * sub-tables and groups are skipped only when both sides are empty. The returned template is
	 * the in-memory instance with all merged collections set on it.
	 */
	@Override
	@Transactional
	public TemplateEntity merge(StaticTemplateMergeModel model) {
		// 校验数据
		this.validate(model);

		// 构建新表单模板，复制计算合并的基础属性信息
		this.buildTemplateProperties(model);

		// 比对并保存合并后的属性信息
		Set<TemplatePropertyEntity> refProperties = model.getReferenceTemplate().getProperties();
		Set<TemplatePropertyEntity> mergedProperties = model.getMergedTemplate().getProperties();
		// The reference template's persistent class name is used for both sides; validate has
		// already required it to equal the merged template's.
		this.processProerties(model, refProperties, mergedProperties,
				model.getReferenceTemplate().getPersistentClassName(), model.getNewTemplate());

		// 比对并保存合并后的关联表单信息
		Set<TemplateRelationEntity> refRelations = model.getReferenceTemplate().getRelations();
		Set<TemplateRelationEntity> mergedRelations = model.getMergedTemplate().getRelations();
		// This block runs when at least one side has relations; CollectionUtils.isEmpty treats
		// null and empty alike.
		if (!CollectionUtils.isEmpty(refRelations) || !CollectionUtils.isEmpty(mergedRelations)) {
			this.processRelations(model, refRelations, mergedRelations,
					model.getReferenceTemplate().getPersistentClassName(), model.getNewTemplate());
		}

		// 比对并保存合并后的子表关联信息
		Set<TemplateItemEntity> refItems = model.getReferenceTemplate().getItemRelations();
		Set<TemplateItemEntity> mergedItems = model.getMergedTemplate().getItemRelations();
		if (!CollectionUtils.isEmpty(refItems) || !CollectionUtils.isEmpty(mergedItems)) {
			this.processItems(model, refItems, mergedItems, model.getReferenceTemplate().getPersistentClassName(),
					model.getNewTemplate());
		}

		// 比对并保存合并后的分组关联信息
		Set<TemplateGroupEntity> refGroups = model.getReferenceTemplate().getGroupRelations();
		Set<TemplateGroupEntity> mergedGroups = model.getMergedTemplate().getGroupRelations();
		// Groups come last among the structural parts because each group recursively merges its
		// own properties, relations and sub-tables, reusing and overwriting the same model state.
		if (!CollectionUtils.isEmpty(refGroups) || !CollectionUtils.isEmpty(mergedGroups)) {
			this.processGroup(model, refGroups, mergedGroups, model.getReferenceTemplate().getPersistentClassName(),
					model.getNewTemplate());
		}

		// 比对并保存合并后的布局文件信息
		this.processTemplateLayouts(model);

		// 处理事件
		this.processEvents(model);

		// 处理可见性
		this.processVisibilities(model);

		// 将待合并模板的维护人绑定到新模板
		Set<TemplateMaintainerEntity> maintainers = templateMaintainerService
				.findByTemplateId(model.getMergedTemplateId());
		// Only the merged template's maintainers are bound to the new template; the reference
		// template's maintainers are not copied.
		if (!CollectionUtils.isEmpty(maintainers)) {
			String[] accounts = maintainers.stream().map(TemplateMaintainerEntity::getUserAccount)
					.collect(Collectors.toList()).toArray(new String[maintainers.size()]);
			templateMaintainerService.binding(model.getNewTemplate().getId(), accounts);
		}

		return model.getNewTemplate();
	}

	/**
	 * 进行合并相关前置数据的校验
	 */
	private void validate(StaticTemplateMergeModel model) {
		// Validate.notBlank throws NullPointerException for a null value and
		// IllegalArgumentException for an empty or whitespace one; either way the merge stops
		// before anything is saved.
		Validate.notBlank(model.getReferenceTemplateId(), "基准表单模板id不能为空，请检查!!");
		Validate.notBlank(model.getMergedTemplateId(), "待合并表单模板id不能为空，请检查!!");
		Validate.notBlank(model.getNewTemplateName(), "新表单模板名称不能为空，请检查!!");
		Validate.notBlank(model.getNewTemplateVersion(), "新表单模板版本不能为空，请检查!!");
		// The two ids must differ by exact string comparison, so a template cannot be merged with
		// itself.
		Validate.isTrue(!StringUtils.equals(model.getReferenceTemplateId(), model.getMergedTemplateId()),
				"基准表单模板id和待合并表单模板id不能相同，请检查!!");
		TemplateEntity refTemplateEntity = templateService.findDetailsById(model.getReferenceTemplateId());
		Validate.notNull(refTemplateEntity, "根据基准表单模板id【%s】，未能获取到表单信息，请检查!!", model.getReferenceTemplateId());
		TemplateEntity templateEntity = templateService.findDetailsById(model.getMergedTemplateId());
		Validate.notNull(templateEntity, "根据待合并表单模板id【%s】，未能获取到表单信息，请检查!!", model.getMergedTemplateId());
		// Both templates must be of the static type; a dynamic template on either side is rejected
		// here.
		Validate.isTrue(StringUtils.equals(refTemplateEntity.getType(), FormTemplateTypeEnum.STATIC.getType())
						&& StringUtils.equals(templateEntity.getType(), FormTemplateTypeEnum.STATIC.getType()),
				"目前本接口只支持基于静态模型的静态模板合并");
		// The persistent class name and the code must both match while the versions must differ.
		// For example, code ORDER at versions 1.0 and 1.1 can be merged, but two templates of
		// version 1.0 cannot.
		Validate.isTrue(StringUtils.equals(refTemplateEntity.getPersistentClassName(), templateEntity.getPersistentClassName()),
				"合并表单模板的模型描述名称必须一致");
		Validate.isTrue(StringUtils.equals(refTemplateEntity.getCode(), templateEntity.getCode()),
				"合并表单模板的编码必须一致");
		Validate.isTrue(!StringUtils.equals(refTemplateEntity.getCversion(), templateEntity.getCversion()),
				"合并表单模板的版本不能相同");
		// Both source templates must have status 1, which the message treats as enabled; the new
		// template later copies the reference template's status.
		Validate.isTrue(refTemplateEntity.getTstatus() == 1 && templateEntity.getTstatus() == 1,
				"基准表单模板 或 待合并模板的状态不是启用状态，请检查!!");
		// The requested version must be free for this code, so repeating a merge into the same
		// version fails here instead of creating a second code and version pair.
		TemplateEntity entity = templateService.findByCodeAndCversion(refTemplateEntity.getCode(),
				model.getNewTemplateVersion());
		Validate.isTrue(entity == null, "设定的合并表单模板版本编号【%s】重复，请检查!!", model.getNewTemplateVersion());
		Validate.notBlank(model.getAccount(), "必须指定操作者信息!!");
		// The lookup only proves the account exists; the creator stored later is the account
		// string from the model, not a field of this user.
		UserVo user = userService.findByAccount(model.getAccount());
		Validate.notNull(user, "未找到任何创建者信息，请检查!!");
		// The class resolved here is the top-level one; field processing resolves classes again
		// for each owner it handles.
		PersistentClass currentPersistentClass = nebulaStaticPersistentService
				.findByPersistentClass(refTemplateEntity.getPersistentClassName());
		Validate.notNull(currentPersistentClass, "没有找到当前静态模型描述，请检查!!");
		// 后续的方法将使用到这里记录的数据
		model.setReferenceTemplate(refTemplateEntity);
		model.setMergedTemplate(templateEntity);
		model.setCurrentPersistentClass(currentPersistentClass);
	}

	/**
	 * 创建新的表单模板，并复制计算合并的基础属性信息
	 */
	private void buildTemplateProperties(StaticTemplateMergeModel model) {
		// The new entity is placed on the model before it is saved, so every later step attaches
		// children to this same instance.
		TemplateEntity newTemplate = new TemplateEntity();
		model.setNewTemplate(newTemplate);
		TemplateEntity refTemplateEntity = model.getReferenceTemplate();
		// Code, domain, form style, persistent class, repository entity, status and type come from
		// the reference template, while name, version and creator come from the request; none of
		// the merged template's own metadata reaches the new template.
		newTemplate.setCode(refTemplateEntity.getCode());
		newTemplate.setCreateTime(new Date());
		newTemplate.setCreator(model.getAccount());
		newTemplate.setCversion(model.getNewTemplateVersion());
		newTemplate.setDomain(refTemplateEntity.getDomain());
		newTemplate.setFormStyle(refTemplateEntity.getFormStyle());
		newTemplate.setName(model.getNewTemplateName());
		newTemplate.setPersistentClassName(refTemplateEntity.getPersistentClassName());
		newTemplate.setProjectName(platformContext.getAppName());
		newTemplate.setRepositoryEntity(refTemplateEntity.getRepositoryEntity());
		newTemplate.setTstatus(refTemplateEntity.getTstatus());
		newTemplate.setType(refTemplateEntity.getType());
		newTemplate.setModifyTime(new Date());
		newTemplate.setProjectName(platformContext.getAppName());

		// saveAndFlush assigns the id now, because the properties saved next point back to this
		// template and the layout, event and visibility services take the id as an argument.
		this.templateRepository.saveAndFlush(newTemplate);
	}

	/**
	 * 计算两个Collection的交集
	 * 
	 * @param refCollections    基准模板集合
	 * @param mergedCollections 待合并模板集合
	 * @param uniqueKeyFunc     区分唯一键的函数
	 * @param                   <E> 泛型，基准模板集合中的元素
	 * @param                   <R> 泛型，比较对象，使用唯一key值
	 * @return 返回交集值
	 */
	private <E, R> Set<R> intersections(Collection<E> refCollections, Collection<E> mergedCollections,
			Function<E, R> uniqueKeyFunc) {
		// Each side is first reduced to its key set, so duplicate keys within one side collapse to
		// one. Guava's Sets.intersection then returns an unmodifiable view over the two local
		// sets. Example: keys {a,b,c} and {b,c,d} give {b,c}.
		Set<R> refInfos = refCollections.stream().map(uniqueKeyFunc).collect(Collectors.toSet());
		Set<R> infos = mergedCollections.stream().map(uniqueKeyFunc).collect(Collectors.toSet());
		return Sets.intersection(refInfos, infos);
	}

	/**
	 * 计算两个Collection的差集（refMerged参数如果为true，表示基准-待合并；反之是待合并减基准）
	 * 
	 * @param refCollections    基准模板集合
	 * @param mergedCollections 待合并模板集合
	 * @param uniqueKeyFunc     区分唯一键的函数
	 * @param refMerged         基准-待合并？
	 * @param                   <E> 泛型，基准模板集合中的元素
	 * @param                   <R> 泛型，比较对象，使用唯一key值
	 * @return 返回差集值
	 */
	private <E, R> Set<R> differences(Collection<E> refCollections, Collection<E> mergedCollections,
			Function<E, R> uniqueKeyFunc, boolean refMerged) {
		Set<R> refInfos = refCollections.stream().map(uniqueKeyFunc).collect(Collectors.toSet());
		Set<R> infos = mergedCollections.stream().map(uniqueKeyFunc).collect(Collectors.toSet());
		// With refMerged true the result is reference minus merged, otherwise merged minus
		// reference. For {a,b,c} and {b,c,d} that is {a} or {d}. The result is an unmodifiable
		// Guava view, so callers must not add to it.
		return refMerged ? Sets.difference(refInfos, infos) : Sets.difference(infos, refInfos);
	}

	/**
	 * --基础字段属性的结构扫描合并
	 * <p>
	 * <b>不包含</b>ext和extend附加字段
	 *
	 * @param refObject 字段所属的新对象（表单模板、分组或子表）
	 */
	private Set<TemplatePropertyEntity> processBaseFields(StaticTemplateMergeModel model,
			Set<TemplatePropertyEntity> refProperties, Set<TemplatePropertyEntity> mergedProperties,
			String persistentClassName, Object refObject) {
		// The maps built here replace whatever the previous owner left on the model, so the
		// model's name sets must already hold this owner's base-field names when this method
		// starts.
		this.buildPropertiesMap(model, refProperties, mergedProperties, persistentClassName);
		Set<TemplatePropertyEntity> sets = Sets.newHashSet();

		// 匹配交集和合并模板独有字段
		Set<String> collections = Sets.union(model.getIntersections(), model.getMergedRefDiff());
		for (String key : collections) {
			TemplatePropertyEntity mergedProerty = model.getMergedMap().get(key);
			// A name that the persistent class does not declare, or one whose class or column
			// differs, throws and rolls back the whole merge.
			this.validateField(key, model.getPersistentPropertyMap().get(key), mergedProerty);
			// The copy is made from the merged template's entity; clearing the id and setting the
			// new owner below turn it into a fresh row for the new template.
			TemplatePropertyEntity newTemplatePropertyEntity = kuiperToolkitService.copyObjectByWhiteList(mergedProerty,
					TemplatePropertyEntity.class, HashSet.class, ArrayList.class,
					"currentTemplate", "currentGroup", "currentItem");
			newTemplatePropertyEntity.setId(null);
			this.setTemplatePropertesRefObject(refObject, newTemplatePropertyEntity);
			sets.add(newTemplatePropertyEntity);
			// 记录合并记录，是基于哪个表单模板的哪个字段的
			this.mergeRecord(model, refObject, key, model.getMergedRefDiff().contains(key));
		}
		// 匹配基准模板独有字段
		for (String key : model.getRefMergedDiff()) {
			// Reference-only base fields are kept as well, so no base field from either side is
			// dropped; unlike the loop above, these are not written to the merge info.
			TemplatePropertyEntity refProerty = model.getRefMap().get(key);
			this.validateField(key, model.getPersistentPropertyMap().get(key), refProerty);
			TemplatePropertyEntity newTemplatePropertyEntity = kuiperToolkitService.copyObjectByWhiteList(refProerty,
					TemplatePropertyEntity.class, HashSet.class, ArrayList.class,
					"currentTemplate", "currentGroup", "currentItem");
			newTemplatePropertyEntity.setId(null);
			this.setTemplatePropertesRefObject(refObject, newTemplatePropertyEntity);
			sets.add(newTemplatePropertyEntity);
		}

		// The returned copies are not yet saved; processProerties saves them together with the
		// extension fields.
		return sets;
	}

	/**
	 * --自由字段属性的扫描合并
	 * <p>
	 * <b>只能</b>处理ext和extend附加字段
	 */
	private Set<TemplatePropertyEntity> processExtFields(StaticTemplateMergeModel model,
			Set<TemplatePropertyEntity> refProperties, Set<TemplatePropertyEntity> mergedProperties,
			String persistentClassName, Object refObject) {
		// The maps are rebuilt for the same two property sets because the model's name sets now
		// hold only extension names.
		this.buildPropertiesMap(model, refProperties, mergedProperties, persistentClassName);
		Set<TemplatePropertyEntity> sets = Sets.newHashSet();

		// 匹配交集和基准独有字段（基准优先）
		Set<String> collections = model.getIntersections();
		// addAll grows the model's own intersection set in place. This works because
		// proertiesFields stored a freshly collected HashSet when it was given a filter. After
		// this line the model's intersections also contain the reference-only extension names.
		collections.addAll(model.getRefMergedDiff());
		for (String key : collections) {
			// For extension fields the precedence is reversed compared with base fields: both
			// shared and reference-only names are read from refMap, so a shared ext name keeps the
			// reference template's definition.
			TemplatePropertyEntity refProerty = model.getRefMap().get(key);
			this.validateField(key, model.getPersistentPropertyMap().get(key), refProerty);
			TemplatePropertyEntity newTemplatePropertyEntity = kuiperToolkitService.copyObjectByWhiteList(refProerty,
					TemplatePropertyEntity.class, HashSet.class, ArrayList.class,
					"currentTemplate", "currentGroup", "currentItem");
			newTemplatePropertyEntity.setId(null);
			this.setTemplatePropertesRefObject(refObject, newTemplatePropertyEntity);
			sets.add(newTemplatePropertyEntity);
		}
		// 匹配待合并模板独有字段
		for (String key : model.getMergedRefDiff()) {
			// Every merged-only extension field is recorded in the merge info with isAdd true;
			// shared extension fields are not recorded in this method.
			TemplatePropertyEntity mergedProerty = model.getMergedMap().get(key);
			this.validateField(key, model.getPersistentPropertyMap().get(key), mergedProerty);
			TemplatePropertyEntity newTemplatePropertyEntity = kuiperToolkitService.copyObjectByWhiteList(mergedProerty,
					TemplatePropertyEntity.class, HashSet.class, ArrayList.class,
					"currentTemplate", "currentGroup", "currentItem");
			newTemplatePropertyEntity.setId(null);
			this.setTemplatePropertesRefObject(refObject, newTemplatePropertyEntity);
			sets.add(newTemplatePropertyEntity);
			// 记录合并记录，是基于哪个表单模板的哪个字段的
			this.mergeRecord(model, refObject, key, true);
		}

		return sets;
	}

	/**
	 * -- 将TemplatePropertyEntity转成Map形式，为了更编程更方便控制
	 *
	 * @param model               Model
	 * @param refProperties       基准模板字段集合
	 * @param mergedProperties    待合并模板字段集合
	 * @param persistentClassName 当前实体类名称
	 */
	private void buildPropertiesMap(StaticTemplateMergeModel model, Set<TemplatePropertyEntity> refProperties,
			Set<TemplatePropertyEntity> mergedProperties, String persistentClassName) {
		// Collectors.toMap throws IllegalStateException if one side has two properties with the
		// same name, so property names must be unique within each owner.
		Map<String, TemplatePropertyEntity> refMap = refProperties.stream()
				.collect(Collectors.toMap(TemplatePropertyEntity::getPropertyName, e -> e));
		Map<String, TemplatePropertyEntity> mergedMap = mergedProperties.stream()
				.collect(Collectors.toMap(TemplatePropertyEntity::getPropertyName, e -> e));
		// The class is looked up by the name passed in, which for a sub-table or group is its own
		// property class rather than the template's class.
		PersistentClass currentPersistentClass = nebulaStaticPersistentService
				.findByPersistentClass(persistentClassName);
		Validate.notNull(currentPersistentClass, "没有找到当前静态模型描述，请检查!!");
		Map<String, PersistentProperty> persistentClassMap = currentPersistentClass.getProperties().stream()
				.collect(Collectors.toMap(PersistentProperty::getPropertyName, e -> e));
		// All three maps are stored on the model and read by processBaseFields and
		// processExtFields; each call replaces the previous owner's maps.
		model.setMaps(refMap, mergedMap, persistentClassMap);
	}

	/**
	 * -- 统一给property设置CurrentRef对象
	 *
	 * @param refObject        引用模型，按其类型设置不同的所属属性
	 * @param propertyEntity   表单字段属性
	 */
	private void setTemplatePropertesRefObject(Object refObject, TemplatePropertyEntity propertyEntity) {
		// Exactly one owner link is set on the copy, chosen by the runtime type of refObject; any
		// other type throws IllegalArgumentException. Properties can belong to the template, a
		// group or a sub-table.
		if (refObject instanceof TemplateEntity) {
			propertyEntity.setCurrentTemplate((TemplateEntity) refObject);
		} else if (refObject instanceof TemplateGroupEntity) {
			propertyEntity.setCurrentGroup((TemplateGroupEntity) refObject);
		} else if (refObject instanceof TemplateItemEntity) {
			propertyEntity.setCurrentItem((TemplateItemEntity) refObject);
		} else {
			throw new IllegalArgumentException("未知的模型数据，类型不匹配，请检查!!");
		}
	}

	/**
	 * -- 统一给relation设置CurrentRef对象
	 * 
	 * @param refObject      引用模型，按其类型设置不同的所属属性
	 * @param relationEntity 表单关联表单
	 */
	private void setTemplateRelationRefObject(Object refObject, TemplateRelationEntity relationEntity) {
		// Relations accept the same three owner kinds as properties, with the same exception for
		// any other type.
		if (refObject instanceof TemplateEntity) {
			relationEntity.setCurrentTemplate((TemplateEntity) refObject);
		} else if (refObject instanceof TemplateGroupEntity) {
			relationEntity.setCurrentGroup((TemplateGroupEntity) refObject);
		} else if (refObject instanceof TemplateItemEntity) {
			relationEntity.setCurrentItem((TemplateItemEntity) refObject);
		} else {
			throw new IllegalArgumentException("未知的模型数据，类型不匹配，请检查!!");
		}
	}

	/**
	 * -- 统一给Item设置CurrentRef对象
	 *
	 * @param refObject  引用模型，按其类型设置不同的所属属性
	 * @param itemEntity 子表
	 */
	private void setTemplateItemRefObject(Object refObject, TemplateItemEntity itemEntity) {
		// A sub-table can hang only under the template or a group; a sub-table as owner throws, so
		// sub-tables do not nest.
		if (refObject instanceof TemplateEntity) {
			itemEntity.setParentTemplate((TemplateEntity) refObject);
		} else if (refObject instanceof TemplateGroupEntity) {
			itemEntity.setParentGroup((TemplateGroupEntity) refObject);
		} else {
			throw new IllegalArgumentException("未知的模型数据，类型不匹配，请检查!!");
		}
	}

	/**
	 * -- 统一给Group设置CurrentRef对象
	 *
	 * @param refObject   引用模型，只能是表单模板
	 * @param groupEntity 分组
	 */
	private void setTemplateGroupRefObject(Object refObject, TemplateGroupEntity groupEntity) {
		// A group can belong only to the template itself, so groups do not nest.
		if (refObject instanceof TemplateEntity) {
			groupEntity.setParentTemplate((TemplateEntity) refObject);
		} else {
			throw new IllegalArgumentException("未知的模型数据，类型不匹配，请检查!!");
		}
	}

	/**
	 * --对于属性的基本切分操作
	 * <p>
	 * 切分为<b>交集，基准独有和待合并独有</b>
	 */
	private void proertiesFields(StaticTemplateMergeModel model, Set<String> intersections, Set<String> refMergedDiff,
			Set<String> mergedRefDiff, Predicate<String> fieldFunc) {
		// 不存在过滤条件，直接将值赋予Model即可
		if (fieldFunc == null) {
			// Without a filter the three sets are stored as given; for relations, sub-tables and
			// groups these are the unmodifiable Guava views returned by intersections and
			// differences.
			model.setSets(intersections, refMergedDiff, mergedRefDiff);
		} else {
			// With a filter each set is rebuilt as a new HashSet holding only the matching names.
			// Example: shared names {name, ext1, extend2} give {name} under the base filter and
			// {ext1, extend2} under the extension filter.
			Set<String> intersectionFields = intersections.stream().filter(fieldFunc).collect(Collectors.toSet());
			Set<String> refMergedDiffFields = refMergedDiff.stream().filter(fieldFunc).collect(Collectors.toSet());
			Set<String> mergedRefDiffFields = mergedRefDiff.stream().filter(fieldFunc).collect(Collectors.toSet());
			model.setSets(intersectionFields, refMergedDiffFields, mergedRefDiffFields);
		}
	}

	/**
	 * --属性模型的验证
	 *
	 * @param key                  key
	 * @param persistentProperty   当前模型字段
	 * @param templatePropertyEntity 表单模型字段
	 */
	private void validateField(String key, PersistentProperty persistentProperty,
			TemplatePropertyEntity templatePropertyEntity) {
		// A template field must exist in the persistent class with the same Java class and column
		// name (a missing column name counts as "", as the template init stores it), otherwise the merge fails.
		Validate.notNull(persistentProperty, "字段【%s】未能在当前模型描述中找到，请检查!!", key);
		Validate.isTrue(StringUtils.equals(templatePropertyEntity.getPropertyClassName(),
				persistentProperty.getPropertyClass()), "表单模型【%s】字段类型与当前模型描述类信息不匹配", key);
		Validate.isTrue(StringUtils.equals(templatePropertyEntity.getPropertyDbName(),
				StringUtils.defaultString(persistentProperty.getPropertyDbName())), "表单模型【%s】字段类型与当前模型描述数据库字段信息不匹配", key);
	}

	/**
	 * --属性模型的验证
	 *
	 * @param key                  key
	 * @param persistentRelation   当前模型字段
	 * @param templateRelationEntity 表单模型字段
	 */
	private void validateField(String key, PersistentRelation persistentRelation,
			TemplateRelationEntity templateRelationEntity) {
		// Relations, sub-tables and groups are checked against the persistent class's relations
		// rather than its properties, and only by Java class; no column name is compared.
		Validate.notNull(persistentRelation, "字段【%s】未能在当前模型描述中找到，请检查!!", key);
		Validate.isTrue(StringUtils.equals(templateRelationEntity.getPropertyClassName(),
				persistentRelation.getPropertyClass()), "表单模型【%s】字段类型与当前模型描述类信息不匹配", key);
	}

	/**
	 * --属性模型的验证
	 *
	 * @param key               key
	 * @param persistentRelation 当前模型字段
	 * @param templateItemEntity 表单模型字段
	 */
	private void validateField(String key, PersistentRelation persistentRelation,
			TemplateItemEntity templateItemEntity) {
		// A sub-table must match the relation of the same name in its owner's persistent class by
		// Java class.
		Validate.notNull(persistentRelation, "字段【%s】未能在当前模型描述中找到，请检查!!", key);
		Validate.isTrue(StringUtils.equals(templateItemEntity.getPropertyClassName(),
				persistentRelation.getPropertyClass()), "表单模型【%s】字段类型与当前模型描述类信息不匹配", key);
	}

	/**
	 * --属性模型的验证
	 *
	 * @param key               key
	 * @param persistentRelation 当前模型字段
	 * @param templateGroupEntity 表单模型字段
	 */
	private void validateField(String key, PersistentRelation persistentRelation,
			TemplateGroupEntity templateGroupEntity) {
		// A group must match the relation of the same name in the template's persistent class by
		// Java class.
		Validate.notNull(persistentRelation, "字段【%s】未能在当前模型描述中找到，请检查!!", key);
		Validate.isTrue(StringUtils.equals(templateGroupEntity.getPropertyClassName(),
				persistentRelation.getPropertyClass()), "表单模型【%s】字段类型与当前模型描述类信息不匹配", key);
	}

	/**
	 * --处理关联表单字段
	 *
	 * @param refObject 关联表单所属的新对象（表单模板、分组或子表）
	 * @return 返回处理后的结果
	 */
	private Set<TemplateRelationEntity> processRelationsFields(
			StaticTemplateMergeModel model, Set<TemplateRelationEntity> refRelations,
			Set<TemplateRelationEntity> mergedRelations, String persistentClassName, Object refObject) {
		// Unlike properties, the relation maps stay local and are not stored on the model; only
		// the three name sets come from the model, which processRelations set just before this
		// call.
		Map<String, TemplateRelationEntity> refMap = refRelations.stream()
				.collect(Collectors.toMap(TemplateRelationEntity::getPropertyName, e -> e));
		Map<String, TemplateRelationEntity> mergedMap = mergedRelations.stream()
				.collect(Collectors.toMap(TemplateRelationEntity::getPropertyName, e -> e));
		PersistentClass currentPersistentClass = nebulaStaticPersistentService
				.findByPersistentClass(persistentClassName);
		Validate.notNull(currentPersistentClass, "没有找到当前静态模型描述，请检查!!");
		// Relations are validated against getRelations of the owner's persistent class, the same
		// source used for sub-tables and groups.
		Map<String, PersistentRelation> persistentClassMap = currentPersistentClass.getRelations().stream()
				.collect(Collectors.toMap(PersistentRelation::getPropertyName, e -> e));
		Set<TemplateRelationEntity> sets = Sets.newHashSet();

		// 匹配交集和待合并独有字段
		Set<String> collections = Sets.union(model.getIntersections(), model.getMergedRefDiff());
		for (String key : collections) {
			TemplateRelationEntity mergedRelation = mergedMap.get(key);
			this.validateField(key, persistentClassMap.get(key), mergedRelation);
			TemplateRelationEntity newTemplateRelationEntity = kuiperToolkitService.copyObjectByWhiteList(mergedRelation,
					TemplateRelationEntity.class, HashSet.class, ArrayList.class,
					"currentTemplate", "currentGroup", "currentItem","currentView");
			newTemplateRelationEntity.setId(null);
			this.setTemplateRelationRefObject(refObject, newTemplateRelationEntity);
			sets.add(newTemplateRelationEntity);
			// 记录合并记录，是基于哪个表单模板的哪个字段的
			this.mergeRecord(model, refObject, key, model.getMergedRefDiff().contains(key));
		}
		// 匹配基准独有字段
		for (String key : model.getRefMergedDiff()) {
			// Reference-only relations are copied too but, as with properties, are not written to
			// the merge info.
			TemplateRelationEntity refRelation = refMap.get(key);
			this.validateField(key, persistentClassMap.get(key), refRelation);
			TemplateRelationEntity newTemplateRelationEntity = kuiperToolkitService.copyObjectByWhiteList(refRelation,
					TemplateRelationEntity.class, HashSet.class, ArrayList.class,
					"currentTemplate", "currentGroup", "currentItem","currentView");
			newTemplateRelationEntity.setId(null);
			this.setTemplateRelationRefObject(refObject, newTemplateRelationEntity);
			sets.add(newTemplateRelationEntity);
		}

		return sets;
	}

	/**
	 * --处理子表关联
	 *
	 * @param refObject 子表所属的新对象（表单模板或分组）
	 * @return 返回处理后的结果
	 */
	private Set<TemplateItemEntity> processItemFields(
			StaticTemplateMergeModel model, Set<TemplateItemEntity> refItems,
			Set<TemplateItemEntity> mergedItems, String persistentClassName, Object refObject) {
		// Only the sub-table entities are copied here; processItems merges each sub-table's own
		// properties and relations after the copy is saved.
		Map<String, TemplateItemEntity> refMap = refItems.stream()
				.collect(Collectors.toMap(TemplateItemEntity::getPropertyName, e -> e));
		Map<String, TemplateItemEntity> mergedMap = mergedItems.stream()
				.collect(Collectors.toMap(TemplateItemEntity::getPropertyName, e -> e));
		PersistentClass currentPersistentClass = nebulaStaticPersistentService
				.findByPersistentClass(persistentClassName);
		Validate.notNull(currentPersistentClass, "没有找到当前静态模型描述，请检查!!");
		Map<String, PersistentRelation> persistentClassMap = currentPersistentClass.getRelations().stream()
				.collect(Collectors.toMap(PersistentRelation::getPropertyName, e -> e));
		Set<TemplateItemEntity> sets = Sets.newHashSet();

		// 匹配交集和待合并独有字段
		Set<String> collections = Sets.union(model.getIntersections(), model.getMergedRefDiff());
		// Shared and merged-only sub-tables take the merged template's definition, and
		// reference-only ones the reference definition.
		for (String key : collections) {
			TemplateItemEntity mergedItem = mergedMap.get(key);
			this.validateField(key, persistentClassMap.get(key), mergedItem);
			TemplateItemEntity newTemplateItemEntity = kuiperToolkitService.copyObjectByWhiteList(mergedItem,
					TemplateItemEntity.class, HashSet.class, ArrayList.class,
					"parentTemplate", "parentGroup", "properties", "relations");
			newTemplateItemEntity.setId(null);
			this.setTemplateItemRefObject(refObject, newTemplateItemEntity);
			sets.add(newTemplateItemEntity);
			// 记录合并记录，是基于哪个表单模板的哪个字段的
			this.mergeRecord(model, refObject, key, model.getMergedRefDiff().contains(key));
		}
		// 匹配基准独有字段
		for (String key : model.getRefMergedDiff()) {
			TemplateItemEntity refItem = refMap.get(key);
			this.validateField(key, persistentClassMap.get(key), refItem);
			TemplateItemEntity newTemplateItemEntity = kuiperToolkitService.copyObjectByWhiteList(refItem,
					TemplateItemEntity.class, HashSet.class, ArrayList.class,
					"parentTemplate", "parentGroup", "properties", "relations");
			newTemplateItemEntity.setId(null);
			this.setTemplateItemRefObject(refObject, newTemplateItemEntity);
			sets.add(newTemplateItemEntity);
		}

		return sets;
	}

	/**
	 * --处理分组关联
	 *
	 * @param refObject 分组所属的新表单模板
	 * @return 返回处理后的结果
	 */
	private Set<TemplateGroupEntity> processGroupFields(
			StaticTemplateMergeModel model, Set<TemplateGroupEntity> refGroups,
			Set<TemplateGroupEntity> mergedGroups, String persistentClassName, Object refObject) {
		// Group maps are keyed by property name the same way; a duplicate name on one side throws
		// IllegalStateException from toMap.
		Map<String, TemplateGroupEntity> refMap = refGroups.stream()
				.collect(Collectors.toMap(TemplateGroupEntity::getPropertyName, e -> e));
		Map<String, TemplateGroupEntity> mergedMap = mergedGroups.stream()
				.collect(Collectors.toMap(TemplateGroupEntity::getPropertyName, e -> e));
		PersistentClass currentPersistentClass = nebulaStaticPersistentService
				.findByPersistentClass(persistentClassName);
		Validate.notNull(currentPersistentClass, "没有找到当前静态模型描述，请检查!!");
		Map<String, PersistentRelation> persistentClassMap = currentPersistentClass.getRelations().stream()
				.collect(Collectors.toMap(PersistentRelation::getPropertyName, e -> e));
		Set<TemplateGroupEntity> sets = Sets.newHashSet();

		// 匹配交集和待合并独有字段
		Set<String> collections = Sets.union(model.getIntersections(), model.getMergedRefDiff());
		// Shared and merged-only groups are copied from the merged template; processGroup fills
		// each copy's properties, relations and sub-tables once the group has been saved and has
		// an id.
		for (String key : collections) {
			TemplateGroupEntity mergedGroup = mergedMap.get(key);
			this.validateField(key, persistentClassMap.get(key), mergedGroup);
			TemplateGroupEntity newTemplateGroupEntity = kuiperToolkitService.copyObjectByWhiteList(mergedGroup,
					TemplateGroupEntity.class, HashSet.class, ArrayList.class,
					"parentTemplate", "properties", "relations", "itemRelations");
			newTemplateGroupEntity.setId(null);
			this.setTemplateGroupRefObject(refObject, newTemplateGroupEntity);
			sets.add(newTemplateGroupEntity);
			// 记录合并记录，是基于哪个表单模板的哪个字段的
			this.mergeRecord(model, refObject, key, model.getMergedRefDiff().contains(key));
		}
		// 匹配基准独有字段
		for (String key : model.getRefMergedDiff()) {
			TemplateGroupEntity refGroup = refMap.get(key);
			this.validateField(key, persistentClassMap.get(key), refGroup);
			TemplateGroupEntity newTemplateGroupEntity = kuiperToolkitService.copyObjectByWhiteList(refGroup,
					TemplateGroupEntity.class, HashSet.class, ArrayList.class,
					"parentTemplate", "properties", "relations", "itemRelations");
			newTemplateGroupEntity.setId(null);
			this.setTemplateGroupRefObject(refObject, newTemplateGroupEntity);
			sets.add(newTemplateGroupEntity);
		}

		return sets;
	}

	/**
	 * --对于属性的处理逻辑集合
	 *
	 * @param refObject 属性所属的新对象（表单模板、分组或子表）
	 */
	private void processProerties(StaticTemplateMergeModel model, Set<TemplatePropertyEntity> refProperties,
			Set<TemplatePropertyEntity> mergedProperties, String persistentClassName, Object refObject) {
		// The three name sets are computed once over all properties and then filtered twice, first
		// for base names and then for extension names. Because the two filters are exact
		// complements, every name lands in exactly one pass.
		Set<String> intersections = this.intersections(refProperties, mergedProperties,
				TemplatePropertyEntity::getPropertyName);
		Set<String> refMergedDiff = this.differences(refProperties, mergedProperties,
				TemplatePropertyEntity::getPropertyName, true);
		Set<String> mergedRefDiff = this.differences(refProperties, mergedProperties,
				TemplatePropertyEntity::getPropertyName, false);

		// 先设置基础字段的三个集合
		this.proertiesFields(model, intersections, refMergedDiff, mergedRefDiff, e -> this.matchExt(false, e));
		// processBaseFields must run before the second proertiesFields call, because that call
		// replaces the model's name sets with the extension subsets.
		Set<TemplatePropertyEntity> properties = this.processBaseFields(model, refProperties, mergedProperties,
				persistentClassName, refObject);

		// 再设置拓展字段的三个集合
		this.proertiesFields(model, intersections, refMergedDiff, mergedRefDiff, e -> this.matchExt(true, e));
		Set<TemplatePropertyEntity> extProperties = this.processExtFields(model, refProperties, mergedProperties,
				persistentClassName, refObject);
		// Base and extension copies come from disjoint name groups and are combined into a single
		// set for saving.
		properties.addAll(extProperties);

		if (!CollectionUtils.isEmpty(properties)) {
			// Every copy gets the current app name as its project name before it is saved.
			properties.forEach(p -> p.setProjectName(platformContext.getAppName()));
		}

		// saveAll followed by flush writes the rows immediately, so later queries in the same
		// transaction see them.
		templatePropertyRepository.saveAll(properties);
		templatePropertyRepository.flush();
		// The saved set replaces the owner's property collection in memory; an owner of any other
		// type throws, and the rows saved above are undone by the rollback.
		if (refObject instanceof TemplateEntity) {
			((TemplateEntity) refObject).setProperties(properties);
		} else if (refObject instanceof TemplateGroupEntity) {
			((TemplateGroupEntity) refObject).setProperties(properties);
		} else if (refObject instanceof TemplateItemEntity) {
			((TemplateItemEntity) refObject).setProperties(properties);
		} else {
			throw new IllegalArgumentException("未知的模型数据，类型不匹配，请检查!!");
		}
	}

	/**
	 * --对于关联表单的处理逻辑集合
	 *
	 * @param refObject 关联表单所属的新对象（表单模板、分组或子表）
	 */
	private void processRelations(StaticTemplateMergeModel model, Set<TemplateRelationEntity> refRelations,
			Set<TemplateRelationEntity> mergedRelations, String persistentClassName, Object refObject) {
		// Relations are split by property name without a base/extension filter, so proertiesFields
		// receives a null predicate.
		Set<String> intersectionRelations = this.intersections(refRelations, mergedRelations,
				TemplateRelationEntity::getPropertyName);
		Set<String> refMergedDiffRelations = this.differences(refRelations, mergedRelations,
				TemplateRelationEntity::getPropertyName, true);
		Set<String> mergedRefDiffRelations = this.differences(refRelations, mergedRelations,
				TemplateRelationEntity::getPropertyName, false);
		this.proertiesFields(model, intersectionRelations, refMergedDiffRelations, mergedRefDiffRelations, null);
		// processRelationsFields reads the name sets just stored on the model, so nothing that
		// overwrites them may run between these two calls.
		Set<TemplateRelationEntity> relations = this.processRelationsFields(model, refRelations, mergedRelations,
				persistentClassName, refObject);
		if (!CollectionUtils.isEmpty(relations)) {
			relations.forEach(r -> r.setProjectName(platformContext.getAppName()));
		}

		templateRelationRepository.saveAll(relations);
		templateRelationRepository.flush();
		if (refObject instanceof TemplateEntity) {
			((TemplateEntity) refObject).setRelations(relations);
		} else if (refObject instanceof TemplateGroupEntity) {
			((TemplateGroupEntity) refObject).setRelations(relations);
		} else if (refObject instanceof TemplateItemEntity) {
			((TemplateItemEntity) refObject).setRelations(relations);
		} else {
			throw new IllegalArgumentException("未知的模型数据，类型不匹配，请检查!!");
		}
	}

	/**
	 * --对于子表的处理逻辑集合
	 *
	 * @param refObject 子表所属的新对象（表单模板或分组）
	 */
	private void processItems(StaticTemplateMergeModel model, Set<TemplateItemEntity> refItems,
			Set<TemplateItemEntity> mergedItems, String persistentClassName, Object refObject) {
		Set<String> intersectionItems = this.intersections(refItems, mergedItems, TemplateItemEntity::getPropertyName);
		Set<String> refMergedDiffItems = this.differences(refItems, mergedItems, TemplateItemEntity::getPropertyName,
				true);
		Set<String> mergedRefDiffItems = this.differences(refItems, mergedItems, TemplateItemEntity::getPropertyName,
				false);
		// processItemFields must use up the model's name sets before the loop, because the
		// processProerties and processRelations calls inside the loop overwrite them.
		this.proertiesFields(model, intersectionItems, refMergedDiffItems, mergedRefDiffItems, null);
		Set<TemplateItemEntity> items = this.processItemFields(model, refItems, mergedItems, persistentClassName,
				refObject);

		// Each sub-table is saved and flushed before its children, so its id exists when the
		// copied properties and relations point back to it.
		for (TemplateItemEntity item : items) {
			item.setProjectName(platformContext.getAppName());
			templateItemRepository.saveAndFlush(item);
			// The originals are found again by property name to reach their child collections; a
			// sub-table that exists on only one side gets an empty set for the other side.
			TemplateItemEntity ref = refItems.stream()
					.filter(e -> StringUtils.equals(e.getPropertyName(), item.getPropertyName())).findFirst().orElse(null);
			TemplateItemEntity merged = mergedItems.stream()
					.filter(e -> StringUtils.equals(e.getPropertyName(), item.getPropertyName())).findFirst().orElse(null);
			Set<TemplatePropertyEntity> refProperties = ref == null ? Sets.newHashSet() : ref.getProperties();
			Set<TemplatePropertyEntity> mergedProperties = merged == null ? Sets.newHashSet() : merged.getProperties();
			// Child properties are checked against the sub-table's own persistent class, taken
			// from its property class name, with the sub-table as their owner.
			this.processProerties(model, refProperties, mergedProperties, item.getPropertyClassName(), item);
			Set<TemplateRelationEntity> refRelations = ref == null ? Sets.newHashSet() : ref.getRelations();
			Set<TemplateRelationEntity> mergedRelations = merged == null ? Sets.newHashSet() : merged.getRelations();
			// Relations under a sub-table are merged only when at least one of the two originals
			// has some.
			if (!CollectionUtils.isEmpty(refRelations) || !CollectionUtils.isEmpty(mergedRelations)) {
				this.processRelations(model, refRelations, mergedRelations, item.getPropertyClassName(), item);
			}
		}

		// The saved sub-tables become the owner's item relations; only the template or a group is
		// accepted as owner.
		if (refObject instanceof TemplateEntity) {
			((TemplateEntity) refObject).setItemRelations(items);
		} else if (refObject instanceof TemplateGroupEntity) {
			((TemplateGroupEntity) refObject).setItemRelations(items);
		} else {
			throw new IllegalArgumentException("未知的模型数据，类型不匹配，请检查!!");
		}
	}

	/**
	 * --对于分组的处理逻辑集合
	 *
	 * @param refObject 分组所属的新表单模板
	 */
	private void processGroup(StaticTemplateMergeModel model, Set<TemplateGroupEntity> refGroups,
			Set<TemplateGroupEntity> mergedGroups, String persistentClassName, Object refObject) {
		Set<String> intersectionGroups = this.intersections(refGroups, mergedGroups, TemplateGroupEntity::getPropertyName);
		Set<String> refMergedDiffGroups = this.differences(refGroups, mergedGroups,
				TemplateGroupEntity::getPropertyName, true);
		Set<String> mergedRefDiffGroups = this.differences(refGroups, mergedGroups,
				TemplateGroupEntity::getPropertyName, false);
		// Groups, like relations, are split without a base/extension filter.
		this.proertiesFields(model, intersectionGroups, refMergedDiffGroups, mergedRefDiffGroups, null);
		Set<TemplateGroupEntity> groups = this.processGroupFields(model, refGroups, mergedGroups, persistentClassName,
				refObject);
		// Each group is saved first, then its properties, relations and sub-tables are merged in
		// that order with the group as owner. The sub-table pass can itself recurse into
		// properties and relations, overwriting the model's sets again.
		for (TemplateGroupEntity group : groups) {
			group.setProjectName(platformContext.getAppName());
			templateGroupRepository.saveAndFlush(group);
			TemplateGroupEntity ref = refGroups.stream()
					.filter(e -> StringUtils.equals(e.getPropertyName(), group.getPropertyName())).findFirst()
					.orElse(null);
			TemplateGroupEntity merged = mergedGroups.stream()
					.filter(e -> StringUtils.equals(e.getPropertyName(), group.getPropertyName())).findFirst()
					.orElse(null);
			// 属性
			Set<TemplatePropertyEntity> refProperties = ref == null ? Sets.newHashSet() : ref.getProperties();
			Set<TemplatePropertyEntity> mergedProperties = merged == null ? Sets.newHashSet() : merged.getProperties();
			this.processProerties(model, refProperties, mergedProperties, group.getPropertyClassName(), group);

			// 关联表单
			Set<TemplateRelationEntity> refRelations = ref == null ? Sets.newHashSet() : ref.getRelations();
			Set<TemplateRelationEntity> mergedRelations = merged == null ? Sets.newHashSet() : merged.getRelations();
			if (!CollectionUtils.isEmpty(refRelations) || !CollectionUtils.isEmpty(mergedRelations)) {
				this.processRelations(model, refRelations, mergedRelations, group.getPropertyClassName(), group);
			}

			// 子表
			Set<TemplateItemEntity> refItems = ref == null ? Sets.newHashSet() : ref.getItemRelations();
			// Sub-tables inside a group are checked against the group's property class and get the
			// group as their parent.
			Set<TemplateItemEntity> mergedItems = merged == null ? Sets.newHashSet() : merged.getItemRelations();
			if (!CollectionUtils.isEmpty(refItems) || !CollectionUtils.isEmpty(mergedItems)) {
				this.processItems(model, refItems, mergedItems, group.getPropertyClassName(), group);
			}
		}

		// Groups are attached only to the template; any other owner throws.
		if (refObject instanceof TemplateEntity) {
			((TemplateEntity) refObject).setGroupRelations(groups);
		} else {
			throw new IllegalArgumentException("未知的模型数据，类型不匹配，请检查!!");
		}
	}

	/**
	 * -- 合并数据信息的记录保存
	 *
	 * @param model        Model
	 * @param refObject    引用模型，按其类型生成不同的记录名称
	 * @param propertyName 字段名称
	 * @param isAdd        是否是新增
	 */
	private void mergeRecord(StaticTemplateMergeModel model, Object refObject, String propertyName, boolean isAdd) {
		String newPropertyName;
		// The key written to the merge info is built from the owner's path. A template owner gives
		// the bare name, a sub-table prefixes its own property name, and a group prefixes its
		// name. Example: if sub-table lines has no parent template and sits under group g1, its
		// property ext2 is recorded as g1-lines-ext2.
		if (refObject instanceof TemplatePropertyEntity || refObject instanceof TemplateEntity) {
			newPropertyName = this.recordMergeProperties(propertyName);
		} else if (refObject instanceof TemplateRelationEntity) {
			newPropertyName = this.recordMergeRelations((TemplateRelationEntity) refObject, propertyName);
		} else if (refObject instanceof TemplateItemEntity) {
			newPropertyName = this.recordMergeItems((TemplateItemEntity) refObject, propertyName);
		} else if (refObject instanceof TemplateGroupEntity) {
			newPropertyName = this.recordMergeGroups((TemplateGroupEntity) refObject, propertyName);
		} else {
			throw new IllegalArgumentException("未知的模型数据，类型不匹配，请检查!!");
		}
		// A later record for the same key overwrites an earlier one; the value is true for names
		// that only the merged template had and false for shared names.
		model.getMergeInfo().put(newPropertyName, isAdd);
	}

	/**
	 * - 对于属性字段的合并记录
	 *
	 * @param propertyName 属性
	 * @return 信息
	 */
	private String recordMergeProperties(String propertyName) {
		// Base case of the naming chain: the name is returned unchanged, and every other record
		// method ends here.
		return propertyName;
	}

	/**
	 * - 对于关联表单字段合并的记录
	 *
	 * @param refObject    关联表单模型
	 * @param propertyName 属性
	 * @return 信息
	 */
	private String recordMergeRelations(TemplateRelationEntity refObject, String propertyName) {
		TemplateEntity template = refObject.getCurrentTemplate();
		TemplateItemEntity item = refObject.getCurrentItem();
		TemplateGroupEntity group = refObject.getCurrentGroup();

		// The first non-null owner, checked in the order template, sub-table, group, decides the
		// prefix.
		if (template != null) {
			return this.recordMergeProperties(propertyName);
		} else if (item != null) {
			return this.recordMergeItems(item, propertyName);
		} else {
			return this.recordMergeGroups(group, propertyName);
		}
	}

	/**
	 * - 对于子表字段合并的记录
	 *
	 * @param refObject    子表模型
	 * @param propertyName 属性
	 * @return 信息
	 */
	private String recordMergeItems(TemplateItemEntity refObject, String propertyName) {
		TemplateEntity parentTemplate = refObject.getParentTemplate();
		TemplateGroupEntity parentGroupTemplate = refObject.getParentGroup();
		// StringUtils.join with varargs concatenates without a separator, so the explicit dash
		// yields names such as lines-ext2. A sub-table with a parent template stops there;
		// otherwise the group's prefix is added in front.
		if (parentTemplate != null) {
			return this.recordMergeProperties(StringUtils.join(refObject.getPropertyName(), "-", propertyName));
		} else {
			return this.recordMergeGroups(parentGroupTemplate, StringUtils.join(refObject.getPropertyName(), "-", propertyName));
		}
	}

	/**
	 * - 对于分组字段合并的记录
	 *
	 * @param refObject    分组模型
	 * @param propertyName 属性
	 * @return 信息
	 */
	private String recordMergeGroups(TemplateGroupEntity refObject, String propertyName) {
		// Example: group g1 and the name lines-ext2 give g1-lines-ext2.
		return this.recordMergeProperties(StringUtils.join(refObject.getPropertyName(), "-", propertyName));
	}

	/**
	 * 处理模板布局文件的合并
	 */
	private void processTemplateLayouts(StaticTemplateMergeModel model) {
		TemplateEntity refTemplate = model.getReferenceTemplate();
		TemplateEntity mergedTemplate = model.getMergedTemplate();
		Set<TemplateLayoutEntity> refLayouts = templateLayoutService.findByTemplateId(refTemplate.getId());
		Set<TemplateLayoutEntity> mergedLayouts = templateLayoutService.findByTemplateId(mergedTemplate.getId());
		// Both templates must have at least one layout and the same number of layouts, and every
		// reference layout type must also exist on the merged side; only then is layout content
		// merged.
		Validate.isTrue(!CollectionUtils.isEmpty(refLayouts) && !CollectionUtils.isEmpty(mergedLayouts),
				"合并模板时，发现布局文件缺失，请检查!!");
		Validate.isTrue(refLayouts.size() == mergedLayouts.size(), "合并模板时，发现布局文件数不一致，请检查!!");
		refLayouts.forEach(v ->
				Validate.isTrue(mergedLayouts.stream().anyMatch(e1 -> v.getLayoutType().equals(e1.getLayoutType())),
						"合并模板时，发现布局文件类型不匹配，请检查!!"));

		// 我们处理PC端布局文件
		JSONObject refLayout1 = templateLayoutService.findDetailsByTemplateId(refTemplate.getId(), TemplateLayoutTypeEnum.PC.getType());
		// The PC layout is required on both sides, while mobile and print layouts are merged only
		// when both detail lookups return one.
		Validate.notNull(refLayout1, "表单模型【%s】版本【%s】  PC布局文件不存在，请检查!!", refTemplate.getName(),
				refTemplate.getCversion());
		JSONObject mergedLayout1 = templateLayoutService.findDetailsByTemplateId(mergedTemplate.getId(), TemplateLayoutTypeEnum.PC.getType());
		Validate.notNull(mergedLayout1, "表单模型【%s】版本【%s】  PC布局文件不存在，请检查!!", mergedTemplate.getName(),
				mergedTemplate.getCversion());
		// Order matters here. The two resolveLayout calls fill the model's reference and merged
		// index objects, resolveJson then reads them while editing refLayout1 in place, and the
		// edited reference JSON becomes the new template's PC layout.
		this.resolveLayout(model, refLayout1, true);
		this.resolveLayout(model, mergedLayout1, false);
		this.resolveJson(model, refLayout1);
		try {
			TemplateLayoutEntity layoutEntity = templateLayoutService.save(model.getNewTemplate().getId(), TemplateLayoutTypeEnum.PC.getType(),
					refLayout1);
			model.getNewTemplate().setTemplateLayout(layoutEntity);
		} catch (IOException e) {
			// The IOException from saving is rethrown as an unchecked exception so that the
			// transactional merge rolls back.
			throw new IllegalArgumentException(String.format("保存PC布局文件失败：%s", e.getMessage()));
		}

		// 我们处理Mobile端布局文件
		// 如果基准布局文件，该类型的布局不存在，那么直接忽略
		JSONObject refLayout2 = templateLayoutService.findDetailsByTemplateId(refTemplate.getId(), TemplateLayoutTypeEnum.MOBILE.getType());
		// Each layout type clears and refills the same index objects on the model, so each type
		// must be resolved and merged completely before the next one starts.
		if (refLayout2 != null) {
			JSONObject mergedLayout2 = templateLayoutService.findDetailsByTemplateId(mergedTemplate.getId(), TemplateLayoutTypeEnum.MOBILE.getType());
			// 如果布局文件，只有基准存在（mobile），并且待合并没有该文件，那么整个文件Mobile文件我们将不去合并
			if (mergedLayout2 != null) {
				this.resolveLayout(model, refLayout2, true);
				this.resolveLayout(model, mergedLayout2, false);
				this.resolveJson(model, refLayout2);
				try {
					TemplateLayoutEntity layoutEntity2 = templateLayoutService.save(model.getNewTemplate().getId(), TemplateLayoutTypeEnum.MOBILE.getType(),
							refLayout2);
					model.getNewTemplate().setMobileTemplateLayout(layoutEntity2);
				} catch (IOException e) {
					throw new IllegalArgumentException(String.format("保存Mobile布局文件失败：%s", e.getMessage()));
				}
			}
		}

		// 我们处理Print端布局文件
		// 如果基准布局文件，该类型的布局不存在，那么直接忽略
		JSONObject refLayout3 = templateLayoutService.findDetailsByTemplateId(refTemplate.getId(), TemplateLayoutTypeEnum.PRINT.getType());
		// Print follows the same pattern as mobile; if the merged detail comes back null, no print
		// layout is saved for the new template.
		if (refLayout3 != null) {
			JSONObject mergedLayout3 = templateLayoutService.findDetailsByTemplateId(mergedTemplate.getId(), TemplateLayoutTypeEnum.PRINT.getType());
			// 如果布局文件，只有基准存在（Print），并且待合并没有该文件，那么整个文件Print文件我们将不去合并
			if (mergedLayout3 != null) {
				this.resolveLayout(model, refLayout3, true);
				this.resolveLayout(model, mergedLayout3, false);
				this.resolveJson(model, refLayout3);
				try {
					TemplateLayoutEntity layoutEntity3 = templateLayoutService.save(model.getNewTemplate().getId(), TemplateLayoutTypeEnum.PRINT.getType(),
							refLayout3);
					model.getNewTemplate().setPrintTemplateLayout(layoutEntity3);
				} catch (IOException e) {
					throw new IllegalArgumentException(String.format("保存Print布局文件失败：%s", e.getMessage()));
				}
			}
		}
	}

	/**
	 * -- 解析布局文件
	 * <p>
	 * 1) 解析出按钮框 buttons <br>
	 * 2) 解析空单元格区 emptyCells <br>
	 * 3) 解析其它单元格 <br>
	 * <p>
	 * item-属性名 <br>
	 * label-属性名 <br>
	 * field-属性名 <br>
	 *
	 * @param layout    Json 模板布局文件
	 * @param isRefJson 该布局文件，是否时基准模板的？
	 */
	private void resolveLayout(StaticTemplateMergeModel model, JSONObject layout, boolean isRefJson) {
		// The layout must contain a cells object keyed by row,column strings; each cell is sorted
		// into one of the model's index objects, and isRefJson picks which side's objects are
		// used.
		JSONObject layoutCells = layout.getJSONObject("cells");
		JSONObject jsonResolveInfo;
		JSONObject labelInfo;
		JSONObject fieldInfo;
		if (isRefJson) {
			jsonResolveInfo = model.getRefJsonResolveInfo();
			labelInfo = model.getRefLabelJsonInfo();
			fieldInfo = model.getRefFieldJsonInfo();
		} else {
			jsonResolveInfo = model.getMergedJsonResolveInfo();
			labelInfo = model.getMergedLabelJsonInfo();
			fieldInfo = model.getMergedFieldJsonInfo();
		}
		// The index objects are shared model state reused for every layout type, so they are
		// cleared first. buttons and emptyCells are then re-created as arrays, next to the
		// sub-table entries that are keyed by field name.
		jsonResolveInfo.clear();
		labelInfo.clear();
		fieldInfo.clear();
		jsonResolveInfo.put("emptyCells", new JSONArray());
		jsonResolveInfo.put("buttons", new JSONArray());

		// Classification order matters: empty cell, then type button, then type table, then a
		// non-blank for attribute as a label, then a non-blank field attribute. A cell that has
		// both for and field is indexed only as a label.
		for (String cellKey : layoutCells.keySet()) {
			JSONObject cellValue = layoutCells.getJSONObject(cellKey);
			JSONObject json = new JSONObject();
			// Each index entry keeps the cell's original coordinate under the key row,cell, so
			// resolveJson can write replacements back to the same position.
			json.put("row,cell", cellKey);
			if (cellValue.isEmpty()) {
				json.put("value", cellValue);
				jsonResolveInfo.getJSONArray("emptyCells").add(json);
			} else {
				String controllerType = cellValue.getString("type");
				// 按钮
				if (StringUtils.equals(controllerType, "button")) {
					json.put("value", cellValue);
					jsonResolveInfo.getJSONArray("buttons").add(json);
					continue;
				}

				// 子表
				if (StringUtils.equals(controllerType, "table")) {
					String itemRelation = cellValue.getString("field");
					json.put("itemRelation", itemRelation);
					json.put("value", cellValue);
					// Sub-table cells go straight into jsonResolveInfo under their field name,
					// which is how resolveJson later finds sub-table keys by excluding buttons and
					// emptyCells.
					jsonResolveInfo.put(itemRelation, json);
					continue;
				}

				// 标签
				String label = cellValue.getString("for");
				if (StringUtils.isNotBlank(label)) {
					json.put("label", label);
					json.put("value", cellValue);
					// Labels are keyed by the field they describe, so a label and its field share
					// one key across labelInfo and fieldInfo; a later cell with the same key
					// replaces the earlier entry.
					labelInfo.put(label, json);
					continue;
				}

				// 字段
				String field = cellValue.getString("field");
				if (StringUtils.isNotBlank(field)) {
					json.put("field", field);
					json.put("value", cellValue);
					fieldInfo.put(field, json);
					continue;
				}

				// A non-empty cell that is not a button or a table and has neither for nor field
				// stops the merge.
				throw new IllegalArgumentException("未知情况的前端布局文件解析，请检查!!");
			}
		}
	}

	/**
	 * -- 处理json布局文件
	 * <p>
	 * 1) 合并按钮； 增加 <br>
	 * 2) 合并不存在的表单label和field; 增加 <br>
	 * 3) 合并已存在的table; 替换 <br>
	 * 4) 合并已存在的label和field; 替换 <br>
	 *
	 * @param refLayout 参照基准模板的布局文件
	 */
	private void resolveJson(StaticTemplateMergeModel model, JSONObject refLayout) {
		JSONObject refJsonResolveInfo = model.getRefJsonResolveInfo();
		JSONObject mergedJsonResolveInfo = model.getMergedJsonResolveInfo();
		JSONObject refLabelInfo = model.getRefLabelJsonInfo();
		JSONObject mergedLabelInfo = model.getMergedLabelJsonInfo();
		JSONObject refFieldInfo = model.getRefFieldJsonInfo();
		JSONObject mergedFieldInfo = model.getMergedFieldJsonInfo();

		// 按钮合并
		JSONArray refButtons = refJsonResolveInfo.getJSONArray("buttons");
		JSONArray mergedButtons = mergedJsonResolveInfo.getJSONArray("buttons");
		// Buttons are compared by the name inside each cell value. Merged buttons whose names the
		// reference lacks are added, and no reference button is removed or replaced.
		Set<String> refButtonNames = refButtons.stream()
				.map(e -> ((JSONObject) e).getJSONObject("value").getString("name")).collect(Collectors.toSet());
		Set<String> mergedButtonNames = mergedButtons.stream()
				.map(e -> ((JSONObject) e).getJSONObject("value").getString("name")).collect(Collectors.toSet());
		Set<String> needAddButtonNames = Sets.difference(mergedButtonNames, refButtonNames);
		// Iterating the merged array instead of the name set keeps the merged template's button
		// order for the added buttons.
		for (Object mergedButton : mergedButtons) {
			JSONObject button = ((JSONObject) mergedButton).getJSONObject("value");
			if (needAddButtonNames.contains(button.getString("name"))) {
				this.processLayoutButton(refLayout, button);
			}
		}

		// 合并 label 和 field
		Set<String> refLabelKeys = refLabelInfo.keySet();
		Set<String> mergedLabelKeys = mergedLabelInfo.keySet();
		// Only the label index drives additions: a merged-only field or sub-table with no label of
		// the same key is not added to the layout.
		Set<String> intersections = Sets.intersection(refLabelKeys, mergedLabelKeys);

		// 合并待合并模板独有label、field和item布局
		Set<String> mergedRefDifs = Sets.difference(mergedLabelKeys, refLabelKeys);
		// For each merged-only label, the field and the sub-table with the same key are looked up;
		// either one may be missing.
		for (String addLabelKey : mergedRefDifs) {
			JSONObject label = mergedLabelInfo.getJSONObject(addLabelKey).getJSONObject("value");
			JSONObject field = mergedFieldInfo.getJSONObject(addLabelKey) == null ? null
					: mergedFieldInfo.getJSONObject(addLabelKey).getJSONObject("value");
			JSONObject item = mergedJsonResolveInfo.getJSONObject(addLabelKey) == null ? null
					: mergedJsonResolveInfo.getJSONObject(addLabelKey).getJSONObject("value");

			// The label goes into column 1 of a new row inserted before the last row, which makes
			// rows.size() one larger, so rows.size() - 1 is the new row. Example: with rows 1 to
			// 5, the label lands at 5,1, the old last row moves to 6, and the field goes to 5,2.
			this.processLayoutLabel(label, refLayout, true, null);
			JSONObject cells = refLayout.getJSONObject("cells");
			JSONObject rows = refLayout.getJSONObject("rows");
			if (field != null) {
				cells.put(StringUtils.join(String.valueOf(rows.size() - 1), ",", 2), field);
			}
			// If both a field and a sub-table exist for the key, the sub-table is written to the
			// same cell and replaces the field.
			if (item != null) {
				cells.put(StringUtils.join(String.valueOf(rows.size() - 1), ",", 2), item);
			}
		}

		// 处理基准模板和待合并模板相同的标签
		// 基础字段以基准优先，标签不做更新；扩展字段的标签以待合并模板替换
		for (String updateLabelKey : intersections) {
			// matchExt(false, key) is true for base names, so only extension labels are replaced
			// by the merged version at the reference coordinate; base labels keep the reference
			// cell.
			if (this.matchExt(false, updateLabelKey)) {
				continue;
			}
			String rowcell = refLabelInfo.getJSONObject(updateLabelKey).getString("row,cell");
			JSONObject label = mergedLabelInfo.getJSONObject(updateLabelKey).getJSONObject("value");
			this.processLayoutLabel(label, refLayout, false, rowcell);
		}

		// 处理fieldInfo的交集，基础字段以基准模板为主不做更新，扩展字段以待合并模板覆盖
		Set<String> refFieldKeys = refFieldInfo.keySet();
		Set<String> mergedFieldKeys = mergedFieldInfo.keySet();
		// The intersection variable is reused for fields; again only extension fields are
		// replaced, at the coordinate the reference layout had for that field.
		intersections = Sets.intersection(refFieldKeys, mergedFieldKeys);

		for (String updateFieldKey : intersections) {
			if (this.matchExt(false, updateFieldKey)) {
				continue;
			}
			String rowcell = refFieldInfo.getJSONObject(updateFieldKey).getString("row,cell");
			JSONObject field = mergedFieldInfo.getJSONObject(updateFieldKey).getJSONObject("value");
			this.processLayoutField(field, refLayout, false, rowcell);
		}

		// 处理两边都存在的item布局，以待合并模板替换
		Set<String> refItemKeys = refJsonResolveInfo.keySet().stream()
				.filter(e -> !StringUtils.equals(e, "buttons") && !StringUtils.equals(e, "emptyCells"))
				.collect(Collectors.toSet());
		Set<String> mergedItemKeys = mergedJsonResolveInfo.keySet().stream()
				.filter(e -> !StringUtils.equals(e, "buttons") && !StringUtils.equals(e, "emptyCells"))
				.collect(Collectors.toSet());
		// Every remaining resolve key is a sub-table field name. Shared sub-tables are replaced by
		// the merged cell at the reference coordinate whatever their naming, since no matchExt
		// check applies here.
		intersections = Sets.intersection(refItemKeys, mergedItemKeys);
		for (String updateItemKey : intersections) {
			String refRowcell = refJsonResolveInfo.getJSONObject(updateItemKey).getString("row,cell");
			JSONObject item = mergedJsonResolveInfo.getJSONObject(updateItemKey).getJSONObject("value");
			this.processLayoutItem(item, refLayout, false, refRowcell);
		}
	}

	/**
	 * -- 处理按钮合并布局文件的规则
	 * <p>
	 * 按钮插入到原最后一行之前的新行中
	 *
	 * @param refLayout  基准模板的布局文件
	 * @param button     布局信息
	 */
	private void processLayoutButton(JSONObject refLayout, JSONObject button) {
		// Rows are expected to be numbered 1 to n with cell keys of the form row,column, so the
		// last row's cells are found by the prefix n followed by a comma. The filter runs before
		// any change, so it captures only the original last row.
		JSONObject rows = refLayout.getJSONObject("rows");
		JSONObject cells = refLayout.getJSONObject("cells");
		Set<String> cellKeys = cells.keySet();

		Set<String> lastRowCells = cellKeys.stream().filter(
				e -> StringUtils.startsWith(e, StringUtils.join(rows.size(), ","))).collect(Collectors.toSet());

		// 先将所有最后一行的布局文件下移一行
		for (String lastRowCell : lastRowCells) {
			// Each last-row cell moves to row n+1 in the same column. Example: with 5 rows, cells
			// 5,1 and 5,2 become 6,1 and 6,2.
			String[] splits = lastRowCell.split(",");
			cells.put(StringUtils.join(String.valueOf(rows.size() + 1), ",", splits[1]), cells.remove(lastRowCell));
		}

		// 将最后一行row向下推移，并将按钮放到空出的行
		rows.put(String.valueOf(rows.size() + 1), rows.getJSONObject(String.valueOf(rows.size())));
		// The previous put raised rows.size() to n+1, so rows.size() - 1 is n again: the button
		// takes cell n,1 in the vacated row, and row n then gets a single column of width 24.
		cells.put(StringUtils.join(String.valueOf(rows.size() - 1), ",", 1), button);
		
		JSONObject newRowValue = new JSONObject();
		newRowValue.put("column", new Integer[] {24});
		rows.put(String.valueOf(rows.size()-1), newRowValue);
	}

	/**
	 * -- 处理标签布局文件的规则
	 * <p>
	 * 新增时标签插入到原最后一行之前的新行中，更新时直接替换
	 *
	 * @param refLayout  基准模板的布局文件
	 * @param label      布局信息
	 * @param isAdd      是否是新增
	 * @param rowcell    坐标信息
	 */
	private void processLayoutLabel(JSONObject label, JSONObject refLayout, boolean isAdd, String rowcell) {
		JSONObject rows = refLayout.getJSONObject("rows");
		JSONObject cells = refLayout.getJSONObject("cells");
		Set<String> cellKeys = cells.keySet();
		// The update path replaces the cell at the given coordinate in place; Map.replace does
		// nothing when the key is absent, which is why the caller passes a coordinate taken from
		// the reference index.
		if (!isAdd) {
			// 我们默认更新的label为已存在（即label和field都存在）
			cells.replace(rowcell, label);
			return;
		}

		// The add path shifts the last row down as processLayoutButton does; the difference is the
		// new row's column split of 3 and 21, which leaves column 2 for the field that the caller
		// writes next.
		Set<String> lastRowCells = cellKeys.stream().filter(
				e -> StringUtils.startsWith(e, StringUtils.join(rows.size(), ","))).collect(Collectors.toSet());

		// 先将所有最后一行的布局文件下移一行
		for (String lastRowCell : lastRowCells) {
			String[] splits = lastRowCell.split(",");
			cells.put(StringUtils.join(String.valueOf(rows.size() + 1), ",", splits[1]), cells.remove(lastRowCell));
		}

		// 将最后一行row向下推移，并将标签放到空出的行
		rows.put(String.valueOf(rows.size() + 1), rows.getJSONObject(String.valueOf(rows.size())));
		cells.put(StringUtils.join(String.valueOf(rows.size() - 1), ",", 1), label);
		
		JSONObject newRowValue = new JSONObject();
		newRowValue.put("column", new Integer[] {3, 21});
		rows.put(String.valueOf(rows.size()-1), newRowValue);
	}

	/**
	 * -- 处理字段布局文件的规则
	 * <p>
	 * 新增时字段插入到原最后一行之前的新行中，title类型的控件记录为该行的分组；更新时直接替换
	 *
	 * @param refLayout  基准模板的布局文件
	 * @param field      布局信息
	 * @param isAdd      是否是新增
	 * @param rowcell    坐标信息
	 */
	private void processLayoutField(JSONObject field, JSONObject refLayout, boolean isAdd, String rowcell) {
		JSONObject rows = refLayout.getJSONObject("rows");
		JSONObject cells = refLayout.getJSONObject("cells");
		Set<String> cellKeys = cells.keySet();
		if (!isAdd) {
			// 我们默认更新的field为已存在
			cells.replace(rowcell, field);
			return;
		}

		// Same shift as for labels, but no new column definition is written, so row n keeps the
		// row object that was also copied to n+1.
		Set<String> lastRowCells = cellKeys.stream().filter(
				e -> StringUtils.startsWith(e, StringUtils.join(rows.size(), ","))).collect(Collectors.toSet());

		// 先将所有最后一行的布局文件下移一行
		for (String lastRowCell : lastRowCells) {
			String[] splits = lastRowCell.split(",");
			cells.put(StringUtils.join(String.valueOf(rows.size() + 1), ",", splits[1]), cells.remove(lastRowCell));
		}

		// 将最后一行row向下推移，并将字段放到空出的行
		rows.put(String.valueOf(rows.size() + 1), rows.getJSONObject(String.valueOf(rows.size())));
		cells.put(StringUtils.join(String.valueOf(rows.size() - 1), ",", 1), field);

		// A title control also marks its row with a group entry holding the control's field name.
		if (StringUtils.equals(field.getString("controltype"), "title")) {
			rows.getJSONObject(String.valueOf(rows.size() - 1)).put("group", field.getString("field"));
		}

	}

	/**
	 * -- 处理子表布局文件的规则
	 * <p>
	 * 新增时子表插入到原最后一行之前的新行中，更新时直接替换
	 *
	 * @param refLayout  基准模板的布局文件
	 * @param item       布局信息
	 * @param isAdd      是否是新增
	 * @param rowcell    坐标信息
	 */
	private void processLayoutItem(JSONObject item, JSONObject refLayout, boolean isAdd, String rowcell) {
		JSONObject rows = refLayout.getJSONObject("rows");
		JSONObject cells = refLayout.getJSONObject("cells");
		Set<String> cellKeys = cells.keySet();
		// resolveJson calls this only with isAdd false, so only the replace path runs during a
		// merge.
		if (!isAdd) {
			// 我们默认更新的item为已存在
			cells.replace(rowcell, item);
			return;
		}

		// The add path shifts the last row down like the other layout helpers and puts the
		// sub-table in column 1 of row n, leaving the row definition unchanged.
		Set<String> lastRowCells = cellKeys.stream().filter(
				e -> StringUtils.startsWith(e, StringUtils.join(rows.size(), ","))).collect(Collectors.toSet());

		// 先将所有最后一行的布局文件下移一行
		for (String lastRowCell : lastRowCells) {
			String[] splits = lastRowCell.split(",");
			cells.put(StringUtils.join(String.valueOf(rows.size() + 1), ",", splits[1]), cells.remove(lastRowCell));
		}

		// 将最后一行row向下推移，并将子表放到空出的行
		rows.put(String.valueOf(rows.size() + 1), rows.getJSONObject(String.valueOf(rows.size())));
		cells.put(StringUtils.join(String.valueOf(rows.size() - 1), ",", 1), item);
	}

	/**
	 * 处理事件的合并
	 */
	private void processEvents(StaticTemplateMergeModel model) {
		TemplateEntity refTemplate = model.getReferenceTemplate();
		TemplateEntity mergedTemplate = model.getMergedTemplate();
		// Events are split by onEvent into the three built-in events and control events; control
		// events are matched by attribute name and built-in ones by event name.
		Set<TemplateEventEntity> refEvents = templateEventService.findDetailsByTemplateId(refTemplate.getId());
		Set<TemplateEventEntity> mergedEvents = templateEventService.findDetailsByTemplateId(mergedTemplate.getId());

		Set<TemplateEventEntity> refInnerEvents = refEvents.stream()
				.filter(e -> INNER_EVENT_NAME.contains(e.getOnEvent())).collect(Collectors.toSet());
		Set<TemplateEventEntity> mergedInnerEvents = mergedEvents.stream()
				.filter(e -> INNER_EVENT_NAME.contains(e.getOnEvent())).collect(Collectors.toSet());
		Set<TemplateEventEntity> refContrllerEvents = refEvents.stream()
				.filter(e -> !INNER_EVENT_NAME.contains(e.getOnEvent())).collect(Collectors.toSet());
		Set<TemplateEventEntity> mergedContrllerEvents = mergedEvents.stream()
				.filter(e -> !INNER_EVENT_NAME.contains(e.getOnEvent())).collect(Collectors.toSet());

		// Each control attribute name yields one copied event per side, because findFirst takes a
		// single match even when several events share that attribute.
		Set<String> intersections = this.intersections(refContrllerEvents, mergedContrllerEvents,
				TemplateEventEntity::getAttributeName);
		Set<String> refMergedDiff = this.differences(refContrllerEvents, mergedContrllerEvents,
				TemplateEventEntity::getAttributeName, true);
		Set<String> mergedRefDiff = this.differences(refContrllerEvents, mergedContrllerEvents,
				TemplateEventEntity::getAttributeName, false);
		List<TemplateEventEntity> newEvents = Lists.newArrayList();

		// 合并基准模板和待合并模板的事件（交集，需要判定扩展编号以决定采取哪个）
		for (String propertyName : intersections) {
			// Shared extension attributes take the merged template's event and shared base
			// attributes the reference template's; names unique to either side are copied from
			// that side below.
			if (this.matchExt(true, propertyName)) {
				TemplateEventEntity mergedEvent = mergedContrllerEvents.stream()
						.filter(e -> StringUtils.equals(propertyName, e.getAttributeName())).findFirst().orElse(null);
				Validate.notNull(mergedEvent, "未找到待合并模板事件%s", propertyName);
				// Each copy loses its id and points at the new template, so saving inserts new
				// event rows.
				TemplateEventEntity newEventEntity = kuiperToolkitService.copyObjectByWhiteList(mergedEvent,
						TemplateEventEntity.class, HashSet.class, ArrayList.class, "");
				newEventEntity.setId(null);
				newEventEntity.setTemplate(model.getNewTemplate());
				newEvents.add(newEventEntity);
				continue;
			}

			TemplateEventEntity refMergedEvent = refContrllerEvents.stream()
					.filter(e -> StringUtils.equals(propertyName, e.getAttributeName())).findFirst().orElse(null);
			Validate.notNull(refMergedEvent, "未找到基准模板事件%s", propertyName);
			TemplateEventEntity newEventEntity = kuiperToolkitService.copyObjectByWhiteList(refMergedEvent,
					TemplateEventEntity.class, HashSet.class, ArrayList.class, "");
			newEventEntity.setId(null);
			newEventEntity.setTemplate(model.getNewTemplate());
			newEvents.add(newEventEntity);
		}

		for (String propertyName : refMergedDiff) {
			TemplateEventEntity refMergedEvent = refContrllerEvents.stream()
					.filter(e -> StringUtils.equals(propertyName, e.getAttributeName())).findFirst().orElse(null);
			Validate.notNull(refMergedEvent, "未找到基准模板事件%s", propertyName);
			TemplateEventEntity newEventEntity = kuiperToolkitService.copyObjectByWhiteList(refMergedEvent,
					TemplateEventEntity.class, HashSet.class, ArrayList.class, "");
			newEventEntity.setId(null);
			newEventEntity.setTemplate(model.getNewTemplate());
			newEvents.add(newEventEntity);
		}

		for (String propertyName : mergedRefDiff) {
			TemplateEventEntity mergedEvent = mergedContrllerEvents.stream()
					.filter(e -> StringUtils.equals(propertyName, e.getAttributeName())).findFirst().orElse(null);
			Validate.notNull(mergedEvent, "未找到待合并模板事件%s", propertyName);
			TemplateEventEntity newEventEntity = kuiperToolkitService.copyObjectByWhiteList(mergedEvent,
					TemplateEventEntity.class, HashSet.class, ArrayList.class, "");
			newEventEntity.setId(null);
			newEventEntity.setTemplate(model.getNewTemplate());
			newEvents.add(newEventEntity);
		}

		// 处理内置事件
		intersections = this.intersections(refInnerEvents, mergedInnerEvents, TemplateEventEntity::getOnEvent);
		refMergedDiff = this.differences(refInnerEvents, mergedInnerEvents, TemplateEventEntity::getOnEvent, true);
		mergedRefDiff = this.differences(refInnerEvents, mergedInnerEvents, TemplateEventEntity::getOnEvent, false);
		// Built-in events prefer the merged template: a shared onLoad, beforeSubmit or afterSubmit
		// comes from the merged side, and only those the merged side lacks come from the
		// reference.
		for (String eventName : Sets.union(intersections, mergedRefDiff)) {
			TemplateEventEntity mergedInnerEvent = mergedInnerEvents.stream()
					.filter(e -> StringUtils.equals(eventName, e.getOnEvent())).findFirst().orElse(null);
			Validate.notNull(mergedInnerEvent, "未找到待合并模板事件%s", eventName);
			TemplateEventEntity newEventEntity = kuiperToolkitService.copyObjectByWhiteList(mergedInnerEvent,
					TemplateEventEntity.class, HashSet.class, ArrayList.class, "");
			newEventEntity.setId(null);
			newEventEntity.setTemplate(model.getNewTemplate());
			newEvents.add(newEventEntity);
		}

		for (String eventName : refMergedDiff) {
			TemplateEventEntity refInnerEvent = refInnerEvents.stream()
					.filter(e -> StringUtils.equals(eventName, e.getOnEvent())).findFirst().orElse(null);
			Validate.notNull(refInnerEvent, "未找到基准模板事件%s", eventName);
			TemplateEventEntity newEventEntity = kuiperToolkitService.copyObjectByWhiteList(refInnerEvent,
					TemplateEventEntity.class, HashSet.class, ArrayList.class, "");
			newEventEntity.setId(null);
			newEventEntity.setTemplate(model.getNewTemplate());
			newEvents.add(newEventEntity);
		}

		// All collected events are saved together under the new template's id.
		templateEventService.save(model.getNewTemplate().getId(), newEvents);
	}

	/**
	 * 处理可见性信息
	 */
	private void processVisibilities(StaticTemplateMergeModel model) {
		TemplateEntity refTemplate = model.getReferenceTemplate();
		TemplateEntity mergedTemplate = model.getMergedTemplate();
		Set<TemplateVisibilityEntity> refVisibilities = templateVisibilityService.findDetailsByTemplateId(refTemplate.getId());
		// Both templates must have visibilities, and each must contain one named create;
		// visibilities with other names are not carried into the new template.
		Validate.notEmpty(refVisibilities, "基准表单模板的可见性不能为空，请检查!!");
		Set<TemplateVisibilityEntity> mergedVisibilities = templateVisibilityService.findDetailsByTemplateId(mergedTemplate.getId());
		Validate.notEmpty(mergedVisibilities, "待合并表单模板的可见性不能为空，请检查!!");

		// 只基于两边的create可见性进行合并
		TemplateVisibilityEntity refVisibility = refVisibilities.stream()
				.filter(e -> StringUtils.equals(e.getVisibilityName(), "create")).findAny().orElse(null);
		TemplateVisibilityEntity mergedVisibility = mergedVisibilities.stream()
				.filter(e -> StringUtils.equals(e.getVisibilityName(), "create")).findAny().orElse(null);
		Validate.isTrue(refVisibility != null && mergedVisibility != null, "合并模板时，未发现create可见性信息，请检查!!");

		Set<TemplateVisibilityEntity> newVisibilities = Sets.newHashSet();
		this.buildTemplateVisibility(newVisibilities, refVisibility, mergedVisibility, model.getNewTemplate());
		// The service returns the saved set, which replaces the new template's visibility
		// collection.
		Set<TemplateVisibilityEntity> visibilities = templateVisibilityService.save(model.getNewTemplate(), newVisibilities);
		model.getNewTemplate().setVisibility(visibilities);
	}

	/**
	 * 构建新模板的可见性信息
	 * <p>
	 * 可见性本身复制自待合并模板，其属性和按钮按以下规则合并
	 * <p>
	 * >> 表单可见属性和按钮 <br/>
	 * >> 1. 基础属性，则以基准为主。 <br/>
	 * >> 2. 扩展属性，则以待合并为主。
	 *
	 * @param sets 结果集
	 * @param refVisibility 基准表单可见性
	 */
	private void buildTemplateVisibility(Set<TemplateVisibilityEntity> sets, TemplateVisibilityEntity refVisibility, TemplateVisibilityEntity mergedVisibility, TemplateEntity template) {
		// The visibility record itself is copied from the merged template; its attribute and
		// button sets are reset to empty so that only the merged lists built below are attached.
		TemplateVisibilityEntity newVisibility = kuiperToolkitService.copyObjectByWhiteList(mergedVisibility,
				TemplateVisibilityEntity.class, HashSet.class, ArrayList.class, "");
		newVisibility.setId(null);
		newVisibility.setTemplate(template);
		newVisibility.setAttributes(Sets.newHashSet());
		newVisibility.setButtons(Sets.newHashSet());
		sets.add(newVisibility);

		// Attributes are loaded through the ids of the two source visibilities and matched by
		// attribute name.
		Set<TemplateVisibilityAttributesEntity> refAttributes = templateVisibilityAttributesRepository.findByVisiblId(refVisibility.getId());
		Validate.notEmpty(refAttributes, "基准表单模板的可见性属性不能为空，请检查!!");
		Set<TemplateVisibilityAttributesEntity> mergedAttributes = templateVisibilityAttributesRepository.findByVisiblId(mergedVisibility.getId());
		Validate.notEmpty(mergedAttributes, "待合并表单模板的可见性属性不能为空，请检查!!");

		Set<String> intersections = this.intersections(refAttributes, mergedAttributes, TemplateVisibilityAttributesEntity::getAttributeName);
		Set<String> refMergedDiff = this.differences(refAttributes, mergedAttributes, TemplateVisibilityAttributesEntity::getAttributeName, true);
		Set<String> mergedRefDiff = this.differences(refAttributes, mergedAttributes, TemplateVisibilityAttributesEntity::getAttributeName, false);

		// Shared extension attributes take the merged settings and shared base attributes the
		// reference settings, the same rule used for control events.
		for (String propertyName : intersections) {
			if (this.matchExt(true, propertyName)) {
				TemplateVisibilityAttributesEntity mergedAttribute = mergedAttributes.stream()
						.filter(e -> StringUtils.equals(propertyName, e.getAttributeName())).findFirst().orElse(null);
				Validate.notNull(mergedAttribute, "未找到待合并模板可见性属性%s", propertyName);
				TemplateVisibilityAttributesEntity newAttributeEntity = kuiperToolkitService.copyObjectByWhiteList(mergedAttribute,
						TemplateVisibilityAttributesEntity.class, HashSet.class, ArrayList.class, "");
				newAttributeEntity.setId(null);
				newAttributeEntity.setTemplateVisibility(newVisibility);
				newVisibility.getAttributes().add(newAttributeEntity);
				continue;
			}

			TemplateVisibilityAttributesEntity refAttribute = refAttributes.stream()
					.filter(e -> StringUtils.equals(propertyName, e.getAttributeName())).findFirst().orElse(null);
			Validate.notNull(refAttribute, "未找到基准模板可见性属性%s", propertyName);
			TemplateVisibilityAttributesEntity newAttributeEntity = kuiperToolkitService.copyObjectByWhiteList(refAttribute,
					TemplateVisibilityAttributesEntity.class, HashSet.class, ArrayList.class, "");
			newAttributeEntity.setId(null);
			newAttributeEntity.setTemplateVisibility(newVisibility);
			newVisibility.getAttributes().add(newAttributeEntity);
		}

		// 基准模板独有的可见性
		for (String propertyName : refMergedDiff) {
			TemplateVisibilityAttributesEntity refAttribute = refAttributes.stream()
					.filter(e -> StringUtils.equals(propertyName, e.getAttributeName())).findFirst().orElse(null);
			Validate.notNull(refAttribute, "未找到基准模板可见性属性%s", propertyName);
			TemplateVisibilityAttributesEntity newAttributeEntity = kuiperToolkitService.copyObjectByWhiteList(refAttribute,
					TemplateVisibilityAttributesEntity.class, HashSet.class, ArrayList.class, "");
			newAttributeEntity.setId(null);
			newAttributeEntity.setTemplateVisibility(newVisibility);
			newVisibility.getAttributes().add(newAttributeEntity);
		}

		// 待合并模板独有的可见性
		for (String propertyName : mergedRefDiff) {
			TemplateVisibilityAttributesEntity mergedAttribute = mergedAttributes.stream()
					.filter(e -> StringUtils.equals(propertyName, e.getAttributeName())).findFirst().orElse(null);
			Validate.notNull(mergedAttribute, "未找到待合并模板可见性属性%s", propertyName);
			TemplateVisibilityAttributesEntity newAttributeEntity = kuiperToolkitService.copyObjectByWhiteList(mergedAttribute,
					TemplateVisibilityAttributesEntity.class, HashSet.class, ArrayList.class, "");
			newAttributeEntity.setId(null);
			// A base attribute found only on the merged template gets visibility type 3;
			// merged-only extension attributes keep the type they were copied with.
			if (this.matchExt(false, propertyName)) {
				newAttributeEntity.setVisibilityType(3);
			}
			newAttributeEntity.setTemplateVisibility(newVisibility);
			newVisibility.getAttributes().add(newAttributeEntity);
		}

		// 处理可见性按钮的合并逻辑
		Set<TemplateVisibilityButtonsEntity> refButtons = templateVisibilityButtonRepository.findByVisiblId(refVisibility.getId());
		Validate.notEmpty(refAttributes, "基准表单模板的可见性按钮不能为空，请检查!!");
		Set<TemplateVisibilityButtonsEntity> mergedButtons = templateVisibilityButtonRepository.findByVisiblId(mergedVisibility.getId());
		Validate.notEmpty(mergedAttributes, "待合并表单模板的可见性按钮不能为空，请检查!!");

		// Buttons are matched by controller id. Shared and merged-only buttons come from the
		// merged template and reference-only ones from the reference, with no base/extension
		// split.
		intersections = this.intersections(refButtons, mergedButtons, TemplateVisibilityButtonsEntity::getControllerId);
		refMergedDiff = this.differences(refButtons, mergedButtons, TemplateVisibilityButtonsEntity::getControllerId, true);
		mergedRefDiff = this.differences(refButtons, mergedButtons, TemplateVisibilityButtonsEntity::getControllerId, false);
		for (String propertyName : Sets.union(intersections, mergedRefDiff)) {
			TemplateVisibilityButtonsEntity mergedButton = mergedButtons.stream()
					.filter(e -> StringUtils.equals(propertyName, e.getControllerId())).findFirst().orElse(null);
			Validate.notNull(mergedButton, "未找到待合并模板按钮控件%s", propertyName);
			TemplateVisibilityButtonsEntity newButtonEntity = kuiperToolkitService.copyObjectByWhiteList(mergedButton,
					TemplateVisibilityButtonsEntity.class, HashSet.class, ArrayList.class, "");
			newButtonEntity.setId(null);
			newButtonEntity.setTemplateVisibility(newVisibility);
			newVisibility.getButtons().add(newButtonEntity);
		}

		for (String propertyName : refMergedDiff) {
			TemplateVisibilityButtonsEntity refButton = refButtons.stream()
					.filter(e -> StringUtils.equals(propertyName, e.getControllerId())).findFirst().orElse(null);
			Validate.notNull(refButton, "未找到基准模板按钮控件%s", propertyName);
			TemplateVisibilityButtonsEntity newButtonEntity = kuiperToolkitService.copyObjectByWhiteList(refButton,
					TemplateVisibilityButtonsEntity.class, HashSet.class, ArrayList.class, "");
			newButtonEntity.setId(null);
			newButtonEntity.setTemplateVisibility(newVisibility);
			newVisibility.getButtons().add(newButtonEntity);
		}
	}

	/**
	 * 匹配扩展字段
	 *
	 * @param matchExt 检索是否是扩展字段？
	 * @param fieldName 字段名
	 */
	private boolean matchExt(boolean matchExt, String fieldName) {
		// The flag selects the test: true asks whether the name is an extension field, false
		// whether it is a base field, and the two answers are exact complements. Example:
		// matchExt(true, ext5) is true and matchExt(false, ext5) is false; for title the results
		// flip.
		return matchExt ?
				(Pattern.matches(EXT_PATTERN, fieldName) || Pattern.matches(EXTEND_PATTERN, fieldName))
				: (!Pattern.matches(EXT_PATTERN, fieldName) && !Pattern.matches(EXTEND_PATTERN, fieldName)) ;
	}
}
