/*
 * Validates, stores and deletes system parameter entries that belong to a data view, and stamps
 * each saved entry with the application name from PlatformContext. The single-entry create and
 * update check required fields and length limits before saving, and both evict every entry of the
 * "dataView" cache. The set-based create links each entry to one data view and saves them
 * together. The set-based update replaces all of a view's stored entries: it deletes the existing
 * rows, flushes, then saves the new set. Lookups given a blank id return an empty list or null
 * without querying.
 */
package com.torvevio.platform.core.service.dataview.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.repository.dataview.DataViewSystemRepository;
import com.torvevio.platform.core.service.dataview.DataViewSystemService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 系统参数Service接口实现
 */
@Service("DataViewSystemEntityServiceImpl")
public class DataViewSystemServiceImpl implements DataViewSystemService {

	@Autowired
	private DataViewSystemRepository dataViewSystemEntityRepository;
	@Autowired
	private PlatformContext platformContext;

	/**
	 * The id must be blank. Length limits are strict, so a 63-character name passes and a
	 * 64-character name fails.
	 */
	@Override
	public void createValidation(DataViewSystemEntity dataViewSystemEntity) {
		Validate.notNull(dataViewSystemEntity, "进行当前操作时，信息对象必须传入!!");
		Validate.isTrue(StringUtils.isBlank(dataViewSystemEntity.getId()), "添加信息时，当前信息的数据编号（主键）不能有值！");
		// A blank but non-null id such as "  " passes the check above, so it is cleared here
		// before the entity reaches the repository.
		dataViewSystemEntity.setId(null);

		Validate.notBlank(dataViewSystemEntity.getParamName(), "显示中文信息不能为空！");
		Validate.notNull(dataViewSystemEntity.getParamType(), "参数来源类型不能为空！");

		Validate.isTrue(
				dataViewSystemEntity.getParamName() == null || dataViewSystemEntity.getParamName().length() < 64,
				"显示中文信息,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamKey() == null || dataViewSystemEntity.getParamKey().length() < 64,
				"预制值标识,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamValue() == null || dataViewSystemEntity.getParamValue().length() < 256,
				"具体的固定值,填入值超过了限定长度(256)，请检查!");
	}

	/**
	 * When ignoreValidate is true, every check is skipped, including the blank-id rule. The
	 * project name is always overwritten with the application name.
	 */
	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataView", allEntries = true)
	public DataViewSystemEntity create(DataViewSystemEntity dataViewSystemEntity, boolean ignoreValidate) {
		if (!ignoreValidate) {
			this.createValidation(dataViewSystemEntity);
		}
		dataViewSystemEntity.setProjectName(this.platformContext.getAppName());
		this.dataViewSystemEntityRepository.save(dataViewSystemEntity);
		return dataViewSystemEntity;
	}

	/**
	 * Only the editable fields are copied onto the stored row loaded by id, so its other stored
	 * fields, such as the data view link, are kept.
	 */
	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataView", allEntries = true)
	public DataViewSystemEntity update(DataViewSystemEntity dataViewSystemEntity) {
		this.updateValidation(dataViewSystemEntity);
		String currentId = dataViewSystemEntity.getId();
		Optional<DataViewSystemEntity> optional = this.dataViewSystemEntityRepository.findById(currentId);
		DataViewSystemEntity currentDataViewSystemEntity = optional.orElse(null);
		// An id with no stored row ends the update here with an exception, and nothing is saved.
		Validate.notNull(currentDataViewSystemEntity, "未发现指定的原始模型对象信");

		currentDataViewSystemEntity.setParamName(dataViewSystemEntity.getParamName());
		currentDataViewSystemEntity.setParamType(dataViewSystemEntity.getParamType());
		currentDataViewSystemEntity.setParamKey(dataViewSystemEntity.getParamKey());
		currentDataViewSystemEntity.setParamValue(dataViewSystemEntity.getParamValue());
		currentDataViewSystemEntity.setParamSourceType(dataViewSystemEntity.getParamSourceType());
		currentDataViewSystemEntity.setProjectName(this.platformContext.getAppName());
		this.dataViewSystemEntityRepository.save(currentDataViewSystemEntity);
		return currentDataViewSystemEntity;
	}

