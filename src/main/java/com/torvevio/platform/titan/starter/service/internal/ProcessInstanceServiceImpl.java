/*
 * Starts Flowable process instances from published process templates and keeps a business-side
 * ProcessInstanceEntity for each one, then answers queries about those instances and builds
 * diagram highlight data. The public startProcess overloads check their input and resolve a
 * template. They then call the protected template-based start logic, which relies on the
 * four-argument start: that seeds engine variables, starts the engine instance and saves a DRAFT
 * entity. After that, a switch on the template's form type attaches form data and may submit the
 * first form. Read methods combine repository queries, user lookups through a shared per-call
 * cache, and Flowable runtime and history queries; variable updates always go through the
 * instance's single process-level execution.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.service.InstanceService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.titan.starter.common.enums.MultiType;
import com.torvevio.platform.titan.starter.common.enums.ProcessInstanceState;
import com.torvevio.platform.titan.starter.common.enums.ProcessTemplateState;
import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceAttachmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeMultiEntity;
import com.torvevio.platform.titan.starter.repository.ProcessInstanceRepository;
import com.torvevio.platform.titan.starter.service.ProcessAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceAttachmentService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceOperateRecordService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceService;
import com.torvevio.platform.titan.starter.service.ProcessTaskService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateService;
import com.torvevio.platform.titan.starter.service.ProcessVariableService;
import com.torvevio.platform.titan.starter.vo.ProcessImageNodeVo;
import com.torvevio.platform.titan.starter.vo.ProcessImageVo;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Sets;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.GraphicInfo;
import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.HistoryService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.runtime.Execution;
import org.flowable.engine.runtime.ExecutionQuery;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.flowable.task.api.TaskInfo;
import org.flowable.task.api.TaskQuery;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.api.history.HistoricTaskInstanceQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;

/**
 * @description:流程实例serviceImpl
 */
public class ProcessInstanceServiceImpl implements ProcessInstanceService {

    @Autowired
    protected HistoryService historyService;

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected ProcessInstanceRepository processInstanceRepository;

    @Autowired
    protected UserService userService;

    @Autowired
    protected TaskService taskService;

    @Autowired
    protected RuntimeService runtimeService;

    /**
     * Optional because the form-engine module may be absent; it is only used in form type 1
     * branches, after platformContext.isEnableKuiper() has been checked.
     */
    @Autowired(required = false)
    protected InstanceService instanceService;

    /**
     * Optional form-template service; only the form type 1 branch of the template-based start uses
     * it, after the form-engine check.
     */
    @Autowired(required = false)
    protected TemplateService templateService;

    @Autowired
    protected PlatformContext platformContext;

    @Autowired
    protected ProcessTaskService processTaskService;

    @Autowired
    protected ProcessVariableService processVariableService;

    @Autowired
    protected ProcessTemplateService processTemplateService;

    /**
     * Optional; only the instance-based overload uses it, in its form type 1 branch, to find or
     * create the entry activity.
     */
    @Autowired(required = false)
    protected InstanceActivityService instanceActivityService;

    @Autowired
    protected ProcessAssignmentService processAssignmentService;

    @Autowired
    protected ProcessTemplateNodeService processTemplateNodeService;

    @Autowired
    protected ProcessInstanceAttachmentService processInstanceAttachmentService;

    @Autowired
    protected ProcessInstanceOperateRecordService processInstanceOperateRecordService;

    /**
     * 用于发起流程、创建流程实例
     * 包含流程的发起、表单单据信息入库、可选的表单提交操作
     *
     * @param processTemplateId
     * @param variables
     * @param principal
     * @return
     */
    @Override
    @Transactional
    public ProcessInstanceEntity startProcess(String processTemplateId, Map<String, Object> variables, Principal principal) {
        // Looks the template up by id. The protected overload repeats the published check, so a
        // template reached this way is validated twice. No form number, title or skipStart is
        // passed.
        Validate.notBlank(processTemplateId, "流程模版ID不能为空");
        ProcessTemplateEntity processTemplate = processTemplateService.findById(processTemplateId);
        Validate.notNull(processTemplate, "未找到流程模版");
        Validate.isTrue(processTemplate.getProcessState().equals(ProcessTemplateState.PUBLISHED.getState()),
                "流程模版未发布，不能发起流程");
        // Because formNo is null, the duplicate form-number check in the protected overload is
        // skipped. For form type 1 the created form instance id then becomes the form number.
        return startProcess(processTemplate, null, null, variables, principal, false);
    }

