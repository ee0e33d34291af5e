/*
 * Checks, saves, finds and deletes the field records of a data view through a Spring Data
 * repository, by id or by owning view. The checks in createValidation and updateValidation throw
 * on the first broken rule. create and update run those checks and then save, each inside a
 * transaction. update never saves the passed object: it loads the stored record by id and copies a
 * fixed set of values onto it. The two checks differ: only updating requires the target table,
 * target field and display name.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.repository.DataViewFieldRepository;
import com.torvevio.platform.core.service.dataview.DataViewFieldService;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("DataViewFieldEntityServiceImpl")
public class DataViewFieldServiceImpl implements DataViewFieldService {

	/**
	 * Repository behind every read, save and delete below; it is the only state this service
	 * holds.
	 */
	@Autowired
	private DataViewFieldRepository dataViewFieldEntityRepository;

	/**
	 * Throws on the first broken rule, in the order written. A new record needs name, type, sort
	 * index, physical flag and status, while schema, target table and target field may be null.
	 */
	@Override
	public void createValidation(DataViewFieldEntity dataViewFieldEntity) {
		Validate.notNull(dataViewFieldEntity, "进行当前操作时，信息对象必须传入!!");
		// Blank rather than only null is accepted, so an id such as "  " passes and is then
		// cleared to null, letting the save insert a new row.
		Validate.isTrue(StringUtils.isBlank(dataViewFieldEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		// 添加信息时，当期信息的数据编号（主键）不能有值
		dataViewFieldEntity.setId(null);

		Validate.notBlank(dataViewFieldEntity.getFieldName(), "字段名（英文）不能为空！");
		Validate.notBlank(dataViewFieldEntity.getFieldType(), "字段类型不能为空！");
		Validate.notNull(dataViewFieldEntity.getSortIndex(), "字段排序不能为空！");
		Validate.notNull(dataViewFieldEntity.getPhysical(), "是否物理字段不能为空！");
		Validate.notNull(dataViewFieldEntity.getTstatus(), "是否有效不能为空！");
		// Each length check uses a strict less-than, so 63 characters pass and a 64-character
		// value is rejected. A null optional value skips its check.
		Validate.isTrue(dataViewFieldEntity.getFieldName() == null||dataViewFieldEntity.getFieldName().length() < 64, "字段名（英文）,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getFieldType() == null||dataViewFieldEntity.getFieldType().length() < 64, "字段类型,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getSchemaName() == null||dataViewFieldEntity.getSchemaName().length() < 64, "数据分库,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getTargetTable() == null||dataViewFieldEntity.getTargetTable().length() < 64, "物理数据表,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getTargetField() == null||dataViewFieldEntity.getTargetField().length() < 64, "物理字段,填入值超过了限定长度(64)，请检查!");
		
	}

	/**
	 * With ignoreValidate true nothing is checked, not even null or a preset id, and the object is
	 * saved as given. The argument itself is returned, not what save returns.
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

	/**
	 * Only the ten copied values change, so any other state of the stored record is kept. The
	 * loaded instance, not the argument, is returned.
	 */
	@Override
	@Transactional
	public DataViewFieldEntity update(DataViewFieldEntity dataViewFieldEntity) {
		this.updateValidation(dataViewFieldEntity);

		String currentId = dataViewFieldEntity.getId();
		Optional<DataViewFieldEntity> op = this.dataViewFieldEntityRepository.findById(currentId);

		Validate.isTrue(op.isPresent(), "未发现指定的原始模型对象信息");

		DataViewFieldEntity currentDataViewFieldEntity = op.get();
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
		
		this.dataViewFieldEntityRepository.save(currentDataViewFieldEntity);

		return currentDataViewFieldEntity;
	}

	/**
	 * Stricter than createValidation: the id must be present, and target table, target field and
	 * display name must not be blank. Display name also gets the 63-character limit.
	 */
	@Override
	public void updateValidation(DataViewFieldEntity dataViewFieldEntity) {
		Validate.isTrue(!StringUtils.isBlank(dataViewFieldEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
		
		Validate.notBlank(dataViewFieldEntity.getFieldName(), "字段名（英文）不能为空！");
		Validate.notBlank(dataViewFieldEntity.getFieldType(), "字段类型不能为空！");
		Validate.notNull(dataViewFieldEntity.getSortIndex(), "字段排序不能为空！");
		Validate.notNull(dataViewFieldEntity.getPhysical(), "是否物理字段不能为空！");
		Validate.notBlank(dataViewFieldEntity.getTargetTable(), "物理数据表不能为空！");
		Validate.notBlank(dataViewFieldEntity.getTargetField(), "物理字段不能为空！");
		Validate.notBlank(dataViewFieldEntity.getDisplayName(), "显示中文名称不能为空！");
		Validate.notNull(dataViewFieldEntity.getTstatus(), "是否有效不能为空！");

		Validate.isTrue(dataViewFieldEntity.getFieldName() == null||dataViewFieldEntity.getFieldName().length() < 64, "字段名（英文）,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getDisplayName() == null||dataViewFieldEntity.getDisplayName().length() < 64, "字段显示中文名,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getFieldType() == null||dataViewFieldEntity.getFieldType().length() < 64, "字段类型,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getSchemaName() == null||dataViewFieldEntity.getSchemaName().length() < 64, "数据分库,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getTargetTable() == null||dataViewFieldEntity.getTargetTable().length() < 64, "物理数据表,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewFieldEntity.getTargetField() == null||dataViewFieldEntity.getTargetField().length() < 64, "物理字段,填入值超过了限定长度(64)，请检查!");
	}

	/**
	 * A blank view id returns null, not an empty list, so callers must check for null before
	 * iterating.
	 */
	@Override
	public List<DataViewFieldEntity> findByDataView(String dataViewId) {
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

	/**
	 * An unknown id is ignored and only a blank id throws. The lookup and the delete share one
	 * transaction.
	 */
	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		Optional<DataViewFieldEntity> op = this.dataViewFieldEntityRepository.findById(id);
		if (op.isPresent()) {
			this.dataViewFieldEntityRepository.deleteById(id);
		}
	}
}
