/*
 * Records and drives file imports per tenant. Each import is an ImportEntity row whose
 * execute-result code is set to 5 after a validation check and 1 while running, then to 2 on
 * success, 3 through failedImport or 0 on cancel. The validation, async and sync entry points
 * resolve the acting account from the security context and create or reload the row. They then
 * pick a handler from the injected process lists by the DTO's code, falling back to the Simple*
 * defaults. Rows are scoped by tenant code and, for reads and edits by id, by the executor
 * account.
 */
package com.torvevio.platform.imports.local.service.internal;

import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.imports.local.dto.ImportDto;
import com.torvevio.platform.imports.local.entity.ImportEntity;
import com.torvevio.platform.imports.local.instances.ImportAsyncProcess;
import com.torvevio.platform.imports.local.instances.ImportExecuteProcess;
import com.torvevio.platform.imports.local.instances.ImportSyncProcess;
import com.torvevio.platform.imports.local.instances.ValidationProcess;
import com.torvevio.platform.imports.local.repository.ImportRepository;
import com.torvevio.platform.imports.local.service.ImportService;
import com.torvevio.platform.imports.local.service.ImportTaskService;
import com.torvevio.platform.imports.local.service.process.SimpleImportAsyncProcess;
import com.torvevio.platform.imports.local.service.process.SimpleImportSyncProcess;
import com.torvevio.platform.imports.local.service.process.SimpleValidationProcess;
import com.torvevio.platform.user2.sdk.service.user.UserVoService;
import com.torvevio.platform.user2.sdk.vo.UserVo;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 导入 ServiceImpl
 *
 */
@Service("ImportServiceImpl")
public class ImportServiceImpl implements ImportService {
    
    @Autowired
    private ImportRepository importRepository;
    @Autowired
    private UserVoService userService;
    @Autowired
    private ImportTaskService importTaskService;

    /**
     * These defaults are what the lookups below return when their list has entries but none of
     * them matches the requested code.
     */
    @Autowired
    private SimpleValidationProcess simpleValidationProcess;
    @Autowired
    private SimpleImportAsyncProcess simpleImportAsyncProcess;
    @Autowired
    private SimpleImportSyncProcess simpleImportSyncProcess;
    /**
     * These lists are optional, so the context can start without implementations. The field then
     * stays null, which each lookup treats as empty and answers with null instead of the default.
     */
    @Autowired(required = false)
    private List<ImportAsyncProcess> importAsyncProcesses;
    @Autowired(required = false)
    private List<ImportSyncProcess> importSyncProcesses;
    @Autowired(required = false)
    private List<ValidationProcess> validationProcesses;

    /**
     * Unlike the other three lists, this one has no default. A code with no matching execute
     * process yields null, which sends executeAsync and executeSync down the ImportTaskService
     * path.
     */
    @Autowired(required = false)
    private List<ImportExecuteProcess> importExecuteProcesses;

    /**
     * Marks the row as running (status 1), stamps the executor and start time, and flushes so the
     * state is written before any handler runs. With the default transaction type it joins the
     * caller's transaction.
     */
    @Transactional(rollbackOn = Exception.class)
    public ImportEntity startImport(ImportEntity entity,String account) {
        Validate.notBlank(entity.getId(),"导入记录主键不能为空");
        Validate.notNull(entity.getCode(), "导入处理业务编号不能为空");
        Validate.notNull(entity, "开始导入记录不能为空");
        entity.setExecutor(account);
        entity.setExecuteStartTime(new Date());
        entity.setExecuteResult(1);
        return this.importRepository.saveAndFlush(entity);
    }

    /**
     * Puts the row in status 5 and also resets the start time. Unlike startImport, it rejects a
     * blank account.
     */
    @Transactional(rollbackOn = Exception.class)
    public ImportEntity endCheck(ImportEntity entity,String account) {
        Validate.notNull(entity.getCode(), "导入处理业务编号不能为空");
        Validate.notNull(entity, "开始导入记录不能为空");
        Validate.notBlank(account,"操作人为空，请检查");
        entity.setExecutor(account);
        entity.setExecuteStartTime(new Date());
        entity.setExecuteResult(5);
        return this.importRepository.saveAndFlush(entity);
    }

