/*
 * Creates, lists, soft-deletes, cancels and downloads export records owned by the logged-in
 * account. Both export paths check the code and load the operator as a UserVo for the current
 * tenant. They then pick the registered process whose process code equals the DTO code, save a new
 * record with executeResult 1, and hand the record and the process to ExportTaskService. Every
 * lookup by id requires the record's executor to equal the current account. Deletion only sets the
 * delete flag, and paged reads ask for rows where it is false.
 */
package com.torvevio.platform.imports.local.service.internal;

import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.imports.local.dto.ExportDto;
import com.torvevio.platform.imports.local.entity.ExportEntity;
import com.torvevio.platform.imports.local.instances.ExportAsyncProcess;
import com.torvevio.platform.imports.local.instances.ExportSyncProcess;
import com.torvevio.platform.imports.local.repository.ExportRepository;
import com.torvevio.platform.imports.local.service.ExportService;
import com.torvevio.platform.imports.local.service.ExportTaskService;
import com.torvevio.platform.user2.sdk.service.user.UserVoService;
import com.torvevio.platform.user2.sdk.vo.UserVo;
import com.torvevio.platform.venus.common.service.file.FileHandleService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service("ExportServiceImpl")
public class ExportServiceImpl implements ExportService {

    @Autowired
    private ExportRepository exportRepository;
    @Autowired
    private FileHandleService venusFileService;
    @Autowired
    private UserVoService userService;
    @Autowired
    private ExportTaskService exportTaskService;

    /**
     * This field stays null when no ExportAsyncProcess bean exists. getExportAsyncProcess treats
     * that as no match.
     */
    @Autowired(required = false)
    private List<ExportAsyncProcess> exportAsyncProcesses;
    /**
     * This field is also optional and null when no ExportSyncProcess bean exists.
     */
    @Autowired(required = false)
    private List<ExportSyncProcess> exportSyncProcesses;

    @Override
    public ExportEntity exportAsync(ExportDto exportDto, Map<String, Object> params) {
        executeValidation(exportDto);
        String account = this.getAccount();
        UserVo currentUser = userService.findByTenantCodeAndAccount(TenantUtils.getTenantCode(), account);
        Validate.notNull(currentUser, "错误的操作者信息，请检查!!");
        ExportEntity entity = new ExportEntity();
        // Type 2 marks an asynchronous export, and only records with this type can be cancelled.
        entity.setExportType(2);
        entity.setCode(exportDto.getCode());
        entity.setExportField(exportDto.getExportField());
        entity.setExportParam(exportDto.getExportParam());
        Validate.notBlank(exportDto.getCode(), "指定的导出业务编码必须传入，请检查!!");
        ExportAsyncProcess exportAsyncProcess = this.getExportAsyncProcess(exportDto.getCode());
        Validate.notNull(exportAsyncProcess, "该业务编号无指定导出方法，请检查!!");
        Validate.notNull(params, "传递参数对象为空，请检查！");
        // The caller's own map receives the account, request, cookies, user and app code under
        // underscore-prefixed keys, and the task reads them from there. The map must therefore be
        // mutable, and getRequest throws unless a web request is bound to this thread.
        params.put("_account", account);
        params.put("_request", getRequest());
        params.put("_cookies", getRequest().getCookies());
        params.put("_currentUser", currentUser);
        params.put("_appCode", TenantUtils.getAppCode());
        entity.setExecuteStartTime(new Date());
        entity.setExecuteResult(1);
        entity.setExecutor(account);
        entity.setDelete(false);
        entity.setTenantCode(TenantUtils.getTenantCode());
        // The record is saved and flushed before the task starts, so it already has an id when it
        // is handed over.
        entity = exportRepository.saveAndFlush(entity);
        exportTaskService.exportAsyncProcess(entity, exportAsyncProcess, account, params);
        return entity;
    }

    @Override
    public ExportEntity exportSync(ExportDto exportDto, Map<String, Object> params) {
        executeValidation(exportDto);
        String account = this.getAccount();
        UserVo currentUser = userService.findByTenantCodeAndAccount(TenantUtils.getTenantCode(), account);
        Validate.notNull(currentUser, "错误的操作者信息，请检查!!");
        ExportEntity entity = new ExportEntity();
        // Type 1 marks a synchronous export, so cancel rejects these records.
        entity.setExportType(1);
        entity.setCode(exportDto.getCode());
        entity.setExportField(exportDto.getExportField());
        entity.setExportParam(exportDto.getExportParam());
        Validate.notBlank(exportDto.getCode(), "指定的导出业务编码必须传入，请检查!!");
        ExportSyncProcess exportSyncProcess = this.getExportSyncProcess(exportDto.getCode());
        Validate.notNull(exportSyncProcess, "该业务编号无指定导出方法，请检查!!");
        entity.setExecuteStartTime(new Date());
        // The end time is set to the same moment as the start, before the task runs. params is
        // passed through without the context keys that exportAsync adds.
        entity.setExecuteEndTime(new Date());
        entity.setExecuteResult(1);
        entity.setExecutor(account);
        entity.setDelete(false);
        entity.setTenantCode(TenantUtils.getTenantCode());
        entity = exportRepository.saveAndFlush(entity);
        exportTaskService.exportSyncProcess(entity, exportSyncProcess, account, params);
        return entity;
    }

