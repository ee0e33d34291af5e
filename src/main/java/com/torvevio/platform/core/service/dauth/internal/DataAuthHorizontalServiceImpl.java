/*
 * Maintains the horizontal data-permission rules attached to one data permission, together with
 * the relation rows kept by the relation service. Saving validates each rule and loads the parent
 * permission. It then compares the input with the stored rules by id; kept and new rules with
 * parameter source type 2 get their relation rows saved, while updated rules of other types have
 * theirs removed. Every delete path removes a rule's relation rows before the rule itself. The
 * writing methods are transactional and clear the whole "dataAuth" cache, while
 * findDetailsByAuthId and findDetailsByAuthCode attach relation rows to every rule they return.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.common.enums.AuthOperatorEnum;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalRelationEntity;
import com.torvevio.platform.core.repository.dauth.DataAuthHorizontalRepository;
import com.torvevio.platform.core.service.dauth.DataAuthHorizontalRelationService;
import com.torvevio.platform.core.service.dauth.DataAuthHorizontalService;
import com.torvevio.platform.core.service.dauth.DataAuthService;
import com.google.common.collect.Sets;

import java.util.Map;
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
 * 横向数据权限表Service
 *
 */
@Service("DataAuthHorizontalServiceImpl")
public class DataAuthHorizontalServiceImpl implements DataAuthHorizontalService {

	@Autowired
	private DataAuthHorizontalRepository dataAuthHorizontalRepository;
	@Autowired
	private DataAuthService dataAuthService;
	@Autowired
	private DataAuthHorizontalRelationService dataAuthHorizontalRelationService;
	@Autowired
	private NebulaToolkitService nebulaToolkitService;
	@Autowired
	private PlatformContext platformContext;

	/**
	 * By Spring's default, the cache is evicted only after the method returns normally, so a save
	 * that throws leaves the cache as it was.
	 */
	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataAuth", allEntries = true)
	public Set<DataAuthHorizontalEntity> save(String authId, Set<DataAuthHorizontalEntity> authHorizontals) {
		this.saveValidation(authId, authHorizontals);

		DataAuthEntity auth = this.dataAuthService.findById(authId);
		// An unknown permission id throws after the rule checks and before any rule is read or
		// written.
		Validate.notNull(auth, "未找到数据权限：%s", authId);

		if (authHorizontals == null) {
			authHorizontals = Sets.newHashSet();
		}
		// If two rules share an id, the first one is kept, so new rules with null ids collapse to
		// a single key. Only updates are looked up in this map.
		Map<String, DataAuthHorizontalEntity> authHorizontalsMap = authHorizontals.stream()
				.collect(Collectors.toMap(UuidEntity::getId, ah -> ah, (ah1, ah2) -> ah1));

		Set<DataAuthHorizontalEntity> dbAuthHorizontals = this.dataAuthHorizontalRepository.findByAuth(auth);
		Set<DataAuthHorizontalEntity> deletes = Sets.newHashSet(), updates = Sets.newHashSet(),
				creates = Sets.newHashSet();
		this.nebulaToolkitService.collectionDiscrepancy(authHorizontals, dbAuthHorizontals, UuidEntity::getId,
				deletes, updates, creates);
		for (DataAuthHorizontalEntity delete : deletes) {
			// Relation rows are removed before their rule, so no relation row is left under a
			// deleted rule.
			this.dataAuthHorizontalRelationService.deleteByAuthHorizontal(delete.getId());
			this.dataAuthHorizontalRepository.delete(delete);
		}
		for (DataAuthHorizontalEntity update : updates) {
			// The stored entity is the one that gets saved, so its id and parent permission stay
			// as they are and only the fields listed below come from the input.
			DataAuthHorizontalEntity authHorizontal = authHorizontalsMap.get(update.getId());
			update.setAuthType(authHorizontal.getAuthType());
			update.setPreRule(authHorizontal.getPreRule());
			update.setOprtType(authHorizontal.getOprtType());
			update.setParamSourceType(authHorizontal.getParamSourceType());
			update.setParamKey(authHorizontal.getParamKey());
			update.setFieldName(authHorizontal.getFieldName());
			update.setSortIndex(authHorizontal.getSortIndex());
			update.setLevel(authHorizontal.getLevel());
			update.setProjectName(this.platformContext.getAppName());
			// The rule is saved before its relations because the relation service's save looks up
			// the parent by id and throws if it is not found.
			this.dataAuthHorizontalRepository.save(update);

			// Relations are saved only for paramSourceType 2. For other types, relation rows
			// already stored are removed.
			if (2 == update.getParamSourceType().intValue()) {
				// The stored entity is passed as the parent, but the relation set comes from the
				// input rule, because relations are not copied onto the stored entity above.
				this.dataAuthHorizontalRelationService.save(update, authHorizontal.getAuthRelations());
			} else {
				this.dataAuthHorizontalRelationService.deleteByAuthHorizontal(update.getId());
			}
		}
		for (DataAuthHorizontalEntity create : creates) {
			create.setDataAuth(auth);
			// Any id sent by the client is dropped so that the repository save stores this rule as
			// a new row.
			create.setId(null);
			create.setProjectName(this.platformContext.getAppName());
			this.dataAuthHorizontalRepository.save(create);

			// New rules of other source types skip the relation save; they have no stored relation
			// rows yet that would need removing.
			if (2 == create.getParamSourceType().intValue()) {
				this.dataAuthHorizontalRelationService.save(create, create.getAuthRelations());
			}
		}
		// The returned set holds updated and created rules, not deleted ones.
		updates.addAll(creates);
		return updates;
	}

