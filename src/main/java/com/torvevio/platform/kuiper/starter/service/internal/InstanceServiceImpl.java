/*
 * Creates form instances from templates and looks them up. Every create path resolves one template
 * and hands its id to createInstance, which checks that the template is enabled and has a PC
 * layout, saves the instance, and then creates exactly one starting activity bound to the
 * template's "create" visibility. One overload also calls a named serviceable method with the new
 * instance id, activity id and form data. updateTemplate rebinds all instances with a template
 * code to a given template. The lookup methods turn blank ids into null, an empty page or zero,
 * except findById, which rejects them.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.entity.InstanceViewEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.service.InstanceService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.common.enums.TemplateLayoutTypeEnum;
import com.torvevio.platform.kuiper.starter.repository.InstanceRepository;
import com.torvevio.platform.kuiper.starter.repository.internal.InstanceViewRepositoryCustom;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;
import com.torvevio.platform.kuiper.starter.service.TemplateLayoutService;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 表单实例业务服务实现
 *
 */
@Service("InstanceServiceImpl")
public class InstanceServiceImpl implements InstanceService {
    @Autowired
    private InstanceRepository instanceRepository;
    @Autowired
    private InstanceViewRepositoryCustom instanceViewRepositoryCustom;
    @Autowired
    private UserService userService;
    @Autowired
    private TemplateService templateService;
    @Autowired
    private TemplateVisibilityService templateVisibilityService;
    @Autowired
    private TemplateLayoutService templateLayoutService;
    @Autowired
    private InstanceActivityService instanceActivityService;
    @Autowired
    private ServicableMethodService servicableMethodService;
    /**
     * Its app name is stored as each new instance's project name and is always added as the
     * projectName filter in findByConditions.
     */
    @Autowired
    private PlatformContext platformContext;

    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceServiceImpl.class);

    /**
     * Checks that the operator account and the template id resolve before delegating.
     * createInstance repeats both lookups, so these checks only fail earlier.
     */
    @Override
    @Transactional
    public InstanceEntity createByTemplateId(String templateId, String taskCode, String account) {
        Validate.notBlank(account, "当前操作者用户信息必须传入");
        UserVo user = userService.findByAccount(account);
        Validate.notNull(user, "未发现操作者信息，请检查!!");
        TemplateEntity currentTemplate = templateService.findById(templateId);
        Validate.notNull(currentTemplate, "未找设定的模板信息");
        return createInstance(templateId, taskCode, account);
    }

    /**
     * Uses the template that exactly matches code and version. A blank code, version or account is
     * rejected by Validate before any lookup runs.
     */
    @Override
    @Transactional
    public InstanceEntity createByTemplateCode(String templateCode, String cversion, String taskCode, String account) {
        Validate.notBlank(templateCode, "未发现指定的模板业务编号");
        Validate.notBlank(cversion, "未发现指定的模板业务版本号");
        Validate.notBlank(account, "当前操作者用户信息必须传入");
        UserVo user = userService.findByAccount(account);
        Validate.notNull(user, "未发现操作者信息，请检查!!");
        TemplateEntity template = this.templateService.findByCodeAndCversion(templateCode, cversion);
        Validate.notNull(template, "未发现指定的模版");
        return createInstance(template.getId(), taskCode, account);
    }

    /**
     * Selects among all versions of a code. A single match is used as it is. Otherwise the first
     * template flagged as default version wins, and with no flag set the newest createTime wins.
     */
    @Override
    @Transactional
    public InstanceEntity createByTemplateCode(String templateCode, String taskCode, String account) {
        Validate.notBlank(templateCode, "未发现指定的模板业务编号");
        List<TemplateEntity> templates = templateService.findByCode(templateCode);
        Validate.notEmpty(templates, "未发现指定模板业务编号的任何模板信息");
        Validate.notBlank(account, "当前操作者用户信息必须传入");
        UserVo user = userService.findByAccount(account);
        Validate.notNull(user, "未发现操作者信息，请检查!!");

        // With one template, neither the default flag nor the creation time is consulted.
        if (templates.size() == 1) {
            // 跳过筛选步骤
            return createInstance(templates.get(0).getId(), taskCode, account);
        }
        TemplateEntity currentTemplate = templates.stream().filter(TemplateEntity::getDefaultVersion).findFirst().orElse(null);
        if (currentTemplate == null) {
            // Sorting descending puts the latest createTime first. For example, versions created
            // at times 1, 2 and 3 with no default flag yield the version created at 3.
            currentTemplate = templates.stream().sorted(Comparator.comparing(TemplateEntity::getCreateTime).reversed()).findFirst().orElse(null);
        }
        Validate.notNull(currentTemplate, "未发现任何模板信息，请检查!!");
        return createInstance(currentTemplate.getId(), taskCode, account);
    }


    /**
     * Shared by all create paths. Checks run in this order: template exists, PC layout exists,
     * status equals 1, account resolves. Only then is anything written.
     */
    private InstanceEntity createInstance(String currentTemplateId, String taskCode, String account) {
        Validate.notBlank(currentTemplateId, "未找设定的模板编号信息");
        TemplateEntity currentTemplate = templateService.findById(currentTemplateId);
        Validate.notNull(currentTemplate, "未找到模板id对应的模板信息，请检查!!");
        JSONObject templateLayout = templateLayoutService.findDetailsByTemplateId(currentTemplateId, TemplateLayoutTypeEnum.PC.getType());
        Validate.notNull(templateLayout, "当前指定的表单模板，还未确认布局信息，无法创建实例。请检查!!");
        Validate.isTrue(currentTemplate.getTstatus() == 1, "当前指定模板的状态不正确，请检查（模板状态不能为禁用）!");
        Validate.notBlank(account, "创建者信息必须传入，请检查!!");
        UserVo user = userService.findByAccount(account);
        Validate.notNull(user, "未发现操作者信息，请检查!!");
        Date currentTime = new Date();
        InstanceEntity currentInstance = new InstanceEntity();
        currentInstance.setCreateTime(currentTime);
        currentInstance.setCreator(account);
        currentInstance.setDomain(currentTemplate.getDomain());
        currentInstance.setProjectName(currentTemplate.getProjectName());
        currentInstance.setTemplate(currentTemplate);
        // Replaces the project name copied from the template two lines above, so the saved value
        // is the running application's name.
        currentInstance.setProjectName(platformContext.getAppName());
        // The instance is saved before the activity is built so that the activity can reference
        // it. A missing "create" visibility therefore fails after this save.
        instanceRepository.save(currentInstance);

        // Each template must define a visibility named "create". The first activity is attached to
        // it.
        TemplateVisibilityEntity visibility = templateVisibilityService.findByTemplateIdAndVisibilityName(currentTemplate.getId(), "create");
        Validate.notNull(visibility, "表单实例参考的模板下，没有名称为“create”的可见性配置(活动)，请检查！！");

        // 默认的实例创建，必然会创建一个默认的实例活动
        InstanceActivityEntity activity = new InstanceActivityEntity();
        activity.setInstance(currentInstance);
        activity.setCreateTime(currentTime);
        activity.setCreator(user.getAccount());
        activity.setModifyer(user.getAccount());
        activity.setModifyTime(currentTime);
        // A null previous activity marks this as the first activity in the instance's chain.
        activity.setPreviousActivity(null);
        activity.setTemplate(currentTemplate);
        activity.setTemplateVisibility(visibility);
        // A blank task code leaves the activity's task code unset instead of storing an empty
        // value.
        if (!StringUtils.isBlank(taskCode)) {
            activity.setTaskCode(taskCode);
        }
        instanceActivityService.create(activity, account);
        // The returned instance carries exactly this one activity. The service-calling overload
        // reads it back and checks that the list size is 1.
        currentInstance.setActivities(Arrays.asList(activity));
        return currentInstance;
    }


    /**
     * Uses the template marked as default for the code. The serviceable method must be registered
     * before the instance is created. After creation, the template type must be "static" before
     * the method is invoked with the new ids and the form data.
     */
    @Transactional
    public InstanceEntity createByTemplateCode(String templateCode, String taskCode, String account, String serviceName, JSONObject formData, Map<String, Object> params) {
        Validate.notNull(formData, "传入的表单数据不可能为空!!");
        Validate.notBlank(templateCode, "未发现指定的模板业务编号");
        TemplateEntity template = templateService.findByDefaultVersion(templateCode);
        Validate.notNull(template, "未发现指定模板业务编号的默认模板信息，最可能的情况是没有设定默认模板!!");
        Validate.notBlank(account, "创建者信息必须传入，请检查!!");
        UserVo user = userService.findByAccount(account);
        Validate.notNull(user, "未发现操作者信息，请检查!!");

        Validate.notBlank(serviceName, "服务源名称不能为空，请检查!!");
        // Looking up the service by name before createInstance means an unknown service name fails
        // before any instance is saved.
        ServicableMethodInfo servicableMethodInfo = servicableMethodService.findDetailsByName(serviceName);
        Validate.notNull(servicableMethodInfo, "根据服务名%s，没有查询到服务的相关信息，请检查!!", serviceName);

        //创建出现的实例信息
        InstanceEntity currentInstance = createInstance(template.getId(), taskCode, account);
        String currentInstanceId = currentInstance.getId();

        List<InstanceActivityEntity> activities = currentInstance.getActivities();
        Validate.notNull(activities, "没有成功创建表单活动实例，请检查!!");
        // createInstance always sets a one-element list. This check guards the activity id taken
        // on the next lines.
        Validate.isTrue(activities.size() == 1, "未知的实例初始化错误（创建了多个活动），请检查!!");
        InstanceActivityEntity currentActivity = activities.get(0);
        String currentActivityId = currentActivity.getId();

        TemplateEntity currentTemplate = currentInstance.getTemplate();
        Validate.notNull(currentTemplate, "错误的创建过程，未发现关联的表单模板信息!!");
        String templateId = currentTemplate.getId();
        Validate.notBlank(templateId, "错误的创建过程，未发现关联的表单模板信息!!");

        String templateType = currentTemplate.getType();
        // The type check runs after createInstance has saved the instance and activity, so a
        // non-static template fails only after those writes.
        Validate.isTrue(StringUtils.equals(templateType, "static"),"错误的模板类型[%s]，请检查!!", templateType);

        InvokeParams invokeParams = new InvokeParams();
        // Caller params are added first. The opType, instanceActivityId and instanceId entries are
        // added after them.
        if (params != null) {
            invokeParams.putInvokeParams(params);
        }
        invokeParams.putInvokeParam("opType", "create");
        invokeParams.putInvokeParam("instanceActivityId", currentActivityId);
        invokeParams.putInvokeParam("instanceId", currentInstanceId);
        if (formData != null) {
            invokeParams.setJsonData(formData);
        }
        try {
            // The method is called by name, with null as the second argument.
            servicableMethodService.invoke(serviceName, null, invokeParams);
        } catch (InvokeProxyException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return currentInstance;
    }

    /**
     * Finds every instance whose template has the given code and points it, and its activities, at
     * the passed template. Instances are saved one at a time. If no instance matches, nothing is
     * written.
     */
    @Override
    @Transactional
    public void updateTemplate(TemplateEntity template) {
        Validate.notNull(template, "模板对象不能为空！！！");
        Validate.notBlank(template.getCode(), "模板编号不能为空！！！");
        Validate.notBlank(template.getId(), "模版ID不能为空！！！");
        Set<InstanceEntity> instances = this.instanceRepository.findByTemplateCode(template.getCode());
        if (CollectionUtils.isEmpty(instances)) {
            return;
        }
        for (InstanceEntity instance : instances) {
            instance.setTemplate(template);
            List<InstanceActivityEntity> activities = instance.getActivities();
            if (!CollectionUtils.isEmpty(activities)) {
                // Activities are rebound through the activity service only when the instance has
                // some. An instance with no activities still gets its template replaced.
                instanceActivityService.updateTemplate(activities, template);
            }
            instanceRepository.save(instance);
        }
    }

    /**
     * A blank id returns null instead of throwing, unlike findById below.
     */
    @Override
    public InstanceEntity findDetailsById(String instanceId) {
        if (StringUtils.isBlank(instanceId)) {
            return null;
        }
        return instanceRepository.findDetailsById(instanceId);
    }

    /**
     * Builds a condition map for the custom view repository. Blank strings and null dates are left
     * out, so they do not filter. projectName is always the app name.
     */
    @Override
    public Page<InstanceViewEntity> findByConditions(String code, String instanceId, String cversion, String domain, String templateName, String projectName, Date beginCreateTime, Date endCreateTime, String userName, Pageable pageable) {
        Map<String, Object> conditions = new HashMap<>();
        conditions.put("projectName", platformContext.getAppName());
        if (StringUtils.isNotBlank(code)) {
            conditions.put("code", code);
        }
        if (StringUtils.isNotBlank(instanceId)) {
            conditions.put("instanceId", instanceId);
        }
        if (StringUtils.isNotBlank(cversion)) {
            conditions.put("cversion", cversion);
        }
        if (StringUtils.isNotBlank(domain)) {
            conditions.put("domain", domain);
        }
        if (StringUtils.isNotBlank(templateName)) {
            conditions.put("templateName", templateName);
        }
        if (beginCreateTime != null) {
            conditions.put("beginCreateTime", beginCreateTime);
        }
        if (endCreateTime != null) {
            conditions.put("endCreateTime", endCreateTime);
        }
        if (StringUtils.isNotBlank(userName)) {
            conditions.put("userName", userName);
        }
        conditions.put("projectName", platformContext.getAppName());
        // With no paging given, the first page of 50 rows is returned.
        if (pageable == null) {
            pageable = PageRequest.of(0, 50);
        }
        return instanceViewRepositoryCustom.queryPage(pageable, conditions);
    }

    /**
     * A blank id is rejected by Validate. An id with no stored instance returns null.
     */
    @Override
    public InstanceEntity findById(String id) {
        Validate.notBlank(id, "传入的实例id不能为空，请检查!!");
        Optional<InstanceEntity> op = instanceRepository.findById(id);
        return op.orElse(null);
    }

    /**
     * A blank template id yields an empty page built with the caller's pageable and a total of 0,
     * without querying.
     */
    @Override
    public Page<InstanceEntity> findByTemplateId(String templateId, Pageable pageable) {
        if (StringUtils.isBlank(templateId)) {
            return new PageImpl<>(new ArrayList<>(), pageable, 0L);
        }
        return instanceRepository.findByTemplateId(templateId, pageable);
    }

    /**
     * A blank template id counts as 0 without querying the repository.
     */
    @Override
    public int countByTemplateId(String templateId) {
        if (StringUtils.isBlank(templateId)) {
            return 0;
        }
        return instanceRepository.countByTemplateId(templateId);
    }
}
