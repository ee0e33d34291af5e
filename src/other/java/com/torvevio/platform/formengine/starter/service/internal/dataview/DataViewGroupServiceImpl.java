/*
 * Manages data view groups and exposes them with their views as a JSON tree. Each group has a
 * target table and either no data source or a third-party data source. create and update run their
 * validation first (create can skip it), then load stored entities through the repositories before
 * saving. Validation reads every group via findDetails and splits them by data source, so its
 * checks are scoped per source. create also calls checkTable on the custom view repository and
 * updates the table description after saving, while moveGroup reassigns a view to another group.
 */
package com.torvevio.platform.formengine.starter.service.internal.dataview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.entity.DataViewGroupEntity;
import com.torvevio.platform.formengine.starter.common.utils.ChineseCharUtil;
import com.torvevio.platform.formengine.starter.repository.dataview.DataSourceRepository;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewGroupRepository;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewRepository;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewRepositoryCustom;
import com.torvevio.platform.formengine.starter.service.DataSourceTableService;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewGroupService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 视图分组业务服务实现类
 */
@Service("DataViewGroupEntityServiceImpl")
public class DataViewGroupServiceImpl implements DataViewGroupService {

    @Autowired
    private DataViewGroupRepository dataViewGroupEntityRepository;

    @Autowired
    private DataSourceRepository dataSourceRepository;

    @Autowired
    private DataViewRepository dataViewRepository;

    @Autowired
    private DataViewRepositoryCustom dataViewRepositoryCustom;
    @Autowired
    private DataSourceTableService dataSourceTableService;

