/*
 * Maintains data views, each made of a SQL statement with output fields, filters and system
 * filters, tied to a group and optionally a data source, and runs them. create and update check
 * the view and each child through the child services, then save the children linked back to the
 * view. update also deletes stored children missing from the incoming sets and links each filter
 * to the incoming field with the same name. Every execute method reloads the view by id, requires
 * status 1 and builds preset values from the current user before the custom repository runs the
 * SQL; variants that take a data source code run asynchronously.
 */
package com.torvevio.platform.core.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.common.utils.ChineseCharUtil;
import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.DataViewFilterEntity;
import com.torvevio.platform.core.entity.DataViewGroupEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.entity.UuidEntity;
import com.torvevio.platform.core.repository.DataViewFieldRepository;
import com.torvevio.platform.core.repository.DataViewFilterRepository;
import com.torvevio.platform.core.repository.DataViewRepository;
import com.torvevio.platform.core.repository.DataViewSystemRepository;
import com.torvevio.platform.core.repository.internal.DataViewRepositoryCustom;
import com.torvevio.platform.core.service.NebulaToolkitService;
import com.torvevio.platform.core.service.dataview.DataSourceService;
import com.torvevio.platform.core.service.dataview.DataViewFieldService;
import com.torvevio.platform.core.service.dataview.DataViewFilterService;
import com.torvevio.platform.core.service.dataview.DataViewGroupService;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.dataview.DataViewSystemService;
import com.torvevio.platform.core.service.invoke.model.InvokeParams;
import com.torvevio.platform.rbac.server.service.OrganizationService;
import com.torvevio.platform.rbac.server.service.PositionService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.UserGroupService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.OrganizationVo;
import com.torvevio.platform.rbac.server.vo.PositionVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.rbac.server.vo.UserGroupVo;
import com.torvevio.platform.rbac.server.vo.UserVo;

import java.math.BigInteger;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @description 数据视图服务的定义
 */
@Service("DataViewEntityServiceImpl")
public class DataViewServiceImpl implements DataViewService {

    /**
     * 本类的日志操作对象
     */
    private static Logger LOGGER = LoggerFactory.getLogger(DataViewServiceImpl.class);

    @Autowired
    private DataViewRepository dataViewEntityRepository;

    /**
     * Runs the view SQL and resource lookups; every execute, executeTop1, executeResource and
     * findByViewAndDataKey call ends in this repository.
     */
    @Autowired
    private DataViewRepositoryCustom dataViewRepositoryCustom;
    @Autowired
    private DataViewFieldService dataViewFieldService;

    @Autowired
    private DataViewFieldRepository dataViewFieldRepository;

    @Autowired
    private DataViewFilterService dataViewFilterService;

    @Autowired
    private DataViewFilterRepository dataViewFilterRepository;

    @Autowired
    private DataViewSystemRepository dataViewSystemRepository;

    @Autowired
    private DataViewSystemService dataViewSystemService;

    /**
     * Confirms that a data source exists in create and update, and loads a data source by code in
     * validateThirdInfo.
     */
    @Autowired
    private DataSourceService dataSourceService;

    /**
     * Used only by findByDataSourceCode to list the groups for a data source code.
     */
    @Autowired
    private DataViewGroupService dataViewGroupService;

    /**
     * The position, organization, user, user group and role services are used only by
     * getPresetValueByParamKey.
     */
    @Autowired
    private PositionService positionService;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private UserService userService;

    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private RoleService roleService;