	/**
	 * Only the permission id is required. A null or empty set passes, and the save then works with
	 * an empty input.
	 */
	private void saveValidation(String authId, Set<DataAuthHorizontalEntity> authHorizontals) {
		Validate.notBlank(authId, "数据权限对象ID不能为空");
		if (CollectionUtils.isEmpty(authHorizontals)) {
			return;
		}
		for (DataAuthHorizontalEntity authHorizontal : authHorizontals) {
			Validate.notNull(authHorizontal, "更新时，横向权限信息必须传入！！");
			Validate.notBlank(authHorizontal.getFieldName(), "指定字段不能为空");
			Validate.notNull(authHorizontal.getSortIndex(), "排序字段不能为空");
			Validate.notNull(authHorizontal.getParamSourceType(), "参数来源类型不能为空！");
			Validate.notNull(authHorizontal.getAuthType(), "权限类型不能为空！");
			Validate.notBlank(authHorizontal.getOprtType(), "操作符类型不能为空！");
			// Enum valueOf throws IllegalArgumentException for any name that is not an
			// AuthOperatorEnum constant, so an unsupported operator is rejected here.
			AuthOperatorEnum authOperator = AuthOperatorEnum.valueOf(authHorizontal.getOprtType());
			Validate.notNull(authHorizontal, "不支持的操作符：%s", authHorizontal.getOprtType());
			// A type 2 rule must carry at least one relation, and with EQ or NEQ exactly one. For
			// example, an EQ rule with two values fails, while an IN-style rule may hold several.
			// A type 3 rule instead needs a parameter key.
			if (authHorizontal.getParamSourceType().intValue() == 2) {
				Validate.notEmpty(authHorizontal.getAuthRelations(), "字段权限【%s】的固定参数没有值，请检查！！", authHorizontal.getFieldName());

				// 枚举值，精确匹配，只能设置一个权限值
				if (authOperator == AuthOperatorEnum.EQ || authOperator == AuthOperatorEnum.NEQ) {
					Validate.isTrue(authHorizontal.getAuthRelations().size() == 1,
							"字段权限【%s】的固定参数值只能有一个，请检查！！", authHorizontal.getFieldName());
				}
			} else if (authHorizontal.getParamSourceType().intValue() == 3) {
				Validate.notBlank(authHorizontal.getParamKey(), "预制值的值不能为空");
			}
			// The comparisons are strict, so at most 31 characters are allowed for the operator
			// and 63 for the key. A 32-character operator fails here.
			Validate.isTrue(authHorizontal.getOprtType() == null || authHorizontal.getOprtType().length() < 32,
					"操作符类型,填入值超过了限定长度(32)，请检查!");
			Validate.isTrue(authHorizontal.getParamKey() == null || authHorizontal.getParamKey().length() < 64,
					"预制值标识,填入值超过了限定长度(64)，请检查!");
		}
	}

