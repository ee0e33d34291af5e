/*
 * Takes nodes whose delay has expired off a delay queue, one per loop pass, and turns each into
 * processor chains running on a worker pool. Each node is matched to a rule executor, which must
 * be a starter; the starter builds the set of processor links for the node's runtime context. Each
 * link is started and then submitted as a new chain runnable. A runtime failure is recorded on the
 * instance's context, and the waiting request thread, if any, is unparked. The loop ends when the
 * thread is interrupted, either between nodes or while blocked on the queue.
 */
package com.torvevio.platform.mars.policy.process.executor;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeConditionExtNode;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeExtNode;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeParallelBranchExtNode;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeDelayNode;
import com.torvevio.platform.mars.policy.process.rule.Ruleable;
import com.torvevio.platform.mars.policy.process.rule.ext.AbstractConditionExtRuleable;
import com.torvevio.platform.mars.policy.process.rule.ext.AbstractExtRuleable;
import com.torvevio.platform.mars.policy.process.rule.ext.AbstractParallelBranchExtRuleable;
import com.torvevio.platform.mars.policy.process.rule.starter.StarterRuleable;
import com.torvevio.platform.mars.policy.process.runtime.RuleRunTimeStatus;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeProcessorLinkedService;

import java.util.List;
import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Prototype scope makes every getBean call return a new instance, so each worker started at init
 * runs its own loop and its own lookups.
 */
@Primary
@Component("TimerNotifyRunnable")
@Scope("prototype")
public class TimerNotifyRunnable implements Runnable {

	/**
	 * take() on a DelayQueue blocks until some node's delay has run out, so a worker sleeps until
	 * a node is due.
	 */
	@Autowired
	@Qualifier("_delayTimerQueue")
	private DelayQueue<RuntimeDelayNode> delayQueue;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private RuntimeProcessorLinkedService runtimeProcessorLinkedService;

	/**
	 * Used for plain nodes, where an executor is picked by the exact class its mapping() returns.
	 */
	@Autowired
	private List<Ruleable<RuntimeNode>> ruleables;
	/**
	 * Scanned only for the three custom node types, where an executor is picked by extension type
	 * rather than by class.
	 */
	@Autowired
	private List<Ruleable<? extends RuntimeNode>> extRuleables;

	private static final Logger LOGGER = LoggerFactory.getLogger(TimerNotifyRunnable.class);

	@Override
	public void run() {
		// The counter only bounds the loop; the worker actually leaves through the interrupt
		// checks below.
		for (Long count = 0L; count < Long.MAX_VALUE; count++) {
			Thread currentThread = Thread.currentThread();
			// Checking before take() lets an interrupt raised while a node was being handled stop
			// the worker without blocking again.
			if (currentThread.isInterrupted()) {
				return;
			}

			RuntimeDelayNode currentNode = null;
			try {
				currentNode = this.delayQueue.take();
			} catch (InterruptedException e) {
				LOGGER.error("发现终止信号，请避免使用kill -9的方式强制终结进程，在后续版本中，mars模块将再退出前完成未处理任务的落盘备份处理!!");
				// Catching InterruptedException clears the flag, so it is set again for the pool
				// thread's owner to see.
				Thread.currentThread().interrupt();
				return;
			}
			String instanceId = currentNode.getInstanceId();
			// Looked up by the node's instance id; every later step for this node reads and writes
			// this context.
			RuleRuntimeContext ruleRuntimeContext = RuleRuntimeContext.getRuleRuntimeContext(instanceId);

			try {
				this.doChain(currentNode, ruleRuntimeContext);
			} catch (RuntimeException e) {
				LOGGER.error(e.getMessage(), e);
				// Only RuntimeException is caught, including the Validate failures from doChain;
				// an Error still ends this worker.
				ruleRuntimeContext.setCurrentThrowable(e);
				ruleRuntimeContext.setExceptionLevel(0);
				ruleRuntimeContext.setStatus(RuleRunTimeStatus.EXCEPTION);
				Thread requestThread = ruleRuntimeContext.getRequestThread();
				if (requestThread != null) {
					// 继续向下运行
					LockSupport.unpark(requestThread);
				}
				// The failed node is dropped and the worker moves on to the next due node.
				continue;
			}
		}
	}