    /**
     * 用于发起流程、创建流程实例
     * 包含流程的发起、表单单据信息入库、可选的表单提交操作
     *
     * @param processKey 流程key
     * @param formNo     单号
     * @param variables  参数
     * @param principal  用户信息
     * @param skipStart  是否跳过开始的审批，如果为true，包括流程的提交、表单的提交操作
     * @return
     */
    @Override
    @Transactional
    public ProcessInstanceEntity startProcess(String processKey, String formNo, String formTitle, Map<String, Object> variables, Principal principal, boolean skipStart) {
        // Here formNo is mandatory, so the protected overload always runs its duplicate check for
        // this key and number.
        Validate.notBlank(processKey, "流程key不能为空!!!");
        Validate.notBlank(formNo, "表单编号不能为空");
        // The latest deployed template for the key is used; its published state is checked inside
        // the protected overload.
        ProcessTemplateEntity template = processTemplateService.findLatestDeployByProcessKey(processKey);
        Validate.notNull(template, "未找到发布的流程");
        return startProcess(template, formNo, formTitle, variables, principal, skipStart);
    }

    /**
     * 基于已有的表单实例发起流程
     *
     * @param processKey
     * @param formInstanceId
     * @param formNo
     * @param formTitle
     * @param visibility
     * @param variables
     * @param principal
     * @param skipStart
     * @return
     */
    @Override
    @Transactional
    public ProcessInstanceEntity startProcess(String processKey, String formInstanceId, String formNo, String formTitle, String visibility, Map<String, Object> variables, Principal principal, boolean skipStart) {
        Validate.notBlank(processKey, "流程key不能为空!!!");

        Validate.notBlank(formInstanceId, "表单实例ID不能为空");
        Validate.notBlank(formNo, "表单编号不能为空");
        Validate.notBlank(visibility, "可见性不能为空");
        // Rejects a second instance with the same process key and form number, e.g. key "leave"
        // and number "F1" may be started only once.
        long count = this.processInstanceRepository.countByProcessKeyAndFormNo(processKey, formNo);
        Validate.isTrue(count == 0, "当前表单单号已提交，请更换单号！！");

        // The applicant comes from the security context, while principal is only used for the
        // submit call and as the activity owner below.
        UserVo user = SecurityUtils.getCurrentUser();
        ProcessTemplateEntity template = processTemplateService.findLatestDeployByProcessKey(processKey);
        Validate.notNull(template, "未找到发布的流程");

        // Unlike the template-based path, which always passes "create", the caller's visibility is
        // stored as the instance's default visibility.
        ProcessInstanceEntity instance = startProcess(template, user, variables, visibility);
        // These form fields are set after the entity was first saved, so they reach storage only
        // through the saves in cases 0 and 1.
        instance.setFormInstanceId(formInstanceId);
        instance.setFormNo(formNo);
        instance.setFormTitle(formTitle);

        switch (template.getFormType()) {
            // Plain forms are submitted at once through the task service, and only then is the
            // entity with the form fields saved.
            case 0:
                processTaskService.handleSubmitForm(instance.getProcessInstanceId(), principal, null);
                this.processInstanceRepository.save(instance);
                break;
            case 1: {
                Validate.isTrue(this.platformContext.isEnableKuiper(), "应用未启用表单引擎模块，不能创建表单实例的流程");
                InstanceEntity formInstance = this.instanceService.findDetailsById(formInstanceId);
                Validate.notNull(formInstance, "未找到对应的表单实例");
                //获取入口活动实例
                Set<InstanceActivityEntity> activities = this.instanceActivityService.findByInstanceIdAndVisibility(formInstanceId, visibility);
                InstanceActivityEntity activity;
                if (CollectionUtils.isEmpty(activities)) {
                    // StringUtils.join on an array uses no separator, so form instance "f42" gets
                    // task code "f42DEFAULT_START".
                    String taskCode = StringUtils.join(new String[]{formInstance.getId(), "DEFAULT_START"});
                    activity = this.instanceActivityService.create(taskCode, formInstance.getId(), visibility, principal.getName());
                } else {
                    // With several matching activities the first element of the returned set is
                    // taken, so which one wins depends on that set's iteration order.
                    activity = activities.iterator().next();
                }
                // Links the process instance to the form activity that represents its creation
                // step.
                instance.setFormCreateActivityId(activity.getId());
                this.processInstanceRepository.save(instance);
                break;
            }
            default:
                break;
        }
        // Submits the start step right away when the caller asks to skip it.
        if (skipStart) {
            processTaskService.handleSubmitForm(instance.getProcessInstanceId(), principal, null);
        }
        return instance;
    }

