/*
 * Builds, stores, copies, deletes and reads the visibility settings of form templates. A
 * visibility is a named record that holds one attribute row per control and layout type, plus its
 * button rows. The two init methods each create one undeletable "create" visibility for a static
 * or dynamic template and save it first. They then walk the model's plain properties,
 * many-to-one/many-to-many relations, one-to-many items and one-to-one groups, descending into
 * nested models with a name plus "-" prefix. save compares submitted visibilities with stored ones
 * by name and deletes, adds or updates them, while upgrade copies visibilities field by field onto
 * a new template and the find methods default to the PC layout.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateGroupEntity;
import com.torvevio.platform.formengine.entity.TemplateItemEntity;
import com.torvevio.platform.formengine.entity.TemplatePropertyEntity;
import com.torvevio.platform.formengine.entity.TemplateRelationEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityAttributesEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityButtonsEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityEntity;
import com.torvevio.platform.formengine.entity.UuidEntity;
import com.torvevio.platform.formengine.starter.common.enums.TemplateLayoutTypeEnum;
import com.torvevio.platform.formengine.starter.repository.InstanceActivityRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateVisibilityAttributesRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateVisibilityButtonRepository;
import com.torvevio.platform.formengine.starter.repository.TemplateVisibilityRepository;
import com.torvevio.platform.formengine.starter.service.KuiperStaticPersistentService;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.TemplateVisibilityAttributeService;
import com.torvevio.platform.formengine.starter.service.TemplateVisibilityButtonService;
import com.torvevio.platform.formengine.starter.service.TemplateVisibilityService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;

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
 * <p>
 * 模板控件可见性操作服务实现类
 * </p>
 */
@Service("TemplateVisibilityServiceImpl")
public class TemplateVisibilityServiceImpl implements TemplateVisibilityService {
	/**
	 * 控件编号分隔符
	 */
	private static final String CONTROLLER_ID_SPLIT = "-";
	/**
	 * 控件编号拼接后缀
	 */
	private static final String CONTROLLER_ID_SUFFIX = "Attri";
	/**
	 * 可见性参数作业的配置名称
	 */
	private static final String VISIBILITY_CREATE = "create";

	/**
	 * Stores the visibility rows themselves; attribute and button rows go through their own
	 * repositories or services, and every write path here saves a visibility before its children
	 * because the children reference it.
	 */
	@Autowired
	private TemplateVisibilityRepository templateVisibilityRepository;
	@Autowired
	private TemplateVisibilityAttributesRepository templateVisibilityAttributesRepository;
	@Autowired
	private TemplateVisibilityButtonRepository templateVisibilityButtonRepository;
	@Autowired
	private TemplateService templateService;
	/**
	 * Selected by bean name; used only in save to split submitted and stored visibilities into
	 * delete, update and add sets.
	 */
	@Autowired
	@Qualifier("KuiperToolkitService")
	private KuiperToolkitService kuiperToolkitService;
	@Autowired
	private KuiperStaticPersistentService kuiperStaticPersistentService;
	/**
	 * Counts instance activities per visibility; save refuses to delete a visibility whose count
	 * is above zero.
	 */
	@Autowired
	private InstanceActivityRepository instanceActivityRepository;
	@Autowired
	private TemplateVisibilityButtonService templateVisibilityButtonService;
	@Autowired
	private TemplateVisibilityAttributeService templateVisibilityAttributeService;

	/**
	 * <p>
	 * 通过模板编号和主静态模型的信息，初始化主静态模型的可见性信息;<br/>
	 * 最终该方法会返回一个可见性集合，该集合只会包含一个可见性结果;<br/>
	 * 可见性名称为：”create“<br/>
	 * 该控件是否允许删除为 ：false<br/>
	 * 创建时间为：当前时间<br/>
	 * 该可见性中包含相关控件指令集合<br/>
	 * </p>
	 *
	 * @param templateId  模板编号
	 * @param persistentClass 主静态模型类
	 * @return 模板控件可见性的集合信息
	 */
	@Override
	@Transactional
	public Set<TemplateVisibilityEntity> initStaticTemplateVisibilities(String templateId,
			PersistentClass persistentClass) {
		// Both arguments are checked before any lookup or write, so bad input leaves the database
		// untouched.
		Validate.notBlank(templateId, "表单模板编号必须传入!!");
		Validate.notNull(persistentClass, "静态模型的信息必须传入!!");
		// 获取模板信息
		TemplateEntity template = templateService.findById(templateId);
		Validate.notNull(template, "未找到指定的表单模板信息!!");
		// Only a template whose type is exactly "static" passes; a null type fails here too.
		// Dynamic templates go through initDynamicTemplateVisibilities, which walks template
		// entities instead of a persistent class.
		Validate.isTrue("static".equals(template.getType()), "该初始化方法只能针对静态模版");
		// 创建默认create 静态模型可见性实体信息
		TemplateVisibilityEntity templateVisibility = new TemplateVisibilityEntity();
		// 设置是否可删除 ,该模板类型不允许删除
		templateVisibility.setCanDelete(false);
		// 设置创建时间
		templateVisibility.setCreateTime(new Date());
		// 设置名称为create
		templateVisibility.setVisibilityName(VISIBILITY_CREATE);
		// 设置可见性模版信息
		templateVisibility.setTemplate(template);
		// 持久化该模板信息
		templateVisibilityRepository.save(templateVisibility);
		// 初始化默认的create模板下的控件属性信息 , 下面为该模板可用的控件可见性的信息
		Set<TemplateVisibilityAttributesEntity> attributes = initStaticTemplateVisibilityAttributes(templateVisibility, persistentClass);
		// 持久化属性信息
		if (!CollectionUtils.isEmpty(attributes)) {
			// The visibility was saved before the walk, so each attribute built from it already
			// points at a persisted parent; the attributes are saved in one batch call, and the
			// call is skipped when the model yields no fields.
			templateVisibilityAttributesRepository.save(attributes);
		}
		// 把控件可见性数据设置给可见性信息
		templateVisibility.setAttributes(attributes);
		// The caller gets an immutable one-element set holding the saved visibility with its
		// attributes attached.
		return Collections.singleton(templateVisibility);
	}

