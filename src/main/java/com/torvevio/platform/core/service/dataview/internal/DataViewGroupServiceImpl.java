/*
 * Manages data-view groups: validating and saving them, blocking deletes that would orphan
 * children or views, and building a nested JSON tree of groups, data views and optional auth
 * entries. A group with no data source belongs to the main platform database and is scoped by the
 * current application name from PlatformContext. A group with a data source belongs to a
 * third-party source. Create and update both run their validation first, and each ends with
 * validParent and validCircle, which reject a missing parent or a parent chain that leads back to
 * the group itself. The tree is built top-down: root groups are found, then convert2JSONObject
 * recurses into child groups and attaches the views and auths under each one.
 */
package com.torvevio.platform.core.service.dataview.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.ChineseCharUtils;
import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewGroupEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.repository.dataview.DataViewGroupRepository;
import com.torvevio.platform.core.repository.dataview.DataViewRepository;
import com.torvevio.platform.core.repository.dataview.DataViewThirdDataSourceRepository;
import com.torvevio.platform.core.service.dataview.DataSourceService;
import com.torvevio.platform.core.service.dataview.DataViewGroupService;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.dauth.DataAuthService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service registered under an explicit bean name; all collaborators are field-injected
 * repositories and services.
 */
@Service("DataViewGroupEntityServiceImpl")
public class DataViewGroupServiceImpl implements DataViewGroupService {
    @Autowired
    private DataViewRepository dataViewRepository;
    @Autowired
    private DataViewGroupRepository dataViewGroupEntityRepository;
    @Autowired
    private DataViewThirdDataSourceRepository dataViewThirdDataSourceRepository;
    @Autowired
    private DataViewService dataViewService;
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private DataAuthService dataAuthService;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;
    @Autowired
    private PlatformContext platformContext;

