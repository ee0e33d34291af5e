/*
 * Flowable command that answers, before a reject is carried out, whether the multi-instance user
 * task's completion condition would already hold once the rejects are counted. It evaluates the
 * condition on a scratch execution loaded with the task execution's variables, after replacing
 * nrOfCompletedInstances with the instance count minus all rejects, both the earlier ones and the
 * pending ones.
 */
package com.torvevio.platform.titan.starter.command;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.flowable.bpmn.model.MultiInstanceLoopCharacteristics;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.delegate.Expression;
import org.flowable.common.engine.impl.el.ExpressionManager;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.runtime.Execution;
import org.flowable.task.api.Task;

/**
 * 作用如下：
 * 在用户执行驳回之前，预测此次驳回的操作会不会导致会签的多实例节点直接结束。
 * 
 */
public class ProphesyMultiCompletionBeforeRejectCmd implements Command<Boolean> {

	private Task task;

	/**
	 * Number of rejects the pending action would add to those already recorded.
	 */
	private int rejectCount;

	private UserTask userTask;

	private RuntimeService runtimeService;

	public ProphesyMultiCompletionBeforeRejectCmd(RuntimeService runtimeService, Task task, UserTask userTask,
			int rejectCount) {
		this.task = task;
		this.userTask = userTask;
		this.rejectCount = rejectCount;
		this.runtimeService = runtimeService;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		MultiInstanceLoopCharacteristics loopCharacteristics = userTask.getLoopCharacteristics();
		// Validate.notNull throws when the task has no multi-instance configuration, so callers
		// must pass a multi-instance user task.
		Validate.notNull(loopCharacteristics, "未找到用户任务节点的会签配置信息");
		String completionCondition = loopCharacteristics.getCompletionCondition();
		ExpressionManager expressionManager = CommandContextUtil.getProcessEngineConfiguration().getExpressionManager();
		Expression expression = expressionManager.createExpression(completionCondition);
		ExecutionEntityImpl executionEntity = ExecutionEntityImpl.createWithEmptyRelationshipCollections();
		Map<String, Object> variables = this.runtimeService.getVariables(this.task.getExecutionId());
		executionEntity.setVariables(variables);
		Integer nrOfInstances = (Integer) executionEntity.getVariable("nrOfInstances");
		Execution execution = this.runtimeService.createExecutionQuery().executionId(this.task.getExecutionId())
				.singleResult();
		// The reject tally is read as a local variable of the parent execution and is treated as
		// zero when absent.
		Integer nrOfRejectedInstances = (Integer) this.runtimeService.getVariableLocal(execution.getParentId(),
				"nrOfRejectedInstances");
		nrOfRejectedInstances = nrOfRejectedInstances == null ? 0 : nrOfRejectedInstances;
		nrOfRejectedInstances = nrOfRejectedInstances + this.rejectCount;
		// Example: 5 instances, 1 earlier reject and rejectCount 1 give 5 - 2 = 3, so a condition
		// such as nrOfCompletedInstances/nrOfInstances >= 0.6 yields true. nrOfInstances must be
		// present, because the subtraction unboxes it.
		Integer nrOfCompletedInstances = nrOfInstances - nrOfRejectedInstances;
		executionEntity.setVariable("nrOfCompletedInstances", nrOfCompletedInstances);
		Boolean value = (Boolean) expression.getValue(executionEntity);
		executionEntity.removeVariables();
		return value;
	}
}
