/*
 * Checks, saves, finds and deletes the filter records of a data view through a Spring Data
 * repository, by id, by owning view or by field. create and update run their checks before saving.
 * update copies only operator type, sort index, nullable flag and display name onto the stored
 * record it loads by id. deleteByField removes all of one field's filters inside one transaction.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.core.entity.DataViewFilterEntity;
import com.torvevio.platform.core.repository.DataViewFilterRepository;
import com.torvevio.platform.core.service.dataview.DataViewFilterService;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("DataViewFilterEntityServiceImpl")
public class DataViewFilterServiceImpl implements DataViewFilterService {

	/**
	 * Only state held; every method reads or writes through it.
	 */
	@Autowired
	private DataViewFilterRepository dataViewFilterEntityRepository;

	/**
	 * Requires operator type, sort index, nullable flag and display name; the checks throw in the
	 * order written, so the first broken rule wins.
	 */
	@Override
	public void createValidation(DataViewFilterEntity dataViewFilterEntity) {
		Validate.notNull(dataViewFilterEntity, "进行当前操作时，信息对象必须传入!!");
		// A blank but non-null id passes and is cleared to null below, so the save inserts a new
		// row.
		Validate.isTrue(StringUtils.isBlank(dataViewFilterEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		// 添加信息时，当期信息的数据编号（主键）不能有值
		dataViewFilterEntity.setId(null);

		Validate.notBlank(dataViewFilterEntity.getOpType(), "操作符类型不能为空！");
		Validate.notNull(dataViewFilterEntity.getSortIndex(), "字段排序不能为空！");
		Validate.notNull(dataViewFilterEntity.getNullable(), "是否可以不进行选择不能为空！");
		Validate.notBlank(dataViewFilterEntity.getDisplayName(), "显示中文信息不能为空！");

		// Strict less-than: operator type may hold at most 254 characters and display name at most
		// 63.
		Validate.isTrue(dataViewFilterEntity.getOpType() == null || dataViewFilterEntity.getOpType().length() < 255, "显示中文信息,填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(dataViewFilterEntity.getDisplayName() == null || dataViewFilterEntity.getDisplayName().length() < 64, "显示中文信息,填入值超过了限定长度(64)，请检查!");
	}

	/**
	 * With ignoreValidate true the object is saved unchecked; the argument is returned rather than
	 * the result of save.
	 */
	@Override
	@Transactional
	public DataViewFilterEntity create(DataViewFilterEntity dataViewFilterEntity, boolean ignoreValidate) {
		if (!ignoreValidate) {
			this.createValidation(dataViewFilterEntity);
		}

		this.dataViewFilterEntityRepository.save(dataViewFilterEntity);

		return dataViewFilterEntity;
	}

	/**
	 * Throws when no stored record has the id; values not copied below keep what is stored.
	 */
	@Override
	@Transactional
	public DataViewFilterEntity update(DataViewFilterEntity dataViewFilterEntity) {
		this.updateValidation(dataViewFilterEntity);

		String currentId = dataViewFilterEntity.getId();
		Optional<DataViewFilterEntity> op = this.dataViewFilterEntityRepository.findById(currentId);

		Validate.isTrue(op.isPresent(), "未发现指定的原始模型对象信息");

		DataViewFilterEntity currentDataViewFilterEntity = op.get();
		currentDataViewFilterEntity.setOpType(dataViewFilterEntity.getOpType());
		currentDataViewFilterEntity.setSortIndex(dataViewFilterEntity.getSortIndex());
		currentDataViewFilterEntity.setNullable(dataViewFilterEntity.getNullable());
		currentDataViewFilterEntity.setDisplayName(dataViewFilterEntity.getDisplayName());
		this.dataViewFilterEntityRepository.save(currentDataViewFilterEntity);

		return currentDataViewFilterEntity;
	}

	/**
	 * Same rules as on create, plus a non-blank id.
	 */
	@Override
	public void updateValidation(DataViewFilterEntity dataViewFilterEntity) {
		Validate.isTrue(!StringUtils.isBlank(dataViewFilterEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
		
		Validate.notBlank(dataViewFilterEntity.getOpType(), "显示中文信息不能为空！");
		Validate.notNull(dataViewFilterEntity.getSortIndex(), "字段排序不能为空！");
		Validate.notNull(dataViewFilterEntity.getNullable(), "是否可以不进行选择不能为空！");
		Validate.notBlank(dataViewFilterEntity.getDisplayName(), "显示中文信息不能为空！");
		Validate.isTrue(dataViewFilterEntity.getOpType() == null || dataViewFilterEntity.getOpType().length() < 255, "显示中文信息,填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(dataViewFilterEntity.getDisplayName() == null || dataViewFilterEntity.getDisplayName().length() < 64, "显示中文信息,填入值超过了限定长度(64)，请检查!");
		
	}

	/**
	 * A blank id returns null instead of an empty list; the same holds for findByField.
	 */
	@Override
	public List<DataViewFilterEntity> findByDataView(String dataViewId) {
		if (StringUtils.isBlank(dataViewId)) {
			return null;
		}
		return this.dataViewFilterEntityRepository.findByDataView(dataViewId);
	}

	@Override
	public List<DataViewFilterEntity> findByField(String fieldId) {
		if (StringUtils.isBlank(fieldId)) {
			return null;
		}
		return this.dataViewFilterEntityRepository.findByField(fieldId);
	}

	@Override
	public DataViewFilterEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.dataViewFilterEntityRepository.findDetailsById(id);
	}

	/**
	 * Deletes the loaded entity rather than by id; an unknown id is ignored.
	 */
	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		Optional<DataViewFilterEntity> op = this.dataViewFilterEntityRepository.findById(id);
		if (op.isPresent()) {
			this.dataViewFilterEntityRepository.delete(op.get());
		}
	}

	/**
	 * Loads every filter linked to the field and deletes each by id, one call per filter. A null
	 * or empty result deletes nothing, and all deletes run in one transaction.
	 */
	@Override
	@Transactional
	public void deleteByField(String fieldId) {
		Validate.notBlank(fieldId, "进行删除时，必须给定Field主键信息!!");
		List<DataViewFilterEntity> filters = this.dataViewFilterEntityRepository.findByField(fieldId);
		if (!CollectionUtils.isEmpty(filters)) {
			for (DataViewFilterEntity filter : filters) {
				this.dataViewFilterEntityRepository.deleteById(filter.getId());
			}
		}
	}
}