    /**
     * Rejects a new group unless its id is blank, its name, code and target table are present and
     * short, its code is unused, and its target table is free in its category.
     */
    @Override
    public void createValidation(DataViewGroupEntity dataViewGroupEntity) {
        Validate.notNull(dataViewGroupEntity, "进行当前操作时，信息对象必须传入!!");
        Validate.isTrue(StringUtils.isBlank(dataViewGroupEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        // A whitespace-only id passes the blank check above, so it is cleared here before the
        // entity is saved.
        dataViewGroupEntity.setId(null);
        Validate.notBlank(dataViewGroupEntity.getGroupName(), "分组名(中文名)不能为空！");
        Validate.notBlank(dataViewGroupEntity.getCode(), "编码不能为空！");
        Validate.notBlank(dataViewGroupEntity.getTargetTable(), "基准数据表不能为空！");
        // The limit is strict, so at most 63 characters are accepted; the null branch cannot be
        // reached after notBlank.
        Validate.isTrue(dataViewGroupEntity.getGroupName() == null || dataViewGroupEntity.getGroupName().length() < 64,
                "分组名(中文名),填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewGroupEntity.getTargetTable() == null || dataViewGroupEntity.getTargetTable().length() < 64,
                "基准数据表,填入值超过了限定长度(64)，请检查!");
        // Code uniqueness is checked across every stored group, whatever its data source.
        long count = dataViewGroupEntityRepository.countByCode(dataViewGroupEntity.getCode());
        Validate.isTrue(count == 0, "重复分组编码：%s", dataViewGroupEntity.getCode());

        List<DataViewGroupEntity> existGroups = dataViewGroupEntityRepository.findDetails();
        Set<DataViewGroupEntity> mainGroups = new HashSet<>();
        Set<DataViewGroupEntity> threeGroups = new HashSet<>();
        // With no stored groups there is nothing to clash with, so only the parent reference is
        // checked.
        if(CollectionUtils.isEmpty(existGroups)) {
            validParent(dataViewGroupEntity);
            return;
        }
        // Splits stored groups into main-database groups (no data source) and third-party groups
        // (any data source).
        existGroups.stream().forEach(e -> {
            if(e.getDataSource() == null) {
                mainGroups.add(e);
            } else {
                threeGroups.add(e);
            }
        });

        // The target-table check compares against the whole category. For example, table "orders"
        // already grouped under source A also blocks a new "orders" group under source B, because
        // both sit in threeGroups.
        if(dataViewGroupEntity.getDataSource() == null) {
            Validate.isTrue(mainGroups.stream().allMatch(e -> !StringUtils.equals(e.getTargetTable(),dataViewGroupEntity.getTargetTable())), "新增基准表已存在于主数据源分组:%s,请检查",dataViewGroupEntity.getTargetTable());
        } else {
            Validate.isTrue(threeGroups.stream().allMatch(e -> !StringUtils.equals(e.getTargetTable(),dataViewGroupEntity.getTargetTable())), "新增基准表已存在于数据源分组:%s,请检查",dataViewGroupEntity.getTargetTable());
        }
        // A new group has no id here, so validParent only confirms that the parent exists and
        // skips the cycle walk.
        validParent(dataViewGroupEntity);
    }

    @Override
    @Transactional
    public DataViewGroupEntity create(DataViewGroupEntity dataViewGroupEntity, boolean ignoreValidate) {
        if(StringUtils.isBlank(dataViewGroupEntity.getCode())) {
            dataViewGroupEntity.setCode(UUID.randomUUID().toString());
        }
        // ignoreValidate skips only createValidation; the data-source lookup, the
        // Chinese-character check and checkTable below still run.
        if (!ignoreValidate) {
            this.createValidation(dataViewGroupEntity);
        }
        DataSourceEntity dataSourceEntity = null;
        if(null != dataViewGroupEntity.getDataSource()) {
            DataSourceEntity dataSource = dataViewGroupEntity.getDataSource();
            Validate.notNull(dataSource.getId(), "所选数据源ID不能为空");
            dataSourceEntity = dataSourceService.findById(dataSource.getId());
            Validate.notNull(dataSourceEntity, "未在数据库中找到第三方数据源");

            // Only third-party target table names are checked for Chinese characters.
            Validate.isTrue(!ChineseCharUtils.hasChinese(dataViewGroupEntity.getTargetTable()), "基准表表名不能含有中文，请检查！");
        }
        // The table is checked against the main database, or against the third-party source
        // identified by its code.
        if(null == dataSourceEntity) {
            dataViewRepository.checkTable(dataViewGroupEntity.getTargetTable());
        } else {
            dataViewThirdDataSourceRepository.checkTable(dataSourceEntity.getCode(),dataViewGroupEntity.getTargetTable());
        }
        // Creation time and project name are always set by the server, so caller-supplied values
        // are overwritten.
        dataViewGroupEntity.setCreateTime(new Date());
        dataViewGroupEntity.setProjectName(platformContext.getAppName());
        return this.dataViewGroupEntityRepository.save(dataViewGroupEntity);
    }

    @Override
    @Transactional
    public DataViewGroupEntity update(DataViewGroupEntity dataViewGroupEntity) {
        this.updateValidation(dataViewGroupEntity);
        String currentId = dataViewGroupEntity.getId();
        DataViewGroupEntity currentDataViewGroupEntity = this.dataViewGroupEntityRepository.findById(currentId).orElse(null);
        Validate.notNull(currentDataViewGroupEntity, "未发现指定的原始模型对象信", new Object[0]);
        currentDataViewGroupEntity.setGroupName(dataViewGroupEntity.getGroupName());
        currentDataViewGroupEntity.setTargetTable(dataViewGroupEntity.getTargetTable());
        currentDataViewGroupEntity.setProjectName(platformContext.getAppName());
        // A null parent leaves the stored parent in place, so this method cannot detach a group
        // from its parent.
        if (dataViewGroupEntity.getParent() != null) {
            currentDataViewGroupEntity.setParent(dataViewGroupEntity.getParent());
        }
        // Flushes within the transaction so the change reaches the database before the method
        // returns the entity.
        this.dataViewGroupEntityRepository.saveAndFlush(currentDataViewGroupEntity);
        return currentDataViewGroupEntity;
    }

    /**
     * Checks the id and field lengths, then requires the new name to be unique among groups
     * sharing the stored group's data source, then checks the parent.
     */
    @Override
    public void updateValidation(DataViewGroupEntity dataViewGroupEntity) {
        Validate.isTrue(!StringUtils.isBlank(dataViewGroupEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
        Validate.notBlank(dataViewGroupEntity.getGroupName(), "分组名(中文名)不能为空！");
        Validate.notBlank(dataViewGroupEntity.getTargetTable(), "基准数据表不能为空！");
        Validate.isTrue(dataViewGroupEntity.getGroupName() == null || dataViewGroupEntity.getGroupName().length() < 64,
                "分组名(中文名),填入值超过了限定长度(64)，请检查!");
        Validate.isTrue(dataViewGroupEntity.getTargetTable() == null || dataViewGroupEntity.getTargetTable().length() < 64,
                "基准数据表,填入值超过了限定长度(64)，请检查!");
        DataViewGroupEntity dataViewGroup = dataViewGroupEntityRepository.findDetailsById(dataViewGroupEntity.getId());
        Validate.notNull(dataViewGroup, "未发现指定的原始模型对象信");
        // 同一数据源下，修改数据视图分组名不能重复
        List<DataViewGroupEntity> existGroups = dataViewGroupEntityRepository.findDetails();
        if(!CollectionUtils.isEmpty(existGroups)) {
            // 加载同数据源下所有分组
            List<DataViewGroupEntity> sameSourceGroups = existGroups.stream().filter(o ->{
                // "Same source" is decided from the stored group's data source, not from the one
                // in the incoming entity.
                if(null == dataViewGroup.getDataSource()){
                    return null == o.getDataSource();
                } else{
                    return o.getDataSource() != null && dataViewGroup.getDataSource().getId().equals(o.getDataSource().getId());
                }
            }).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(sameSourceGroups)){
                sameSourceGroups.stream().forEach(o -> {
                    // Skips the group being edited, so saving it under its current name passes.
                    if(o.getId().equals(dataViewGroupEntity.getId())){
                        return;
                    }
                    Validate.isTrue(!o.getGroupName().equals(dataViewGroupEntity.getGroupName()), "同一数据源下，修改数据视图分组名不能重复！请检查");
                });
            }
        }
        validParent(dataViewGroupEntity);
    }

    /**
     * Requires a given parent to carry an id and exist in the database; for groups that already
     * have an id it also rejects self-parenting and cycles.
     */
    private void validParent(DataViewGroupEntity group) {
        DataViewGroupEntity parent = group.getParent();
        if(parent == null) {
            return;
        }
        Validate.notBlank(parent.getId(), "父级ID不能为空");
        DataViewGroupEntity dbParent = dataViewGroupEntityRepository.findById(parent.getId()).orElse(null);
        Validate.notNull(dbParent, "未找到父级对象");
        // Cycles can only arise for existing groups, since a new group has no descendants yet.
        if(StringUtils.isNotBlank(group.getId())){
            Validate.isTrue(!parent.getId().equals(group.getId()), "不能将自己设置成自己的父级");
            // The cycle walk starts at the stored parent's own parent, so it follows the chain
            // held in the database. The direct parent was already compared on the line above.
            validCircle(group, dbParent.getParent());
        }
    }

    /**
     * Walks up the stored parent chain recursively and fails if the group reappears. Example: B's
     * parent is A, and C's parent is B; setting A's parent to C calls validCircle(A, B), then (A,
     * A), which fails.
     */
    private void validCircle(DataViewGroupEntity group, DataViewGroupEntity parent) {
        if(parent == null) {
            return;
        }
        Validate.isTrue(!group.getId().equals(parent.getId()), "数据形成循环依赖，不能将子级设置成自己的父级，请检查");
        validCircle(group, parent.getParent());
    }

    /**
     * A blank id returns this application's main-database groups; otherwise groups for that data
     * source id.
     */
    @Override
    public List<DataViewGroupEntity> findByDataSource(String dataSourceId) {
        if (StringUtils.isBlank(dataSourceId)) {
            return this.dataViewGroupEntityRepository.findByDataSourceIsNull(platformContext.getAppName());
        }
        return this.dataViewGroupEntityRepository.findByDataSource(dataSourceId);
    }

    /**
     * A blank id short-circuits to null without a query.
     */
    @Override
    public DataViewGroupEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return this.dataViewGroupEntityRepository.findDetailsById(id);
    }

    /**
     * Deletion is refused while the group has child groups or any data view refers to it; both
     * checks run before delete.
     */
    @Override
    @Transactional
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        DataViewGroupEntity group = dataViewGroupEntityRepository.findById(id).orElse(null);
        Validate.notNull(group, "未找到指定的分组");
        Validate.isTrue(CollectionUtils.isEmpty(group.getChildren()), "该分组存在子分组，不能删除");

        long count = dataViewService.countByDataViewGroupId(group.getId());
        Validate.isTrue(count == 0, "该分组下存在数据视图，不能删除!!");
        dataViewGroupEntityRepository.delete(group);
    }

    /**
     * Same split as findByDataSource, but a third-party source is looked up by its code instead of
     * its id.
     */
    @Override
    public List<DataViewGroupEntity> findByDataSourceCode(String code) {
        List<DataViewGroupEntity> gourpList = null;
        if(StringUtils.isBlank(code)) {
            gourpList = dataViewGroupEntityRepository.findByDataSourceIsNull(platformContext.getAppName());
        } else {
            gourpList = dataViewGroupEntityRepository.findByDataSourceCode(code);
        }
        return gourpList;
    }

    /**
     * Loads only root groups (no parent) for the selected source and expands each into a full
     * subtree; isAuth adds auth nodes under each view.
     */
    @Override
    public List<JSONObject> findDetailsByDataSource(String dataSourceId, boolean isAuth) {
        List<DataViewGroupEntity> rootGroups;
        if(StringUtils.isBlank(dataSourceId)) {
            rootGroups = dataViewGroupEntityRepository.findByNullDataSourceAndNullParentAndProjectName(platformContext.getAppName());
        } else {
            rootGroups = dataViewGroupEntityRepository.findByDataSourceIdAndNullParent(dataSourceId);
        }
        // No roots yields an empty list, never null.
        if(CollectionUtils.isEmpty(rootGroups)) {
            return Lists.newArrayList();
        }
        List<JSONObject> result = new ArrayList<>();
        for (DataViewGroupEntity group : rootGroups) {
            JSONObject jsonObject = this.convert2JSONObject(group, isAuth);
            result.add(jsonObject);
        }
        return result;
    }

    /**
     * 递归加载分组对象
     * @param group 加载的分组对象
     * @return  返回加载的json对象
     */
    private JSONObject convert2JSONObject(DataViewGroupEntity group, boolean isAuth) {
        // Serializes a copy of the group, while titles, views and child groups are read from the
        // original entity.
        DataViewGroupEntity cpGroup = nebulaToolkitService.copyObjectByWhiteList(group, DataViewGroupEntity.class, HashSet.class, ArrayList.class, new String[0]);
        JSONObject json = (JSONObject) JSON.toJSON(cpGroup);
        // "title" and "type" are added so each node can be rendered and told apart in the tree.
        json.put("title", group.getGroupName());
        json.put("type", "group");
        JSONArray children = new JSONArray();

        // Within each group, data views are listed before child groups.
        children.addAll(this.getDataViewJsonArray(group, isAuth));
        // 加载子分组
        Set<DataViewGroupEntity> groupChildren = group.getChildren();
        if (!CollectionUtils.isEmpty(groupChildren)) {
            for (DataViewGroupEntity groupChild : groupChildren) {
                JSONObject jsonObject = this.convert2JSONObject(groupChild, isAuth);
                children.add(jsonObject);
            }
        }
        // The "children" key is only added when the group has views or subgroups, so leaf groups
        // carry no such key.
        if(!children.isEmpty()) {
            json.put("children", children);
        }

        return json;
    }

    /**
     * 获取当前分组下数据视图
     *
     * @param group
     * @return
     */
    private JSONArray getDataViewJsonArray(DataViewGroupEntity group, boolean isAuth) {
        // Issues one query per group, so the cost of building the tree grows with the number of
        // groups.
        List<DataViewEntity> dataViews = dataViewService.findByDataViewGroup(group.getId());
        if(CollectionUtils.isEmpty(dataViews)) {
            return new JSONArray();
        }
        JSONArray jsonArray = new JSONArray();
        for (DataViewEntity dataView : dataViews) {
            DataViewEntity cpDataView = nebulaToolkitService.copyObjectByWhiteList(dataView, DataViewEntity.class
                , HashSet.class, ArrayList.class, new String[0]);
            JSONObject jsonObject = (JSONObject) JSON.toJSON(cpDataView);
            jsonObject.put("title", dataView.getName());
            jsonObject.put("type", "dataView");

            // Auth lookup runs once per view, and only when the caller asked for it.
            if(isAuth) {
                loadAuthJsonArray(dataView, jsonObject);
            }
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * 获取数据视图下权限
     *
     * @param dataView
     * @param jsonObject
     */
    private void loadAuthJsonArray(DataViewEntity dataView, JSONObject jsonObject) {
        // Auths are matched by the view's code rather than its id.
        Set<DataAuthEntity> auths = dataAuthService.findByDataViewCode(dataView.getCode());
        if (CollectionUtils.isEmpty(auths)) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (DataAuthEntity auth : auths) {
            DataAuthEntity cpAuth = nebulaToolkitService.copyObjectByWhiteList(auth, DataAuthEntity.class
                , HashSet.class, ArrayList.class, new String[0]);
            JSONObject json = (JSONObject) JSON.toJSON(cpAuth);
            json.put("title", auth.getName());
            json.put("type", "auth");
            jsonArray.add(json);
        }
        // A view gets a "children" array only when it has at least one auth.
        jsonObject.put("children", jsonArray);
    }

    /**
     * A blank code returns null instead of querying.
     */
    @Override
    public DataViewGroupEntity findByCode(String code) {
        if(StringUtils.isBlank(code) ) {
            return null;
        }
        return dataViewGroupEntityRepository.findByCode(code);
    }

    /**
     * A blank id returns null, and so does an id with no stored group.
     */
    @Override
    public DataViewGroupEntity findById(String dataViewGroupId) {
        if(StringUtils.isBlank(dataViewGroupId) ) {
            return null;
        }
        return dataViewGroupEntityRepository.findById(dataViewGroupId).orElse(null);
    }
}