    /**
     * 发起流程的逻辑
     *
     * @param processTemplate
     * @param formNo
     * @param variables
     * @param principal
     * @param skipStart
     * @return
     */
    protected ProcessInstanceEntity startProcess(ProcessTemplateEntity processTemplate, String formNo, String formTitle, Map<String, Object> variables, Principal principal, boolean skipStart) {
        // The applicant is the current security-context user, not the passed principal; principal
        // is used only for form submission.
        UserVo user = SecurityUtils.getCurrentUser();
        Validate.notNull(processTemplate, "流程模版对象不存在");
        Validate.isTrue(processTemplate.getProcessState().equals(ProcessTemplateState.PUBLISHED.getState()),
                "流程模版未发布，不能发起流程");
        // A blank form number skips the uniqueness check, since form type 1 may fill the number in
        // later from the form instance id.
        if (StringUtils.isNotBlank(formNo)) {
            long count = this.processInstanceRepository.countByProcessKeyAndFormNo(processTemplate.getProcessKey(), formNo);
            Validate.isTrue(count == 0, "当前表单单号已提交，请更换单号！！");
        }

        // The engine instance is started and a DRAFT entity is saved before any form handling, so
        // the process instance id is available for the task code below.
        ProcessInstanceEntity instanceEntity = startProcess(processTemplate, user, variables, "create");

        //更新审批人信息
        Set<ProcessAssignmentEntity> currentAssignments = this.processTaskService.findCurrentAssignments(instanceEntity);
        instanceEntity.setCurrentAssignments(currentAssignments);

        // The form type selects the handling: 0 saves the form fields and submits immediately, 1
        // creates a form-engine instance, 2 saves the fields without submitting. Any other value
        // keeps only the save done at start.
        switch (processTemplate.getFormType()) {
            // Saving happens before handleSubmitForm so the submit step can read the form number
            // and title.
            case 0:
                instanceEntity.setFormNo(formNo);
                instanceEntity.setFormTitle(formTitle);
                this.processInstanceRepository.save(instanceEntity);
                processTaskService.handleSubmitForm(instanceEntity.getProcessInstanceId(), principal, null);
                break;
            case 1: {
                Validate.isTrue(this.platformContext.isEnableKuiper(), "应用未启用表单引擎模块，不能创建表单模版的流程");
                TemplateEntity template = this.templateService.findById(processTemplate.getFormTemplateId());
                Validate.notNull(template, "未找到配置的表单模版");
                InstanceEntity instance = new InstanceEntity();
                template.setId(processTemplate.getFormTemplateId());
                instance.setTemplate(template);
                // Task code is the engine process instance id followed by "DEFAULT_START", e.g.
                // "7501" becomes "7501DEFAULT_START".
                String taskCode = StringUtils.join(new String[]{instanceEntity.getProcessInstanceId(), "DEFAULT_START"});
                // The form instance is created from the configured form template, owned by the
                // applicant's account.
                instance = this.instanceService.createByTemplateId(processTemplate.getFormTemplateId(), taskCode, user.getAccount());
                // A blank form number falls back to the new form instance id.
                formNo = StringUtils.isBlank(formNo) ? instance.getId() : formNo;
                // Only a null title falls back to the form template's name; an empty title is kept
                // as is.
                formTitle = ObjectUtils.defaultIfNull(formTitle, template.getName());
                instanceEntity.setFormInstanceId(instance.getId());
                instanceEntity.setFormNo(formNo);
                instanceEntity.setFormTitle(formTitle);
                // The first activity of the new form instance is recorded as its creation
                // activity.
                instanceEntity.setFormCreateActivityId(instance.getActivities().get(0).getId());
                this.processInstanceRepository.save(instanceEntity);
                break;
            }
            // Form type 2 stores the form number and title, but nothing is submitted unless
            // skipStart is set.
            case 2:
                instanceEntity.setFormNo(formNo);
                instanceEntity.setFormTitle(formTitle);
                this.processInstanceRepository.save(instanceEntity);
                break;
            default:
                break;
        }
        if (skipStart) {
            processTaskService.handleSubmitForm(instanceEntity.getProcessInstanceId(), principal, null);
        }
        return instanceEntity;
    }