    /**
     * Closes a row as status 3 with an end time and sets the delete flag. queryPage and
     * queryPageByExecuteResult ask for non-deleted rows, so they no longer list it.
     */
    @Transactional(rollbackOn = Exception.class)
    public ImportEntity failedImport(ImportEntity entity) {
        Validate.notBlank(entity.getId(), "导入记录不能为空！");
        entity.setExecuteResult(3);
        entity.setExecuteEndTime(new Date());
        entity.setDelete(true);
        return this.importRepository.saveAndFlush(entity);
    }

    /**
     * Closes a row as status 2 with an end time and clears the delete flag, which keeps it visible
     * in the paged queries.
     */
    @Transactional(rollbackOn = Exception.class)
    public ImportEntity successImport(ImportEntity entity) {
        Validate.notBlank(entity.getId(), "导入记录不能为空！");
        entity.setExecuteResult(2);
        entity.setExecuteEndTime(new Date());
        entity.setDelete(false);
        return this.importRepository.saveAndFlush(entity);
    }

    /**
     * Builds a new row from the upload's file names, path and code under the current tenant. It is
     * saved without a flush, and no executor or status is set until startImport or endCheck runs.
     */
    private ImportEntity createImportData(ImportDto importDto, Map<String, Object> params) {
        ImportEntity entity = new ImportEntity();
        entity.setOriginalFileName(importDto.getOriginalFileName());
        entity.setDelete(false);
        entity.setFileName(importDto.getFileName());
        entity.setRelativeLocal(importDto.getRelativePath());
        entity.setCode(importDto.getCode());
        entity.setTenantCode(TenantUtils.getTenantCode());
        // Null or empty params leave the params column unset; any other map is stored as its JSON
        // string.
        if (params != null && !params.isEmpty()) {
            entity.setParams(JsonUtils.obj2JsonString(params));
        }
        this.importRepository.save(entity);
        return entity;
    }

    /**
     * Validate.notNull throws NullPointerException, and notBlank rejects null, empty or
     * whitespace-only codes. Every entry point therefore fails here before touching the
     * repository.
     */
    private void importDtoValidation(ImportDto importDto) {
        Validate.notNull(importDto, "导入数据不能为空!");
        Validate.notBlank(importDto.getCode(), "指定的导入业务编码必须传入，请检查!!");
    }

    /**
     * Creates a fresh row for the upload and requires that an async process resolves for the code.
     * It then marks the row status 5 and returns whatever the matching validation process
     * produces; that result is not stored on the row.
     */
    @Override
    @Transactional
    public Object validation(ImportDto importDto, Map<String, Object> params) {
        this.importDtoValidation(importDto);
        ValidationProcess validationProcess = this.getValidationProcess(importDto.getCode());

        // Unauthenticated calls resolve to "system", which must still exist as a user in the
        // current tenant for the check below to pass.
        String account = this.getAccount();
        UserVo currentUser = userService.findByTenantCodeAndAccount(TenantUtils.getTenantCode(), account);
        Validate.notNull(currentUser, "错误的操作者信息，请检查!!");
        ImportEntity entity = this.createImportData(importDto, params);
        // This check fails only when no ImportAsyncProcess beans are registered. In every other
        // case an unknown code resolves to simpleImportAsyncProcess.
        ImportAsyncProcess process = this.getImportAsyncProcess(importDto.getCode());
        Validate.notNull(process, "无实现制定业务的导出方法，请检查!!");
        this.endCheck(entity,account);

        return validationProcess.validationHandle(importDto,params);
    }

