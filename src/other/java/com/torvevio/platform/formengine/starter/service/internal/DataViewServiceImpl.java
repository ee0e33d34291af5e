/*
 * Stores data view definitions and runs their SQL. A view is a source SQL statement plus child
 * sets of output fields, filters and system preset filters. create saves the view before its
 * children. update treats the incoming child sets as the full desired state: stored children whose
 * ids are missing from them are deleted, and the rest are created or updated. Execution comes in
 * two families. The variants taking a data source code run asynchronously through
 * validateThirdInfo. The variants without one run synchronously through validateMainInfo. Both
 * families reload the stored view, build preset values for the caller and pass everything to
 * DataViewRepositoryCustom.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.entity.DataViewFieldEntity;
import com.torvevio.platform.formengine.entity.DataViewFilterEntity;
import com.torvevio.platform.formengine.entity.DataViewGroupEntity;
import com.torvevio.platform.formengine.entity.DataViewSystemEntity;
import com.torvevio.platform.formengine.entity.UuidEntity;
import com.torvevio.platform.formengine.starter.common.utils.ChineseCharUtil;
import com.torvevio.platform.formengine.starter.repository.DataViewFieldRepository;
import com.torvevio.platform.formengine.starter.repository.DataViewFilterRepository;
import com.torvevio.platform.formengine.starter.repository.DataViewRepository;
import com.torvevio.platform.formengine.starter.repository.DataViewRepositoryCustom;
import com.torvevio.platform.formengine.starter.repository.DataViewSystemRepository;
import com.torvevio.platform.formengine.starter.service.DataSourceService;
import com.torvevio.platform.formengine.starter.service.DataViewFieldService;
import com.torvevio.platform.formengine.starter.service.DataViewFilterService;
import com.torvevio.platform.formengine.starter.service.DataViewGroupService;
import com.torvevio.platform.formengine.starter.service.DataViewService;
import com.torvevio.platform.formengine.starter.service.DataViewSystemService;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;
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
import java.util.Iterator;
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

@Service("DataViewEntityServiceImpl")
public class DataViewServiceImpl implements DataViewService {
    private static Logger LOGGER = LoggerFactory.getLogger(DataViewServiceImpl.class);

    @Autowired
    private DataViewRepository dataViewEntityRepository;
    /**
     * Every SQL execution in this class ends in this repository: the execute variants,
     * executeTop1, executeResource and findByViewAndDataKey.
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
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private DataViewGroupService dataViewGroupService;
    /**
     * The position, organization, user, user group and role services are used only by
     * getPresetValueByParamKey, to turn a preset key into a value about the calling user.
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
     * Used only in update, where collectionDiffent returns the ids of stored children that this
     * class then deletes.
     */
    @Autowired
    private KuiperToolkitService kuiperToolkitService;

    /**
     * Runs before create unless the caller skips it. The code must be unique among stored views,
     * must contain no Chinese characters and must be at most 63 characters long. The name is also
     * limited to 63 characters and the source SQL to 2047.
     */
    @Override
    public void createValidation(DataViewEntity dataViewEntity) {
        Validate.notNull(dataViewEntity, "进行当前操作时，信息对象必须传入!!");
        Validate.isTrue(StringUtils.isBlank(dataViewEntity.getId()), "添加信息时，当前信息的数据编号（主键）不能有值！");
        // An id made only of whitespace, such as "  ", passes the isBlank check above, so it is
        // cleared here to make the later save insert a new row.
        dataViewEntity.setId(null);
        Validate.notBlank(dataViewEntity.getCode(), "数据视图编号不能为空！");

        // The uniqueness lookup needs a non-blank code, which is why it comes after the notBlank
        // check.
        DataViewEntity currentEntity = dataViewEntityRepository.findByCode(dataViewEntity.getCode());
        Validate.isTrue(null == currentEntity, "该CODE视图已存在，请改变编码！");

        Validate.notBlank(dataViewEntity.getName(), "视图中文名不能为空！");
        Validate.isTrue(!ChineseCharUtil.hasChinese(dataViewEntity.getCode()), "视图编码不能含有中文，请检查！");

        Validate.notBlank(dataViewEntity.getSourceSql(), "原始SQL不能为空！");
        Validate.notNull(dataViewEntity.getTstatus(), "视图状态不能为空！");

        // The limits use a strict less-than: a 63-character code passes and a 64-character code
        // fails.
        Validate.isTrue((dataViewEntity.getCode() == null || dataViewEntity.getCode().length() < 64), "数据视图编号,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue((dataViewEntity.getName() == null || dataViewEntity.getName().length() < 64), "视图中文名,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue((dataViewEntity.getSourceSql() == null || dataViewEntity.getSourceSql().length() < 2048), "原始SQL,填入值超过了限定长度(2048)，请检查!");
    }

    /**
     * Passing true for ignoreValidate skips createValidation of the view itself, but every field,
     * filter and system filter is still validated. The data source is looked up only when it
     * carries an id. The group must carry an id, but that id is not looked up.
     */
    @Override
    @Transactional
    public DataViewEntity create(DataViewEntity dataViewEntity, boolean ignoreValidate) {
        if (!ignoreValidate) {
            this.createValidation(dataViewEntity);
        }
        DataSourceEntity dataSource = dataViewEntity.getDataSource();
        if (dataSource != null && StringUtils.isNotBlank(dataSource.getId())) {
            DataSourceEntity currentDataSource = dataSourceService.findDetailsById(dataSource.getId());
            Validate.notNull(currentDataSource, "未找到该数据源!");
        }

        // 校验当前视图所属分组信息
        DataViewGroupEntity dataViewGroup = dataViewEntity.getDataViewGroup();
        Validate.notNull(dataViewGroup, "视图分组信息不能为空，请检查!!");
        Validate.notBlank(dataViewGroup.getId(), "视图所选分组id不能为空，请检查!!");
        // The view is saved before its children so they can point at it. A child failing
        // validation later throws inside this transaction.
        dataViewEntityRepository.save(dataViewEntity);

        // 输出字段
        Set<DataViewFieldEntity> fields = dataViewEntity.getFields();
        // Output fields are required, while filters and system filters are optional.
        Validate.isTrue(!CollectionUtils.isEmpty(fields), "视图结构的输出字段信息不能为空，请检查!!");
        fields.stream().forEach(e -> {
            // 校验输出字段信息
            dataViewFieldService.createValidation(e);
            e.setDataView(dataViewEntity);
        });

        //查询字段
        Set<DataViewFilterEntity> filters = dataViewEntity.getFilters();
        if (!CollectionUtils.isEmpty(filters)) {
            // 校验查询字段信息
            for (DataViewFilterEntity filter : filters) {
                dataViewFilterService.createValidation(filter);
                filter.setDataView(dataViewEntity);
            }
        }
        //系统预设字段
        Set<DataViewSystemEntity> systemFilters = dataViewEntity.getSystemFilters();
        if (!CollectionUtils.isEmpty(systemFilters)) {
            // 校验系统预设字段信息
            systemFilters.stream().forEach(e -> {
                dataViewSystemService.createValidation(e);
                e.setDataView(dataViewEntity);
            });
        }

        // Fields are saved before filters so that each filter can be bound below to a saved field
        // instance.
        dataViewFieldRepository.save(fields);
        if (!CollectionUtils.isEmpty(filters)) {
            filters.stream().forEach(filterEntity -> {
                // A filter is bound to an output field by fieldName, not by id, and the first
                // match wins. A filter naming field "age" binds to the output field whose
                // fieldName is "age". A filter whose name matches no output field aborts the whole
                // create.
                Optional<DataViewFieldEntity> optional = fields.stream()
                        .filter(field -> StringUtils.equals(field.getFieldName(), filterEntity.getField().getFieldName())).findFirst();
                Validate.isTrue(optional.isPresent(), "过滤字段中，未发现字段信息，请检查!!");
                filterEntity.setField(optional.get());
            });
        }

        dataViewFilterRepository.save(filters);
        dataViewSystemRepository.save(systemFilters);

        // The saved child sets are put back on the view so the returned entity carries them.
        dataViewEntity.setFields(fields);
        dataViewEntity.setFilters(filters);
        dataViewEntity.setSystemFilters(systemFilters);
        return dataViewEntity;
    }

    /**
     * Children are matched by id. For example, if the store holds fields {A, B} and the request
     * sends {A, new C}, then B is deleted, A is updated and C is created. The view's code is not
     * checked for uniqueness here, unlike in create.
     */
    @Override
    @Transactional
    public DataViewEntity update(DataViewEntity dataViewEntity) {
        this.updateValidation(dataViewEntity);

        String currentId = dataViewEntity.getId();
        // The stored view is loaded and the incoming scalar values are copied onto it, so only
        // that loaded object is saved at the end.
        DataViewEntity currentDataViewEntity = dataViewEntityRepository.findOne(currentId);
        Validate.notNull(currentDataViewEntity, "未发现指定的原始模型对象信");
        currentDataViewEntity.setCode(dataViewEntity.getCode());
        currentDataViewEntity.setName(dataViewEntity.getName());
        currentDataViewEntity.setSourceSql(dataViewEntity.getSourceSql());
        currentDataViewEntity.setTstatus(dataViewEntity.getTstatus());

        // 数据源
        DataSourceEntity currentDataSourceEntity = currentDataViewEntity.getDataSource();
        DataSourceEntity dataSource = dataViewEntity.getDataSource();
        // A data source cannot be added, removed or swapped by an update. Either both sides are
        // null, or both are present with the same id. A view stored with source id "a" rejects an
        // update that carries "b".
        Validate.isTrue((currentDataSourceEntity == null && dataSource == null) || (currentDataSourceEntity != null && dataSource != null), "传入的数据视图数据源与原有的数据源信息不一致，不能进行更新操作！！");
        if (dataSource != null) {
            Validate.isTrue(StringUtils.equals(dataSource.getId(), currentDataSourceEntity.getId()), "传入的数据视图数据源与原有的数据源信息不一致，不能进行更新操作！！");
        }

        // 校验当前视图所属分组信息
        DataViewGroupEntity dataViewGroup = dataViewEntity.getDataViewGroup();
        Validate.notNull(dataViewGroup, "视图所选分组不能为空，请检查!!");
        Validate.notBlank(dataViewGroup.getId(), "视图所选分组id不能为空，请检查!!");

        // 新增加的输出字段集合
        Set<DataViewFieldEntity> fields = dataViewEntity.getFields();
        Validate.isTrue(!CollectionUtils.isEmpty(fields), "传入的视图结构的输出字段信息集不能为空，请检查!!");
        // A field with an id gets updateValidation and one without gets createValidation; the same
        // rule is applied to filters and system filters below.
        fields.stream().forEach(e -> {
            // 校验输出字段信息
            if (StringUtils.isNotBlank(e.getId())) {
                dataViewFieldService.updateValidation(e);
            } else {
                dataViewFieldService.createValidation(e);
            }
        });

        // An empty stored set is replaced by a new empty set so the diff always has two sets to
        // compare.
        Set<DataViewFieldEntity> dbFields = null;
        // 当前字段实体信息集中，数据库中的字段信息值，如果集合中并没有值，则建立一个空集合
        if (!CollectionUtils.isEmpty(currentDataViewEntity.getFields())) {
            dbFields = currentDataViewEntity.getFields();
        } else {
            dbFields = new LinkedHashSet<>();
        }
        Set<String> needDeleteFieldKeys = kuiperToolkitService.collectionDiffent(dbFields, fields, UuidEntity::getId);
        if (!CollectionUtils.isEmpty(needDeleteFieldKeys)) {
            needDeleteFieldKeys.forEach(e -> {
                // Filters that reference a deleted field are removed before the field itself,
                // because filters point at fields.
                dataViewFilterService.deleteByField(e);
                dataViewFieldService.deleteById(e);
            });
        }

        // filters
        Set<DataViewFilterEntity> filters = dataViewEntity.getFilters();
        if (!CollectionUtils.isEmpty(filters)) {
            filters.stream().forEach(e -> {
                // isNoneBlank with a single argument behaves like isNotBlank here.
                if (StringUtils.isNoneBlank(e.getId())) {
                    /* ~ 1、如果每次数据新增，都将全量的数据同时传递进来，则需要为其进行变更的操作 ~ ~ */
                    dataViewFilterService.updateValidation(e);
                } else {
                    dataViewFilterService.createValidation(e);
                }
            });
        } else {
            // When no filters are sent, an empty set is used, so every stored filter ends up in
            // the diff and is deleted.
            filters = new LinkedHashSet<>();
        }
        Set<DataViewFilterEntity> dbFilters = null;
        // 当前查询实体信息集中，数据库中查询信息值，如果集合中并没有值，则建立一个空集合
        if (!CollectionUtils.isEmpty(currentDataViewEntity.getFilters())) {
            dbFilters = currentDataViewEntity.getFilters();
        } else {
            dbFilters = new LinkedHashSet<>();
        }
        Set<String> needDeleteFilterKeys = kuiperToolkitService.collectionDiffent(dbFilters, filters, UuidEntity::getId);
        if (!CollectionUtils.isEmpty(needDeleteFilterKeys)) {
            needDeleteFilterKeys.forEach(e -> {
                /* ~ 2、如果原有数据库视图结构中的查询字段，在当前传过来的全量结构中不存在，则进行删除 ~ ~ */
                dataViewFilterService.deleteById(e);
            });
        }

        // dataView systemFilters
        Set<DataViewSystemEntity> systemFilters = dataViewEntity.getSystemFilters();
        if (!CollectionUtils.isEmpty(systemFilters)) {
            systemFilters.stream().forEach(e -> {
                if (StringUtils.isNoneBlank(e.getId())) {
                    /* ~ 1、如果每次数据新增，都将全量的数据同时传递进来，则需要为其进行变更的操作 ~ ~ */
                    dataViewSystemService.updateValidation(e);
                } else {
                    dataViewSystemService.createValidation(e);
                }
            });
        } else {
            // As with filters, sending no system filters deletes all stored ones.
            systemFilters = new LinkedHashSet<>();
        }
        Set<DataViewSystemEntity> dbSystemFilters = null;
        // 当前系统预设字段信息集中，数据库中的信息值，如果集合中并没有值，则建立一个空集合
        if (!CollectionUtils.isEmpty(currentDataViewEntity.getSystemFilters())) {
            dbSystemFilters = currentDataViewEntity.getSystemFilters();
        } else {
            dbSystemFilters = new LinkedHashSet<>();
        }
        Set<String> needDeleteSystemFilterKeys = kuiperToolkitService.collectionDiffent(dbSystemFilters, systemFilters, UuidEntity::getId);
        if (!CollectionUtils.isEmpty(needDeleteSystemFilterKeys)) {
            needDeleteSystemFilterKeys.forEach(e -> {
                /* ~ 2、如果原有数据库视图结构中的系统预设字段，在当前传过来的全量结构中不存在，则进行删除 ~ ~ */
                dataViewSystemService.deleteById(e);
            });
        }


        // 对数据分集合进行CRUD的处理
        for (DataViewFieldEntity fieldEntity : fields) {
            // 对新增加的每一项都进行该实体与当前视图实体的关系建立，在级联保存的时候进行相互关联信息的保存
            fieldEntity.setDataView(currentDataViewEntity);
            // Fields are persisted before filters because the filter loop below matches filters
            // against this fields set.
            if (StringUtils.isBlank(fieldEntity.getId())) {
                dataViewFieldService.create(fieldEntity, true);
            } else {
                dataViewFieldService.update(fieldEntity);
            }
        }

        filters.stream().forEach(e -> {
            // 对新增加的每一项都进行该实体与当前视图实体的关系建立，在级联保存的时候进行相互关联信息的保存
            e.setDataView(currentDataViewEntity);
            // As in create, a filter is rebound by fieldName to the incoming field object. A name
            // with no match fails the whole update.
            Optional<DataViewFieldEntity> optional = fields.stream()
                    .filter(x -> StringUtils.equals(e.getField().getFieldName(), x.getFieldName())).findFirst();
            Validate.isTrue(optional.isPresent(), "没有找到相应的字段信息与筛选信息相匹配，请检查!!");
            e.setField(optional.get());
            if (StringUtils.isBlank(e.getId())) {
                dataViewFilterService.create(e, true);
            } else {
                dataViewFilterService.update(e);
            }
        });

        for (DataViewSystemEntity systemFilterEntity : systemFilters) {
            // 对新增加的每一项都进行该实体与当前视图实体的关系建立，在级联保存的时候进行相互关联信息的保存
            systemFilterEntity.setDataView(currentDataViewEntity);
            if (StringUtils.isBlank(systemFilterEntity.getId())) {
                dataViewSystemService.create(systemFilterEntity, true);
            } else {
                dataViewSystemService.update(systemFilterEntity);
            }
        }

        // The data source set here has already been shown, by the checks above, to equal the
        // stored one or to be null on both sides.
        currentDataViewEntity.setDataSource(dataSource);
        currentDataViewEntity.setDataViewGroup(dataViewGroup);
        currentDataViewEntity.setFields(fields);
        currentDataViewEntity.setFilters(filters);
        currentDataViewEntity.setSystemFilters(systemFilters);
        // The view is saved last, with its child sets replaced by the incoming sets that were just
        // persisted.
        dataViewEntityRepository.save(currentDataViewEntity);
        return currentDataViewEntity;
    }

    /**
     * This uses the same length limits as createValidation, but there is no code uniqueness or
     * Chinese-character check. The entity is dereferenced without a null check.
     */
    @Override
    public void updateValidation(DataViewEntity dataViewEntity) {
        Validate.isTrue(!StringUtils.isBlank(dataViewEntity.getId()), "修改信息时，当前信息的数据编号（主键）必须有值！");

        Validate.notBlank(dataViewEntity.getCode(), "数据视图编号不能为空！");
        Validate.notBlank(dataViewEntity.getName(), "视图中文名不能为空！");
        Validate.notBlank(dataViewEntity.getSourceSql(), "原始SQL不能为空！");
        Validate.notNull(dataViewEntity.getTstatus(), "视图状态不能为空！");

        Validate.isTrue((dataViewEntity.getCode() == null || dataViewEntity.getCode().length() < 64), "数据视图编号,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue((dataViewEntity.getName() == null || dataViewEntity.getName().length() < 64), "视图中文名,填入值超过了限定长度(64)，请检查!");
        Validate.isTrue((dataViewEntity.getSourceSql() == null || dataViewEntity.getSourceSql().length() < 2048), "原始SQL,填入值超过了限定长度(2048)，请检查!");
    }

    @Override
    public List<DataViewEntity> findByDataSource(String dataSourceId) {
        // A blank id returns an empty list without querying; the three finders below return null
        // in the same case.
        if (StringUtils.isBlank(dataSourceId)) {
            return Collections.emptyList();
        }
        return dataViewEntityRepository.findByDataSource(dataSourceId);
    }

    @Override
    public List<DataViewEntity> findByDataViewGroup(String dataViewGroupId) {
        if (StringUtils.isBlank(dataViewGroupId)) {
            return Collections.emptyList();
        }
        return dataViewEntityRepository.findByDataViewGroup(dataViewGroupId);
    }

    @Override
    public DataViewEntity findByFields(String fieldsId) {
        if (StringUtils.isBlank(fieldsId)) {
            return null;
        }
        return dataViewEntityRepository.findByFields(fieldsId);
    }

    @Override
    public DataViewEntity findByFilters(String filtersId) {
        if (StringUtils.isBlank(filtersId)) {
            return null;
        }
        return dataViewEntityRepository.findByFilters(filtersId);
    }

    @Override
    public DataViewEntity findBySystemFilters(String systemFiltersId) {
        if (StringUtils.isBlank(systemFiltersId)) {
            return null;
        }
        return dataViewEntityRepository.findBySystemFilters(systemFiltersId);
    }

    @Override
    public DataViewEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return dataViewEntityRepository.findDetailsById(id);
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        // A blank id is rejected, while an id with no stored row is silently ignored.
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        DataViewEntity current = dataViewEntityRepository.findOne(id);
        if (current != null) {
            dataViewEntityRepository.delete(current);
        }
    }

    /**
     * This runs on the "dynamicExecutor" executor. Exceptions are not thrown: they are logged and
     * the exception object itself becomes the Future's value. A caller must therefore check
     * whether get() returns a JSONArray or an Exception.
     */
    @Async("dynamicExecutor")
    @Override
    public Future<?> executeTop1(String dataSourceCode, DataViewEntity dataView, KuiperInvokeParams inputParams, Principal principal) {
        Future<?> future = null;
        try {
            // The caller's view is replaced by the stored one, so only its id matters.
            dataView = validateThirdInfo(dataSourceCode, dataView);
            // presets is null when the view has no system filters.
            Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);

            JSONArray jsonArr = dataViewRepositoryCustom.executeSQLTop1(dataSourceCode, dataView, inputParams, presets);
            future = new AsyncResult(jsonArr);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            future = new AsyncResult(e);
        }
        return future;
    }

    /**
     * This is the synchronous counterpart for views without a data source. Validation and SQL
     * errors propagate to the caller instead of being wrapped.
     */
    @Override
    public JSONArray executeTop1(DataViewEntity dataView, KuiperInvokeParams inputParams, Principal principal) {
        dataView = validateMainInfo(dataView);
        Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
        JSONArray jsonArr = dataViewRepositoryCustom.executeSQLTop1(dataView, inputParams, presets);
        return jsonArr;
    }

    /**
     * This has the same error handling as the async executeTop1, but returns all rows.
     */
    @Async("dynamicExecutor")
    @Override
    public Future<?> execute(String dataSourceCode, DataViewEntity dataView, KuiperInvokeParams inputParams, Principal principal) {
        Future<?> future = null;
        try {
            dataView = validateThirdInfo(dataSourceCode, dataView);
            Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
            JSONArray jsonArr = dataViewRepositoryCustom.executeSQL(dataSourceCode, dataView, inputParams, presets);
            future = new AsyncResult(jsonArr);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            future = new AsyncResult(e);
        }
        return future;
    }

    /**
     * This is the paged async variant; on success the Future's value is a Page of JSONObject
     * rather than a JSONArray.
     */
    @Async("dynamicExecutor")
    @Override
    public Future<?> execute(String dataSourceCode, DataViewEntity dataView, KuiperInvokeParams inputParams, Pageable pageable, Principal principal) {
        Future<?> future = null;
        try {
            dataView = validateThirdInfo(dataSourceCode, dataView);
            Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
            Page<JSONObject> page = dataViewRepositoryCustom.executeSQLPageAble(dataSourceCode, dataView, inputParams, pageable, presets);
            future = new AsyncResult(page);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            future = new AsyncResult(e);
        }
        return future;
    }

    @Override
    public Page<JSONObject> execute(DataViewEntity dataView, KuiperInvokeParams inputParams, Pageable pageable, Principal principal) {
        dataView = validateMainInfo(dataView);
        Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
        Page<JSONObject> page = dataViewRepositoryCustom.executeSQLPageAble(dataView, inputParams, pageable, presets);
        return page;
    }

    @Override
    public JSONArray execute(DataViewEntity dataView, KuiperInvokeParams inputParams, Principal principal) {
        dataView = validateMainInfo(dataView);
        Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
        JSONArray jsonArr = dataViewRepositoryCustom.executeSQL(dataView, inputParams, presets);
        return jsonArr;
    }

    /**
     * The SQL is screened by checkSQL first. The view passed in is used as given and is not
     * reloaded from the store.
     */
    @Override
    public DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView) {
        checkSQL(dataView);
        return dataViewRepositoryCustom.executeResource(dataSourceCode, dataView);
    }

    @Override
    public DataViewEntity executeResource(DataViewEntity dataView) {
        checkSQL(dataView);
        return dataViewRepositoryCustom.executeResource(dataView);
    }

    /**
     * Statement screening has four steps. The first whitespace-separated word must be "select". No
     * ";" may appear anywhere. Every run of [a-z0-9_] characters in the lowercased SQL must differ
     * from each listed keyword. For example, "select updated_at from t" passes because the token
     * "updated_at" is not "update", while "select * from t where note='delete'" fails because
     * words inside string literals are checked too.
     */
    private void checkSQL(DataViewEntity dataView) {
        String[] notAllowed = {"delete", "insert", "update", "drop", "create", "alter", "truncate", ";"};
        List<String> notAllowedList = Arrays.asList(notAllowed);
        Validate.notNull(dataView, "数据视图不能为空！");
        Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
        String sql = dataView.getSourceSql();
        String lowerSql = StringUtils.lowerCase(sql);
        List<String> words = Arrays.asList(StringUtils.split(lowerSql));
        if (!CollectionUtils.isEmpty(words)) {
            Validate.isTrue("select".equals(words.get(0)), "查询语句只允许以'select'起始的查询语句", new Object[]{});
            Validate.isTrue(!StringUtils.contains(sql, ";"), String.format("语句中不能含有字符%s", ";"), new Object[]{});
            // Characters outside [a-z0-9_], including non-ASCII letters, act only as separators. A
            // leading separator yields an empty first token, which matches no keyword.
            Arrays.stream(lowerSql.split("[^a-z0-9_]+")).forEach((o1) -> {
                Validate.isTrue(!notAllowedList.contains(o1), String.format("语句中不能含有字符%s", o1), new Object[]{});
            });
            Validate.isTrue(!words.get(words.size() - 1).contains(";"), "最后一个词后不能接分号", new Object[]{});
        }
    }

    /**
     * The principal must be non-null, and the user is looked up by its account on every call. Keys
     * outside this switch return null. A user with no organization or position also yields null
     * for those keys.
     */
    private Object getPresetValueByParamKey(String paramKey, Principal principal) {
        Validate.notBlank(paramKey, "预置控件中，未能发现预置值标识信息，请检查!!");
        // 当前接口，请求头一定存在user信息，因此能够直接根据当前登陆者的身份标识，获取其用户信息

        String account = principal.getName();
        Validate.notBlank(account, "未能获取到用户的账户信息，请检查!!");
        UserVo currentUser = userService.findByAccount(account);
        Validate.notNull(currentUser, "非法的用户信息，请检查!!");
        Object result = null;
        switch (paramKey) {
            // user
            case "userId":
                result = currentUser.getId();
                break;
            case "userName":
                result = currentUser.getUserName();
                break;
            case "userAccount":
                result = currentUser.getAccount();
                break;
            case "userCode":
                result = currentUser.getId();
                break;
            case "userPhone":
                result = currentUser.getPhone();
                break;
            case "userStatus":
                result = currentUser.getUseStatus();
                break;
            case "userIdcard":
                result = currentUser.getIdcard();
                break;
            // user org
            case "userOrgId":
                OrganizationVo orgId = organizationService.findOrgByUserId(currentUser.getId());
                result = (null == orgId) ? null : orgId.getId();
                break;
            case "userOrg":
                OrganizationVo org = organizationService.findOrgByUserId(currentUser.getId());
                result = (null == org) ? null : org.getOrgName();
                break;
            case "userOrgType":
                OrganizationVo orgType = organizationService.findOrgByUserId(currentUser.getId());
                result = (null == orgType) ? null : orgType.getType();
                break;
            case "userOrgDesc":
                OrganizationVo orgDesc = organizationService.findOrgByUserId(currentUser.getId());
                result = (null == orgDesc) ? null : orgDesc.getDescription();
                break;
            case "userOrgStatus":
                OrganizationVo orgStatus = organizationService.findOrgByUserId(currentUser.getId());
                result = (null == orgStatus) ? null : orgStatus.getTstatus();
                break;
            // user position
            case "userPositionId":
                PositionVo positionId = positionService.findByUserId(currentUser.getId());
                result = (null == positionId) ? null : positionId.getId();
                break;
            case "userPosition":
                PositionVo position = positionService.findByUserId(currentUser.getId());
                result = (null == position) ? null : position.getName();
                break;
            case "userPositionCode":
                PositionVo positionCode = positionService.findByUserId(currentUser.getId());
                result = (null == positionCode) ? null : positionCode.getCode();
                break;
            case "userPositionStatus":
                PositionVo positionStatus = positionService.findByUserId(currentUser.getId());
                result = (null == positionStatus) ? null : positionStatus.getTstatus();
                break;
            // user userGroup
            case "userGroup":
                Set<UserGroupVo> groups = userGroupService.findByUserId(currentUser.getId());
                // Group names are joined with commas: groups "ops" and "dev" give "ops,dev". An
                // empty set gives null.
                result = CollectionUtils.isEmpty(groups) ? null : StringUtils.join(groups.stream().map(UserGroupVo::getGroupName).collect(Collectors.toList()), ",");
                break;
            // user Role
            case "userRole":
                List<RoleVo> roles = roleService.findAllByUserId(currentUser.getId());
                result = CollectionUtils.isEmpty(roles) ? null : StringUtils.join(roles.stream().map(RoleVo::getRoleName).collect(Collectors.toList()), ",");
                break;
            // currentUser time
            case "currentUserLogOutTime":
                result = currentUser.getLastloginTime();
                break;
            case "currentUserLoginTime":
                result = currentUser.getEntryTime();
                break;
            // 系统时间
            case "nowDateMonth":
            case "nowDateDay":
            case "nowDateMinute":
            case "nowDateSecond":
                result = new Date();
                break;
        }
        return result;
    }

    /**
     * 校验传入的基本数据信息，是否存在。如果不存在，则不能进行查询。
     *
     * @param dataSourceCode 数据源code值
     * @param dataView       视图参数信息
     * @return 数据库中的视图详情信息
     */
    private DataViewEntity validateThirdInfo(String dataSourceCode, DataViewEntity dataView) {
        // The data source found by the given code must exist and have status 1. The stored view
        // must also have status 1, and its own data source code must equal the given code. A view
        // bound to "crm" called with "erp" is rejected.
        DataSourceEntity dataSourceEntity = dataSourceService.findDetailsByCode(dataSourceCode);
        Validate.notNull(dataSourceEntity, "根据传入的code值，未能获取到第三方数据源信息，请检查!!");
        Validate.isTrue(dataSourceEntity.getTstatus() == 1, "数据源状态是禁用状态，请检查!!");

        Validate.notNull(dataView, "传入的视图信息不能为空，请检查!!");
        Validate.notBlank(dataView.getId(), "传入的视图信息id不能为空，请检查!!");

        dataView = dataViewEntityRepository.findDetailsById(dataView.getId());
        Validate.notNull(dataView, "根据视图id信息未能获取到视图信息，请检查!!");
        Validate.isTrue(dataView.getTstatus() == 1, "视图状态是禁用状态，请检查!!");
        Validate.notNull(dataView.getDataSource(), "当前数据视图信息有误，未能获取到第三方数据源信息，请检查!!");
        Validate.isTrue(StringUtils.equals(dataSourceCode, dataView.getDataSource().getCode()), "传入的数据源code值%s与当前数据视图不匹配，请检查!!", dataSourceCode);

        return dataView;
    }

    /**
     * 校验传入的基本数据信息，是否存在。如果不存在，则不能进行查询。
     *
     * @param dataView 视图参数信息
     * @return 数据库中的视图详情信息
     */
    private DataViewEntity validateMainInfo(DataViewEntity dataView) {
        // Only views with no data source pass here. A view bound to an external source must go
        // through the variants that take a data source code.
        Validate.notNull(dataView, "传入的视图信息不能为空，请检查!!");
        Validate.notBlank(dataView.getId(), "传入的视图信息id不能为空，请检查!!");

        dataView = dataViewEntityRepository.findDetailsById(dataView.getId());
        Validate.notNull(dataView, "根据视图id信息未能获取到视图信息，请检查!!");
        Validate.isTrue(dataView.getTstatus() == 1, "视图状态是禁用状态，请检查!!");
        // Requiring a null data source is what separates this path from validateThirdInfo, which
        // requires one.
        Validate.isTrue(dataView.getDataSource() == null, "传入的数据视图不是主数据源类型，请检查!!");
        return dataView;
    }

    /**
     * The result is a tree of groups, each with a children array of its views. A blank code uses
     * the query without parameters. Row columns are read by position: id, code, title, group id,
     * output count and display count.
     */
    @Override
    public JSONArray findByDataSourceCode(String dataSourceCode) {
        List<Object[]> jsonList = null;
        if (StringUtils.isBlank(dataSourceCode)) {
            jsonList = dataViewEntityRepository.findByDataSourceCode();
        } else {
            jsonList = dataViewEntityRepository.findByDataSourceCode(dataSourceCode);
        }
        JSONArray jsonViewArr = new JSONArray();
        if (!CollectionUtils.isEmpty(jsonList)) {
            jsonList.stream().forEach(e -> {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", e[0].toString());
                jsonObject.put("code", e[1].toString());
                jsonObject.put("title", e[2].toString());
                jsonObject.put("datasourcegroup", e[3].toString());
                // The counts arrive as BigInteger values, and a null count becomes 0.
                jsonObject.put("outCount", e[4] == null ? 0 : ((BigInteger) e[4]).intValue());
                jsonObject.put("displayCount", e[5] == null ? 0 : ((BigInteger) e[5]).intValue());
                jsonViewArr.add(jsonObject);
            });
        }

        JSONArray groupArr = new JSONArray();
        // 找到该数据源或所有数据源的视图分组
        List<DataViewGroupEntity> groupList = dataViewGroupService.findByDataSourceCode(dataSourceCode);
        // A null group list is rejected, while an empty one yields an empty array. Views whose
        // group id matches no returned group appear nowhere in the result.
        Validate.notNull(groupList, "根据数据源code值未能获取到视图分组信息，请检查!!");
        groupList.stream().forEach(e -> {
            JSONObject jsonObject = new JSONObject();
            JSONArray viewArr = new JSONArray();
            jsonObject.put("id", e.getId());
            jsonObject.put("title", e.getGroupName());
            jsonObject.put("targetTable", e.getTargetTable());
            // Each group scans the whole view list. For example, group g1 gets children [v1, v2]
            // when both rows carry "g1" as their datasourcegroup.
            if (!jsonViewArr.isEmpty()) {
                jsonViewArr.stream().filter((view) -> {
                    if (StringUtils.equals(e.getId(), ((JSONObject) view).getString("datasourcegroup"))) {
                        return true;
                    } else {
                        return false;
                    }
                }).forEach((action) -> {
                    viewArr.add(action);
                });
            }
            jsonObject.put("children", viewArr);
            groupArr.add(jsonObject);
        });
        return groupArr;
    }

    /**
     * A blank primaryKey is rejected first. A null primaryValue then returns null before any
     * lookup. Unlike the execute paths, the view's status and data source are not checked.
     */
    @Override
    public JSONArray findByViewAndDataKey(DataViewEntity dataViewEntity, KuiperInvokeParams inputParams, Principal principal, String primaryKey, Object primaryValue) {
        Validate.notBlank(primaryKey, "传入的视图primaryKey唯一性键标识不能为空!!");
        if(primaryValue  == null) {
            return null;
        }
        Validate.notNull(dataViewEntity, "传入的视图参数不能为空!!");
        Validate.notBlank(dataViewEntity.getId(), "根据传入的视图参数，未能获取视图ID信息，请检查!!");
        DataViewEntity dataView = dataViewEntityRepository.findDetailsById(dataViewEntity.getId());
        Validate.notNull(dataView, "根据视图ID，未能获取到视图信息，请检查!!");
        String sql = dataView.getSourceSql();
        Validate.notBlank(sql, "未能获取到视图SQL信息，请检查!!");
        Map<DataViewSystemEntity, Object> presets = this.buildPresetValue(dataView.getSystemFilters(), principal);
        return dataViewRepositoryCustom.executeSQLEcho(dataView, inputParams, presets, primaryKey, primaryValue);
    }

    /**
     * This returns null, not an empty map, when there are no system filters. Filters with a blank
     * paramValue are left out of the map. A value can be null when the key is unknown or the user
     * has no matching record.
     */
    private Map<DataViewSystemEntity, Object> buildPresetValue(Set<DataViewSystemEntity> systemFilters, Principal principal) {
        if (CollectionUtils.isEmpty(systemFilters)) {
            return null;
        }
        Map<DataViewSystemEntity, Object> presets = new HashMap<>();
        Iterator<DataViewSystemEntity> iterator = systemFilters.iterator();
        while (iterator.hasNext()) {
            DataViewSystemEntity element = iterator.next();
            if (StringUtils.isNotBlank(element.getParamValue())) {
                // 比如paramValue为nowDate时，则取当前系统时间信息（几秒或者几月②，使用该时间信息，完成数据查询），将该信息放到预置值集合中
                Object o = this.getPresetValueByParamKey(element.getParamValue(), principal);
                presets.put(element, o);
            }
        }
        return presets;
    }
}
