/*
 * Validates, creates, updates, reads and deletes data view system parameter records through a
 * single repository. create runs createValidation unless told to skip it, then saves the object as
 * given. update runs updateValidation, loads the stored row by id, and copies the editable fields
 * onto it before saving. The lookups return null for a blank id instead of querying.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.repository.DataViewSystemRepository;
import com.torvevio.platform.core.service.dataview.DataViewSystemService;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * DataViewSystemEntity 相关的服务接口实现层
 * 
 */
@Service("DataViewSystemEntityServiceImpl")
public class DataViewSystemServiceImpl implements DataViewSystemService {

	@Autowired
	private DataViewSystemRepository dataViewSystemEntityRepository;

	@Override
	public void createValidation(DataViewSystemEntity dataViewSystemEntity) {
		Validate.notNull(dataViewSystemEntity, "进行当前操作时，信息对象必须传入!!");
		// A caller-supplied id is rejected, and the id is then cleared so that the repository
		// assigns one.
		Validate.isTrue(StringUtils.isBlank(dataViewSystemEntity.getId()), "添加信息时，当前信息的数据编号（主键）不能有值！");
		// 添加信息时，主键是自动生成的，所以算法本身是需要强制将用户传入进来的主键信息清空
		dataViewSystemEntity.setId(null);
		// paramName and paramType are required, while paramKey and paramValue may be null. Lengths
		// must stay below the limits, for example a 255-character value passes and a 256-character
		// one fails.
		Validate.notBlank(dataViewSystemEntity.getParamName(), "显示中文信息不能为空！");
		Validate.notNull(dataViewSystemEntity.getParamType(), "参数来源类型不能为空！");

		Validate.isTrue(dataViewSystemEntity.getParamName() == null || dataViewSystemEntity.getParamName().length() < 64, "显示中文信息,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamKey() == null || dataViewSystemEntity.getParamKey().length() < 64, "预制值标识,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamValue() == null || dataViewSystemEntity.getParamValue().length() < 256, "具体的固定值,填入值超过了限定长度(256)，请检查!");

	}

	@Override
	@Transactional
	public DataViewSystemEntity create(DataViewSystemEntity dataViewSystemEntity, boolean ignoreValidate) {
		// When ignoreValidate is true, the entity is saved without any checks, including the id
		// check.
		if (!ignoreValidate) {
			this.createValidation(dataViewSystemEntity);
		}

		this.dataViewSystemEntityRepository.save(dataViewSystemEntity);
		return dataViewSystemEntity;
	}

	@Override
	@Transactional
	public DataViewSystemEntity update(DataViewSystemEntity dataViewSystemEntity) {
		this.updateValidation(dataViewSystemEntity);

		String currentId = dataViewSystemEntity.getId();

		Optional<DataViewSystemEntity> op = this.dataViewSystemEntityRepository.findById(currentId);

		// The id must match a stored row, otherwise Validate throws before any field is copied.
		Validate.isTrue(op.isPresent(), "未发现指定的原始模型对象信");

		DataViewSystemEntity currentDataViewSystemEntity = op.get();
		// Five fields are copied from the input: name, type, key, value and source type. Every
		// other stored field keeps its saved value.
		currentDataViewSystemEntity.setParamName(dataViewSystemEntity.getParamName());
		currentDataViewSystemEntity.setParamType(dataViewSystemEntity.getParamType());
		currentDataViewSystemEntity.setParamKey(dataViewSystemEntity.getParamKey());
		currentDataViewSystemEntity.setParamValue(dataViewSystemEntity.getParamValue());
		currentDataViewSystemEntity.setParamSourceType(dataViewSystemEntity.getParamSourceType());

		this.dataViewSystemEntityRepository.save(currentDataViewSystemEntity);
		return currentDataViewSystemEntity;
	}

	@Override
	public void updateValidation(DataViewSystemEntity dataViewSystemEntity) {
		// Uses the same field rules as createValidation, except that the id must be present and is
		// left as is.
		Validate.isTrue(!StringUtils.isBlank(dataViewSystemEntity.getId()), "修改信息时，当前信息的数据编号（主键）必须有值！");
		Validate.notBlank(dataViewSystemEntity.getParamName(), "显示中文信息不能为空！");
		Validate.notNull(dataViewSystemEntity.getParamType(), "参数来源类型不能为空！");

		Validate.isTrue(dataViewSystemEntity.getParamName() == null || dataViewSystemEntity.getParamName().length() < 64, "显示中文信息,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamKey() == null || dataViewSystemEntity.getParamKey().length() < 64, "预制值标识,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamValue() == null || dataViewSystemEntity.getParamValue().length() < 256, "具体的固定值,填入值超过了限定长度(256)，请检查!");

	}

	@Override
	public List<DataViewSystemEntity> findByDataView(String dataViewId) {
		// A blank view id returns null rather than an empty list.
		if (StringUtils.isBlank(dataViewId)) {
			return null;
		}

		return this.dataViewSystemEntityRepository.findByDataView(dataViewId);
	}

	@Override
	public DataViewSystemEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}

		return this.dataViewSystemEntityRepository.findDetailsById(id);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");

		Optional<DataViewSystemEntity> op = this.dataViewSystemEntityRepository.findById(id);

		// A missing id is skipped silently, so a repeated delete does not fail.
		if (op.isPresent()) {
			this.dataViewSystemEntityRepository.deleteById(id);
		}
	}

}
