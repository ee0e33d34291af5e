/*
 * Runs one linked chain of rule-runtime nodes on a worker thread. run() copies the caller's
 * authentication from the shared RuleRuntimeContext, binds a fresh manual-flush Hibernate session
 * to the thread, then calls doProcessNode. doProcessNode picks the next node, finds its Ruleable
 * executor with findRuleable and hands it the node together with this chain. Results go back
 * through the context: status DONE or EXCEPTION, an optional return value, and an unpark of the
 * waiting request thread. Waiting nodes reached mid-chain are put on the delay queue instead, and
 * the chain stops there.
 */
package com.torvevio.platform.mars.policy.process.executor;

import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeConditionExtNode;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeExtNode;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeParallelBranchExtNode;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeDelayNode;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeStartAble;
import com.torvevio.platform.mars.policy.process.rule.Ruleable;
import com.torvevio.platform.mars.policy.process.rule.ext.AbstractConditionExtRuleable;
import com.torvevio.platform.mars.policy.process.rule.ext.AbstractExtRuleable;
import com.torvevio.platform.mars.policy.process.rule.ext.AbstractParallelBranchExtRuleable;
import com.torvevio.platform.mars.policy.process.runtime.RuleRunTimeStatus;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeNodeService;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeProcessorLinkedService;

import java.util.List;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.locks.LockSupport;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Prototype scope gives each lookup a new instance, so count and the two chain fields belong to a
 * single run.
 */
