/*
 * Reads and replaces the item list of a dictionary identified by its code. Reads return items
 * ordered by their sort value, or null when no dictionary has that code. Replacement is allowed
 * only while the dictionary's status is false. It swaps the whole item set in one transaction: old
 * rows are deleted and flushed, then the new items are inserted as fresh rows.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.DictEntity;
import com.torvevio.platform.formengine.entity.DictItemEntity;
import com.torvevio.platform.formengine.starter.repository.DictItemRepository;
import com.torvevio.platform.formengine.starter.repository.DictRepository;
import com.torvevio.platform.formengine.starter.service.DictItemService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("DictItemServiceImpl")
public class DictItemServiceImpl implements DictItemService {
	@Autowired
	private DictRepository dictRepository;
	@Autowired
	private DictItemRepository dictItemRepository;

	@Override
	public List<DictItemEntity> findItemsByCode(String dictCode) {
		DictEntity dictEntity = dictRepository.findByDictCode(dictCode);
		if (dictEntity == null) {
			// Null rather than an empty list, so callers can tell a missing dictionary from one
			// with no items.
			return null;
		}
		List<DictItemEntity> itmes = dictItemRepository.findByDictEntityOrderByDictSort(dictEntity);
		return itmes;
	}

	@Override
	@Transactional
	public List<DictItemEntity> updateItems(String dictCode, List<DictItemEntity> items) {
		Validate.notBlank(dictCode, "查询字典编码不能为空！");
		DictEntity dictEntity = dictRepository.findByDictCode(dictCode);
		Validate.notNull(dictEntity, "未找到该编码匹配字典！");
		// A dictionary whose status is true is published and locked against item changes.
		Validate.isTrue(!dictEntity.getDictStatus(), "该字典已经上架，无法再修改明细项");
		if (items == null) {
			items = new ArrayList<>();
		} else {
			List<String> keys = items.stream().map(o -> o.getDictKey()).distinct().collect(Collectors.toList());
			List<String> values = items.stream().map(o -> o.getDictValue()).distinct().collect(Collectors.toList());
			// Duplicates are found by comparing distinct counts with the item count. For example,
			// keys a, b, a give 2 distinct keys for 3 items, so the list is rejected. Values are
			// checked separately, so a repeated value alone is also rejected.
			Boolean hasSame = keys.size() < items.size() || values.size() < items.size();
			Validate.isTrue(!hasSame, "包含重复的key或者value!");
		}

		List<DictItemEntity> oldItems = dictItemRepository.findByDictEntity(dictEntity);

		// 避免jpa级联操作导致中间数据丢失
		dictEntity.setItemNum(items.size());
		// The header is written and flushed first, then the old rows are deleted and flushed, so
		// the deletes reach the database before the new items are inserted.
		dictEntity.setDictItemEntities(null);
		dictRepository.saveAndFlush(dictEntity);
		dictItemRepository.delete(oldItems);
		dictItemRepository.flush();

		items.stream().forEach(o -> {
			// Clearing ids forces each item to be inserted as a new row even if the caller sent
			// existing ids; a missing sort value defaults to 1.
			o.setId(null);
			o.setDictSort((null == o.getDictSort() ? 1 : o.getDictSort()));
			o.setDictEntity(dictEntity);
		});

		dictItemRepository.save(items);
		return items;
	}

}
