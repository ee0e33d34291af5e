/*
 * Keeps the set of pre-rules that belong to one data-permission code in step with a set sent by
 * the caller, and validates, creates, updates and cascades the deletion of those rules. save
 * splits the incoming set against the stored rules by id. It deletes rules missing from the input
 * through deleteById, overwrites matching ones through updateValidation and updateForm, and
 * inserts rules with a blank id through createValidation and createForm. Deletions remove item
 * values, items, horizontal and vertical records before the rule itself. Every write evicts the
 * whole "dataAuthPreRul" cache, which holds the results of findDetailsByDataAuthCode.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleItemEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalEntity;
import com.torvevio.platform.core.repository.dauth.DataAuthPreRuleEntityRepository;
import com.torvevio.platform.core.service.dauth.DataAuthHorizontalService;
import com.torvevio.platform.core.service.dauth.DataAuthPreRuleEntityService;
import com.torvevio.platform.core.service.dauth.DataAuthPreRuleItemEntityService;
import com.torvevio.platform.core.service.dauth.DataAuthPreRuleValuesEntityService;
import com.torvevio.platform.core.service.dauth.DataAuthVerticalService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 数据权限前置规则接口实现类
 */
@Service("DataAuthPreRuleEntityServiceImpl")
public class DataAuthPreRuleEntityServiceImpl implements DataAuthPreRuleEntityService {

	@Autowired
	private DataAuthPreRuleEntityRepository dataAuthPreRuleEntityRepository;

	@Autowired
	private DataAuthVerticalService dataAuthVerticalService;

	@Autowired
	private DataAuthHorizontalService dataAuthHorizontalService;

	@Autowired
	private DataAuthPreRuleItemEntityService dataAuthPreRuleItemEntityService;

	@Autowired
	private DataAuthPreRuleValuesEntityService dataAuthPreRuleValuesEntityService;

	/**
	 * Used only by save, to split the incoming rules from the stored ones by id.
	 */
	@Autowired
	private NebulaToolkitService nebulaToolkitService;

	/**
	 * Supplies the application name that createForm stamps on new rules and that
	 * findByNameAndAuthCode uses to scope name lookups.
	 */
	@Autowired
	private PlatformContext platformContext;