    /**
     * Used only for collectionDiffent in update, whose result is taken as the ids of stored
     * children to delete.
     */
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Override
    public void createValidation(DataViewEntity dataViewEntity) {
        Validate.notNull(dataViewEntity, "进行当前操作时，信息对象必须传入!!");
        Validate.isTrue(StringUtils.isBlank(dataViewEntity.getId()), "添加信息时，当前信息的数据编号（主键）不能有值！");
        // Setting the id to null also turns an empty or whitespace id into null, so save inserts a
        // new row.
        dataViewEntity.setId(null);
        Validate.notBlank(dataViewEntity.getCode(), "数据视图编号不能为空！");
        // The duplicate check runs before the name, character and length checks, so a duplicate
        // code is reported first.
        DataViewEntity currentEntity = this.dataViewEntityRepository.findByCode(dataViewEntity.getCode());
        Validate.isTrue(null == currentEntity, "该CODE视图已存在，请改变编码！");

        Validate.notBlank(dataViewEntity.getName(), "视图中文名不能为空！");
        Validate.isTrue(!ChineseCharUtil.hasChinese(dataViewEntity.getCode()), "视图编码不能含有中文，请检查！");

        Validate.notBlank(dataViewEntity.getSourceSql(), "原始SQL不能为空！");

        Validate.notNull(dataViewEntity.getTstatus(), "视图状态不能为空！");

        // The limits are exclusive: a 64-character code or name fails while 63 passes, and the SQL
        // may have at most 2047 characters. The null branches cannot apply after the notBlank
        // checks above.
        Validate.isTrue((dataViewEntity.getCode() == null || dataViewEntity.getCode().length() < 64), "数据视图编号,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue((dataViewEntity.getName() == null || dataViewEntity.getName().length() < 64), "视图中文名,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue((dataViewEntity.getSourceSql() == null || dataViewEntity.getSourceSql().length() < 2048), "原始SQL,填入值超过了限定长度(2048)，请检查!");
    }

    @Override
    @Transactional
    public DataViewEntity create(DataViewEntity dataViewEntity, boolean ignoreValidate) {
        // ignoreValidate skips only the view checks; the data source, group and child checks below
        // always run.
        if (!ignoreValidate) {
            this.createValidation(dataViewEntity);
        }
        DataSourceEntity dataSource = dataViewEntity.getDataSource();
        // A data source with a blank id is not looked up and is saved as given.
        if (null != dataSource && StringUtils.isNotBlank(dataSource.getId())) {
            DataSourceEntity currentDataSource = dataSourceService.findDetailsById(dataSource.getId());
            Validate.notNull(currentDataSource, "未找到该数据源!");
        }
        DataViewGroupEntity dataViewGroup = dataViewEntity.getDataViewGroup();
        Validate.notNull(dataViewGroup, "视图分组信息不能为空，请检查!!");
        Validate.notBlank(dataViewGroup.getId(), "视图所选分组id不能为空，请检查!!");
        // The view is saved before its children so they can reference it; a check failing below
        // throws a runtime exception inside this transactional method, and with Spring's default
        // rules the save is rolled back.
        this.dataViewEntityRepository.save(dataViewEntity);
        Set<DataViewFieldEntity> fields = dataViewEntity.getFields();
        // A view needs at least one output field; each field is validated and pointed at the view
        // before being saved.
        Validate.isTrue(!CollectionUtils.isEmpty(fields), "视图结构的输出字段信息不能为空，请检查!!");
        fields.stream().forEach(e -> {
            this.dataViewFieldService.createValidation(e);
            e.setDataView(dataViewEntity);
        });
        Set<DataViewFilterEntity> filters = dataViewEntity.getFilters();
        if (!CollectionUtils.isEmpty(filters)) {
            for (DataViewFilterEntity filter : filters) {
                this.dataViewFilterService.createValidation(filter);
                filter.setDataView(dataViewEntity);
            }
        } else {
            // Missing filters or system filters become empty sets, so the saves below need no null
            // checks and the returned view never holds null sets.
            filters = new LinkedHashSet<>();
        }
        Set<DataViewSystemEntity> systemFilters = dataViewEntity.getSystemFilters();
        if (!CollectionUtils.isEmpty(systemFilters)) {
            systemFilters.stream().forEach(e -> {
                this.dataViewSystemService.createValidation(e);
                e.setDataView(dataViewEntity);
            });
        } else {
            systemFilters = new LinkedHashSet<>();
        }
        // Fields are saved first, then each filter is linked to the first saved field with the
        // same fieldName. A filter naming amount is linked to the amount field in fields, and a
        // filter naming a field not in fields fails the whole create.
        this.dataViewFieldRepository.saveAll(fields);
        filters.stream().forEach(filter -> {
            Optional<DataViewFieldEntity> optional = fields.stream().filter(field -> StringUtils.equals(field.getFieldName(), filter.getField().getFieldName())).findFirst();
            Validate.isTrue(optional.isPresent(), "过滤字段中，未发现字段信息，请检查!!");
            filter.setField(optional.get());
        });
        this.dataViewFilterRepository.saveAll(filters);
        this.dataViewSystemRepository.saveAll(systemFilters);
        // The returned view is the argument itself, with its three sets replaced by the ones saved
        // here.
        dataViewEntity.setFields(fields);
        dataViewEntity.setFilters(filters);
        dataViewEntity.setSystemFilters(systemFilters);
        return dataViewEntity;
    }

    @Override
    @Transactional
    public DataViewEntity update(DataViewEntity dataViewEntity) {
        this.updateValidation(dataViewEntity);
        String currentId = dataViewEntity.getId();
        Optional<DataViewEntity> op = this.dataViewEntityRepository.findById(currentId);
        Validate.isTrue(op.isPresent(), "未发现指定的原始模型对象信");
        DataViewEntity currentDataViewEntity = op.get();
        // Code, name, SQL and status are copied onto the loaded view now; data source and group
        // are set only at the end, after the children.
        currentDataViewEntity.setCode(dataViewEntity.getCode());
        currentDataViewEntity.setName(dataViewEntity.getName());
        currentDataViewEntity.setSourceSql(dataViewEntity.getSourceSql());
        currentDataViewEntity.setTstatus(dataViewEntity.getTstatus());
        DataSourceEntity dataSource = dataViewEntity.getDataSource();
        // As in create, a data source with a blank id is not looked up.
        if (null != dataSource && StringUtils.isNotBlank(dataSource.getId())) {
            DataSourceEntity currentDataSource = dataSourceService.findDetailsById(dataSource.getId());
            Validate.notNull(currentDataSource, "未找到该数据源!");
        }
        DataViewGroupEntity dataViewGroup = dataViewEntity.getDataViewGroup();
        Validate.notNull(dataViewGroup, "视图所选分组不能为空，请检查!!");
        Validate.notBlank(dataViewGroup.getId(), "视图所选分组id不能为空，请检查!!");

        Set<DataViewFieldEntity> fields = dataViewEntity.getFields();
        Validate.isTrue(!CollectionUtils.isEmpty(fields), "传入的视图结构的输出字段信息集不能为空，请检查!!");
        // A field with an id goes through update validation, one without through create
        // validation; filters and system filters below follow the same split, and so does saving.
        fields.stream().forEach(e -> {
            if (StringUtils.isNotBlank(e.getId())) {
                this.dataViewFieldService.updateValidation(e);
            } else {
                this.dataViewFieldService.createValidation(e);
            }
        });
        Set<DataViewFieldEntity> dbFields = null;
        // Stored fields are compared by id with the incoming ones; the filters of each field to
        // delete are removed before the field, so none is left pointing at a deleted field.
        if (!CollectionUtils.isEmpty(currentDataViewEntity.getFields())) {
            dbFields = currentDataViewEntity.getFields();
        } else {
            dbFields = new LinkedHashSet<>();
        }
        //差异对比，删除传入集合中已不存在的字段及其关联的筛选信息
        Set<String> needDeleteFieldKeys = nebulaToolkitService.collectionDiffent(dbFields, fields, UuidEntity::getId);
        if (!CollectionUtils.isEmpty(needDeleteFieldKeys)) {
            needDeleteFieldKeys.forEach(e -> {
                this.dataViewFilterService.deleteByField(e);
                this.dataViewFieldService.deleteById(e);
            });
        }

        Set<DataViewFilterEntity> filters = dataViewEntity.getFilters();
        if (!CollectionUtils.isEmpty(filters)) {
            filters.stream().forEach(e -> {
                // With a single argument isNoneBlank gives the same result as isNotBlank.
                if (StringUtils.isNoneBlank(e.getId())) {
                    dataViewFilterService.updateValidation(e);
                } else {
                    dataViewFilterService.createValidation(e);
                }
            });
        } else {
            filters = new LinkedHashSet<>();
        }
        //差异对比，删除传入集合中已不存在的筛选信息
        Set<DataViewFilterEntity> dbFilters = null;
        if (!CollectionUtils.isEmpty(currentDataViewEntity.getFilters())) {
            dbFilters = currentDataViewEntity.getFilters();
        } else {
            dbFilters = new LinkedHashSet<>();
        }
        // Stored filters whose ids are not in the incoming set are deleted.
        Set<String> needDeleteFilterKeys = nebulaToolkitService.collectionDiffent(dbFilters, filters, UuidEntity::getId);
        if (!CollectionUtils.isEmpty(needDeleteFilterKeys)) {
            needDeleteFilterKeys.forEach(e -> this.dataViewFilterService.deleteById(e));
        }

        Set<DataViewSystemEntity> systemFilters = dataViewEntity.getSystemFilters();
        if (!CollectionUtils.isEmpty(systemFilters)) {
            systemFilters.stream().forEach(e -> {
                if (StringUtils.isNoneBlank(e.getId())) {
                    this.dataViewSystemService.updateValidation(e);
                } else {
                    this.dataViewSystemService.createValidation(e);
                }
            });
        } else {
            systemFilters = new LinkedHashSet<>();
        }
        //更新、差异对比
        Set<DataViewSystemEntity> dbSystemFilters = null;
        if (!CollectionUtils.isEmpty(currentDataViewEntity.getSystemFilters())) {
            dbSystemFilters = currentDataViewEntity.getSystemFilters();
        } else {
            dbSystemFilters = new LinkedHashSet<>();
        }
        // Stored system filters whose ids are not in the incoming set are deleted.
        Set<String> needDeleteSystemFilterKeys = nebulaToolkitService.collectionDiffent(dbSystemFilters, systemFilters, UuidEntity::getId);
        if (!CollectionUtils.isEmpty(needDeleteSystemFilterKeys)) {
            needDeleteSystemFilterKeys.forEach(e -> this.dataViewSystemService.deleteById(e));
        }
        // Saving starts only after all deletions, fields first. New children are created with
        // validation skipped, because they were validated above.
        for (DataViewFieldEntity fieldEntity : fields) {
            fieldEntity.setDataView(currentDataViewEntity);
            if (StringUtils.isBlank(fieldEntity.getId())) {
                this.dataViewFieldService.create(fieldEntity, true);
            } else {
                this.dataViewFieldService.update(fieldEntity);
            }
        }
        filters.stream().forEach(e -> {
            e.setDataView(currentDataViewEntity);
            // The match is against the incoming fields, not the stored ones, so a filter must name
            // a field sent in this same call.
            Optional<DataViewFieldEntity> optional = fields.stream().filter(x -> StringUtils.equals(e.getField().getFieldName(), x.getFieldName())).findFirst();
            Validate.isTrue(optional.isPresent(), "没有找到相应的字段信息与筛选信息相匹配，请检查!!");
            e.setField(optional.get());
            if (StringUtils.isBlank(e.getId())) {
                this.dataViewFilterService.create(e, true);
            } else {
                this.dataViewFilterService.update(e);
            }
        });
        for (DataViewSystemEntity systemFilterEntity : systemFilters) {
            systemFilterEntity.setDataView(currentDataViewEntity);
            if (StringUtils.isBlank(systemFilterEntity.getId())) {
                this.dataViewSystemService.create(systemFilterEntity, true);
            } else {
                this.dataViewSystemService.update(systemFilterEntity);
            }
        }
        // The data source is taken from the input even when it is null or has a blank id, so
        // sending none removes it from the view.
        currentDataViewEntity.setDataSource(dataSource);
        currentDataViewEntity.setDataViewGroup(dataViewGroup);
        currentDataViewEntity.setFields(fields);
        currentDataViewEntity.setFilters(filters);
        currentDataViewEntity.setSystemFilters(systemFilters);
        // The final save stores the view with the incoming sets, whose members were created or
        // updated above.
        this.dataViewEntityRepository.save(currentDataViewEntity);
        return currentDataViewEntity;
    }

    @Override
    public void updateValidation(DataViewEntity dataViewEntity) {
        Validate.isTrue(!StringUtils.isBlank(dataViewEntity.getId()), "修改信息时，当前信息的数据编号（主键）必须有值！");
        Validate.notBlank(dataViewEntity.getCode(), "数据视图编号不能为空！");
        DataViewEntity currentEntity = this.dataViewEntityRepository.findByCode(dataViewEntity.getCode());
        // The code passes if no view has it or the view holding it is this one, so keeping the
        // current code is allowed.
        Validate.isTrue(null == currentEntity || StringUtils.equals(currentEntity.getId(), dataViewEntity.getId()), "该CODE视图已存在，请改变编码！");
        Validate.isTrue(!ChineseCharUtil.hasChinese(dataViewEntity.getCode()), "视图编码不能含有中文，请检查！");
        Validate.notBlank(dataViewEntity.getName(), "视图中文名不能为空！");
        Validate.notBlank(dataViewEntity.getSourceSql(), "原始SQL不能为空！");
        Validate.notNull(dataViewEntity.getTstatus(), "视图状态不能为空！");
        Validate.isTrue((dataViewEntity.getCode() == null || dataViewEntity.getCode().length() < 64), "数据视图编号,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue((dataViewEntity.getName() == null || dataViewEntity.getName().length() < 64), "视图中文名,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue((dataViewEntity.getSourceSql() == null || dataViewEntity.getSourceSql().length() < 2048), "原始SQL,填入值超过了限定长度(2048)，请检查!");
    }

    @Override
    public List<DataViewEntity> findByDataSource(String dataSourceId) {
        // Blank ids give an empty list here and in findByDataViewGroup, but null in the
        // single-view finders below.
        if (StringUtils.isBlank(dataSourceId)) {
            return Collections.emptyList();
        }
        return this.dataViewEntityRepository.findByDataSource(dataSourceId);
    }

    @Override
    public List<DataViewEntity> findByDataViewGroup(String dataViewGroupId) {
        if (StringUtils.isBlank(dataViewGroupId)) {
            return Collections.emptyList();
        }
        return this.dataViewEntityRepository.findByDataViewGroup(dataViewGroupId);
    }

    @Override
    public DataViewEntity findByFields(String fieldsId) {
        if (StringUtils.isBlank(fieldsId)) {
            return null;
        }
        return this.dataViewEntityRepository.findByFields(fieldsId);
    }

    @Override
    public DataViewEntity findByFilters(String filtersId) {
        if (StringUtils.isBlank(filtersId)) {
            return null;
        }
        return this.dataViewEntityRepository.findByFilters(filtersId);
    }

    @Override
    public DataViewEntity findBySystemFilters(String systemFiltersId) {
        if (StringUtils.isBlank(systemFiltersId)) {
            return null;
        }
        return this.dataViewEntityRepository.findBySystemFilters(systemFiltersId);
    }

    @Override
    public DataViewEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return this.dataViewEntityRepository.findDetailsById(id);
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        Optional<DataViewEntity> op = this.dataViewEntityRepository.findById(id);
        // An unknown id is ignored without an error.
        if (op.isPresent()) {
            this.dataViewEntityRepository.delete(op.get());
        }
    }

    /**
     * Runs on the dynamicExecutor pool when called through the Spring proxy. Any exception,
     * including a failed validation, is logged and returned as the Future's value instead of being
     * thrown. The caller must therefore check whether get() returns a JSONArray or an Exception.
     */
    @Override
    @Async("dynamicExecutor")
    public Future<?> executeTop1(String dataSourceCode, DataViewEntity dataView, InvokeParams invokeParams, Principal principal) {
        Future<?> future = null;
        try {
            // 2.3、校验第三方表信息
            dataView = this.validateThirdInfo(dataSourceCode, dataView);
            // 3、程序来源：执行SQL，返回JsonArr
            Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
            JSONArray jsonArr = this.dataViewRepositoryCustom.executeSQLTop1(dataSourceCode, dataView, invokeParams, presets);
            future = new AsyncResult<>(jsonArr);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            future = new AsyncResult<>(e);
        }
        return future;
    }

    /**
     * Runs in the calling thread and, unlike the variant with a data source code, lets validation
     * and SQL exceptions reach the caller.
     */
    @Override
    public JSONArray executeTop1(DataViewEntity dataView, InvokeParams invokeParams, Principal principal) {
        // 1、校验视图信息
        dataView = this.validateMainInfo(dataView);
        // 2、执行SQL,返回JsonArr
        Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
        JSONArray jsonArr = this.dataViewRepositoryCustom.executeSQLTop1(dataView, invokeParams, presets);
        return jsonArr;
    }

    /**
     * Same error handling as the asynchronous executeTop1: the result or the caught exception is
     * the value of the returned Future.
     */
    @Override
    @Async("dynamicExecutor")
    public Future<?> execute(String dataSourceCode, DataViewEntity dataView, InvokeParams invokeParams, Principal principal) {
        Future<?> future = null;
        try {
            // 2.3、校验第三方表信息
            dataView = this.validateThirdInfo(dataSourceCode, dataView);
            // 3、程序来源：执行SQL，返回JsonArr
            Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
            JSONArray jsonArr = this.dataViewRepositoryCustom.executeSQL(dataSourceCode, dataView, invokeParams, presets);
            future = new AsyncResult<>(jsonArr);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            future = new AsyncResult<>(e);
        }
        return future;
    }

    /**
     * Paged asynchronous variant; the Future holds a Page of JSONObject on success or the caught
     * exception.
     */
    @Override
    @Async("dynamicExecutor")
    public Future<?> execute(String dataSourceCode, DataViewEntity dataView, InvokeParams invokeParams, Pageable pageable, Principal principal) {
        Future<?> future = null;
        try {
            // 2.3、校验第三方表信息
            dataView = this.validateThirdInfo(dataSourceCode, dataView);
            // 3、程序来源：执行SQL，返回jsonPage
            Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
            Page<JSONObject> page = this.dataViewRepositoryCustom.executeSQLPageAble(dataSourceCode, dataView, invokeParams, pageable, presets);
            future = new AsyncResult<>(page);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            future = new AsyncResult<>(e);
        }
        return future;
    }

    /**
     * Synchronous paged run on the view's own connection; exceptions reach the caller.
     */
    @Override
    public Page<JSONObject> execute(DataViewEntity dataView, InvokeParams invokeParams, Pageable pageable, Principal principal) {
        // 1、校验视图信息
        dataView = this.validateMainInfo(dataView);
        // 2、执行SQL，返回jsonPage
        Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
        Page<JSONObject> page = this.dataViewRepositoryCustom.executeSQLPageAble(dataView, invokeParams, pageable, presets);
        return page;
    }

    @Override
    public JSONArray execute(DataViewEntity dataView, InvokeParams invokeParams, Principal principal) {
        // 1、校验视图信息
        dataView = this.validateMainInfo(dataView);
        // 2、执行SQL，返回JsonArr
        Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
        JSONArray jsonArr = this.dataViewRepositoryCustom.executeSQL(dataView, invokeParams, presets);
        return jsonArr;
    }

    @Override
    public DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView) {
        // The SQL passes checkSQL before the repository sees it; the execute methods do not call
        // it.
        this.checkSQL(dataView);
        return this.dataViewRepositoryCustom.executeResource(dataSourceCode, dataView);
    }