    /**
     * 发起流程
     *
     * @param processTemplate
     * @param user
     * @param variables
     * @return
     */
    protected ProcessInstanceEntity startProcess(ProcessTemplateEntity processTemplate, UserVo user, Map<String, Object> variables, String visibility) {
        // A null map is replaced, but a non-null caller map is filled in place, so the caller sees
        // the added entries.
        if (variables == null) {
            variables = new HashMap<>(16);
        }
        // Applicant value is "username:" followed by the account, e.g. account "u01" gives
        // "username:u01".
        variables.put("applicantUser", StringUtils.join(new String[]{"username:", user.getAccount()}));
        // Template variables are added after the caller's variables, so on a key clash the
        // template's value wins.
        Map<String, Object> templateVariables = this.processVariableService.getVariablesByTargetId(processTemplate.getId());
        variables.putAll(templateVariables);
        // Multi-instance assignment lists are added last and override any earlier entry with the
        // same "_mi_assignments" key.
        initInstanceMultiVariable(processTemplate, variables);

        // 发起流程实例相关
        ProcessInstance processInstance = runtimeService.startProcessInstanceById(processTemplate.getProcessDefinitionId(), variables);
        Date nowTime = new Date();
        ProcessInstanceEntity instanceEntity = new ProcessInstanceEntity();
        // projectName is set again from the template below, so the template's project name is the
        // value that is kept.
        instanceEntity.setProjectName(platformContext.getAppName());
        instanceEntity.setApplicantUser(user);
        instanceEntity.setApplicantAccount(user.getAccount());
        instanceEntity.setCreateTime(nowTime);
        instanceEntity.setModifyTime(nowTime);
        instanceEntity.setDefaultVisibility(visibility);
        // The engine start time becomes the latest submit time, which the image queries later use
        // as a cutoff for the current round.
        instanceEntity.setLatestSubmitTime(processInstance.getStartTime());
        instanceEntity.setProcessInstanceId(processInstance.getProcessInstanceId());
        instanceEntity.setProcessState(ProcessInstanceState.DRAFT.getState());
        instanceEntity.setProcessTemplate(processTemplate);
        instanceEntity.setProjectName(processTemplate.getProjectName());
        // Current nodes are looked up from the entity, so this call must come after the process
        // instance id has been set on it.
        Set<ProcessTemplateNodeEntity> nodes = this.processTaskService.findCurrentNodes(instanceEntity);
        instanceEntity.setCurrentNodes(nodes);
        instanceEntity.setLatestOperateTime(nowTime);
        this.processInstanceRepository.save(instanceEntity);
        return instanceEntity;
    }

    @Override
    public Set<ProcessInstanceEntity> findByFormNo(String formNo) {
        // A blank number returns an empty set instead of null, so callers can iterate the result
        // without a check.
        if (StringUtils.isBlank(formNo)) {
            return Sets.newHashSet();
        }
        return this.processInstanceRepository.findByFormNo(formNo);
    }

    /**
     * 通过流程key及单号，获取当次流程实例对象信息
     *
     * @param processKey 流程key
     * @param formNo     单号
     */
    @Override
    public ProcessInstanceEntity findByProcessKeyAndFormNo(String processKey, String formNo) {
        // Returns null when either argument is blank, without querying.
        if (StringUtils.isAnyBlank(processKey, formNo)) {
            return null;
        }
        return this.processInstanceRepository.findByProcessKeyAndFromNo(processKey, formNo);
    }

    /**
     * 设置会签人(如果没有会签人告诉引擎他们是空的)
     *
     * @param processTemplate
     * @param variables
     */
    @Override
    public Map<String, Object> initInstanceMultiVariable(ProcessTemplateEntity processTemplate, Map<String, Object> variables) {
        // A null variable map is replaced by a new one, which is returned; otherwise the passed
        // map is modified and returned.
        Validate.notNull(processTemplate, "流程模版不能为空");
        if (variables == null) {
            variables = new HashMap<>(16);
        }
        // Every node of the template is scanned, and only those with a multi-instance setting
        // other than NONE_MULTI produce a variable.
        Set<ProcessTemplateNodeEntity> nodes = processTemplateNodeService.findDetailsByProcessTemplateId(processTemplate.getId());
        for (ProcessTemplateNodeEntity node : nodes) {
            ProcessTemplateNodeMultiEntity multi = node.getProcessTemplateNodeMulti();
            if (multi == null || multi.getMiType().equals(MultiType.NONE_MULTI.getType())) {
                continue;
            }
            // The variable name is the node id followed by "_mi_assignments", e.g. node "approve1"
            // gives "approve1_mi_assignments".
            String collection = StringUtils.join(new String[]{node.getProcessNodeId(), "_mi_assignments"});
            // Preset nodes get their configured assignment strings; the others get an empty list,
            // so the collection variable always exists for the engine.
            if (Boolean.TRUE.equals(multi.getPresetMiAssignments())) {
                List<String> assignments = multi.getAssignments().stream().map(ProcessAssignmentEntity::getAssignment).collect(Collectors.toList());
                variables.put(collection, assignments);
            } else {
                variables.put(collection, new ArrayList<>());
            }
        }
        return variables;
    }

    @Override
    @Transactional
    public void initInstanceMulti(ProcessInstanceEntity processInstance) {
        // Targets the one process-level execution; singleResult fails if the query matches more
        // than one.
        Execution processExecution = this.runtimeService.createExecutionQuery().processInstanceId(processInstance.getProcessInstanceId()).onlyProcessInstanceExecutions().singleResult();
        Validate.notNull(processExecution, "未找到流程实例的执行实例对象");
        // All current variables are read, overlaid with the multi-instance lists, and written back
        // as a whole.
        Map<String, Object> variables = this.runtimeService.getVariables(processExecution.getId());
        initInstanceMultiVariable(processInstance.getProcessTemplate(), variables);
        this.runtimeService.setVariables(processExecution.getId(), variables);
    }

