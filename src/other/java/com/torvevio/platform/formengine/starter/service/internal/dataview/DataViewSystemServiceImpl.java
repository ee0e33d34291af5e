/*
 * Validates, stores, reads and deletes the system parameter entries of a data view. create and
 * update share the same field rules through createValidation and updateValidation, then save
 * through the repository. update copies fields onto the stored entity instead of saving the input
 * object.
 */
package com.torvevio.platform.formengine.starter.service.internal.dataview;

import com.torvevio.platform.formengine.entity.DataViewSystemEntity;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewSystemRepository;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewSystemService;

import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 视图系统传参业务服务实现类
 *
 */
@Service("DataViewSystemEntityServiceImpl")
public class DataViewSystemServiceImpl implements DataViewSystemService {
	
	@Autowired
    private DataViewSystemRepository dataViewSystemEntityRepository;

	/**
	 * Requires a display name and a parameter type. The name and key must be under 64 characters
	 * (63 passes, 64 throws) and the value under 256, while key and value may be null. A blank id
	 * is reset to null.
	 */
	@Override
	public void createValidation(DataViewSystemEntity dataViewSystemEntity) {
		Validate.notNull(dataViewSystemEntity, "进行当前操作时，信息对象必须传入!!");
		Validate.isTrue(StringUtils.isBlank(dataViewSystemEntity.getId()), "添加信息时，当前信息的数据编号（主键）不能有值！");
		dataViewSystemEntity.setId(null);
	    Validate.notBlank(dataViewSystemEntity.getParamName(), "显示中文信息不能为空！");
		Validate.notNull(dataViewSystemEntity.getParamType(), "参数来源类型不能为空！");
		Validate.isTrue(dataViewSystemEntity.getParamName() == null || dataViewSystemEntity.getParamName().length() < 64, "显示中文信息,填入值超过了限定长度(" + 64 + ")，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamKey() == null || dataViewSystemEntity.getParamKey().length() < 64, "预制值标识,填入值超过了限定长度(" + 64 + ")，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamValue() == null || dataViewSystemEntity.getParamValue().length() < 256, "具体的固定值,填入值超过了限定长度(" + 256 + ")，请检查!");
	}

	@Override
	@Transactional
	public DataViewSystemEntity create(DataViewSystemEntity dataViewSystemEntity, boolean ignoreValidate) {
		// With ignoreValidate true the entity is saved as given, with no checks.
		if (!ignoreValidate) {
			this.createValidation(dataViewSystemEntity);
		}
		this.dataViewSystemEntityRepository.save(dataViewSystemEntity);
 		return dataViewSystemEntity;
	}
	
	/**
	 * Copies name, type, key, value and source type onto the stored entry; paramSourceType is
	 * copied but not checked by updateValidation. A missing stored entry throws.
	 */
	@Override
	@Transactional
	public DataViewSystemEntity update(DataViewSystemEntity dataViewSystemEntity) {
		this.updateValidation(dataViewSystemEntity);
		String currentId = dataViewSystemEntity.getId();
	    DataViewSystemEntity currentDataViewSystemEntity = this.dataViewSystemEntityRepository.findOne(currentId);
	    Validate.notNull(currentDataViewSystemEntity, "未发现指定的原始模型对象信");
		//不修改业务主键
	    //将需要修改的字段一一填入
	    currentDataViewSystemEntity.setParamName(dataViewSystemEntity.getParamName());
	    currentDataViewSystemEntity.setParamType(dataViewSystemEntity.getParamType());
	    currentDataViewSystemEntity.setParamKey(dataViewSystemEntity.getParamKey());
	    currentDataViewSystemEntity.setParamValue(dataViewSystemEntity.getParamValue());
        currentDataViewSystemEntity.setParamSourceType(dataViewSystemEntity.getParamSourceType());
	    this.dataViewSystemEntityRepository.save(currentDataViewSystemEntity);
 		return currentDataViewSystemEntity;
	}

	/**
	 * Applies the same field rules as createValidation except that the id must be present; it does
	 * not look up the stored entry, which update does afterwards.
	 */
	@Override
	public void updateValidation(DataViewSystemEntity dataViewSystemEntity) {
		Validate.isTrue(!StringUtils.isBlank(dataViewSystemEntity.getId()), "修改信息时，当前信息的数据编号（主键）必须有值！");
		Validate.notBlank(dataViewSystemEntity.getParamName(), "显示中文信息不能为空！");
		Validate.notNull(dataViewSystemEntity.getParamType(), "参数来源类型不能为空！");
		Validate.isTrue(dataViewSystemEntity.getParamName() == null || dataViewSystemEntity.getParamName().length() < 64, "显示中文信息,填入值超过了限定长度(" + 64 + ")，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamKey() == null || dataViewSystemEntity.getParamKey().length() < 64, "预制值标识,填入值超过了限定长度(" + 64 + ")，请检查!");
		Validate.isTrue(dataViewSystemEntity.getParamValue() == null || dataViewSystemEntity.getParamValue().length() < 256, "具体的固定值,填入值超过了限定长度(" + 256 + ")，请检查!");
	}

	/**
	 * A blank view id returns null rather than an empty list.
	 */
	@Override
	public List<DataViewSystemEntity> findByDataView(String dataViewId) {
		if(StringUtils.isBlank(dataViewId)){
			return null;
		}
		return this.dataViewSystemEntityRepository.findByDataView(dataViewId);
	}

	@Override
	public DataViewSystemEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
            return null;
        }
        DataViewSystemEntity dataViewSystemEntity = this.dataViewSystemEntityRepository.findDetailsById(id);
        return dataViewSystemEntity;
	}
	
    /**
     * A missing entry is ignored and only a blank id throws; deletion goes by the stored entity's
     * id.
     */
    @Override
    @Transactional
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");

        DataViewSystemEntity current = dataViewSystemEntityRepository.findOne(id);
        if (current != null) {
        	dataViewSystemEntityRepository.deleteById(current.getId());
        }
    }
}
