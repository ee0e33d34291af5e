/*
 * Manages data-view permission records: creating, updating, looking up, deleting and
 * bulk-importing them together with their vertical, horizontal, interceptor and pre-rule details.
 * Each auth row is stored through the repository, while its detail sets are loaded, saved and
 * deleted through the four detail services, keyed by the auth ID or, for pre-rules, by the auth
 * code. Every write path that can change cached results evicts the whole "dataViewAuth" cache,
 * which backs the two data-view-code finders. Imports clear all incoming IDs first, resolve the
 * data view by code in this system, then create, update or skip based on whether the auth code
 * already exists.
 */
package com.torvevio.platform.core.service.dataview.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.core.entity.DataViewAuthEntity;
import com.torvevio.platform.core.entity.DataViewAuthHorizontalEntity;
import com.torvevio.platform.core.entity.DataViewAuthHorizontalRelationEntity;
import com.torvevio.platform.core.entity.DataViewAuthInterceptorEntity;
import com.torvevio.platform.core.entity.DataViewAuthVerticalEntity;
import com.torvevio.platform.core.entity.DataViewAuthVerticalRelationEntity;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.repository.dataview.DataViewAuthRepository;
import com.torvevio.platform.core.service.dataview.DataViewAuthHorizontalService;
import com.torvevio.platform.core.service.dataview.DataViewAuthInterceptorService;
import com.torvevio.platform.core.service.dataview.DataViewAuthService;
import com.torvevio.platform.core.service.dataview.DataViewAuthVerticalService;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.dauth.DataAuthPreRuleEntityService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("DataViewAuthServiceImpl")
public class DataViewAuthServiceImpl implements DataViewAuthService {
    @Autowired
    private DataViewAuthRepository dataViewAuthRepository;
    @Autowired
    private DataViewService dataViewService;
    @Autowired
    private DataViewAuthVerticalService dataViewAuthVerticalService;
    @Autowired
    private DataViewAuthHorizontalService dataViewAuthHorizontalService;
    @Autowired
    private DataViewAuthInterceptorService dataViewAuthInterceptorService;
    @Autowired
    private DataAuthPreRuleEntityService dataAuthPreRuleEntityService;

    /**
     * Supplies the application name stamped as projectName on both create and update.
     */
    @Autowired
    private PlatformContext platformContext;

    @Transactional
    @Override
    public DataViewAuthEntity create(DataViewAuthEntity dataViewAuth) {
        // Validation runs before any field is stamped, so a rejected entity is left unmodified.
        this.createValidation(dataViewAuth);

        SecurityUtils.getCurrentUser();

        dataViewAuth.setCreateTime(new Date());
        dataViewAuth.setProjectName(this.platformContext.getAppName());

        dataViewAuthRepository.save(dataViewAuth);
        return dataViewAuth;
    }

    /**
     * Requires a data view that already exists by ID, a non-blank code and name, no preset ID, and
     * a code not used by any other auth; uniqueness is checked across all auths, not per data
     * view.
     */
    private void createValidation(DataViewAuthEntity dataViewAuth) {
        Validate.notNull(dataViewAuth, "传入的对象不能为空");

        Validate.notNull(dataViewAuth.getDataView(), "关联的数据视图不能为空");
        String dataViewId = dataViewAuth.getDataView().getId();
        Validate.notBlank(dataViewId, "关联的数据视图ID不能为空");
        DataViewEntity dataView = dataViewService.findById(dataViewId);
        Validate.notNull(dataView, "未找到数据视图:%s", dataViewId);

        Validate.notBlank(dataViewAuth.getCode(), "权限编码不能为空");
        Validate.notBlank(dataViewAuth.getName(), "权限名称不能为空");

        Validate.isTrue(dataViewAuth.getId() == null, "新增数据不能传入ID");

        long count = dataViewAuthRepository.countByCode(dataViewAuth.getCode());
        Validate.isTrue(count == 0, "重复的权限编码：%s", dataViewAuth.getCode());
    }

    /**
     * Unlike createValidation, this does not check the data view; countByCodeExcludeId lets a
     * record keep its own code while still rejecting a code held by a different ID.
     */
    private void updateValidation(DataViewAuthEntity dataViewAuth) {
        Validate.notNull(dataViewAuth, "传入的对象不能为空");

        Validate.notBlank(dataViewAuth.getCode(), "权限编码不能为空");
        Validate.notBlank(dataViewAuth.getName(), "权限名称不能为空");
        Validate.notBlank(dataViewAuth.getId(), "更新数据必须传入ID");

        long count = dataViewAuthRepository.countByCodeExcludeId(dataViewAuth.getCode(), dataViewAuth.getId());
        Validate.isTrue(count == 0, "重复的权限编码：%s", dataViewAuth.getCode());
    }

