/*
 * Dry-runs a process template on the Flowable engine and stores the outcome as a check record. The
 * public checkProcess validates input and calls the second checkProcess through proxySelf so that
 * it runs in its own transaction. That call deploys the template's BPMN and starts an instance,
 * then complete walks the active tasks recursively, adding one pass or fail item per task to the
 * record. It ends either with an early return on a deploy or start error or by throwing, and the
 * outer call then saves the record and its items. The other methods list, load and delete records
 * by template.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.titan.starter.common.exception.ProcessCheckRollbackException;
import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessCheckRecordEntity;
import com.torvevio.platform.titan.starter.entity.ProcessCheckRecordItemEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.repository.ProcessCheckRecordRepository;
import com.torvevio.platform.titan.starter.repository.ProcessTemplateRepository;
import com.torvevio.platform.titan.starter.service.ProcessAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessCheckRecordItemService;
import com.torvevio.platform.titan.starter.service.ProcessCheckRecordService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.security.Principal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.HistoryService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.flowable.task.api.TaskQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

public class ProcessCheckRecordServiceImpl implements ProcessCheckRecordService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessCheckRecordServiceImpl.class);

  @Autowired
  protected ProcessTemplateRepository processTemplateRepository;
  @Autowired
  protected ProcessCheckRecordRepository processCheckRecordRepository;
  /**
   * Spring proxy of this bean, set in setProxySelf. Calls made through it, unlike
   * this.checkProcess, pass through the transaction interceptor, so REQUIRES_NEW on the inner
   * checkProcess takes effect.
   */
  protected ProcessCheckRecordService proxySelf;
  @Autowired
  protected ApplicationContext applicationContext;

  @Autowired
  protected TaskService taskService;

  @Autowired
  protected UserService userService;

  @Autowired
  protected RuntimeService runtimeService;

  @Autowired
  protected HistoryService historyService;

  @Autowired
  protected RepositoryService repositoryService;

  @Autowired
  protected ProcessTemplateService processTemplateService;

  @Autowired
  protected ProcessInstanceService processInstanceService;

  @Autowired
  protected ProcessAssignmentService processAssignmentService;

  @Autowired
  protected ProcessTemplateNodeService processTemplateNodeService;

  @Autowired
  protected ProcessCheckRecordItemService processCheckRecordItemService;

  @Autowired
  protected PlatformContext platformContext;

  @PostConstruct
  public void setProxySelf() {
    // Runs after injection. getBean by the interface type needs exactly one
    // ProcessCheckRecordService bean in the context.
    this.proxySelf = applicationContext.getBean(ProcessCheckRecordService.class);
  }

  /**
   * Persists the record even when the inner check failed, because any exception from the inner
   * call, including its closing ProcessCheckRollbackException, is only logged. Requires a
   * non-blank template id, non-null variables and an assignment accepted by
   * processAssignmentService.valid.
   */
  @Override
  @Transactional
  public ProcessCheckRecordEntity checkProcess(String templateId, String assignment, Map<String, Object> variables, Principal principal) {
    Validate.notBlank(templateId, "模版ID不能为空");
    Validate.notNull(variables, "变量对象不能为空");
    processAssignmentService.valid(assignment);
    // Mutates the caller's map: the assignment is exposed to the process as the applicantUser
    // variable, overwriting any existing entry.
    variables.put("applicantUser", assignment);
    UserVo user = SecurityUtils.getCurrentUser();
    ProcessTemplateEntity template = processTemplateService.findById(templateId);
    Validate.notNull(template, "未找到流程模版对象");


    ProcessCheckRecordEntity record = new ProcessCheckRecordEntity();
    // Kept before the inner call because deploy writes the test definition id onto this same
    // template object.
    String processDefinitionId = template.getProcessDefinitionId();
    try {
      proxySelf.checkProcess(template, record, variables);
    } catch (Exception e) {
      LOGGER.warn(e.getMessage(), e);
    }
    // Puts back the original definition id, so the template held by the record does not carry the
    // id of the test deployment.
    template.setProcessDefinitionId(processDefinitionId);
    record.setCreateUser(user);
    record.setCreateAccount(user.getAccount());
    record.setCreateTime(new Date());
    record.setProjectName(platformContext.getAppName());
    record.setProcessTemplate(template);
    processCheckRecordRepository.save(record);
    // Items collected in memory during the check are persisted only now, after the record is
    // saved, and the returned set replaces the in-memory one.
    Set<ProcessCheckRecordItemEntity> items = processCheckRecordItemService.create(record, record.getProcessCheckRecordItems());
    record.setProcessCheckRecordItems(items);
    return record;
  }

  /**
   * Must be called through proxySelf: REQUIRES_NEW suspends the caller's transaction, so the
   * deployment, the template update and the engine work run in a separate transaction. Only the
   * first process in the BPMN model is used. The state becomes 2 on any error, 1 if the instance
   * finished, otherwise 0.
   */
  @Override
  @Transactional(value = Transactional.TxType.REQUIRES_NEW)
  public void checkProcess(ProcessTemplateEntity template, ProcessCheckRecordEntity record, Map<String, Object> variables) {
    BpmnModel bpmn = processTemplateService.findBpmnById(template.getId());
    Validate.notNull(bpmn, "未找到流程定义对象");
    Process process = bpmn.getProcesses().get(0);
    String processId = process.getId();
    record.setParams(JSON.toJSONString(variables));
    record.setProcessDefId(processId);
    record.setProcessTemplate(template);
    // Both fields hold the BPMN process id, not the engine's definition id returned by deploy.
    record.setTestProcessDefId(processId);
    record.setTitle(StringUtils.join(template.getProcessName(), "_检测报告"));
    ProcessDefinition processDefinition;
    ProcessInstance processInstance;
    try {
      processDefinition = this.deploy(bpmn, template);
      processInstance = this.startProcess(template, processDefinition.getId(), variables);
    } catch (Exception e) {
      record.setState(2);
      record.setResult(String.format("模版格式错误：%s", e.getMessage()));
      return;
    }

    boolean haveException = false;
    // Only complete is timed, not deploy or start. The nanosecond difference is divided by
    // 1,000,000 into milliseconds; for example, 2,500,000,000 ns gives 2500 ms, which
    // initRecordResult shows as 2.5 seconds.
    long startTime = System.nanoTime(), endTime;
    try {
      this.complete(template, processInstance, record);
    } catch (Exception e) {
      haveException = true;
    }
    endTime = System.nanoTime();
    // An exception outranks a finished instance when the state is chosen below.
    boolean processEnd = isProcessEnd(processInstance.getProcessInstanceId());

    if (haveException) {
      record.setState(2);
    } else if (processEnd) {
      record.setState(1);
    } else {
      record.setState(0);
    }
    record.setProcessInstanceId(processInstance.getId());
    initRecordResult(process, record, (endTime - startTime) / 1000000);
    // Thrown on every path that gets past deploy and start. The record was created by the caller
    // and not yet saved, so the outer method still sees every field set here.
    throw new ProcessCheckRollbackException();
  }

  @Override
  public List<ProcessCheckRecordEntity> findByTemplateId(String templateId) {
    if (StringUtils.isBlank(templateId)) {
      return Lists.newArrayList();
    }
    return processCheckRecordRepository.findByTemplateId(templateId);
  }

  @Override
  public ProcessCheckRecordEntity findDetailById(String id) {
    if (StringUtils.isBlank(id)) {
      return null;
    }
    ProcessCheckRecordEntity record = processCheckRecordRepository.findDetailById(id);
    loadUser(record);
    return record;
  }

  protected void loadUser(ProcessCheckRecordEntity record) {
    if (record == null) {
      return;
    }
    // Rebuilds createUser from the stored createAccount through userService.
    UserVo user = userService.findByAccount(record.getCreateAccount());
    record.setCreateUser(user);
  }

  @Override
  @Transactional
  public void deleteByTemplateId(String templateId) {
    Validate.notBlank(templateId, "模版ID不能为空");
    List<ProcessCheckRecordEntity> records = processCheckRecordRepository.findByTemplateId(templateId);
    if (CollectionUtils.isEmpty(records)) {
      return;
    }
    for (ProcessCheckRecordEntity record : records) {
      this.processCheckRecordItemService.deleteByRecordId(record.getId());
      processCheckRecordRepository.delete(record);
    }
  }

  /**
   * 初始化检测结果
   */
  protected void initRecordResult(Process process, ProcessCheckRecordEntity record, long time) {
    // Builds an HTML fragment with the elapsed seconds (time is in milliseconds, so 2500 gives
    // 2.5), the completeness percent, the completed count and the failed count.
    StringBuilder result = new StringBuilder("本次检测共耗时");
    result.append("<span style=\"color:green;font-weight: bolder;\">").append(time / 1000.0).append("</span>")
        .append("秒").append(",完成度").append("<span style=\"color:green;font-weight: bolder;\">");
    int[] completeness = calculateCompleteness(process, record);
    result.append(completeness[0]).append("%</span>，成功")
        .append("<span style=\"color:green;font-weight: bolder;\">").append(completeness[1])
        .append("</span>").append("项，失败").append("<span style=\"color:red;font-weight: bolder;\">");
    // Failed counts user tasks not completed, including ones never reached; for example, 3 tasks
    // with 2 completed gives 1. A finished process reports 0 failures regardless.
    int failed = completeness[2] - completeness[1];
    if (record.getState() == 1) {
      failed = 0;
    }
    result.append(failed).append("</span>").append("项");
    record.setResult(result.toString());
  }

  /**
   * Returns {percent, completed, total}. Total counts the UserTask elements among the process's
   * flow elements; completed counts distinct node keys whose first item has state 1.
   */
  protected int[] calculateCompleteness(Process process, ProcessCheckRecordEntity record) {
    int competedTasks = 0;
    Set<String> taskDefKeys = new HashSet<>();
    int totalTasks = process.getFlowElements().stream().filter(e -> e instanceof UserTask).collect(Collectors.toList()).size();
    Set<ProcessCheckRecordItemEntity> items = record.getProcessCheckRecordItems();
    if (!CollectionUtils.isEmpty(items)) {
      for (ProcessCheckRecordItemEntity item : items) {
        // Only the first item per node key is considered, so a node visited twice counts once.
        // With the LinkedHashSet from addItem, the first item is the earliest one added.
        if (!taskDefKeys.contains(item.getNodeKey())) {
          if (item.getState().equals(1)) {
            competedTasks++;
          }
          taskDefKeys.add(item.getNodeKey());
        }
      }
    }
    // The ratio is rounded to two decimals half-down and then scaled; for example, 2 of 3 is
    // 0.666…, which becomes 0.67 and then 67. A process with no user tasks makes the divisor zero,
    // and BigDecimal.divide throws ArithmeticException.
    int completeness = new BigDecimal(competedTasks).divide(new BigDecimal(totalTasks), 2, BigDecimal.ROUND_HALF_DOWN)
        .multiply(new BigDecimal(100)).intValue();
    // A finished instance is reported as 100% whatever the item counts are.
    if (record.getState() == 1) {
      completeness = 100;
    }
    return new int[]{completeness, competedTasks, totalTasks};
  }

  /**
   * 完成任务
   */
  protected void complete(ProcessTemplateEntity template, ProcessInstance processInstance, ProcessCheckRecordEntity record) {
    // Recursion ends when the instance is finished or has no active tasks. Each level completes
    // the tasks active at that moment, then recurses to pick up the tasks those completions
    // created.
    if (isProcessEnd(processInstance.getProcessInstanceId())) {
      return;
    }
    List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
    if (CollectionUtils.isEmpty(tasks)) {
      return;
    }
    for (Task task : tasks) {
      TaskQuery taskQuery = taskService.createTaskQuery();
      // Re-read by id because completing an earlier task in this loop can remove a sibling task; a
      // task that is gone is skipped.
      task = taskQuery.taskId(task.getId()).singleResult();
      if (task == null) {
        continue;
      }
      StringBuilder result = new StringBuilder("<p>开始审批流程节点：");
      result.append(task.getName()).append("</p>");
      result.append("<p>节点审批人：").append(task.getAssignee()).append("</p>");
      //查询节点信息
      ProcessTemplateNodeEntity node = processTemplateNodeService.findByProcessTemplateIdAndProcessNodeId(template.getId(), task.getTaskDefinitionKey());
      // Every failure branch records an item with state 2 and then throws, which stops the walk
      // and makes the caller set state 2.
      if (node == null) {
        result.append("<p>未找到流程节点的配置信息</p>");
        this.addItem(record, this.initRecordItem(task, result.toString(), 2));
        throw new IllegalArgumentException("未找到流程节点的配置信息");
      }

      if (StringUtils.isBlank(task.getAssignee())) {
        // With nullSkip set, a task with no assignee is not rejected and is completed below like
        // any other.
        if (!node.getNullSkip()) {
          result.append("<p>流程节点未找到审批人</p>");
          this.addItem(record, this.initRecordItem(task, result.toString(), 2));
          throw new IllegalArgumentException("流程节点未找到审批人");
        } else {
          result.append("<p>审批人为空，根据节点配置自动跳过</p>");
        }
      } else {
        ProcessAssignmentEntity assignment = null;
        try {
          // Any exception from the lookup becomes a failed item. A null result also fails, meaning
          // the assignee matched no user or post.
          assignment = processAssignmentService.findAssignment(task.getAssignee());
        } catch (Exception e) {
          result.append("<p>流程节点审批人错误：").append(e.getMessage()).append("</p>");
          this.addItem(record, this.initRecordItem(task, result.toString(), 2));
          throw new IllegalArgumentException(String.format("流程节点审批人错误：%s", e.getMessage()));
        }

        if (assignment == null) {
          result.append("<p>流程节点审批人错误,未找到对应的用户或岗位：").append(task.getAssignee())
              .append("</p>");
          this.addItem(record, this.initRecordItem(task, result.toString(), 2));
          throw new IllegalArgumentException(
              String.format("流程节点审批人错误,未找到对应的用户或岗位：%s", task.getAssignee()));
        }
      }

      try {
        // Completion errors are recorded and rethrown unchanged; only a successful completion
        // reaches the state 1 item below.
        taskService.complete(task.getId());
      } catch (Exception e) {
        result.append("<p>流程节点审批失败，失败原因：")
            .append(e.getMessage()).append("</p>");
        this.addItem(record, this.initRecordItem(task, result.toString(), 2));
        throw e;
      }
      this.addItem(record, this.initRecordItem(task, result.toString(), 1));
    }
    complete(template, processInstance, record);
  }

  protected void addItem(ProcessCheckRecordEntity record, ProcessCheckRecordItemEntity item) {
    // Creates the record's item set on first use as a LinkedHashSet, so items keep the order in
    // which tasks were processed.
    Set<ProcessCheckRecordItemEntity> items = record.getProcessCheckRecordItems();
    if (items == null) {
      items = new LinkedHashSet<>();
    }
    items.add(item);
    record.setProcessCheckRecordItems(items);
  }

  /**
   * State 1 marks a passed node and 2 a failed one; checkType is always PASS.
   */
  protected ProcessCheckRecordItemEntity initRecordItem(Task task, String result, Integer state) {
    ProcessCheckRecordItemEntity item = new ProcessCheckRecordItemEntity();
    item.setProjectName(platformContext.getAppName());
    item.setCheckType("PASS");
    item.setCreateTime(new Date());
    item.setNodeKey(task.getTaskDefinitionKey());
    item.setNodeName(task.getName());
    item.setResult(result);
    item.setState(state);
    item.setTaskId(task.getId());
    return item;
  }

  /**
   * 检测流程是否是结束状态
   */
  protected boolean isProcessEnd(String processInstanceId) {
    // An instance counts as ended only once history holds it as finished; a running or unknown id
    // gives false.
    HistoricProcessInstance historicProcessInstance = historyService.createHistoricProcessInstanceQuery()
        .processInstanceId(processInstanceId).finished().singleResult();
    return historicProcessInstance != null;
  }

  /**
   * Deploys the model as a new deployment named and keyed by the process id, with the resource
   * name set to the id plus .bpmn. It then stores the resulting definition id on the template and
   * saves the template.
   */
  protected ProcessDefinition deploy(BpmnModel bpmn, ProcessTemplateEntity template) {
    Process process = bpmn.getProcesses().get(0);
    String deployName = process.getId() + ".bpmn";
    Deployment deployment = repositoryService.createDeployment().addBpmnModel(deployName, bpmn).name(process.getId()).key(process.getId()).deploy();
    // singleResult expects the deployment to have produced exactly one definition.
    ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
    template.setProcessDefinitionId(processDefinition.getId());
    processTemplateRepository.save(template);
    return processDefinition;
  }

  protected ProcessInstance startProcess(ProcessTemplateEntity template, String processDefinitionId, Map<String, Object> variables) {
    // The map returned by initInstanceMultiVariable replaces the caller's variables for the start.
    variables = processInstanceService.initInstanceMultiVariable(template, variables);
    return runtimeService.startProcessInstanceById(processDefinitionId, variables);
  }
}
