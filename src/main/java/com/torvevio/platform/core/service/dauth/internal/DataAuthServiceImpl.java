/*
 * Manages data-permission records, each bound either to a data view or to a named service source,
 * and assembles them with their vertical, horizontal, interceptor and pre-rule detail sets taken
 * from the sibling services. Writes pass through validation helpers that check the binding, the
 * required code and name, and code uniqueness before the repository saves. Detail lookups load the
 * base row and then fill its sets, and three of them are cached in the dataAuth cache; update,
 * delete and the import methods clear that whole cache. Imports clear every incoming id, rebind
 * the permission to the local data view found by code, and then skip, update or create depending
 * on whether the code already exists and on the import's execute mode.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalRelationEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthInterceptorEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalRelationEntity;
import com.torvevio.platform.core.repository.dauth.DataAuthRepository;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.dauth.DataAuthHorizontalService;
import com.torvevio.platform.core.service.dauth.DataAuthInterceptorService;
import com.torvevio.platform.core.service.dauth.DataAuthPreRuleEntityService;
import com.torvevio.platform.core.service.dauth.DataAuthService;
import com.torvevio.platform.core.service.dauth.DataAuthVerticalService;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.user.common.vo.UserVo;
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

/**
 * <p>
 * 数据权限维度模型 服务实现，自带缓存机制
 * </p>
 *
 */
@Service("DataAuthServiceImpl")
public class DataAuthServiceImpl implements DataAuthService {

    @Autowired
    private DataAuthRepository dataAuthRepository;
    @Autowired
    private DataViewService dataViewService;
    @Autowired
    private DataAuthVerticalService dataAuthVerticalService;
    @Autowired
    private DataAuthHorizontalService dataAuthHorizontalService;
    @Autowired
    private DataAuthInterceptorService dataAuthInterceptorService;
    @Autowired
    private DataAuthPreRuleEntityService dataAuthPreRuleEntityService;
    /**
     * Supplies the application name that create and update stamp as the project name.
     */
    @Autowired
    private PlatformContext platformContext;
    
    /**
     * Resolves a service source by name; createValidation uses it to reject service names that
     * resolve to nothing.
     */
    @Autowired
    private ServicableMethodService servicableMethodService;

    /**
     * Runs the create checks, then stamps both the create and modify account from the logged-in
     * user, the create time and the current application name before saving, overwriting any values
     * the caller put in these fields.
     */
    @Transactional
    @Override
    public DataAuthEntity create(DataAuthEntity dataAuth) {
        this.createValidation(dataAuth);
        UserVo userVo = SecurityUtils.getCurrentUser();
        dataAuth.setCreateAccount(userVo.getAccount());
        dataAuth.setModifyAccount(userVo.getAccount());
        dataAuth.setCreateTime(new Date());
        dataAuth.setProjectName(this.platformContext.getAppName());
        return this.dataAuthRepository.save(dataAuth);
    }

    /**
     * Enforces exactly one binding: the first check rejects a data view together with a non-blank
     * service name, the second rejects neither being set. A bound data view must carry a non-blank
     * id that the view service can find; otherwise the service name must resolve to a service
     * source. The id must be blank because the save assigns it, and the code must not already be
     * counted in the repository.
     */
    private void createValidation(DataAuthEntity dataAuth) {
        Validate.notNull(dataAuth, "传入的对象不能为空");
        Validate.isTrue(!(dataAuth.getDataView() != null && StringUtils.isNotBlank(dataAuth.getSerivceableName())), "关联的数据视图和服务源不能同时有值");
        Validate.isTrue(!(dataAuth.getDataView() == null && StringUtils.isBlank(dataAuth.getSerivceableName())), "关联的数据视图或服务源不能为空");

        if(dataAuth.getDataView() != null) {
        	String dataViewId = dataAuth.getDataView().getId();
            Validate.notBlank(dataViewId, "关联的数据视图ID不能为空");

            DataViewEntity dataView = this.dataViewService.findById(dataViewId);
            Validate.notNull(dataView, "未找到数据视图:%s", dataViewId);
        }else {
        	ServicableMethodInfo servicableMethodInfo = servicableMethodService.findDetailsByName(dataAuth.getSerivceableName());
        	Validate.notNull(servicableMethodInfo, "根据服务名%s未能获取到服务源信息", dataAuth.getSerivceableName());
        }
        Validate.notBlank(dataAuth.getCode(), "权限编码不能为空");
        Validate.notBlank(dataAuth.getName(), "权限名称不能为空");
        Validate.isTrue(StringUtils.isBlank(dataAuth.getId()), "新增数据不能传入ID");

        long count = this.dataAuthRepository.countByCode(dataAuth.getCode());
        Validate.isTrue(count == 0l, "重复的权限编码：%s", dataAuth.getCode());
    }

