/*
 * Records and runs form-detail file imports, and lets the user who started an import list, cancel,
 * soft-delete and inspect it. execute checks the request, resolves the named
 * FormDetailsImportBoxProcess bean from the Spring context and stores an import record. It then
 * hands record, process and params to FormDetailsImportBoxTaskService.importProcess; if that
 * hand-over is rejected, the record is marked failed and deleted. Each saved record carries the
 * application name from PlatformContext, and the lookup methods compare the current account with
 * the record's executor before acting.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxDetailsEntity;
import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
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

@Service("FormDetailsImportBoxServiceImpl")
public class FormDetailsImportBoxServiceImpl implements FormDetailsImportBoxService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FormDetailsImportBoxServiceImpl.class);
    /**
     * Page size for queryPageById; only the first page is read, so an import's detail rows beyond
     * 50 are not returned.
     */
    private static final Integer MAX_DETAILES_RECORD = 50;
    @Autowired
    private FormDetailsImportBoxRepository formDetailsImportBoxRepository;
    @Autowired
    private FormDetailsImportBoxDetailsRepository formDetailsImportBoxDetailsRepository;
    @Autowired
    private UserService userService;
    @Autowired
    private  TemplateService templateService;
    @Autowired
    private FormDetailsImportBoxTaskService formDetailsImportBoxTaskService;
    @Autowired
    private VenusFileService venusFileService;
    /**
     * Supplies the application name written into saved records and passed to the page, detail and
     * bulk-delete queries, which keeps one application's records apart from another's.
     */
    @Autowired
    private PlatformContext platformContext;

    /**
     * Fills the execution fields of a new record and saves it with a flush. The executor set here
     * is the account that the later ownership checks compare with.
     */
    @Transactional(rollbackOn = Exception.class)
    FormDetailsImportBoxEntity startImport(FormDetailsImportBoxEntity entity, String account){
        Validate.notNull(entity.getCreateTime(),"保存记录时，导入时间不能为空！");
        Validate.notBlank(entity.getRelativeLocal(),"迁入文件在本地路径不能为空！");
        Validate.notBlank(entity.getFileName(),"迁入文件重命名后的文件名字不能为空！");
        Validate.notNull(entity.getCreator(),"迁入文件上传人不能为空！");
        Validate.notNull(entity.getProcessClassName(),"导入处理类不能为空");
        Validate.notNull(entity,"开始导入记录不能为空");

        entity.setExecutor(account);
        entity.setExecuteStartTime(new Date());
        entity.setExecuteResult(1);
        entity.setProjectName(platformContext.getAppName());

        return formDetailsImportBoxRepository.saveAndFlush(entity);
    }

    /**
     * Used only after a rejected hand-over in execute, so the id must already be set by the save
     * in startImport. Setting the delete flag as well keeps the record out of queryPage.
     */
    @Transactional(rollbackOn = Exception.class)
    FormDetailsImportBoxEntity failedImport(FormDetailsImportBoxEntity entity){
        Validate.notBlank(entity.getId(),"导入记录不能为空！");

        //更新导入记录为失败
        entity.setExecuteResult(0);
        entity.setDelete(true);
        entity.setProjectName(platformContext.getAppName());
        return formDetailsImportBoxRepository.saveAndFlush(entity);
    }

    @Override
    public FormDetailsImportBoxEntity execute(FormDetailsImportBoxVo formDetailsImportBoxVo, Map<String, Object> params) {
        Validate.notBlank(formDetailsImportBoxVo.getOriginalFileName(),"导入文件名原名称为空！");
        Validate.notBlank(formDetailsImportBoxVo.getFileName(),"导入文件名为空！");
        Validate.notBlank(formDetailsImportBoxVo.getRelativePath(),"导入文件服务器地址空！");
        Validate.notBlank(formDetailsImportBoxVo.getListTemplateCode(),"列表编码为空");
        Validate.notBlank(formDetailsImportBoxVo.getListTemplateVersion(),"列表版本为空");
        Validate.notBlank(formDetailsImportBoxVo.getProcessClassName(),"指定的process Class name必须传入，请检查!!");
        Principal principal = SecurityUtils.getPrincipal();
        Validate.notNull(principal, "当前操作者信息必须传入");
        String account = principal.getName();
        UserVo currentUser = userService.findByAccount(account);
        Validate.notNull(currentUser, "错误的操作者信息，请检查!!");

        // With one argument isNoneBlank is true only for a non-blank template code, so imports
        // without a form template skip the template check.
        if(StringUtils.isNoneBlank(formDetailsImportBoxVo.getTemplateCode())){
            this.templateCheck(formDetailsImportBoxVo.getTemplateCode(), formDetailsImportBoxVo.getTemplateVersion());
        }

        Class<?> processClass = null;
        try {
            // Loads the class through the application context's class loader; a name that cannot
            // be loaded becomes an IllegalArgumentException naming the class.
            processClass = ApplicationContextUtils.getApplicationContext().getClassLoader().loadClass(formDetailsImportBoxVo.getProcessClassName());
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(String.format("在当前进程的spring ioc容器中，未发现指定的process Class[%s]，请检查!!", formDetailsImportBoxVo.getProcessClassName()));
        }

        // The class must implement FormDetailsImportBoxProcess, and getBean by type then needs
        // exactly one matching bean, otherwise Spring throws. Names from findProcessClassNames fit
        // this lookup.
        Validate.isTrue(FormDetailsImportBoxProcess.class.isAssignableFrom(processClass), "当前给定的processClassName并没有正确实现FormDetailsImportBoxProcess接口，请检查!!");
        FormDetailsImportBoxProcess<Object, Object> process = (FormDetailsImportBoxProcess<Object, Object>) ApplicationContextUtils.getApplicationContext().getBean(processClass);

        FormDetailsImportBoxEntity entity = new FormDetailsImportBoxEntity();
        entity.setCreateTime(new Date());
        entity.setCreator(currentUser.getAccount());
        entity.setOriginalFileName(formDetailsImportBoxVo.getOriginalFileName()); // 原文件名
        entity.setDelete(false);
        entity.setFileName(formDetailsImportBoxVo.getFileName());//重命名后的文件名
        entity.setRelativeLocal(formDetailsImportBoxVo.getRelativePath()); //文件地址
        entity.setFileSize(formDetailsImportBoxVo.getFileSize());
        entity.setTemplateName(formDetailsImportBoxVo.getTemplateName()); //表单模板名称
        entity.setTemplateCode(formDetailsImportBoxVo.getTemplateCode()); //表单模板编码
        entity.setTemplateVersion(formDetailsImportBoxVo.getTemplateVersion()); //表单模板版本
        entity.setProcessClassName(formDetailsImportBoxVo.getProcessClassName());
        entity.setBtnCode(formDetailsImportBoxVo.getBtnCode()); //按钮编码
        entity.setListTemplateName(formDetailsImportBoxVo.getListTemplateName()); //列表模板名称
        entity.setListTemplateCode(formDetailsImportBoxVo.getListTemplateCode()); //列表模板编码
        entity.setListTemplateVersion(formDetailsImportBoxVo.getListTemplateVersion()); //列表模板版本
        entity.setProjectName(platformContext.getAppName());

        // The record is stored before the task is handed over, so a rejected hand-over has a saved
        // record for failedImport to update.
        this.startImport(entity, account);

        Validate.notNull(params, "传递参数对象为空，请检查！");
        // These entries go into the caller's map and replace any values already under "account" or
        // "request". getRequest throws when no web request is bound to the current thread.
        params.put("account", account);
        params.put("request", getRequest());

        try {
            formDetailsImportBoxTaskService.importProcess(entity, process, account, params);
            return entity;
        } catch (TaskRejectedException e) {
            LOGGER.warn(e.getMessage(), e);
            //更新导入记录为失败
            this.failedImport(entity);
            throw new IllegalArgumentException("超出导入任务并发执行数");
        }
    }

    /**
     * 表单编码的校验
     */
    private void templateCheck(String templateCode, String templateVersion){
        TemplateEntity currentTemplate = null;
        // Without a version the template's default version is required. Example: code "A" with
        // versions 1 and 2, only 2 flagged default, passes; an empty list passes the null check
        // but then fails for lack of a default. With a version, that exact code and version must
        // exist.
        if(StringUtils.isBlank(templateVersion)){
            List<TemplateEntity> templetes = this.templateService.findByCode(templateCode);
            Validate.notNull(templetes,"未找到指定的表单模板信息[%s]，请检查!!", templateCode);
            Optional<TemplateEntity> templateOp = templetes.stream().filter(item -> item.getDefaultVersion()).findFirst();
            currentTemplate = templateOp.orElse(null);
            Validate.notNull(currentTemplate,"未找到指定的表单模板的默认版本信息[%s]，请检查!!", templateCode);
        }else{
            currentTemplate = this.templateService.findByCodeAndCversion(templateCode,templateVersion);
            Validate.notNull(currentTemplate,"未找到指定的表单模板信息[%s : %s]，请检查!!", templateCode, templateVersion);
        }
    }

    @Override
    public Page<FormDetailsImportBoxEntity> queryPage(Pageable pageable) {
        // Returns only records not flagged deleted for the current account and application; page
        // size and order come from the caller's Pageable.
        return this.formDetailsImportBoxRepository.queryPageByDelete(false, SecurityUtils.getUserAccount(), platformContext.getAppName(),pageable);
    }

    @Override
    public FormDetailsImportBoxEntity findById(String id) {
        Optional<FormDetailsImportBoxEntity> op = this.formDetailsImportBoxRepository.findById(id);
        FormDetailsImportBoxEntity current = op.orElse(null);
        Validate.notNull(current,"未查询到导入记录");
        Validate.isTrue(SecurityUtils.getUserAccount().equals(current.getExecutor()),"无该数据操作权限！");
        return current;
    }

    @Override
    public void deleteById(String id) {
        Validate.notBlank(id,"删除信息主键为空！");
        Optional<FormDetailsImportBoxEntity> op = this.formDetailsImportBoxRepository.findById(id);
        FormDetailsImportBoxEntity current = op.orElse(null);
        Validate.notNull(current,"删除的记录不存在");
        Validate.isTrue(SecurityUtils.getUserAccount().equals(current.getExecutor()),"无该数据操作权限！");

        current.setDelete(true);
        this.formDetailsImportBoxRepository.saveAndFlush(current);
    }

    @Override
    @Transactional(rollbackOn = Exception.class)
    public void deleteAll() {
        this.formDetailsImportBoxRepository.deleteAll(platformContext.getAppName(), SecurityUtils.getUserAccount());
    }

    @Override
    public void cancel(String id) {
        Validate.notBlank(id,"导入记录主键为空！");
        Optional<FormDetailsImportBoxEntity> op = this.formDetailsImportBoxRepository.findById(id);
        FormDetailsImportBoxEntity current = op.orElse(null);
        Validate.notNull(current,"导入记录不存在");
        Validate.isTrue(SecurityUtils.getUserAccount().equals(current.getExecutor()),"无该数据操作权限！");

        current.setExecuteResult(3);
        this.formDetailsImportBoxRepository.saveAndFlush(current);
    }

    @Override
    public Page<FormDetailsImportBoxDetailsEntity> queryPageById(String id) {
        Validate.notBlank(id,"导入记录主键为空！");
        // Called only for its checks, which throw for a missing record or another user's record;
        // its result is dropped.
        this.findById(id);
        Pageable pageable = PageRequest.of(0, MAX_DETAILES_RECORD);
        Page<FormDetailsImportBoxDetailsEntity> page = formDetailsImportBoxDetailsRepository.findByFormDetailsImportBoxId(id, platformContext.getAppName(), pageable);
        return page;
    }

    @Override
    public byte[] exportErrorFile(String id) {
        Validate.notBlank(id,"导入记录主键为空！");
        Optional<FormDetailsImportBoxEntity> op = this.formDetailsImportBoxRepository.findById(id);
        FormDetailsImportBoxEntity entity = op.orElse(null);
        Validate.notNull(entity,"无导入错误文件");
        Validate.isTrue(SecurityUtils.getUserAccount().equals(entity.getExecutor()),"无该数据操作权限！");
        return this.venusFileService.readFileContent(entity.getErrorFileRelativeLocal(), entity.getErrorFileName());
    }

    @Override
    public  Set<String> findProcessClassNames(){
        Map<String, FormDetailsImportBoxProcess> map = ApplicationContextUtils.getApplicationContext().getBeansOfType(FormDetailsImportBoxProcess.class);
        Set<String> names = map.values().stream().map(process -> {
            if(AopUtils.isCglibProxy(process) || AopUtils.isAopProxy(process)){
                return AopUtils.getTargetClass(process).getName();
            }
            return process.getClass().getName();
        }).collect(Collectors.toSet());
        return names;
    }

    /**
     * RequestContextHolder is thread-bound, so the attributes are null outside a request-handling
     * thread and the final check then throws.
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