    @Override
    public DataViewEntity executeResource(DataViewEntity dataView) {
        this.checkSQL(dataView);
        return this.dataViewRepositoryCustom.executeResource(dataView);
    }

    /**
     * Splits the SQL into words: each run of characters other than word characters and semicolons
     * becomes one space, and each semicolon is padded so it stands alone. SELECT a.id FROM t gives
     * SELECT, a, id, FROM, t. The first word must be select in any case, and no word may equal a
     * listed keyword or a semicolon. A column such as update_time passes because the underscore
     * keeps it one word.
     */
    private void checkSQL(DataViewEntity dataView) {
        String[] notAllowed = {"delete", "insert", "update", "drop", "create", "alter", ";"};
        List<String> notAllowedList = Arrays.asList(notAllowed);
        Validate.notNull(dataView, "数据视图不能为空！");
        Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
        String sql = dataView.getSourceSql();
        List<String> words = Arrays.asList(StringUtils.split(sql.replaceAll("[^\\w;]+", " ").replace(";", " ; "), " "));
        if (!CollectionUtils.isEmpty(words)) {
            Validate.isTrue("select".equals(StringUtils.lowerCase(words.get(0))), "查询语句只允许以'select'起始的查询语句");
            words.stream().forEach(o -> Validate.isTrue(!notAllowedList.contains(StringUtils.lowerCase(o)), String.format("语句中不能含有字符%s", o)));
            Validate.isTrue(!words.get((words.size() - 1)).contains(";"), "最后一个词后不能接分号");

        }
    }