    /**
     * 参数校验
     *
     * @param exportDto 导出DTO
     */
    private void executeValidation(ExportDto exportDto) {
        Validate.notBlank(exportDto.getCode(), "指定的导出业务编码必须传入，请检查!!");
    }

    /**
     * 失败执行记录
     *
     * @param entity 导出记录实体
     * @return 导出记录实体
     */
    @Transactional(rollbackOn = Exception.class)
    ExportEntity failedExport(ExportEntity entity) {
        Validate.notBlank(entity.getId(), "导出记录不能为空！");
        entity.setExecuteResult(3);
        return exportRepository.saveAndFlush(entity);
    }

    @Override
    public ExportEntity findById(String id) {
        Optional<ExportEntity> op = exportRepository.findById(id);
        ExportEntity current = op.orElse(null);
        Validate.notNull(current, "导出记录不存在");
        String account = this.getAccount();
        Validate.isTrue(account.equals(current.getExecutor()), "无该数据操作权限！");
        return current;
    }

    @Override
    public Page<ExportEntity> queryPage(Pageable pageable) {
        String account = this.getAccount();
        return exportRepository.queryPageByDelete(false, account, pageable);
    }

    @Override
    public void deleteById(String id) {
        Validate.notBlank(id, "删除信息主键为空！");
        Optional<ExportEntity> op = exportRepository.findById(id);
        ExportEntity current = op.orElse(null);
        Validate.notNull(current, "删除的记录不存在");
        String account = this.getAccount();
        Validate.isTrue(account.equals(current.getExecutor()), "无该数据操作权限！");
        // This is a soft delete. The row stays in the table, but queryPage no longer returns it
        // because it asks for a false delete flag.
        current.setDelete(true);
        exportRepository.saveAndFlush(current);
    }

    @Override
    @Transactional(rollbackOn = Exception.class)
    public void deleteAll() {
        String account = this.getAccount();
        exportRepository.deleteAll(account);
    }

    @Override
    public void cancel(String id) {
        Validate.notBlank(id, "导出记录主键为空！");
        Optional<ExportEntity> op = exportRepository.findById(id);
        ExportEntity current = op.orElse(null);
        Validate.notNull(current, "导出记录不存在");
        String account = this.getAccount();
        Validate.isTrue(account.equals(current.getExecutor()), "无该数据操作权限！");
        // Only records created by exportAsync (type 2) can be cancelled. Setting the result to 0
        // also stops the async exception handler from overwriting it, because the handler only
        // changes records still at 1.
        Validate.isTrue(current.getExportType() == 2, "同步操作无法取消");
        current.setExecuteResult(0);
        exportRepository.saveAndFlush(current);
    }

    @Override
    public byte[] download(String id) {
        Validate.notBlank(id, "导出记录主键为空！");
        Optional<ExportEntity> op = exportRepository.findById(id);
        ExportEntity current = op.orElse(null);
        Validate.notNull(current, "导出记录不存在");
        String account = this.getAccount();
        Validate.isTrue(account.equals(current.getExecutor()), "无该数据操作权限！");
        // Reads the bytes through the file service, using the relative path and file name stored
        // on the record.
        return venusFileService.findContentByFilePathAndFileRename(current.getRelativeLocal(), current.getFileName());
    }

    /**
     * 获取执行对象
     *
     * @param code 导出code
     * @return 异步导出配置对象
     */
    private ExportAsyncProcess getExportAsyncProcess(String code) {
        if (CollectionUtils.isEmpty(exportAsyncProcesses)) {
            return null;
        }
        Optional<ExportAsyncProcess> op = exportAsyncProcesses.stream().filter(item -> item.getProcessCode().equals(code)).findFirst();
        return op.orElse(null);
    }

    /**
     * 获取当前登录人
     *
     * @return 当前登录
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
        return authentication.getName();
    }

    /**
     * 获取执行对象
     *
     * @param code 导出code
     * @return 同步导出同步执行工具
     */
    private ExportSyncProcess getExportSyncProcess(String code) {
        if (CollectionUtils.isEmpty(exportSyncProcesses)) {
            return null;
        }
        Optional<ExportSyncProcess> op = exportSyncProcesses.stream().filter(item -> item.getProcessCode().equals(code)).findFirst();
        return op.orElse(null);
    }

    /**
     * 获取httpServletRequest
     */
    private HttpServletRequest getRequest() {
        HttpServletRequest request = null;
        ServletRequestAttributes servletRequestAttributes = null;
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            // The cast assumes servlet-based request attributes. With none bound to the thread,
            // request stays null and Validate throws.
            servletRequestAttributes = (ServletRequestAttributes) requestAttributes;
            request = servletRequestAttributes.getRequest();
        }
        Validate.notNull(request, "无法获取当前request");
        return request;
    }
}
