/*
 * Runs the approval operations of a Flowable-based workflow: form submission, approval, rejection,
 * moving back, retrieval, cancellation, stopping, transfer, carbon copy, and adding or removing
 * multi-instance signers, plus to-do, done and task-detail queries. Most operations share one
 * sequence. They check that the logged-in user owns the task and store the operation code in the
 * variable currentOperateBtn. They then drive the engine through TaskService or RuntimeService,
 * resync the platform ProcessInstanceEntity through processInstanceService.update with assignees
 * and nodes read from the live tasks, and write an operate record. Graph helpers walk the BPMN
 * model to repair parallel-gateway executions and remove history when the process is moved
 * backwards. Multi-instance membership is kept in variables named after the task key, with the
 * suffix _mi_assignments at process scope and _mi_completed_assignments local to the
 * multi-instance parent execution.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.handle.request.PrincipalHandle;
import com.torvevio.platform.core.service.invoke.handle.request.TransactionalHandle;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.service.DynamicInstanceService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.titan.starter.command.ChangeTaskAssigneeCmd;
import com.torvevio.platform.titan.starter.command.ProphesyMultiCompletionBeforeRejectCmd;
import com.torvevio.platform.titan.starter.common.Constants;
import com.torvevio.platform.titan.starter.common.enums.ProcessFormType;
import com.torvevio.platform.titan.starter.common.enums.ProcessInstanceState;
import com.torvevio.platform.titan.starter.common.enums.TaskOperateBtn;
import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessCarbonCopyEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.repository.internal.ExecutionRepositoryCustom;
import com.torvevio.platform.titan.starter.repository.internal.HistoricActivityInstanceRepositoryCustom;
import com.torvevio.platform.titan.starter.repository.internal.ProcessTaskRepositoryCustom;
import com.torvevio.platform.titan.starter.service.ProcessAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessCarbonCopyService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceOperateRecordService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceService;
import com.torvevio.platform.titan.starter.service.ProcessTaskService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateService;
import com.torvevio.platform.titan.starter.service.invoke.model.ProcessInputParamsModel;
import com.torvevio.platform.titan.starter.vo.TaskVo;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Sets;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.MultiInstanceLoopCharacteristics;
import org.flowable.bpmn.model.ParallelGateway;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.HistoryService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.history.HistoricActivityInstanceQuery;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.impl.RuntimeServiceImpl;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.flowable.engine.runtime.Execution;
import org.flowable.engine.runtime.ExecutionQuery;
import org.flowable.task.api.Task;
import org.flowable.task.api.TaskInfo;
import org.flowable.task.api.TaskQuery;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.api.history.HistoricTaskInstanceQuery;
import org.flowable.task.service.impl.persistence.entity.TaskEntityImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;

public class ProcessTaskServiceImpl implements ProcessTaskService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTaskServiceImpl.class);

	/**
	 * execution相关的方法
	 */
	@Autowired
	protected ExecutionRepositoryCustom executionRepositoryCustom;

	/**
	 * Backs the paged to-do and done queries. Both are scoped by the platform application name.
	 */
	@Autowired
	protected ProcessTaskRepositoryCustom processTaskRepositoryCustom;

	/**
	 * Deletes historic activity rows directly when a reject, move back or retrieve has to erase
	 * the current round's history.
	 */
	@Autowired
	protected HistoricActivityInstanceRepositoryCustom historicActivityInstanceRepositoryCustom;

	@Autowired
	protected UserService userService;

	@Autowired
	protected TaskService taskService;

	@Autowired
	protected HistoryService historyService;

	@Autowired
	protected RuntimeService runtimeService;

	@Autowired
	protected PlatformContext platformContext;

	/**
	 * Optional bean, so it may be null when no form engine is present. handleTaskByInvoke reaches
	 * it only after checking platformContext.isEnableKuiper().
	 */
	@Autowired(required = false)
	protected TemplateService templateService;

	@Autowired
	protected RepositoryService repositoryService;

	/**
	 * Used to look up this service as a container bean, so handleTask can call handleTaskByInvoke
	 * through the bean rather than as a plain self-call.
	 */
	@Autowired
	protected ApplicationContext applicationContext;

	@Autowired
	protected ProcessInstanceService processInstanceService;

	@Autowired
	protected ProcessTemplateService processTemplateService;

	@Autowired
	protected DynamicInstanceService dynamicInstanceService;

	/**
	 * Invokes the named service method that saves a static form's data. The method is chosen by
	 * ProcessInputParamsModel.getFormServiceName().
	 */
	@Autowired
	protected ServicableMethodService servicableMethodService;

	@Autowired
	protected ProcessAssignmentService processAssignmentService;

	@Autowired
	protected ProcessCarbonCopyService processCarbonCopyService;

	@Autowired
	protected ProcessTemplateNodeService processTemplateNodeService;

	@Autowired
	protected ProcessInstanceOperateRecordService processInstanceOperateRecordService;

	/**
	 * Entry point for a button operation. It repeats the basic checks and then calls
	 * handleTaskByInvoke on the bean fetched from the context. Spring interception does not apply
	 * to calls made on this, so a direct call would skip the request handles declared on
	 * handleTaskByInvoke.
	 */
	@Override
	@Transactional(rollbackOn = Exception.class)
	public Object handleTask(ProcessInputParamsModel model) throws InvokeProxyException {
		Validate.notNull(model, "如参对象不能为空");
		Validate.notBlank(model.getBtn(), "btn参数不能为空");
		Validate.notBlank(model.getProcessInstanceId(), "流程实例ID不能为空");

		// The interface bean is resolved on every call. The lookup fails if more than one
		// ProcessTaskService bean is registered.
		ProcessTaskService processTaskService = applicationContext.getBean(ProcessTaskService.class);
		return processTaskService.handleTaskByInvoke(model);
	}
	
	/**
	 * Saves form data first when the template uses a form template and the button is not a
	 * recovery operation. It then runs the task operation in the same transaction, so a failure in
	 * the operation also undoes the form save. The return value is the static form service's
	 * result; it is null for dynamic forms, for other form types and for recovery buttons.
	 */
	@Override
	@Transactional(rollbackOn = Exception.class)
	@NebulaServiceMethod(name = "processTaskService.handleTaskByInvoke", desc = "通过责任链的方式处理流程的操作", requestHandleTypes = {
			PrincipalHandle.class, TransactionalHandle.class })
	public Object handleTaskByInvoke(ProcessInputParamsModel model) {
		Validate.notNull(model, "如参对象不能为空");
		Validate.notBlank(model.getBtn(), "btn参数不能为空");
		Validate.notBlank(model.getProcessInstanceId(), "流程实例ID不能为空");

		ProcessInstanceEntity processInstance = processInstanceService.findByProcessInstanceId(model.getProcessInstanceId());
		Validate.notNull(processInstance, "未找到流程实例对象");
		ProcessTemplateEntity processTemplate = processInstance.getProcessTemplate();
		Validate.notNull(processTemplate, "未找到流程模版对象");

		Object result = null;
		// Reject, move back, retrieve and cancel count as recovery operations (see
		// isRecoveryOperate), so they skip form handling. The engine check and the form checks
		// below then do not apply to them.
		if (processTemplate.getFormType().equals(ProcessFormType.FORM_TEMPLATE.getType()) && !isRecoveryOperate(model.getBtn())) {
			Validate.isTrue(platformContext.isEnableKuiper(), "系统未启用表单引擎，请联系管理员");

			TemplateEntity formTemplate = this.templateService.findById(processTemplate.getFormTemplateId());
			Validate.notNull(formTemplate, "未找到表单模版对象");

			InvokeParams invokeParams = model.getInvokeParams();
			Validate.notNull(invokeParams, "表单参数不能为空");
			JSONObject jsonData = invokeParams.getJsonData();
			Validate.notNull(jsonData, "提交表单数据不能为空");

			// 静态表单
			if ("static".equals(formTemplate.getType())) {
				// A failing static-form service call is logged and rethrown as
				// IllegalArgumentException, with the original exception as its cause.
				try {
					result = this.servicableMethodService.invoke(model.getFormServiceName(), null, invokeParams);
				} catch (InvokeProxyException e) {
					LOGGER.error(e.getMessage(), e);
					throw new IllegalArgumentException("保存表单数据失败！", e);
				}
			}
			// 动态表单
			else if ("dynamic".equals(formTemplate.getType())) {
				// A dynamic instance with a blank "id" in the submitted JSON is created; any
				// non-blank id updates the existing one.
				if (StringUtils.isBlank(jsonData.getString("id"))) {
					this.dynamicInstanceService.create(jsonData);
				} else {
					this.dynamicInstanceService.update(jsonData);
				}
			}
		}
		// Runs after the form save for every form type, including template types that are neither
		// static nor dynamic, for which no data is saved.
		this.handleProcessTask(model);
		return result;
	}

	/**
	 * 流程任务具体的处理内容处理回调方法
	 *
	 * @param model 入参模型对象
	 */
	protected void handleProcessTask(ProcessInputParamsModel model) {
		Validate.notNull(model, "错误的入参模型对象，请检查!!");
		Validate.notBlank(model.getBtn(), "btn参数不能为空");
		// An unknown code gives null here and fails validation with the "unsupported" message
		// before any engine call is made.
		TaskOperateBtn btn = Constants.getOperateBtn(model.getBtn());
		Validate.notNull(btn, "不支持的操作：%s", model.getBtn());

		Principal principal = SecurityUtils.getPrincipal();
		Validate.notNull(principal, "未发现任何用户登录信息!!");

		// 处理操作任务

		switch (btn) {
		// 提交
		case BTN_001:
			this.handleComplete(
					model.getTaskId(),
					principal,
					model.getContent(),
					model.getVariables()
			);
			break;
		// 驳回
		case BTN_002:
			this.handleReject(model.getTaskId(), principal, model.getContent(), model.getVariables());
			break;
		// 回退
		case BTN_003:
			this.handleBackTask(model.getTaskId(), model.getTargetActivitiId(), principal, model.getContent(),
					model.getVariables());
			break;
		// 取回
		case BTN_004:
			this.handleRetrieve(model.getProcessInstanceId(), model.getActivityId(), principal);
			break;
		// 提交表单
		case BTN_011:
			this.handleSubmitForm(model.getProcessInstanceId(), principal, model.getVariables());
			break;
		// 撤销流程
		case BTN_012:
			this.handleCancel(model.getProcessInstanceId(), principal, model.getContent(), model.getVariables());
			break;
		// 终止流程
		case BTN_013:
			this.handleStop(model.getTaskId(), principal, model.getContent());
			break;
		// Buttons with their own public entry points, such as transfer, carbon copy and adding or
		// removing signers, are not routed here and end in UnsupportedOperationException.
		default:
			LOGGER.error("不支持的操作：{}", btn.getBtn());
			throw new UnsupportedOperationException(String.format("不支持的操作：%s", btn.getBtn()));
		}
	}

	/**
	 * Returns true for BTN_002, BTN_003, BTN_004 and BTN_012 (reject, move back, retrieve, cancel)
	 * and false for any other known code. An unknown code throws instead of returning false.
	 */
	protected boolean isRecoveryOperate(String btnCode) {
		TaskOperateBtn btn = Constants.getOperateBtn(btnCode);
		Validate.notNull(btn, "不支持的操作：%s", btnCode);
		switch (btn) {
			case BTN_002:
				return true;
			case BTN_003:
				return true;
			case BTN_004:
				return true;
			case BTN_012:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Submits the start-node form. It completes the DEFAULT_START task, moves the instance to
	 * APPROVING, records the submission, then auto-skips any following nodes that qualify. The
	 * instance must have exactly one active task, that task must be the start node, and it must
	 * belong to the current user.
	 */
	@Override
	@Transactional
	public void handleSubmitForm(String processInstanceId, Principal principal, Map<String, Object> variables) {
		Validate.notBlank(processInstanceId, "processInstanceId不能为空");

		UserVo user = SecurityUtils.getCurrentUser();

		// Flowable's singleResult throws when more than one task matches, so this query also
		// requires the instance to have no parallel active tasks at submit time.
		Task task = this.taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult();
		Validate.notNull(task, "当前任务不存在");
		Validate.isTrue("DEFAULT_START".equals(task.getTaskDefinitionKey()), "当前任务节点不是发起节点");
		// Ownership is decided by processAssignmentService.equals, which compares the logged-in
		// user with the raw assignee string. The same check guards every task operation in this
		// class.
		Validate.isTrue(this.processAssignmentService.equals(user, task.getAssignee()), "当前任务不属于当前登录人");

		ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(task.getProcessInstanceId());
		Validate.notNull(processInstance, "数据异常，未找到流程实例对象");

		// A null map is replaced by a new one. A map passed in by the caller is changed in place
		// by the put below.
		variables = ObjectUtils.defaultIfNull(variables, new HashMap<String, Object>());
		variables.put("currentOperateBtn", TaskOperateBtn.BTN_011);

		// Snapshot of the active tasks taken before completion. autoSkipTasks ignores their task
		// keys, so nodes that were active before this submit are never auto-completed by it.
		List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();

		// 提交流程到下个节点
		this.taskService.complete(task.getId(), variables);

		// 保存实例参数
		Set<ProcessAssignmentEntity> nextAssignments = this.findCurrentAssignments(processInstance);
		// Both sets are read after complete(), so they describe the tasks the engine has just
		// created. findCurrentAssignments also persists the assignees for the instance.
		Set<ProcessTemplateNodeEntity> nextNodes = this.findCurrentNodes(processInstance);
		ProcessTemplateNodeEntity currentNode = this.processTemplateNodeService
				.findByProcessTemplateIdAndProcessNodeId(processInstance.getProcessTemplate().getId(), task.getTaskDefinitionKey());
		// The start task's creation time becomes the beginning of the current round. Later
		// repeat-skip, move-back, retrieve, cancel and backable-node queries only consider history
		// after this timestamp.
		processInstance.setLatestSubmitTime(task.getCreateTime());
		// 提交后流程状态为审批中
		this.processInstanceService.update(processInstance, user, currentNode, nextAssignments, nextNodes, ProcessInstanceState.APPROVING.getState());

		// 保存操作记录
		this.processInstanceOperateRecordService.create(task, processInstance, user, TaskOperateBtn.BTN_011, "提交申请");

		// 自动跳过配置节点
		autoSkipTasks(tasks, processInstance, user);
	}

	/**
	 * 提交操作
	 *
	 * @param taskId 流程任务id
	 * @param principal 操作人信息
	 * @param content 提交意见
	 * @param variables 提交流程变量参数
	 */
	@Override
	@Transactional
	public ProcessInstanceEntity handleComplete(String taskId, Principal principal, String content, Map<String, Object> variables) {
		Validate.notBlank(taskId, "taskId不能为空");

		UserVo user = SecurityUtils.getCurrentUser();

		Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		Validate.notNull(task, "当前任务不存在");
		// DEFAULT_START is the start-node key used throughout this class; reject, stop and move
		// back refuse it in the same way.
		Validate.isTrue(!"DEFAULT_START".equals(task.getTaskDefinitionKey()), "发起节点不能做审批操作");
		Validate.isTrue(this.processAssignmentService.equals(user, task.getAssignee()), "当前任务不属于当前登录人");

		ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(task.getProcessInstanceId());
		Validate.notNull(processInstance, "数据异常，未找到流程实例对象");

		UserTask userTask = (UserTask) this.processTemplateService.findFlowElement(processInstance.getProcessTemplate().getProcessDefinitionId(),
				task.getTaskDefinitionKey());
		Validate.notNull(userTask, "未找到用户任务节点定义【%s】", task.getTaskDefinitionKey());

		// Stored before complete() so the operation code is already set while the engine processes
		// the completion.
		this.taskService.setVariable(taskId, "currentOperateBtn", TaskOperateBtn.BTN_001);

		List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
		// A blank opinion is replaced by the submit button's description before the record is
		// written. batchComplete always passes non-blank text, so this default does not apply to
		// batch approvals.
		if (StringUtils.isBlank(content)) {
			content = TaskOperateBtn.BTN_001.getDesc();
		}
		// Runs ChangeTaskAssigneeCmd with the task's own assignee before completion. autoSkipTask
		// does the same before it completes a repeated approver's task.
		changeTaskAssignee(task.getId(), task.getAssignee());

		// 提交流程到下个节点
		this.taskService.complete(task.getId(), variables);
		// 顺序会审，复制传递下一个节点任务的办理人
		this.handleSequentialMultiAfterComplete(processInstance, task, userTask);
		// 会审处理完成后，需要将已审批人员添加到已处理分支
		this.handleMultiAssignmentsAfterComplete(task, userTask);

		// 保存实例参数
		Set<ProcessAssignmentEntity> nextAssignments = this.findCurrentAssignments(processInstance);
		Set<ProcessTemplateNodeEntity> nextNodes = this.findCurrentNodes(processInstance);
		ProcessTemplateNodeEntity currentNode = this.processTemplateNodeService
				.findByProcessTemplateIdAndProcessNodeId(processInstance.getProcessTemplate().getId(), task.getTaskDefinitionKey());
		// Keeps the current state unless the history service reports the process instance as
		// finished. For example, approving the last task of a process switches the state to
		// COMPLETED.
		int state = processInstance.getProcessState();

		if (this.isProcessEnd(processInstance.getProcessInstanceId())) {
			state = ProcessInstanceState.COMPLETED.getState();
		}
		this.processInstanceService.update(processInstance, user, currentNode, nextAssignments, nextNodes, state);

		// 保存操作记录
		this.processInstanceOperateRecordService.create(task, processInstance, user, TaskOperateBtn.BTN_001, content);

		// 自动跳过配置节点
		autoSkipTasks(tasks, processInstance, user);

		return processInstance;
	}

	/**
	 * Approves several tasks one after another with a shared opinion. A null opinion becomes the
	 * submit description, and the batch marker is always appended, for example "desc【批量审批】". Each
	 * id goes through every check in handleComplete, and the first failing task throws and stops
	 * the loop.
	 */
	@Override
	@Transactional
	public void batchComplete(String[] taskIds, String content) {
		Validate.notEmpty(taskIds, "任务ID集合不能为空！");
		// Only null is defaulted. An empty string stays empty, then becomes just the batch marker
		// after the append.
		content = ObjectUtils.defaultIfNull(content, TaskOperateBtn.BTN_001.getDesc());
		content = content + "【批量审批】";

		Principal principal = SecurityUtils.getPrincipal();

		// Variables are passed as null, so each completion uses only the variables already in the
		// process.
		for (String taskId : taskIds) {
			handleComplete(taskId, principal, content, null);
		}
	}

	/**
	 * 顺序会审需要在审批完成后添加下个节点的审批人
	 */
	protected void handleSequentialMultiAfterComplete(ProcessInstanceEntity processInstance, Task task, UserTask userTask) {
		MultiInstanceLoopCharacteristics loopCharacteristics = userTask.getLoopCharacteristics();
		if (loopCharacteristics == null) {
			return;
		}
		Boolean isSequential = loopCharacteristics.isSequential();
		if (!isSequential) {
			return;
		}
		ProcessTemplateNodeEntity node = this.processTemplateNodeService
				.findByProcessTemplateIdAndProcessNodeId(processInstance.getProcessTemplate().getId(), task.getTaskDefinitionKey());
		Validate.notNull(node, "未找到节点【%s】的配置信息", task.getTaskDefinitionKey());
		// A sequential loop has only one active task per key, so singleResult picks the newly
		// created loop task.
		Task nextTask = this.taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId())
				.taskDefinitionKey(task.getTaskDefinitionKey()).singleResult();
		if (nextTask == null) {
			return;
		}

		Execution processExecution = runtimeService.createExecutionQuery().processInstanceId(processInstance.getProcessInstanceId())
				.onlyProcessInstanceExecutions().singleResult();
		// StringUtils.join with no separator gives keys such as "approve_mi_assignments" for a
		// node "approve".
		String collection = StringUtils.join(new String[] { task.getTaskDefinitionKey(), "_mi_assignments" });
		List<String> miAssignments = getEditableMultiAssignments(processExecution.getId(), collection, false);
		// loopCounter is the zero-based index of the loop task the engine has just created. It is
		// read from the new task's execution.
		int loopCounter = (Integer) runtimeService.getVariable(nextTask.getExecutionId(), "loopCounter");

		// 未预设会签成员的情况，需要修改索引值
		if (!node.getProcessTemplateNodeMulti().getPresetMiAssignments()) {
			// When members are not preset for the node, the index is shifted down by one. For
			// example, loopCounter 2 reads list element 1 instead of element 2.
			loopCounter--;
		}
		// The list must hold an entry at this index; otherwise get() throws and the completion
		// fails.
		String assignment = miAssignments.get(loopCounter);
		this.taskService.setAssignee(nextTask.getId(), assignment);
	}

	/**
	 * 会审需要在审批完成后将审批人移至已处理分支
	 */
	protected void handleMultiAssignmentsAfterComplete(Task task, UserTask userTask) {
		MultiInstanceLoopCharacteristics loopCharacteristics = userTask.getLoopCharacteristics();
		if (loopCharacteristics == null) {
			return;
		}

		// Queried after complete() in handleComplete, so the execution may already have been
		// removed by the engine.
		Execution execution = runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();
		if (execution == null) {
			return;
		}

		String parentExecutionId = execution.getParentId();
		String collection = StringUtils.join(new String[] { task.getTaskDefinitionKey(), "_mi_completed_assignments" });
		// A copy is edited and written back as a new list, so the engine's cached variable value
		// is never changed in place.
		List<String> completeAssignments = getEditableMultiAssignments(parentExecutionId, collection, true);
		completeAssignments.add(task.getAssignee());
		runtimeService.setVariableLocal(parentExecutionId, collection, completeAssignments);
	}

	/**
	 * 自动跳过不需要审批的任务
	 *
	 * @param excludeTasks 不需要再次检测的任务
	 * @param processInstance 流程实例对象
	 * @param user 审批人
	 */
	protected void autoSkipTasks(List<Task> excludeTasks, ProcessInstanceEntity processInstance, UserVo user) {
		// Exclusion is by definition key, not by task id. A new task created at the same key as an
		// excluded one is therefore never auto-skipped.
		Set<String> excludeTaskSet = excludeTasks.stream().map(TaskInfo::getTaskDefinitionKey).collect(Collectors.toSet());

		List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
		if (CollectionUtils.isEmpty(tasks)) {
			return;
		}

		// latestSkipTask is the last task skipped in this pass. Its node becomes the current node
		// written to the instance.
		boolean haveSkipTask = false;
		Task latestSkipTask = null;
		for (Task task : tasks) {
			if (excludeTaskSet.contains(task.getTaskDefinitionKey())) {
				continue;
			}

			if (this.autoSkipTask(processInstance, task, user)) {
				haveSkipTask = true;
				latestSkipTask = task;
			}
		}

		// The resync repeats the steps handleComplete runs after completion, including switching
		// to COMPLETED when the skips ended the process.
		if (haveSkipTask) {
			// 保存实例参数
			Set<ProcessAssignmentEntity> nextAssignments = this.findCurrentAssignments(processInstance);
			Set<ProcessTemplateNodeEntity> nextNodes = this.findCurrentNodes(processInstance);
			ProcessTemplateNodeEntity currentNode = this.processTemplateNodeService
					.findByProcessTemplateIdAndProcessNodeId(processInstance.getProcessTemplate().getId(), latestSkipTask.getTaskDefinitionKey());
			int state = processInstance.getProcessState();
			if (this.isProcessEnd(processInstance.getProcessInstanceId())) {
				state = ProcessInstanceState.COMPLETED.getState();
			}
			this.processInstanceService.update(processInstance, user, currentNode, nextAssignments, nextNodes, state);
			// Recursion uses the original exclusion list, so every pass ignores the same keys.
			autoSkipTasks(excludeTasks, processInstance, user);
		}
	}

	/**
	 * 自动跳过不需要审批的任务
	 *
	 * @param processInstance 流程实例对象
	 * @param task 待检测的流程任务
	 * @param user 审批人
	 */
	protected boolean autoSkipTask(ProcessInstanceEntity processInstance, Task task, UserVo user) {
		ProcessTemplateNodeEntity node = this.processTemplateNodeService
				.findByProcessTemplateIdAndProcessNodeId(processInstance.getProcessTemplate().getId(), task.getTaskDefinitionKey());

		// 检测当前节点跳过配置
		boolean skip = false;
		String content = "自动跳过";
		UserVo operator = user;
		// getNullSkip() is unboxed here, unlike the Boolean.TRUE.equals check used for the repeat
		// flag below.
		if (StringUtils.isBlank(task.getAssignee()) && node.getNullSkip()) {
			skip = true;
			this.taskService.complete(task.getId());
			content = "审批人为空自动跳过";
		}

		// 检测重复审批配置
		if (StringUtils.isNotBlank(task.getAssignee()) && Boolean.TRUE.equals(node.getRepeatSkip())) {
			// 需要跳过当前节点，查询当前节点最近审批人的审批意见
			List<HistoricTaskInstance> taskInstances = this.historyService.createHistoricTaskInstanceQuery()
					.processInstanceId(processInstance.getProcessInstanceId()).taskCompletedAfter(processInstance.getLatestSubmitTime())
					.taskAssignee(task.getAssignee()).orderByTaskCreateTime().desc().list();
			// Tasks with a delete reason were ended by moves, rejects or deletions, not by normal
			// completion, so they are dropped before the newest remaining task is examined.
			taskInstances = taskInstances.stream().filter(t -> StringUtils.isBlank(t.getDeleteReason())).collect(Collectors.toList());

			// Only the newest completed task of this assignee since the latest submit is checked.
			// For example, if user A approved node N1 in this round and N2 is now assigned to A
			// with repeat-skip on, N2 is completed.
			if (!CollectionUtils.isEmpty(taskInstances)) {
				Set<ProcessInstanceOperateRecordEntity> records = this.processInstanceOperateRecordService
						.findByTaskIdAndBtns(taskInstances.get(0).getId(), TaskOperateBtn.BTN_001.getBtn());

				if (!CollectionUtils.isEmpty(records)) {
					skip = true;
					// The skip record is attributed to the operator of the earlier approval record
					// rather than to the user who triggered the pass.
					operator = records.iterator().next().getOperator();

					// 任务人转办给自己给提交收回的时候已审批跳过
					this.changeTaskAssignee(task.getId(), task.getAssignee());

					this.taskService.complete(task.getId());
					content = "审批人重复审批自动跳过";
				}
			}
		}

		// The record is written with the submit code BTN_001, so a skipped node counts as approved
		// in later queries such as validateBackTaskTargetActivity.
		if (skip) {
			this.processInstanceOperateRecordService.create(task, processInstance, operator, TaskOperateBtn.BTN_001, content);
		}
		return skip;
	}

	/**
	 * 驳回操作
	 *
	 * @param taskId 流程任务id
	 * @param principal 操作人信息
	 * @param content 提交意见
	 * @param variables 提交流程变量参数
	 */
	@Override
	@Transactional
	public void handleReject(String taskId, Principal principal, String content, Map<String, Object> variables) {
		Validate.notBlank(taskId, "taskId不能为空");
		Validate.notBlank(content, "审批内容不能为空");

		UserVo user = SecurityUtils.getCurrentUser();

		Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		Validate.notNull(task, "当前任务不存在");
		Validate.isTrue(!"DEFAULT_START".equals(task.getTaskDefinitionKey()), "发起节点不能做驳回操作");
		Validate.isTrue(this.processAssignmentService.equals(user, task.getAssignee()), "当前任务不属于当前登录人");

		ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(task.getProcessInstanceId());
		Validate.notNull(processInstance, "数据异常，未找到流程实例对象");

		UserTask userTask = (UserTask) this.processTemplateService.findFlowElement(processInstance.getProcessTemplate().getProcessDefinitionId(),
				task.getTaskDefinitionKey());
		Validate.notNull(userTask, "未找到用户任务节点定义【%s】", task.getTaskDefinitionKey());

		this.taskService.setVariable(taskId, "currentOperateBtn", TaskOperateBtn.BTN_002);

		// A sequential multi-instance node, or a parallel one that cannot complete without this
		// signer, falls through to the full reject.
		MultiInstanceLoopCharacteristics loopCharacteristics = userTask.getLoopCharacteristics();
		Boolean isMultiTask = false;
		Boolean isSequential = false;
		Boolean prophesyCompletion = false;
		if (loopCharacteristics != null) {
			isMultiTask = true;
			isSequential = loopCharacteristics.isSequential();
			if (!isSequential) {
				// Passes 1 as the number of branches to remove; handleSubMulti passes the count of
				// signers being removed. Casting to RuntimeServiceImpl requires Flowable's default
				// RuntimeService implementation.
				prophesyCompletion = ((RuntimeServiceImpl) this.runtimeService).getCommandExecutor().execute(
						new ProphesyMultiCompletionBeforeRejectCmd(this.runtimeService, task, userTask, 1)
				);
			}
		}
		// Branch-only rejection. It counts the rejection, marks the signer as completed so the
		// signer cannot be added or removed again, then erases the task and its history.
		if (isMultiTask && !isSequential && prophesyCompletion) {
			// 并行会签需要把驳回人移动至结束分支
			Execution execution = runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();
			String executionId = task.getExecutionId();

			String parentExecutionId = execution.getParentId();
			// The counter is local to the multi-instance parent execution and starts at 0 when
			// absent, so the first rejection stores 1 and the second stores 2.
			Integer nrOfRejectedInstances = (Integer) runtimeService.getVariableLocal(parentExecutionId, "nrOfRejectedInstances");
			if (nrOfRejectedInstances == null) {
				nrOfRejectedInstances = 0;
			}
			runtimeService.setVariableLocal(parentExecutionId, "nrOfRejectedInstances", ++nrOfRejectedInstances);
			String collection = StringUtils.join(new String[] { task.getTaskDefinitionKey(), "_mi_completed_assignments" });
			List<String> completeAssignments = getEditableMultiAssignments(parentExecutionId, collection, true);
			completeAssignments.add(task.getAssignee());
			runtimeService.setVariableLocal(parentExecutionId, collection, completeAssignments);
			
			// Flowable refuses to delete a task that still belongs to a running execution, so the
			// execution link is cleared and saved before deleteTask.
			TaskEntityImpl taskEntity = (TaskEntityImpl)task;
			taskEntity.setExecutionId(null);
			this.taskService.saveTask(task);
			this.taskService.deleteTask(taskId, "会签驳回");
			this.historyService.deleteHistoricTaskInstance(taskId);
			// The branch execution is marked inactive through the custom repository rather than
			// being ended through the engine.
			this.executionRepositoryCustom.updateIsActiveById(executionId, 0);
			this.historicActivityInstanceRepositoryCustom.deleteByTaskId(taskId);
			
			this.processInstanceOperateRecordService.create(task, processInstance, user, TaskOperateBtn.BTN_002, content);
		} else {

			// 提交流程到上个节点
			List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
			// One entry per active task. Several tasks at the same key repeat that key in the list
			// passed to the move below.
			List<String> activityIds = tasks.stream().map(TaskInfo::getTaskDefinitionKey)
					.collect(Collectors.toCollection(() -> new ArrayList<>(tasks.size())));

			// 保存被删除的历史节点
			List<HistoricActivityInstance> deleteActivities = this.historyService.createHistoricActivityInstanceQuery()
					.processInstanceId(processInstance.getProcessInstanceId()).startedAfter(task.getCreateTime()).list();

			// 初始化流程实例参数
			this.processInstanceService.initInstanceMulti(processInstance);

			// Moves all current activities to DEFAULT_START with the given variables. The history
			// to delete was queried before this move, so the start activity created by it is not
			// among the rows deleted afterwards.
			this.runtimeService.createChangeActivityStateBuilder().processInstanceId(processInstance.getProcessInstanceId())
					.processVariables(variables).moveActivityIdsToSingleActivityId(activityIds, "DEFAULT_START").changeState();

			// 处理历史记录
			this.historicActivityInstanceRepositoryCustom.delete(deleteActivities);

			// 处理可能新增的并行节点
			deleteParallelGetawayExecutions(processInstance);

			// 保存操作记录
			this.processInstanceOperateRecordService.create(task, processInstance, user, TaskOperateBtn.BTN_002, content);

			// Read after the move, so these describe the reopened start task and its assignee.
			Set<ProcessAssignmentEntity> nextAssignments = this.findCurrentAssignments(processInstance);
			Set<ProcessTemplateNodeEntity> nextNodes = this.findCurrentNodes(processInstance);
			ProcessTemplateNodeEntity currentNode = this.processTemplateNodeService
					.findByProcessTemplateIdAndProcessNodeId(processInstance.getProcessTemplate().getId(), task.getTaskDefinitionKey());
			Task startTask = this.taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).taskDefinitionKey("DEFAULT_START")
					.singleResult();
			// A new round begins at rejection time. History and records from before this point are
			// ignored by later round-based queries.
			processInstance.setLatestSubmitTime(new Date());
			// The node of the rejecting task is stored as the current node, while the active task
			// is the start node.
			this.processInstanceService.update(processInstance, user, currentNode, nextAssignments, nextNodes, ProcessInstanceState.REJECTED.getState());
		}
	}

	/**
	 * Rejects several tasks with one opinion; the opinion must be non-blank and always gets the
	 * batch-reject marker appended. The first failing task throws and stops the remaining ids.
	 */
	@Override
	@Transactional
	public void batchReject(String[] taskIds, String content) {
		Validate.notEmpty(taskIds, "任务ID集合不能为空！");
		Validate.notBlank(content, "审批内容不能为空");
		content = content + "【批量驳回】";

		Principal principal = SecurityUtils.getPrincipal();
		for (String taskId : taskIds) {
			handleReject(taskId, principal, content, null);
		}
	}

	/**
	 * 清除多余的并行分支，驳回模块使用
	 *
	 * @param processInstance 流程实例对象
	 */
	protected void deleteParallelGetawayExecutions(ProcessInstanceEntity processInstance) {
		List<Execution> executions = runtimeService.createExecutionQuery().processInstanceId(processInstance.getProcessInstanceId()).list();

		if (CollectionUtils.isEmpty(executions)) {
			return;
		}

		// The model is read from the template's deployed definition; a missing model fails
		// validation before anything is deleted.
		BpmnModel bpmnModel = this.repositoryService.getBpmnModel(processInstance.getProcessTemplate().getProcessDefinitionId());
		Validate.notNull(bpmnModel, "未找到流程定义对象");
		// Only the first process of the model is searched, here and in the other graph helpers.
		org.flowable.bpmn.model.Process process = bpmnModel.getProcesses().get(0);
		for (Execution execution : executions) {
			if (StringUtils.isBlank(execution.getActivityId())) {
				continue;
			}

			FlowElement flowElement = process.getFlowElement(execution.getActivityId());
			// Executions whose activity id is not in this process give null, which fails the
			// instanceof check and is skipped.
			if (flowElement instanceof ParallelGateway) {
				this.executionRepositoryCustom.deleteRuExecutionById(execution.getId());
			}
		}
	}

	/**
	 * 转办操作
	 *
	 * @param taskId 流程任务id
	 * @param targetAssignment 目标受理人
	 * @param principal 操作人信息
	 * @param content 提交意见
	 */
	@Override
	@Transactional
	public void handleTransferAssignee(String taskId, String targetAssignment, Principal principal, String content) {
		Validate.notBlank(taskId, "taskId不能为空");
		Validate.notBlank(targetAssignment, "转办目标用户不能为空");
		this.processAssignmentService.valid(targetAssignment);

		UserVo user = SecurityUtils.getCurrentUser();
		// Self-transfer is checked before the task is loaded, so a self-transfer fails even for an
		// unknown task id.
		Validate.isTrue(!this.processAssignmentService.equals(user, targetAssignment), "任务人不能转办给自己");
		ProcessAssignmentEntity assignment = this.processAssignmentService.findAssignment(targetAssignment);
		Validate.notNull(assignment, "未找到转办人：%s", targetAssignment);

		Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		Validate.notNull(task, "当前任务不存在");
		Validate.isTrue(this.processAssignmentService.equals(user, task.getAssignee()), "当前任务不属于当前登录人");

		ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(task.getProcessInstanceId());
		Validate.notNull(processInstance, "数据异常，未找到流程实例对象");

		this.taskService.setVariable(taskId, "currentOperateBtn", TaskOperateBtn.BTN_007);

		// 保存操作记录
		if (content == null) {
			content = "";
		}
		// The record text is the given opinion followed by the target's display name; a null
		// opinion yields only the appended part.
		content = content + String.format("  用户任务转办给代理人【%s】", assignment.getAssignmentName());
		this.processInstanceOperateRecordService.create(task, processInstance, user, TaskOperateBtn.BTN_007, content);

		this.taskService.setAssignee(taskId, targetAssignment);
	}

	/**
	 * 回退操作
	 *
	 * @param taskId 流程任务id
	 * @param targetActivitiId 任务驳回流程至指定节点，不可为空，且必须为已审批的用户任务节点
	 * @param principal 操作人信息
	 * @param content 提交意见
	 * @param variables 提交流程变量参数
	 */
	@Override
	@Transactional
	public void handleBackTask(String taskId, String targetActivitiId, Principal principal, String content, Map<String, Object> variables) {
		Validate.notBlank(taskId, "taskId不能为空");
		Validate.notBlank(content, "审批内容不能为空");
		Validate.notBlank(targetActivitiId, "目标节点不能为空");
		// Returning to the start node is a reject, which resets the round; moving back keeps the
		// round and its latest submit time.
		Validate.isTrue(!"DEFAULT_START".equals(targetActivitiId), "不能回退到发起节点");

		UserVo user = SecurityUtils.getCurrentUser();

		Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		Validate.notNull(task, "当前任务不存在");
		Validate.isTrue(this.processAssignmentService.equals(user, task.getAssignee()), "当前任务不属于当前登录人");
		Validate.isTrue(!targetActivitiId.equals(task.getTaskDefinitionKey()), "回退节点不能是当前节点");

		ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(task.getProcessInstanceId());
		Validate.notNull(processInstance, "数据异常，未找到流程实例对象");

		BpmnModel bpmnModel = this.repositoryService.getBpmnModel(processInstance.getProcessTemplate().getProcessDefinitionId());
		Validate.notNull(bpmnModel, "未找到发布的流程定义对象");
		// Throws unless a submit record for the target exists since the latest submit time and
		// that node's canBack flag is true.
		validateBackTaskTargetActivity(processInstance, targetActivitiId);

		this.taskService.setVariable(taskId, "currentOperateBtn", TaskOperateBtn.BTN_003);

		List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
		List<String> activityIds = tasks.stream().map(TaskInfo::getTaskDefinitionKey)
				.collect(Collectors.toCollection(() -> new ArrayList<>(tasks.size())));
		// The instance's multi-instance data is reset before the engine move, as reject and
		// retrieve also do.
		this.processInstanceService.initInstanceMulti(processInstance);
		this.runtimeService.createChangeActivityStateBuilder().processInstanceId(processInstance.getProcessInstanceId()).processVariables(variables)
				.moveActivityIdsToSingleActivityId(activityIds, targetActivitiId).changeState();

		// 处理网关的执行节点
		handleGetaway(bpmnModel, processInstance, task.getTaskDefinitionKey(), targetActivitiId);
		// Runs after handleGetaway. Both work from the target node forward, and the history
		// deletion uses the unchanged latest submit time to limit itself to this round.
		deleteHistoricActivityInstanceAfterActivity(bpmnModel, processInstance, targetActivitiId);

		Set<ProcessAssignmentEntity> nextAssignments = this.findCurrentAssignments(processInstance);
		Set<ProcessTemplateNodeEntity> nextNodes = this.findCurrentNodes(processInstance);
		ProcessTemplateNodeEntity currentNode = this.processTemplateNodeService
				.findByProcessTemplateIdAndProcessNodeId(processInstance.getProcessTemplate().getId(), task.getTaskDefinitionKey());

		// The state is passed through unchanged; moving back does not alter it.
		this.processInstanceService.update(processInstance, user, currentNode, nextAssignments, nextNodes, processInstance.getProcessState());

		// 保存操作记录
		this.processInstanceOperateRecordService.create(task, processInstance, user, TaskOperateBtn.BTN_003, content);
	}

	/**
	 * 将当前节点移动到指定的任务节点后需要检查此过程中所经历的并行网关，清除多余的分支并补齐缺少的分支
	 *
	 * @param bpmnModel 流程定义对象
	 * @param processInstance 流程实例对象
	 * @param activityId 当前任务节点
	 * @param targetActivityId 目标指向节点
	 */
	protected void handleGetaway(BpmnModel bpmnModel, ProcessInstanceEntity processInstance, String activityId, String targetActivityId) {
		org.flowable.bpmn.model.Process process = bpmnModel.getProcesses().get(0);

		// 目标节点元素
		FlowElement flowElement = process.getFlowElement(targetActivityId);

		// 清除多余的并行网关分支
		List<Execution> executions = runtimeService.createExecutionQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
		// Groups the executions parked on each parallel gateway by gateway id.
		Map<String, List<Execution>> executionMap = new HashMap<>(8);
		for (Execution execution : executions) {
			if (StringUtils.isBlank(execution.getActivityId())) {
				continue;
			}

			if (!(process.getFlowElement(execution.getActivityId()) instanceof ParallelGateway)) {
				continue;
			}
			List<Execution> list = executionMap.get(execution.getActivityId());
			if (list == null) {
				list = new ArrayList<>();
			}
			list.add(execution);
			executionMap.put(execution.getActivityId(), list);
		}

		// For each gateway, counts its incoming flows reachable forward from the target, subtracts
		// one, and deletes that many of its parked executions in list order. For example, with 3
		// incoming flows of which 2 are reachable, lines goes 2 to 1, so the first execution is
		// deleted and the rest are kept.
		executionMap.forEach((k, v) -> {
			FlowElement current = process.getFlowElement(k);
			int lines = getCanGotoTheTargetLines(flowElement, current);
			lines--;

			// lines drops by one per execution, so once it reaches zero the remaining executions
			// are kept.
			for (Execution execution : v) {
				if (lines > 0) {
					this.executionRepositoryCustom.deleteRuExecutionById(execution.getId());
				}
				lines--;
			}
		});

		// 自动补齐的并行网关分支数量
		Map<String, Integer> parallelGetaways = new HashMap<>(8);

		// 找出中间所经过的网关节点以及经过的条数
		this.getParallelGetaways(parallelGetaways, flowElement, flowElement, activityId);

		// 找出当前节点
		Task task = this.taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list().get(0);

		// 判断当前活动节点数量以决定是否需要补齐数量
		ExecutionEntityImpl execution = (ExecutionEntityImpl) this.runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();

		// Inserts inactive executions on each join found between the target and the old node. They
		// are copied from the first active task's execution with the activity id set to the
		// gateway. For example, a join with 3 incoming flows of which 1 leads back to the target
		// gets 2 inserted executions. The same entity object is reused for every insert, with only
		// its fields changed.
		parallelGetaways.forEach((k, v) -> {
			if (v > 0) {
				for (Integer i = 0; i < v; i++) {
					execution.setActivityId(k);
					execution.setActive(false);
					this.executionRepositoryCustom.insert(execution);
				}
			}
		});
	}

	/**
	 * 获取网关当前点能够到达指定点的线路条数
	 *
	 * @param start 起点元素
	 * @param target 终点元素
	 */
	protected int getCanGotoTheTargetLines(FlowElement start, FlowElement target) {
		int line = 0;
		List<FlowElement> elements = getSourceFlowElements(target);
		for (FlowElement element : elements) {
			boolean result = canGotoTheTarget(start, element);
			if (result) {
				line++;
			}
		}
		return line;
	}

	/**
	 * 递归判断起点是否能够到达指定点
	 *
	 * @param start 起点
	 * @param target 指定点
	 * @return true为可以 | 否则不行
	 */
	protected boolean canGotoTheTarget(FlowElement start, FlowElement target) {
		return this.canGotoTheTarget(start, target, new HashSet<>());
	}

	/**
	 * The visited set is shared across all branches of one search, so an element explored without
	 * success on one branch is not explored again on another. The start element itself is not
	 * marked visited.
	 */
	private boolean canGotoTheTarget(FlowElement start, FlowElement target, Set<String> visited) {
		// Depth-first search over outgoing flows and nodes, each element visited once. It returns
		// on the first path that reaches the target.
		List<FlowElement> elements = getNextFlowElements(start);
		if (!CollectionUtils.isEmpty(elements)) {
			for (FlowElement element : elements) {
				if (element.getId().equals(target.getId())) {
					return true;
				}
				// The target test runs before the visited test, so the target is recognised even
				// when it was already seen on another branch.
				if (!visited.add(element.getId())) {
					continue;
				}

				boolean result = canGotoTheTarget(element, target, visited);
				if (result) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 获取当前点之后到指定点之间的网关信息，网关中并行的需要判断是否存在删减的分支
	 *
	 * @param parallelGetaways 网关集合
	 * @param startFlowElement 计算起点
	 * @param currentFlowElement 当前计算流程元素
	 * @param targetFlowId 目标流程元素ID
	 */
	protected boolean getParallelGetaways(Map<String, Integer> parallelGetaways, FlowElement startFlowElement, FlowElement currentFlowElement,
			String targetFlowId) {
		Set<String> path = new HashSet<>();
		path.add(currentFlowElement.getId());
		return this.getParallelGetaways(parallelGetaways, startFlowElement, currentFlowElement, targetFlowId, path);
	}

	/**
	 * path holds only the current search path. Each element is removed again after its recursion,
	 * so an element can be reached again through a different route.
	 */
	private boolean getParallelGetaways(Map<String, Integer> parallelGetaways, FlowElement startFlowElement, FlowElement currentFlowElement,
			String targetFlowId, Set<String> path) {
		List<FlowElement> nextFlowElements = getNextFlowElements(currentFlowElement);
		// 当前节点的相邻节点无法到达目标节点则不做任何处理
		boolean result = false;
		if (!CollectionUtils.isEmpty(nextFlowElements)) {
			for (FlowElement flowElement : nextFlowElements) {
				// 当前节点的下个节点就是目标节点
				if (flowElement.getId().equals(targetFlowId)) {
					// An immediate hit returns at once, without exploring the remaining neighbours
					// of this element.
					return true;
				}

				// an element already on the current path closes a loop
				if (!path.add(flowElement.getId())) {
					// An element already on the current path closes a cycle and is skipped, which
					// keeps the recursion finite.
					continue;
				}
				// The recursion runs before the gateway check below, so gateways further
				// downstream are recorded before the gateway nearer the start.
				boolean canGoToTheTargetFlowId = getParallelGetaways(parallelGetaways, startFlowElement, flowElement, targetFlowId, path);
				path.remove(flowElement.getId());
				// 当前分支可以到达目标节点
				if (canGoToTheTargetFlowId) {
					result = true;
				}
				// 处理当前并行网关数据
				if (flowElement instanceof ParallelGateway && canGoToTheTargetFlowId && !parallelGetaways.containsKey(flowElement.getId())) {
					// 1. 获取从此并行网关可以到达目标节点的线路数量（number）
					// 2. 获取到达此并行网关的所有相邻节点的连线总条数 - number = 需要补齐的线路
					int totalLines = getSourceFlowElements(flowElement).size();
					// Counts the gateway's incoming flows that lead backwards to the start
					// element.
					int canBackLines = getCanBackLines(flowElement, startFlowElement.getId());

					// 需要补齐的线路
					int autoCompleteLines = totalLines - canBackLines;
					// Stored once per gateway; the containsKey test keeps the first computed
					// value. Example: 3 incoming flows and 1 able to reach back gives 3 - 1 = 2.
					parallelGetaways.put(flowElement.getId(), autoCompleteLines);
				}
			}
		}
		return result;
	}

	/**
	 * 获取指定点能够返回到指定目标元素的线路条数
	 *
	 * @param currentFlowElement 当前判断元素
	 * @param targetFlowId 目标元素id
	 * @return int
	 */
	protected int getCanBackLines(FlowElement currentFlowElement, String targetFlowId) {
		int lines = 0;
		List<FlowElement> sourceElements = getSourceFlowElements(currentFlowElement);
		if (!CollectionUtils.isEmpty(sourceElements)) {
			for (FlowElement sourceElement : sourceElements) {
				boolean result = canBackToTheTargetFlowId(sourceElement, targetFlowId);
				if (result) {
					lines++;
				}
			}
		}
		return lines;
	}

	/**
	 * 递归判断当前点能够向前端返回到指定元素
	 *
	 * @param currentFlowElement 当前点
	 * @param targetFlowId 前端元素id
	 * @return true为可以 | 否则不行
	 */
	protected boolean canBackToTheTargetFlowId(FlowElement currentFlowElement, String targetFlowId) {
		return this.canBackToTheTargetFlowId(currentFlowElement, targetFlowId, new HashSet<>());
	}

	private boolean canBackToTheTargetFlowId(FlowElement currentFlowElement, String targetFlowId, Set<String> visited) {
		// Depth-first search backwards over incoming flows and nodes, each element visited once.
		// It returns on the first path that reaches the target id.
		List<FlowElement> sourceElements = getSourceFlowElements(currentFlowElement);
		if (!CollectionUtils.isEmpty(sourceElements)) {
			for (FlowElement sourceElement : sourceElements) {
				if (sourceElement.getId().equals(targetFlowId)) {
					return true;
				}
				// As in the forward search, visited is shared by all branches, so each element is
				// expanded at most once per search.
				if (!visited.add(sourceElement.getId())) {
					continue;
				}

				boolean canBackToTheTargetFlowId = canBackToTheTargetFlowId(sourceElement, targetFlowId, visited);
				if (canBackToTheTargetFlowId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 获取下一个流程节点元素
	 *
	 * @param flowElement 当前元素
	 * @return java.util.List<org.flowable.bpmn.model.FlowElement>
	 */
	protected List<FlowElement> getNextFlowElements(FlowElement flowElement) {
		List<FlowElement> nextFlowElements = new ArrayList<>();
		if (flowElement instanceof FlowNode) {
			nextFlowElements.addAll(((FlowNode) flowElement).getOutgoingFlows());
		} else if (flowElement instanceof SequenceFlow) {
			nextFlowElements.add(((SequenceFlow) flowElement).getTargetFlowElement());
		}
		return nextFlowElements;
	}

	/**
	 * 获取源头节点元素
	 *
	 * @param flowElement 当前元素
	 * @return java.util.List<org.flowable.bpmn.model.FlowElement>
	 */
	protected List<FlowElement> getSourceFlowElements(FlowElement flowElement) {
		List<FlowElement> sourceElements = new ArrayList<>();
		if (flowElement instanceof FlowNode) {
			sourceElements.addAll(((FlowNode) flowElement).getIncomingFlows());
		} else if (flowElement instanceof SequenceFlow) {
			sourceElements.add(((SequenceFlow) flowElement).getSourceFlowElement());
		}
		return sourceElements;
	}

	/**
	 * 抄送操作
	 *
	 * @param taskId 任务ID
	 * @param assignments 抄送目标人员集合
	 * @param principal 用户凭证
	 * @return java.util.List<com.torvevio.platform.titan.starter.entity.ProcessCarbonCopyEntity>
	 */
	@Override
	@Transactional
	public List<ProcessCarbonCopyEntity> handleCarbonCopy(String taskId, List<String> assignments, Principal principal) {
		Validate.notBlank(taskId, "taskId不能为空");
		Validate.notEmpty(assignments, "任务任务抄送接收人不能为空");
		this.processAssignmentService.valid(assignments);

		UserVo user = SecurityUtils.getCurrentUser();

		Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		Validate.notNull(task, "当前任务不存在");
		Validate.isTrue(this.processAssignmentService.equals(user, task.getAssignee()), "当前任务不属于当前登录人");

		ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(task.getProcessInstanceId());
		Validate.notNull(processInstance, "数据异常，未找到流程实例对象");

		// Set before the copies are created, as in the other task operations.
		this.taskService.setVariable(taskId, "currentOperateBtn", TaskOperateBtn.BTN_006);

		return this.processCarbonCopyService.create(task, processInstance, user, assignments);
	}

	/**
	 * 获取流程实例对象当前所在的流程节点信息
	 *
	 * @param instance 流程实例对象
	 * @return 当前流程节点
	 */
	@Override
	public Set<ProcessTemplateNodeEntity> findCurrentNodes(ProcessInstanceEntity instance) {
		Set<ProcessTemplateNodeEntity> nodes = new HashSet<>();
		List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(instance.getProcessInstanceId()).list();
		if (!CollectionUtils.isEmpty(tasks)) {
			for (Task task : tasks) {
				ProcessTemplateNodeEntity node = this.processTemplateNodeService
						.findByProcessTemplateIdAndProcessNodeId(instance.getProcessTemplate().getId(), task.getTaskDefinitionKey());
				nodes.add(node);
			}
		}
		return nodes;
	}

	/**
	 * 获取流程实例对象当前的审批人信息
	 *
	 * @param instance 流程实例对象
	 * @return 当前的审批人信息
	 */
	@Override
	public Set<ProcessAssignmentEntity> findCurrentAssignments(ProcessInstanceEntity instance) {
		Set<ProcessAssignmentEntity> assignments = new HashSet<>();
		List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(instance.getProcessInstanceId()).list();
		if (!CollectionUtils.isEmpty(tasks)) {
			for (Task task : tasks) {
				if (StringUtils.isNotBlank(task.getAssignee())) {
					ProcessAssignmentEntity assignment = this.processAssignmentService.findAssignment(task.getAssignee());
					assignments.add(assignment);
				}
			}
		}
		// An empty set is still passed to save, for example when the process has ended.
		return this.processAssignmentService.save(instance.getId(), assignments);
	}

	/**
	 * 根据条件查询待办
	 *
	 * @param taskVo 任务信息对象
	 * @param principal 用户凭证
	 * @param pageable 分页条件
	 * @return Page<TaskVO> 分页信息
	 */
	@Override
	public Page<TaskVo> findMyTasksByConditions(TaskVo taskVo, Principal principal, Pageable pageable) {
		UserVo user = SecurityUtils.getCurrentUser();
		// The user returned by SecurityUtils is replaced by the result of findDetailsById, which
		// is what the repository receives.
		user = this.userService.findDetailsById(user.getId());

		Page<TaskVo> page = this.processTaskRepositoryCustom.findMyTasksByConditions(user, taskVo, pageable, platformContext.getAppName());

		// 为申请人添加账号名称
		this.loadUser(page.getContent());
		return page;
	}

	/**
	 * Sets the applicant display name on each task from its applicant account. Tasks whose account
	 * finds no user are left unchanged.
	 */
	protected void loadUser(List<TaskVo> tasks) {
		if (CollectionUtils.isEmpty(tasks)) {
			return;
		}
		for (TaskVo task : tasks) {
			UserVo user = this.userService.findByAccount(task.getApplicantAccount());
			if (user != null) {
				task.setApplicantUserName(user.getUserName());
			}
		}
	}

	/**
	 * 终止操作
	 *
	 * @param taskId 任务ID
	 * @param principal 用户凭证
	 * @param content 备注内容
	 */
	@Override
	@Transactional
	public void handleStop(String taskId, Principal principal, String content) {
		Validate.notBlank(taskId, "taskId不能为空");
		Validate.notBlank(content, "审批内容不能为空");

		UserVo user = SecurityUtils.getCurrentUser();

		Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		Validate.notNull(task, "当前任务不存在");
		Validate.isTrue(!"DEFAULT_START".equals(task.getTaskDefinitionKey()), "发起节点不能做终止操作，请做撤销操作");
		Validate.isTrue(this.processAssignmentService.equals(user, task.getAssignee()), "当前任务不属于当前登录人");

		ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(task.getProcessInstanceId());
		Validate.notNull(processInstance, "数据异常，未找到流程实例对象");

		this.taskService.setVariable(taskId, "currentOperateBtn", TaskOperateBtn.BTN_013);
		// Resolved from the template by processTemplateService, so the jump target depends on its
		// own lookup of the end node.
		String endActivitiId = this.processTemplateService.getEndActivityId(processInstance.getProcessTemplate());

		List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
		List<String> activityIds = tasks.stream().map(TaskInfo::getTaskDefinitionKey)
				.collect(Collectors.toCollection(() -> new ArrayList<>(tasks.size())));
		// No variables are passed with this move, unlike handleCancel.
		this.runtimeService.createChangeActivityStateBuilder().processInstanceId(processInstance.getProcessInstanceId())
				.moveActivityIdsToSingleActivityId(activityIds, endActivitiId).changeState();

		ProcessTemplateNodeEntity currentNode = this.processTemplateNodeService
				.findByProcessTemplateIdAndProcessNodeId(processInstance.getProcessTemplate().getId(), task.getTaskDefinitionKey());
		// Null assignee and node sets are passed because no task remains after the jump to the
		// end.
		this.processInstanceService.update(processInstance, user, currentNode, null, null, ProcessInstanceState.STOPPED.getState());

		// 保存操作记录
		this.processInstanceOperateRecordService.create(task, processInstance, user, TaskOperateBtn.BTN_013, content);
	}

	/**
	 * 根据流程ID查询当前流程任务信息
	 *
	 * @param processInstanceId 流程实例对象ID
	 * @return List<Task> 当前流程任务集合
	 */
	@Override
	public List<Task> findCurrentTasks(String processInstanceId) {
		TaskQuery taskQuery = this.taskService.createTaskQuery();

		return taskQuery.processInstanceId(processInstanceId).list();
	}

	/**
	 * 撤销操作
	 *
	 * @param processInstanceId 流程实例对象ID
	 * @param principal 用户凭证
	 * @param content 备注内容
	 */
	@Override
	@Transactional
	public void handleCancel(String processInstanceId, Principal principal, String content, Map<String, Object> variables) {
		Validate.notBlank(processInstanceId, "processInstanceId不能为空");
		Validate.notBlank(content, "审批内容不能为空");

		UserVo user = SecurityUtils.getCurrentUser();

		ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(processInstanceId);
		Validate.notNull(processInstance, "数据异常，未找到流程实例对象");
		variables = ObjectUtils.defaultIfNull(variables, new HashMap<String, Object>());
		variables.put("currentOperateBtn", TaskOperateBtn.BTN_012);

		// Loads the applicant user into the instance so the account comparison below has a user to
		// read.
		this.processInstanceService.loadUser(processInstance, new HashMap<>());
		Validate.isTrue(user.getAccount().equals(processInstance.getApplicantUser().getAccount()), "当前登录人不是当前流程的发起者");
		// Runs after the ownership check, so a non-applicant gets the ownership message even on an
		// instance that could not be canceled.
		validateTaskCancel(processInstance);

		String endActivitiId = processTemplateService.getEndActivityId(processInstance.getProcessTemplate());

		List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
		List<String> activityIds = tasks.stream().map(TaskInfo::getTaskDefinitionKey)
				.collect(Collectors.toCollection(() -> new ArrayList<>(tasks.size())));

		// 更新流程状态
		processInstance.setProcessState(ProcessInstanceState.CANCELED.getState());

		// The canceled state is set on the entity before the move, and the button variable travels
		// with the move through processVariables.
		this.runtimeService.createChangeActivityStateBuilder().processInstanceId(processInstance.getProcessInstanceId()).processVariables(variables)
				.moveActivityIdsToSingleActivityId(activityIds, endActivitiId).changeState();

		// The stored current node is the start node rather than the node of any active task.
		ProcessTemplateNodeEntity currentNode = this.processTemplateNodeService
				.findByProcessTemplateIdAndProcessNodeId(processInstance.getProcessTemplate().getId(), "DEFAULT_START");
		this.processInstanceService.update(processInstance, user, currentNode, null, null, ProcessInstanceState.CANCELED.getState());

		// Prefers the start task created after the latest submit time and falls back to one
		// completed after it. Either query fails if more than one start task matches.
		HistoricTaskInstance task = this.historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId)
				.taskDefinitionKey("DEFAULT_START").taskCreatedAfter(processInstance.getLatestSubmitTime()).singleResult();
		// Reached when no start task was created after the latest submit time, which is the case
		// for a round started by handleSubmitForm, whose latest submit time is the start task's
		// own creation time.
		if (task == null) {
			task = this.historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId).taskDefinitionKey("DEFAULT_START")
					.taskCompletedAfter(processInstance.getLatestSubmitTime()).singleResult();
		}

		// taskService.newTask only builds a transient task entity; it is never saved, and serves
		// only to give the record an id and a task key.
		TaskEntityImpl newTask = (TaskEntityImpl) this.taskService.newTask(task.getId());
		newTask.setTaskDefinitionKey(task.getTaskDefinitionKey());

		// 保存操作记录
		this.processInstanceOperateRecordService.create(newTask, processInstance, user, TaskOperateBtn.BTN_012, content);
	}

	/**
	 * Returns the activity instances finished in this round, newest first, optionally limited to
	 * one activity id, and keeps only those whose task carries a BTN_001 record by this user's
	 * account. handleRetrieve uses element 0 as the user's latest approval at that node.
	 */
	protected List<HistoricActivityInstance> findUserHistoricActivityInstances(UserVo user, ProcessInstanceEntity processInstance, String activityId) {
		HistoricActivityInstanceQuery query = this.historyService.createHistoricActivityInstanceQuery().finishedAfter(processInstance.getLatestSubmitTime())
				.processInstanceId(processInstance.getProcessInstanceId()).orderByHistoricActivityInstanceEndTime().desc();

		if (StringUtils.isNotBlank(activityId)) {
			query.activityId(activityId);
		}
		List<HistoricActivityInstance> activityInstances = query.list();
		if (!CollectionUtils.isEmpty(activityInstances)) {
			// Each remaining instance costs one count query on the operate records.
			activityInstances = activityInstances.stream().filter(a -> isTaskAssignment(a.getTaskId(), user)).collect(Collectors.toList());
		}
		return activityInstances;
	}

	/**
	 * True when the operate records hold at least one BTN_001 entry for this task id and account;
	 * a null count counts as false.
	 */
	protected boolean isTaskAssignment(String taskId, UserVo user) {
		Long count = this.processInstanceOperateRecordService.countByTaskIdAndUserAccountAndBtns(taskId,
				user.getAccount(), TaskOperateBtn.BTN_001.getBtn());
		return (count != null && count > 0);
	}

	/**
	 * 取回操作
	 *
	 * @param processInstanceId 流程实例ID
	 * @param activityId 任务节点ID
	 * @param principal 用户凭证
	 */
	@Override
	@Transactional
	public void handleRetrieve(String processInstanceId, String activityId, Principal principal) {
		Validate.notBlank(processInstanceId, "processInstanceId不能为空");
		Validate.isTrue(!"DEFAULT_START".equals(activityId), "不能取回到发起节点");
		Validate.notBlank(activityId, "activityId不能为空");

		UserVo user = SecurityUtils.getCurrentUser();

		ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(processInstanceId);
		Validate.notNull(processInstance, "数据异常，未找到流程实例对象");
		// Completed, stopped and canceled instances are refused; any other state, including
		// REJECTED, passes these checks.
		Validate.isTrue(!processInstance.getProcessState().equals(ProcessInstanceState.COMPLETED.getState()), "流程已完成，不能取回");
		Validate.isTrue(!processInstance.getProcessState().equals(ProcessInstanceState.STOPPED.getState()), "流程已终止，不能取回");
		Validate.isTrue(!processInstance.getProcessState().equals(ProcessInstanceState.CANCELED.getState()), "流程已撤销，不能取回");

		BpmnModel bpmnModel = this.repositoryService.getBpmnModel(processInstance.getProcessTemplate().getProcessDefinitionId());
		Validate.notNull(bpmnModel, "未找到流程定义对象");

		// Only the user's own approvals at this node in the current round count; others' approvals
		// make the list empty and fail the next check.
		List<HistoricActivityInstance> activityInstances = findUserHistoricActivityInstances(user, processInstance, activityId);

		Validate.notEmpty(activityInstances, "未找到历史任务节点");

		// Throws when the latest approval ended abnormally, when the node is active again, or when
		// a following user task was already approved. The returned list holds the following
		// user-task keys that are active now.
		List<String> currentActivities = validateTaskIsCanRetrieveAndFindCurrentTask(bpmnModel, processInstance, activityId, activityInstances);
		String currentTaskKey;
		String nextActivityId;
		// The user's most recent approval at this node, since the list is sorted newest end time
		// first.
		HistoricActivityInstance activityInstance = activityInstances.get(0);

		// Reset before either engine move, as in reject and move back.
		this.processInstanceService.initInstanceMulti(processInstance);
		// 流程如果还未推进至上个节点，那么本次取回只是对流程进行修正操作
		if (!CollectionUtils.isEmpty(currentActivities)) {
			// The first active follower becomes the old position passed to handleGetaway below.
			nextActivityId = currentActivities.get(0);

			// Every active follower key moves to the retrieved node, so parallel followers
			// collapse into one task there.
			runtimeService.createChangeActivityStateBuilder().processInstanceId(processInstanceId)
					.processVariable("currentOperateBtn", TaskOperateBtn.BTN_004).
					moveActivityIdsToSingleActivityId(currentActivities, activityId).changeState();
		} else {
			// 获取指定节点的平行网关执行对象
			List<Execution> executions = getNextParallelExecutions(bpmnModel, processInstance, activityId);
			// Only the first execution parked on the gateway is moved; the list must not be empty,
			// or get(0) throws.
			Execution execution = executions.get(0);

			nextActivityId = execution.getActivityId();
			// The gateway id becomes the old position handed to handleGetaway.
			runtimeService.createChangeActivityStateBuilder().processInstanceId(processInstanceId)
					.processVariable("currentOperateBtn", TaskOperateBtn.BTN_004).
					moveExecutionToActivityId(execution.getId(), activityId).changeState();

		}

		// 更新流程实例的管理者和抄送人
		Set<ProcessAssignmentEntity> nextAssignments = this.findCurrentAssignments(processInstance);
		Set<ProcessTemplateNodeEntity> nextNodes = this.findCurrentNodes(processInstance);

		// 统计当前节点信息
		// 获取指定节点更前面的一个用户任务节点
		List<HistoricActivityInstance> historicActivityInstances = historyService.createHistoricActivityInstanceQuery()
				.processInstanceId(processInstanceId).finishedBefore(activityInstance.getStartTime()).activityType("userTask")
				.orderByHistoricActivityInstanceEndTime().desc().list();

		// The current node recorded on the instance is the latest other user task finished before
		// the retrieved approval started. It stays blank when there is none, for example when the
		// retrieved node directly follows the start node.
		currentTaskKey = "";
		for (HistoricActivityInstance historicActivityInstance : historicActivityInstances) {
			if (!historicActivityInstance.getActivityId().equals(activityId)) {
				currentTaskKey = historicActivityInstance.getActivityId();
				break;
			}
		}

		// 处理网关的执行节点
		handleGetaway(bpmnModel, processInstance, nextActivityId, activityId);
		// Clears the round's history downstream of the retrieved node, so the moved-back followers
		// do not keep their earlier entries.
		deleteHistoricActivityInstanceAfterActivity(bpmnModel, processInstance, activityId);

		// The node is looked up with the computed key, which may be blank.
		ProcessTemplateNodeEntity currentNode = this.processTemplateNodeService
				.findByProcessTemplateIdAndProcessNodeId(processInstance.getProcessTemplate().getId(), currentTaskKey);

		this.processInstanceService.update(processInstance, user, currentNode, nextAssignments, nextNodes, processInstance.getProcessState());

		// A transient task whose id is the historic activity instance id, built only so the record
		// can take a task key.
		TaskEntityImpl newTask = (TaskEntityImpl) this.taskService.newTask(activityInstance.getId());
		newTask.setTaskDefinitionKey(activityInstance.getActivityId());

		// 保存操作记录
		this.processInstanceOperateRecordService.create(newTask, processInstance, user, TaskOperateBtn.BTN_004, "取回任务");
	}

	/**
	 * 删除节点后续的历史审批人信息
	 */
	protected void deleteHistoricActivityInstanceAfterActivity(BpmnModel bpmnModel, ProcessInstanceEntity processInstance, String activityId) {
		org.flowable.bpmn.model.Process process = bpmnModel.getProcesses().get(0);

		FlowElement flowElement = process.getFlowElement(activityId);
		this.deleteHistoricActivityInstanceAfterActivity(flowElement, processInstance);
	}

	/**
	 * Seeds the path with the start element so a cycle back to it is not followed.
	 */
	protected void deleteHistoricActivityInstanceAfterActivity(FlowElement flowElement, ProcessInstanceEntity processInstance) {
		Set<String> path = new HashSet<>();
		path.add(flowElement.getId());
		this.deleteHistoricActivityInstanceAfterActivityOnPath(flowElement, processInstance, path);
	}

	private void deleteHistoricActivityInstanceAfterActivityOnPath(FlowElement flowElement, ProcessInstanceEntity processInstance, Set<String> path) {
		// Walks every element downstream, skipping elements already on the current path, and
		// removes history started in the current round.
		List<FlowElement> elements = getNextFlowElements(flowElement);
		if (!CollectionUtils.isEmpty(elements)) {
			for (FlowElement element : elements) {
				if (!path.add(element.getId())) {
					continue;
				}
				// Only history started after the latest submit time is deleted, so earlier rounds
				// keep their records.
				List<HistoricActivityInstance> activityInstances = historyService.createHistoricActivityInstanceQuery()
						.processInstanceId(processInstance.getProcessInstanceId()).activityId(element.getId())
						.startedAfter(processInstance.getLatestSubmitTime()).list();

				if (!CollectionUtils.isEmpty(activityInstances)) {
					// 并行网关只删除其中第一条历史记录
					if (element instanceof ParallelGateway) {
						// The query sets no ordering, so which of several gateway rows is kept as
						// first follows the engine's default order.
						HistoricActivityInstance activityInstance = activityInstances.get(0);
						activityInstances = Collections.singletonList(activityInstance);
					}
					this.historicActivityInstanceRepositoryCustom.delete(activityInstances);
				}

				// Recurses even when nothing was deleted at this element, so gaps in history do
				// not stop the walk.
				this.deleteHistoricActivityInstanceAfterActivityOnPath(element, processInstance, path);
				// Removing the element after recursion lets it be reached again on another path,
				// so shared downstream nodes may be queried more than once.
				path.remove(element.getId());
			}
		}
	}

	/**
	 * 检查当前节点是否可以取回
	 *
	 * @param bpmnModel 流程定义模型
	 * @param processInstance 流程实例对象
	 * @param activityId 当前节点用户任务KEY
	 * @param activityInstances 当前节点历史任务对象
	 */
	protected List<String> validateTaskIsCanRetrieveAndFindCurrentTask(BpmnModel bpmnModel, ProcessInstanceEntity processInstance, String activityId,
			List<HistoricActivityInstance> activityInstances) {
		Validate.notEmpty(activityInstances, "未找到历史任务节点");
		HistoricActivityInstance historicActivityInstance = activityInstances.get(0);
		// A delete reason means the activity ended through a move or deletion rather than normal
		// completion.
		Validate.isTrue(StringUtils.isBlank(historicActivityInstance.getDeleteReason()), "该节点任务非正常审批，不能取回");

		// An active task at the node means the process is already back there, so there is nothing
		// to retrieve.
		List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).taskDefinitionKey(activityId).list();
		Validate.isTrue(CollectionUtils.isEmpty(tasks), "当前任务节点有正在审批的任务，不能取回该任务");

		org.flowable.bpmn.model.Process process = bpmnModel.getProcesses().get(0);
		FlowElement flowElement = process.getFlowElement(activityId);

		// Searches forward until the first user task on each path, so later user tasks are not
		// considered.
		List<UserTask> nextUserTasks = findNextUserTask(flowElement);

		List<String> currentTasks = new ArrayList<>();
		for (UserTask userTask : nextUserTasks) {
			// Finished tasks with a delete reason are removed first, so only normal completions
			// block the retrieve.
			List<HistoricTaskInstance> taskInstances = this.historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstance.getProcessInstanceId())
					.taskCompletedAfter(historicActivityInstance.getEndTime()).taskDefinitionKey(userTask.getId()).finished().list();
			if (!CollectionUtils.isEmpty(taskInstances)) {
				Iterator<HistoricTaskInstance> iterator = taskInstances.iterator();
				while (iterator.hasNext()) {
					HistoricTaskInstance next = iterator.next();
					if (StringUtils.isNotBlank(next.getDeleteReason())) {
						iterator.remove();
					}
				}
			}
			Validate.isTrue(CollectionUtils.isEmpty(taskInstances), "后续任务已审批，不能取回该任务");

			List<Task> taskList = this.taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId())
					.taskDefinitionKey(userTask.getId()).list();
			// A follower with an active task is returned as a current position to move back from.
			if (!CollectionUtils.isEmpty(taskList)) {
				currentTasks.add(userTask.getId());
			}
		}
		return currentTasks;
	}

	/**
	 * Finds the first parallel gateway downstream of the activity and returns the executions
	 * currently parked on it. The gateway must exist; the returned list can be empty.
	 */
	protected List<Execution> getNextParallelExecutions(BpmnModel bpmnModel, ProcessInstanceEntity processInstance, String activityId) {
		org.flowable.bpmn.model.Process process = bpmnModel.getProcesses().get(0);

		FlowElement flowElement = process.getFlowElement(activityId);
		// findNextParallelGateway searches depth first and continues past user tasks, so the
		// gateway may sit several nodes away.
		ParallelGateway parallelGateway = findNextParallelGateway(flowElement);
		Validate.notNull(parallelGateway, "未找到活动节点的下一平行网关");

		List<Execution> executions = runtimeService.createExecutionQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
		// An execution matches when its current activity id equals the gateway id.
		return executions.stream().filter(execution -> parallelGateway.getId().equals(execution.getActivityId())).collect(Collectors.toList());
	}

	/**
	 * Depth-first search along outgoing flows that returns the first parallel gateway found, or
	 * null when no path reaches one.
	 */
	protected ParallelGateway findNextParallelGateway(FlowElement flowElement) {
		List<FlowElement> elements = getNextFlowElements(flowElement);
		if (!CollectionUtils.isEmpty(elements)) {
			for (FlowElement element : elements) {
				if (element instanceof ParallelGateway) {
					return (ParallelGateway) element;
				}

				ParallelGateway result = findNextParallelGateway(element);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Collects the first user task on every downstream path; the search does not continue past a
	 * user task. A user task reachable through several paths is added once for each path.
	 */
	protected List<UserTask> findNextUserTask(FlowElement flowElement) {
		List<UserTask> userTasks = new ArrayList<>();
		List<FlowElement> elements = getNextFlowElements(flowElement);
		if (!CollectionUtils.isEmpty(elements)) {
			for (FlowElement element : elements) {
				// Stopping here is why only the immediate user-task followers are returned.
				if (element instanceof UserTask) {
					userTasks.add((UserTask) element);
					continue;
				}

				userTasks.addAll(findNextUserTask(element));
			}
		}
		return userTasks;
	}

	/**
	 * 多实例节点人员加签操作
	 *
	 * @param taskId 任务ID
	 * @param assignments 增签用户集合
	 * @param principal 用户凭证
	 * @param content 备注内容
	 */
	@Override
	@Transactional
	public void handleAddMulti(String taskId, List<String> assignments, Principal principal, String content) {
		Validate.notBlank(taskId, "任务ID不能为空");
		Validate.notEmpty(assignments, "会签人员不能为空");
		content = content == null ? "" : content;

		UserVo user = SecurityUtils.getCurrentUser();
		// The current user may not appear among the new signers, as judged by
		// processAssignmentService.contains.
		Validate.isTrue(!this.processAssignmentService.contains(assignments, user), "不能添加自己");

		Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		Validate.notNull(task, "未找到该任务对象");
		Validate.isTrue(this.processAssignmentService.equals(user, task.getAssignee()), "当前任务不属于当前登录人");

		ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(task.getProcessInstanceId());
		Validate.notNull(processInstance, "数据异常，未找到流程实例对象");
		UserTask userTask = (UserTask) this.processTemplateService.findFlowElement(processInstance.getProcessTemplate().getProcessDefinitionId(),
				task.getTaskDefinitionKey());
		Validate.notNull(userTask, "未找到用户任务节点定义【%s】", task.getTaskDefinitionKey());
		MultiInstanceLoopCharacteristics loopCharacteristics = userTask.getLoopCharacteristics();
		// Adding signers only works on a node defined with multi-instance loop characteristics.
		Validate.notNull(loopCharacteristics, "该任务节点不是会签节点，不能加签");

		this.taskService.setVariable(taskId, "currentOperateBtn", TaskOperateBtn.BTN_009);

		StringBuilder contentSb = new StringBuilder(content).append(" ===>增加会签人员[");
		// Boolean unboxed in the tests below; a null value would throw.
		Boolean isSequential = loopCharacteristics.isSequential();
		Execution processExecution = this.runtimeService.createExecutionQuery().processInstanceId(processInstance.getProcessInstanceId())
				.onlyProcessInstanceExecutions().singleResult();
		Execution taskExecution = this.runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();
		String collection = StringUtils.join(new String[] { task.getTaskDefinitionKey(), "_mi_assignments" });
		String taskAssignmentKey = StringUtils.join(new String[] { task.getTaskDefinitionKey(), "_mi_assignment" });
		String completedCollection = StringUtils.join(new String[] { task.getTaskDefinitionKey(), "_mi_completed_assignments" });
		// The member list is read at process scope, while the completed list is read locally on
		// the multi-instance parent execution.
		List<String> miAssignments = getEditableMultiAssignments(processExecution.getId(), collection, false);
		// A copy of the parent's local list; the engine value is not changed.
		List<String> completedMiAssignments = getEditableMultiAssignments(taskExecution.getParentId(), completedCollection, true);

		// Rejects anyone already listed, anyone who already completed, and duplicates within the
		// request, before anything is written.
		validateAddMultiAssignments(miAssignments, completedMiAssignments, assignments);
		miAssignments.addAll(assignments);
		// Non-local setVariable updates the variable in whichever scope already holds it, so the
		// list read from the process scope is written back there.
		this.runtimeService.setVariable(task.getExecutionId(), collection, miAssignments);

		for (int i = 0; i < assignments.size(); i++) {
			String assignment = assignments.get(i);
			ProcessAssignmentEntity assignmentEntity = this.processAssignmentService.findAssignment(assignment);
			Validate.notNull(assignmentEntity, "未找到加签用户:%s", assignment);
			// Commas go between names only, so the text reads "[A,B]" without a trailing comma.
			if (i > 0) {
				contentSb.append(",");
			}
			contentSb.append(assignmentEntity.getAssignmentName());

			Map<String, Object> variables = new HashMap<>(2);

			// Parallel instances read their signer from the element variable <key>_mi_assignment;
			// sequential ones get theirs later from the list.
			if (!isSequential) {
				variables.put(taskAssignmentKey, assignment);
			}

			// Creates one extra instance of the multi-instance activity, passing the variables
			// map, which is empty in the sequential case.
			Execution execution = this.runtimeService.addMultiInstanceExecution(task.getTaskDefinitionKey(), task.getProcessInstanceId(), variables);

			// The new parallel task is looked up by its execution and assigned explicitly.
			if (!isSequential) {
				Task addTask = this.taskService.createTaskQuery().executionId(execution.getId()).singleResult();
				this.taskService.setAssignee(addTask.getId(), assignment);
			}
		}

		contentSb.append("]");
		this.processInstanceOperateRecordService.create(task, processInstance, user, TaskOperateBtn.BTN_009, contentSb.toString());
	}

	/**
	 * 多实例节点人员减签操作
	 *
	 * @param taskId 当前节点任务ID
	 * @param assignments 用户集合
	 * @param principal 用户凭证
	 * @param content 备注内容
	 */
	@Override
	@Transactional
	public void handleSubMulti(String taskId, List<String> assignments, Principal principal, String content) {
		Validate.notBlank(taskId, "任务ID不能为空");
		Validate.notEmpty(assignments, "会签人员不能为空");
		content = content == null ? "" : content;

		UserVo user = SecurityUtils.getCurrentUser();
		Validate.isTrue(!this.processAssignmentService.contains(assignments, user), "不能删除自己");

		Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		Validate.notNull(task, "未找到该任务对象");
		Validate.isTrue(this.processAssignmentService.equals(user, task.getAssignee()), "当前任务不属于当前登录人");

		ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(task.getProcessInstanceId());
		Validate.notNull(processInstance, "数据异常，未找到流程实例对象");
		UserTask userTask = (UserTask) this.processTemplateService.findFlowElement(processInstance.getProcessTemplate().getProcessDefinitionId(),
				task.getTaskDefinitionKey());
		Validate.notNull(userTask, "未找到用户任务节点定义【%s】", task.getTaskDefinitionKey());
		MultiInstanceLoopCharacteristics loopCharacteristics = userTask.getLoopCharacteristics();
		Validate.notNull(loopCharacteristics, "该任务节点不是会签节点，不能减签");

		this.taskService.setVariable(taskId, "currentOperateBtn", TaskOperateBtn.BTN_010);
		Boolean isSequential = loopCharacteristics.isSequential();

		StringBuilder contentSb = new StringBuilder(content).append(" ===>删除会签人员[");
		Execution processExecution = this.runtimeService.createExecutionQuery().processInstanceId(processInstance.getProcessInstanceId())
				.onlyProcessInstanceExecutions().singleResult();
		Execution taskExecution = this.runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();
		String collection = StringUtils.join(new String[] { task.getTaskDefinitionKey(), "_mi_assignments" });
		String completedCollection = StringUtils.join(new String[] { task.getTaskDefinitionKey(), "_mi_completed_assignments" });
		List<String> miAssignments = getEditableMultiAssignments(processExecution.getId(), collection, false);
		List<String> completedMiAssignments = getEditableMultiAssignments(taskExecution.getParentId(), completedCollection, true);

		// Throws before any change when a name is invalid or the removal would make completion
		// impossible.
		validateSubMultiAssignments(miAssignments, completedMiAssignments, assignments, user, task, userTask);

		for (int i = 0; i < assignments.size(); i++) {
			String assignment = assignments.get(i);
			ProcessAssignmentEntity assignmentEntity = this.processAssignmentService.findAssignment(assignment);
			Validate.notNull(assignmentEntity, "未找到减签用户:%s", assignment);
			if (i > 0) {
				contentSb.append(",");
			}
			contentSb.append(assignmentEntity.getAssignmentName());
			// List.remove(Object) drops the first matching entry only.
			miAssignments.remove(assignment);

			if (!isSequential) {
				// Finds the active task of this signer at the node; more than one match makes
				// singleResult throw.
				Task multiTask = this.taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId())
						.taskDefinitionKey(task.getTaskDefinitionKey()).taskAssignee(assignment).singleResult();
				Validate.notNull(multiTask, "会签任务不存在：%s", assignment);
				// The false flag tells the engine the removed instance did not complete, so it is
				// not counted as completed.
				this.runtimeService.deleteMultiInstanceExecution(multiTask.getExecutionId(), false);
			}
		}

		// Sequential loops have no pending instances to delete, so the planned count is lowered
		// instead. For example, 5 instances minus 2 removed signers stores 3.
		if (Boolean.TRUE.equals(isSequential)) {
			Integer nrOnInstance = (Integer) runtimeService.getVariable(taskExecution.getParentId(), "nrOfInstances");
			// Read from and written to the multi-instance parent execution of the current task.
			runtimeService.setVariable(taskExecution.getParentId(), "nrOfInstances", nrOnInstance - assignments.size());

		}

		// Written after all removals, on the process execution the list was read from.
		this.runtimeService.setVariable(processExecution.getId(), collection, miAssignments);

		contentSb.append("]");
		this.processInstanceOperateRecordService.create(task, processInstance, user, TaskOperateBtn.BTN_010, contentSb.toString());
	}

	/**
	 * 获取可编辑的数据集合时避免直接获取原数据修改
	 *
	 * @param executionId 标识
	 * @param collection key
	 * @param local true为获取本地局部变量列表 | false获取全局变量
	 * @return java.util.List<java.lang.String>
	 */
	protected List<String> getEditableMultiAssignments(String executionId, String collection, boolean local) {
		List<String> assignments = new ArrayList<>();
		List<String> list;
		if (local) {
			list = this.runtimeService.getVariableLocal(executionId, collection, List.class);
		} else {
			list = this.runtimeService.getVariable(executionId, collection, List.class);
		}
		if (!CollectionUtils.isEmpty(list)) {
			// Copies element by element; the raw List type means the entries are not type-checked
			// at this point.
			list.forEach(a -> assignments.add(a));
		}
		return assignments;
	}

	/**
	 * Checks each signer to be removed: not the current user, not repeated in the request,
	 * currently a member, and not yet completed. Then ProphesyMultiCompletionBeforeRejectCmd is
	 * asked, with the number being removed, whether the node can still complete; a false answer
	 * fails with the message asking to remove fewer signers.
	 */
	protected void validateSubMultiAssignments(List<String> miAssignments, List<String> completedMiAssignments, List<String> assignments, UserVo user,
			Task task, UserTask userTask) {
		Set<String> assignmentSet = new HashSet<>();
		for (String assignment : assignments) {
			Validate.isTrue(!this.processAssignmentService.equals(user, assignment), "不能删除自己");
			Validate.isTrue(!assignmentSet.contains(assignment), "重复的删除会签人员：%s", assignment);
			Validate.isTrue(miAssignments.contains(assignment), "人员【%s】不在会签人员中", assignment);
			// Completed signers are read from the list local to the multi-instance parent
			// execution.
			Validate.isTrue(!completedMiAssignments.contains(assignment), "人员【%s】已处理当前会签，不能删除", assignment);
			assignmentSet.add(assignment);
		}

		// 检查删除会签人员之后会签是否还能完成
		boolean prophesyCompletion = ((RuntimeServiceImpl) this.runtimeService).getCommandExecutor().execute(
				new ProphesyMultiCompletionBeforeRejectCmd(this.runtimeService, task, userTask, assignments.size())
		);
		// This check runs only after every name has passed its individual checks.
		Validate.isTrue(prophesyCompletion, "此操作将导致会签无法继续，请减少删除的会签人员");
	}

	/**
	 * Fails on the first new signer who is already listed, already completed, or repeated within
	 * the request.
	 */
	protected void validateAddMultiAssignments(List<String> miAssignments, List<String> completedMiAssignments, List<String> assignments) {
		Set<String> assignmentSet = new HashSet<>();

		for (String assignment : assignments) {
			Validate.isTrue(!miAssignments.contains(assignment), "当前会签中已有会签人员:%s", assignment);
			Validate.isTrue(!completedMiAssignments.contains(assignment), "当前会签中已有会签人员:%s", assignment);
			Validate.isTrue(!assignmentSet.contains(assignment), "重复的会签人员:%s", assignment);
			assignmentSet.add(assignment);
		}
	}

	/**
	 * Refuses cancellation for instances that are completed, stopped or already canceled. It also
	 * refuses when any template node flagged for cancel has a historic activity started in the
	 * current round. For example, if node B carries the flag and B was entered after the latest
	 * submit time, cancel is refused. With no flagged nodes, or no activity in this round,
	 * cancellation is allowed.
	 */
	protected void validateTaskCancel(ProcessInstanceEntity processInstance) {
		Validate.isTrue(!processInstance.getProcessState().equals(ProcessInstanceState.COMPLETED.getState()), "流程已完成，不能撤销");
		Validate.isTrue(!processInstance.getProcessState().equals(ProcessInstanceState.STOPPED.getState()), "流程已终止，不能撤销");
		Validate.isTrue(!processInstance.getProcessState().equals(ProcessInstanceState.CANCELED.getState()), "流程已撤销，不能再次撤销");

		// Lists the template nodes whose cancel flag is true.
		List<ProcessTemplateNodeEntity> nodes = this.processTemplateNodeService
				.findByProcessTemplateIdAndCancelFlag(processInstance.getProcessTemplate().getId(), true);
		List<HistoricActivityInstance> activities = this.historyService.createHistoricActivityInstanceQuery()
				.processInstanceId(processInstance.getProcessInstanceId())
				.startedAfter(processInstance.getLatestSubmitTime()).list();

		// An empty history list also passes, for example when nothing has started since the latest
		// submit time.
		if (CollectionUtils.isEmpty(nodes) || CollectionUtils.isEmpty(activities)) {
			return;
		}

		Set<String> nodesSet = nodes.stream().map(ProcessTemplateNodeEntity::getProcessNodeId).collect(Collectors.toSet());
		Set<String> activitiesSet = activities.stream().map(HistoricActivityInstance::getActivityId).collect(Collectors.toSet());

		// Guava returns a view of the elements present in both sets; any overlap blocks the
		// cancel.
		Set<String> intersection = Sets.intersection(nodesSet, activitiesSet);
		Validate.isTrue(CollectionUtils.isEmpty(intersection), "任务已到撤销标识的节点，不能撤销");
	}

	/**
	 * Requires an approval record for the target node in the current round and lets the first
	 * matching record decide: the node's canBack flag must be true. With no matching record the
	 * target is treated as never approved and an IllegalArgumentException is thrown.
	 */
	protected void validateBackTaskTargetActivity(ProcessInstanceEntity processInstance, String targetActivitiId) {
		// 通过流程实例ID、最近提交时间和操作类型获取审批记录
		List<ProcessInstanceOperateRecordEntity> records = this.processInstanceOperateRecordService.findByProcessInstanceIdAndLatestSubmitTimeAndBtns(
				processInstance.getProcessInstanceId(), processInstance.getLatestSubmitTime(), TaskOperateBtn.BTN_001.getBtn()
		);

		// Records are limited to the instance, the latest submit time and the submit button, so
		// auto-skip approvals count as well.
		if (!CollectionUtils.isEmpty(records)) {
			for (ProcessInstanceOperateRecordEntity record : records) {
				// Only the first record for the target node is checked; later records for the same
				// node are not examined.
				if (targetActivitiId.equals(record.getProcessTemplateNode().getProcessNodeId())) {
					Validate.isTrue(record.getProcessTemplateNode().getCanBack(), "目标节点不允许回退");
					return;
				}
			}
		}
		// 如果目标节点不在历史流程中，抛出错误
		throw new IllegalArgumentException("目标节点不在历史任务中");
	}

	/**
	 * True when history holds a finished process instance with this id; used after completions to
	 * decide whether to set COMPLETED.
	 */
	protected boolean isProcessEnd(String processInstanceId) {
		HistoricProcessInstance historicProcessInstance = this.historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId)
				.finished().singleResult();

		return historicProcessInstance != null;
	}

	/**
	 * 获取当前指定流程实例对象可以回退的节点集合
	 *
	 * @param processInstanceId 流程实例ID
	 * @return java.util.List<com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity>
	 */
	@Override
	public List<ProcessTemplateNodeEntity> findBackableNodes(String processInstanceId) {
		if (StringUtils.isBlank(processInstanceId)) {
			return Collections.emptyList();
		}

		ProcessInstanceEntity processInstance = processInstanceService.findDetailsByProcessInstanceId(processInstanceId);
		if (processInstance == null) {
			return Collections.emptyList();
		}

		if (processInstance.getProcessTemplate() == null) {
			return Collections.emptyList();
		}

		List<ProcessTemplateNodeEntity> nodes = processTemplateNodeService.findByProcessTemplateId(processInstance.getProcessTemplate().getId());
		if (CollectionUtils.isEmpty(nodes)) {
			return Collections.emptyList();
		}
		// Nodes are keyed by process node id; when two share an id, the later one wins through the
		// merge function.
		Map<String, ProcessTemplateNodeEntity> nodesMap = nodes.stream().collect(
				Collectors.toMap(ProcessTemplateNodeEntity::getProcessNodeId, node -> node, (a, b) -> b, () -> new HashMap<>(16))
		);

		List<ProcessTemplateNodeEntity> backables = new ArrayList<>();

		HistoricTaskInstanceQuery historicTaskInstanceQuery = historyService.createHistoricTaskInstanceQuery();
		// Oldest first, so the output order follows the order of completion in this round.
		List<HistoricTaskInstance> tasks = historicTaskInstanceQuery
				.processInstanceId(processInstanceId)
				.taskCompletedAfter(processInstance.getLatestSubmitTime())
				.orderByTaskCreateTime()
				.asc()
				.list();
		if (CollectionUtils.isEmpty(tasks)) {
			return Collections.emptyList();
		}

		Set<String> nodeIds = new HashSet<>();
		for (HistoricTaskInstance task : tasks) {
			// Each historic task's key must have a node in the map, since the node is used without
			// a null check.
			ProcessTemplateNodeEntity node = nodesMap.get(task.getTaskDefinitionKey());
			if (nodeIds.contains(node.getProcessNodeId())) {
				continue;
			}

			// 不可回退的节点略过，DEFAULT_START 节点略过，没有完成的节点 略过，被删除的 节点 略过
			if (!node.getCanBack()
					|| "DEFAULT_START".equals(task.getTaskDefinitionKey())
					|| !StringUtils.isBlank(task.getDeleteReason())
			) {
				continue;
			}

			// A node is marked as seen only once accepted. For example, a node whose first task
			// was deleted can still be added from a later normal completion.
			backables.add(node);
			nodeIds.add(node.getProcessNodeId());
		}
		return backables;
	}

	/**
	 * 根据条件查询已办
	 *
	 * @param pageable 分页条件
	 * @param record 已完成的任务参数
	 * @param principal 用户凭证
	 * @return org.springframework.data.domain.Page<com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity>
	 */
	@Override
	public Page<ProcessInstanceOperateRecordEntity> findDoneByConditions(Pageable pageable, ProcessInstanceOperateRecordEntity record, Principal principal) {
		UserVo user = SecurityUtils.getCurrentUser();
		Page<ProcessInstanceOperateRecordEntity> page = processTaskRepositoryCustom.findDoneByConditions(pageable, record, user, platformContext.getAppName());

		loadUser(page);
		return page;
	}

	/**
	 * 为已处理的任务添加操作人和申请人用户信息
	 *
	 * @param page 任务集合
	 */
	protected void loadUser(Page<ProcessInstanceOperateRecordEntity> page) {
		List<ProcessInstanceOperateRecordEntity> records = page.getContent();
		if (CollectionUtils.isEmpty(records)) {
			return;
		}
		for (ProcessInstanceOperateRecordEntity record : records) {
			UserVo operator = userService.findByAccount(record.getOperatorAccount());
			record.setOperator(operator);

			ProcessInstanceEntity instance = record.getProcessInstance();
			if (instance != null) {
				UserVo applicant = userService.findByAccount(instance.getApplicantAccount());
				instance.setApplicantUser(applicant);
			}
		}
	}

	/**
	 * 根据流程ID 、任务标识 查询当前流程任务信息
	 *
	 * @param processInstanceId 流程实例对象ID
	 * @param taskKey 任务标识
	 * @return TaskVO 任务信息
	 */
	@Override
	public TaskVo findTaskInfoByInstanceIdAndTaskKey(String processInstanceId, String taskKey) {
		if (StringUtils.isBlank(processInstanceId)) {
			return null;
		}
		if (StringUtils.isBlank(taskKey)) {
			return null;
		}

		ProcessTemplateEntity processTemplate = this.processTemplateService.findDetailsByProcessInstanceId(processInstanceId);
		if (processTemplate == null) {
			return null;
		}

		ProcessInstanceEntity processInstance = this.processInstanceService.findDetailsByProcessInstanceId(processInstanceId);
		if (processInstance == null) {
			return null;
		}

		// 查询运行态任务，如果未找到查询历史中的最新一条
		TaskInfo task = null;
		// With several active tasks at the key, such as parallel signers, the first in the list is
		// used.
		List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(processInstanceId).taskDefinitionKey(taskKey).list();
		if (!CollectionUtils.isEmpty(tasks)) {
			task = tasks.get(0);
		}
		// Reached only when no task at the key is active now.
		if (task == null) {
			List<HistoricTaskInstance> taskInstances = this.historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId)
					.taskDefinitionKey(taskKey).orderByTaskCreateTime().desc().list();
			if (!CollectionUtils.isEmpty(taskInstances)) {
				task = taskInstances.get(0);
			}
		}
		if (task == null) {
			return null;
		}

		ProcessTemplateNodeEntity node = this.processTemplateNodeService.findDetailByProcessTemplateIdAndProcessNodeId(processTemplate.getId(), taskKey);

		return initTaskInfo(processInstance, processTemplate, task, node);
	}

	/**
	 * Copies the display fields of the task, instance, template and node into a new TaskVo. The
	 * create time and id come from the task, which may be active or historic.
	 */
	protected TaskVo initTaskInfo(ProcessInstanceEntity processInstance, ProcessTemplateEntity processTemplate, TaskInfo task, ProcessTemplateNodeEntity node) {
		TaskVo taskVO = new TaskVo();
		taskVO.setCreateTime(task.getCreateTime());
		taskVO.setFormNo(processInstance.getFormNo());
		taskVO.setProcessInstanceId(processInstance.getProcessInstanceId());
		taskVO.setProcessKey(processTemplate.getProcessKey());
		taskVO.setProcessName(processTemplate.getProcessName());
		taskVO.setProcessState(processInstance.getProcessState());
		taskVO.setTaskDefinitionKey(task.getTaskDefinitionKey());
		taskVO.setTaskId(task.getId());
		taskVO.setTaskName(task.getName());
		taskVO.setNode(node);

		return taskVO;
	}

	/**
	 * Like the key-based lookup, but by task id. The active task is tried first and the historic
	 * task after it, and the template and instance are resolved from the task's process instance
	 * id. Returns null when anything is missing.
	 */
	@Override
	public TaskVo findTaskInfoByTaskId(String taskId) {
		if (StringUtils.isBlank(taskId)) {
			return null;
		}

		// 查询运行态任务，如果未找到查询历史中的任务
		TaskInfo task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		// Falls back to history once the task is no longer active.
		if (task == null) {
			task = this.historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
		}
		if (task == null) {
			return null;
		}

		ProcessTemplateEntity processTemplate = this.processTemplateService.findDetailsByProcessInstanceId(task.getProcessInstanceId());
		if (processTemplate == null) {
			return null;
		}
		ProcessInstanceEntity processInstance = this.processInstanceService.findDetailsByProcessInstanceId(task.getProcessInstanceId());
		if (processInstance == null) {
			return null;
		}

		ProcessTemplateNodeEntity node = this.processTemplateNodeService
				.findDetailByProcessTemplateIdAndProcessNodeId(processTemplate.getId(), task.getTaskDefinitionKey());

		return initTaskInfo(processInstance, processTemplate, task, node);
	}

	/**
	 * 查询当前可减签的人员集合，去除当前登录人和已在已审批分支中的人员
	 *
	 * @param taskId 任务ID
	 * @param principal 用户凭证
	 * @return java.util.List<com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity>
	 */
	@Override
	public List<ProcessAssignmentEntity> findCanSubMultiAssignments(String taskId, Principal principal) {
		Validate.notBlank(taskId, "任务ID不能为空");
		Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		Validate.notNull(task, "未找到流程任务");

		UserVo user = SecurityUtils.getCurrentUser();

		// 查询流程作用域和当前执行对象作用域
		ExecutionQuery processExecutionQuery = this.runtimeService.createExecutionQuery();
		Validate.notNull(processExecutionQuery, "创建查询对象失败，查询对象为空");

		Execution processExecution = processExecutionQuery.processInstanceId(task.getProcessInstanceId()).onlyProcessInstanceExecutions().singleResult();
		Validate.notNull(processExecution, "未找到流程执行实例");

		ExecutionQuery taskExecutionQuery = this.runtimeService.createExecutionQuery();
		Validate.notNull(processExecutionQuery, "创建查询对象失败，查询对象为空");
		Execution taskExecution = taskExecutionQuery.executionId(task.getExecutionId()).singleResult();
		Validate.notNull(taskExecution, "流程任务执行对象不存在");

		String collection = StringUtils.join(new String[] { task.getTaskDefinitionKey(), "_mi_assignments" });
		String completedCollection = StringUtils.join(new String[] { task.getTaskDefinitionKey(), "_mi_completed_assignments" });
		// Members come from the process scope and completed signers from the multi-instance
		// parent's local list, as in handleSubMulti.
		List<String> miAssignments = getEditableMultiAssignments(processExecution.getId(), collection, false);
		List<String> completedMiAssignments = getEditableMultiAssignments(taskExecution.getParentId(), completedCollection, true);

		if (CollectionUtils.isEmpty(miAssignments)) {
			return Collections.emptyList();
		}

		// 当前登录人或处理过的人员不需要展示
		List<ProcessAssignmentEntity> assignments = new ArrayList<>();
		// Exclusion uses the same ownership comparison as the operations, so the current user
		// never appears as removable.
		for (String miAssignment : miAssignments) {
			if (this.processAssignmentService.equals(user, miAssignment) || completedMiAssignments.contains(miAssignment)) {
				continue;
			}
			// The assignment is added without a null check, so a lookup that returns null rather
			// than throwing adds a null entry.
			try {
				ProcessAssignmentEntity assignment = this.processAssignmentService.findAssignment(miAssignment);
				assignments.add(assignment);
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
		return assignments;
	}

	/**
	 * 获取多实例多服务的流程任务的会签人员
	 *
	 * @param taskId 任务ID
	 * @return java.util.List<com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity>
	 */
	@Override
	public List<ProcessAssignmentEntity> findTaskMultiAssignments(String taskId) {
		Validate.notBlank(taskId, "任务ID不能为空");
		Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		Validate.notNull(task, "未找到流程任务");

		// 查询流程作用域
		ExecutionQuery processExecutionQuery = this.runtimeService.createExecutionQuery();
		Validate.notNull(processExecutionQuery, "创建查询对象失败，查询对象为空");

		Execution processExecution = processExecutionQuery.processInstanceId(task.getProcessInstanceId()).onlyProcessInstanceExecutions().singleResult();
		Validate.notNull(processExecution, "未找到流程执行实例");

		String collection = StringUtils.join(new String[] { task.getTaskDefinitionKey(), "_mi_assignments" });
		List<String> miAssignments = getEditableMultiAssignments(processExecution.getId(), collection, false);

		if (CollectionUtils.isEmpty(miAssignments)) {
			return Collections.emptyList();
		}

		List<ProcessAssignmentEntity> assignments = new ArrayList<>();
		for (String miAssignment : miAssignments) {
			try {
				ProcessAssignmentEntity assignment = this.processAssignmentService.findAssignment(miAssignment);
				assignments.add(assignment);
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
		return assignments;
	}

	/**
	 * Runs ChangeTaskAssigneeCmd through the engine's command executor, which requires Flowable's
	 * default RuntimeService implementation. Only the task id is validated, so the assignee may be
	 * null or blank.
	 */
	@Override
	@Transactional
	public void changeTaskAssignee(String taskId, String assignee) {
		Validate.notBlank(taskId, "任务ID不能为空");
		((RuntimeServiceImpl) runtimeService).getCommandExecutor().execute(new ChangeTaskAssigneeCmd(taskId, assignee));
	}
}