    /**
     * 根据预置值标识，获取当前登录用户对应的预置值
     *
     * @param paramKey 预置值标识
     * @param principal 当前登录用户
     * @return 预置值，未匹配时为null
     */
    private Object getPresetValueByParamKey(String paramKey, Principal principal) {
        // The principal must not be null; its name is the account used to load the user, and an
        // unknown account fails.
        Validate.notBlank(paramKey, "预置控件中，未能发现预置值标识信息，请检查!!");
        String account = principal.getName();
        Validate.notBlank(account, "未能获取到用户的账户信息，请检查!!");
        UserVo currentUser = this.userService.findByAccount(account);
        Validate.notNull(currentUser, "非法的用户信息，请检查!!");
        Object result = null;
        switch (paramKey) {
            case "userCode":
                // userCode returns the user's id.
                result = currentUser.getId();
                break;
            case "userIdcard":
                result = currentUser.getIdcard();
                break;
            case "userGroup":
                // Multi-valued keys join names with commas, so roles Admin and Auditor give
                // Admin,Auditor; with no groups or roles the value is null.
                Set<UserGroupVo> groups = this.userGroupService.findByUserId(currentUser.getId());
                result = CollectionUtils.isEmpty(groups) ? null : StringUtils.join(groups.stream().map(UserGroupVo::getGroupName).collect(Collectors.toList()), ",");
                break;
            case "userName":
                result = currentUser.getUserName();
                break;
            case "userAccount":
                result = currentUser.getAccount();
                break;
            case "userOrg":
                OrganizationVo org = this.organizationService.findOrgByUserId(currentUser.getId());
                result = org == null ? null : org.getOrgName();
                break;
            case "userPhone":
                result = currentUser.getPhone();
                break;
            case "userPosition":
                PositionVo position = positionService.findByUserId(currentUser.getId());
                result = position == null ? null : position.getName();
                break;
            case "userRole":
                List<RoleVo> roles = this.roleService.findAllByUserId(currentUser.getId());
                result = CollectionUtils.isEmpty(roles) ? null : StringUtils.join(roles.stream().map(RoleVo::getRoleName).collect(Collectors.toList()), ",");
                break;
            case "currentUserLogOutTime":
                result = currentUser.getLastloginTime();
                break;
            case "currentUserLoginTime":
                result = currentUser.getEntryTime();
                break;
            // All four nowDate keys return the current Date unformatted; the key does not change
            // the value.
            case "nowDateMonth":
            case "nowDateDay":
            case "nowDateMinute":
            case "nowDateSecond":
                result = new Date();
                break;
            // An unknown key returns null, and buildPresetValue still stores that null for the
            // filter.
            default:
                break;
        }
        return result;
    }