	/**
	 * Replaces the stored rules of dataAuthCode with the given set and returns only the updated
	 * and created rules, never the deleted ones. All steps share one transaction, and every entry
	 * of the cache is evicted because cached sets are keyed by data-permission code.
	 */
	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataAuthPreRul", allEntries = true)
	public Set<DataAuthPreRuleEntity> save(String dataAuthCode, Set<DataAuthPreRuleEntity> dataAuthPreRules) {
		Validate.notBlank(dataAuthCode, "数据权限编码不能为空！");
		Set<DataAuthPreRuleEntity> results = Sets.newHashSet();
		// An empty or null set removes every non-default rule of the code and returns an empty
		// set. deleteByAuthCode skips default rules, so the default rule stays in place.
		if (CollectionUtils.isEmpty(dataAuthPreRules)) {
			this.deleteByAuthCode(dataAuthCode);
			return results;
		}
		// 权限校验，有且只有一条默认规则
		this.validateDefaultPreRule(dataAuthPreRules);

		// (1).保存前端传过来的集合
		Map<String, DataAuthPreRuleEntity> preRulesMap = dataAuthPreRules.stream()
				.filter(e -> StringUtils.isNotBlank(e.getId())).collect(Collectors.toMap(UuidEntity::getId, v -> v));

		// (2).保存DB里面的集合
		Set<DataAuthPreRuleEntity> dbDatas = this.findByDataAuthCode(dataAuthCode);

		// (3).分别保存当前要进行删除，进行更新，进行新增的集合
		Set<DataAuthPreRuleEntity> updateDatas = Sets.newHashSet(), deleteDatas = Sets.newHashSet();
		// The incoming set and the stored set are compared by id, and the two sets it fills are
		// then used as the rules to delete and the rules to update. The third set is thrown away
		// because new rules are picked out below by a blank id.
		nebulaToolkitService.collectionDiscrepancy(dataAuthPreRules, dbDatas, UuidEntity::getId, deleteDatas,
				updateDatas, Sets.newHashSet());

		// (4).循环进行删除
		for (DataAuthPreRuleEntity e : deleteDatas) {
			// deleteById rejects default rules, so if the stored default rule is missing from the
			// incoming set, the whole save fails with an error.
			this.deleteById(e.getId());
		}

		// (5).循环进行更新
		if (!CollectionUtils.isEmpty(updateDatas)) {
			for (DataAuthPreRuleEntity updatePreAuth : updateDatas) {
				// The id of every entry in updateDatas is looked up in preRulesMap, which holds
				// only incoming rules with a non-blank id. The front-end values then overwrite the
				// entry before updateForm validates it.
				DataAuthPreRuleEntity frontData = preRulesMap.get(updatePreAuth.getId());
				// id不变
				updatePreAuth.setId(frontData.getId());
				// 数据权限关联要更换
				updatePreAuth.setDataAuth(frontData.getDataAuth());
				// 规则的编号code要更换
				updatePreAuth.setCode(frontData.getCode());
				// 名字要更换
				updatePreAuth.setName(frontData.getName());
				// 顺序要更换
				updatePreAuth.setSortIndex(frontData.getSortIndex());
				// 默认标志也可以更换
				updatePreAuth.setIsDefault(frontData.getIsDefault());
				// 当前规则的内容，都需要进行更换，
				updatePreAuth.setPreAuthItems(frontData.getPreAuthItems());
			}
			// updateForm loads each rule again by id and returns the persisted instances, so
			// results holds those instances and not the incoming objects.
			results.addAll(this.updateForm(dataAuthCode, updateDatas));
		}

		// (6)循环进行新增
		Set<DataAuthPreRuleEntity> needCreate = dataAuthPreRules.stream()
				.filter(e -> StringUtils.isBlank(e.getId())).collect(Collectors.toSet());
		// Rules with a blank id are treated as new, whatever collectionDiscrepancy reported for
		// them.
		if (!CollectionUtils.isEmpty(needCreate)) {
			results.addAll(this.createForm(dataAuthCode, needCreate));
		}
		// Order of results is not defined, because it is a HashSet.
		return results;
	}

	/**
	 * Every rule needs a non-null isDefault, and exactly one of them must equal 1. For example,
	 * flags {1,0,0} pass, {1,1,0} gives a count of 2 and fails, and {0,0} gives 0 and fails. Any
	 * value other than 1 counts as non-default here.
	 */
	private void validateDefaultPreRule(Set<DataAuthPreRuleEntity> dataAuthPreRules) {
		dataAuthPreRules.forEach(e -> {
			Integer integer = Validate.notNull(e.getIsDefault(), "是否默认标识不能为空！");
		});
		long count = dataAuthPreRules.stream().filter(e -> e.getIsDefault() == 1).count();

		Validate.isTrue(count == 1L, "未发现默认前置规则信息，请检查！");
	}