    /**
     * 通过业务（flowable）流程Id查询业务流程实例
     *
     * @param processInstanceId
     * @return
     */
    @Override
    public ProcessInstanceEntity findByProcessInstanceId(String processInstanceId) {
        return this.processInstanceRepository.findByProcessInstanceId(processInstanceId);
    }

    /**
     * 增加或者修改流程实例
     *
     * @param processInstance 流程实例
     * @return
     */
    @Override
    @Transactional
    public ProcessInstanceEntity save(ProcessInstanceEntity processInstance) {
        return this.processInstanceRepository.save(processInstance);
    }

    /**
     * 更新当前的流程实例
     *
     * @param processInstance   流程实例对象
     * @param user              操作人
     * @param currentNode       当前节点信息
     * @param nextAssignments   下一节点的办理人信息
     * @param nextNodes         下一节点信息
     * @param state             状态
     */
    @Override
    @Transactional
    public ProcessInstanceEntity update(ProcessInstanceEntity processInstance, UserVo user, ProcessTemplateNodeEntity currentNode,
                                        Set<ProcessAssignmentEntity> nextAssignments, Set<ProcessTemplateNodeEntity> nextNodes, Integer state) {
        Validate.notNull(processInstance, "流程实例不能为空");
        Validate.notNull(user, "用户信息不能为空");
        Validate.notNull(state, "状态信息不能为空");
        // A single timestamp is shared by the modify time, the latest operate time and, for
        // terminal states, the end time.
        Date nowTime = new Date();
        processInstance.setModifyTime(nowTime);
        processInstance.setLatestOperateTime(nowTime);
        processInstance.setLatestAssignment(user);
        processInstance.setLatestAssignmentAccount(user.getAccount());
        processInstance.setLatestNode(currentNode);
        processInstance.setCurrentAssignments(nextAssignments);
        processInstance.setCurrentNodes(nextNodes);
        processInstance.setProcessState(state);
        // End time is set only for COMPLETED, STOPPED or CANCELED; for any other state the stored
        // end time is left as it was.
        if (state.equals(ProcessInstanceState.COMPLETED.getState())
                || state.equals(ProcessInstanceState.STOPPED.getState())
                || state.equals(ProcessInstanceState.CANCELED.getState())) {

            processInstance.setEndTime(nowTime);
        }
        this.processInstanceRepository.save(processInstance);
        return processInstance;
    }

    /**
     * 根据流程实例和分页信息获取流程实例
     *
     * @param pageable 分页对象
     * @param isApplicant 是否申请人
     * @param principal 当前用户信息
     * @param processInstance 流程实例条件
     * @return
     */
    @Override
    public Page<ProcessInstanceEntity> findByConditions(Pageable pageable, ProcessInstanceEntity processInstance, Principal principal, Boolean isApplicant) {
        // A null condition becomes an empty entity. The passed condition object is modified, so it
        // is always limited to the current application's project.
        processInstance = ObjectUtils.defaultIfNull(processInstance, new ProcessInstanceEntity());
        processInstance.setProjectName(this.platformContext.getAppName());

        // When isApplicant is true, results are limited to instances applied for by the current
        // security-context user.
        if (Boolean.TRUE.equals(isApplicant)) {
            UserVo user = SecurityUtils.getCurrentUser();
            processInstance.setApplicantUser(user);
            processInstance.setApplicantAccount(user.getAccount());
        }
        Page<ProcessInstanceEntity> page = this.processInstanceRepository.findByConditions(pageable, processInstance);
        // For each row, current assignments are loaded by entity id, and users are resolved
        // through one cache shared across the page, so a repeated account is looked up once.
        if (!CollectionUtils.isEmpty(page.getContent())) {
            Map<String, UserVo> cache = new HashMap<>();
            for (ProcessInstanceEntity processInstanceEntity : page.getContent()) {
                Set<ProcessAssignmentEntity> currentAssignments = this.processAssignmentService.findByResourceId(processInstanceEntity.getId());
                processInstanceEntity.setCurrentAssignments(currentAssignments);
                loadUser(processInstanceEntity, cache);
            }
        }
        return page;
    }

