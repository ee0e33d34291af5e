/*
 * Records and reads operator actions on workflow process instances. create finds the template node
 * for a Flowable task and saves a record stamped with the app name, operator and button. It
 * creates an instance message only when the task has an assignee. The read methods query the
 * repository, then replace each record's operator with the user found by its stored account.
 * findDetailsByProcessInstanceId also appends unsaved records with state 0 for each of the
 * instance's current tasks, so callers see pending steps next to completed ones.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.titan.starter.common.enums.TaskOperateBtn;
import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.repository.ProcessInstanceOperateRecordRepository;
import com.torvevio.platform.titan.starter.service.ProcessAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceMsgService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceOperateRecordService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceService;
import com.torvevio.platform.titan.starter.service.ProcessTaskService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.flowable.task.api.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * 流程实例操作记录 Service 实现
 * 
 */
public class ProcessInstanceOperateRecordServiceImpl implements ProcessInstanceOperateRecordService {

	/**
	 * Used only to warn when an assignee lookup fails in addCurrentTaskRecord.
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(ProcessInstanceOperateRecordServiceImpl.class);

	@Autowired
	protected ProcessInstanceOperateRecordRepository processInstanceOperateRecordRepository;
	@Autowired
	protected UserService userService;
	@Autowired
	protected ProcessTaskService processTaskService;
	@Autowired
	protected ProcessInstanceService processInstanceService;
	@Autowired
	protected ProcessAssignmentService processAssignmentService;
	@Autowired
	protected ProcessInstanceMsgService processInstanceMsgService;
	@Autowired
	protected ProcessTemplateNodeService processTemplateNodeService;
	@Autowired
	protected PlatformContext platformContext;

	@Override
	@Transactional
	public ProcessInstanceOperateRecordEntity create(Task task, ProcessInstanceEntity processInstance, UserVo user, TaskOperateBtn operateBtn, String content) {
		ProcessTemplateNodeEntity node = processTemplateNodeService.findByProcessTemplateIdAndProcessNodeId(processInstance.getProcessTemplate().getId(), task.getTaskDefinitionKey());
		Validate.notNull(node, "数据错误，未找到流程节点");

		ProcessInstanceOperateRecordEntity record = new ProcessInstanceOperateRecordEntity();
		record.setProjectName(platformContext.getAppName());
		record.setCreateTime(new Date());
		record.setContent(content);
		record.setOperation(operateBtn.getBtn());
		record.setOperationDesc(operateBtn.getDesc());
		record.setProcessInstance(processInstance);
		record.setOperator(user);
		// The account is stored next to the operator because loadUser later rebuilds the operator
		// from this account alone.
		record.setOperatorAccount(user.getAccount());
		record.setProcessTemplateNode(node); // 流程图上节点
		record.setTaskId(task.getId());
		processInstanceOperateRecordRepository.save(record);

		// A task with a blank assignee still gets a saved record, but no message is created for
		// it.
		if (StringUtils.isNotBlank(task.getAssignee())) {
			processInstanceMsgService.create(user, processInstance, record.getContent(), operateBtn);
		}

		return record;
	}

	@Override
	public List<ProcessInstanceOperateRecordEntity> findByProcessInstanceIdAndLatestSubmitTimeAndBtns(String processInstanceId, Date latestSubmitTime, String... btns) {
		return this.processInstanceOperateRecordRepository.findByProcessInstanceIdAndLatestSubmitTimeAndBtns(processInstanceId, latestSubmitTime, btns);
	}

	@Override
	public Set<ProcessInstanceOperateRecordEntity> findDetailsByProcessInstanceId(String processInstanceId) {
		// Users are loaded before the current-task records are added. Those records have no
		// operator account, so an account lookup would replace the assignee name they carry.
		Set<ProcessInstanceOperateRecordEntity> records = this.processInstanceOperateRecordRepository.findDetailsByProcessInstanceId(processInstanceId);
		this.loadUser(records);
		// The result may be a new set if the repository returned null.
		return addCurrentTaskRecord(processInstanceId, records);
	}

	@Override
	public Set<ProcessInstanceOperateRecordEntity> findByProcessInstanceIdAndProcessNodeId(String processInstanceId, String processNodeId) {
		Set<ProcessInstanceOperateRecordEntity> records = this.processInstanceOperateRecordRepository.findByProcessInstanceIdAndProcessNodeId(processInstanceId, processNodeId);
		this.loadUser(records);
		return records;
	}

	@Override
	public Long countByTaskIdAndUserAccountAndBtns(String taskId, String userAccount, String... btns) {
		return processInstanceOperateRecordRepository.countByTaskIdAndUserAccountAndBtns(taskId, userAccount, btns);
	}

	@Override
	public Set<ProcessInstanceOperateRecordEntity> findByTaskIdAndBtns(String taskId, String... btns) {
		Set<ProcessInstanceOperateRecordEntity> records = this.processInstanceOperateRecordRepository.findByTaskIdAndBtns(taskId, btns);
		this.loadUser(records);
		return records;
	}

	/**
	 * Runs one findByAccount call per record. Whatever that call returns replaces the record's
	 * operator as it is.
	 */
	protected void loadUser(Set<ProcessInstanceOperateRecordEntity> records) {
		if (CollectionUtils.isEmpty(records)) {
			return;
		}

		for (ProcessInstanceOperateRecordEntity record : records) {
			UserVo user = this.userService.findByAccount(record.getOperatorAccount());
			record.setOperator(user);
		}
	}