    /**
     * The data source is checked before the view, so a disabled source is reported even when the
     * view id is unknown. Only the id of the passed view is used; the view loaded from the
     * repository replaces it, so changes on the caller's object have no effect.
     */
    private DataViewEntity validateThirdInfo(String dataSourceCode, DataViewEntity dataView) {
        DataSourceEntity dataSourceEntity = this.dataSourceService.findDetailsByCode(dataSourceCode);
        Validate.notNull(dataSourceEntity, "根据传入的code值，未能获取到第三方数据源信息，请检查!!");
        Validate.isTrue(dataSourceEntity.getTstatus() == 1, "数据源状态是禁用状态，请检查!!");
        Validate.notNull(dataView, "传入的视图信息不能为空，请检查!!");
        Validate.notBlank(dataView.getId(), "传入的视图信息id不能为空，请检查!!");
        dataView = this.dataViewEntityRepository.findDetailsById(dataView.getId());
        Validate.notNull(dataView, "根据视图id信息未能获取到视图信息，请检查!!");
        Validate.isTrue(dataView.getTstatus() == 1, "视图状态是禁用状态，请检查!!");
        return dataView;
    }

    /**
     * Same view checks as validateThirdInfo without the data source, so the reloaded view, not the
     * argument, is what gets run.
     */
    private DataViewEntity validateMainInfo(DataViewEntity dataView) {
        Validate.notNull(dataView, "传入的视图信息不能为空，请检查!!");
        Validate.notBlank(dataView.getId(), "传入的视图信息id不能为空，请检查!!");
        dataView = this.dataViewEntityRepository.findDetailsById(dataView.getId());
        Validate.notNull(dataView, "根据视图id信息未能获取到视图信息，请检查!!");
        Validate.isTrue(dataView.getTstatus() == 1, "视图状态是禁用状态，请检查!!");
        return dataView;
    }

