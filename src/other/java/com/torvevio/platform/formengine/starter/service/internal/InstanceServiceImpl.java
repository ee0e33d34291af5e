/*
 * Creates form instances from a template and answers instance lookups. Each create path resolves
 * the operator by account name through the user service, settles on one template, and ends in
 * createInstance. createInstance saves a new instance and its first activity, which is bound to
 * the template's "create" visibility. The form-data variant then hands that activity to the
 * servicable method service. The query methods either put non-blank filters into a condition map
 * for the custom view repository or delegate to the instance repository.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.InstanceActivityEntity;
import com.torvevio.platform.formengine.entity.InstanceEntity;
import com.torvevio.platform.formengine.entity.InstanceViewEntity;
import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.repository.InstanceRepository;
import com.torvevio.platform.formengine.starter.repository.internal.InstanceViewRepositoryCustom;
import com.torvevio.platform.formengine.starter.service.InstanceActivityService;
import com.torvevio.platform.formengine.starter.service.InstanceService;
import com.torvevio.platform.formengine.starter.service.ServicableMethodService;
import com.torvevio.platform.formengine.starter.service.TemplateLayoutService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.TemplateVisibilityService;
import com.torvevio.platform.formengine.starter.service.proxy.model.InputParamsModel;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.UserVo;

import java.security.Principal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 表单实例服务 Service 接口实现
 * </p>
 *
 */
@Service("InstanceServiceImpl")
public class InstanceServiceImpl implements InstanceService {

    /** 注入表单实例Repository对象 */
    @Autowired
    private InstanceRepository instanceRepository;

    /**
     * Runs the paged query over instance views, driven by the condition map that findByConditions
     * builds.
     */
    @Autowired
    private InstanceViewRepositoryCustom instanceViewRepositoryCustom;

    /** 注入RBAC的用户服务对象 */
    @Autowired
    private UserService userService;

    /** 注入表单模板Service对象 */
    @Autowired
    private TemplateService templateService;

    /** 注入表单模板可见性Service对象 */
    @Autowired
    private TemplateVisibilityService templateVisibilityService;

    /** 注入表单模板布局Service对象 */
    @Autowired
    private TemplateLayoutService templateLayoutService;

    /** 注入表单实例活动Service对象 */
    @Autowired
    private InstanceActivityService instanceActivityService;

    /** 注入Service方法Service对象 */
    @Autowired
    private ServicableMethodService servicableMethodService;

    /**
     * Only the template id of the given instance is used. createInstance builds, saves and returns
     * a new entity, so other fields set on the argument are not stored. The operator must resolve
     * to a user by account name, otherwise Validate throws before anything is written.
     */
    @Override
    @Transactional
    public InstanceEntity create(InstanceEntity instance, Principal principal) {
        Validate.notNull(instance, "要创建实例的基本信息必须传入!!");
        Validate.isTrue(StringUtils.isBlank(instance.getId()), "创建实例时，其id信息不能传入");
        instance.setId(null);
        Validate.notNull(principal, "当前操作者信息必须传入");
        String userAccount = principal.getName();
        Validate.notBlank(userAccount, "当前操作者用户信息必须传入");
        UserVo user = userService.findByAccount(userAccount);
        Validate.notNull(user, "未发现操作者信息，请检查!!");
        TemplateEntity template = instance.getTemplate();
        Validate.notNull(template, "未找设定的模板信息");
        return this.createInstance(template.getId(), user, principal);
    }

    /**
     * Resolves a business template code to one template: the only match if there is just one,
     * otherwise the first match flagged as default version, otherwise the most recently created.
     * For example, three matches A, B, C created in that order with none flagged sort by
     * createTime descending as C, B, A, so C is used.
     */
    @Override
    @Transactional
    public InstanceEntity create(String templateCode, Principal principal) {
        Validate.notBlank(templateCode, "未发现指定的模板业务编号");
        List<TemplateEntity> templates = templateService.findByCode(templateCode);
        Validate.isTrue(templates != null && !templates.isEmpty(), "未发现指定模板业务编号的任何模板信息");
        Validate.notNull(principal, "当前操作者信息必须传入");
        String userAccount = principal.getName();
        Validate.notBlank(userAccount, "当前操作者用户信息必须传入");
        UserVo user = userService.findByAccount(userAccount);
        Validate.notNull(user, "未发现操作者信息，请检查!!");
        if (templates.size() == 1) {
            return this.createInstance(templates.get(0).getId(), user, principal);
        }
        TemplateEntity currentTemplate = null;
        // The count check guards the get() below, which would throw on an empty Optional if no
        // default existed.
        if (templates.stream().filter(item -> item.getDefaultVersion()).count() != 0) {
            currentTemplate = templates.stream().filter(item -> item.getDefaultVersion()).findFirst().get();
        } else {
            currentTemplate = templates.stream().sorted(Comparator.comparing(TemplateEntity::getCreateTime).reversed()).findFirst().get();
        }
        return this.createInstance(currentTemplate.getId(), user, principal);
    }

