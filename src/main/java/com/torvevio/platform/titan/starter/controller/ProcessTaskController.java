/*
 * Serves the REST endpoints under v1/titan/tasks that act on workflow tasks and query them. The
 * write endpoints cover the generic handleTask operation, transfer, carbon copy, adding and
 * removing countersign members, and batch approve and reject. The read endpoints cover pending and
 * done lists, backable nodes, task details and countersign members. Each endpoint hands its
 * parameters to the injected ProcessTaskService and wraps the result with the BaseController
 * helpers. A runtime failure is logged and returned as an error ResponseModel rather than thrown.
 * On the write endpoints, Flowable optimistic-lock failures, raised when a task changed underneath
 * the request, are replaced by one fixed message.
 */
package com.torvevio.platform.titan.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessCarbonCopyEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.service.ProcessTaskService;
import com.torvevio.platform.titan.starter.service.invoke.model.ProcessInputParamsModel;
import com.torvevio.platform.titan.starter.vo.TaskVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.List;

import org.flowable.common.engine.api.FlowableOptimisticLockingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 任务实例操作 Controller 层实现
 * 
 */
@Api(tags = "流程任务功能业务模型的MVC Controller层实现")
@RestController
@RequestMapping("v1/titan/tasks")
public class ProcessTaskController extends BaseController {
    /**
     * Shared logger: every catch block writes the message and full stack trace here before turning
     * the failure into a response, because the client only gets the wrapped result.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTaskController.class);

    /**
     * Fixed user-facing text telling the user the task status changed and must be handled again;
     * the write endpoints send it in place of the engine's optimistic-lock exception, so clients
     * see one stable message instead of Flowable detail.
     */
    private static final String TASK_SATATUS_CHANGED = "任务状态已改变，请重新处理";
    /**
     * Field-injected service that holds the task logic; this controller only adapts HTTP
     * parameters, the caller's Principal and exceptions around its calls.
     */
    @Autowired
    private ProcessTaskService processTaskService;

