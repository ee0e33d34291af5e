/*
 * Resolves the nodes of a rule definition: the BEGIN node, the END nodes, a node by code, and the
 * node reached from a given node. Successors come from a node's nexts: lines of type 1 are the
 * normal flow and lines of type 2 handle exceptions. On CONDITION and CONCURRENCY nodes each
 * normal line's condition is run as a script over the context params, and the first true one in
 * sort order wins. A line with no condition, or no exception list, is the default branch. Every
 * lookup that starts from a node first passes the shared validate gate.
 */
package com.torvevio.platform.mars.policy.process.runtime.service;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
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
 * <p>
 * RuntimeNodeService简单实现
 * </p>
 */
@Component("SimpleRuntimeNodeService")
public class SimpleRuntimeNodeService extends AbstractRuntimeService implements RuntimeNodeService {

	/**
	 * 当前实现类专用的LOGGER对象
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleRuntimeNodeService.class);

	/**
	 * 注入容器上下文对象
	 */
	@Autowired
	private ApplicationContext applicationContext;
	/**
	 * This bean's own interface is injected so that condition scripts can call it under the name
	 * runtimeNodeService (see executeGroovyScript).
	 */
	@Autowired
	private RuntimeNodeService runtimeNodeService;
	@Autowired
	private RuntimeDefinitionService runtimeDefinitionService;

	@Autowired
	private ScriptService scriptService;

	/**
	 * Returns the first BEGIN node the set yields. If a definition holds several BEGIN nodes,
	 * which one is returned depends on the set's iteration order.
	 */
	@Override
	public RuntimeNode findStartByDefinition(RuntimeDefinition currentDefinition) {
		if (currentDefinition == null) {
			return null;
		}
		Set<RuntimeNode> nodes = currentDefinition.getNodes();
		if (CollectionUtils.isEmpty(nodes)) {
			return null;
		}
		return nodes.stream().filter(item -> item.getType() == RuntimeNodeType.BEGIN).findFirst().orElse(null);
	}

	@Override
	public RuntimeNode findStartByRuntimeProcessorLinked(RuntimeProcessorLinked runtimeProcessorLinked) {
		if (runtimeProcessorLinked == null) {
			return null;
		}
		return runtimeProcessorLinked.getFounder();
	}

	/**
	 * A null definition or one with no nodes gives null rather than an empty set. Otherwise the
	 * result may be empty when no END node exists.
	 */
	@Override
	public Set<RuntimeNode> findEndByDefinition(RuntimeDefinition currentDefinition) {
		if (currentDefinition == null) {
			return null;
		}
		Set<RuntimeNode> nodes = currentDefinition.getNodes();
		if (CollectionUtils.isEmpty(nodes)) {
			return null;
		}
		return nodes.stream().filter(item -> item.getType() == RuntimeNodeType.END).collect(Collectors.toSet());
	}

	@Override
	public RuntimeNode findByCodeAndContext(String nodeCode, RuleRuntimeContext context) {
		if (StringUtils.isBlank(nodeCode) || context == null) {
			return null;
		}
		// The context is expected to carry a definition; the only null check is on the context
		// itself.
		RuntimeDefinition runtimeDefinition = context.getRuntimeDefinition();
		Set<RuntimeNode> runtimeNodes = runtimeDefinition.getNodes();
		RuntimeNode currentNode = runtimeNodes.stream().filter(item -> StringUtils.equals(item.getCode(), nodeCode))
				.findFirst().orElse(null);
		// A matching END node, or one with a blank id, comes back as null here. A matching node
		// without nexts makes validate throw.
		if (!validate(currentNode, context)) {
			return null;
		}
		return currentNode;
	}

