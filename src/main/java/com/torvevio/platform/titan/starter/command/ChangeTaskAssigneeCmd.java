/*
 * Flowable command that sets or clears the assignee of an active task and, when a new assignee has
 * actually been set, writes the same assignee onto the task's history record.
 */
package com.torvevio.platform.titan.starter.command;

import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.cmd.NeedsActiveTaskCmd;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.impl.util.TaskHelper;
import org.flowable.task.service.HistoricTaskService;
import org.flowable.task.service.impl.persistence.entity.HistoricTaskInstanceEntity;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;

/**
 * 更改任务的Assignee，并同步更新对应历史任务的Assignee
 * 
 */
public class ChangeTaskAssigneeCmd extends NeedsActiveTaskCmd<Void> {

	private static final long serialVersionUID = -5586375914206664814L;
	/**
	 * Target assignee; null clears the current one.
	 */
	protected String assignee;

	public ChangeTaskAssigneeCmd(String taskId, String assignee) {
		super(taskId);
		this.assignee = assignee;
	}

	@Override
	protected Void execute(CommandContext commandContext, TaskEntity task) {
		// Nothing to change when the task has no assignee and none is requested.
		if (task.getAssignee() == null && assignee == null) {
			return null;
		}
		TaskHelper.changeTaskAssignee(task, assignee);
		// Only runs when a non-null assignee ended up on the task; clearing the assignee leaves
		// the history record untouched.
		if (assignee != null && assignee.equals(task.getAssignee())) {
			HistoricTaskService historicTaskService = CommandContextUtil.getHistoricTaskService();
			HistoricTaskInstanceEntity historicTask = historicTaskService.getHistoricTask(taskId);
			if (historicTask != null) {
				historicTask.setAssignee(assignee);
				historicTaskService.updateHistoricTask(historicTask, false);
			}
		}
		return null;
	}
}
