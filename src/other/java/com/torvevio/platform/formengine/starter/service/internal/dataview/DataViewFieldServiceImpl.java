/*
 * Validates, saves, updates, looks up and deletes data-view field records through a repository
 * that Spring injects. Create and update each run their own validation method first, though create
 * skips it when ignoreValidate is true. Update loads the stored record by id and copies the
 * editable values onto it, rather than saving the caller's object. Lookups with a blank key return
 * null without querying, while delete throws on a blank key.
 */
package com.torvevio.platform.formengine.starter.service.internal.dataview;

import com.torvevio.platform.formengine.entity.DataViewFieldEntity;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewFieldRepository;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewFieldService;

import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 引擎基础-数据视图字段服务SERVICE实现
 */
@Service("DataViewFieldEntityServiceImpl")
public class DataViewFieldServiceImpl implements DataViewFieldService {

    /**
     * Every read and write in this service goes through this repository; Spring sets it by field
     * injection.
     */
    @Autowired
    private DataViewFieldRepository dataViewFieldEntityRepository;

    /**
     * Throws on the first rule that fails. A null object or a null required string gives
     * NullPointerException; other failures give IllegalArgumentException. Unlike updateValidation,
     * this method does not check the display name.
     */
    @Override
    public void createValidation(DataViewFieldEntity dataViewFieldEntity) {
        Validate.notNull(dataViewFieldEntity, "进行当前操作时，信息对象必须传入!!");
        Validate.isTrue(StringUtils.isBlank(dataViewFieldEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        // The id is already known to be blank, so this stores an empty or whitespace-only id as
        // null rather than as that string.
        dataViewFieldEntity.setId(null);
        Validate.notBlank(dataViewFieldEntity.getFieldName(), "字段名（英文）不能为空！");
        Validate.notBlank(dataViewFieldEntity.getFieldType(), "字段类型不能为空！");
        Validate.notNull(dataViewFieldEntity.getSortIndex(), "字段排序不能为空！");
        Validate.notNull(dataViewFieldEntity.getPhysical(), "是否物理字段不能为空！");
        Validate.notNull(dataViewFieldEntity.getTstatus(), "是否有效不能为空！");
        // Each length rule uses strict less-than, so at most 63 characters pass: a 63-character
        // name is accepted and a 64-character one fails. The null branch only matters for the
        // optional schema, table and target field values.
        Validate.isTrue(dataViewFieldEntity.getFieldName()==null || dataViewFieldEntity.getFieldName().length()<64, "字段名（英文）,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getFieldType()==null || dataViewFieldEntity.getFieldType().length()<64, "字段类型,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getSchemaName()==null || dataViewFieldEntity.getSchemaName().length()<64, "数据分库,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getTargetTable()==null || dataViewFieldEntity.getTargetTable().length()<64, "物理数据表,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getTargetField()==null || dataViewFieldEntity.getTargetField().length()<64, "物理字段,填入值超过了限定长度(64)，请检查!");
    }

    /**
     * With ignoreValidate true, the entity is saved as given, id included. The argument itself is
     * returned.
     */
    @Override
    @Transactional
    public DataViewFieldEntity create(DataViewFieldEntity dataViewFieldEntity, boolean ignoreValidate) {
        if (!ignoreValidate) {
            this.createValidation(dataViewFieldEntity);
        }
        dataViewFieldEntityRepository.save(dataViewFieldEntity);
        return dataViewFieldEntity;
    }

    @Override
    @Transactional
    public DataViewFieldEntity update(DataViewFieldEntity dataViewFieldEntity) {
        this.updateValidation(dataViewFieldEntity);
        String currentId = dataViewFieldEntity.getId();
        // If no record is stored under this id, the next check throws before anything is written.
        DataViewFieldEntity currentDataViewFieldEntity = dataViewFieldEntityRepository.findOne(currentId);
        Validate.notNull(currentDataViewFieldEntity, "未发现指定的原始模型对象信");
        // Ten values are copied across. The id and any other properties of the stored record keep
        // their loaded values.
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
        dataViewFieldEntityRepository.save(currentDataViewFieldEntity);
        return currentDataViewFieldEntity;
    }

    /**
     * Same rules as createValidation, except that the id must be present and the display name is
     * required, with the same 63-character limit.
     */
    @Override
    public void updateValidation(DataViewFieldEntity dataViewFieldEntity) {
        Validate.isTrue(!StringUtils.isBlank(dataViewFieldEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
        Validate.notBlank(dataViewFieldEntity.getFieldName(), "字段名（英文）不能为空！");
        Validate.notBlank(dataViewFieldEntity.getFieldType(), "字段类型不能为空！");
        Validate.notNull(dataViewFieldEntity.getSortIndex(), "字段排序不能为空！");
        Validate.notNull(dataViewFieldEntity.getPhysical(), "是否物理字段不能为空！");
        Validate.notBlank(dataViewFieldEntity.getDisplayName(), "显示中文名称不能为空！");
        Validate.notNull(dataViewFieldEntity.getTstatus(), "是否有效不能为空！");
        Validate.isTrue(dataViewFieldEntity.getFieldName()==null || dataViewFieldEntity.getFieldName().length()<64, "字段名（英文）,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getDisplayName()==null || dataViewFieldEntity.getDisplayName().length()<64, "字段显示中文名,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getFieldType()==null || dataViewFieldEntity.getFieldType().length()<64, "字段类型,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getSchemaName()==null || dataViewFieldEntity.getSchemaName().length()<64, "数据分库,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getTargetTable()==null || dataViewFieldEntity.getTargetTable().length()<64, "物理数据表,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getTargetField()==null || dataViewFieldEntity.getTargetField().length()<64, "物理字段,填入值超过了限定长度(64)，请检查!");
    }

    /**
     * Returns null, not an empty list, for a blank view id, so callers must check for null before
     * iterating.
     */
    @Override
    public List<DataViewFieldEntity> findByDataView(String dataViewId) {
        if (StringUtils.isBlank(dataViewId)) {
            return null;
        }
        return dataViewFieldEntityRepository.findByDataView(dataViewId);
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
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        // Looking the record up first makes deleting an unknown id a silent no-op instead of an
        // error.
        DataViewFieldEntity current = dataViewFieldEntityRepository.findOne(id);
        if (current != null) {
            dataViewFieldEntityRepository.deleteById(id);
        }
    }
}