	/**
	 * 执行新增操作的内部方法
	 */
	private Set<DataAuthPreRuleEntity> createForm(String dataAuthCode, Set<DataAuthPreRuleEntity> dataAuthPreRules) {
		// 验证各种信息，不能为空的不能为空
		this.createValidation(dataAuthCode, dataAuthPreRules);
		// 开始循环一条一条处理
		for (DataAuthPreRuleEntity dataAuthPreRuleEntity : dataAuthPreRules) {
			dataAuthPreRuleEntity.setProjectName(platformContext.getAppName());
			// The rule is saved and flushed first, so that each item can point at a persisted rule
			// when it is created below.
			dataAuthPreRuleEntityRepository.saveAndFlush(dataAuthPreRuleEntity);
			// 如果不是默认规则的话，那么走下面的逻辑
			if (dataAuthPreRuleEntity.getIsDefault() == 0) {
				// 循环保存明细内容
				for (DataAuthPreRuleItemEntity item : dataAuthPreRuleEntity.getPreAuthItems()) {
					// 赋值所属的前置规则
					item.setPreRule(dataAuthPreRuleEntity);
					// Items are stored only for non-default rules, and any items attached to a
					// default rule are not written. createValidation has already ensured
					// non-default rules carry at least one item.
					dataAuthPreRuleItemEntityService.create(item);
				}
			}
		}
		// Returns the same set it was given, with each rule now saved and stamped with the project
		// name.
		return dataAuthPreRules;
	}