    /**
     * 通过流程实例获取流程的详细信息
     *
     * @param processInstanceId 流程实例ID
     * @return
     */
    @Override
    public ProcessInstanceEntity findDetailsByProcessInstanceId(String processInstanceId) {
        // Returns null for a blank id or when no business instance exists.
        if (StringUtils.isBlank(processInstanceId)) {
            return null;
        }
        // The template is loaded before the instance; it replaces the instance's template only at
        // the end, after loadUser has already run.
        ProcessTemplateEntity processTemplate = this.processTemplateService.findDetailsByProcessInstanceId(processInstanceId);
        ProcessInstanceEntity processInstance = processInstanceRepository.findDetailsByProcessInstanceId(processInstanceId);
        if (processInstance == null) {
            return null;
        }
        // A fresh cache is used, so this lookup shares no users with other calls.
        loadUser(processInstance, new HashMap<>());
        Set<ProcessTemplateNodeEntity> currentNodes = processTemplateNodeService.findCurrentNodesByProcessInstanceId(processInstanceId);
        Set<ProcessInstanceOperateRecordEntity> records = processInstanceOperateRecordService.findDetailsByProcessInstanceId(processInstanceId);
        Set<ProcessInstanceAttachmentEntity> attachments = processInstanceAttachmentService.findDetailsByProcessInstanceId(processInstanceId);
        Set<ProcessAssignmentEntity> currentAssignments = this.processAssignmentService.findByResourceId(processInstance.getId());
        processInstance.setCurrentAssignments(currentAssignments);
        processInstance.setCurrentNodes(currentNodes);
        processInstance.setRecords(records);
        processInstance.setAttachments(attachments);
        processInstance.setProcessTemplate(processTemplate);
        return processInstance;
    }

    @Override
    public void loadUser(ProcessInstanceEntity processInstance, Map<String, UserVo> cache) {
        // Null instances are ignored.
        if (processInstance == null) {
            return;
        }
        // A null cache is replaced by a local map, so lookups made here are not visible to the
        // caller.
        cache = ObjectUtils.defaultIfNull(cache, new HashMap<>());
        String applicantAccount = processInstance.getApplicantAccount();
        String latestAssignmentAccount = processInstance.getLatestAssignmentAccount();
        // Each account is checked in the cache first; only non-null results from userService are
        // cached, so an unknown account is queried again on the next call.
        UserVo applicant = cache.get(applicantAccount);
        if (applicant == null) {
            applicant = this.userService.findByAccount(applicantAccount);
            if (applicant != null) {
                cache.put(applicantAccount, applicant);
            }
        }
        UserVo latestAssignment = cache.get(latestAssignmentAccount);
        if (latestAssignment == null) {
            latestAssignment = this.userService.findByAccount(processInstance.getLatestAssignmentAccount());
            if (latestAssignment != null) {
                cache.put(latestAssignmentAccount, latestAssignment);
            }
        }
        processInstance.setApplicantUser(applicant);
        processInstance.setLatestAssignment(latestAssignment);
        // The template's users are resolved with the same cache, so accounts shared with the
        // instance are not fetched twice.
        this.processTemplateService.loadUser(processInstance.getProcessTemplate(), cache);
    }

