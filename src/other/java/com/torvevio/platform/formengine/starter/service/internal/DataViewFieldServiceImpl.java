/*
 * Validates and stores a data view's field definitions through one repository. create optionally
 * runs createValidation, which demands a blank id and the mandatory values, then saves the given
 * object. update always runs updateValidation, loads the stored row by id, copies ten editable
 * properties onto it and saves that row. Lookups answer null for a blank key, and deleteById
 * removes a row only when one exists.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.DataViewFieldEntity;
import com.torvevio.platform.formengine.starter.repository.DataViewFieldRepository;
import com.torvevio.platform.formengine.starter.service.DataViewFieldService;

import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 字段定义模型管理界面-Service实现
 */
@Service("DataViewFieldEntityServiceImpl")
public class DataViewFieldServiceImpl implements DataViewFieldService {

	@Autowired
	private DataViewFieldRepository dataViewFieldEntityRepository;

	@Override
	public void createValidation(DataViewFieldEntity dataViewFieldEntity) {
		// A null entity stops here with a NullPointerException before any property is read.
		Validate.notNull(dataViewFieldEntity, "进行当前操作时，信息对象必须传入!!");
		// The id must be null, empty or whitespace only; it is then reset to null so a value such
		// as a single space is not kept as the key.
		Validate.isTrue(StringUtils.isBlank(dataViewFieldEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		dataViewFieldEntity.setId(null);

		// 字段名（英文）
		Validate.notBlank(dataViewFieldEntity.getFieldName(), "字段名（英文）不能为空！");
		// 字段类型
		Validate.notBlank(dataViewFieldEntity.getFieldType(), "字段类型不能为空！");
		// 字段排序
		Validate.notNull(dataViewFieldEntity.getSortIndex(), "字段排序不能为空！");
		// 是否物理字段
		Validate.notNull(dataViewFieldEntity.getPhysical(), "是否物理字段不能为空！");
		// 是否有效
		Validate.notNull(dataViewFieldEntity.getTstatus(), "是否有效不能为空！");

		// Lengths must stay below 64, so 63 characters pass and 64 are rejected; the last three
		// properties are optional and pass when null.
		Validate.isTrue(dataViewFieldEntity.getFieldName() == null || dataViewFieldEntity.getFieldName().length() < 64, "字段名（英文）,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getFieldType() == null || dataViewFieldEntity.getFieldType().length() < 64, "字段类型,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getSchemaName() == null || dataViewFieldEntity.getSchemaName().length() < 64, "数据分库,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getTargetTable() == null || dataViewFieldEntity.getTargetTable().length() < 64, "物理数据表,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getTargetField() == null || dataViewFieldEntity.getTargetField().length() < 64, "物理字段,填入值超过了限定长度(64)，请检查!");

	}

	/**
	 * With ignoreValidate true the object is saved as given, with no null check or id reset, so a
	 * caller-set id is kept. The argument itself is returned, not save's return value.
	 */
	@Override
	@Transactional
	public DataViewFieldEntity create(DataViewFieldEntity dataViewFieldEntity, boolean ignoreValidate) {
		if (!ignoreValidate) {
			this.createValidation(dataViewFieldEntity);
		}
		this.dataViewFieldEntityRepository.save(dataViewFieldEntity);
		return dataViewFieldEntity;
	}

	@Override
	@Transactional
	public DataViewFieldEntity update(DataViewFieldEntity dataViewFieldEntity) {
		// Runs before the lookup, so a blank id fails without querying; a null entity fails with
		// NullPointerException because its id is read without a null check.
		this.updateValidation(dataViewFieldEntity);
		String currentId = dataViewFieldEntity.getId();
		DataViewFieldEntity currentDataViewFieldEntity = this.dataViewFieldEntityRepository.findOne(currentId);
		// An unknown id ends here with a NullPointerException carrying this message, and nothing
		// is saved.
		Validate.notNull(currentDataViewFieldEntity, "未发现指定的原始模型对象信");

		// Values are copied even when null, so leaving an optional one such as schemaName empty
		// clears the stored value; properties not copied keep their stored state.
		currentDataViewFieldEntity.setFieldName(dataViewFieldEntity.getFieldName());
		currentDataViewFieldEntity.setFieldType(dataViewFieldEntity.getFieldType());
		currentDataViewFieldEntity.setSortIndex(dataViewFieldEntity.getSortIndex());
		currentDataViewFieldEntity.setPhysical(dataViewFieldEntity.getPhysical());
		currentDataViewFieldEntity.setSchemaName(dataViewFieldEntity.getSchemaName());
		currentDataViewFieldEntity.setTargetTable(dataViewFieldEntity.getTargetTable());
		currentDataViewFieldEntity.setTargetField(dataViewFieldEntity.getTargetField());
		currentDataViewFieldEntity.setTstatus(dataViewFieldEntity.getTstatus());
		currentDataViewFieldEntity.setDisplayName(dataViewFieldEntity.getDisplayName());
		currentDataViewFieldEntity.setEnumsource(dataViewFieldEntity.getEnumsource());

		// Saves and returns the loaded row, which keeps its stored id.
		this.dataViewFieldEntityRepository.save(currentDataViewFieldEntity);
		return currentDataViewFieldEntity;
	}

	/**
	 * Matches createValidation except that the id must be present and displayName is required and
	 * length-limited, so a field created without a display name needs one before it can be
	 * updated.
	 */
	@Override
	public void updateValidation(DataViewFieldEntity dataViewFieldEntity) {
		Validate.isTrue(!StringUtils.isBlank(dataViewFieldEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");

		// 字段名（英文）
		Validate.notBlank(dataViewFieldEntity.getFieldName(), "字段名（英文）不能为空！");
		// 字段类型
		Validate.notBlank(dataViewFieldEntity.getFieldType(), "字段类型不能为空！");
		// 字段排序
		Validate.notNull(dataViewFieldEntity.getSortIndex(), "字段排序不能为空！");
		// 是否物理字段
		Validate.notNull(dataViewFieldEntity.getPhysical(), "是否物理字段不能为空！");
		// 显示中文名称
		Validate.notBlank(dataViewFieldEntity.getDisplayName(), "显示中文名称不能为空！");
		// 是否有效
		Validate.notNull(dataViewFieldEntity.getTstatus(), "是否有效不能为空！");

		Validate.isTrue(dataViewFieldEntity.getFieldName() == null || dataViewFieldEntity.getFieldName().length() < 64, "字段名（英文）,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getDisplayName() == null || dataViewFieldEntity.getDisplayName().length() < 64, "字段显示中文名,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getFieldType() == null || dataViewFieldEntity.getFieldType().length() < 64, "字段类型,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getSchemaName() == null || dataViewFieldEntity.getSchemaName().length() < 64, "数据分库,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getTargetTable() == null || dataViewFieldEntity.getTargetTable().length() < 64, "物理数据表,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getTargetField() == null || dataViewFieldEntity.getTargetField().length() < 64, "物理字段,填入值超过了限定长度(64)，请检查!");

	}

	@Override
	public List<DataViewFieldEntity> findByDataView(String dataViewId) {
		// A blank view id gives null rather than an empty list, so callers must check for null
		// before iterating.
		if (StringUtils.isBlank(dataViewId)) {
			return null;
		}
		return this.dataViewFieldEntityRepository.findByDataView(dataViewId);
	}

	@Override
	public DataViewFieldEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}

		return this.dataViewFieldEntityRepository.findDetailsById(id);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		// A blank id throws, while an id with no stored row is ignored, so repeating a delete does
		// nothing.
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");

		DataViewFieldEntity current = this.dataViewFieldEntityRepository.findOne(id);
		if (current != null) {
			this.dataViewFieldEntityRepository.deleteById(id);
		}
	}

}
