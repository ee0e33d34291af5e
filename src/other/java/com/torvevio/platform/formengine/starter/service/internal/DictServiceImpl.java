/*
 * Manages dictionary headers: querying, creating or editing, copying under a new code, publishing
 * and deleting. The status flag acts as a lock. Editing through save and deleting both refuse a
 * dictionary whose status is true, and onshelf sets it. upgrade produces an editable copy whose
 * status is false. Write methods run in transactions via javax.transaction.Transactional.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.DictEntity;
import com.torvevio.platform.formengine.entity.DictItemEntity;
import com.torvevio.platform.formengine.starter.repository.DictItemRepository;
import com.torvevio.platform.formengine.starter.repository.DictRepository;
import com.torvevio.platform.formengine.starter.service.DictService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service("dictServiceImpl")
public class DictServiceImpl implements DictService {
	@Autowired
	private DictRepository dictRepository;
	@Autowired
	private DictItemRepository dictItemRepository;

	@Override
	public List<DictEntity> findAll() {
		return dictRepository.findAll();
	}

	@Override
	public List<DictEntity> findByStatus(Boolean dictStatus) {
		return dictRepository.findByDictStatus(dictStatus);
	}

	@Override
	public Page<DictEntity> findByConditions(String dictCode, String dictTitle, Boolean dictStatus, Pageable pageable) {
		// Only non-empty filters are put in the map, keyed by field name, so queryPage ignores
		// absent criteria.
		Map<String, Object> conditions = new HashMap<>();
		if (StringUtils.isNotEmpty(dictCode)) {
			conditions.put("dictCode", dictCode);
		}
		if (StringUtils.isNotEmpty(dictTitle)) {
			conditions.put("dictTitle", dictTitle);
		}
		if (dictStatus != null) {
			conditions.put("dictStatus", dictStatus);
		}
		// With no paging given, the first page of 50 rows is returned.
		if (pageable == null) {
			pageable = new PageRequest(0, 50);
		}
		return dictRepository.queryPage(pageable, conditions);
	}

	@Transactional
	@Override
	public DictEntity save(DictEntity dictEntity) {
		Validate.notNull(dictEntity, "输入字典不可为空!");
		Validate.notBlank(dictEntity.getDictCode(), "dict code 不能为空!");
		Validate.notBlank(dictEntity.getDictTitle(), "dict title 不能为空!");

		// A blank id means create. The code must not already exist, and item count 0 and status
		// false are forced whatever the input held.
		if (StringUtils.isBlank(dictEntity.getId())) {
			// 基本数据校验
			DictEntity existDict = dictRepository.findByDictCode(dictEntity.getDictCode());
			Validate.isTrue(null == existDict, "该编码已有重复！");
			dictEntity.setItemNum(0);
			dictEntity.setDictStatus(false);
			return dictRepository.saveAndFlush(dictEntity);
		}

		// Update path: only description and title are copied onto the stored dictionary, so code,
		// status and item count cannot change here; a null description overwrites the stored one.
		DictEntity existDict = dictRepository.findOne(dictEntity.getId());
		Validate.notNull(existDict, "未找到改修改字典");
		Validate.isTrue(!existDict.getDictStatus(), "该字典已经启用，不可被编辑");
		existDict.setDescription(dictEntity.getDescription());
		existDict.setDictTitle(dictEntity.getDictTitle());
		return dictRepository.saveAndFlush(existDict);
	}

	@Transactional
	@Override
	public DictEntity upgrade(String newDictCode, String dictCode) {
		// Only the source code is validated; newDictCode is neither checked for blank nor for
		// uniqueness, unlike in save.
		Validate.notBlank(dictCode, "查询字典编码不能为空！");
		DictEntity dictEntity = dictRepository.findByDictCode(dictCode);
		Validate.notNull(dictEntity, "未找到该编码匹配字典！");

		DictEntity newDict = new DictEntity();
		newDict.setDictCode(newDictCode);
		newDict.setDictTitle(dictEntity.getDictTitle());
		newDict.setItemNum(dictEntity.getItemNum());
		newDict.setDescription(dictEntity.getDescription());
		newDict.setDictStatus(false);
		newDict.setDictItemEntities(new HashSet<>());
		// The new header is saved and flushed before the items are built, so each copied item
		// references a persisted dictionary.
		newDict = dictRepository.saveAndFlush(newDict);

		Set<DictItemEntity> newItems = new HashSet<>();

		// Each item is copied field by field without its id, so it is inserted as a new row and
		// the source dictionary's items stay untouched.
		for (DictItemEntity item : dictEntity.getDictItemEntities()) {
			DictItemEntity newItem = new DictItemEntity();
			newItem.setDictSort(item.getDictSort());
			newItem.setDictKey(item.getDictKey());
			newItem.setDictValue(item.getDictValue());
			newItem.setDictEntity(newDict);
			newItems.add(newItem);
		}
		dictItemRepository.save(newItems);
		return newDict;
	}

	@Override
	@Transactional
	public DictEntity onshelf(String dictCode) {
		Validate.notBlank(dictCode, "查询字典编码不能为空！");
		DictEntity dictEntity = dictRepository.findByDictCode(dictCode);
		Validate.notNull(dictEntity, "未找到该编码匹配字典！");
		// The current status is not checked, so publishing an already published dictionary simply
		// saves it again.
		dictEntity.setDictStatus(true);
		return dictRepository.saveAndFlush(dictEntity);
	}

	@Override
	@Transactional
	public void delete(String dictCode) {
		Validate.notBlank(dictCode, "查询字典编码不能为空！");
		DictEntity dictEntity = dictRepository.findByDictCode(dictCode);
		Validate.notNull(dictEntity, "未找到该编码匹配字典！");
		Validate.isTrue(!dictEntity.getDictStatus(), "已上架的字典无法删除！");
		// Items are deleted before the header that they reference.
		Set<DictItemEntity> dictItemEntities = dictEntity.getDictItemEntities();
		dictItemRepository.delete(dictItemEntities);
		dictRepository.delete(dictEntity);
	}

}