	@Override
	public DataAuthHorizontalEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.dataAuthHorizontalRepository.findDetailsById(id);
	}

	@Override
	public DataAuthHorizontalEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.dataAuthHorizontalRepository.findById(id).orElse(null);
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataAuth", allEntries = true)
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		// An id that matches no rule returns quietly, and its relation rows are left untouched.
		DataAuthHorizontalEntity authHorizontal = this.dataAuthHorizontalRepository.findById(id).orElse(null);
		if (authHorizontal == null) {
			return;
		}
		this.dataAuthHorizontalRelationService.deleteByAuthHorizontal(id);
		this.dataAuthHorizontalRepository.delete(authHorizontal);
	}

	@Override
	public Set<DataAuthHorizontalEntity> findDetailsByAuthId(String authId) {
		if (StringUtils.isBlank(authId)) {
			return Sets.newHashSet();
		}
		// Only the id is set on a fresh entity to pass to findByAuth. The permission itself is
		// never loaded, so an unknown id simply finds no rules.
		DataAuthEntity auth = new DataAuthEntity();
		auth.setId(authId);
		Set<DataAuthHorizontalEntity> horizontals = this.dataAuthHorizontalRepository.findByAuth(auth);
		if (CollectionUtils.isEmpty(horizontals)) {
			return Sets.newHashSet();
		}
		// Each rule triggers its own relation lookup, and inside it a lookup of the rule by id, so
		// the cost grows with the number of rules.
		for (DataAuthHorizontalEntity horizontal : horizontals) {
			Set<DataAuthHorizontalRelationEntity> relations = this.dataAuthHorizontalRelationService
					.findDetailsByAuthHorizontal(horizontal.getId());
			horizontal.setAuthRelations(relations);
		}
		return horizontals;
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataAuth", allEntries = true)
	public void deleteByFieldAndDataViewCode(String fieldName, String dataViewCode) {
		// A blank field name or view code returns silently, unlike deleteByAuthId, which throws on
		// a blank id.
		if (StringUtils.isAnyBlank(fieldName, dataViewCode)) {
			return;
		}
		Set<DataAuthHorizontalEntity> horizontals = this.dataAuthHorizontalRepository
				.findByFieldNameAndDataViewCode(fieldName, dataViewCode);
		if (CollectionUtils.isEmpty(horizontals)) {
			return;
		}
		for (DataAuthHorizontalEntity horizontal : horizontals) {
			this.dataAuthHorizontalRelationService.deleteByAuthHorizontal(horizontal.getId());
			this.dataAuthHorizontalRepository.delete(horizontal);
		}
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataAuth", allEntries = true)
	public void deleteByAuthId(String authId) {
		// A blank id throws, while an id with no rules simply returns.
		Validate.notBlank(authId, "权限ID不能为空");
		DataAuthEntity auth = new DataAuthEntity();
		auth.setId(authId);
		Set<DataAuthHorizontalEntity> horizontals = this.dataAuthHorizontalRepository.findByAuth(auth);
		if (CollectionUtils.isEmpty(horizontals)) {
			return;
		}
		for (DataAuthHorizontalEntity horizontal : horizontals) {
			this.dataAuthHorizontalRelationService.deleteByAuthHorizontal(horizontal.getId());
			this.dataAuthHorizontalRepository.delete(horizontal);
		}
	}

	@Override
	public Set<DataAuthHorizontalEntity> findDetailsByAuthCode(String authCode) {
		if (StringUtils.isBlank(authCode)) {
			return Sets.newHashSet();
		}
		Set<DataAuthHorizontalEntity> horizontals = this.dataAuthHorizontalRepository.findByCode(authCode);
		if (CollectionUtils.isEmpty(horizontals)) {
			return Sets.newHashSet();
		}
		// Relations are attached the same way as in findDetailsByAuthId, one lookup per rule.
		for (DataAuthHorizontalEntity horizontal : horizontals) {
			Set<DataAuthHorizontalRelationEntity> relations = this.dataAuthHorizontalRelationService
					.findDetailsByAuthHorizontal(horizontal.getId());
			horizontal.setAuthRelations(relations);
		}
		return horizontals;
	}

	@Override
	public Set<DataAuthHorizontalEntity> findByPreRuleCode(String preRuleCode) {
		// A blank code yields null rather than an empty set, so callers must check for null.
		if (StringUtils.isBlank(preRuleCode)) {
			return null;
		}
		return this.dataAuthHorizontalRepository.findByPreRuleCode(preRuleCode);
	}
}