    @Override
    public JSONArray findByDataSourceCode(String dataSourceCode) {
        List<Object[]> jsonList = null;
        // A blank code uses the query without arguments, matching findByDataSourceCode of the
        // group service, which then returns the main data source's groups.
        if (StringUtils.isBlank(dataSourceCode)) {
            jsonList = this.dataViewEntityRepository.findByDataSourceCode();
        } else {
            jsonList = this.dataViewEntityRepository.findByDataSourceCode(dataSourceCode);
        }

        JSONArray jsonViewArr = new JSONArray();
        if (!CollectionUtils.isEmpty(jsonList)) {
            jsonList.stream().forEach(e -> {
                JSONObject jsonObject = new JSONObject();
                // Rows are read by position: id, code, title and group id, then two counts that
                // are BigInteger or null, with null giving 0.
                jsonObject.put("id", e[0].toString());
                jsonObject.put("code", e[1].toString());
                jsonObject.put("title", e[2].toString());
                jsonObject.put("datasourcegroup", e[3].toString());
                jsonObject.put("outCount", e[4] == null ? 0 : ((BigInteger) e[4]).intValue() );
                jsonObject.put("displayCount", e[5] == null ? 0 : ((BigInteger) e[5]).intValue());
                jsonViewArr.add(jsonObject);
            });
        }

        JSONArray groupArr = new JSONArray();
        List<DataViewGroupEntity> groupList = this.dataViewGroupService.findByDataSourceCode(dataSourceCode);
        // Each group becomes a node holding only the views whose datasourcegroup equals its id, so
        // views of a group missing from groupList appear nowhere. A group with no views gets an
        // empty children array.
        Validate.notNull(groupList, "根据数据源code值未能获取到视图分组信息，请检查!!");
        groupList.stream().forEach(e -> {
            JSONObject jsonObject = new JSONObject();
            JSONArray viewArr = new JSONArray();

            jsonObject.put("id", e.getId());
            jsonObject.put("title", e.getGroupName());
            jsonObject.put("targetTable", e.getTargetTable());
            if (!jsonViewArr.isEmpty()) {
                jsonViewArr.stream().filter(view -> StringUtils.equals(e.getId(), ((JSONObject) view).getString("datasourcegroup"))).forEach(action -> {
                    viewArr.add(action);
                });
            }
            jsonObject.put("children", viewArr);
            groupArr.add(jsonObject);
        });
        return groupArr;
    }