    /**
     * Unlike createValidation, this neither requires a binding nor looks up the data view or
     * service source, because update never changes the binding; only the not-both rule is checked
     * on the input. The uniqueness count excludes the record's own id, so keeping the same code
     * passes while taking another record's code fails.
     */
    private void updateValidation(DataAuthEntity dataAuth) {
        Validate.notNull(dataAuth, "传入的对象不能为空");
        Validate.isTrue(!(dataAuth.getDataView() != null && StringUtils.isNotBlank(dataAuth.getSerivceableName())), "关联的数据视图和服务源不能同时有值");

        Validate.notBlank(dataAuth.getCode(), "权限编码不能为空");
        Validate.notBlank(dataAuth.getName(), "权限名称不能为空");
        Validate.notBlank(dataAuth.getId(), "更新数据必须传入ID");

        long count = this.dataAuthRepository.countByCodeExcludeId(dataAuth.getCode(), dataAuth.getId());
        Validate.isTrue(count == 0l, "重复的权限编码：%s", dataAuth.getCode());
    }

    /**
     * Only code, name and project name are copied onto the stored row; the input's binding and
     * detail sets are ignored, so details must be written separately, as handleUpdateData does.
     * The whole dataAuth cache is cleared because cached keys are built from codes, which this
     * call may change.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "dataAuth", allEntries = true)
    public DataAuthEntity update(DataAuthEntity dataAuth) {
        this.updateValidation(dataAuth);
        DataAuthEntity dbAuth = this.dataAuthRepository.findById(dataAuth.getId()).orElse(null);
        Validate.notNull(dbAuth, "更新的对象不存在");
        // The binding rule is checked on the stored row rather than the input, because the stored
        // binding is the one that is kept.
        Validate.isTrue(!(dbAuth.getDataView() == null && StringUtils.isBlank(dbAuth.getSerivceableName())), "关联的数据视图或服务源不能为空");

        dbAuth.setCode(dataAuth.getCode());
        dbAuth.setName(dataAuth.getName());
        dbAuth.setProjectName(this.platformContext.getAppName());
        return this.dataAuthRepository.save(dbAuth);
    }

    /**
     * A blank id returns null without a query, and an unknown id also returns null rather than
     * throwing.
     */
    @Override
    public DataAuthEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return this.dataAuthRepository.findById(id).orElse(null);
    }

    @Override
    public DataAuthEntity findDetailsByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        DataAuthEntity auth = this.dataAuthRepository.findDetailsByCode(code);
        if(auth == null){
            return auth;
        }
        return this.setDetails(auth);
    }

    /**
     * Replaces all four detail sets on the given entity and returns the same instance. Vertical,
     * horizontal and interceptor rows are found by the permission id and pre-rules by its code, so
     * both must be set. Each call makes four service lookups.
     */
    private DataAuthEntity setDetails(DataAuthEntity auth) {
        Set<DataAuthVerticalEntity> verticals = this.dataAuthVerticalService.findDetailsByAuthId(auth.getId());
        Set<DataAuthHorizontalEntity> horizontals = this.dataAuthHorizontalService.findDetailsByAuthId(auth.getId());
        Set<DataAuthInterceptorEntity> interceptors = this.dataAuthInterceptorService.findByAuthId(auth.getId());
        Set<DataAuthPreRuleEntity> preRules = this.dataAuthPreRuleEntityService.findByDataAuthCode(auth.getCode());
        auth.setVerticalAuths(verticals);
        auth.setHorizontalAuths(horizontals);
        auth.setInterceptors(interceptors);
        auth.setPreAuths(preRules);
        return auth;
    }

    /**
     * A blank code returns a new empty set instead of null, so callers can iterate without a null
     * check.
     */
    @Override
    public Set<DataAuthEntity> findByDataViewCode(String dataViewCode) {
        if (StringUtils.isBlank(dataViewCode)) {
            return Sets.newHashSet();
        }
        return this.dataAuthRepository.findByDataViewCode(dataViewCode);
    }

    /**
     * Same blank handling as findByDataViewCode: an empty set, never null.
     */
    @Override
    public Set<DataAuthEntity> findByServiceableName(String serviceName) {
        if (StringUtils.isBlank(serviceName)) {
            return Sets.newHashSet();
        }
        return this.dataAuthRepository.findByServiceableName(serviceName);

    }

    /**
     * The key joins both codes with '_'. Null results are not cached, so a miss is queried again
     * on the next call. The cached permission holds its detail sets, which the analyses read
     * after the session that loaded it is gone.
     */
    @Override
    @Cacheable(cacheNames = "dataAuth", key = "'findDetailsByDataViewCodeAndAuthCode_' + #dataViewCode + '_' + #authCode", unless = "#result == null")
    public DataAuthEntity findDetailsByDataViewCodeAndAuthCode(String dataViewCode, String authCode) {
        // Blank arguments return null before any query is made.
        if (StringUtils.isAnyBlank(dataViewCode, authCode)) {
            return null;
        }
        DataAuthEntity auth = this.dataAuthRepository.findDetailsByDataViewCodeAndAuthCode(dataViewCode, authCode);
        return auth == null ? null : this.setDetails(auth);
    }

    /**
     * Unlike the two-code lookup, the horizontal and vertical sets are replaced by rows found only
     * by the pre-rule code, and interceptors and pre-rules stay as the repository returned them.
     * Key example: view v1, permission a1 and pre-rule p1 give
     * findDetailsByDataViewCodeAndAuthCodeAndPreRule_v1_a1_p1. A null result is not cached, so a
     * missing permission is queried again on each call.
     */
    @Override
    @Cacheable(cacheNames = "dataAuth", key = "'findDetailsByDataViewCodeAndAuthCodeAndPreRule_' + #dataViewCode + '_' + #authCode + '_' + #preRuleCode", unless = "#result == null")
    public DataAuthEntity findDetailsByDataViewCodeAndAuthCodeAndPreRule(String dataViewCode, String authCode, String preRuleCode) {
        if (StringUtils.isAnyBlank(dataViewCode, authCode, preRuleCode)) {
            return null;
        }
        DataAuthEntity dataAuthEntity = this.dataAuthRepository.findDetailsByDataViewCodeAndAuthCode(dataViewCode, authCode);
        if (dataAuthEntity == null) {
            return null;
        }
        Set<DataAuthHorizontalEntity> horizontalEntities = this.dataAuthHorizontalService.findByPreRuleCode(preRuleCode);
        Set<DataAuthVerticalEntity> verticalEntities = this.dataAuthVerticalService.findByPreRuleCode(preRuleCode);
        dataAuthEntity.setHorizontalAuths(horizontalEntities);
        dataAuthEntity.setVerticalAuths(verticalEntities);
        return dataAuthEntity;
    }

    /**
     * Same assembly as the data-view variant, but the base permission is found by service source
     * name; its key has its own prefix, so equal code strings under the two variants never share a
     * cache entry.
     */
    @Override
    @Cacheable(cacheNames = "dataAuth", key = "'findDetailsByServicableNameAndAuthCodeAndPreRule_' + #servicableName + '_' + #authCode + '_' + #preRuleCode", unless = "#result == null")
    public DataAuthEntity findDetailsByServicableNameAndAuthCodeAndPreRule(String servicableName, String authCode, String preRuleCode) {
        if (StringUtils.isAnyBlank(servicableName, authCode, preRuleCode)) {
            return null;
        }
        DataAuthEntity dataAuthEntity = this.dataAuthRepository.findDetailsByServicableNameAndAuthCode(servicableName, authCode);
        if (dataAuthEntity == null) {
            return null;
        }
        Set<DataAuthHorizontalEntity> horizontalEntities = this.dataAuthHorizontalService.findByPreRuleCode(preRuleCode);
        Set<DataAuthVerticalEntity> verticalEntities = this.dataAuthVerticalService.findByPreRuleCode(preRuleCode);
        dataAuthEntity.setHorizontalAuths(horizontalEntities);
        dataAuthEntity.setVerticalAuths(verticalEntities);
        return dataAuthEntity;
    }

    /**
     * A blank id throws, but an id with no stored row returns quietly, so repeating a delete does
     * nothing. Child rows are removed before the permission itself, and all cache entries are
     * cleared because they are keyed by codes rather than by this id.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "dataAuth", allEntries = true)
    public void deleteById(String id) {
        Validate.notBlank(id, "主键ID不能为空");
        DataAuthEntity auth = this.dataAuthRepository.findById(id).orElse(null);
        if(auth == null){
            return;
        }
        this.dataAuthVerticalService.deleteByAuthId(id);
        this.dataAuthHorizontalService.deleteByAuthId(id);
        this.dataAuthInterceptorService.deleteByAuthId(id);
        // Pre-rules are keyed by the permission code, not its id, so they are found through the
        // code of the loaded row and deleted as one set.
        Set<DataAuthPreRuleEntity> preRules = this.dataAuthPreRuleEntityService.findDetailsByDataAuthCode(auth.getCode());
        this.dataAuthPreRuleEntityService.deleteAll(preRules);
        this.dataAuthRepository.deleteById(id);
    }

    /**
     * Null or empty input returns an empty set without a query. Each returned permission goes
     * through setDetails, so n permissions cost 4n further lookups; for example, 3 permissions
     * mean 12.
     */
    @Override
    public Set<DataAuthEntity> findDetailsByDataViewIds(String[] dataviewIds) {
        if(dataviewIds == null || dataviewIds.length == 0){
            return Sets.newHashSet();
        }

        Set<DataAuthEntity> auths = this.dataAuthRepository.findDetailsByDataViewIds(dataviewIds);
        // A null or empty repository result is returned unchanged.
        if(CollectionUtils.isEmpty(auths)){
            return auths;
        }
        for (DataAuthEntity auth : auths){
            this.setDetails(auth);
        }
        return auths;
    }

    /**
     * Calls importAuth through this rather than through a Spring proxy, so every permission runs
     * inside this method's transaction and the cache is cleared by this method's own annotation.
     * An exception from one import leaves the loop, and later permissions are not processed.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "dataAuth", allEntries = true)
    public void importAuths(List<DataAuthEntity> auths, MigrateImportModel importModel) {
        // A null or empty list only writes a log line.
        if(CollectionUtils.isEmpty(auths)){
            importModel.appendLine("不需要导入数据权限");
            return;
        }
        importModel.appendLine("开始批量导入数据权限");
        for(DataAuthEntity auth : auths){
            this.importAuth(auth, importModel);
        }
        importModel.appendLine("批量导入数据权限成功");
        importModel.appendLine("完成数据权限导入");
    }

    /**
     * Only data-view permissions can be imported: a missing data view fails, and the incoming view
     * is replaced by the local one with the same code, so the incoming view's id is never used.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "dataAuth", allEntries = true)
    public void importAuth(DataAuthEntity importAuth, MigrateImportModel importModel) {
        Validate.notNull(importAuth, "导入的数据权限不能为空");
        Validate.notBlank(importAuth.getCode(), "导入的数据权限编码不能为空");
        importModel.append("开始导入数据权限：").appendLine(importAuth.getName());

        DataViewEntity importDataView = importAuth.getDataView();
        Validate.notNull(importDataView, "导入的数据权限缺失数据视图，请检查数据！！");

        DataViewEntity dataView = this.dataViewService.findByCode(importDataView.getCode());
        Validate.notNull(dataView, "未找到数据权限关联的数据视图：%s", importDataView.getCode());

        importAuth.setDataView(dataView);

        // Ids are cleared before the create-or-update choice; the update path puts back the stored
        // id, while the create path saves with a null id.
        this.handleImportId(importAuth);

        ImportExecuteModeEnum executeMode = importModel.getExecuteMode();
        long count = this.dataAuthRepository.countByCode(importAuth.getCode());
        // Existing code with SKIP logs and returns; existing code with UPDATE overwrites; a new
        // code is always created, whatever the mode. An existing code under any other mode matches
        // none of the three branches, so nothing is written or logged.
        if(count > 0L && ImportExecuteModeEnum.SKIP == executeMode){
            importModel.appendLine("数据权限已存在，跳过本次导入");
            return;
        }

        if(count > 0L && ImportExecuteModeEnum.UPDATE == executeMode){
            importModel.appendLine("数据权限已存在，执行更新导入");
            this.handleUpdateData(importAuth);
            return;
        }

        if(count == 0L){
            importModel.appendLine("执行数据权限的新增导入");
            this.handleCreateData(importAuth);
        }
    }

    /**
     * Copies the stored id onto the import so that update() passes its id check and its uniqueness
     * count excludes this row; saveAuthDetails then writes the imported detail sets under that id.
     */
    private void handleUpdateData(DataAuthEntity importAuth) {
        DataAuthEntity dbAuth = this.dataAuthRepository.findDetailsByCode(importAuth.getCode());
        Validate.notNull(dbAuth, "数据权限不存在");
        importAuth.setId(dbAuth.getId());
        // Called through this, so update's own transaction and cache annotations are not applied
        // separately; the enclosing import method's annotations cover the call.
        this.update(importAuth);

        this.saveAuthDetails(importAuth);
    }

    /**
     * Hands each detail set to its service, keyed by the permission id, and the pre-rules keyed by
     * the code. Before saving, each pre-rule's owning permission is set to the imported entity,
     * which by now carries the stored or newly saved id.
     */
    private void saveAuthDetails(DataAuthEntity importAuth) {
        this.dataAuthVerticalService.save(importAuth.getId(), importAuth.getVerticalAuths());

        this.dataAuthHorizontalService.save(importAuth.getId(), importAuth.getHorizontalAuths());

        this.dataAuthInterceptorService.save(importAuth.getId(), importAuth.getInterceptors());

        Set<DataAuthPreRuleEntity> preRuleEntitySet = importAuth.getPreAuths();
        for(DataAuthPreRuleEntity preRuleEntity : preRuleEntitySet) {
        	preRuleEntity.setDataAuth(importAuth);
        }

        this.dataAuthPreRuleEntityService.save(importAuth.getCode(), preRuleEntitySet);
    }

    /**
     * Saves the imported entity directly rather than through create(), so createValidation and the
     * account, time and project stamps are not applied. saveAuthDetails then reads
     * importAuth.getId(), so the id must be present on this instance after the save.
     */
    private void handleCreateData(DataAuthEntity importAuth) {
        this.dataAuthRepository.save(importAuth);
        this.saveAuthDetails(importAuth);
    }

    /**
     * Clears the id of the permission and of every nested horizontal and vertical rule, their
     * relation rows, the interceptors and the pre-rules, so no id from the exported data reaches
     * the save. Null or empty sets at each level are skipped.
     */
    private void handleImportId(DataAuthEntity importAuth) {
        importAuth.setId(null);

        Set<DataAuthHorizontalEntity> horizontalAuths = importAuth.getHorizontalAuths();
        if(!CollectionUtils.isEmpty(horizontalAuths)) {
            for(DataAuthHorizontalEntity horizontalAuth : horizontalAuths){
                horizontalAuth.setId(null);
                Set<DataAuthHorizontalRelationEntity> relations = horizontalAuth.getAuthRelations();
                if(!CollectionUtils.isEmpty(relations)){
                    for(DataAuthHorizontalRelationEntity relation : relations){
                        relation.setId(null);
                    }
                }
            }
        }

        Set<DataAuthVerticalEntity> verticalAuths = importAuth.getVerticalAuths();
        if(!CollectionUtils.isEmpty(verticalAuths)) {
            for(DataAuthVerticalEntity verticalAuth : verticalAuths){
                verticalAuth.setId(null);
                Set<DataAuthVerticalRelationEntity> relations = verticalAuth.getAuthRelations();
                if(!CollectionUtils.isEmpty(relations)){
                    for(DataAuthVerticalRelationEntity relation : relations){
                        relation.setId(null);
                    }
                }
            }
        }

        Set<DataAuthInterceptorEntity> interceptors = importAuth.getInterceptors();
        if(!CollectionUtils.isEmpty(interceptors)){
            for(DataAuthInterceptorEntity interceptor : interceptors){
                interceptor.setId(null);
            }
        }

        Set<DataAuthPreRuleEntity> preRuleEntities = importAuth.getPreAuths();
        if(!CollectionUtils.isEmpty(preRuleEntities)){
            for(DataAuthPreRuleEntity preRuleEntity : preRuleEntities){
                preRuleEntity.setId(null);
            }
        }
    }
}
