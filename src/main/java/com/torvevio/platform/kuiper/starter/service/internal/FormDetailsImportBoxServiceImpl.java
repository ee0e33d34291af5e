/*
 * Runs the two-step and one-step batch import of form detail files for the calling user and keeps
 * one tracking record per run. Each entry point validates the request, loads the named processing
 * class, fetches it as a Spring bean, saves a record and hands the work to the async task service.
 * The record's executeResult field holds the state: 1 started, 4 pre-checking, 5 pre-check
 * complete, 0 failed, 2 succeeded, 3 cancelled. excelCheck starts a pre-check, and excelImport
 * only proceeds on a record already at 5. Queries, deletes, cancel and error-file export are all
 * limited to the caller's account and the current app name.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxDetailsEntity;
import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;
import com.torvevio.platform.kuiper.starter.repository.FormDetailsImportBoxDetailsRepository;
import com.torvevio.platform.kuiper.starter.repository.FormDetailsImportBoxRepository;
import com.torvevio.platform.kuiper.starter.service.FormDetailsImportBoxService;
import com.torvevio.platform.kuiper.starter.service.FormDetailsImportBoxTaskService;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FormDetailsImportBoxProcess;
import com.torvevio.platform.kuiper.starter.vo.FormDetailsImportBoxVo;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.security.Principal;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Holds no mutable state of its own beyond the injected collaborators, so one bean instance is
 * shared across request threads.
 */
