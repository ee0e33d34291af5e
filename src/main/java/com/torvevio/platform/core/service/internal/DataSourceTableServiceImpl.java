/*
 * Keeps stored table records in step with the tables that actually exist in the main data source
 * and in each enabled data source, and lets callers page through, describe or reassign those
 * records. A null data source always means the main one, both when reading live tables and when
 * choosing stored records, and main-source records are scoped to the current app name. refresh
 * drives the sync. For each source it reads live table names through findByDataSource and compares
 * them by name with the stored records. It then inserts new ones, marks vanished ones with status
 * 0 and repairs status or type on the rest.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.common.constant.UnBusinessTableConst;
import com.torvevio.platform.core.common.enums.DataSourceTableType;
import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.entity.DataSourceTableEntity;
import com.torvevio.platform.core.repository.DataSourceTableRepository;
import com.torvevio.platform.core.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.core.service.DataSourceTableService;
import com.torvevio.platform.core.service.dataview.DataSourceService;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service("DataSourceTableServiceImpl")
public class DataSourceTableServiceImpl implements DataSourceTableService {

    @Autowired
    private DataSourceTableRepository dataSourceTableRepository;

    @Autowired
    private DynamicDataSourceManager dynamicDataSourceManager;

    @Autowired
    private DataSourceService dataSourceService;

    @Autowired
    private PlatformContext platformContext;

    @Override
    public Page<DataSourceTableEntity> findByConditions(Pageable pageable, Integer tableType, String dataSourceId,
            Integer status, String tableName) {
        return this.dataSourceTableRepository.findByConditions(pageable, tableType, dataSourceId, status, tableName);
    }

    @Override
    public Set<String> findByDataSource(DataSourceEntity dataSource) {
        // The main source's tables are read by the repository directly, without a per-source
        // session factory.
        if (dataSource == null) {
            return this.dataSourceTableRepository.queryMainDataSourceTables();
        }
        // Session factories are looked up by the data source code, not its id, so a source with no
        // registered factory fails here.
        SessionFactory sessionFactory = this.dynamicDataSourceManager
                .getCurrentSessionFactory(dataSource.getCode());
        if (sessionFactory == null) {
            throw new NullPointerException("query DataSourceTables is null");
        }
        return this.dataSourceTableRepository.queryDataSourceTables(sessionFactory);
    }

    @Override
    @Transactional
    public void refresh() {
        // The main source is synced before the enabled sources, all in one transaction, so a
        // runtime failure in any source, such as the empty-table check, rolls back the whole
        // refresh.
        this.initDataSourceTableWithDataSource(null);
        // 1：启用状态的数据源
        List<DataSourceEntity> dataSources = this.dataSourceService.findByStatus(1);
        // With no enabled sources, only the main source has been synced.
        if (CollectionUtils.isEmpty(dataSources)) {
            return;
        }

        for (DataSourceEntity dataSource : dataSources) {
            this.initDataSourceTableWithDataSource(dataSource);
        }
    }

    /**
     * Stored records come from the source's id, or for the main source from the app name, so each
     * call only touches its own slice of the catalogue.
     */
    private void initDataSourceTableWithDataSource(DataSourceEntity dataSource) {
        List<DataSourceTableEntity> oldTables = null;
        if (dataSource != null) {
            oldTables = this.dataSourceTableRepository.findByDataSource(dataSource.getId());
        } else {
            oldTables = this.dataSourceTableRepository.findMainDataSourceTablesByProjectName(this.platformContext.getAppName());
        }

        Set<String> oldTableSet = new HashSet<>(128);
        // An empty live set is rejected as a read failure, which also keeps a failed read from
        // marking every stored table as deleted.
        Set<String> tables = this.findByDataSource(dataSource);
        Validate.isTrue(!CollectionUtils.isEmpty(tables),
                dataSource == null ? "获取主数据源的表数据失败" : StringUtils.join("获取数据源[", dataSource.getCode(), "]的表数据失败"));
        Map<String, DataSourceTableEntity> oldTablesMap = new HashMap<>(128);
        // Records are keyed by table name, so if two stored records share a name the map keeps
        // only the last one.
        oldTables.forEach((oldTable) -> {
            oldTableSet.add(oldTable.getTableName());
            oldTablesMap.put(oldTable.getTableName(), oldTable);
        });

        // 不在集合中的表，就是新表，需要新增
        Set<String> newTables = Sets.difference(tables, oldTableSet);

        // 原来存在的，但是不在这次查询结果集合中的表，可能是已经被删除了
        Set<String> deletedTables = Sets.difference(oldTableSet, tables);

        // 新旧集合中都存在的表，需要检查其状态和类型
        Set<String> isTables = Sets.intersection(oldTableSet, tables);

        // Example: live {a,b,c} against stored {b,c,d} gives new {a}, deleted {d} and kept {b,c}.
        // Each new record is tagged with the app name here, because initDataSourceTableEntity does
        // not set it.
        for (String tableName : newTables) {
            DataSourceTableEntity entity = this.initDataSourceTableEntity(dataSource, tableName);
            entity.setProjectName(this.platformContext.getAppName());
            this.dataSourceTableRepository.saveAndFlush(entity);
        }

        // Vanished tables keep their record with only the status lowered, so the kept-tables loop
        // can revive them if they reappear.
        for (String tableName : deletedTables) {
            DataSourceTableEntity dataSourceTable = oldTablesMap.get(tableName);
            // 所有曾经存在，现在已经被删除的表，原则上我们都认为是他已经被删除
            dataSourceTable.settStatus(0);
            this.dataSourceTableRepository.saveAndFlush(dataSourceTable);
        }

        for (String table : isTables) {
            DataSourceTableEntity dataSourceTable = oldTablesMap.get(table);
            // 需要注意，新老表比对，可能会出现两种情况
            // 一是，原来的表被标注为已删除状态，现在重新被添加了，那么需要将状态重新改为正常
            // 二是，表的用途，发生了一些调整，如原来是主数据源的表，现在也被添加到了新的数据源中，如从ds1迁移到了ds2中了
            boolean update = false;
            // Status 0 means deleted and 1 means active, matching what new records and deleted
            // tables are given.
            if (dataSourceTable.gettStatus().intValue() == 0) {
                dataSourceTable.settStatus(1);
                update = true;
            }

            Integer tableType = dataSourceTable.getTableType();
            // This applies the same type rule as initDataSourceTableEntity. For example, a record
            // under ds2 that is still marked non-business is switched to business.
            if (dataSourceTable.getDataSource() == null && UnBusinessTableConst.isUnBusinessTable(dataSourceTable.getTableName())) {
                // 这个属于主数据源中的表，并且满足并不属于业务表要求
                if (DataSourceTableType.BUSINESS_TABLE.getType().equals(tableType)) {
                    // 并且他又被错误的标记为了业务表，将其改为非业务表
                    dataSourceTable.setTableType(DataSourceTableType.UN_BUSINESS_TABLE.getType());
                    // A description the user has already written is kept, and only a blank one
                    // gets the default.
                    if (StringUtils.isBlank(dataSourceTable.getTableDesc())) {
                        dataSourceTable.setTableDesc("只读的数据表");
                    }
                    update = true;
                }
            } else {
                if (DataSourceTableType.UN_BUSINESS_TABLE.getType().equals(tableType)) {
                    // 这个表已经不是主数据源中的表了可能已经迁移到其他的数据源中
                    dataSourceTable.setTableType(DataSourceTableType.BUSINESS_TABLE.getType());
                    update = true;
                }
            }

            // Only records that actually changed get a new modify time and a write.
            if (update) {
                dataSourceTable.setModifyTime(new Date());
                this.dataSourceTableRepository.saveAndFlush(dataSourceTable);
            }
        }
    }

    /**
     * Builds an unsaved active record whose create and modify times are the same instant. The
     * caller must set the project name before saving.
     */
    private DataSourceTableEntity initDataSourceTableEntity(DataSourceEntity dataSource, String tableName) {
        DataSourceTableEntity entity = new DataSourceTableEntity();
        Date now = new Date();
        entity.setCreateTime(now);
        entity.setModifyTime(now);
        entity.setTableName(tableName);
        entity.settStatus(1);
        if ((dataSource == null) && (UnBusinessTableConst.isUnBusinessTable(tableName))) {
            entity.setTableType(DataSourceTableType.UN_BUSINESS_TABLE.getType());
            entity.setTableDesc("只读的数据表");
        } else {
            entity.setTableType(DataSourceTableType.BUSINESS_TABLE.getType());
        }
        entity.setDataSource(dataSource);
        return entity;
    }

    @Override
    @Transactional
    public DataSourceTableEntity update(DataSourceTableEntity dataSourceTableEntity) {
        // The id and description are read before validation, and only the id of the nested data
        // source is used; the rest of that object is ignored.
        String id = dataSourceTableEntity.getId();
        String tableDesc = dataSourceTableEntity.getTableDesc();

        String dataSourceTableId = null;
        if (dataSourceTableEntity.getDataSource() != null) {
            dataSourceTableId = dataSourceTableEntity.getDataSource().getId();
        }
        Validate.notEmpty(dataSourceTableEntity.getId(), "主键ID不能为空");
        // At least one of description or data source id must be non-blank, and a blank field
        // leaves the stored value unchanged.
        Validate.isTrue(StringUtils.isNotBlank(tableDesc) || StringUtils.isNotBlank(dataSourceTableId),
                "没有需要更新的数据");

        Optional<DataSourceTableEntity> op = this.dataSourceTableRepository.findById(id);
        DataSourceTableEntity dataSourceTable = op.orElse(null);
        // An unknown id fails here instead of creating a new record.
        Validate.notNull(dataSourceTable, "更新的对象不存在");
        if (StringUtils.isNotBlank(tableDesc)) {
            dataSourceTable.setTableDesc(tableDesc);
        }

        if (StringUtils.isNotBlank(dataSourceTableId)) {
            // Reassigning a source changes only the link; table type and status stay as they were.
            DataSourceEntity dataSource = this.dataSourceService.findById(dataSourceTableId);
            Validate.notNull(dataSource, "数据源对象不存在");
            dataSourceTable.setDataSource(dataSource);
        }

        dataSourceTable.setModifyTime(new Date());
        // Saved without an explicit flush, unlike the writes in refresh.
        this.dataSourceTableRepository.save(dataSourceTable);
        return dataSourceTable;
    }

    @Override
    @Transactional
    public void updateTableDesc(DataSourceEntity dataSource, String tableName, String tableDesc) {
        // Only null is rejected, so an empty description is stored as given.
        Validate.notNull(tableName, "表名不能为空");
        Validate.notNull(tableDesc, "表说明不能为空");

        DataSourceTableEntity dataSourceTable = null;
        // A null data source selects the main-source record for this app; otherwise the lookup
        // also matches the source id.
        if (dataSource == null) {
            dataSourceTable = this.dataSourceTableRepository.findMainDataSourceTableByTableNameAndProjectName(tableName, this.platformContext.getAppName());
        } else {
            dataSourceTable = this.dataSourceTableRepository.findByTableNameAndDataSourceAndProjectName(tableName, dataSource.getId(), this.platformContext.getAppName());
        }
        Validate.notNull(dataSourceTable, "数据表对象不存在");
        dataSourceTable.setTableDesc(tableDesc);
        this.dataSourceTableRepository.save(dataSourceTable);
    }

}