    @Override
    public ProcessImageVo findImageInfoByProcessInstanceId(String processInstanceId) {
        // Template, business instance and BPMN model must all exist, otherwise Validate throws.
        ProcessTemplateEntity processTemplate = this.processTemplateService.findDetailsByProcessInstanceId(processInstanceId);
        Validate.notNull(processTemplate, "未找到流程模版对象");
        ProcessInstanceEntity processInstance = findDetailsByProcessInstanceId(processInstanceId);
        Validate.notNull(processInstance, "未找到流程实例对象");
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processTemplate.getProcessDefinitionId());
        Validate.notNull(bpmnModel, "未找到流程设计图资源对象");
        List<String> highLightedFlows = new ArrayList<>();
        List<String> highLightedHisActivities = new ArrayList<>();
        // Only finished activities that ended after the latest submit time count, so history from
        // earlier rounds before a resubmission is not highlighted.
        List<HistoricActivityInstance> list = historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstanceId).finishedAfter(processInstance.getLatestSubmitTime()).finished().list();
        List<Task> tasks = this.processTaskService.findCurrentTasks(processInstanceId);
        // Active task definition keys are the currently highlighted activities.
        List<String> highLightedActivities = tasks.stream().map(TaskInfo::getTaskDefinitionKey).collect(Collectors.toList());
        list.forEach(activityInstance -> {
            // Finished sequence flows go to the flow list; every other finished activity type goes
            // to the historic activity list.
            if (activityInstance.getActivityType().equals("sequenceFlow")) {
                highLightedFlows.add(activityInstance.getActivityId());
            } else {
                highLightedHisActivities.add(activityInstance.getActivityId());
            }
        });
        // Only the first process of the model is used. Its start event and outgoing lines are
        // added to both lists, so the start is always shown as passed.
        List<String> activities = processTemplateService.getStartEventAndOutLine(bpmnModel.getProcesses().get(0));
        highLightedFlows.addAll(activities);
        highLightedHisActivities.addAll(activities);
        ProcessImageVo processImage = new ProcessImageVo();
        processImage.setProcessXml(processTemplate.getProcessXml());
        // Each list is sent as one comma-separated string, e.g. flows "f1" and "f2" become
        // "f1,f2".
        processImage.setHighLightedFlows(StringUtils.join(highLightedFlows, ","));
        processImage.setHighLightedActivities(StringUtils.join(highLightedActivities, ","));
        processImage.setHighLightedHisActivities(StringUtils.join(highLightedHisActivities, ","));
        // Per-user-task details such as state, assignees, times and records are added alongside
        // the highlight strings.
        Set<ProcessImageNodeVo> imageNodes = getProcessImageNodes(bpmnModel, processInstance);
        processImage.setImageNodes(imageNodes);
        return processImage;
    }

    @Override
    public Map<String, Object> setProcessVariables(String processInstanceId, Map<String, Object> variables) {
        // Variables can only be set on instances that are not COMPLETED, STOPPED or CANCELED.
        Validate.notBlank(processInstanceId, "流程实例ID不能为空！");
        ProcessInstanceEntity processInstance = this.processInstanceRepository.findByProcessInstanceId(processInstanceId);
        Validate.notNull(processInstance, "未找到流程实例对象");
        Validate.isTrue(!processInstance.getProcessState().equals(ProcessInstanceState.COMPLETED.getState()), "流程已完成，不能设置变量");
        Validate.isTrue(!processInstance.getProcessState().equals(ProcessInstanceState.STOPPED.getState()), "流程已终止，不能设置变量");
        Validate.isTrue(!processInstance.getProcessState().equals(ProcessInstanceState.CANCELED.getState()), "流程已撤销，不能设置变量");
        // Variables are read from and written to the process-level execution, so they are
        // instance-wide rather than local to a task.
        Execution execution = this.runtimeService.createExecutionQuery().processInstanceId(processInstanceId).onlyProcessInstanceExecutions().singleResult();
        Validate.notNull(execution, "未找到流程实例执行对象");
        Map<String, Object> oldVariables = this.runtimeService.getVariables(execution.getId());
        // A null or empty input returns the current variables and writes nothing.
        if (CollectionUtils.isEmpty(variables)) {
            return oldVariables;
        }
        // New values override old ones key by key, and the full merged map is written back.
        oldVariables.putAll(variables);
        this.runtimeService.setVariables(execution.getId(), oldVariables);
        return oldVariables;
    }

    @Override
    public Map<String, Object> findVariablesByProcessInstanceId(String processInstanceId) {
        // Null is returned for a blank id, an unknown business instance, or when the engine has no
        // process-level execution for the id.
        if (StringUtils.isBlank(processInstanceId)) {
            return null;
        }
        ProcessInstanceEntity processInstance = this.processInstanceRepository.findByProcessInstanceId(processInstanceId);
        if (processInstance == null) {
            return null;
        }
        ExecutionQuery executionQuery = this.runtimeService.createExecutionQuery();
        Execution execution = executionQuery.processInstanceId(processInstanceId).onlyProcessInstanceExecutions().singleResult();
        if (execution == null) {
            return null;
        }
        return this.runtimeService.getVariables(execution.getId());
    }


    /**
     * 获取用户节点
     *
     * @param bpmnModel
     * @param processInstance
     * @return
     */
    protected Set<ProcessImageNodeVo> getProcessImageNodes(BpmnModel bpmnModel, ProcessInstanceEntity processInstance) {
        // Builds one node entry per user task; a HashSet is used, so the result has no order.
        Set<ProcessImageNodeVo> nodes = new HashSet<>();
        ProcessTemplateEntity processTemplate = processInstance.getProcessTemplate();
        // Only the first process in the model is inspected.
        org.flowable.bpmn.model.Process process = bpmnModel.getProcesses().get(0);
        Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
        Set<UserTask> userTasks = getProcessUserTasks(process);
        for (UserTask userTask : userTasks) {
            ProcessImageNodeVo imageNode = new ProcessImageNodeVo();
            initNodeTaskInfo(imageNode, processInstance, userTask.getId());
            // Position and size come from the BPMN diagram's location map, keyed by the task
            // element id.
            GraphicInfo graphicInfo = locationMap.get(userTask.getId());
            imageNode.setX(graphicInfo.getX());
            imageNode.setY(graphicInfo.getY());
            imageNode.setWidth(graphicInfo.getWidth());
            imageNode.setHeight(graphicInfo.getHeight());
            // Node configuration and operation records are looked up by the same element id for
            // this template and instance.
            ProcessTemplateNodeEntity node = this.processTemplateNodeService.findDetailByProcessTemplateIdAndProcessNodeId(processTemplate.getId(), userTask.getId());
            Set<ProcessInstanceOperateRecordEntity> records = processInstanceOperateRecordService.findByProcessInstanceIdAndProcessNodeId(processInstance.getProcessInstanceId(), userTask.getId());
            imageNode.setNode(node);
            imageNode.setRecords(records);
            nodes.add(imageNode);
        }
        return nodes;
    }

    /**
     * 通过流程实例及任务定义Key查询本环节的开始时间、结束时间及当前的任务
     *
     * @param imageNode
     * @param processInstance
     * @param taskDefinitionKey
     * @return
     */
    protected ProcessImageNodeVo initNodeTaskInfo(ProcessImageNodeVo imageNode, ProcessInstanceEntity processInstance, String taskDefinitionKey) {
        // Historic tasks for this node are ordered newest first; the start and end times below
        // depend on this order.
        HistoricTaskInstanceQuery query = historyService
                .createHistoricTaskInstanceQuery()
                .processInstanceId(processInstance.getProcessInstanceId())
                .taskDefinitionKey(taskDefinitionKey)
                .orderByHistoricTaskInstanceStartTime()
                .desc();
        // Nodes other than "DEFAULT_START" only count tasks created after the latest submit time,
        // while the start node keeps all of its history.
        if (!taskDefinitionKey.equals("DEFAULT_START")) {
            query.taskCreatedAfter(processInstance.getLatestSubmitTime());
        }
        List<HistoricTaskInstance> taskInstances = query.list();
        // At most one active task is fetched, since only whether one exists is needed.
        List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).taskDefinitionKey(taskDefinitionKey).listPage(0, 1);
        // State 1 means the node has history but no active task; state 0 covers both an active
        // node and one never reached.
        if (CollectionUtils.isEmpty(tasks) && !CollectionUtils.isEmpty(taskInstances)) {
            imageNode.setState(1);
        } else {
            imageNode.setState(0);
        }
        // With no history in range, only the state is set, and assignees and times stay empty.
        if (CollectionUtils.isEmpty(taskInstances)) {
            return imageNode;
        }

        StringBuilder assignments = new StringBuilder();
        StringBuilder assignmentNames = new StringBuilder();
        Set<String> assignmentSet = new HashSet<>();
        for (int i = 0; i < taskInstances.size(); i++) {
            HistoricTaskInstance taskInstance = taskInstances.get(i);
            String assignee = taskInstance.getAssignee();
            // An open historic task without an assignee falls back to the runtime task's assignee.
            if (StringUtils.isBlank(assignee) && taskInstance.getEndTime() == null) {
                Task task = taskService.createTaskQuery().taskId(taskInstance.getId()).singleResult();
                if (task != null) {
                    assignee = task.getAssignee();
                }
            }
            // Assignees are deduplicated and joined with "|", e.g. tasks by a, b, a give "a|b",
            // with display names kept in the same order.
            if (!assignmentSet.contains(assignee)) {
                assignmentSet.add(assignee);
                if (assignments.length() > 0) {
                    assignments.append("|");
                    assignmentNames.append("|");
                }
                assignments.append(assignee);
                // The display name comes from the matching assignment record; when there is none,
                // the placeholder "无审批人" keeps the two strings aligned.
                ProcessAssignmentEntity assignment = this.processAssignmentService.findAssignment(assignee);
                if (assignment != null) {
                    assignmentNames.append(assignment.getAssignmentName());
                } else {
                    assignmentNames.append("无审批人");
                }

            }
        }
        imageNode.setAssignments(assignments.toString());
        imageNode.setAssignmentNames(assignmentNames.toString());
        // With newest-first order, the last element holds the earliest start and the first holds
        // the newest end. The end time is null while the newest task is still open.
        imageNode.setStartTime(taskInstances.get(taskInstances.size() - 1).getCreateTime());
        imageNode.setEndTime(taskInstances.get(0).getEndTime());
        return imageNode;
    }

    /**
     * 获取流程实例中节点的用户任务集合
     *
     * @param process
     * @return
     */
    protected Set<UserTask> getProcessUserTasks(org.flowable.bpmn.model.Process process) {
        // Only the direct flow elements of the process are scanned; the code does not descend into
        // nested containers.
        Set<UserTask> userTasks = new HashSet<>();
        Collection<FlowElement> flowElements = process.getFlowElements();
        // Elements are filtered by type, so gateways, events and flows are skipped.
        for (FlowElement flowElement : flowElements) {
            if (flowElement instanceof UserTask) {
                UserTask userTask = (UserTask) flowElement;
                userTasks.add(userTask);
            }
        }
        return userTasks;
    }


}
