/*
 * Validates, stores, looks up and deletes the output fields of a data view, each saved through the
 * field repository. Single-field create and update run their own checks first, then stamp the
 * entity with the application name from the platform context before saving; create also assigns a
 * random code. The set-based update reads a view's stored fields and pairs them with the submitted
 * ones by field name through the toolkit's collection comparison, then inserts, overwrites or
 * deletes. Deleting a field also clears the filter and horizontal data-auth entries tied to it.
 * Finders return an empty collection or null for a blank key without touching the repository.
 */
package com.torvevio.platform.core.service.dataview.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.repository.dataview.DataViewFieldRepository;
import com.torvevio.platform.core.service.dataview.DataViewFieldService;
import com.torvevio.platform.core.service.dataview.DataViewFilterService;
import com.torvevio.platform.core.service.dauth.DataAuthHorizontalService;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("DataViewFieldEntityServiceImpl")
public class DataViewFieldServiceImpl implements DataViewFieldService {

    @Autowired
    private DataViewFieldRepository dataViewFieldEntityRepository;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    /**
     * Used only when the set-based update deletes a field, to remove the filters keyed by that
     * field's id.
     */
    @Autowired
    private DataViewFilterService dataViewFilterService;
    /**
     * Also used only on that delete path, removing entries matched by field name and the view's
     * code.
     */
    @Autowired
    private DataAuthHorizontalService dataAuthHorizontalService;
    @Autowired
    private PlatformContext platformContext;