@Primary
@Component("ProcessorLinkedChainRunnable")
@Scope("prototype")
public final class ProcessorLinkedChainRunnable implements ProcessorChain, Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessorLinkedChainRunnable.class);

	/**
	 * Set only by the two-argument constructor; with the no-argument one, run() fails on its first
	 * use of the context.
	 */
	private RuleRuntimeContext ruleRuntimeContext;

	private RuntimeProcessorLinked runtimeProcessorLinked;

	@Autowired
	@Qualifier("_delayTimerQueue")
	private DelayQueue<RuntimeDelayNode> delayQueue;

	@Autowired
	private RuntimeNodeService runtimeNodeService;

	@Autowired
	private RuntimeProcessorLinkedService runtimeProcessorLinkedService;

	/**
	 * Counts doProcessNode calls on this instance; its value before the increment is the node's
	 * level, where 0 means the start node.
	 */
	private int count = 0;

	/**
	 * Plain rules, matched in findRuleable by comparing mapping() with the node's exact class.
	 */
	@Autowired
	private List<Ruleable<RuntimeNode>> ruleables;

	/**
	 * Extension rules, scanned in findRuleable for the abstract extension subclass that fits the
	 * node and matched on the extension type number.
	 */
	@Autowired
	private List<Ruleable<? extends RuntimeNode>> extRuleables;

	@Autowired
	private EntityManager entityManager;

	public ProcessorLinkedChainRunnable() {
		super();
	}

	public ProcessorLinkedChainRunnable(RuleRuntimeContext ruleRuntimeContext, RuntimeProcessorLinked runtimeProcessorLinked) {
		super();
		this.ruleRuntimeContext = ruleRuntimeContext;
		this.runtimeProcessorLinked = runtimeProcessorLinked;
	}

	@Override
	public void run() {
		// The injected session is used only to reach its SessionFactory; the work itself runs on
		// the newly opened session.
		Session session = (Session) entityManager.getDelegate();
		SessionFactory sessionFactory = session.getSessionFactory();
		boolean sessionBound = false;
		// try-with-resources closes newSession before the catch and finally blocks run.
		try (Session newSession = sessionFactory.openSession();) {
			// carry the caller's authentication over into this worker thread
			SecurityContext ctx = SecurityContextHolder.createEmptyContext();
			// The authentication comes from the "_authentication" param; if that key is absent,
			// the context holds a null authentication.
			ctx.setAuthentication((Authentication) ruleRuntimeContext.getParams().get("_authentication"));
			SecurityContextHolder.setContext(ctx);
			
			// bind a dedicated session to this thread unless one is already bound
			newSession.setHibernateFlushMode(FlushMode.MANUAL);
			// If another session is already bound, the new one is neither bound nor stored in
			// params. sessionBound records whether this run did the binding, so finally unbinds
			// only its own binding.
			if (!TransactionSynchronizationManager.hasResource(sessionFactory)) {
				SessionHolder sessionHolder = new SessionHolder(newSession);
				TransactionSynchronizationManager.bindResource(sessionFactory, sessionHolder);
				sessionBound = true;
				ruleRuntimeContext.getParams().put("_session", newSession);
			}

			doProcessNode(this.ruleRuntimeContext, this.runtimeProcessorLinked);
		} catch (RuntimeException e) {
			// Reached by failures that doProcessNode does not catch itself, such as failed
			// validations before its inner try or the rethrow at an END node.
			LOGGER.error(e.getMessage(), e);
			this.ruleRuntimeContext.setCurrentThrowable(e);
			// Level 0 is recorded here whatever depth the failure happened at.
			this.ruleRuntimeContext.setExceptionLevel(0);
			this.ruleRuntimeContext.setStatus(RuleRunTimeStatus.EXCEPTION);
			Thread thread = this.ruleRuntimeContext.getRequestThread();
			if (thread != null) {
				LockSupport.unpark(thread);
			}
		} finally {
			// Pooled threads are reused, so the security context and the session binding made by
			// this run are cleared on every exit path.
			SecurityContextHolder.clearContext();
			LOGGER.debug("sessionFactory 释放");
			if (sessionBound && TransactionSynchronizationManager.hasResource(sessionFactory)) {
				TransactionSynchronizationManager.unbindResource(sessionFactory);
			}
		}

	}

	@Override
	public void doProcessNode(RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked) {
		Validate.notNull(context, "规则实例上下文信息不能为空!!");
		Validate.notNull(runtimeProcessorLinked, "规则链路信息不能为空!!");

		RuntimeNode currentNode = runtimeProcessorLinked.getCurrentNode();
		// Only on the first call with no current node does the founder become the start node,
		// recorded through next(). On any later call a null node fails the check below.
		if (currentNode == null && this.count == 0) {
			currentNode = runtimeProcessorLinked.getFounder();
			this.runtimeProcessorLinkedService.next(runtimeProcessorLinked, currentNode);
		} else if (currentNode == null) {
			Validate.notNull(currentNode, "没有找到规则链路定义的开始节点，这种情况一般由于规则定义结构受到破坏，请检查!!");
		}
		LOGGER.info("当前执行节点code：nodeCode【{}】, type【{}】 ", currentNode.getCode(), currentNode.getType());
		// Post-increment: the first call gets level 0 and leaves count at 1, the second gets level
		// 1.
		Integer currentLevel = this.count++;

		Ruleable<RuntimeNode> currentRuleable = this.findRuleable(currentNode);
		Validate.notNull(currentRuleable, "没发现指定运行时节点[%s]，对应的执行器Runable，请检查!!", currentNode.getClass().getName());
		// At level 0 the node is cast to RuntimeStartAble, so the start node must implement it. If
		// reloadStartNode() is true, the start node's own rule runs and this call returns without
		// advancing; otherwise execution falls through to find the next node.
		if (currentLevel == 0) {
			RuntimeStartAble runtimeStartAble = (RuntimeStartAble) currentNode;
			if (runtimeStartAble.reloadStartNode()) {
				currentRuleable.doProcess(currentNode, context, runtimeProcessorLinked, this);
				return;
			}
		} else if (currentNode.getType() == RuntimeNodeType.END) {
			// An exception status set earlier is rethrown as IllegalArgumentException carrying
			// only the message, so run() records it with level 0.
			if (context.getStatus() == RuleRunTimeStatus.EXCEPTION) {
				throw new IllegalArgumentException(context.getCurrentThrowable().getMessage());
			}

			RuntimeDefinition currentDefinition = context.getRuntimeDefinition();
			String returnParam = currentDefinition.getReturnParam();
			// A blank returnParam leaves _return untouched. Otherwise the param with that name is
			// copied, null if it is missing.
			if (!StringUtils.isBlank(returnParam)) {
				context.set_return(context.getParams().get(returnParam));
			}
			context.setStatus(RuleRunTimeStatus.DONE);
			LOGGER.info("运行结束节点【{}】,链路编号【{}】,链路版本号【{}】", currentNode.getCode(), currentDefinition.getCode(), currentDefinition.getCverion());
			if (context.getRequestThread() != null) {
				LockSupport.unpark(context.getRequestThread());
			}
			return;
		} else if (RuntimeStartAble.class.isAssignableFrom(currentNode.getClass())) {
			if (currentNode == runtimeProcessorLinked.getFounder()) {
				// the founder itself continues with its next node below
			} else {
				// a waiting node ends this chain and is handed over to the delay queue
				RuntimeDelayNode runtimeDelayNode = (RuntimeDelayNode) currentNode;
				runtimeDelayNode.setRuleRuntimeContext(context);

				this.runtimeProcessorLinkedService.end(runtimeProcessorLinked, currentNode);

				this.delayQueue.add(runtimeDelayNode);

				return;
			}
		}

		RuntimeNodeNexts runtimeNodeNext = null;
		// From the founder the stored foundNext gives the target code; from any other node the
		// service resolves the next node from the context. A null result fails validation either
		// way.
		if (currentNode == runtimeProcessorLinked.getFounder()) {
			runtimeNodeNext = runtimeProcessorLinked.getFoundNext();
			Validate.notNull(runtimeNodeNext, "根据当前规则运行时上下文，没有找到符合条件的下一运行时节点，请检查!!");

			currentNode = this.runtimeNodeService.findByCodeAndContext(runtimeNodeNext.getToNodeCode(), context);
			Validate.notNull(currentNode, "根据当前规则运行时上下文，没有找到符合条件的下一运行时节点，请检查!!");
		} else {
			currentNode = this.runtimeNodeService.findNextByContext(currentNode, context);
			Validate.notNull(currentNode, "根据当前规则运行时上下文，没有找到符合条件的下一运行时节点，请检查!!");
		}

		// The executor is looked up again because the node has changed.
		currentRuleable = this.findRuleable(currentNode);
		Validate.notNull(currentRuleable, "没发现指定运行时节点[%s]，对应的执行器Runable，请检查!!", currentNode.getClass().getName());

		try {
			// next() records the new node before its rule runs, so a failure inside doProcess is
			// reported against that node.
			this.runtimeProcessorLinkedService.next(runtimeProcessorLinked, currentNode);

			currentRuleable.doProcess(currentNode, context, runtimeProcessorLinked, this);

		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			// Only the first failure is recorded. If the status is no longer NORMAL, nothing is
			// overwritten and the request thread is not unparked again. The exception is not
			// rethrown, so run() does not see it. Example: a failure at level 2 sets
			// exceptionLevel 2.
			if (context.getStatus() == RuleRunTimeStatus.NORMAL) {
				context.setCurrentThrowable(e);
				context.setStatus(RuleRunTimeStatus.EXCEPTION);
				context.setExceptionLevel(currentLevel);

				this.runtimeProcessorLinkedService.exception(runtimeProcessorLinked, currentNode, e);
				Thread thread = ruleRuntimeContext.getRequestThread();
				if (thread != null) {
					LockSupport.unpark(thread);
				}
			}
		}
	}

	/**
	 * The three extension branches apply only when both the node type and the node class match; a
	 * CUSTOM node that is not a RuntimeExtNode falls to the exact-class branch. Within a branch,
	 * the first item in list order whose mappingExtType equals the node's getExtType wins.
	 */
	private Ruleable<RuntimeNode> findRuleable(RuntimeNode currentNode) {
		RuntimeNodeType runtimeNodeType = currentNode.getType();
		if (runtimeNodeType == RuntimeNodeType.CUSTOM && RuntimeExtNode.class.isInstance(currentNode)) {
			RuntimeExtNode runtimeExtNode = (RuntimeExtNode) currentNode;
			for (Ruleable<? extends RuntimeNode> item : this.extRuleables) {
				if (!AbstractExtRuleable.class.isAssignableFrom(item.getClass())) {
					continue;
				}
				AbstractExtRuleable extRuleable = (AbstractExtRuleable) item;
				int mappingExtType = extRuleable.mappingExtType();
				if (mappingExtType == runtimeExtNode.getExtType()) {
					// Unchecked cast; the item is known only to be a Ruleable of some RuntimeNode
					// subtype.
					return (Ruleable<RuntimeNode>) item;
				}
			}
		} else if (runtimeNodeType == RuntimeNodeType.CUSTOM_CONCURRENCY && RuntimeParallelBranchExtNode.class.isInstance(currentNode)) {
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
		} else if (runtimeNodeType == RuntimeNodeType.CUSTOM_CONDITION && RuntimeConditionExtNode.class.isInstance(currentNode)) {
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
				// Identity comparison of classes, so a subclass of a mapped node class does not
				// match.
				if (item.mapping() == currentNode.getClass()) {
					return item;
				}
			}
		}
		// No match returns null, which both callers turn into a validation failure.
		return null;
	}

}