	/**
	 * Applies the same field and length rules as createValidation, but the id must be present
	 * instead of absent.
	 */
	@Override
	public void updateValidation(DataViewSystemEntity dataViewSystemEntity) {
		Validate.isTrue(!StringUtils.isBlank(dataViewSystemEntity.getId()), "修改信息时，当前信息的数据编号（主键）必须有值！");

		Validate.notBlank(dataViewSystemEntity.getParamName(), "显示中文信息不能为空！");
		Validate.notNull(dataViewSystemEntity.getParamType(), "参数来源类型不能为空！");

		Validate.isTrue(
				dataViewSystemEntity.getParamName() == null || dataViewSystemEntity.getParamName().length() < 64,
				"显示中文信息,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamKey() == null || dataViewSystemEntity.getParamKey().length() < 64,
				"预制值标识,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamValue() == null ||
				dataViewSystemEntity.getParamValue().length() < 256,
				"具体的固定值,填入值超过了限定长度(256)，请检查!");
	}

	@Override
	public List<DataViewSystemEntity> findByDataView(String dataViewId) {
		// A blank id gives a new empty list and makes no repository call.
		if (StringUtils.isBlank(dataViewId)) {
			return Lists.newArrayList();
		}
		return this.dataViewSystemEntityRepository.findByDataView(dataViewId);
	}

	@Override
	public DataViewSystemEntity findDetailsById(String id) {
		// A blank id returns null rather than throwing.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.dataViewSystemEntityRepository.findDetailsById(id);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		// A blank id throws, while an id with no stored row is silently ignored.
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		Optional<DataViewSystemEntity> optional = this.dataViewSystemEntityRepository.findById(id);
		optional.ifPresent(dataViewSystemEntity -> dataViewSystemEntityRepository.deleteById(id));
	}

	/**
	 * Every entry goes through createValidation, so an entry with a preset id is rejected. Because
	 * saveAll runs only after the loop, one invalid entry means none are saved.
	 */
	@Override
	@Transactional
	public void create(Set<DataViewSystemEntity> systemFilters, DataViewEntity dataViewEntity) {
		Validate.notNull(dataViewEntity, "数据视图为空，请检查！");
		if (!CollectionUtils.isEmpty(systemFilters)) {
			systemFilters.forEach((filter) -> {
				this.createValidation(filter);
				filter.setDataView(dataViewEntity);
				filter.setProjectName(this.platformContext.getAppName());
			});
		}

		if (!CollectionUtils.isEmpty(systemFilters)) {
			this.dataViewSystemEntityRepository.saveAll(systemFilters);
		}

	}

	@Override
	@Transactional
	public Set<DataViewSystemEntity> update(DataViewEntity dataView, Set<DataViewSystemEntity> filters) {
		Validate.notNull(dataView, "数据视图不能为空！");
		Validate.notBlank(dataView.getId(), "数据视图ID不能为空！");

		// Entries are validated before anything is deleted, so an invalid entry leaves the view's
		// stored rows untouched.
		this.updateValidation(filters);

		List<DataViewSystemEntity> dbFilters = this.dataViewSystemEntityRepository.findByDataView(dataView.getId());
		this.dataViewSystemEntityRepository.deleteAll(dbFilters);
		// Flushing makes the pending deletes run against the database before the following saveAll
		// in the same transaction.
		this.dataViewSystemEntityRepository.flush();

		// A null or empty set still clears every existing entry for the view, and the caller gets
		// a new empty set.
		if(CollectionUtils.isEmpty(filters)) {
			return Sets.newHashSet();
		}
		
		for(DataViewSystemEntity filter : filters) {
			filter.setDataView(dataView);
			filter.setProjectName(this.platformContext.getAppName());
		}
		this.dataViewSystemEntityRepository.saveAll(filters);
		return filters;
	}

	/**
	 * Checks each entry with the same field and length rules as the single-entry checks, but
	 * requires nothing about its id; a null or empty set passes.
	 */
	private void updateValidation(Set<DataViewSystemEntity> filters) {
		if(CollectionUtils.isEmpty(filters)) {
			return;
		}
		for(DataViewSystemEntity filter : filters) {
			Validate.notBlank(filter.getParamName(), "显示中文信息不能为空！");
			Validate.notNull(filter.getParamType(), "参数来源类型不能为空！");
			Validate.isTrue(filter.getParamName() == null || filter.getParamName().length() < 64, "显示中文信息,填入值超过了限定长度(64)，请检查!");
			Validate.isTrue(filter.getParamKey() == null || filter.getParamKey().length() < 64, "预制值标识,填入值超过了限定长度(64)，请检查!");
			Validate.isTrue(filter.getParamValue() == null || filter.getParamValue().length() < 256, "具体的固定值,填入值超过了限定长度(256)，请检查!");
		}
	}
}