	@Override
	public RuntimeNode findNextByContext(RuntimeNode currentNode, RuleRuntimeContext context) {
		if (!validate(currentNode, context)) {
			return null;
		}

		// 定位到集合
		Set<RuntimeNodeNexts> nexts = currentNode.getNexts();
		// The target of a line is found by its toNodeCode among all nodes of the context's
		// definition, not only among nodes linked to this one.
		Set<RuntimeNode> nodes = context.getRuntimeDefinition().getNodes();
		RuntimeNodeType type = currentNode.getType();
		// 查找后继节点
		if (type == RuntimeNodeType.CONDITION || type == RuntimeNodeType.CONCURRENCY) {
			// 依据sort进行排序处理，方便定位
			Set<RuntimeNodeNexts> sortNexts = nexts.stream().filter(item -> item.getLineType() == 1)
					.sorted((source, target) -> source.getSort().intValue() - target.getSort().intValue())
					.collect(Collectors.toCollection(LinkedHashSet::new));
			RuntimeNodeNexts currentNext = null;
			for (RuntimeNodeNexts next : sortNexts) {
				String conditions = next.getConditions();
				if (StringUtils.isBlank(conditions)) {
					continue;
				}
				Object evalResult = executeGroovyScript(conditions, context.getParams());
				// The exact class check rejects both a null result and any non-Boolean result,
				// such as a number or a string.
				if (evalResult == null || Boolean.class != evalResult.getClass()) {
					throw new IllegalArgumentException("条件判定分支的返回值，只能是boolean型，请检查!!");
				}
				if ((Boolean) evalResult) {
					currentNext = next;
					break;
				}
			}

			// 依据groovy返回值验证进行查找，如果没有找到目标，则默认选做分支
			if (currentNext == null) {
				// Only when no condition holds does the first blank-condition line in sort order
				// become the default.
				currentNext = sortNexts.stream().filter(item -> StringUtils.isBlank(item.getConditions())).findFirst()
						.orElse(null);
			}

			Validate.notNull(currentNext, "未发现任何符合条件的运行分支，也没有发现未设置运行条件的默认分支，请检查!!");
			String toNodeCode = currentNext.getToNodeCode();
			RuntimeNode targetNode = nodes.stream().filter(item -> StringUtils.equals(item.getCode(), toNodeCode))
					.findFirst().orElse(null);
			Validate.notNull(targetNode, "没有发现指定的节点信息[%s]，请检查!!", toNodeCode);
			return targetNode;
		} else {
			// Exception lines (type 2) are not counted; a plain node must have exactly one normal
			// line, otherwise an IllegalArgumentException is raised.
			Validate.isTrue(nexts.stream().filter(item -> item.getLineType() == 1).count() == 1,
					"当前运行的规则节点定义，不是条件类型或者并行分支类型的节点，不能有多个常规连线，请检查!!");
			RuntimeNodeNexts next = nexts.stream().filter(item -> item.getLineType() == 1).findFirst().orElse(null);
			// next cannot be null here because the count check above guarantees one type-1 line.
			String nodeCode = next.getToNodeCode();
			LOGGER.info("规则引擎正在查找下一节点：nodeCode = " + nodeCode);
			RuntimeNode targetNode = null;
			// Unlike the branch path, an unknown target code is not rejected: it yields null. A
			// runtime exception during the lookup is logged with the nodes and also yields null.
			try {
				targetNode = nodes.stream().filter(item -> StringUtils.equals(item.getCode(), nodeCode)).findFirst().orElse(null);
			} catch (RuntimeException e) {
				if (nodes != null) {
					LOGGER.info("96行错误，当前nodes的情况为 " + JSONArray.toJSONString(nodes));
				} else {
					LOGGER.info("96行错误，当前nodes的情况为 null ");
				}
			}
			return targetNode;
		}
	}