	/**
	 * 验证新增的字段信息
	 */
	private void createValidation(String dataAuthCode, Set<DataAuthPreRuleEntity> dataAuthPreRules) {
		// Needs a logged-in account, because it is written as both the creator and the modifier of
		// every new rule.
		Validate.notEmpty(dataAuthPreRules, "进行当前操作时，信息对象必须传入!!");
		String account = SecurityUtils.getUserAccount();
		Validate.notBlank(account, "未能获取到当前用户信息，请检查!!");
		Date now = new Date();
		for (DataAuthPreRuleEntity dataAuthPreRuleEntity : dataAuthPreRules) {
			// validation
			Validate.isTrue(StringUtils.isBlank(dataAuthPreRuleEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
			Validate.notBlank(dataAuthPreRuleEntity.getName(), "添加信息时，前置规则名称不能为空！");
			Validate.notNull(dataAuthPreRuleEntity.getSortIndex(), "添加信息时，优先级排序不能为空！");
			DataAuthEntity dataAuth = dataAuthPreRuleEntity.getDataAuth();
			Validate.notNull(dataAuth, "添加信息时，数据权限关联信息必须传入!");
			// The linked data permission must carry both its id and its code.
			Validate.isTrue(!StringUtils.isAnyBlank(dataAuth.getCode(), dataAuth.getId()), "添加信息时，数据权限id主键和code编码信息必须有值!");
			// isDefault is already known to be non-null here, because save runs
			// validateDefaultPreRule before this.
			if(dataAuthPreRuleEntity.getIsDefault()==0){
				Validate.notEmpty(dataAuthPreRuleEntity.getPreAuthItems(), "添加信息时，前置规则明细不能为空");
			}
			// Turns a blank id such as "" into null, so the rule is stored as a new record.
			dataAuthPreRuleEntity.setId(null);
			// 设置创建用户，修改用户，创建时间
			dataAuthPreRuleEntity.setCreateAccount(account);
			dataAuthPreRuleEntity.setModifyAccount(account);
			dataAuthPreRuleEntity.setCreateTime(now);
			// 没有code的话，默认生成一个UUID32位
			if (StringUtils.isBlank(dataAuthPreRuleEntity.getCode())) {
				// A UUID without its four hyphens is 32 characters long, so a generated code
				// always passes the 64-character limit below.
				dataAuthPreRuleEntity.setCode(UUID.randomUUID().toString().replaceAll("-", ""));
			}
			// All length limits use a strict less-than. A 64-character name fails and a
			// 63-character name passes, and the same rule holds for the 255 and 128 limits.
			Validate.isTrue(dataAuthPreRuleEntity.getCreateAccount() == null || dataAuthPreRuleEntity.getCreateAccount().length() < 255, "创建人账号,在进行添加时填入值超过了限定长度(255)，请检查!");Validate.isTrue(dataAuthPreRuleEntity.getName() == null || dataAuthPreRuleEntity.getName().length() < 64, "前置规则名称,在进行添加时填入值超过了限定长度(64)，请检查!");
			Validate.isTrue(dataAuthPreRuleEntity.getCode() == null || dataAuthPreRuleEntity.getCode().length() < 64, "前置规则code编码,在进行添加时填入值超过了限定长度(64)，请检查!");
			Validate.isTrue(StringUtils.isBlank(dataAuthPreRuleEntity.getProjectName()) || dataAuthPreRuleEntity.getProjectName().length() < 128, "项目名,在进行添加时填入值超过了限定长度(128)，请检查!");
			// 同名称的验证
			DataAuthPreRuleEntity currentDataAuthPreRuleEntity = this.findByNameAndAuthCode(dataAuthPreRuleEntity.getName(), dataAuthCode);
			// Names are unique only within the same data-permission code and the same application
			// name, as findByNameAndAuthCode scopes them that way.
			Validate.isTrue(currentDataAuthPreRuleEntity == null, "前置规则名称已存在,请检查");
			// code编码的验证
			currentDataAuthPreRuleEntity = this.findByCode(dataAuthPreRuleEntity.getCode());
			// Codes are checked across all rules, not only those of this data-permission code.
			// Rules in the same batch are checked against the database only, not against each
			// other.
			Validate.isTrue(currentDataAuthPreRuleEntity == null, "前置规则code编码已存在,请检查");
		}
	}

	/**
	 * 执行更新操作的方法
	 */
	private Set<DataAuthPreRuleEntity> updateForm(String dataViewAuthCode, Set<DataAuthPreRuleEntity> dataAuthPreRules) {
		// 验证更新的字段信息
		this.updateValidation(dataViewAuthCode, dataAuthPreRules);
		// 保存所有被更新过得元素
		Set<DataAuthPreRuleEntity> result = Sets.newHashSet();
		// 一条一条去做更新，循环进行处理
		for (DataAuthPreRuleEntity dataAuthPreRuleEntity : dataAuthPreRules) {
			String currentId = dataAuthPreRuleEntity.getId();
			// The stored rule is loaded again and changed in place, so fields that are not copied
			// below keep their stored values.
			Optional<DataAuthPreRuleEntity> op_currentDataAuthPreRuleEntity = dataAuthPreRuleEntityRepository
					.findById(currentId);
			DataAuthPreRuleEntity currentDataAuthPreRuleEntity = op_currentDataAuthPreRuleEntity.orElse(null);
			Validate.notNull(currentDataAuthPreRuleEntity, "未发现指定的前置规则信息");
			// 修改人和修改时间
			currentDataAuthPreRuleEntity.setModifyAccount(dataAuthPreRuleEntity.getModifyAccount());
			// The modify account and time were set on the incoming object by updateValidation,
			// which must run first.
			currentDataAuthPreRuleEntity.setModifyTime(dataAuthPreRuleEntity.getModifyTime());
			// 前置规则名称要修改
			currentDataAuthPreRuleEntity.setName(dataAuthPreRuleEntity.getName());
			// code编码要修改
			currentDataAuthPreRuleEntity.setCode(dataAuthPreRuleEntity.getCode());
			// 要修改优先级排序
			currentDataAuthPreRuleEntity.setSortIndex(dataAuthPreRuleEntity.getSortIndex());
			// 项目名，也可以修改
			currentDataAuthPreRuleEntity.setProjectName(dataAuthPreRuleEntity.getProjectName());
			// 数据权限需要进行关联替换
			currentDataAuthPreRuleEntity.setDataAuth(dataAuthPreRuleEntity.getDataAuth());
			// Items are synchronised only for non-default rules, but the item reference is
			// replaced on the line below in every case.
			if(dataAuthPreRuleEntity.getIsDefault()==0){
				dataAuthPreRuleItemEntityService.update(currentDataAuthPreRuleEntity, dataAuthPreRuleEntity.getPreAuthItems());
			}
			currentDataAuthPreRuleEntity.setPreAuthItems(dataAuthPreRuleEntity.getPreAuthItems());
			//保存数据
			dataAuthPreRuleEntityRepository.saveAndFlush(currentDataAuthPreRuleEntity);
			//保存更新完成的对象
			result.add(currentDataAuthPreRuleEntity);
		}
		return result;
	}
	
	/**
	 * 验证更新的字段信息
	 */
	private void updateValidation(String dataViewAuthCode, Set<DataAuthPreRuleEntity> dataAuthPreRules) {
		// Requires a logged-in account, which is written as the modifier of each rule.
		Validate.notEmpty(dataAuthPreRules, "更新时，传入的前置规则信息不能为空");
		String account = SecurityUtils.getUserAccount();
		Validate.notBlank(account, "未能获取到当前用户信息，请检查!!");
		Date now = new Date();
		for (DataAuthPreRuleEntity dataAuthPreRuleEntity : dataAuthPreRules) {
			// validation
			Validate.isTrue(!StringUtils.isBlank(dataAuthPreRuleEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
			Validate.notBlank(dataAuthPreRuleEntity.getName(), "修改信息时，前置规则名称不能为空！");
			// Unlike creation, an update needs an explicit code, because no code is generated
			// here.
			Validate.notBlank(dataAuthPreRuleEntity.getCode(), "修改信息时，前置规则code编码不能为空！");
			Validate.notNull(dataAuthPreRuleEntity.getSortIndex(), "修改信息时，优先级排序不能为空！");
			Validate.notNull(dataAuthPreRuleEntity.getDataAuth(), "修改信息时，前置规则关联的数据权限信息不能为空！");
			if(dataAuthPreRuleEntity.getIsDefault()==0){
				Validate.notEmpty(dataAuthPreRuleEntity.getPreAuthItems(), "修改信息时，前置规则明细不能为空！");
			}
			// 设置修改用户，修改时间
			dataAuthPreRuleEntity.setModifyAccount(account);
			dataAuthPreRuleEntity.setModifyTime(now);
			
			Validate.isTrue(dataAuthPreRuleEntity.getModifyAccount() == null || dataAuthPreRuleEntity.getModifyAccount().length() < 255, "更新人账号,在进行修改时填入值超过了限定长度(255)，请检查!");Validate.isTrue(dataAuthPreRuleEntity.getName() == null || dataAuthPreRuleEntity.getName().length() < 64, "前置规则名称,在进行修改时填入值超过了限定长度(64)，请检查!");
			Validate.isTrue(dataAuthPreRuleEntity.getCode() == null || dataAuthPreRuleEntity.getCode().length() < 64, "前置规则code编码,在进行修改时填入值超过了限定长度(64)，请检查!");
			Validate.isTrue(dataAuthPreRuleEntity.getProjectName() == null || dataAuthPreRuleEntity.getProjectName().length() < 128, "项目名,在进行修改时填入值超过了限定长度(128)，请检查!");
			// 同名称的验证
			DataAuthPreRuleEntity dbDataAuthPreRuleEntity = this.findByNameAndAuthCode(dataAuthPreRuleEntity.getName(), dataViewAuthCode);
			// A stored rule with the same name is allowed only when it is the rule being updated,
			// so keeping a name unchanged passes.
			Validate.isTrue(dbDataAuthPreRuleEntity == null || StringUtils.equals(dbDataAuthPreRuleEntity.getId(), dataAuthPreRuleEntity.getId()),
					"前置规则名称【%s】重复，请检查!!", dataAuthPreRuleEntity.getName());
			// code编码的验证
			dbDataAuthPreRuleEntity = dataAuthPreRuleEntityRepository.findByCode(dataAuthPreRuleEntity.getCode());
			// The same self-match rule applies to codes, and the lookup goes to the repository
			// directly instead of through findByCode.
			Validate.isTrue(dbDataAuthPreRuleEntity == null || StringUtils.equals(dbDataAuthPreRuleEntity.getId(), dataAuthPreRuleEntity.getId()),
					"前置规则编码【%s】不匹配，请检查!!", dataAuthPreRuleEntity.getCode());
		}
	}

	/**
	 * 根据编号 (主键)对象进行当期对象的查询，返回当前对象详细信息的方法
	 * 
	 * 
	 * @param id
	 *            当前待查询的主键
	 * @return 当前内容查询，如果未找到任何对象，那么返回null值
	 */
	@Override
	public DataAuthPreRuleEntity findDetailsById(@ServiceMethodParam(name = "id") String id) {
		// A blank id returns null at once, without a query.
		if (StringUtils.isBlank(id)) {
			return null;
		}

		return dataAuthPreRuleEntityRepository.findDetailsById(id);
	}

	@Override
	public DataAuthPreRuleEntity findDetailsByCode(@ServiceMethodParam(name = "code") String code) {
		if (StringUtils.isBlank(code)) {
			return null;
		}
		return dataAuthPreRuleEntityRepository.findDetailsByCode(code);
	}

	@Override
	public DataAuthPreRuleEntity findById(String id) {

		// Blank ids return null, and so do ids with no stored row, through Optional.orElse.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Optional<DataAuthPreRuleEntity> op = dataAuthPreRuleEntityRepository.findById(id);
		return op.orElse(null);
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataAuthPreRul", allEntries = true)
	public void deleteAll(Set<DataAuthPreRuleEntity> preRules) {
		// Unlike deleteById, this removes rules whatever their default flag and leaves horizontal
		// and vertical records alone. It removes item values first, then items, then the rule.
		if (CollectionUtils.isEmpty(preRules)) {
			return;
		}
		// 第二种级联删除
		for (DataAuthPreRuleEntity preRule : preRules) {
			// 明细 和明细
			for (DataAuthPreRuleItemEntity item : preRule.getPreAuthItems()) {
				dataAuthPreRuleValuesEntityService.deleteByPreAuthItemId(item.getId());
				dataAuthPreRuleItemEntityService.deleteById(item.getId());
			}
			dataAuthPreRuleEntityRepository.delete(preRule);
		}
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataAuthPreRul", allEntries = true)
	public void deleteById(String id) {

		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		// A rule that is not found fails the same check below as a default rule, with the same
		// "default rule" message.
		DataAuthPreRuleEntity current = this.findDetailsById(id);
		//如果是默认是规则的话，无法被删除
		Validate.isTrue(current != null && current.getIsDefault().intValue() == 0, "默认规则不能被删除");

		// 第一种级联删除
		// 循环明细
		for (DataAuthPreRuleItemEntity item : current.getPreAuthItems()) {
			// 明细-明细
			dataAuthPreRuleValuesEntityService.deleteByPreAuthItemId(item.getId());
			// Values go before their item, and items before the rule, so no deleted row is still
			// referenced by a remaining child.
			dataAuthPreRuleItemEntityService.deleteById(item.getId());
		}

		// 级联删除DataAuthHorizontal
		Set<DataAuthHorizontalEntity> authHorizontals = dataAuthHorizontalService.findByPreRuleCode(current.getCode());
		// Horizontal and vertical records are matched by the rule's code and not by its id, so
		// they are found while the rule still exists.
		if (!CollectionUtils.isEmpty(authHorizontals)) {
			for (DataAuthHorizontalEntity authHorizontal : authHorizontals) {
				dataAuthHorizontalService.deleteById(authHorizontal.getId());
			}
		}
		// 级联删除DataAuthVertical
		Set<DataAuthVerticalEntity> authVerticals = dataAuthVerticalService.findByPreRuleCode(current.getCode());
		if (!CollectionUtils.isEmpty(authVerticals)) {
			for (DataAuthVerticalEntity authVertical : authVerticals) {
				dataAuthVerticalService.deleteById(authVertical.getId());
			}
		}
		// 最后删除当前数据
		dataAuthPreRuleEntityRepository.delete(current);

	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataAuthPreRul", allEntries = true)
	public void deleteByAuthCode(String code) {

		// Reads the rules through findDetailsByDataAuthCode, so that their items are available for
		// the cascade.
		Validate.notBlank(code, "进行删除时，必须给定数据权限编码信息!!");
		// This call is made on this. With Spring's default proxy-based caching it does not go
		// through the cache, so it reads the current rows.
		Set<DataAuthPreRuleEntity> preRuleEntities = findDetailsByDataAuthCode(code);
		if (CollectionUtils.isEmpty(preRuleEntities)) {
			return;
		}
		// Each non-default rule gets the same cascade as deleteById, and default rules are
		// skipped, so a default rule always survives.
		for (DataAuthPreRuleEntity current : preRuleEntities) {
			// 默认规则不进行删除
			if (current.getIsDefault().intValue() == 1) {
				continue;
			}
			// 第一种级联删除
			// 循环明细
			for (DataAuthPreRuleItemEntity item : current.getPreAuthItems()) {
				// 明细-明细
				dataAuthPreRuleValuesEntityService.deleteByPreAuthItemId(item.getId());
				dataAuthPreRuleItemEntityService.deleteById(item.getId());
			}

			// 级联删除DataAuthHorizontal
			Set<DataAuthHorizontalEntity> authHorizontals = dataAuthHorizontalService
					.findByPreRuleCode(current.getCode());
			if (!CollectionUtils.isEmpty(authHorizontals)) {
				for (DataAuthHorizontalEntity authHorizontal : authHorizontals) {
					dataAuthHorizontalService.deleteById(authHorizontal.getId());
				}
			}
			// 级联删除DataAuthVertical
			Set<DataAuthVerticalEntity> authVerticals = dataAuthVerticalService
					.findByPreRuleCode(current.getCode());
			if (!CollectionUtils.isEmpty(authVerticals)) {
				for (DataAuthVerticalEntity authVertical : authVerticals) {
					dataAuthVerticalService.deleteById(authVertical.getId());
				}
			}
			// 最后删除当前数据
			dataAuthPreRuleEntityRepository.delete(current);
		}

	}

	@Override
	public DataAuthPreRuleEntity findByNameAndAuthCode(String name, String authCode) {
		// Returns null when either argument is blank, which the uniqueness checks read as "no
		// clash".
		if (StringUtils.isAnyBlank(name, authCode)) {
			return null;
		}
		// Limits the lookup to rules of the running application, so the same name can exist under
		// other application names.
		String projectName = platformContext.getAppName();
		return dataAuthPreRuleEntityRepository.findByNameAndAuthCodeAndProjectName(name, authCode, projectName);
	}

	@Override
	public DataAuthPreRuleEntity findByCode(String code) {
		// A blank code returns null without a query, which createValidation reads as a free code.
		if (StringUtils.isBlank(code)) {
			return null;
		}
		return dataAuthPreRuleEntityRepository.findByCode(code);
	}

	@Override
	public Set<DataAuthPreRuleEntity> findByDataAuthCode(String code) {
		// A blank code gives a new empty set and not null, so callers such as save can iterate
		// over it directly.
		if (StringUtils.isBlank(code)) {
			return Sets.newHashSet();
		}
		return dataAuthPreRuleEntityRepository.findByDataAuthCode(code);
	}

	/**
	 * Results are cached per code under the key "findDetailsByDataAuthCode_" plus the code. With
	 * sync set, concurrent misses on one key load it only once, and any save or delete in this
	 * service clears every entry.
	 */
	@Override
	@Cacheable(cacheNames = "dataAuthPreRul", key = "'findDetailsByDataAuthCode_' + #code", sync = true)
	public Set<DataAuthPreRuleEntity> findDetailsByDataAuthCode(String code) {
		if (StringUtils.isBlank(code)) {
			return Sets.newHashSet();
		}
		return dataAuthPreRuleEntityRepository.findDetailsByDataAuthCode(code);
	}
}