    /**
     * 任务操作<br>
     * 此方法可进行剩余绝大部分流程实例操作如下:审批通过,驳回,回退，取回 ，提交，撤销、终止
     *
     * @param model 流程输入参数模型
     * @return http返回结果
     * @see ProcessInputParamsModel
     */
    @PostMapping("handleTask")
    @ApiOperation(value = "任务操作", notes = "支持操作：BTN_001(审批通过),BTN_002(驳回),BTN_003(回退),BTN_004(取回),BTN_011(提交),BTN_012(撤销),BTN_013(终止)")
    public ResponseModel handleTask(@RequestBody ProcessInputParamsModel model) {
        try {
            // The service decides which operation to run from the model (the notes list codes such
            // as BTN_001), and whatever object it returns is wrapped unchanged, so the response
            // shape varies by operation.
            Object result = processTaskService.handleTask(model);
            return this.buildHttpResultW(result);
        } catch (FlowableOptimisticLockingException e) {
            LOGGER.error(e.getMessage(), e);
            // The original exception is logged above but not returned; for example, if another
            // user already completed the same task, the caller receives only TASK_SATATUS_CHANGED.
            return this.buildHttpResultForException(new RuntimeException(TASK_SATATUS_CHANGED));
        } catch (InvokeProxyException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 任务转办<br>
     *
     * @param taskId           流程实例任务节点id
     * @param targetAssignment 目标转让用户
     * @param content          内容
     * @return http返回结果
     */
    @PostMapping("handleTransferAssignee")
    @ApiOperation(value = "任务转办")
    public ResponseModel handleTransferAssignee(@RequestParam("taskId") @ApiParam(value = "任务ID", required = true) String taskId, 
            @RequestParam("targetAssignment") @ApiParam(value = "任务转办目标用户", required = true) String targetAssignment, 
            @RequestParam(value = "content", required = false) @ApiParam(value = "审批内容") String content) {
        try {
            // The current user is resolved first and passed with the task ID, target user and
            // content; content may be null because that parameter is not required.
            Principal principal = this.getPrincipal();
            processTaskService.handleTransferAssignee(taskId, targetAssignment, principal, content);
            // Success carries no payload, so buildHttpResult is used without a body, as in the
            // other endpoints whose service call returns nothing.
            return this.buildHttpResult();
        } catch (FlowableOptimisticLockingException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(new RuntimeException(TASK_SATATUS_CHANGED));
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 任务抄送<br>
     *
     * @param taskId      流程实例任务节点id
     * @param assignments 抄送的用户名组
     * @return http返回结果
     */
    @PostMapping("handleCarbonCopy")
    @ApiOperation(value = "任务抄送")
    public ResponseModel handleCarbonCopy(@RequestParam("taskId") @ApiParam(value = "任务ID", required = true) String taskId, 
            @RequestBody @ApiParam(value = "抄送的用户名组") List<String> assignments) {
        try {
            Principal principal = this.getPrincipal();
            // The task ID comes from the query string while the user names arrive as a JSON array
            // body, so callers must send both; the service returns the carbon-copy records it
            // created.
            List<ProcessCarbonCopyEntity> carbonCopies = processTaskService.handleCarbonCopy(taskId, assignments, principal);
            // Besides the records, buildHttpResultW receives the names of their associated
            // properties processInstance, ccUser and receiveAssignment.
            return this.buildHttpResultW(carbonCopies, "processInstance", "ccUser", "receiveAssignment");
        } catch (FlowableOptimisticLockingException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(new RuntimeException(TASK_SATATUS_CHANGED));
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
    
    /**
     * 添加会签人员
     * 
     * @param taskId 流程实例任务id
     * @param assignments 会签的用户名组
     * @return ResponseModel
     */
    @PostMapping("handleAddMulti")
    @ApiOperation(value = "添加会签人员")
    public ResponseModel handleAddMulti(@RequestParam("taskId") @ApiParam(value = "任务ID", required = true) String taskId, 
            @RequestParam(value = "content", required = false) @ApiParam(value = "意见") String content,
            @RequestBody @ApiParam(value = "会签人员") List<String> assignments) {
        try {
            // Content is an optional query parameter while the member list is the request body;
            // @RequestBody without required=false makes Spring reject a request with no body
            // before this method runs.
            Principal principal = this.getPrincipal();
            processTaskService.handleAddMulti(taskId, assignments, principal, content);
            return this.buildHttpResult();
        } catch (FlowableOptimisticLockingException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(new RuntimeException(TASK_SATATUS_CHANGED));
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
    
    /**
     * 删除会签人员
     * 
     * @param taskId 流程实例任务id
     * @param assignments 删除会签人员
     * @return ResponseModel
     */
    @PostMapping("handleSubMulti")
    @ApiOperation(value = "删除会签人员")
    public ResponseModel handleSubMulti(@RequestParam("taskId") @ApiParam(value = "任务ID", required = true) String taskId, 
            @RequestParam(value = "content", required = false) @ApiParam(value = "意见") String content,
            @RequestBody @ApiParam(value = "删除会签人员", required = true) List<String> assignments) {
        try {
            // Counterpart of handleAddMulti that removes members; findCanSubMultiAssignments
            // returns the candidates for this list for the current user.
            Principal principal = this.getPrincipal();
            processTaskService.handleSubMulti(taskId, assignments, principal, content);
            return this.buildHttpResult();
        } catch (FlowableOptimisticLockingException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(new RuntimeException(TASK_SATATUS_CHANGED));
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
    
    

    /**
     * 批量审批通过
     *
     * @param taskIds taskId 流程实例任务节点id集合
     * @param content 内容
     * @return http返回结果
     */
    @PostMapping("batchComplete")
    @ApiOperation(value = "批量审批通过", notes = "批量审批通过,记录的操作依然是BTN_001(审批通过)，但在审批意见中会添加【批量审批】标识")
    public ResponseModel batchComplete(@RequestParam @ApiParam(value = "任务ID", required = true) String[] taskIds, 
            @RequestParam(required = false) @ApiParam(value = "意见") String content) {
        try {
            // No Principal is taken here; only the task IDs and the optional content reach the
            // service, and the IDs bind from repeated or comma-separated taskIds parameters, e.g.
            // taskIds=a&taskIds=b gives two entries.
            processTaskService.batchComplete(taskIds, content);
            return this.buildHttpResult();
        } catch (FlowableOptimisticLockingException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(new RuntimeException(TASK_SATATUS_CHANGED));
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 批量驳回
     *
     * @param taskIds taskId 流程实例任务节点id集合
     * @param content 内容
     * @return http返回结果
     */
    @PostMapping("batchReject")
    @ApiOperation(value = "批量驳回", notes = "批量驳回,记录的操作依然是BTN_001(审批通过)，但在审批意见中会添加【批量驳回】标识")
    public ResponseModel batchReject(@RequestParam @ApiParam(value = "任务ID", required = true) String[] taskIds, 
            @RequestParam @ApiParam(value = "意见", required = true) String content) {
        try {
            // Unlike batchComplete, content is required here, so a request without it fails
            // parameter binding in Spring before the service is called and never reaches these
            // catch blocks.
            processTaskService.batchReject(taskIds, content);
            return this.buildHttpResult();
        } catch (FlowableOptimisticLockingException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(new RuntimeException(TASK_SATATUS_CHANGED));
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }


    /**
     * 根据当前用户查询带待办的任务 该功能包含了条件查询
     *
     * @param pageable pageable对象
     * @param taskVo   taskVO对象
     * @return http返回结果
     */
    @GetMapping("findMyTasksByConditions")
    @ApiOperation(value = "查询我的待办")
    public ResponseModel findMyTasksByConditions(@PageableDefault(50) Pageable pageable, TaskVo taskVo) {
        // Read endpoints have no optimistic-lock branch; any runtime failure is logged and
        // returned with its own message.
        try {
            Principal principal = this.getPrincipal();
            // TaskVo is bound from the query parameters and used as the filter, and the page size
            // defaults to 50 when size is absent.
            Page<TaskVo> carbonCopies = processTaskService.findMyTasksByConditions(taskVo, principal, pageable);
            return this.buildHttpResultW(carbonCopies);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 已办中条件查询
     *
     * @param pageable    页面对象
     * @param processKey  流程模板的key
     * @param processName 流程模板的名称
     * @param formNo      表单编号
     * @param formTitle   表单标题
     * @param state       流程状态
     * @return http返回结果
     */
    @GetMapping("findDoneByConditions")
    @ApiOperation(value = "查询我已办的任务", notes = "页数参数为page，第一页从0开始，分页大小参数为size（size默认为50）")
    public ResponseModel findDoneByConditions(@PageableDefault(50) Pageable pageable, @RequestParam(name = "processKey", required = false) @ApiParam("模版key") String processKey, @RequestParam(name = "processName", required = false) @ApiParam("模版名称") String processName, @RequestParam(name = "formNo", required = false) @ApiParam("表单编号") String formNo, @RequestParam(name = "formTitle", required = false) @ApiParam("表单名称") String formTitle, @RequestParam(name = "state", required = false) @ApiParam("流程状态") Integer state) {
        try {
            Principal principal = this.getPrincipal();
            // Builds a nested probe record, then processInstance, then processTemplate, so the
            // service receives every filter in one entity; parameters not sent stay null, e.g.
            // sending only processKey yields a template with a key and null name, form number,
            // title and state.
            ProcessInstanceOperateRecordEntity record = new ProcessInstanceOperateRecordEntity();
            ProcessInstanceEntity processInstance = new ProcessInstanceEntity();
            ProcessTemplateEntity processTemplate = new ProcessTemplateEntity();
            processTemplate.setProcessKey(processKey);
            processTemplate.setProcessName(processName);
            processInstance.setProcessTemplate(processTemplate);
            processInstance.setFormNo(formNo);
            processInstance.setFormTitle(formTitle);
            processInstance.setProcessState(state);
            record.setProcessInstance(processInstance);
            Page<ProcessInstanceOperateRecordEntity> page = processTaskService.findDoneByConditions(pageable, record, principal);
            // The dotted names follow the nesting built above (processInstance.processTemplate),
            // plus processTemplateNode and the applicant user, and are passed to buildHttpResultW
            // with the page.
            return this.buildHttpResultW(page, "processInstance", "processInstance.processTemplate", "processTemplateNode", "processInstance.applicantUser");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 通过流程实例id查询可回退的节点
     *
     * @param processInstanceId 流程实例id
     * @return http返回结果
     */
    @GetMapping("findBackableNodes")
    @ApiOperation(value = "查询流程实例可回退的节点")
    public ResponseModel findBackableNodes(@RequestParam("processInstanceId") @ApiParam(value = "流程实例ID") String processInstanceId) {
        try {
            // Only the instance ID is passed; the service returns the template nodes of that
            // instance that it counts as backable.
            List<ProcessTemplateNodeEntity> nodes = processTaskService.findBackableNodes(processInstanceId);
            return this.buildHttpResultW(nodes);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 通过流程实例id和节点的key查询用户任务
     *
     * @param processInstanceId 流程实例id
     * @param taskKey           节点key
     * @return http返回结果
     */
    @GetMapping("findTaskInfoByInstanceIdAndTaskKey")
    @ApiOperation(value = "根据实例ID和节点key查询任务信息")
    public ResponseModel findTaskInfoByInstanceIdAndTaskKey(@RequestParam("processInstanceId") @ApiParam(value = "流程实例ID") String processInstanceId, 
            @RequestParam("taskKey") @ApiParam(value = "流程节点key") String taskKey) {
        try {
            // Looks a task up by instance and node key instead of task ID; the names passed with
            // it are the same as in findTaskInfoByTaskId, so both lookups are answered with the
            // same set of node associations.
            TaskVo taskVO = processTaskService.findTaskInfoByInstanceIdAndTaskKey(processInstanceId, taskKey);
            return this.buildHttpResultW(taskVO, "node", "node.processTemplateNodePermission", "node.processTemplateNodeMulti", "node.assignment", "node.processTemplateNodeMulti.assignments");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
    
    /**
     * 通过任务节点id查询用户任务
     *
     * @param taskId            任务节点id
     * @return http返回结果
     */
    @GetMapping("findTaskInfoByTaskId")
    @ApiOperation(value = "根据节点实例ID查询任务信息")
    public ResponseModel findTaskInfoByTaskId(@RequestParam("taskId") @ApiParam(value = "流程实例任务ID") String taskId) {
        try {
            TaskVo taskVO = processTaskService.findTaskInfoByTaskId(taskId);
            return this.buildHttpResultW(taskVO, "node", "node.processTemplateNodePermission", "node.processTemplateNodeMulti", "node.assignment", "node.processTemplateNodeMulti.assignments");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
    
    /**
     * 查询可减签人员
     *
     * @param taskId 流程实例任务id
     * @return http返回结果
     */
    @GetMapping("findCanSubMultiAssignments")
    @ApiOperation(value = "根据节点实例ID查询可减签人员")
    public ResponseModel findCanSubMultiAssignments(@RequestParam("taskId") @ApiParam(value = "流程实例任务ID") String taskId) {
        try {
            // Unlike findTaskMultiAssignments, which takes only the task ID, this passes the
            // current user to the service along with the task.
            Principal principal = this.getPrincipal();
            List<ProcessAssignmentEntity> assignments = processTaskService.findCanSubMultiAssignments(taskId, principal);
            return this.buildHttpResultW(assignments);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
    
    /**
     * 查询会签人员
     * 
     * @param taskId 流程实例任务id
     * @return ResponseModel
     */
    @GetMapping("findTaskMultiAssignments")
    @ApiOperation(value = "根据节点实例ID查询会签人员")
    public ResponseModel findTaskMultiAssignments(@RequestParam("taskId") @ApiParam(value = "流程实例任务ID") String taskId) {
        try {
            // Returns the countersign members of the task; no caller identity is passed.
            List<ProcessAssignmentEntity> assignments = processTaskService.findTaskMultiAssignments(taskId);
            return this.buildHttpResultW(assignments);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