    @Override
    public void createValidation(DataViewFieldEntity dataViewFieldEntity) {
        Validate.notNull(dataViewFieldEntity, "进行当前操作时，信息对象必须传入!!");
        Validate.isTrue(StringUtils.isBlank(dataViewFieldEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        // A whitespace-only id passes the blank check; clearing it ensures save never receives it
        // as a key.
        dataViewFieldEntity.setId(null);

        Validate.notBlank(dataViewFieldEntity.getFieldName(), "字段名（英文）不能为空！");
        Validate.notBlank(dataViewFieldEntity.getFieldType(), "字段类型不能为空！");
        Validate.notNull(dataViewFieldEntity.getSortIndex(), "字段排序不能为空！");
        Validate.notNull(dataViewFieldEntity.getPhysical(), "是否物理字段不能为空！");
        Validate.notNull(dataViewFieldEntity.getTstatus(), "是否有效不能为空！");
        // Only non-null is required here, so an empty display name is accepted on insert, while
        // updateValidation demands a non-blank one.
        Validate.notNull(dataViewFieldEntity.getDisplayName(), "显示中文名不能为空");
        Validate.isTrue(dataViewFieldEntity.getFieldName() == null || dataViewFieldEntity.getFieldName().length() < 64, "字段名（英文）,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getFieldType() == null || dataViewFieldEntity.getFieldType().length() < 64, "字段类型,填入值超过了限定长度(64)，请检查!");
        // Schema, target table and target field are optional on insert; they are only
        // length-checked when present.
        Validate.isTrue(dataViewFieldEntity.getSchemaName() == null || dataViewFieldEntity.getSchemaName().length() < 64, "数据分库,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getTargetTable() == null || dataViewFieldEntity.getTargetTable().length() < 64, "物理数据表,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewFieldEntity.getTargetField() == null || dataViewFieldEntity.getTargetField().length() < 64, "物理字段,填入值超过了限定长度(64)，请检查!");
        // No null guard is needed because the earlier notNull check on the display name already
        // rejected null.
        Validate.isTrue(dataViewFieldEntity.getDisplayName().length() < 64, "显示中文名,填入值超过了限定长度(64)，请检查!");
    }

    @Override
    @Transactional
    public DataViewFieldEntity create(DataViewFieldEntity dataViewFieldEntity, boolean ignoreValidate) {
        // 验证
        if (!ignoreValidate) {
            this.createValidation(dataViewFieldEntity);
        }

        UUID uuid = UUID.randomUUID();
        dataViewFieldEntity.setCode(uuid.toString());
        dataViewFieldEntity.setProjectName(this.platformContext.getAppName());

        this.dataViewFieldEntityRepository.save(dataViewFieldEntity);
        return dataViewFieldEntity;
    }

    @Override
    @Transactional
    public DataViewFieldEntity update(DataViewFieldEntity dataViewFieldEntity) {
        // 验证
        this.updateValidation(dataViewFieldEntity);

        String currentId = dataViewFieldEntity.getId();
        Optional<DataViewFieldEntity> op = this.dataViewFieldEntityRepository.findById(currentId);
        DataViewFieldEntity currentDataViewFieldEntity = op.orElse(null);
        // An unknown id ends here with the exception from Validate.notNull rather than creating a
        // new row.
        Validate.notNull(currentDataViewFieldEntity, "未发现指定的原始模型对象信息");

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
        currentDataViewFieldEntity.setAuthType(dataViewFieldEntity.getAuthType());
        currentDataViewFieldEntity.setProjectName(this.platformContext.getAppName());

        this.dataViewFieldEntityRepository.save(currentDataViewFieldEntity);
        return currentDataViewFieldEntity;
    }

    @Override
    public void updateValidation(DataViewFieldEntity dataViewFieldEntity) {
        Validate.isTrue(!StringUtils.isBlank(dataViewFieldEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
        Validate.notBlank(dataViewFieldEntity.getFieldName(), "字段名（英文）不能为空！");
        Validate.notBlank(dataViewFieldEntity.getFieldType(), "字段类型不能为空！");
        Validate.notNull(dataViewFieldEntity.getSortIndex(), "字段排序不能为空！");
        Validate.notNull(dataViewFieldEntity.getPhysical(), "是否物理字段不能为空！");
        Validate.notBlank(dataViewFieldEntity.getTargetField(), "物理字段不能为空！");
        Validate.notBlank(dataViewFieldEntity.getDisplayName(), "显示中文名称不能为空！");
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
        // A blank id short-circuits to a new mutable list with no query.
        if (StringUtils.isBlank(dataViewId)) {
            return Lists.newArrayList();
        }
        return this.dataViewFieldEntityRepository.findByDataView(dataViewId);
    }

    @Override
    public Set<DataViewFieldEntity> findAuthTypeFieldsByDataView(String dataViewId) {
        if (StringUtils.isBlank(dataViewId)) {
            return Collections.emptySet();
        }

        List<DataViewFieldEntity> dbFields = this.dataViewFieldEntityRepository.findByDataView(dataViewId);
        return dbFields.stream().filter(e -> e.getAuthType() != null).collect(Collectors.toSet());
    }

    @Override
    public DataViewFieldEntity findDetailsById(String id) {
        // Returns null for a blank id, so callers must check for null rather than expect an
        // exception.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return this.dataViewFieldEntityRepository.findDetailsById(id);
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        // Existence is checked first, so an unknown id ends silently without the repository's
        // deleteById being called.
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        Optional<DataViewFieldEntity> op = this.dataViewFieldEntityRepository.findById(id);
        op.ifPresent(dataViewFieldEntity -> {
            this.dataViewFieldEntityRepository.deleteById(id);
        });

    }

    @Override
    public DataViewFieldEntity findByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        return this.dataViewFieldEntityRepository.findByCode(code);
    }

    @Override
    @Transactional
    public void create(Set<DataViewFieldEntity> fields, DataViewEntity dataViewEntity) {
        Validate.notEmpty(fields, "视图结构的输出字段信息不能为空，请检查!!");
        fields.forEach(e -> {
            this.createValidation(e);
            UUID uuid = UUID.randomUUID();
            e.setCode(uuid.toString());
            e.setDataView(dataViewEntity);
            e.setProjectName(this.platformContext.getAppName());
        });

        this.dataViewFieldEntityRepository.saveAll(fields);
    }

    @Override
    @Transactional
    public Set<DataViewFieldEntity> update(DataViewEntity dataView, Set<DataViewFieldEntity> fields) {
        Validate.notNull(dataView, "数据视图不能为空！！！");
        Validate.notBlank(dataView.getId(), "数据视图ID不能为空！！！");
        this.updateValidation(fields);

        // Collectors.toMap throws IllegalStateException on a duplicate key, so two submitted
        // fields with the same name abort the update before any write. Names are non-blank here
        // because validation already ran.
        Map<String, DataViewFieldEntity> fieldsMap = fields
                .stream()
                .collect(Collectors.toMap(DataViewFieldEntity::getFieldName, v -> v));

        List<DataViewFieldEntity> oldFields = this.dataViewFieldEntityRepository.findByDataView(dataView.getId());
        Set<DataViewFieldEntity> createFields = new HashSet<>();
        Set<DataViewFieldEntity> updateFields = new HashSet<>();
        Set<DataViewFieldEntity> deleteFields = new HashSet<>();

        // The comparison is keyed on field name; the three sets it fills drive the insert,
        // overwrite and delete loops below.
        this.nebulaToolkitService.collectionDiscrepancy(fields, oldFields, DataViewFieldEntity::getFieldName, deleteFields, updateFields, createFields);

        // New fields get the view, a fresh code and the application name, and are saved one by
        // one.
        for (DataViewFieldEntity field : createFields) {
            field.setDataView(dataView);
            field.setCode(UUID.randomUUID().toString());
            field.setProjectName(this.platformContext.getAppName());
            this.dataViewFieldEntityRepository.save(field);
        }
        for (DataViewFieldEntity field : updateFields) {
            // Each entry in updateFields takes its values from the submitted field with the same
            // name; fieldName is the match key and is not copied, nor are code and data view.
            DataViewFieldEntity newField = fieldsMap.get(field.getFieldName());
            field.setDisplayName(newField.getDisplayName());
            field.setFieldType(newField.getFieldType());
            field.setPhysical(newField.getPhysical());
            field.setTargetField(newField.getTargetField());
            field.setTargetTable(newField.getTargetTable());
            field.setTstatus(newField.getTstatus());
            field.setEnumsource(newField.getEnumsource());
            field.setSortIndex(newField.getSortIndex());
            field.setSchemaName(newField.getSchemaName());
            field.setAuthType(newField.getAuthType());
            field.setProjectName(this.platformContext.getAppName());
            this.dataViewFieldEntityRepository.save(field);
        }
        for (DataViewFieldEntity field : deleteFields) {
            // Filters and horizontal data-auth entries for the field are removed before the field
            // itself, so none are left pointing at a deleted field; the auth entries are matched
            // by field name and the view's code, not by field id.
            this.dataViewFilterService.deleteByField(field.getId());
            this.dataAuthHorizontalService.deleteByFieldAndDataViewCode(field.getFieldName(), dataView.getCode());
            this.dataViewFieldEntityRepository.delete(field);
        }
        // createFields is reused as the result: the inserted plus overwritten fields, with deleted
        // ones left out.
        createFields.addAll(updateFields);

        return createFields;
    }

    private void updateValidation(Set<DataViewFieldEntity> fields) {
        // Applies the same per-field rules as the single-entity updateValidation, except that no
        // id is required, so submitted fields without one are accepted; a null or empty set is
        // rejected.
        Validate.notEmpty(fields, "数据视图字段不能为空");
        for (DataViewFieldEntity field : fields) {
            Validate.notBlank(field.getFieldName(), "字段名（英文）不能为空！");
            Validate.notBlank(field.getFieldType(), "字段类型不能为空！");
            Validate.notNull(field.getSortIndex(), "字段排序不能为空！");
            Validate.notNull(field.getPhysical(), "是否物理字段不能为空！");
            Validate.notBlank(field.getTargetField(), "物理字段不能为空！");
            Validate.notBlank(field.getDisplayName(), "显示中文名称不能为空！");
            Validate.notNull(field.getTstatus(), "是否有效不能为空！");
            Validate.isTrue(field.getFieldName() == null || field.getFieldName().length() < 64, "字段名（英文）,填入值超过了限定长度(64)，请检查!");
            Validate.isTrue(field.getDisplayName() == null || field.getDisplayName().length() < 64,
                    "字段显示中文名,填入值超过了限定长度(64)，请检查!");
            Validate.isTrue(field.getFieldType() == null || field.getFieldType().length() < 64, "字段类型,填入值超过了限定长度(64)，请检查!");
            Validate.isTrue(field.getSchemaName() == null || field.getSchemaName().length() < 64, "数据分库,填入值超过了限定长度(64)，请检查!");
            Validate.isTrue(field.getTargetTable() == null || field.getTargetTable().length() < 64, "物理数据表,填入值超过了限定长度(64)，请检查!");
            Validate.isTrue(field.getTargetField() == null || field.getTargetField().length() < 64, "物理字段,填入值超过了限定长度(64)，请检查!");
        }
    }
}