	/**
	 * Mutates and returns the set it is given, adding one unsaved record per current task.
	 */
	protected Set<ProcessInstanceOperateRecordEntity> addCurrentTaskRecord(String processInstanceId, Set<ProcessInstanceOperateRecordEntity> records) {
		// A null input becomes an empty set, so current-task records can still be returned when no
		// stored records exist.
		if (records == null) {
			records = new HashSet<>();
		}
		List<Task> tasks = this.processTaskService.findCurrentTasks(processInstanceId);
		// With no current tasks, for example once the instance has finished, the records come back
		// unchanged.
		if (!CollectionUtils.isEmpty(tasks)) {
			ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(processInstanceId);
			// If the instance or its template cannot be found, the method returns without adding
			// records instead of failing.
			if (processInstance == null) {
				return records;
			}

			ProcessTemplateEntity processTemplate = processInstance.getProcessTemplate();
			if (processTemplate == null) {
				return records;
			}

			for (Task task : tasks) {
				ProcessInstanceOperateRecordEntity record = new ProcessInstanceOperateRecordEntity();
				// Unlike create, a missing node is not validated here, so the record may carry a
				// null node.
				ProcessTemplateNodeEntity node = this.processTemplateNodeService.findByProcessTemplateIdAndProcessNodeId(processTemplate.getId(), task.getTaskDefinitionKey());
				if (StringUtils.isNotBlank(task.getAssignee())) {
					ProcessAssignmentEntity processAssignment = null;
					// A failing assignment lookup is logged and ignored, so one bad assignee does
					// not break the whole listing. That task's record then has no operator.
					try {
						processAssignment = this.processAssignmentService.findAssignment(task.getAssignee());
					} catch (Exception e) {
						LOGGER.warn(e.getMessage(), e);
					}
					if (processAssignment != null) {
						// The operator carries only a display name, with no account.
						UserVo user = new UserVo();
						user.setUserName(processAssignment.getAssignmentName());
						record.setOperator(user);
					}
				}
				record.setTaskId(task.getId());
				record.setProcessTemplateNode(node);
				// State 0 marks a task that has not been submitted. These records get no id and
				// are never saved.
				record.setState(0); // 未提交
				record.setCreateTime(new Date());

				records.add(record);
			}

		}

		return records;
	}

}