	/**
	 * 按照表达式执行
	 * 
	 * @param scriptContxt 需要执行的脚本内容
	 * @param contentMap   脚本执行时传入的参数
	 * @return 执行返回内容结果
	 * 
	 */
	private Object executeGroovyScript(String scriptContxt, Map<String, Object> contentMap) {
		// 创建一个Map对象
		Map<String, Object> scriptInputsMap = new HashMap<String, Object>(contentMap);
		// 将常用的服务传入当前执行空间
		scriptInputsMap.put("runtimeNodeService", runtimeNodeService);
		// The params are copied into a new map, so these two entries reach only the script and are
		// not added to the context params. A param with the same key is overwritten.
		scriptInputsMap.put("runtimeDefinitionService", runtimeDefinitionService);
		// 传入执行
		return scriptService.invoke(scriptContxt, scriptInputsMap);
	}

	/**
	 * 对当前的节点连线信息进行检查.
	 * 
	 * @param currentNode 当前查找的节点
	 * @param context     当前规则执行上下文
	 * @return true：验证顺利通过，false：验证不通过.
	 */
	private boolean validate(RuntimeNode currentNode, RuleRuntimeContext context) {
		// The checks run in this order: null node or context, blank id, END type, and each returns
		// false. Only a node that passes all three reaches the nexts check.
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

		// 获取到下一节点
		Set<RuntimeNodeNexts> nexts = currentNode.getNexts();
		// A missing successor list is treated as a broken template and throws, rather than ending
		// the flow the way an END node does.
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

		// 定位到集合
		Set<RuntimeNodeNexts> nexts = currentNode.getNexts();
		Set<RuntimeNode> nodes = context.getRuntimeDefinition().getNodes();

		// Without a recorded throwable there is no exception branch to take, so the result is
		// null.
		Throwable currentThrowable = context.getCurrentThrowable();
		if (currentThrowable == null) {
			return null;
		}
		// Reflective calls wrap the real failure, so it is unwrapped first to let the listed class
		// names match the actual cause.
		if (currentThrowable instanceof InvocationTargetException) {
			InvocationTargetException invocationExcption = (InvocationTargetException) currentThrowable;
			currentThrowable = invocationExcption.getTargetException();
		}

		// 依据sort进行排序处理，方便定位
		Set<RuntimeNodeNexts> sortNexts = nexts.stream().filter(item -> item.getLineType() == 2)
				.sorted((source, target) -> source.getSort().intValue() - target.getSort().intValue())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		// A node with no exception lines gives null, leaving the caller to handle the failure.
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
			// Entries are split on commas without trimming, so each must be an exact class name
			// with no surrounding spaces.
			String[] exceptionValues = StringUtils.split(exceptions, ",");
			for (String exceptionValue : exceptionValues) {
				Class<?> exceptionClass = null;
				try {
					// Every listed name on every line is loaded, even after a match is found, so
					// one unknown class on any exception line makes the whole lookup throw.
					exceptionClass = classLoader.loadClass(exceptionValue);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					throw new IllegalArgumentException(String.format("未发现指定的异常定义类[%s]，请检查!!", exceptionValue), e);
				}
				// The first matching line in sort order is kept. isAssignableFrom lets a listed
				// superclass match its subclasses.
				if (currentNext == null && exceptionClass.isAssignableFrom(currentThrowable.getClass())) {
					currentNext = next;
				}
			}
		}

		// 依据异常类型进行查找，如果没有找到目标，则默认选做分支
		if (currentNext == null) {
			// The default exception line is the first one in sort order whose exception list is
			// blank.
			currentNext = sortNexts.stream().filter(item -> StringUtils.isBlank(item.getExceptions())).findFirst()
					.orElse(null);
		}

		// When nothing matches and there is no default, the result is null instead of a validation
		// failure.
		if (currentNext == null) {
			return null;
		}
		String toNodeCode = currentNext.getToNodeCode();
		RuntimeNode targetNode = nodes.stream().filter(item -> StringUtils.equals(item.getCode(), toNodeCode))
				.findFirst().orElse(null);
		Validate.notNull(targetNode, "没有发现指定的节点[%s]信息，请检查!!", toNodeCode);
		return targetNode;
	}

}