	/**
	 * Validate.notNull throws NullPointerException and Validate.isTrue throws
	 * IllegalArgumentException, so a node with no executor, or one whose executor is not a
	 * starter, goes into the context's exception state in run().
	 */
	public void doChain(RuntimeDelayNode currentNode, RuleRuntimeContext ruleRuntimeContext) {
		Ruleable<RuntimeNode> currentRuleable = this.findRuleable(currentNode);
		Validate.notNull(currentRuleable, "没发现指定运行时节点[%s]，对应的执行器Runable，请检查!!",
				new Object[] { currentNode.getClass().getName() });
		Validate.isTrue(currentRuleable instanceof StarterRuleable, "当前节点并不是一种链路开始节点，请检查设定!!", new Object[] {});

		StarterRuleable<RuntimeDelayNode> starterRuleable = (StarterRuleable) currentRuleable;
		Set<RuntimeProcessorLinked> runtimeProcessorLinkeds = starterRuleable.createProcessorLinkeds(currentNode,
				ruleRuntimeContext);
		// A null or empty set means the starter decided not to continue, so no link is started and
		// nothing is submitted.
		if (CollectionUtils.isEmpty(runtimeProcessorLinkeds)) {
			LOGGER.debug("基于节点运行时[%]为开始节点的链路，未被建立；可能是因为未达到继续运行的触发条件");
			return;
		}

		ThreadPoolExecutor marsExtcutorExecutor = this.applicationContext.getBean("mars_extcutor_thread_pool",
				ThreadPoolExecutor.class);
		// Each link is started on this thread before its chain runnable is handed to the pool, so
		// the start call completes before the chain can run.
		for (RuntimeProcessorLinked runtimeProcessorLinked : runtimeProcessorLinkeds) {
			// 1、启动运行时链路
			this.runtimeProcessorLinkedService.start(ruleRuntimeContext, runtimeProcessorLinked);

			// 2、通过线程池，提交链路执行器
			ProcessorLinkedChainRunnable processorLinkedChain = (ProcessorLinkedChainRunnable) applicationContext.getBean(
					"ProcessorLinkedChainRunnable", new Object[] { ruleRuntimeContext, runtimeProcessorLinked });
			// The returned Future is discarded, so an exception thrown inside the chain stays in
			// that Future and never reaches the catch in run().
			marsExtcutorExecutor.submit(processorLinkedChain);

		}

	}

	/**
	 * The three custom types are matched only when the node is also the matching subclass;
	 * otherwise, including a CUSTOM node that is not a RuntimeExtNode, the plain class lookup is
	 * used. In each custom branch, executors of the wrong abstract base class are skipped and the
	 * first with an equal mappingExtType() wins. For example, a CUSTOM node with ext type 3 gets
	 * the first AbstractExtRuleable that reports 3. When nothing matches, the method returns null.
	 */
	private Ruleable<RuntimeNode> findRuleable(RuntimeNode currentNode) {
		RuntimeNodeType runtimeNodeType = currentNode.getType();
		if ((runtimeNodeType == RuntimeNodeType.CUSTOM) && ((currentNode instanceof RuntimeExtNode))) {
			RuntimeExtNode runtimeExtNode = (RuntimeExtNode) currentNode;
			for (Ruleable<? extends RuntimeNode> item : this.extRuleables) {
				if (!AbstractExtRuleable.class.isAssignableFrom(item.getClass())) {
					continue;
				}
				AbstractExtRuleable extRuleable = (AbstractExtRuleable) item;
				int mappingExtType = extRuleable.mappingExtType();
				if (mappingExtType == runtimeExtNode.getExtType()) {
					return (Ruleable<RuntimeNode>) item;
				}
			}
		} else if ((runtimeNodeType == RuntimeNodeType.CUSTOM_CONCURRENCY)
				&& ((currentNode instanceof RuntimeParallelBranchExtNode))) {
			RuntimeParallelBranchExtNode runtimeParallelBranchExtNode = (RuntimeParallelBranchExtNode) currentNode;
			for (Ruleable<? extends RuntimeNode> item : this.extRuleables) {
				if (!AbstractParallelBranchExtRuleable.class.isAssignableFrom(item.getClass())) {
					continue;
				}
				AbstractParallelBranchExtRuleable parallelBranchExtRuleable = (AbstractParallelBranchExtRuleable) item;
				int mappingExtType = parallelBranchExtRuleable.mappingExtType();
				if (mappingExtType == runtimeParallelBranchExtNode.getExtType()) {
					return (Ruleable<RuntimeNode>) item;
				}
			}
		} else if ((runtimeNodeType == RuntimeNodeType.CUSTOM_CONDITION)
				&& ((currentNode instanceof RuntimeConditionExtNode))) {
			RuntimeConditionExtNode runtimeConditionExtNode = (RuntimeConditionExtNode) currentNode;
			for (Ruleable<? extends RuntimeNode> item : this.extRuleables) {
				if (!AbstractConditionExtRuleable.class.isAssignableFrom(item.getClass())) {
					continue;
				}
				AbstractConditionExtRuleable conditionExtRuleable = (AbstractConditionExtRuleable) item;
				int mappingExtType = conditionExtRuleable.mappingExtType();
				if (mappingExtType == runtimeConditionExtNode.getExtType()) {
					return (Ruleable<RuntimeNode>) item;
				}
			}
		} else {
			for (Ruleable<RuntimeNode> item : this.ruleables) {
				// The class must be the same object, so a node whose class is a subclass of the
				// mapped class finds no executor here.
				if (item.mapping() != currentNode.getClass()) {
					continue;
				}
				return item;
			}
		}
		return null;
	}
}