	/**
	 * <p>
	 * 初始化默认的create可见性数据属性信息<br/>
	 * </p>
	 * 
	 * @param templateVisibility 当前可见性信息
	 * @param persistentClass 主静态模型
	 * @return 可见性属性集合信息
	 */
	private Set<TemplateVisibilityAttributesEntity> initStaticTemplateVisibilityAttributes(
			TemplateVisibilityEntity templateVisibility, PersistentClass persistentClass) {
		// Collects the top-level model's attributes in four passes with an empty prefix, so a
		// property "name" gives attribute name "name" and controller id "nameAttri".
		Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(64);
		// 初始化当前模型中的基本属性
		attributes.addAll(initStaticTemplateVisibilityPropertiesAttributes(templateVisibility, persistentClass, ""));
		// 初始化多对一
		attributes.addAll(initStaticTemplateVisibilityRelationsAttributes(templateVisibility, persistentClass, "", null));
		// 初始化一对多明细
		attributes.addAll(initStaticTemplateVisibilityItemsAttributes(templateVisibility, persistentClass, ""));
		// 初始化嵌套从模型一对一属性
		attributes.addAll(initStaticTemplateVisibilityGroupAttributes(templateVisibility, persistentClass));
		// Each field contributes one attribute per TemplateLayoutTypeEnum value, so a model with 3
		// plain properties and two layout values yields 6 property attributes.
		return attributes;
	}