    /**
     * Rejects a new group in any of these cases: it is null, already has an id, has a blank name
     * or target table, has a name or table of 64 characters or more, or uses a target table
     * already taken in its data-source bucket. It returns normally when every check passes.
     */
    @Override
    public void createValidation(DataViewGroupEntity dataViewGroupEntity) {
        Validate.notNull(dataViewGroupEntity, "进行当前操作时，信息对象必须传入!!");
        Validate.isTrue(StringUtils.isBlank(dataViewGroupEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        // The id was just shown to be blank, and setting it to null turns an empty or whitespace
        // id into null before saving.
        dataViewGroupEntity.setId(null);
        Validate.notBlank(dataViewGroupEntity.getGroupName(), "分组名(中文名)不能为空！");
        Validate.notBlank(dataViewGroupEntity.getTargetTable(), "基准数据表不能为空！");
        // The limit is strict: a name of 63 characters passes and one of 64 throws; the target
        // table below follows the same rule.
        Validate.isTrue(
            dataViewGroupEntity.getGroupName() == null || dataViewGroupEntity.getGroupName().length() < 64,
            "分组名(中文名),填入值超过了限定长度(" + 64 + ")，请检查!"
        );
        Validate.isTrue(
            dataViewGroupEntity.getTargetTable() == null || dataViewGroupEntity.getTargetTable().length() < 64,
            "基准数据表,填入值超过了限定长度(" + 64 + ")，请检查!"
        );
        // Every stored group is loaded and bucketed in memory; with none stored there is nothing
        // to collide with, so validation ends early.
        List<DataViewGroupEntity> existGroups = dataViewGroupEntityRepository.findDetails();
        Set<DataViewGroupEntity> mainGroups = new HashSet<>();
        Set<DataViewGroupEntity> threeGroups = new HashSet<>();
        if (CollectionUtils.isEmpty(existGroups)) {
            return;
        }
        existGroups
            .stream()
            .forEach(
                e -> {
                    if (e.getDataSource() == null) {
                        mainGroups.add(e);
                    } else {
                        threeGroups.add(e);
                    }
                }
            );
        // Target-table uniqueness is only checked within one bucket. A main-source group is
        // compared only with groups that have no data source. A third-party group is compared only
        // with third-party groups on the same source, so the same table under two different
        // sources is allowed.
        if (dataViewGroupEntity.getDataSource() == null) {
            Validate.isTrue(
                mainGroups.stream().allMatch(e -> !StringUtils.equals(e.getTargetTable(), dataViewGroupEntity.getTargetTable())),
                "新增基准表已存在于主数据源分组:%s,请检查",
                dataViewGroupEntity.getTargetTable()
            );
        } else {
            // Groups are matched by data source id through StringUtils.equals, so the incoming
            // source is identified here only by its id; whether that source exists is checked
            // later in create.
            Validate.isTrue(
                threeGroups.stream()
                    .filter(e -> StringUtils.equals(e.getDataSource().getId(), dataViewGroupEntity.getDataSource().getId()))
                    .allMatch(e -> !StringUtils.equals(e.getTargetTable(), dataViewGroupEntity.getTargetTable())),
                "新增基准表已存在于数据源分组:%s,请检查",
                dataViewGroupEntity.getTargetTable()
            );
        }
    }

    /**
     * With ignoreValidate true none of the createValidation checks run, but the data-source lookup
     * and checkTable below still do. The caller's object is changed in place and returned as the
     * saved entity.
     */
    @Override
    @Transactional
    public DataViewGroupEntity create(DataViewGroupEntity dataViewGroupEntity, boolean ignoreValidate) {
        if (!ignoreValidate) {
            this.createValidation(dataViewGroupEntity);
        }
        // For a third-party group the incoming source is replaced by the stored one, so checkTable
        // and updateTableDesc see its stored code rather than what the caller sent; a missing id
        // or unknown source throws before anything is saved.
        if (null != dataViewGroupEntity.getDataSource()) {
            DataSourceEntity dataSource = dataViewGroupEntity.getDataSource();
            Validate.notNull(dataSource.getId(), "所选数据源ID不能为空");
            DataSourceEntity existDataSource = dataSourceRepository.findOne(dataSource.getId());
            Validate.notNull(existDataSource, "未在数据库中找到第三方数据源");
            dataViewGroupEntity.setDataSource(existDataSource);
            // Only third-party target tables are checked for Chinese characters; main-source
            // tables skip this check.
            Validate.isTrue(!ChineseCharUtil.hasChinese(dataViewGroupEntity.getTargetTable()), "基准表表名不能含有中文，请检查！");
        }
        // checkTable takes just the table name for the main source, and the source code plus table
        // name for a third-party source.
        if (null == dataViewGroupEntity.getDataSource()) {
            this.dataViewRepositoryCustom.checkTable(dataViewGroupEntity.getTargetTable());
        } else {
            this.dataViewRepositoryCustom.checkTable(dataViewGroupEntity.getDataSource().getCode(), dataViewGroupEntity.getTargetTable());
        }
        this.dataViewGroupEntityRepository.save(dataViewGroupEntity);
        // Runs after the save and uses the group name as the table description; the data source
        // passed is null for a main-source group.
        dataSourceTableService.updateTableDesc(dataViewGroupEntity.getDataSource(), dataViewGroupEntity.getTargetTable(), dataViewGroupEntity.getGroupName());
        return dataViewGroupEntity;
    }

    /**
     * Only groupName and targetTable are copied onto the stored entity, so a data source or any
     * other field on the input is ignored; a missing stored group throws. saveAndFlush writes the
     * change immediately within the transaction.
     */
    @Override
    @Transactional
    public DataViewGroupEntity update(DataViewGroupEntity dataViewGroupEntity) {
        this.updateValidation(dataViewGroupEntity);
        String currentId = dataViewGroupEntity.getId();
        DataViewGroupEntity currentDataViewGroupEntity = this.dataViewGroupEntityRepository.findOne(currentId);
        Validate.notNull(currentDataViewGroupEntity, "未发现指定的原始模型对象信");
        //不修改业务主键
        //将需要修改的字段一一填入
        currentDataViewGroupEntity.setGroupName(dataViewGroupEntity.getGroupName());
        currentDataViewGroupEntity.setTargetTable(dataViewGroupEntity.getTargetTable());
        this.dataViewGroupEntityRepository.saveAndFlush(currentDataViewGroupEntity);
        return currentDataViewGroupEntity;
    }

    /**
     * Unlike createValidation, this enforces unique group names rather than unique target tables,
     * among groups that share the stored group's data source.
     */
    @Override
    public void updateValidation(DataViewGroupEntity dataViewGroupEntity) {
        Validate.isTrue(!StringUtils.isBlank(dataViewGroupEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
        Validate.notBlank(dataViewGroupEntity.getGroupName(), "分组名(中文名)不能为空！");
        Validate.notBlank(dataViewGroupEntity.getTargetTable(), "基准数据表不能为空！");
        Validate.isTrue(
            dataViewGroupEntity.getGroupName() == null || dataViewGroupEntity.getGroupName().length() < 64,
            "分组名(中文名),填入值超过了限定长度(" + 64 + ")，请检查!"
        );
        Validate.isTrue(
            dataViewGroupEntity.getTargetTable() == null || dataViewGroupEntity.getTargetTable().length() < 64,
            "基准数据表,填入值超过了限定长度(" + 64 + ")，请检查!"
        );
        // Loaded by id to find the group's current data source, which is read below.
        DataViewGroupEntity dataViewGroup = dataViewGroupEntityRepository.findDetailsById(dataViewGroupEntity.getId());
        Validate.notNull(dataViewGroup, "未发现指定的原始模型对象信");
        List<DataViewGroupEntity> existGroups = dataViewGroupEntityRepository.findDetails();
        if (CollectionUtils.isEmpty(existGroups)) {
            return;
        }
        // The bucket follows the stored group's data source, not the incoming object's: null
        // matches groups without a source, otherwise it matches groups whose source id is equal.
        // The stored group itself is in this list.
        List<DataViewGroupEntity> sameSourceGroups = existGroups.stream().filter(
            o -> {
                if (null == dataViewGroup.getDataSource()) {
                    return null == o.getDataSource();
                } else {
                    return null != o.getDataSource() && dataViewGroup.getDataSource().getId().equals(o.getDataSource().getId());
                }
            }
        ).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(sameSourceGroups)) {
            sameSourceGroups.stream().forEach(
                o -> {
                    // 分组自身不参与重名校验
                    if (StringUtils.equals(o.getId(), dataViewGroupEntity.getId())) {
                        return;
                    }
                    // Names are compared exactly and case-sensitively; for example, renaming to a
                    // name held by another group on the same source throws, while keeping the
                    // group's own name does not.
                    Validate.isTrue(
                        !o.getGroupName().equals(dataViewGroupEntity.getGroupName()),
                        "同一数据源下，修改数据视图分组名不能重复！请检查"
                    );
                }
            );
        }
    }

    /**
     * A blank id returns null rather than an empty list, so callers must handle null.
     */
    @Override
    public List<DataViewGroupEntity> findByDataSource(String dataSourceId) {
        if (StringUtils.isBlank(dataSourceId)) {
            return null;
        }
        return this.dataViewGroupEntityRepository.findByDataSource(dataSourceId);
    }

    @Override
    public DataViewGroupEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        DataViewGroupEntity dataViewGroupEntity = this.dataViewGroupEntityRepository.findDetailsById(id);
        return dataViewGroupEntity;
    }

    /**
     * Deleting an unknown id does nothing; only a blank id throws.
     */
    @Override
    @Transactional
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        DataViewGroupEntity current = dataViewGroupEntityRepository.findOne(id);
        if (current != null) {
            dataViewGroupEntityRepository.delete(current);
        }
    }

    /**
     * Both lookups run before either result is checked, and a missing view or group throws before
     * anything is changed; the view's group is then replaced and flushed at once.
     */
    @Override
    @Transactional
    public void moveGroup(String dataViewId, String dataViewGroupId) {
        Validate.notBlank(dataViewId, "所选视图ID不能为空！");
        Validate.notBlank(dataViewGroupId, "所选新分组ID不能为空！");
        DataViewEntity dataViewEntity = dataViewRepository.findOne(dataViewId);
        DataViewGroupEntity dataViewGroupEntity = dataViewGroupEntityRepository.findOne(dataViewGroupId);
        Validate.notNull(dataViewEntity, "未找到所选视图信息，请检查！");
        Validate.notNull(dataViewGroupEntity, "未找到所选分组信息，请检查！");
        dataViewEntity.setDataViewGroup(dataViewGroupEntity);
        dataViewRepository.saveAndFlush(dataViewEntity);
    }

    /**
     * A blank code falls back to the repository's no-argument findByDataSource; any other code
     * looks groups up by source code.
     */
    @Override
    public List<DataViewGroupEntity> findByDataSourceCode(String code) {
        List<DataViewGroupEntity> gourpList = null;
        if (StringUtils.isBlank(code)) {
            gourpList = this.dataViewGroupEntityRepository.findByDataSource();
        } else {
            gourpList = this.dataViewGroupEntityRepository.findByDataSourceCode(code);
        }
        return gourpList;
    }

    /**
     * Builds a two-level tree: one JSON object per group, with title set to its group name and
     * children holding its views, each view titled by its name. A blank id uses the no-argument
     * group query, and an empty or null group list yields an empty list, not null.
     */
    @Override
    public List<JSONObject> findDetailsByDataSource(String dataSourceId) {
        List<DataViewGroupEntity> firstLayer = null;
        if (StringUtils.isBlank(dataSourceId)) {
            firstLayer = this.dataViewGroupEntityRepository.findByDataSource();
        } else {
            firstLayer = this.dataViewGroupEntityRepository.findByDataSource(dataSourceId);
        }

        List<JSONObject> list = new ArrayList<>();
        if (!CollectionUtils.isEmpty(firstLayer)) {
            for (DataViewGroupEntity group : firstLayer) {
                // The data source is cleared on the loaded group before serializing so it is left
                // out of the JSON; the view associations below are cleared for the same reason.
                group.setDataSource(null);
                // Serializing and parsing back yields a mutable JSONObject to which title and
                // children can be added.
                String jsonStr = JSONObject.toJSONString(group);
                JSONObject json = JSONObject.parseObject(jsonStr);
                json.put("title", group.getGroupName());
                // Views are fetched with one repository call per group.
                List<DataViewEntity> views = this.dataViewRepository.findByDataViewGroup(group.getId());
                JSONArray jaArray = new JSONArray();
                if (!CollectionUtils.isEmpty(views)) {
                    for (DataViewEntity view : views) {
                        view.setDataViewGroup(null);
                        view.setFields(null);
                        view.setFilters(null);
                        view.setSystemFilters(null);
                        view.setDataSource(null);
                        String vs = JSONObject.toJSONString(view);
                        JSONObject jvs = JSONObject.parseObject(vs);
                        jvs.put("title", view.getName());
                        jaArray.add(jvs);
                    }
                }
                json.put("children", jaArray);
                list.add(json);
            }
        }
        return list;
    }
}