    @Transactional
    @CacheEvict(cacheNames = "dataViewAuth", allEntries = true)
    @Override
    public DataViewAuthEntity update(DataViewAuthEntity dataViewAuth) {
        this.updateValidation(dataViewAuth);

        // Only code, name and projectName are copied onto the loaded row, so the data view,
        // createTime and detail sets of the stored auth stay as they were.
        DataViewAuthEntity dbAuth = dataViewAuthRepository.findById(dataViewAuth.getId()).orElse(null);
        Validate.notNull(dbAuth, "更新的对象不存在");

        dbAuth.setCode(dataViewAuth.getCode());
        dbAuth.setName(dataViewAuth.getName());
        dbAuth.setProjectName(this.platformContext.getAppName());
        dataViewAuthRepository.save(dbAuth);
        return dbAuth;
    }

    @Override
    public DataViewAuthEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return dataViewAuthRepository.findById(id).orElse(null);
    }

    /**
     * Returns null for a blank code or an unknown auth; otherwise fills the four detail sets,
     * using the auth ID for verticals, horizontals and interceptors and the auth code for
     * pre-rules.
     */
    @Override
    public DataViewAuthEntity findDetailsByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }

        DataViewAuthEntity auth = dataViewAuthRepository.findDetailsByCode(code);
        if (auth == null) {
            return auth;
        }

        Set<DataViewAuthVerticalEntity> verticals = dataViewAuthVerticalService.findDetailsByAuthId(auth.getId());
        Set<DataViewAuthHorizontalEntity> horizontals = dataViewAuthHorizontalService.findDetailsByAuthId(auth.getId());
        Set<DataViewAuthInterceptorEntity> interceptors = dataViewAuthInterceptorService.findByAuthId(auth.getId());
        Set<DataAuthPreRuleEntity> preRules = dataAuthPreRuleEntityService.findByDataViewAuthCode(code);

        auth.setVerticalAuths(verticals);
        auth.setHorizontalAuths(horizontals);
        auth.setInterceptors(interceptors);
        auth.setPreAuths(preRules);

        return auth;
    }

    @Override
    public Set<DataViewAuthEntity> findByDataView(String dataViewCode) {
        // A blank code yields a new empty set rather than null.
        if (StringUtils.isBlank(dataViewCode)) {
            return Sets.newHashSet();
        }
        return dataViewAuthRepository.findByDataViewCode(dataViewCode);
    }

    /**
     * Cache key example: dataViewCode "v1" and authCode "a1" give
     * "findDetailsByDataViewCodeAndCode_v1_a1"; null results are not cached, so a missing auth is
     * looked up again on the next call.
     */
    @Cacheable(cacheNames = "dataViewAuth", key = "'findDetailsByDataViewCodeAndCode_' + #dataViewCode + '_' + #authCode", unless = "#result == null")
    @Override
    public DataViewAuthEntity findDetailsByDataViewCodeAndCode(String dataViewCode, String authCode) {
        if (StringUtils.isAnyBlank(dataViewCode, authCode)) {
            return null;
        }
        return dataViewAuthRepository.findDetailsByDataViewCodeAndCode(dataViewCode, authCode);
    }

    @Cacheable(cacheNames = "dataViewAuth", key = "'findDetailsByDataViewCodeAndCodeAndPreRule_' + #dataViewCode + '_' + #authCode + '_' + #preRuleCode", unless = "#result == null")
    @Override
    public DataViewAuthEntity findDetailsByDataViewCodeAndCodeAndPreRule(String dataViewCode, String authCode, String preRuleCode) {
        if (StringUtils.isAnyBlank(dataViewCode, authCode, preRuleCode)) {
            return null;
        }
        // The repository's detail set is loaded first; only horizontals and verticals are then
        // replaced by those found for the pre-rule code, while interceptors and preAuths keep what
        // the repository returned.
        DataViewAuthEntity dataViewAuthEntity = this.dataViewAuthRepository.findDetailsByDataViewCodeAndCode(dataViewCode, authCode);
        if (dataViewAuthEntity == null) {
            return null;
        }

        // These lookups use only preRuleCode, not the auth ID, so the sets returned are whatever
        // the detail services hold for that pre-rule.
        Set<DataViewAuthHorizontalEntity> horizontalEntities = dataViewAuthHorizontalService.findByPreRuleCode(preRuleCode);
        Set<DataViewAuthVerticalEntity> verticalEntities = dataViewAuthVerticalService.findByPreRuleCode(preRuleCode);

        dataViewAuthEntity.setHorizontalAuths(horizontalEntities);
        dataViewAuthEntity.setVerticalAuths(verticalEntities);

        return dataViewAuthEntity;

    }

    @Transactional
    @CacheEvict(cacheNames = "dataViewAuth", allEntries = true)
    @Override
    public void deleteById(String id) {
        // A blank ID throws, but an ID with no stored auth returns quietly without deleting
        // anything.
        Validate.notBlank(id, "主键ID不能为空");
        DataViewAuthEntity auth = dataViewAuthRepository.findById(id).orElse(null);
        if (auth == null) {
            return;
        }

        // Detail rows are removed before the auth row itself; pre-rules are found through the
        // auth's code, which is why the auth must be loaded first.
        dataViewAuthVerticalService.deleteByAuthId(id);
        dataViewAuthHorizontalService.deleteByAuthId(id);
        dataViewAuthInterceptorService.deleteByAuthId(id);
        //删除相关前置权限
        Set<DataAuthPreRuleEntity> preRules = dataAuthPreRuleEntityService.findDetailsByDataViewAuthCode(auth.getCode());
        this.dataAuthPreRuleEntityService.deleteAll(preRules);
        dataViewAuthRepository.deleteById(id);
    }

    @Override
    public Set<DataViewAuthEntity> findDetailsByDataViewIds(String[] dataviewIds) {
        // A null or empty ID array returns a new empty set without querying.
        if (dataviewIds == null || dataviewIds.length == 0) {
            return Sets.newHashSet();
        }
        Set<DataViewAuthEntity> auths = dataViewAuthRepository.findDetailsByDataViewIds(dataviewIds);
        if (CollectionUtils.isEmpty(auths)) {
            return auths;
        }

        // Each auth costs four further lookups, so three auths trigger twelve detail queries after
        // the main one.
        for (DataViewAuthEntity auth : auths) {
            Set<DataViewAuthVerticalEntity> verticals = dataViewAuthVerticalService.findDetailsByAuthId(auth.getId());
            Set<DataViewAuthHorizontalEntity> horizontals = dataViewAuthHorizontalService.findDetailsByAuthId(auth.getId());
            Set<DataViewAuthInterceptorEntity> interceptors = dataViewAuthInterceptorService.findByAuthId(auth.getId());
            Set<DataAuthPreRuleEntity> preRules = dataAuthPreRuleEntityService.findByDataViewAuthCode(auth.getCode());

            auth.setVerticalAuths(verticals);
            auth.setHorizontalAuths(horizontals);
            auth.setInterceptors(interceptors);
            auth.setPreAuths(preRules);
        }

        return auths;
    }

    @Transactional
    @CacheEvict(cacheNames = "dataViewAuth", allEntries = true)
    @Override
    public void importAuths(List<DataViewAuthEntity> auths, MigrateImportModel importModel) {
        // An empty or null list only logs a line; importModel itself must be non-null here.
        if (CollectionUtils.isEmpty(auths)) {
            importModel.appendLine("不需要导入数据权限");
            return;
        }
        importModel.appendLine("开始批量导入数据权限");
        // Items are imported in list order; a validation exception from any item leaves the loop,
        // so later items are not reached.
        for (DataViewAuthEntity auth : auths) {
            this.importAuth(auth, importModel);
        }
        importModel.appendLine("批量导入数据权限成功");
        importModel.appendLine("完成数据权限导入");
    }

    @Transactional
    @CacheEvict(cacheNames = "dataViewAuth", allEntries = true)
    @Override
    public void importAuth(DataViewAuthEntity importAuth, MigrateImportModel importModel) {
        Validate.notNull(importAuth, "导入的数据权限不能为空");
        Validate.notBlank(importAuth.getCode(), "导入的数据权限编码不能为空");
        // The name is logged before the data view check, so a failing import still shows which
        // auth it was working on.
        importModel.append("开始导入数据权限：").appendLine(importAuth.getName());

        DataViewEntity importDataView = importAuth.getDataView();
        Validate.notNull(importDataView, "导入的数据权限缺失数据视图，请检查数据！！");

        // The data view is matched by code in this system and the local entity replaces the
        // imported one, so the auth links to the local data view ID rather than the source's.
        DataViewEntity dataView = dataViewService.findByCode(importDataView.getCode());
        Validate.notNull(dataView, "未找到数据权限关联的数据视图：%s", importDataView.getCode());
        importAuth.setDataView(dataView);
        // IDs are cleared before the existence check, so even a skipped auth has had its incoming
        // IDs nulled.
        this.handleImportId(importAuth);

        ImportExecuteModeEnum executeMode = importModel.getExecuteMode();
        // Existence is decided by code alone. With count 0 the auth is created; with count above 0
        // it is skipped under SKIP, updated under UPDATE, and under any other mode nothing is
        // written.
        long count = this.dataViewAuthRepository.countByCode(importAuth.getCode());

        if (count > 0 && ImportExecuteModeEnum.SKIP == executeMode) {
            importModel.appendLine("数据权限已存在，跳过本次导入");
            return;
        }
        if (count > 0 && ImportExecuteModeEnum.UPDATE == executeMode) {
            importModel.appendLine("数据权限已存在，执行更新导入");
            handleUpdateData(importAuth);
            return;
        }
        if (count == 0) {
            importModel.appendLine("执行数据权限的新增导入");
            handleCreateData(importAuth);
        }

    }

    private void handleUpdateData(DataViewAuthEntity importAuth) {
        // The existing ID is copied onto the import object, so update() and the detail saves below
        // act on the stored record.
        DataViewAuthEntity dbAuth = this.dataViewAuthRepository.findDetailsByCode(importAuth.getCode());
        Validate.notNull(dbAuth, "数据权限不存在");
        importAuth.setId(dbAuth.getId());
        // update() validates the code against other IDs and copies code and name; the detail sets
        // are written separately by saveAuthDetails.
        this.update(importAuth);
        saveAuthDetails(importAuth);
    }

    /**
     * The three detail services each receive the auth ID with its set; pre-rules first get their
     * back-reference set to this auth and are then saved under the auth code.
     */
    private void saveAuthDetails(DataViewAuthEntity importAuth) {
        this.dataViewAuthVerticalService.save(importAuth.getId(), importAuth.getVerticalAuths());
        this.dataViewAuthHorizontalService.save(importAuth.getId(), importAuth.getHorizontalAuths());
        this.dataViewAuthInterceptorService.save(importAuth.getId(), importAuth.getInterceptors());
        Set<DataAuthPreRuleEntity> preRuleEntitySet = importAuth.getPreAuths();
        for (DataAuthPreRuleEntity preRuleEntity : preRuleEntitySet) {
            preRuleEntity.setDataViewAuth(importAuth);
        }
        this.dataAuthPreRuleEntityService.save(importAuth.getCode(), preRuleEntitySet);
    }

    private void handleCreateData(DataViewAuthEntity importAuth) {
        // saveAuthDetails reads importAuth.getId() right after this save, so it relies on the save
        // assigning the new ID to this same instance.
        this.dataViewAuthRepository.save(importAuth);
        saveAuthDetails(importAuth);
    }

    /**
     * Nulls the IDs of the auth, its horizontal and vertical entries with their relations, its
     * interceptors and its pre-rules, so no identifier carried over from the source is reused when
     * these rows are written here.
     */
    private void handleImportId(DataViewAuthEntity importAuth) {
        importAuth.setId(null);
        Set<DataViewAuthHorizontalEntity> horizontalAuths = importAuth.getHorizontalAuths();
        // Each set may be null or empty and is then left untouched, so auths without a given
        // detail type import without error at this step.
        if (!CollectionUtils.isEmpty(horizontalAuths)) {
            for (DataViewAuthHorizontalEntity horizontalAuth : horizontalAuths) {
                horizontalAuth.setId(null);
                Set<DataViewAuthHorizontalRelationEntity> relations = horizontalAuth.getAuthRelations();
                if (!CollectionUtils.isEmpty(relations)) {
                    for (DataViewAuthHorizontalRelationEntity relation : relations) {
                        relation.setId(null);
                    }
                }
            }
        }
        Set<DataViewAuthVerticalEntity> verticalAuths = importAuth.getVerticalAuths();
        if (!CollectionUtils.isEmpty(verticalAuths)) {
            for (DataViewAuthVerticalEntity verticalAuth : verticalAuths) {
                verticalAuth.setId(null);
                Set<DataViewAuthVerticalRelationEntity> relations = verticalAuth.getAuthRelations();
                if (!CollectionUtils.isEmpty(relations)) {
                    for (DataViewAuthVerticalRelationEntity relation : relations) {
                        relation.setId(null);
                    }
                }
            }
        }
        Set<DataViewAuthInterceptorEntity> interceptors = importAuth.getInterceptors();
        if (!CollectionUtils.isEmpty(interceptors)) {
            for (DataViewAuthInterceptorEntity interceptor : interceptors) {
                interceptor.setId(null);
            }
        }

        Set<DataAuthPreRuleEntity> preRuleEntities = importAuth.getPreAuths();
        if (!CollectionUtils.isEmpty(preRuleEntities)) {
            for (DataAuthPreRuleEntity preRuleEntity : preRuleEntities) {
                preRuleEntity.setId(null);
            }
        }
    }
}