@Service("FormDetailsImportBoxServiceImpl")
public class FormDetailsImportBoxServiceImpl implements FormDetailsImportBoxService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormDetailsImportBoxServiceImpl.class);
    /**
     * Page size used by queryPageById, so the details listing returns at most the first 50 detail
     * rows of a record.
     */
    private static final Integer MAX_DETAILES_RECORD = 50;

    @Autowired
    private FormDetailsImportBoxRepository formDetailsImportBoxRepository;
    @Autowired
    private FormDetailsImportBoxDetailsRepository formDetailsImportBoxDetailsRepository;
    @Autowired
    private UserService userService;
    @Autowired
    private FormDetailsImportBoxTaskService formDetailsImportBoxTaskService;

    @Autowired
    private VenusFileService venusFileService;

    /**
     * Supplies the app name that is stamped on every saved record and passed as a filter to every
     * repository query, so records written under another app name are not listed here.
     */
    @Autowired
    private PlatformContext platformContext;

    /**
     * 单据批量导入服务记录表逻辑删除标识
     */
    private static final Boolean FORM_DETAILS_IMPORT_BOX_NO_DISABLE = Boolean.FALSE;

    /**
     * 执行结果标志位（开始）
     */
    private static final Integer EXECUTE_RESULT_STATE_START = 1;

    /**
     * 执行结果标志位（失败）
     */
    private static final Integer EXECUTE_RESULT_STATE_FAILED = 0;

    /**
     * 执行结果标志位（成功）
     */
    private static final Integer EXECUTE_RESULT_STATE_SUCCESS = 2;

    /**
     * 执行结果标志位（取消）
     */
    private static final Integer EXECUTE_RESULT_STATE_CANCEL = 3;

    /**
     * 执行结果标志位（预审核）
     */
    private static final Integer EXECUTE_RESULT_STATE_CHECK = 4;

    /**
     * 执行结果标志位（预审核完成）
     */
    private static final Integer EXECUTE_RESULT_STATE_COMPLETE = 5;

    /**
     * 方法执行之前的验证
     *
     * @param formDetailsImportBoxVo 表单明细导入信息
     */
    private void executeValidation(FormDetailsImportBoxVo formDetailsImportBoxVo) {
        // Each check throws NullPointerException for a null value and IllegalArgumentException for
        // an empty or whitespace-only one, before any record is created or saved.
        Validate.notBlank(formDetailsImportBoxVo.getOriginalFileName(), "导入文件名原名称为空！");
        Validate.notBlank(formDetailsImportBoxVo.getFileName(), "导入文件名为空！");
        Validate.notBlank(formDetailsImportBoxVo.getRelativePath(), "导入文件服务器地址空！");
        Validate.notBlank(formDetailsImportBoxVo.getProcessClassName(), "指定的process Class name必须传入，请检查!!");
        Validate.notBlank(formDetailsImportBoxVo.getTemplateFileName(), "导入模板文件名为空！");
        Validate.notBlank(formDetailsImportBoxVo.getTemplateFileRelativePath(), "导入模板文件相对路径为空！");
    }

    /**
     * Moves a record into state 1 (started) and records the current account as executor with a
     * fresh start time. saveAndFlush writes the row at once, so the entity carries its id before
     * the async task receives it. excelImport also calls this on an existing record at state 5,
     * which overwrites its executor, start time and state.
     */
    @Transactional(rollbackOn = Exception.class)
    FormDetailsImportBoxEntity startImport(FormDetailsImportBoxEntity entity, String account) {
        // The fields checked here are those createImportData fills from the request and the
        // security context.
        Validate.notNull(entity.getCreateTime(), "保存记录时，导入时间不能为空！");
        Validate.notBlank(entity.getRelativeLocal(), "导入文件在本地路径不能为空！");
        Validate.notBlank(entity.getFileName(), "导入文件重命名后的文件名字不能为空！");
        Validate.notNull(entity.getCreator(), "导入文件上传人不能为空！");
        Validate.notNull(entity.getProcessClassName(), "导入处理类不能为空");
        Validate.notNull(entity, "开始导入记录不能为空");
        entity.setExecutor(account);
        entity.setExecuteStartTime(new Date());
        // 导入记录的初次记录状态是开始
        entity.setExecuteResult(EXECUTE_RESULT_STATE_START);
        entity.setProjectName(platformContext.getAppName());
        return formDetailsImportBoxRepository.saveAndFlush(entity);
    }

    /**
     * Same as startImport, except the initial state is 4 (pre-check), which marks the record as
     * the first half of the excelCheck and excelImport pair.
     */
    @Transactional(rollbackOn = Exception.class)
    FormDetailsImportBoxEntity startCheck(FormDetailsImportBoxEntity entity, String account) {
        Validate.notNull(entity.getCreateTime(), "保存记录时，导入时间不能为空！");
        Validate.notBlank(entity.getRelativeLocal(), "导入文件在本地路径不能为空！");
        Validate.notBlank(entity.getFileName(), "导入文件重命名后的文件名字不能为空！");
        Validate.notNull(entity.getCreator(), "导入文件上传人不能为空！");
        Validate.notNull(entity.getProcessClassName(), "导入处理类不能为空");
        Validate.notNull(entity, "开始导入记录不能为空");
        entity.setExecutor(account);
        entity.setExecuteStartTime(new Date());
        // 预审核记录的初次记录状态是预审核
        entity.setExecuteResult(EXECUTE_RESULT_STATE_CHECK);
        entity.setProjectName(platformContext.getAppName());
        return formDetailsImportBoxRepository.saveAndFlush(entity);
    }

    /**
     * Sets state 0 and an end time, and also sets the delete flag to true. Because queryPage and
     * queryPageByExecuteResult only ask for records with the flag false, a failed run drops out of
     * those listings.
     */
    @Transactional(rollbackOn = Exception.class)
    FormDetailsImportBoxEntity failedImport(FormDetailsImportBoxEntity entity) {
        Validate.notBlank(entity.getId(), "导入记录不能为空！");
        entity.setExecuteResult(EXECUTE_RESULT_STATE_FAILED);
        entity.setExecuteEndTime(new Date());
        entity.setDelete(true);
        entity.setProjectName(platformContext.getAppName());
        return formDetailsImportBoxRepository.saveAndFlush(entity);
    }

    /**
     * Sets state 2 and an end time, and, like failedImport, sets the delete flag to true, so those
     * listings no longer show a finished record either.
     */
    @Transactional(rollbackOn = Exception.class)
    FormDetailsImportBoxEntity successImport(FormDetailsImportBoxEntity entity) {
        Validate.notBlank(entity.getId(), "导入记录不能为空！");
        entity.setExecuteResult(EXECUTE_RESULT_STATE_SUCCESS);
        entity.setExecuteEndTime(new Date());
        entity.setDelete(true);
        entity.setProjectName(platformContext.getAppName());
        return formDetailsImportBoxRepository.saveAndFlush(entity);
    }

    /**
     * Builds a new unsaved record from the request object. The creator is taken from the security
     * context rather than from the request, and the delete flag starts false so the record appears
     * in the listings. The request's relativePath is stored as relativeLocal and
     * templateFileRelativePath as templateFileRelativeLocal.
     */
    private FormDetailsImportBoxEntity createImportData(FormDetailsImportBoxVo formDetailsImportBoxVo) {
        FormDetailsImportBoxEntity entity = new FormDetailsImportBoxEntity();
        entity.setCreateTime(new Date());
        // 创建人信息
        entity.setCreator(SecurityUtils.getUserAccount());
        entity.setOriginalFileName(formDetailsImportBoxVo.getOriginalFileName());
        entity.setDelete(FORM_DETAILS_IMPORT_BOX_NO_DISABLE);
        entity.setFileName(formDetailsImportBoxVo.getFileName());
        entity.setRelativeLocal(formDetailsImportBoxVo.getRelativePath());
        entity.setFileSize(formDetailsImportBoxVo.getFileSize());
        entity.setTemplateName(formDetailsImportBoxVo.getTemplateName());
        entity.setTemplateCode(formDetailsImportBoxVo.getTemplateCode());
        entity.setTemplateVersion(formDetailsImportBoxVo.getTemplateVersion());
        entity.setProcessClassName(formDetailsImportBoxVo.getProcessClassName());
        entity.setBtnCode(formDetailsImportBoxVo.getBtnCode());
        entity.setListTemplateName(formDetailsImportBoxVo.getListTemplateName());
        entity.setListTemplateCode(formDetailsImportBoxVo.getListTemplateCode());
        entity.setListTemplateVersion(formDetailsImportBoxVo.getListTemplateVersion());
        entity.setTemplateFileName(formDetailsImportBoxVo.getTemplateFileName());
        entity.setTemplateFileRelativeLocal(formDetailsImportBoxVo.getTemplateFileRelativePath());
        entity.setProjectName(platformContext.getAppName());
        return entity;
    }

    /**
     * One-step import with this order of steps: validate the request, resolve the caller to an
     * existing user, load and check the process class, save the record at state 1, then submit it
     * to importProcess. The entity is returned as soon as submission succeeds, not when the import
     * ends.
     */
    @Override
    public FormDetailsImportBoxEntity execute(FormDetailsImportBoxVo formDetailsImportBoxVo, Map<String, Object> params) {
        this.executeValidation(formDetailsImportBoxVo);
        // 获得当前操作者信息
        Principal principal = SecurityUtils.getPrincipal();
        Validate.notNull(principal, "当前操作者信息必须传入");
        // 当前操作人
        String account = principal.getName();
        UserVo currentUser = userService.findByAccount(account);
        Validate.notNull(currentUser, "错误的操作者信息，请检查!!");

        Class<?> processClass = null;
        try {
            // The class is loaded by name through the application context's class loader. A
            // missing class, or a null from the context lookup chain, becomes an
            // IllegalArgumentException that names the requested class.
            processClass = ApplicationContextUtils.getApplicationContext().getClassLoader().loadClass(
                    formDetailsImportBoxVo.getProcessClassName()
            );
        } catch (NullPointerException | ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(String.format("在当前进程的spring ioc容器中，未发现指定的process Class[%s]，请检查!!", formDetailsImportBoxVo.getProcessClassName()));
        }
        Validate.notNull(processClass, "导入逻辑处理类为空，请检查！");
        // This check guarantees the unchecked cast below. getBean by type then needs a bean of
        // exactly that class or subtype to be registered in the context.
        Validate.isTrue(FormDetailsImportBoxProcess.class.isAssignableFrom(processClass), "当前给定的processClassName并没有正确实现FormDetailsImportBoxProcess接口，请检查!!");

        FormDetailsImportBoxProcess<Object, Object> process = (FormDetailsImportBoxProcess<Object, Object>) ApplicationContextUtils.getApplicationContext().getBean(processClass);

        // 创建导入数据模型
        FormDetailsImportBoxEntity entity = this.createImportData(formDetailsImportBoxVo);
        // 保存导入数据到单据批量导入记录表
        this.startImport(entity, account);
        // The caller's map is changed in place: the account and the current servlet request are
        // added so the async task can read them.
        Validate.notNull(params, "传递参数对象为空，请检查！");
        params.put("account", account);
        // getRequest throws NullPointerException when no request is bound to the current thread,
        // for example when this is called from a non-web thread.
        params.put("request", getRequest());
        try {
            // 启动异步执行体，执行真正的读取导入文件数据的操作
            formDetailsImportBoxTaskService.importProcess(entity, process, account, params);
            return entity;
        } catch (TaskRejectedException e) {
            LOGGER.warn(e.getMessage(), e);
            this.failedImport(entity);
            throw new IllegalArgumentException("超出导入任务并发执行数");
        }
    }

    /**
     * First half of the two-step path. Steps match execute, except that the record is saved at
     * state 4 and handed to checkProcess. excelImport only accepts this record after its state
     * becomes 5.
     */
    @Override
    public FormDetailsImportBoxEntity excelCheck(FormDetailsImportBoxVo formDetailsImportBoxVo, Map<String, Object> params) {
        this.executeValidation(formDetailsImportBoxVo);
        // 获得当前操作者信息
        Principal principal = SecurityUtils.getPrincipal();
        Validate.notNull(principal, "当前操作者信息必须传入");
        // 当前操作人
        String account = principal.getName();
        UserVo currentUser = userService.findByAccount(account);
        Validate.notNull(currentUser, "错误的操作者信息，请检查!!");

        Class<?> processClass = null;
        try {
            processClass = ApplicationContextUtils.getApplicationContext().getClassLoader().loadClass(
                    formDetailsImportBoxVo.getProcessClassName()
            );
        } catch (NullPointerException | ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(String.format("在当前进程的spring ioc容器中，未发现指定的process Class[%s]，请检查!!", formDetailsImportBoxVo.getProcessClassName()));
        }
        Validate.notNull(processClass, "导入逻辑处理类为空，请检查！");
        Validate.isTrue(FormDetailsImportBoxProcess.class.isAssignableFrom(processClass), "当前给定的processClassName并没有正确实现FormDetailsImportBoxProcess接口，请检查!!");

        FormDetailsImportBoxProcess<Object, Object> process = (FormDetailsImportBoxProcess<Object, Object>) ApplicationContextUtils.getApplicationContext().getBean(processClass);
        // 创建导入数据模型
        FormDetailsImportBoxEntity entity = this.createImportData(formDetailsImportBoxVo);
        // 保存导入数据到单据批量导入记录表
        this.startCheck(entity, account);
        Validate.notNull(params, "传递参数对象为空，请检查！");
        params.put("account", account);
        params.put("request", getRequest());
        // The record id is also placed in the map, unlike in execute, so the check task receives
        // the id alongside the entity.
        params.put("id", entity.getId());
        try {
            // 启动异步执行体，执行真正的读取导入文件数据的操作
            formDetailsImportBoxTaskService.checkProcess(entity, process, account, params);
            return entity;
        } catch (TaskRejectedException e) {
            LOGGER.warn(e.getMessage(), e);
            this.failedImport(entity);
            // Unlike execute, the rejection is attached as the cause of the thrown exception.
            throw new IllegalArgumentException("超出导入任务并发执行数", e);
        }
    }

    /**
     * Second half of the two-step path, working on a stored record rather than a new request. The
     * process class name comes from that record, so it is the class chosen at excelCheck time.
     */
    @Override
    public FormDetailsImportBoxEntity excelImport(String id, Map<String, Object> params) {
        FormDetailsImportBoxEntity entity = formDetailsImportBoxRepository.findById(id).orElse(null);
        Validate.notNull(entity, "导入excel数据编号错误，请检查！");
        // Only state 5 passes. For example, a record still at 4 because its check is running, or
        // one at 0, is rejected with IllegalArgumentException. A null state throws
        // NullPointerException when it is unboxed.
        Validate.isTrue(entity.getExecuteResult().intValue() == EXECUTE_RESULT_STATE_COMPLETE, "当前导入记录状态错误，请检查！");

        // 获得当前操作者信息
        Principal principal = SecurityUtils.getPrincipal();
        Validate.notNull(principal, "当前操作者信息必须传入");
        // 当前操作人
        String account = principal.getName();
        UserVo currentUser = userService.findByAccount(account);
        Validate.notNull(currentUser, "错误的操作者信息，请检查!!");
        // Only the account that ran the pre-check may import it, because startCheck stored that
        // account as the executor.
        Validate.isTrue(account.equals(entity.getExecutor()), "无该数据操作权限！");
        //修改状态为开始
        this.startImport(entity, account);
        // 执行逻辑
        Class<?> processClass = null;
        try {
            processClass = ApplicationContextUtils.getApplicationContext().getClassLoader().loadClass(
                    entity.getProcessClassName()
            );
        } catch (NullPointerException | ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(String.format("在当前进程的spring ioc容器中，未发现指定的process Class[%s]，请检查!!", entity.getProcessClassName()));
        }
        Validate.notNull(processClass, "导入逻辑处理类为空，请检查！");
        Validate.isTrue(FormDetailsImportBoxProcess.class.isAssignableFrom(processClass), "当前给定的processClassName并没有正确实现FormDetailsImportBoxProcess接口，请检查!!");

        FormDetailsImportBoxProcess<Object, Object> process = (FormDetailsImportBoxProcess<Object, Object>) ApplicationContextUtils.getApplicationContext().getBean(processClass);

        // Any exception from asyncImport, not only a task rejection, marks the record failed and
        // hidden. The original message is copied into the rethrown IllegalArgumentException.
        try {
            formDetailsImportBoxTaskService.asyncImport(entity, process, account, params);
        } catch (Exception e) {
            //异常改导入失败
            this.failedImport(entity);
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(String.format("执行数据导入错误,错误信息[%s]，请检查!!", e.getMessage()));
        }
        return entity;
    }

    @Override
    public Page<FormDetailsImportBoxEntity> queryPage(Pageable pageable) {
        // Lists records that are not flagged deleted, belong to the current account and carry the
        // current app name. Paging and sorting come from the caller's Pageable.
        return formDetailsImportBoxRepository.queryPageByDelete(FORM_DETAILS_IMPORT_BOX_NO_DISABLE, SecurityUtils.getUserAccount(), platformContext.getAppName(), pageable);
    }

    @Override
    public Page<FormDetailsImportBoxEntity> queryPageByExecuteResult(Pageable pageable, Integer[] results) {
        // A null or empty state array is rejected. Otherwise the listing is further limited to
        // records whose state is in the array, for example {4, 5} for pre-check records.
        Validate.isTrue(ArrayUtils.isNotEmpty(results), "导入记录查询状态值为空，请检查！");
        return formDetailsImportBoxRepository.queryPageByDeleteAndExecuteResult(results, FORM_DETAILS_IMPORT_BOX_NO_DISABLE, SecurityUtils.getUserAccount(), platformContext.getAppName(), pageable);
    }

    @Override
    public FormDetailsImportBoxEntity findById(String id) {
        // Ownership is checked against the executor field, not the creator, so a record is visible
        // to the account that last started or checked it.
        Optional<FormDetailsImportBoxEntity> op = formDetailsImportBoxRepository.findById(id);
        FormDetailsImportBoxEntity current = op.orElse(null);
        Validate.notNull(current, "未查询到导入记录");
        Validate.isTrue(SecurityUtils.getUserAccount().equals(current.getExecutor()), "无该数据操作权限！");
        return current;
    }

    @Override
    public void deleteById(String id) {
        // Soft delete: the row stays in the table with its flag set to true and drops out of the
        // listing queries.
        Validate.notBlank(id, "删除信息主键为空！");
        Optional<FormDetailsImportBoxEntity> op = formDetailsImportBoxRepository.findById(id);
        FormDetailsImportBoxEntity current = op.orElse(null);
        Validate.notNull(current, "删除的记录不存在");
        Validate.isTrue(SecurityUtils.getUserAccount().equals(current.getExecutor()), "无该数据操作权限！");
        current.setDelete(Boolean.TRUE);
        formDetailsImportBoxRepository.saveAndFlush(current);
    }

    @Override
    @Transactional(rollbackOn = Exception.class)
    public void deleteAll() {
        // The app name and current account are passed as scope, so only records matching both are
        // handed to the repository's delete.
        formDetailsImportBoxRepository.deleteAll(platformContext.getAppName(), SecurityUtils.getUserAccount());
    }

    @Override
    public void cancel(String id) {
        // Only the stored state changes to 3. This method does not interrupt any task that is
        // already running.
        Validate.notBlank(id, "导入记录主键为空！");
        Optional<FormDetailsImportBoxEntity> op = formDetailsImportBoxRepository.findById(id);
        FormDetailsImportBoxEntity current = op.orElse(null);
        Validate.notNull(current, "导入记录不存在");
        Validate.isTrue(SecurityUtils.getUserAccount().equals(current.getExecutor()), "无该数据操作权限！");
        current.setExecuteResult(EXECUTE_RESULT_STATE_CANCEL);
        formDetailsImportBoxRepository.saveAndFlush(current);
    }

    @Override
    public Page<FormDetailsImportBoxDetailsEntity> queryPageById(String id) {
        // findById is called only for its checks: the record must exist and belong to the caller.
        // Its return value is discarded, and the details come from page 0 with a size of 50.
        Validate.notBlank(id, "导入记录主键为空！");
        this.findById(id);
        Pageable pageable = PageRequest.of(0, MAX_DETAILES_RECORD);
        return formDetailsImportBoxDetailsRepository.findByFormDetailsImportBoxId(id, platformContext.getAppName(), pageable);
    }

    @Override
    public byte[] exportErrorFile(String id) {
        // After the ownership check, the file bytes are read through the file service using the
        // error file path and name stored on the record.
        Validate.notBlank(id, "导入记录主键为空！");
        Optional<FormDetailsImportBoxEntity> op = formDetailsImportBoxRepository.findById(id);
        FormDetailsImportBoxEntity entity = op.orElse(null);
        Validate.notNull(entity, "无导入错误文件");
        Validate.isTrue(SecurityUtils.getUserAccount().equals(entity.getExecutor()), "无该数据操作权限！");
        return venusFileService.readFileContent(entity.getErrorFileRelativeLocal(), entity.getErrorFileName());
    }

    @Override
    public Set<String> findProcessClassNames() {
        // Collects the class names that can be passed as processClassName. For AOP or CGLIB
        // proxies the target class is unwrapped, so the name matches the class that loadClass and
        // getBean in the import paths expect. Collecting into a Set removes duplicate names.
        Map<String, FormDetailsImportBoxProcess> map = ApplicationContextUtils.getApplicationContext().getBeansOfType(FormDetailsImportBoxProcess.class);
        return map.values().stream().map(process -> {
            if (AopUtils.isCglibProxy(process) || AopUtils.isAopProxy(process)) {
                return AopUtils.getTargetClass(process).getName();
            }
            return process.getClass().getName();
        }).collect(Collectors.toSet());
    }

    /**
     * Returns the request bound to the current thread. The cast assumes the bound attributes are
     * servlet request attributes, and when nothing is bound Validate.notNull throws
     * NullPointerException.
     */
    private HttpServletRequest getRequest() {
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
}