    /**
     * Builds the instance and then its first activity. Preconditions are checked in order: the
     * template exists, a layout is found for it with the argument 1, and its tstatus equals 1.
     * Domain and project name come from the template. The same timestamp is used for the instance
     * and the activity, so both share one creation time.
     */
    private InstanceEntity createInstance(String currentTemplateId, UserVo user, Principal principal) {
        Validate.notBlank(currentTemplateId, "未找设定的模板编号信息");
        TemplateEntity currentTemplate = templateService.findById(currentTemplateId);
        Validate.notNull(currentTemplate, "未找到模板id对应的模板信息，请检查!!");
        JSONObject templateLayout = templateLayoutService.findDetailsByTemplateId(currentTemplateId, Integer.valueOf(1));
        Validate.notNull(templateLayout, "当前指定的表单模板，还未确认布局信息，无法创建实例。可能的原因：从文件系统读取文件内容失败，请再次尝试或告知管理员!!");
        Validate
            .isTrue(
                currentTemplate.getTstatus() == 1, "当前指定模板的状态不正确，请检查（模板状态不能为禁用）!");
        Date currentTime = new Date();
        InstanceEntity currentInstance = new InstanceEntity();
        currentInstance.setCreateTime(currentTime);
        // Only the id is filled in on this UserEntity; the same holds for the activity's creator
        // and modifier below.
        UserEntity usere = new UserEntity();
        usere.setId(user.getId());
        currentInstance.setCreator(usere);
        currentInstance.setDomain(currentTemplate.getDomain());
        currentInstance.setPorjectName(currentTemplate.getPorjectName());
        currentInstance.setTemplate(currentTemplate);
        // The instance is saved before the visibility lookup so the activity can point at it. If
        // no "create" visibility exists, the Validate below throws after this save, inside the
        // transaction of the calling public create method.
        instanceRepository.save(currentInstance);
        TemplateVisibilityEntity visibility = templateVisibilityService
            .findByTemplateIdAndVisibilityName(currentTemplate.getId(), "create");
        Validate.notNull(visibility, "表单实例参考的模板下，没有名称为“create”的可见性配置(活动)，请检查！！");
        InstanceActivityEntity activity = new InstanceActivityEntity();
        activity.setInstance(currentInstance);
        activity.setCreateTime(currentTime);
        UserEntity creatore = new UserEntity();
        creatore.setId(user.getId());
        activity.setCreator(creatore);
        UserEntity modifyere = new UserEntity();
        modifyere.setId(user.getId());
        activity.setModifyer(modifyere);
        activity.setModifyTime(currentTime);
        // A null previous activity marks this activity as having no predecessor.
        activity.setPreviousActivity(null);
        activity.setTemplate(currentTemplate);
        activity.setTemplateVisibility(visibility);
        instanceActivityService.create(activity, principal);

        // Arrays.asList gives a fixed-size one-element list. The form-data create method below
        // requires exactly one activity here.
        currentInstance.setActivities(Arrays.asList(activity));
        return currentInstance;
    }

    /**
     * Creates the instance by template code, then runs the named service over the submitted form
     * data. formData must not be null and is changed in place: its formInstanceId key is set to
     * the new instance id before the call, so the invoked service receives that id.
     */
    @Override
    @Transactional
    public InstanceEntity create(String templateCode, Principal opUser, String serviceName, JSONObject formData,
        Map<String, Object> params) {
        Validate.notNull(formData, "传入的表单数据不可能为空!!");
        InstanceEntity currentInstance = this.create(templateCode, opUser);
        List<InstanceActivityEntity> activities = currentInstance.getActivities();
        Validate.notNull(activities, "没有成功创建表单活动实例，请检查!!");
        Validate.isTrue(activities.size() == 1, "未知的实例初始化错误（创建了多个活动），请检查!!");
        InstanceActivityEntity currentActivity = activities.get(0);
        formData.put("formInstanceId", currentInstance.getId());
        InputParamsModel model = new InputParamsModel();
        model.setParams(params);
        model.setFormData(formData);
        model.setServiceName(serviceName);
        // The activity id is taken from the single activity that createInstance built.
        model.setInstanceActivityId(currentActivity.getId());
        servicableMethodService.invoke(model, opUser);
        return currentInstance;
    }

    /**
     * A blank id yields null without a query, unlike findById.
     */
    @Override
    public InstanceEntity findDetailsById(String instanceId) {
        if (StringUtils.isBlank(instanceId)) {
            return null;
        }
        return instanceRepository.findDetailsById(instanceId);
    }

    /**
     * A filter goes into the map only when it is non-blank, or non-null for the two dates, so
     * omitted filters never reach queryPage.
     */
    @Override
    public Page<InstanceViewEntity> findByConditions(String code, String instanceId, String cversion, String domain,
        String templateName, String projectName, Date beginCreateTime, Date endCreateTime, String userName, Pageable pageable) {
        Map<String, Object> conditions = new HashMap<>();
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
        if (StringUtils.isNotBlank(projectName)) {
            conditions.put("projectName", projectName);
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
        // With no paging input, the first page of 50 rows is requested.
        if (pageable == null) {
            pageable = new PageRequest(0, 50);
        }
        return instanceViewRepositoryCustom.queryPage(pageable, conditions);
    }

    /**
     * A blank template id counts as 0 without a query.
     */
    @Override
    public int countByTemplateId(String templateId) {
        if (StringUtils.isBlank(templateId)) {
            return 0;
        }
        return instanceRepository.countByTemplateId(templateId);
    }

    /**
     * Unlike findDetailsById, a blank id makes Validate throw instead of returning null.
     */
    @Override
    public InstanceEntity findById(String id) {
        Validate.notBlank(id, "传入的实例id不能为空，请检查!!");
        return instanceRepository.findById(id);
    }
}