    @Override
    public JSONArray findByViewAndDataKey(DataViewEntity dataViewEntity, InvokeParams invokeParams, Principal principal, String primaryKey, Object primaryValue) {
        Validate.notBlank(primaryKey, "传入的视图primaryKey唯一性键标识不能为空!!");
        // A null primaryValue returns null before the view is checked or loaded.
        if (primaryValue == null) {
            return null;
        }
        Validate.notNull(dataViewEntity, "传入的视图参数不能为空!!");
        Validate.notBlank(dataViewEntity.getId(), "根据传入的视图参数，未能获取视图ID信息，请检查!!");
        // Unlike the execute methods, this lookup does not require the view to be enabled.
        DataViewEntity dataView = this.dataViewEntityRepository.findDetailsById(dataViewEntity.getId());
        Validate.notNull(dataView, "根据视图ID，未能获取到视图信息，请检查!!");
        String sql = dataView.getSourceSql();
        Validate.notBlank(sql, "未能获取到视图SQL信息，请检查!!");

        Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
        JSONArray result = this.dataViewRepositoryCustom.executeSQLEcho(dataView, invokeParams, presets, primaryKey, primaryValue);
        return result;
    }

    /**
     * 为带有预置值标识的系统筛选条件构建预置值
     *
     * @param systemFilters 系统筛选条件
     * @param principal 当前登录用户
     * @return 系统筛选条件与预置值的映射，无系统筛选条件时为null
     */
    private Map<DataViewSystemEntity, Object> buildPresetValue(Set<DataViewSystemEntity> systemFilters, Principal principal) {
        // Returns null rather than an empty map when there are no system filters. Only filters
        // with a non-blank paramValue get an entry, keyed by the filter entity itself. The user is
        // loaded again for every such filter.
        Map<DataViewSystemEntity, Object> presets = null;
        if (CollectionUtils.isEmpty(systemFilters)) {
            return null;
        }
        presets = new HashMap<>();
        for (DataViewSystemEntity element : systemFilters) {
            if (StringUtils.isNotBlank(element.getParamValue())) {
                Object o = this.getPresetValueByParamKey(element.getParamValue(), principal);
                presets.put(element, o);
            }
        }
        return presets;
    }
}
