/*
 * Manages the items of a dictionary that is looked up by its code. It reads items in sort order,
 * replaces an item set, creates single items, fetches items by id or by key, switches an item's
 * status, and deletes items. Each write also updates the parent dictionary's itemNum in the same
 * transaction: save sets it to the new item count, create adds one, and deleteByIds subtracts one
 * per deleted item. Entities and view objects are converted in both directions through
 * nebulaToolkitService's white-list copy, which is given a relation name such as "category" or
 * "dictEntity" where one is involved.
 */
package com.torvevio.platform.dictionary.service.local.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.dictionary.common.service.dict.DictService;
import com.torvevio.platform.dictionary.common.service.dictItem.DictItemService;
import com.torvevio.platform.dictionary.common.vo.DictItemVo;
import com.torvevio.platform.dictionary.common.vo.DictVo;
import com.torvevio.platform.dictionary.service.local.entity.DictEntity;
import com.torvevio.platform.dictionary.service.local.entity.DictItemEntity;
import com.torvevio.platform.dictionary.service.local.repository.DictItemRepository;
import com.torvevio.platform.dictionary.service.local.repository.DictRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("DictItemServiceImpl")
public class DictItemServiceImpl implements DictItemService {

	/**
	 * Used by enable and disable both when the id is blank and when no item matches it.
	 */
	private static final String ERROR_MESS = "字典明细ID不能为空！";

	@Autowired
	private DictRepository dictRepository;
	
	@Autowired
	private DictItemRepository dictItemRepository;
	
	@Autowired
	private DictService dictService;
	
	@Autowired
	private NebulaToolkitService nebulaToolkitService;
	
	@Override
	public List<DictItemVo> findItemsByCode(String code) {
		DictEntity dictEntity = dictRepository.findByDictCode(code);
		// An unknown code gives an empty list rather than an error.
		if (dictEntity == null) {
			return Lists.newArrayList();
		}
		// The repository orders items by dictSort, and the list is built from the copied
		// collection in that sequence.
		List<DictItemEntity> items = this.dictItemRepository.findByDictEntityOrderByDictSort(dictEntity);
		Collection<DictItemVo> collection = this.nebulaToolkitService.copyCollectionByWhiteList(items, 
				DictItemEntity.class, DictItemVo.class, LinkedHashSet.class, ArrayList.class);
		return Lists.newArrayList(collection);
	}

	@Override
	@Transactional
	public Set<DictItemVo> save(String dictCode, Set<DictItemVo> items) {
		// The return comes before dictCode is checked, so a blank code with no items does not
		// throw, and the dictionary's existing items stay untouched.
		if(CollectionUtils.isEmpty(items)) {
			return Sets.newHashSet();
		}
		Validate.notBlank(dictCode, "字典编码不能为空");
		DictVo dictVo = this.dictService.findDetailsByDictCode(dictCode);
		Validate.notNull(dictVo,"未找到该编码匹配字典！");
		// The dictionary entity is rebuilt from the view object, not loaded from dictRepository,
		// and then saved below with the new count.
		DictEntity dbDictEntity = this.nebulaToolkitService.copyObjectByWhiteList(dictVo, DictEntity.class, HashSet.class, ArrayList.class, "category");
		Collection<DictItemEntity> data = this.nebulaToolkitService.copyCollectionByWhiteList(items, DictItemVo.class, DictItemEntity.class, LinkedHashSet.class, ArrayList.class);
		if(!CollectionUtils.isEmpty(data)) {
			// Every current item of the dictionary is removed first, and the flush writes those
			// deletes before the new rows are saved.
			this.dictItemRepository.deleteDictItemEntityByDictEntity(dbDictEntity);
			this.dictItemRepository.flush();
		
			data.stream().forEach(item -> {
				item.setDictEntity(dbDictEntity);
			});
			this.dictItemRepository.saveAll(data);
			// The count is the size of the new set, whatever it was before; for example, replacing
			// 5 items with 3 leaves itemNum at 3.
			dbDictEntity.setItemNum(data.size());
			this.dictRepository.save(dbDictEntity);
		}
	
		Collection<DictItemVo> dictItemVos = this.nebulaToolkitService.copyCollectionByWhiteList(data, 
				DictItemEntity.class, DictItemVo.class, LinkedHashSet.class, ArrayList.class);
		return Sets.newLinkedHashSet(dictItemVos);
	}

	@Override
	@Transactional
	public DictItemVo create(String dictCode, DictItemVo dictItem) {
		this.createValidation(dictCode,dictItem);
		// The dictionary is fetched again here because createValidation returns nothing; its count
		// goes up by one, for example from 4 to 5, before it is saved.
		DictVo dict = this.dictService.findByDictCode(dictCode);
		//更改字典项数量
		dict.setItemNum(dict.getItemNum()+1);
		
		//将其转换成实体对象，并使用持久化
		DictEntity dictEntity = this.nebulaToolkitService.copyObjectByWhiteList(dict, DictEntity.class, HashSet.class, ArrayList.class, "category");
		this.dictRepository.save(dictEntity);
		
		//将其转换成实体对象，并使用持久化
		DictItemEntity dictItemEntity = this.nebulaToolkitService.copyObjectByWhiteList(dictItem, DictItemEntity.class, HashSet.class, ArrayList.class);
		dictItemEntity.setCreateTime(new Date());
		// A missing sort value defaults to 1, and a missing status defaults to enabled on the line
		// after next.
		dictItemEntity.setDictSort(dictItem.getDictSort() == null ? 1 : dictItem.getDictSort());
		dictItemEntity.setDictEntity(dictEntity);
		dictItemEntity.setDictItemStatus(dictItem.getDictItemStatus()==null? Boolean.TRUE:dictItem.getDictItemStatus());
		DictItemEntity entity = this.dictItemRepository.save(dictItemEntity);

		return this.nebulaToolkitService.copyObjectByWhiteList(entity, DictItemVo.class, HashSet.class, ArrayList.class);
	}