    /**
     * Runs an import either inline through a matching ImportExecuteProcess or by handing it to
     * ImportTaskService. The returned row is in status 2 in the first case and status 1 in the
     * second.
     */
    @Override
    @Transactional
    public ImportEntity executeAsync(ImportDto importDto, Map<String, Object> params) {
        this.importDtoValidation(importDto);
        String account = this.getAccount();
        UserVo currentUser = userService.findByTenantCodeAndAccount(TenantUtils.getTenantCode(), account);
        Validate.notNull(currentUser, "错误的操作者信息，请检查!!");
        ImportEntity entity = null;
        // A blank id, or an id with no stored row, starts a new record. An existing row may only
        // be reused by the account that executed it; any other account makes Validate.isTrue throw
        // IllegalArgumentException.
        if (StringUtils.isEmpty(importDto.getId())){
            entity = this.createImportData(importDto, params);
        }else{
            entity = this.importRepository.findById(importDto.getId()).orElse(null);
            if (entity==null){
                entity = this.createImportData(importDto, params);
            }else{
                Validate.isTrue(account.equals(entity.getExecutor()), "无该数据操作权限！");
            }
        }

        // The reserved underscore keys are added after createImportData has serialised params. The
        // request, cookies and user object are therefore never persisted, only handed to the
        // handler.
        if (params == null) {
            params = Maps.newHashMap();
        }
        params.put("_account", account);
        // getRequest throws when no servlet request is bound to the thread, so this path needs a
        // live request context.
        params.put("_request", this.getRequest());
        params.put("_cookies", this.getRequest().getCookies());
        params.put("_currentUser", currentUser);
        params.put("_appCode", TenantUtils.getAppCode());
        // A null here means the code is handled through ImportTaskService instead of an execute
        // process.
        ImportExecuteProcess importExecuteProcess = this.getImportExecuteProcess(importDto.getCode());
        this.startImport(entity,account);
        // Inline path: the handler runs in this thread and transaction, and the row is set to
        // status 2 only if it returns without throwing.
        if (importExecuteProcess != null){
            this.startImport(entity,account);
            importExecuteProcess.handleAsyncData(importDto,params);
            this.successImport(entity);
        }else{
            ImportAsyncProcess process = this.getImportAsyncProcess(importDto.getCode());
            // The async task closes the record itself (complateRecord) and stops as soon as the
            // record leaves status 1, so it must not be marked successful here.
            importTaskService.importAsyncProcess(entity,process,account,params);
        }
        return entity;
    }

