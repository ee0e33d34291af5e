/*
 * Logs the event name and current activity id each time the Flowable engine notifies this
 * execution listener, and changes nothing on the execution.
 */
package com.torvevio.platform.titan.starter.listener;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestExecutionListener implements ExecutionListener {

    private static final long serialVersionUID = 192947481221135904L;

    private static final Logger LOGGER = LoggerFactory.getLogger(TestExecutionListener.class);

    @Override
    public void notify(DelegateExecution execution) {
        LOGGER.info("事件:" + execution.getEventName());
        LOGGER.info("节点ID:" + execution.getCurrentActivityId());
    }

}
