/*
 * Persists the value rows of a pre-rule detail item. create inserts new values one at a time.
 * update diffs a submitted set against the values stored for the item that the first value points
 * to: it saves matched values, deletes the unmatched stored ones and creates those without an id.
 * deleteByPreAuthItemId removes all values of one item. The item service calls these after it has
 * set each value's item reference.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleItemEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleValuesEntity;
import com.torvevio.platform.core.repository.dauth.DataAuthPreRuleValuesRepository;
import com.torvevio.platform.core.service.dauth.DataAuthPreRuleValuesEntityService;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 前置规则值子级服务
 */
@Service("DataAuthPreRuleValuesEntityServiceImpl")
public class DataAuthPreRuleValuesEntityServiceImpl
		implements
			DataAuthPreRuleValuesEntityService {

	@Autowired
	private DataAuthPreRuleValuesRepository dataAuthPreRuleValuesRepository;
	@Autowired
	private NebulaToolkitService nebulaToolkitService;

	@Override
	@Transactional
	public Set<DataAuthPreRuleValuesEntity> create(Set<DataAuthPreRuleValuesEntity> values) {
		Validate.notEmpty(values, "前置规则明细项关联的值数据不能为空！");
		for (DataAuthPreRuleValuesEntity value : values) {
			Validate.isTrue(StringUtils.isBlank(value.getId()), "添加值数据时，id主键不能有值！");
			value.setId(null);
			Validate.notBlank(value.getValue(), "值数据不能为空！");
			Validate.notNull(value.getPreRuleItem(), "关联的明细项数据不能为空！");
			// saveAndFlush writes each insert at once rather than at commit; the input set itself
			// is returned.
			this.dataAuthPreRuleValuesRepository.saveAndFlush(value);
		}
		return values;
	}

	@Override
	@Transactional
	public Set<DataAuthPreRuleValuesEntity> update(Set<DataAuthPreRuleValuesEntity> values) {
		Validate.notEmpty(values, "前置规则明细项关联的值数据不能为空！");
		for (DataAuthPreRuleValuesEntity value : values) {
			Validate.notBlank(value.getValue(), "值数据不能为空！");
			// Unlike create, update also requires a display name on every value, including new
			// ones.
			Validate.notBlank(value.getDisplayName(), "显示名称不能为空！");
			Validate.notNull(value.getPreRuleItem(), "关联的明细项数据不能为空！");
		}
		Map<String, DataAuthPreRuleValuesEntity> valuesMap = values.stream()
				.filter(e -> StringUtils.isNotBlank(e.getId()))
				.collect(Collectors.toMap(UuidEntity::getId, v -> v));

		// Only the first value's item is read, in the set's iteration order, so every value is
		// expected to reference the same item.
		DataAuthPreRuleItemEntity preRuleItemEntity = values.iterator().next().getPreRuleItem();
		Set<DataAuthPreRuleValuesEntity> oldValues = this.dataAuthPreRuleValuesRepository
				.findByPreRuleItemId(preRuleItemEntity.getId());
		// An item with no stored values fails here, so this path cannot add an item's first
		// values.
		Validate.notEmpty(oldValues, "未能获取到值数据的历史数据!");

		// 更新部分
		Set<DataAuthPreRuleValuesEntity> createItems = Sets.newHashSet();
		Set<DataAuthPreRuleValuesEntity> updateItems = Sets.newHashSet();
		Set<DataAuthPreRuleValuesEntity> deleteItems = Sets.newHashSet();
		this.nebulaToolkitService.collectionDiscrepancy(values, oldValues, DataAuthPreRuleValuesEntity::getId,
				deleteItems, updateItems, createItems);
		if (!CollectionUtils.isEmpty(updateItems)) {
			for (DataAuthPreRuleValuesEntity item : updateItems) {
				// newItem is the submitted value with the same id; only displayName and value are
				// copied onto the stored row.
				DataAuthPreRuleValuesEntity newItem = valuesMap.get(item.getId());
				item.setPreRuleItem(preRuleItemEntity);
				item.setDisplayName(newItem.getDisplayName());
				item.setValue(newItem.getValue());
				this.dataAuthPreRuleValuesRepository.save(item);
			}
		}

		if (!CollectionUtils.isEmpty(deleteItems)) {
			for (DataAuthPreRuleValuesEntity item : deleteItems) {
				this.dataAuthPreRuleValuesRepository.delete(item);
			}
		}

		// The create set filled above is replaced by the submitted values with a blank id, which
		// create then inserts.
		createItems = values.stream().filter(e -> StringUtils.isBlank(e.getId())).collect(Collectors.toSet());
		if (!CollectionUtils.isEmpty(createItems)) {
			this.create(createItems);
		}
		// The result holds the updated and created values; deleted ones are not included.
		updateItems.addAll(createItems);
		return updateItems;
	}

	@Override
	@Transactional
	public void deleteByPreAuthItemId(String id) {
		Validate.notBlank(id, "进行删除时，必须给定明细主键信息!!");
		this.dataAuthPreRuleValuesRepository.deleteByPreAuthItemId(id);
	}

}