    /**
     * Uses the same record lookup as executeAsync, but the handler runs in the calling thread and
     * params get no reserved underscore entries. The row ends in status 2 only when the handler
     * returns normally.
     */
    @Override
    @Transactional
    public ImportEntity executeSync(ImportDto importDto, Map<String, Object> params) {
        this.importDtoValidation(importDto);
        String account = this.getAccount();
        UserVo currentUser = userService.findByTenantCodeAndAccount(TenantUtils.getTenantCode(), account);
        Validate.notNull(currentUser, "错误的操作者信息，请检查!!");
        ImportEntity entity = null;
        if (StringUtils.isEmpty(importDto.getId())){
            entity = this.createImportData(importDto, params);
        }else{
            entity = this.importRepository.findById(importDto.getId()).orElse(null);
            if (entity==null){
                entity = this.createImportData(importDto, params);
            }else{
                Validate.isTrue(account.equals(entity.getExecutor()), "无该数据操作权限！");
            }
        }
        this.startImport(entity,account);
        if (params == null) {
            params = Maps.newHashMap();
        }
        this.startImport(entity,account);
        ImportExecuteProcess importExecuteProcess = this.getImportExecuteProcess(importDto.getCode());
        if (importExecuteProcess != null){
            // Checked exceptions from the handler are wrapped in RuntimeException. Under
            // javax.transaction.Transactional defaults this rolls back the transaction, including
            // the row creation and status writes made above.
            try {
                importExecuteProcess.handleSyncData(importDto,params);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(),e);
            }
        }else{
            // Unlike getImportExecuteProcess, this lookup returns simpleImportSyncProcess for
            // unknown codes. The check therefore fails only when no ImportSyncProcess beans exist.
            ImportSyncProcess process = this.getImportSyncProcess(importDto.getCode());
            Validate.notNull(process, "无实现制定业务的导出方法，请检查!!");
            importTaskService.importSyncProcess(entity,process,account,params);
        }
        this.successImport(entity);
        return entity;
    }

    /**
     * Lists only non-deleted rows of the current account and tenant.
     */
    @Override
    public Page<ImportEntity> queryPage(Pageable pageable) {
        return this.importRepository.queryPageByDelete(false, this.getAccount(),
                TenantUtils.getTenantCode(), pageable);
    }

    /**
     * Uses the same scope as queryPage, narrowed to the given status codes, e.g. {2, 3} for rows
     * closed by successImport or failedImport. ArrayUtils.isNotEmpty rejects both a null and an
     * empty array.
     */
    @Override
    public Page<ImportEntity> queryPageByExecuteResult(Pageable pageable, Integer[] results) {
        Validate.isTrue(ArrayUtils.isNotEmpty(results), "导入记录查询状态值为空，请检查！");
        return this.importRepository.queryPageByDeleteAndExecuteResult(results, false,
                this.getAccount(), TenantUtils.getTenantCode(), pageable);
    }

    /**
     * Throws when the id is unknown or the row belongs to another executor, so any returned row is
     * owned by the caller.
     */
    @Override
    public ImportEntity findById(String id) {
        Optional<ImportEntity> op = this.importRepository.findById(id);
        ImportEntity current = op.orElse(null);
        Validate.notNull(current, "未查询到导入记录");
        Validate.isTrue(this.getAccount().equals(current.getExecutor()), "无该数据操作权限！");
        return current;
    }

    /**
     * Soft delete: the row stays in the table with its delete flag set, after the same existence
     * and ownership checks as findById.
     */
    @Override
    public void deleteById(String id) {
        Validate.notBlank(id, "删除信息主键为空！");
        Optional<ImportEntity> op = this.importRepository.findById(id);
        ImportEntity current = op.orElse(null);
        Validate.notNull(current, "删除的记录不存在");
        Validate.isTrue(this.getAccount().equals(current.getExecutor()), "无该数据操作权限！");
        current.setDelete(true);
        this.importRepository.saveAndFlush(current);
    }

    /**
     * Bulk removal is delegated to the repository, scoped by the current account and tenant.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public void deleteAll() {
        this.importRepository.deleteAll(this.getAccount(), TenantUtils.getTenantCode());
    }

    /**
     * After the ownership check, this sets status 0 and so takes the row out of status 1. It
     * writes no end time and leaves the delete flag unchanged.
     */
    @Override
    public void cancelById(String id) {
        Validate.notBlank(id, "导入记录主键为空！");
        Optional<ImportEntity> op = this.importRepository.findById(id);
        ImportEntity current = op.orElse(null);
        Validate.notNull(current, "导入记录不存在");
        String account = this.getAccount();
        Validate.isTrue(account.equals(current.getExecutor()), "无该数据操作权限！");
        current.setExecuteResult(0);
        this.importRepository.saveAndFlush(current);
    }

    /**
     * Returns the tenant's newest row for the code by start time, whatever its executor or delete
     * flag. Following the Spring Data single-result convention, it returns null when none exists.
     */
    @Override
    public ImportEntity findLastByCode(String code) {
        return this.importRepository
                .findTopByCodeAndTenantCodeOrderByExecuteStartTimeDesc(
                        code, TenantUtils.getTenantCode());
    }

    /**
     * Stores the temporary file's path and name on an existing row and flushes; an unknown or
     * blank id throws.
     */
    @Override
    public ImportEntity updateTempById(String id, String relativeLocal,String fileName) {
        Validate.notBlank(id, "更新主键为空，请检查！");
        Optional<ImportEntity> op = this.importRepository.findById(id);
        ImportEntity entity = op.orElse(null);
        Validate.notNull(entity, "导入记录数据为空，请检查！");
        entity.setTempRelativeLocal(relativeLocal);
        entity.setTempFileName(fileName);
        this.importRepository.saveAndFlush(entity);
        return entity;
    }

    /**
     * Creates a row already in status 5 and owned by the current account, with no file names set.
     */
    @Override
    public ImportEntity createByCode(String code) {
        ImportEntity importEntity = new ImportEntity();
        importEntity.setCode(code);
        importEntity.setDelete(false);
        importEntity.setTenantCode(TenantUtils.getTenantCode());
        importEntity.setExecuteResult(5);
        importEntity.setExecuteStartTime(new Date());
        String account = this.getAccount();
        importEntity.setExecutor(account);
        this.importRepository.saveAndFlush( importEntity);
        return importEntity;
    }

    /**
     * Reads the request bound to the current thread through Spring's RequestContextHolder. Outside
     * a web request the attributes are null, and Validate.notNull throws NullPointerException.
     */
    private HttpServletRequest getRequest(){
        HttpServletRequest request = null;
        ServletRequestAttributes servletRequestAttributes = null;
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            servletRequestAttributes = (ServletRequestAttributes) requestAttributes;
            request = servletRequestAttributes.getRequest();
        }
        Validate.notNull(request, "无法获取当前request");
        return request;
    }

    /**
     * Returns null when no async beans exist. Otherwise it returns the first bean in list order
     * whose process code equals the argument, or simpleImportAsyncProcess if none does. For
     * example, with beans for codes "A" and "B", code "C" yields the default. Each bean must
     * return a non-null process code, since equals is called on it.
     */
    private ImportAsyncProcess getImportAsyncProcess(String code) {
        if (CollectionUtils.isEmpty(importAsyncProcesses)) {
            return null;
        }
        Optional<ImportAsyncProcess> op = importAsyncProcesses.stream()
                .filter((item) -> {return item.getProcessCode().equals(code);}).findFirst();
        return op.orElse(simpleImportAsyncProcess);
    }

    /**
     * Follows the same resolution rule as the async lookup, with simpleImportSyncProcess as the
     * fallback.
     */
    private ImportSyncProcess getImportSyncProcess(String code) {
        if (CollectionUtils.isEmpty(importSyncProcesses)) {
            return null;
        }
        Optional<ImportSyncProcess> op = importSyncProcesses.stream()
                .filter((item) -> {return item.getProcessCode().equals(code);}).findFirst();
        return op.orElse(simpleImportSyncProcess);
    }

    /**
     * Follows the same rule with simpleValidationProcess as the fallback. When no validation beans
     * exist at all, it returns null.
     */
    private ValidationProcess getValidationProcess(String code) {
        if (CollectionUtils.isEmpty(validationProcesses)) {
            return null;
        }
        Optional<ValidationProcess> op = validationProcesses.stream()
                .filter((item) -> {return item.getProcessCode().equals(code);}).findFirst();
        return op.orElse(simpleValidationProcess);
    }

    /**
     * Returns the first matching execute process or null; there is no default to fall back on.
     */
    private ImportExecuteProcess getImportExecuteProcess(String code) {
        if (CollectionUtils.isEmpty(importExecuteProcesses)) {
            return null;
        }
        Optional<ImportExecuteProcess> op = importExecuteProcesses.stream()
                .filter((item) -> {return item.getProcessCode().equals(code);}).findFirst();
        return op.orElse(null);
    }

    /**
     * Falls back to "system" when there is no context, no authentication, or a null or empty name.
     * The returned account is therefore never null or empty.
     */
    private String getAccount() {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        if (securityContext == null) {
            return "system";
        }
        Authentication authentication = securityContext.getAuthentication();
        if (authentication == null) {
            return "system";
        }
        if (StringUtils.isEmpty(authentication.getName())) {
            return "system";
        }
        return authentication.getName();
    }
}