	@Override
	public DictItemVo findDetailsById(String id) {
		Validate.notNull(id, "查询字典值明细参数为空，请检查!");
		DictItemEntity entity = this.dictItemRepository.findDetailById(id);
		return this.nebulaToolkitService.copyObjectByWhiteList(entity, DictItemVo.class, HashSet.class, ArrayList.class, "dictEntity");
	}

	@Override
	public DictItemVo findByKeyAndDictCode(String dictCode, String key) {
		// A blank code or key gives null instead of a validation error.
		if (StringUtils.isBlank(dictCode)||StringUtils.isBlank(key)) {
			return null;
		}
		DictItemEntity dictItem = this.dictItemRepository.findByKeyAndDictCode(dictCode, key);
		if (dictItem == null) {
			return null;
		}
		return this.nebulaToolkitService.copyObjectByWhiteList(dictItem, DictItemVo.class, HashSet.class, ArrayList.class, "dictEntity");
	}

	@Override
	@Transactional
	public void deleteByIds(Set<String> ids) {
		if (CollectionUtils.isEmpty(ids)) return;
		// Ids with no matching row are skipped silently and change no count.
		List<DictItemEntity> existItems = this.dictItemRepository.findAllById(ids);
		if (!CollectionUtils.isEmpty(existItems)) {
			// Each item found lowers its own dictionary's count by one, so deleting two items of a
			// dictionary that had 5 leaves 3.
			for (DictItemEntity item : existItems) {
				DictEntity dictEntity = item.getDictEntity();
				dictEntity.setItemNum(dictEntity.getItemNum() - 1);
				this.dictRepository.save(dictEntity);
			}
			this.dictItemRepository.deleteInBatch(existItems);
		}
	}
	
	/**
	 * Checks run in order: the code must be non-blank and must resolve to a dictionary, the item
	 * must exist with no id, and key and value must be non-blank. Key and value must each be
	 * unused within that dictionary's id; any failure throws from Validate.
	 */
	private void createValidation(String dictCode, DictItemVo dictItem) {
		Validate.notBlank(dictCode,"字典编码不能为空，请检查");
		DictVo dict = this.dictService.findByDictCode(dictCode);
		Validate.notNull(dict,"未找到该编码匹配字典！");
		Validate.notNull(dictItem,"保存对象不存在!");
		Validate.isTrue(dictItem.getId()==null,"保存数据ID必须为空!");
		Validate.notBlank(dictItem.getDictKey(),"字典名称不能为空，请检查!");
		Validate.notBlank(dictItem.getDictValue(),"字典值不能为空，请检查!");
		// 判断字典名称是否重复
		long countByDictKey = this.dictItemRepository.countByDictKeyAndDictId(dictItem.getDictKey(),dict.getId());
		Validate.isTrue(countByDictKey==0,"字典名称重复，请检查!");
		// 判断字典值是否重复
		long countByDictValue = this.dictItemRepository.countByDictValueAndDictId(dictItem.getDictValue(),dict.getId());
		Validate.isTrue(countByDictValue==0,"字典值重复，请检查!");
	}

	@Override
	@Transactional
	public DictItemVo enable(String dictItemId) {
		Validate.notBlank(dictItemId, ERROR_MESS);
		DictItemEntity dictItemEntity = this.dictItemRepository.findDetailById(dictItemId);
		Validate.notNull(dictItemEntity, ERROR_MESS);
		// Setting true on an item that is already enabled still saves it and returns it.
		dictItemEntity.setDictItemStatus(true);
		DictItemEntity dictItem = this.dictItemRepository.save(dictItemEntity);
		return this.nebulaToolkitService.copyObjectByWhiteList(dictItem, DictItemVo.class, HashSet.class, ArrayList.class);
	}

	@Override
	@Transactional
	public DictItemVo disable(String dictItemId) {
		Validate.notBlank(dictItemId, ERROR_MESS);
		DictItemEntity dictItemEntity = this.dictItemRepository.findDetailById(dictItemId);
		Validate.notNull(dictItemEntity, ERROR_MESS);
		// Mirrors enable, setting the status to false.
		dictItemEntity.setDictItemStatus(false);
		DictItemEntity dictItem = this.dictItemRepository.save(dictItemEntity);
		return this.nebulaToolkitService.copyObjectByWhiteList(dictItem, DictItemVo.class, HashSet.class, ArrayList.class);
	}
}
