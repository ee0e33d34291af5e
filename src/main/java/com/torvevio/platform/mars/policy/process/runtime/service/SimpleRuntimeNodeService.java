/*
 * Looks up nodes of the rule process definition held by a RuleRuntimeContext: the start node, the
 * end nodes, a node by its code, and the node that follows a given node. The next node is found
 * along either the single normal line (line type 1) or an exception line (line type 2) chosen by
 * the context's current throwable. Both next-node lookups first run the private validate check,
 * which returns null for a null node or context, a blank id, or an END node, and throws when a
 * node has no outgoing lines. Exception class names on a line are loaded through the Spring
 * application context's class loader.
 */
package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 运行节点相关函数的获取接口
 */
@Component("SimpleRuntimeNodeService")
public class SimpleRuntimeNodeService extends AbstractRuntimeService implements RuntimeNodeService {
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleRuntimeNodeService.class);
	/**
	 * Used only for its class loader when resolving exception class names in
	 * findExceptionNextByContext.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	@Override
	public RuntimeNode findStartByDefinition(RuntimeDefinition currentDefinition) {
		if (currentDefinition == null) {
			return null;
		}
		Set<RuntimeNode> nodes = currentDefinition.getNodes();
		if (CollectionUtils.isEmpty(nodes)) {
			return null;
		}
		// If several BEGIN nodes exist, which one is returned depends on the set's iteration
		// order; null when there are none.
		return nodes.stream().filter(item -> (item.getType() == RuntimeNodeType.BEGIN)).findFirst().orElse(null);
	}

	@Override
	public RuntimeNode findStartByRuntimeProcessorLinked(RuntimeProcessorLinked runtimeProcessorLinked) {
		if (runtimeProcessorLinked == null) {
			return null;
		}
		// The linked processor's founder is returned as the start, with no lookup in the
		// definition.
		return runtimeProcessorLinked.getFounder();
	}
	
	@Override
	public Set<RuntimeNode> findEndByDefinition(RuntimeDefinition currentDefinition) {
		if (currentDefinition == null) {
			return null;
		}
		Set<RuntimeNode> nodes = currentDefinition.getNodes();
		if (CollectionUtils.isEmpty(nodes)) {
			return null;
		}
		// Returns an empty set, not null, when the definition has nodes but none of them is END.
		return nodes.stream().filter(item -> (item.getType() == RuntimeNodeType.END)).collect(Collectors.toSet());
	}

	@Override
	public RuntimeNode findByCodeAndContext(String nodeCode, RuleRuntimeContext context) {
		if (StringUtils.isBlank(nodeCode) || context == null) {
			return null;
		}
		// The definition and its node set are not checked here, so the context must already carry
		// a definition with nodes.
		RuntimeDefinition runtimeDefinition = context.getRuntimeDefinition();
		Set<RuntimeNode> runtimeNodes = runtimeDefinition.getNodes();
		return runtimeNodes.stream().filter(item -> (StringUtils.equals(item.getCode(), nodeCode)))
				.findFirst().orElse(null);
	}

	@Override
	public RuntimeNode findNextByContext(RuntimeNode currentNode, RuleRuntimeContext context) {
		// A null result here means there is no next node, for example at an END node.
		if (!validate(currentNode, context)) {
			return null;
		}
		Set<RuntimeNodeNexts> nexts = currentNode.getNexts();
		RuntimeNodeType type = currentNode.getType();
		// Condition and concurrency nodes branch to several lines, so Validate rejects them here
		// with an IllegalArgumentException.
		Validate.isTrue(
				type != RuntimeNodeType.CONDITION && type != RuntimeNodeType.CONCURRENCY,
				"当前运行节点为多分支节点，不能使用该方法进行后续结点的查询，必须使用StarterRuleable的createProcessorLinkeds方法进行处理");
		// Exactly one normal line is required, so a node with zero or two type-1 lines fails here.
		Validate.isTrue(nexts.stream().filter(item -> item.getLineType().intValue() == 1).count() == 1L,
				"当前运行的规则节点定义，不是条件类型或者并行分支类型的节点，不能有多个常规连线，请检查!!");
		// Given the count check above, this always finds a line.
		RuntimeNodeNexts next = nexts.stream().filter(item -> item.getLineType().intValue() == 1).findFirst()
				.orElse(null);
		String toNodeCode = next.getToNodeCode();
		LOGGER.info("规则引擎正在查找下一节点：nodeCode = " + toNodeCode);
		RuntimeNode targetNode = findByCodeAndContext(toNodeCode, context);
		Validate.notNull(targetNode, "未找到任何后续运行节点（%s）", toNodeCode);
		return targetNode;
	}

	/**
	 * END is checked before the outgoing lines, so an END node without lines yields false instead
	 * of throwing.
	 */
	private boolean validate(RuntimeNode currentNode, RuleRuntimeContext context) {
		if (currentNode == null || context == null) {
			return false;
		}
		String fromId = currentNode.getId();
		RuntimeNodeType type = currentNode.getType();
		if (StringUtils.isBlank(fromId)) {
			return false;
		}

		if (type == RuntimeNodeType.END) {
			return false;
		}
		Set<RuntimeNodeNexts> nexts = currentNode.getNexts();
		if (CollectionUtils.isEmpty(nexts)) {
			throw new IllegalArgumentException("未发现指定节点的后续节点定义，请检查规则模板设定!!");
		}
		return true;
	}

	@Override
	public RuntimeNode findExceptionNextByContext(RuntimeNode currentNode, RuleRuntimeContext context) {
		if (!validate(currentNode, context)) {
			return null;
		}
		Set<RuntimeNodeNexts> nexts = currentNode.getNexts();
		Set<RuntimeNode> nodes = context.getRuntimeDefinition().getNodes();
		Throwable currentThrowable = context.getCurrentThrowable();
		// Without a current throwable there is no exception path to follow.
		if (currentThrowable == null) {
			return null;
		}
		// Reflective calls wrap the real exception, so it is unwrapped before class matching.
		if (currentThrowable instanceof InvocationTargetException) {
			currentThrowable = ((InvocationTargetException) currentThrowable).getTargetException();
		}
		// Exception lines are ordered by ascending sort value and kept in a LinkedHashSet, so
		// sorts 3, 1 and 2 are visited as 1, 2 and 3.
		Set<RuntimeNodeNexts> sortNexts = nexts.stream().filter(item -> item.getLineType().intValue() == 2)
				.sorted((source, target) -> (source.getSort() - target.getSort()))
				.collect(Collectors.toCollection(LinkedHashSet::new));
		if (CollectionUtils.isEmpty(sortNexts)) {
			return null;
		}
		ClassLoader classLoader = applicationContext.getClassLoader();
		RuntimeNodeNexts currentNext = null;
		for (RuntimeNodeNexts next : sortNexts) {
			String exceptions = next.getExceptions();
			if (StringUtils.isBlank(exceptions)) {
				continue;
			}
			// Each comma-separated name is loaded as a class; one unloadable name on any line
			// fails the whole lookup, even after an earlier line has matched.
			String[] exceptionValues = StringUtils.split(exceptions, ",");
			for (String exceptionValue : exceptionValues) {
				Class<?> exceptionClass = null;
				try {
					exceptionClass = classLoader.loadClass(exceptionValue);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					throw new IllegalArgumentException(String.format("未发现指定的异常定义类[%s]，请检查!!", exceptionValue), e);
				}
				// isAssignableFrom also matches subclasses. If several lines match, the first one
				// in sort order is kept.
				if (currentNext == null && exceptionClass.isAssignableFrom(currentThrowable.getClass())) {
					currentNext = next;
				}
			}
		}
		// If no exception class matched, fall back to the first line in sort order whose
		// conditions and exceptions are blank.
		if (currentNext == null) {
			currentNext = sortNexts.stream().filter(item -> StringUtils.isBlank(item.getConditions())
					&& StringUtils.isBlank(item.getExceptions())).findFirst()
					.orElse(null);
		}
		if (currentNext == null) {
			return null;
		}
		String toNodeCode = currentNext.getToNodeCode();
		// The target is matched by code in the same way as findByCodeAndContext, and a missing
		// code throws.
		RuntimeNode targetNode = nodes.stream().filter(item -> (StringUtils.equals(item.getCode(), toNodeCode))).findFirst().orElse(null);
		Validate.notNull(targetNode, "没有发现指定的节点[%s]信息，请检查!!", toNodeCode);
		return targetNode;
	}

}