	/**
	 * <p>
	 * 处理一对一模型可见性数据<br/>
	 * 该方法,只能用户处理主模型中的一对一关联,最多就是处理到二级就结束，即:<br/>
	 * 子模型中只能操作基本类型、多对一关联和一对多的明细<br/>
	 * </p>
	 * 
	 * @param templateVisibility 当前可见性信息
	 * @param persistentClass 主静态模型信息
	 * @return 主静态一对一模型可见性属性数据
	 */
	private Set<TemplateVisibilityAttributesEntity> initStaticTemplateVisibilityGroupAttributes(
			TemplateVisibilityEntity templateVisibility, PersistentClass persistentClass) {
		// Each one-to-one relation yields its own group control plus the attributes of the related
		// model, named under the relation name and "-".
		Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(64);
		// 获取所有的一对一属性
		List<PersistentRelation> relations = persistentClass.getRelations().stream()
				.filter(relationItem -> PersistentRelation.RelationType.OneToOne.equals(relationItem.getRelationType()))
				.collect(Collectors.toList());
		// 遍历每个一对一项
		for (PersistentRelation relation : relations) {
			// 获取当前属性的名称
			String propertyName = relation.getPropertyName();
			// 遍历控件布局枚举，设置pc和mobile的控件可见性信息
			for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
				// Group controls are only built for top-level one-to-one relations, so no prefix
				// is used: relation "address" gives controller id "addressAttri".
				String controllerId = StringUtils.join(new String[] { propertyName, CONTROLLER_ID_SUFFIX });
				Integer visibilityType;
				// Type 2 when the relation may be inserted or updated, type 1 when neither is
				// allowed.
				if (relation.getCanInsert() || relation.getCanUpdate()) {
					visibilityType = 2;
				} else {
					visibilityType = 1;
				}
				// 构建可见性属性数据
				TemplateVisibilityAttributesEntity attribute = initAttribute(templateVisibility,
						relation.getPropertyName(), controllerId, relation.getNullable(), layoutTypeEnum.getType(), visibilityType);
				attributes.add(attribute);
			}
			// 初始化子静态模型的可见性数据
			String idPrefix = StringUtils.join(new String[] { propertyName, CONTROLLER_ID_SPLIT });
			PersistentClass newPersistentClass = this.kuiperStaticPersistentService
					.findByPersistentClass(relation.getPropertyClass());
			// The related class must be known to the static persistent service; a missing one
			// aborts the whole initialisation, and under @Transactional the already saved
			// visibility is rolled back too.
			Validate.notNull(newPersistentClass, "在初始化主静态模型时发现NULL关联信息，请联系表单引擎开发团队!!");
			// 子模型基本类型
			attributes.addAll(initStaticTemplateVisibilityPropertiesAttributes(templateVisibility, newPersistentClass,
					idPrefix));
			// 非一对一关联属性
			attributes.addAll(initStaticTemplateVisibilityRelationsAttributes(templateVisibility, newPersistentClass,
					idPrefix, relation));
			// 子模型明细数据
			attributes.addAll(initStaticTemplateVisibilityItemsAttributes(templateVisibility, newPersistentClass,
					idPrefix));
		}
		// The related model's own one-to-one relations are not walked, so group nesting stops at
		// the second level.
		return attributes;
	}

	/**
	 * <p>
	 * 初始化从静态模型明细控件可见性的信息<br/>
	 * 其中该方法最多只能处理到二级静态模型的明细<br/>
	 * 即：下面只会有：我主属性、主多对一、主明细、我子属性、子多对一、子明细<br/>
	 * </p>
	 * 
	 * @param templateVisibility 当前模型的控件可见性信息
	 * @param persistentClass 主模型信息
	 * @param idPrefix 前缀
	 * @return 属性集合信息
	 */
	private Set<TemplateVisibilityAttributesEntity> initStaticTemplateVisibilityItemsAttributes(
			TemplateVisibilityEntity templateVisibility, PersistentClass persistentClass, String idPrefix) {
		// For each one-to-many relation: one item control per layout type, then the detail model's
		// properties and many-to-one/many-to-many relations under an extended prefix. The detail
		// model's own items and one-to-one relations are not walked.
		Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<TemplateVisibilityAttributesEntity>(16);
		// 获取所有的明细静态模型
		List<PersistentRelation> relations = persistentClass.getRelations().stream()
				.filter(relationItem -> PersistentRelation.RelationType.OneToMany.equals(relationItem.getRelationType()))
				.collect(Collectors.toList());
		// 遍历
		for (PersistentRelation relation : relations) {
			// 获取当前属性的名称
			String propertyName = relation.getPropertyName();
			// 遍历控件布局枚举，设置pc和mobile的控件可见性信息
			for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
				// With prefix "" and relation "lines" this gives "lines"; when called from the
				// group pass with "address-" it gives "address-lines".
				String attributeName = StringUtils.join(new String[] { idPrefix, propertyName });
				String controllerId = StringUtils.join(new String[] { idPrefix, propertyName, CONTROLLER_ID_SUFFIX });
				Integer visibilityType;
				if (relation.getCanInsert() || relation.getCanUpdate()) {
					visibilityType = 2;
				} else {
					visibilityType = 1;
				}
				// 构建可见性属性数据
				TemplateVisibilityAttributesEntity attribute = initAttribute(templateVisibility, attributeName,
						controllerId, relation.getNullable(), layoutTypeEnum.getType(), visibilityType);
				attributes.add(attribute);
			}
			// 获取当前明细模型信息
			PersistentClass newPersistentClass = this.kuiperStaticPersistentService
					.findByPersistentClass(relation.getPropertyClass());
			// Same guard as in the group pass: an unregistered detail class aborts the whole call.
			Validate.notNull(newPersistentClass, "在初始化主静态模型时发现NULL关联信息，请联系表单引擎开发团队!!");
			// 设置下级的前缀
			String newIdPrefix = StringUtils.join(new String[] { idPrefix, propertyName, CONTROLLER_ID_SPLIT });
			// 子模型基本类型
			attributes.addAll(initStaticTemplateVisibilityPropertiesAttributes(templateVisibility, newPersistentClass,
					newIdPrefix));
			// 子模型多对一关联
			attributes.addAll(initStaticTemplateVisibilityRelationsAttributes(templateVisibility, newPersistentClass,
					newIdPrefix, relation));
		}
		// The item relation was passed as parentRelation, so the relation pass skipped any link
		// from the detail model whose target is the class that owns the item relation.
		return attributes;
	}

	/**
	 * <p>
	 * 初始化该静态模型的关联属性信息，此时默认只有关联属性可控，明细不可控制<br/>
	 * </p>
	 * 
	 * @param templateVisibility 控件可见性信息
	 * @param persistentClass 当前模型信息
	 * @param idPrefix 前缀
	 * @param parentRelation 主静态模型的父模型的设置信息
	 * @return 可见性属性集合
	 */
	private Set<TemplateVisibilityAttributesEntity> initStaticTemplateVisibilityRelationsAttributes(
			TemplateVisibilityEntity templateVisibility, PersistentClass persistentClass, String idPrefix,
			PersistentRelation parentRelation) {
		// Only many-to-one and many-to-many relations produce attributes here, and nothing
		// recurses into the related model, so it contributes just its link control.
		Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(64);
		// 得到过滤后的多对一集合或者多对多集合
		List<PersistentRelation> persistentRelations = persistentClass.getRelations().stream().filter(
				relationItem -> (PersistentRelation.RelationType.ManyToOne.equals(relationItem.getRelationType())
						|| PersistentRelation.RelationType.ManyToMany.equals(relationItem.getRelationType()))
						// 父关联信息为空,或者该关联关系不指向父静态模型（进行循环引用阻断）
						&& (parentRelation == null
								|| !parentRelation.getPersistentClassName().equals(relationItem.getPropertyClass())))
				.collect(Collectors.toList());
		// 遍历每个多对一关联
		for (PersistentRelation relation : persistentRelations) {
			// 遍历控件布局枚举，设置pc和mobile的控件可见性信息
			String propertyName = relation.getPropertyName();
			for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
				// Same naming as elsewhere: prefix "address-" and relation "owner" give
				// "address-owner" and "address-ownerAttri".
				String attributeName = StringUtils.join(new String[] { idPrefix, propertyName });
				String controllerId = StringUtils.join(new String[] { idPrefix, propertyName, CONTROLLER_ID_SUFFIX });
				Integer visibilityType;
				// Type 2 when the relation allows insert or update, otherwise 1; nullable is
				// copied from the relation as it is.
				if (relation.getCanInsert() || relation.getCanUpdate()) {
					visibilityType = 2;
				} else {
					visibilityType = 1;
				}
				// 构建可见性属性数据
				TemplateVisibilityAttributesEntity attribute = initAttribute(templateVisibility, attributeName,
						controllerId, relation.getNullable(), layoutTypeEnum.getType(), visibilityType);
				attributes.add(attribute);
			}
		}
		// Empty when the model has no such relations, or when every one of them points back at the
		// owner of parentRelation.
		return attributes;
	}

	/**
	 * <p>
	 * 处理静态模型的基本类型属性
	 * </p>
	 * 
	 * @param templateVisibility 可见性数据
	 * @param persistentClass 主静态模型
	 * @param idPrefix 属性前缀
	 * @return 可见性集合数据
	 */
	private Set<TemplateVisibilityAttributesEntity> initStaticTemplateVisibilityPropertiesAttributes(
			TemplateVisibilityEntity templateVisibility, PersistentClass persistentClass, String idPrefix) {
		// One attribute per plain property and layout type; unlike relations, the type comes from
		// isReadOnly, so a primary key stays at type 1 even if it is insertable.
		Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<TemplateVisibilityAttributesEntity>(16);
		// 获取所有的基本静态模型
		List<PersistentProperty> properties = persistentClass.getProperties();
		// 遍历
		for (PersistentProperty property : properties) {
			// 遍历控件布局枚举，设置pc和mobile的控件可见性信息
			for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
				String attributeName = StringUtils.join(new String[] { idPrefix, property.getPropertyName() });
				String controllerId = StringUtils
						.join(new String[] { idPrefix, property.getPropertyName(), CONTROLLER_ID_SUFFIX });
				Integer visibilityType;
				// attributeName already carries the prefix, so only a top-level "formInstanceId"
				// matches the name check; "address-formInstanceId" is judged by its flags alone.
				if (isReadOnly(property, attributeName)) {
					visibilityType = 1;
				} else {
					visibilityType = 2;
				}
				// 构建可见性属性数据
				TemplateVisibilityAttributesEntity attribute = initAttribute(templateVisibility, attributeName,
						controllerId, property.getNullable(), layoutTypeEnum.getType(), visibilityType);
				attributes.add(attribute);
			}
		}
		return attributes;
	}

	/**
	 * <p>
	 * 判断静态模型属性是否是只读属性<br/>
	 * </p>
	 * 
	 * @param property 属性
	 * @param attributeName 属性名称
	 * @return 是否是只读属性
	 */
	private boolean isReadOnly(PersistentProperty property, String attributeName) {
		// && binds tighter than ||, so this reads: primary key, or named "formInstanceId", or
		// neither insertable nor updatable. Example: not a key, canInsert false, canUpdate true
		// gives false, so the field is writable.
		return property.getPrimaryKey() || StringUtils.equals(attributeName, "formInstanceId")
				|| !property.getCanInsert() && !property.getCanUpdate();
	}

	/**
	 * <p>
	 * 判断动态模型属性是否是只读属性<br/>
	 * </p>
	 * 
	 * @param templateProperty 属性
	 * @param attributeName 属性名称
	 * @return 是否是只读属性
	 */
	private boolean isReadOnly(TemplatePropertyEntity templateProperty, String attributeName) {
		// Unlike the static check, a missing insert or update flag counts as true, so a property
		// with both flags null is read-only only when it is a key or "formInstanceId".
		boolean canInsert = templateProperty.getCanInsert() == null ? true : templateProperty.getCanInsert();
		boolean canUpdate = templateProperty.getCanUpdate() == null ? true : templateProperty.getCanUpdate();
		// Same precedence as the static check: a key or the instance id field is read-only
		// whatever its flags say.
		return templateProperty.getPrimaryKey() || StringUtils.equals(attributeName, "formInstanceId")
				|| !canInsert && !canUpdate;
	}

	/**
	 * <p>
	 * 通过模板编号和动态模型的信息，初始化动态模型的可见性信息;<br/>
	 * 最终该方法会返回一个可见性集合，该集合只会包含一个可见性结果;<br/>
	 * 可见性名称为：”create“<br/>
	 * 该可见性是否允许删除为 ：false<br/>
	 * 创建时间为：当前时间<br/>
	 * 不会初始化可见性按钮相关;<br/>
	 * </p>
	 * 
	 * @param template 当前模型信息
	 * @return 模板控件可见性的集合信息
	 */
	@Override
	@Transactional
	public Set<TemplateVisibilityEntity> initDynamicTemplateVisibilities(TemplateEntity template) {
		// Takes the template entity directly instead of looking it up by id; StringUtils.equals
		// makes a null type fail this check instead of throwing a null dereference.
		Validate.notNull(template, "未找到指定的表单模板信息!!");
		Validate.isTrue(StringUtils.equals(template.getType(), "dynamic"), "该初始化过程只能针对动态模板!!");
		// 初始化create控件可见性数据
		TemplateVisibilityEntity templateVisibility = new TemplateVisibilityEntity();
		// 控件可见性不允许删除
		templateVisibility.setCanDelete(false);
		// 创建时间为当前时间
		templateVisibility.setCreateTime(new Date());
		// 创建名称为create
		templateVisibility.setVisibilityName(VISIBILITY_CREATE);
		// 设置可见性模板
		templateVisibility.setTemplate(template);
		// 持久化当前可见性数据
		templateVisibilityRepository.save(templateVisibility);
		// 构建可见性属性数据
		Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<TemplateVisibilityAttributesEntity>(64);
		// 基本属性数据
		attributes.addAll(initDynamicTemplateVisibilityPropertyAttributes(template.getProperties(), templateVisibility,
				""));
		// 多对一关联属性
		attributes.addAll(
				initDynamicTemplateVisibilityRelationAttributes(template.getRelations(), templateVisibility, ""));
		// 明细属性数据
		attributes.addAll(
				initDynamicTemplateVisibilityItemAttributes(template.getItemRelations(), templateVisibility, ""));
		// 级联（一对一）属性数据
		attributes.addAll(initDynamicTemplateVisibilityGroupAttributes(template.getGroupRelations(), templateVisibility));
		// 持久化属性数据
		if (!CollectionUtils.isEmpty(attributes)) {
			// Saved only after all four passes, in one batch; a template with no fields still
			// keeps its saved visibility, now with an empty attribute set.
			templateVisibilityAttributesRepository.save(attributes);
		}
		// 设置属性数据
		templateVisibility.setAttributes(attributes);
		// 动态模板无可见性按钮数据，故将该按钮的可见性数据设置为null
		templateVisibility.setButtons(null);
		// As in the static variant, the caller gets an immutable one-element set.
		return Collections.singleton(templateVisibility);
	}

	/**
	 * <p>
	 * 通过动态模板中的一对一(嵌套模型)关联信息，构造相关可见性集合信息<br/>
	 * </p>
	 * 
	 * @param groups 一对一关联模型列表集合
	 * @param templateVisibility 可见性信息
	 * @return 可见性属性集合
	 */
	private Set<TemplateVisibilityAttributesEntity> initDynamicTemplateVisibilityGroupAttributes(
			Set<TemplateGroupEntity> groups, TemplateVisibilityEntity templateVisibility) {
		// A null or empty group set gives an empty result. Group controls are always built as
		// nullable with type 2, whatever the group entity holds.
		Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(32);
		if (CollectionUtils.isEmpty(groups)) {
			return attributes;
		}
		for (TemplateGroupEntity group : groups) {
			// 循环构造当前关联的控件属性信息
			for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
				// Groups are walked only at the top level, so no prefix is used: group "address"
				// gives "addressAttri", and its children get the prefix "address-".
				String controllerId = StringUtils.join(new String[] { group.getPropertyName(), CONTROLLER_ID_SUFFIX });
				TemplateVisibilityAttributesEntity attribute = initAttribute(templateVisibility,
						group.getPropertyName(), controllerId, true, layoutTypeEnum.getType(), 2);
				attributes.add(attribute);
			}
			// The group's items receive this prefix and extend it again, so an item "lines" inside
			// it yields children under "address-lines-".
			String newIdPrefix = group.getPropertyName() + CONTROLLER_ID_SPLIT;
			// 基本属性数据
			attributes.addAll(initDynamicTemplateVisibilityPropertyAttributes(group.getProperties(), templateVisibility,
					newIdPrefix));
			// 多对一关联属性
			attributes.addAll(initDynamicTemplateVisibilityRelationAttributes(group.getRelations(), templateVisibility,
					newIdPrefix));
			// 明细属性数据
			attributes.addAll(initDynamicTemplateVisibilityItemAttributes(group.getItemRelations(), templateVisibility,
					newIdPrefix));
		}
		return attributes;
	}

	/**
	 * <p>
	 * 通过动态模板中的明细数据，构造可见性属性信息
	 * </p>
	 * 
	 * @param items              明细数据
	 * @param templateVisibility 当前可见性信息
	 * @param idPrefix           前缀
	 * @return 可见性属性集合
	 */
	private Set<TemplateVisibilityAttributesEntity> initDynamicTemplateVisibilityItemAttributes(
			Set<TemplateItemEntity> items, TemplateVisibilityEntity templateVisibility, String idPrefix) {
		// Null or empty input returns an empty set. Item controls, like group controls, are fixed
		// to nullable and type 2.
		Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<TemplateVisibilityAttributesEntity>(32);
		if (CollectionUtils.isEmpty(items)) {
			return attributes;
		}
		// 遍历每个明细项
		for (TemplateItemEntity item : items) {
			// 循环构造当前关联的控件属性信息
			for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
				// Prefix "" and item "lines" give "lines"; inside group "address" the result is
				// "address-lines".
				String attributeName = StringUtils.join(new String[] { idPrefix, item.getPropertyName() });
				String controllerId = StringUtils.join(new String[] { idPrefix, item.getPropertyName(), CONTROLLER_ID_SUFFIX });
				TemplateVisibilityAttributesEntity attribute = initAttribute(templateVisibility, attributeName,
						controllerId, true, layoutTypeEnum.getType(), 2);
				attributes.add(attribute);
			}
			// Prefix for the item's own fields, e.g. "" + "lines" + "-" = "lines-". Item relations
			// are walked here, but nested items are not.
			String newIdPrefix = idPrefix + item.getPropertyName() + CONTROLLER_ID_SPLIT;
			// 基本属性数据
			attributes.addAll(initDynamicTemplateVisibilityPropertyAttributes(item.getProperties(), templateVisibility,
					newIdPrefix));
			// 关联属性数据
			attributes.addAll(initDynamicTemplateVisibilityRelationAttributes(item.getRelations(), templateVisibility,
					newIdPrefix));
		}
		return attributes;
	}

	/**
	 * <p>
	 * 通过动态模板中的多对一数据，构造相关可见性属性信息<br/>
	 * </p>
	 * 
	 * @param relations          多对一数据
	 * @param templateVisibility 当前可见性信息
	 * @param idPrefix           属性数据的前缀
	 * @return 属性数据集合
	 */
	private Set<TemplateVisibilityAttributesEntity> initDynamicTemplateVisibilityRelationAttributes(
			Set<TemplateRelationEntity> relations, TemplateVisibilityEntity templateVisibility, String idPrefix) {
		// Null or empty input returns an empty set.
		Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<>(16);
		if (CollectionUtils.isEmpty(relations)) {
			return attributes;
		}
		// 遍历每个多对一关联，封装关联 的属性和控件信息
		for (TemplateRelationEntity relation : relations) {
			// A relation marked as a back property yields no control for any layout type.
			if (relation.getBackProperty()) {
				continue;
			}
			// 循环构造当前多对一关联控件属性信息
			for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
				String attributeName = StringUtils.join(new String[] { idPrefix, relation.getPropertyName() });
				String controllerId = StringUtils.join(new String[] { idPrefix, relation.getPropertyName(), CONTROLLER_ID_SUFFIX });
				// 获取属性是否可为空，未设置时视为可为空
				boolean nullable = relation.getNullable() == null ? true : relation.getNullable();
				// 未设置时视为可新增、可修改
				boolean canInsert = relation.getCanInsert() == null ? true : relation.getCanInsert();
				boolean canUpdate = relation.getCanUpdate() == null ? true : relation.getCanUpdate();
				Integer visibilityType;
				// Because null flags default to true, a relation with no flags set is both
				// writable (type 2) and nullable.
				if (canInsert || canUpdate) {
					visibilityType = 2;
				} else {
					visibilityType = 1;
				}
				TemplateVisibilityAttributesEntity attribute = initAttribute(templateVisibility, attributeName,
						controllerId, nullable, layoutTypeEnum.getType(), visibilityType);
				attributes.add(attribute);
			}
		}
		return attributes;
	}

	/**
	 * <p>
	 * 初始化模板可见性信息中的属性信息<br/>
	 * </p>
	 * 
	 * @param templateProperties 动态模板属性数据
	 * @param templateVisibility 当前可见性信息
	 * @param idPrefix           属性数据的前缀
	 * @return 属性数据集合
	 */
	private Set<TemplateVisibilityAttributesEntity> initDynamicTemplateVisibilityPropertyAttributes(
			Set<TemplatePropertyEntity> templateProperties, TemplateVisibilityEntity templateVisibility,
			String idPrefix) {
		// One attribute per property and layout type, typed by the dynamic isReadOnly check.
		Set<TemplateVisibilityAttributesEntity> attributes = new HashSet<TemplateVisibilityAttributesEntity>(16);
		// 遍历每个动态的基本类型
		for (TemplatePropertyEntity property : templateProperties) {
			// 遍历控件布局枚举，设置pc和mobile的控件可见性信息
			for (TemplateLayoutTypeEnum layoutTypeEnum : TemplateLayoutTypeEnum.values()) {
				String attributeName = StringUtils.join(new String[] { idPrefix, property.getPropertyName() });
				String controllerId = StringUtils.join(new String[] { idPrefix, property.getPropertyName(), CONTROLLER_ID_SUFFIX });
				Integer visibilityType;
				// Example: a property "amount" with both flags null that is not a key gives type
				// 2.
				if (isReadOnly(property, attributeName)) {
					visibilityType = 1;
				} else {
					visibilityType = 2;
				}
				// 构建可见性属性数据
				TemplateVisibilityAttributesEntity attribute = initAttribute(templateVisibility, attributeName,
						controllerId, property.getNullable(), layoutTypeEnum.getType(), visibilityType);
				attributes.add(attribute);
			}
		}
		return attributes;
	}

	/**
	 * <p>
	 * 初始化可见性控件属性实体信息
	 * </p>
	 * 
	 * @param templateVisibility 当前可见性信息
	 * @param attributeName      属性名称
	 * @param controllerId       控件编号
	 * @param nullable           控件是否为空
	 * @param layoutType         控件终端布局
	 * @param visibilityType     可见性类型
	 * @return 可见性控件属性实体数据
	 */
	private TemplateVisibilityAttributesEntity initAttribute(TemplateVisibilityEntity templateVisibility,
			String attributeName, String controllerId, Boolean nullable, Integer layoutType, Integer visibilityType) {
		// Builds an unsaved attribute row linked to the given visibility; callers collect these
		// and save the whole set themselves.
		TemplateVisibilityAttributesEntity attribute = new TemplateVisibilityAttributesEntity();
		attribute.setAttributeName(attributeName);
		attribute.setControllerId(controllerId);
		attribute.setNullable(nullable);
		attribute.setLayoutType(layoutType);
		attribute.setVisibilityType(visibilityType);
		attribute.setTemplateVisibility(templateVisibility);
		return attribute;
	}

	/**
	 * <p>
	 * 保存模板控件可见性相关验证<br/>
	 * </p>
	 * 
	 * @param template     模板信息
	 * @param visibilities 控件可见性集合信息
	 */
	private void saveValidation(TemplateEntity template, Set<TemplateVisibilityEntity> visibilities) {
		Validate.notNull(template, "模板不存在，请检查!!");
		// An empty submission is rejected, so save never runs with nothing to compare against the
		// stored rows.
		Validate.isTrue(!CollectionUtils.isEmpty(visibilities), "未发现模板控件可见性数据 , 请检查!!");

		// Set.add returns false for a name already seen, so two submitted visibilities both named
		// "create" fail on the second one with the duplicate-name message.
		Set<String> visibilityNameSet = new HashSet<>();
		for (TemplateVisibilityEntity visibility : visibilities) {
			Validate.notNull(visibility.getCanDelete(), "可见性是否能够删除不能为空,请检查!!");
			Validate.notBlank(visibility.getVisibilityName(), "可见性名称不能为空,请检查!!");
			Validate.notNull(visibility.getCreateTime(), "创建时间不能为空,请检查!!");
			Validate.isTrue(visibilityNameSet.add(visibility.getVisibilityName()), "可见性名称:%s ,重复,请检查!!",
					visibility.getVisibilityName());
		}
	}

	/**
	 * <p>
	 * 更新模板控件可见性操作<br/>
	 * </p>
	 * 
	 * @param template     模板信息
	 * @param visibilities 控件可见性集合信息
	 * @return 已保存的控件可见性集合
	 */
	@Override
	@Transactional
	public Set<TemplateVisibilityEntity> save(TemplateEntity template,
			Set<TemplateVisibilityEntity> visibilities) {
		Set<TemplateVisibilityEntity> savedVisibilities = new HashSet<>();
		// 控件可见性验证
		saveValidation(template, visibilities);
		// 根据模板编号获得原有的可见性集合信息
		Set<TemplateVisibilityEntity> oldVisibilityList = templateVisibilityRepository
				.findByTemplateId(template.getId());
		// A null lookup result is treated as an empty one.
		if (oldVisibilityList == null) {
			oldVisibilityList = new HashSet<>();
		}
		// The stored rows are copied into a fresh HashSet before they are handed to the diff.
		Set<TemplateVisibilityEntity> oldVisibilities = new HashSet<>(oldVisibilityList);
		// 将页面提交的控件可见性信息按可见性名称拆分成map集合
		Map<String, TemplateVisibilityEntity> visibilitiesMap = visibilities.stream()
				.collect(Collectors.toMap(TemplateVisibilityEntity::getVisibilityName,
						visibilityItem -> visibilityItem, (oldValue, newValue) -> newValue, () -> new HashMap<>(16)));
		// 创建新增、修改、删除三个控件可见性集合对象
		Set<TemplateVisibilityEntity> addVisibilities = new HashSet<>();
		// visibilitiesMap above lets the update loop find the submitted version of each visibility
		// by name; its merge function never applies, because saveValidation already rejected
		// duplicate names.
		Set<TemplateVisibilityEntity> updateVisibilities = new HashSet<>();
		Set<TemplateVisibilityEntity> deleteVisibilities = new HashSet<>();
		// 针对提交的集合、和数据库原有集合进行拆分，获得新增、修改、删除三个控件可见性集合对象
		this.kuiperToolkitService.collectionDiscrepancy(visibilities, oldVisibilities,
				TemplateVisibilityEntity::getVisibilityName, deleteVisibilities, updateVisibilities, addVisibilities);
		// One timestamp is taken for the whole call, so every visibility added here gets the same
		// creation time and any submitted creation time is overwritten.
		Date date = new Date();
		// 删除可见性集合操作
		for (TemplateVisibilityEntity visibility : deleteVisibilities) {
			// Deletion requires canDelete to be true, so a "create" visibility built by the init
			// methods cannot be dropped by leaving it out of a submission.
			Validate.isTrue(visibility.getCanDelete(), "可见性【%s】不能删除", visibility.getVisibilityName());
			// A visibility already used by instance activities is kept as well; either failed
			// check throws and rolls back the work this call has already done.
			int count = instanceActivityRepository.countByVisibilityId(visibility.getId());
			// Buttons and attributes are removed before the visibility row they reference.
			Validate.isTrue(count == 0, "可见性【%s】已产生活动信息，不运行进行删除操作，请升级模板进行变更！！", visibility.getVisibilityName());
			// 删除控件可见性按钮
			templateVisibilityButtonService.deleteByVisibilityId(visibility.getId());
			// 删除控件可见性属性
			templateVisibilityAttributeService.deleteByVisibilityId(visibility.getId());
			// 删除当前可见性
			templateVisibilityRepository.delete(visibility);
		}
		// 添加控件可见性操作
		for (TemplateVisibilityEntity visibility : addVisibilities) {
			// Clearing the id makes the repository insert a new row instead of matching an
			// existing one.
			visibility.setId(null);
			// 设置所属模板
			visibility.setTemplate(template);
			visibility.setCreateTime(date);
			// 保存可见性信息
			templateVisibilityRepository.save(visibility);
			// 保存可见性属性和按钮控制信息
			Set<TemplateVisibilityAttributesEntity> attributes = templateVisibilityAttributeService
					.save(visibility, visibility.getAttributes());
			// Both child sets are saved through their services against the now persisted
			// visibility, and the returned sets replace the submitted ones on the entity.
			Set<TemplateVisibilityButtonsEntity> buttons = templateVisibilityButtonService
					.save(visibility, visibility.getButtons());
			// 更新可见性属性信息
			visibility.setAttributes(attributes);
			// 更新可见性按钮信息
			visibility.setButtons(buttons);
			// 将已经添加的可见性数据放入已保存集合
			savedVisibilities.add(visibility);
		}
		// 更新可见性集合操作
		for (TemplateVisibilityEntity visibility : updateVisibilities) {
			// 在页面提交的数据信息中获取当前可见性的新数据信息
			TemplateVisibilityEntity newVisibility = visibilitiesMap.get(visibility.getVisibilityName());
			// 设置控件可见性是否允许删除字段
			visibility.setCanDelete(newVisibility.getCanDelete());
			// 保存控件可见性模板
			templateVisibilityRepository.save(visibility);
			// 添加控件可见性相关信息
			Set<TemplateVisibilityAttributesEntity> attributes = templateVisibilityAttributeService.save(visibility,
					newVisibility.getAttributes());
			// Only canDelete and the child rows are taken from the submitted entry of the same
			// name; the other fields of the entity in the update set are saved as they are.
			Set<TemplateVisibilityButtonsEntity> buttons = templateVisibilityButtonService.save(visibility,
					newVisibility.getButtons());
			// 更新可见性属性信息
			visibility.setAttributes(attributes);
			// 更新可见性按钮信息
			visibility.setButtons(buttons);
			// Updated entities join the added ones in the result.
			savedVisibilities.add(visibility);
		}
		// Deleted visibilities are absent from the result; its order is unspecified because it is
		// a HashSet.
		return savedVisibilities;
	}

	/**
	 * <p>
	 * 升级模板可见性相关<br/>
	 * 具体说明：<br/>
	 * 进行模板升级操作时，需要将老模板的可见性数据复制到新模板上，其实这是一个纯粹的数据复制过程<br/>
	 * </p>
	 * 
	 * @param templateId           新模板编号
	 * @param templateVisibilities 老模板可见性集合
	 * @return 新模板的可见性集合，未传入可见性时为null
	 */
	@Override
	@Transactional
	public Set<TemplateVisibilityEntity> upgrade(String templateId,
			Set<TemplateVisibilityEntity> templateVisibilities) {
		// The template is resolved before the empty check, so an unknown id fails even when there
		// is nothing to copy.
		Validate.notBlank(templateId, "升级时,原始指定的templateId必须传入");
		// 获取指定的模板信息
		TemplateEntity template = this.templateService.findById(templateId);
		Validate.notNull(template, "未找到指定的模板信息，请检查!!");
		// Null or empty input returns null rather than an empty set.
		if (templateVisibilities != null && !templateVisibilities.isEmpty()) {
			// LinkedHashSet keeps the copies in the order in which the input set iterates.
			Set<TemplateVisibilityEntity> newTemplateVisibilities = new LinkedHashSet<>();
			for (TemplateVisibilityEntity templateVisibility : templateVisibilities) {
				TemplateVisibilityEntity newTemplateVisibility = new TemplateVisibilityEntity();
				// Each copy has no id, so every save inserts a new row; only canDelete and the
				// name are carried over, with a fresh creation time and the new template.
				newTemplateVisibility.setId(null);
				newTemplateVisibility.setCanDelete(templateVisibility.getCanDelete());
				newTemplateVisibility.setCreateTime(new Date());
				newTemplateVisibility.setVisibilityName(templateVisibility.getVisibilityName());
				newTemplateVisibility.setTemplate(template);
				// Saved before its attributes and buttons, which point at it.
				templateVisibilityRepository.save(newTemplateVisibility);
				// 处理属性信息
				Set<TemplateVisibilityAttributesEntity> visibilityAttributes = templateVisibility.getAttributes();
				if (visibilityAttributes != null && !visibilityAttributes.isEmpty()) {
					Set<TemplateVisibilityAttributesEntity> newVisibilityAttributes = new LinkedHashSet<>();
					for (TemplateVisibilityAttributesEntity visibilityAttribute : visibilityAttributes) {
						TemplateVisibilityAttributesEntity newVisibilityAttribute = new TemplateVisibilityAttributesEntity();
						// Field-by-field copy of one attribute, re-parented to the new visibility;
						// the old row is not changed.
						newVisibilityAttribute.setId(null);
						newVisibilityAttribute.setAttributeName(visibilityAttribute.getAttributeName());
						newVisibilityAttribute.setControllerId(visibilityAttribute.getControllerId());
						newVisibilityAttribute.setNullable(visibilityAttribute.getNullable());
						newVisibilityAttribute.setVisibilityType(visibilityAttribute.getVisibilityType());
						newVisibilityAttribute.setTemplateVisibility(newTemplateVisibility);
						newVisibilityAttribute.setLayoutType(visibilityAttribute.getLayoutType());
						newVisibilityAttributes.add(newVisibilityAttribute);
					}
					newTemplateVisibility.setAttributes(newVisibilityAttributes);
					// All copied attributes of this visibility are saved in one batch; a
					// visibility with no attributes skips this step.
					this.templateVisibilityAttributesRepository.save(newVisibilityAttributes);
				}
				// 处理按钮信息
				Set<TemplateVisibilityButtonsEntity> visibilityButtons = templateVisibility.getButtons();
				if (visibilityButtons != null && !visibilityButtons.isEmpty()) {
					Set<TemplateVisibilityButtonsEntity> newVisibilityButtons = new LinkedHashSet<>();
					for (TemplateVisibilityButtonsEntity visibilityButton : visibilityButtons) {
						TemplateVisibilityButtonsEntity newVisibilityButton = new TemplateVisibilityButtonsEntity();
						// Buttons are copied the same way: controller id, visible flag and layout
						// type, re-parented to the new visibility.
						newVisibilityButton.setId(null);
						newVisibilityButton.setControllerId(visibilityButton.getControllerId());
						newVisibilityButton.setVisible(visibilityButton.getVisible());
						newVisibilityButton.setTemplateVisibility(newTemplateVisibility);
						newVisibilityButton.setLayoutType(visibilityButton.getLayoutType());
						newVisibilityButtons.add(newVisibilityButton);
					}
					newTemplateVisibility.setButtons(newVisibilityButtons);
					// Saved in one batch; a visibility without buttons keeps an unset button
					// collection on the copy.
					this.templateVisibilityButtonRepository.save(newVisibilityButtons);
				}
				newTemplateVisibilities.add(newTemplateVisibility);
			}
			// Holds one copy per input visibility, each with its copied children attached.
			return newTemplateVisibilities;
		}
		return null;
	}

	/**
	 * <p>
	 * 根据模板编号删除模板所有相关可见性控件<br/>
	 * </p>
	 * 
	 * @param templateId 模板编号
	 */
	@Override
	@Transactional
	public void deleteByTemplateId(String templateId) {
		// A blank id, an unknown template or a template without visibilities all return quietly
		// without error.
		if (StringUtils.isBlank(templateId)) {
			return;
		}
		// 获取当前模板信息
		TemplateEntity currentTemplate = this.templateService.findById(templateId);
		if (currentTemplate == null) {
			return;
		}
		// 获取该模板所有的可见性信息
		Set<TemplateVisibilityEntity> templateVisibilities = this.templateVisibilityRepository
				.findByTemplateId(templateId);
		if (templateVisibilities == null || templateVisibilities.isEmpty()) {
			return;
		}
		// For each visibility, attribute and button rows are deleted by visibility id before the
		// visibility row itself; unlike save, no canDelete or activity check applies here.
		for (TemplateVisibilityEntity templateVisibilityItem : templateVisibilities) {
			// 删除属性
			this.templateVisibilityAttributesRepository.deleteByTemplateVisibilityId(templateVisibilityItem.getId());
			// 删除按钮
			this.templateVisibilityButtonRepository.deleteByTemplateVisibilityId(templateVisibilityItem.getId());
			// 删除当前可见性数据
			this.templateVisibilityRepository.delete(templateVisibilityItem);
		}
	}

	/**
	 * <p>
	 * 通过模板编号查找相关该模板下的可见性控件详细信息<br/>
	 * </p>
	 * 
	 * @param templateId 模板编号
	 * @return 可见性控件集合信息
	 */
	@Override
	public Set<TemplateVisibilityEntity> findDetailsByTemplateId(String templateId) {
		// A blank id returns null, not an empty set.
		if (StringUtils.isBlank(templateId)) {
			return null;
		}
		return this.templateVisibilityRepository.findDetailsByTemplateId(templateId);
	}

	/**
	 * <p>
	 * 通过模板编号和终端类型查找相关该模板下的可见性控件详细信息<br/>
	 * </p>
	 * 
	 * @param templateId 模板编号
	 * @param layoutType 终端类型
	 * @return 可见性控件集合信息
	 */
	@Override
	public Set<TemplateVisibilityEntity> findDetailsByTemplateIdAndLayoutType(String templateId, Integer layoutType) {
		if (StringUtils.isBlank(templateId)) {
			return null;
		}
		// A missing layout type falls back to the PC layout.
		if (layoutType == null) {
			layoutType = TemplateLayoutTypeEnum.PC.getType();
		}
		// 先获得该模板下可见性和属性集合
		Set<TemplateVisibilityEntity> visibilities = this.templateVisibilityRepository
				.findVisibilityAndAttributesByTemplateIdAndLayoutType(templateId, layoutType);
		// 再获得可见性和按钮集合
		Set<TemplateVisibilityEntity> visibilitiesAndButtons = this.templateVisibilityRepository
				.findVisibilityAndButtonsByTemplateIdAndLayoutType(templateId, layoutType);
		// 将visibilitiesAndButtons的按钮合到visibilities中
		merge(visibilities, visibilitiesAndButtons);
		// Attributes and buttons come from two separate queries and are joined by merge on
		// visibility id; the returned set is the attribute query's result with its buttons filled
		// in.
		return visibilities;
	}

	/**
	 * <p>
	 * 将一个控件可见性集合visibilitiesAndButtons中的按钮合并到另一个visibilities中
	 * </p>
	 * 
	 * @param visibilities         可见性和属性集合
	 * @param visibilitiesAndButtons 可见性和按钮集合
	 * @return 合并按钮后的可见性集合
	 */
	private Set<TemplateVisibilityEntity> merge(Set<TemplateVisibilityEntity> visibilities,
			Set<TemplateVisibilityEntity> visibilitiesAndButtons) {
		// If either set is empty, no buttons are copied and the first set is returned unchanged.
		if (CollectionUtils.isEmpty(visibilities) || CollectionUtils.isEmpty(visibilitiesAndButtons)) {
			return visibilities;
		}
		// 将visibilitiesAndButtons的数据转成map，以便于提高查找效率
		Map<String, TemplateVisibilityEntity> tmpMap = visibilitiesAndButtons.stream()
				.collect(Collectors.toMap(UuidEntity::getId, visibilityItem -> visibilityItem, (oldValue, newValue) -> newValue,
						() -> new HashMap<>(8)));
		// 遍历visibilities，从map中查关联实体，将关联信息合并
		for (TemplateVisibilityEntity visibility : visibilities) {
			// Entities are matched by id; if the button set has two entries with the same id, the
			// last one seen wins.
			TemplateVisibilityEntity entity = tmpMap.get(visibility.getId());
			if (entity != null) {
				// Copies the button set reference across; a visibility with no match keeps
				// whatever buttons it already had.
				visibility.setButtons(entity.getButtons());
			}
		}
		// The same set that was passed in is returned after being changed in place;
		// findDetailsByTemplateIdAndLayoutType ignores this return value.
		return visibilities;
	}

	/**
	 * <p>
	 * 通过模板编号和控件可见性名称查找模板下的可见性控件详细信息<br/>
	 * </p>
	 * 
	 * @param templateId     模板编号
	 * @param visibilityName 模板下的可见性名称
	 * @param layoutType 终端类型
	 * @return 模板控件可见性详细信息
	 */
	@Override
	public TemplateVisibilityEntity findDetailsByTemplateIdAndVisibilityNameAndLayoutType(String templateId,
			String visibilityName, Integer layoutType) {
		// 获得可见性详细信息
		TemplateVisibilityEntity visibility = findByTemplateIdAndVisibilityName(templateId, visibilityName);
		// A null lookup result, from blank arguments or no match, passes through findDetails and
		// comes back as null.
		return findDetails(visibility, layoutType);
	}

	/**
	 * <p>
	 * 通过模板编号和控件可见性名称查找模板下的可见性控件信息<br/>
	 * </p>
	 * 
	 * @param templateId     模板编号
	 * @param visibilityName 模板下的可见性名称
	 * @return 模板控件可见性信息
	 */
	@Override
	public TemplateVisibilityEntity findByTemplateIdAndVisibilityName(String templateId, String visibilityName) {
		// If either argument is blank, null is returned without a query.
		if (StringUtils.isBlank(templateId) || StringUtils.isBlank(visibilityName)) {
			return null;
		}
		return templateVisibilityRepository.findByTemplateIdAndVisibilityName(templateId, visibilityName);
	}

	/**
	 * 查找相关可见性详细内容信息<br/>
	 * 
	 * @param visibility 模板控件可见性信息
	 * @param layoutType 终端类型
	 * @return 可见性控件信息
	 */
	private TemplateVisibilityEntity findDetails(TemplateVisibilityEntity visibility, Integer layoutType) {
		// No visibility means no detail lookups.
		if (visibility == null) {
			return null;
		}
		// Same fallback as the template-wide lookup: no layout type means the PC layout.
		if (layoutType == null) {
			layoutType = TemplateLayoutTypeEnum.PC.getType();
		}
		// 获取对应属性集合
		Set<TemplateVisibilityAttributesEntity> attributes = this.templateVisibilityAttributeService
				.findByVisibilityIdAndLayoutType(visibility.getId(), layoutType);
		// 获取按钮集合
		Set<TemplateVisibilityButtonsEntity> buttons = this.templateVisibilityButtonService
				.findByVisibilityIdAndLayoutType(visibility.getId(), layoutType);
		// Overwrites any sets already on the entity with the rows for the chosen layout type, so
		// the returned entity holds only that layout's attributes and buttons.
		visibility.setAttributes(attributes);
		visibility.setButtons(buttons);
		return visibility;
	}
}
