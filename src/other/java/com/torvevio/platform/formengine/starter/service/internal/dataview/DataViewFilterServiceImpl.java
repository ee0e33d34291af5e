/*
 * Validates, creates, updates, looks up and deletes data-view filter records through a repository
 * that Spring injects. Create and update run their validation methods first, though create skips
 * this when ignoreValidate is true. Update writes just four values onto the stored record it loads
 * by id. Filters can also be read or deleted by the field they belong to, and the bulk delete
 * removes every filter of a field one by one. Blank keys make lookups return null and make deletes
 * throw.
 */
package com.torvevio.platform.formengine.starter.service.internal.dataview;

import com.torvevio.platform.formengine.entity.DataViewFilterEntity;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewFilterRepository;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewFilterService;

import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 引擎基础-数据视图字段过滤器服务SERVICE实现
 */
@Service("DataViewFilterEntityServiceImpl")
public class DataViewFilterServiceImpl implements DataViewFilterService {

    /**
     * Every read and write here goes through this repository, which Spring sets by field
     * injection.
     */
    @Autowired
    private DataViewFilterRepository dataViewFilterEntityRepository;


    /**
     * Throws on the first failed rule. A null entity or a null required string gives
     * NullPointerException; other failures give IllegalArgumentException.
     */
    @Override
    public void createValidation(DataViewFilterEntity dataViewFilterEntity) {
        Validate.notNull(dataViewFilterEntity, "进行当前操作时，信息对象必须传入!!");
        Validate.isTrue(StringUtils.isBlank(dataViewFilterEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        // The id is already known to be blank, so an empty or whitespace-only id is stored as
        // null.
        dataViewFilterEntity.setId(null);
        Validate.notBlank(dataViewFilterEntity.getOpType(), "操作符类型不能为空！");
        Validate.notNull(dataViewFilterEntity.getSortIndex(), "字段排序不能为空！");
        Validate.notNull(dataViewFilterEntity.getNullable(), "是否可以不进行选择不能为空！");
        Validate.notBlank(dataViewFilterEntity.getDisplayName(), "显示中文信息不能为空！");
        // The operator type passes with up to 254 characters and the display name with up to 63.
        // For example, a 255-character operator type fails.
        Validate.isTrue(dataViewFilterEntity.getOpType()==null || dataViewFilterEntity.getOpType().length()<255, "显示中文信息,填入值超过了限定长度(255)，请检查!");
        Validate.isTrue(dataViewFilterEntity.getDisplayName()==null || dataViewFilterEntity.getDisplayName().length()<64, "显示中文信息,填入值超过了限定长度(64)，请检查!");

    }

    /**
     * With ignoreValidate true, createValidation is skipped and the entity is saved as given, id
     * included. The argument itself is returned.
     */
    @Override
    @Transactional
    public DataViewFilterEntity create(DataViewFilterEntity dataViewFilterEntity, boolean ignoreValidate) {
        if (!ignoreValidate) {
            this.createValidation(dataViewFilterEntity);
        }
        dataViewFilterEntityRepository.save(dataViewFilterEntity);
        return dataViewFilterEntity;
    }

    @Override
    @Transactional
    public DataViewFilterEntity update(DataViewFilterEntity dataViewFilterEntity) {
        this.updateValidation(dataViewFilterEntity);
        String currentId = dataViewFilterEntity.getId();
        // If no record is stored under this id, the next check throws before any change. Only
        // opType, sortIndex, nullable and displayName are copied, so every other property keeps
        // its stored value.
        DataViewFilterEntity currentDataViewFilterEntity = dataViewFilterEntityRepository.findOne(currentId);
        Validate.notNull(currentDataViewFilterEntity, "未发现指定的原始模型对象信");
        currentDataViewFilterEntity.setOpType(dataViewFilterEntity.getOpType());
        currentDataViewFilterEntity.setSortIndex(dataViewFilterEntity.getSortIndex());
        currentDataViewFilterEntity.setNullable(dataViewFilterEntity.getNullable());
        currentDataViewFilterEntity.setDisplayName(dataViewFilterEntity.getDisplayName());
        dataViewFilterEntityRepository.save(currentDataViewFilterEntity);
        return currentDataViewFilterEntity;
    }

    /**
     * Same rules as createValidation, except that the id must be present instead of blank.
     */
    @Override
    public void updateValidation(DataViewFilterEntity dataViewFilterEntity) {
        Validate.isTrue(!StringUtils.isBlank(dataViewFilterEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
        Validate.notBlank(dataViewFilterEntity.getOpType(), "显示中文信息不能为空！");
        Validate.notNull(dataViewFilterEntity.getSortIndex(), "字段排序不能为空！");
        Validate.notNull(dataViewFilterEntity.getNullable(), "是否可以不进行选择不能为空！");
        Validate.notBlank(dataViewFilterEntity.getDisplayName(), "显示中文信息不能为空！");
        Validate.isTrue(dataViewFilterEntity.getOpType()==null || dataViewFilterEntity.getOpType().length()<255, "显示中文信息,填入值超过了限定长度(255)，请检查!");
        Validate.isTrue(dataViewFilterEntity.getDisplayName()==null || dataViewFilterEntity.getDisplayName().length()<64, "显示中文信息,填入值超过了限定长度(64)，请检查!");
    }

    /**
     * Returns null, not an empty list, for a blank view id.
     */
    @Override
    public List<DataViewFilterEntity> findByDataView(String dataViewId) {
        if (StringUtils.isBlank(dataViewId)) {
            return null;
        }
        return dataViewFilterEntityRepository.findByDataView(dataViewId);
    }

    /**
     * Also returns null for a blank field id. deleteByField uses the same repository query to find
     * what it removes.
     */
    @Override
    public List<DataViewFilterEntity> findByField(String fieldId) {
        if (StringUtils.isBlank(fieldId)) {
            return null;
        }
        return dataViewFilterEntityRepository.findByField(fieldId);
    }

    @Override
    public DataViewFilterEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return this.dataViewFilterEntityRepository.findDetailsById(id);
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        // Deleting an id with no stored record is a silent no-op; only a blank id throws.
        DataViewFilterEntity current = dataViewFilterEntityRepository.findOne(id);
        if (current != null) {
            dataViewFilterEntityRepository.delete(current);
        }
    }

    @Override
    @Transactional
    public void deleteByField(String fieldId) {
        // Unlike findByField, this method throws on a blank field id instead of returning quietly.
        Validate.notBlank(fieldId, "进行删除时，必须给定Field主键信息!!");
        List<DataViewFilterEntity> filters = dataViewFilterEntityRepository.findByField(fieldId);
        // Each filter is deleted by its id in turn, all within the transaction this method opens.
        // A null or empty result deletes nothing.
        if (!CollectionUtils.isEmpty(filters)) {
            for (DataViewFilterEntity filter : filters) {
                this.dataViewFilterEntityRepository.deleteById(filter.getId());
            }
        }
    }
}
