/*
 * Creates, updates, reads and deletes pre-rule detail items, each of which owns a non-empty set of
 * value rows handled by the values service. A single-item write runs create → createForm →
 * createValidation, or update → updateForm → updateValidation; each path checks required fields,
 * stamps times and accounts, then saves the item and passes its values on. The set-level update
 * reconciles a rule's submitted items against those stored under the rule's code: matched items
 * are updated, stored items without a match are deleted, and items without an id are created.
 * Deleting an item removes its values first.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleItemEntity;
import com.torvevio.platform.core.repository.dauth.DataAuthPreRuleItemEntityRepository;
import com.torvevio.platform.core.service.dauth.DataAuthPreRuleItemEntityService;
import com.torvevio.platform.core.service.dauth.DataAuthPreRuleValuesEntityService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 前置规则明细子级服务
 */
@Service("DataAuthPreRuleItemEntityServiceImpl")
public class DataAuthPreRuleItemEntityServiceImpl
		implements
			DataAuthPreRuleItemEntityService {

	@Autowired
	private DataAuthPreRuleItemEntityRepository dataAuthPreRuleItemEntityRepository;
	/**
	 * Owns persistence of the value rows; every create, update and delete of an item here is
	 * paired with a call to it.
	 */
	@Autowired
	private DataAuthPreRuleValuesEntityService dataAuthPreRuleValuesEntityService;
	@Autowired
	private NebulaToolkitService nebulaToolkitService;

	@Override
	@Transactional
	public DataAuthPreRuleItemEntity create(DataAuthPreRuleItemEntity dataAuthPreRuleItemEntity) {
		return this.createForm(dataAuthPreRuleItemEntity);
	}

	@Override
	@Transactional
	public DataAuthPreRuleItemEntity createForm(DataAuthPreRuleItemEntity dataAuthPreRuleItemEntity) {
		this.createValidation(dataAuthPreRuleItemEntity);

		// The item is saved before its values so that they can point at a persisted item; the
		// values service rejects any value whose item is null, hence the back-reference set on the
		// next line.
		this.dataAuthPreRuleItemEntityRepository.save(dataAuthPreRuleItemEntity);
		dataAuthPreRuleItemEntity.getValues().forEach(e -> e.setPreRuleItem(dataAuthPreRuleItemEntity));
		this.dataAuthPreRuleValuesEntityService.create(dataAuthPreRuleItemEntity.getValues());

		return dataAuthPreRuleItemEntity;
	}

	private void createValidation(DataAuthPreRuleItemEntity dataAuthPreRuleItemEntity) {
		Validate.notNull(dataAuthPreRuleItemEntity, "进行当前操作时，信息对象必须传入!!");
		Validate.isTrue(StringUtils.isBlank(dataAuthPreRuleItemEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		Validate.notNull(dataAuthPreRuleItemEntity.getSortIndex(), "添加信息时，优先级排序不能为空！");
		Validate.notBlank(dataAuthPreRuleItemEntity.getLinkType(), "添加信息时，逻辑连接类型不能为空！");
		Validate.notNull(dataAuthPreRuleItemEntity.getPreRule(), "前置规则信息不能为空！");
		Validate.notNull(dataAuthPreRuleItemEntity.getAuthType(), "数据权限关联的种类不能为空！");
		Validate.notEmpty(dataAuthPreRuleItemEntity.getValues(), "值数据不能为空！");
		// A blank but non-null id, such as a single space, passes the check above and is cleared
		// here so that the save inserts a new row.
		dataAuthPreRuleItemEntity.setId(null);
		dataAuthPreRuleItemEntity.setCreateTime(new Date());
		// The current user fills both account fields only when no creator was supplied; a supplied
		// creator leaves modifyAccount as given.
		if (StringUtils.isBlank(dataAuthPreRuleItemEntity.getCreateAccount())) {
			String account = SecurityUtils.getUserAccount();
			dataAuthPreRuleItemEntity.setCreateAccount(account);
			dataAuthPreRuleItemEntity.setModifyAccount(account);
		}
		// The limits are strict: a 254-character account passes and a 255-character one is
		// rejected; the link type likewise allows at most 63 characters.
		Validate.isTrue(dataAuthPreRuleItemEntity.getCreateAccount().length() < 255,
				"创建人账号,在进行添加时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(dataAuthPreRuleItemEntity.getLinkType().length() < 64,
				"逻辑连接类型,在进行添加时填入值超过了限定长度(64)，请检查!");
	}

	@Override
	@Transactional
	public DataAuthPreRuleItemEntity update(DataAuthPreRuleItemEntity dataAuthPreRuleItemEntity) {
		return this.updateForm(dataAuthPreRuleItemEntity);
	}

	@Override
	@Transactional
	public DataAuthPreRuleItemEntity updateForm(DataAuthPreRuleItemEntity dataAuthPreRuleItemEntity) {
		this.updateValidation(dataAuthPreRuleItemEntity);
		String currentId = dataAuthPreRuleItemEntity.getId();
		Optional<DataAuthPreRuleItemEntity> op_currentDataAuthPreRuleItemEntity = this.dataAuthPreRuleItemEntityRepository
				.findById(currentId);
		// An unknown id leaves the Optional empty and the check below throws, so this path never
		// inserts a row.
		DataAuthPreRuleItemEntity currentDataAuthPreRuleItemEntity = op_currentDataAuthPreRuleItemEntity.orElse(null);
		Validate.notNull(currentDataAuthPreRuleItemEntity, "未发现指定的前置规则明细信息");

		// Only these fields are copied onto the stored row, so createAccount and createTime keep
		// their stored values; modifyAccount and modifyTime were set by updateValidation.
		currentDataAuthPreRuleItemEntity.setModifyAccount(dataAuthPreRuleItemEntity.getModifyAccount());
		currentDataAuthPreRuleItemEntity.setModifyTime(dataAuthPreRuleItemEntity.getModifyTime());
		currentDataAuthPreRuleItemEntity.setSortIndex(dataAuthPreRuleItemEntity.getSortIndex());
		currentDataAuthPreRuleItemEntity.setLinkType(dataAuthPreRuleItemEntity.getLinkType());
		currentDataAuthPreRuleItemEntity.setPreRule(dataAuthPreRuleItemEntity.getPreRule());
		currentDataAuthPreRuleItemEntity.setAuthType(dataAuthPreRuleItemEntity.getAuthType());
		// Values are linked to the incoming object, whose id the values service uses to look up
		// the stored values it diffs against.
		dataAuthPreRuleItemEntity.getValues().forEach(e -> e.setPreRuleItem(dataAuthPreRuleItemEntity));
		this.dataAuthPreRuleValuesEntityService.update(dataAuthPreRuleItemEntity.getValues());
		currentDataAuthPreRuleItemEntity.setValues(dataAuthPreRuleItemEntity.getValues());

		this.dataAuthPreRuleItemEntityRepository.save(currentDataAuthPreRuleItemEntity);
		return currentDataAuthPreRuleItemEntity;
	}

	private void updateValidation(DataAuthPreRuleItemEntity dataAuthPreRuleItemEntity) {
		Validate.notNull(dataAuthPreRuleItemEntity, "明细数据不能为空！");
		Validate.isTrue(!StringUtils.isBlank(dataAuthPreRuleItemEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
		Validate.notNull(dataAuthPreRuleItemEntity.getSortIndex(), "修改信息时，优先级排序不能为空！");
		Validate.notBlank(dataAuthPreRuleItemEntity.getLinkType(), "修改信息时，逻辑连接类型不能为空！");
		Validate.notNull(dataAuthPreRuleItemEntity.getPreRule(), "前置规则信息不能为空！");
		Validate.notNull(dataAuthPreRuleItemEntity.getAuthType(), "数据权限关联的种类不能为空！");
		Validate.notEmpty(dataAuthPreRuleItemEntity.getValues(), "值数据不能为空！");
		// If either account is blank, the modifier becomes the current user; for example, a blank
		// createAccount with modifyAccount "u1" still replaces "u1".
		if (StringUtils.isBlank(dataAuthPreRuleItemEntity.getCreateAccount())
				|| StringUtils.isBlank(dataAuthPreRuleItemEntity.getModifyAccount())) {
			String account = SecurityUtils.getUserAccount();
			dataAuthPreRuleItemEntity.setModifyAccount(account);
		}
		dataAuthPreRuleItemEntity.setModifyTime(new Date());
		Validate.isTrue(dataAuthPreRuleItemEntity.getModifyAccount().length() < 255,
				"更新人账号,在进行修改时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(dataAuthPreRuleItemEntity.getLinkType().length() < 64,
				"逻辑连接类型,在进行修改时填入值超过了限定长度(64)，请检查!");
	}

	@Override
	public DataAuthPreRuleItemEntity findDetailsById(@ServiceMethodParam(name = "id") String id) {
		// A blank id returns null without querying.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.dataAuthPreRuleItemEntityRepository.findDetailsById(id);
	}

	@Override
	public DataAuthPreRuleItemEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Optional<DataAuthPreRuleItemEntity> op = this.dataAuthPreRuleItemEntityRepository.findById(id);
		return op.orElse(null);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		// A missing id is ignored rather than raised as an error; values are deleted before the
		// item so that no value is left referencing it.
		DataAuthPreRuleItemEntity current = this.findById(id);
		if (null != current) {
			this.dataAuthPreRuleValuesEntityService.deleteByPreAuthItemId(id);
			this.dataAuthPreRuleItemEntityRepository.delete(current);
		}
	}

	@Override
	@Transactional
	public Set<DataAuthPreRuleItemEntity> update(DataAuthPreRuleEntity preRuleEntity,
			Set<DataAuthPreRuleItemEntity> items) {
		Validate.notNull(preRuleEntity, "前置规则信息不能为空！");
		Validate.isTrue(!StringUtils.isAnyBlank(preRuleEntity.getCode(), preRuleEntity.getId()), "前置规则的id和code信息不能为空！");
		Validate.notEmpty(items, "前置规则明细数据不能为空！");

		// Only items with an id are indexed; two submitted items that share an id make toMap throw
		// IllegalStateException.
		Map<String, DataAuthPreRuleItemEntity> itemsMap = items.stream()
				.filter(e -> StringUtils.isNotBlank(e.getId()))
				.collect(Collectors.toMap(UuidEntity::getId, v -> v));
		Set<DataAuthPreRuleItemEntity> oldItems = this.dataAuthPreRuleItemEntityRepository
				.findByPreRuleCode(preRuleEntity.getCode());

		Set<DataAuthPreRuleItemEntity> updateItems = Sets.newHashSet();
		Set<DataAuthPreRuleItemEntity> deleteItems = Sets.newHashSet();
		Set<DataAuthPreRuleItemEntity> results = Sets.newHashSet();
		// The third output set is thrown away, and new items are picked below by blank id instead;
		// each entry of updateItems is looked up in itemsMap by its id, so it needs a submitted
		// counterpart.
		this.nebulaToolkitService.collectionDiscrepancy(items, oldItems, DataAuthPreRuleItemEntity::getId, deleteItems,
				updateItems, Sets.newHashSet());
		for (DataAuthPreRuleItemEntity item : updateItems) {
			DataAuthPreRuleItemEntity newItem = itemsMap.get(item.getId());
			// Both updated items and created items are bound to preRuleEntity.
			item.setPreRule(preRuleEntity);
			item.setAuthType(newItem.getAuthType());
			item.setLinkType(newItem.getLinkType());
			item.setSortIndex(newItem.getSortIndex());
			item.setId(newItem.getId());
			item.setValues(newItem.getValues());

			// Runs updateValidation and updateForm, which reload this row by id and replace its
			// values through the values service; the call goes through this rather than the Spring
			// proxy, so it stays in the current transaction.
			results.add(this.update(item));
		}
		for (DataAuthPreRuleItemEntity item : deleteItems) {
			this.deleteById(item.getId());
		}
		// Items without an id are created after the updates and deletes; clearing a blank id lets
		// createValidation accept it.
		Set<DataAuthPreRuleItemEntity> createItems = items.stream()
				.filter(e -> StringUtils.isBlank(e.getId())).collect(Collectors.toSet());

		for (DataAuthPreRuleItemEntity item : createItems) {
			item.setPreRule(preRuleEntity);
			item.setId(null);
			results.add(this.create(item));
		}
		return results;
	}

}
