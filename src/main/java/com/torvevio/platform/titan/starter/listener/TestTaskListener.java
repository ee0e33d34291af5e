/*
 * Flowable task listener that logs the event name and task definition key on each notification,
 * then sets the task's assignee to a fixed value.
 */
package com.torvevio.platform.titan.starter.listener;

import org.flowable.engine.delegate.TaskListener;
import org.flowable.task.service.delegate.DelegateTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestTaskListener implements TaskListener {

	
	private static final long serialVersionUID = -3031272926912787204L;

	private static final Logger LOGGER = LoggerFactory.getLogger(TestTaskListener.class);

	@Override
	public void notify(DelegateTask delegateTask) {
	    LOGGER.info("事件:" + delegateTask.getEventName());
		LOGGER.info("节点ID:" + delegateTask.getTaskDefinitionKey());
		// Runs on every event this listener is bound to and replaces whatever assignee the task
		// already had, so later assignment logic sees only this fixed string.
		delegateTask.setAssignee("username:admin");
	}

}
