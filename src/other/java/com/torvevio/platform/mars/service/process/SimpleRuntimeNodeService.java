/*
 * Walks a rule graph at run time and runs single nodes. findStartByCodeAndVersion picks an entry
 * node from a RuntimeDefinition. findNextByDefinition picks the following node along regular
 * lines, and findExceptionNextByDefinition picks it along exception lines; both first check the
 * current node through validate. The process overloads take a node's inputs from fixed values or
 * from the params of the context returned by ApplicationProcessChain.getRuleRuntimeContext(), then
 * hand the node to the ProcessExecutor bean with a matching source type. The template-code
 * overloads first build a throwaway RuntimeNode from a stored template node, and every process
 * call needs that context to exist already.
 */
package com.torvevio.platform.mars.service.process;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.entity.RuleTemplateParamsEntity;
import com.torvevio.platform.mars.service.RuleTemplateNodeEntityService;
import com.torvevio.platform.mars.service.cache.RuntimeDefinition;
import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.service.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.service.process.executor.ProcessExecutor;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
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
 * 规则动态图执行帮助类
 */
@Component("SimpleRuntimeNodeService")
public class SimpleRuntimeNodeService extends AbstractRuntimeService implements RuntimeNodeService {
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleRuntimeNodeService.class);

	/**
	 * Only its class loader is used, to load the exception class names listed on exception lines.
	 */
	@Autowired
	private ApplicationContext applicationContext;
	/**
	 * Passed together with runtimeDefinitionService into condition scripts by executeGroovyScript;
	 * neither field is used anywhere else in this class.
	 */
	@Autowired
	private RuntimeNodeService runtimeNodeService;
	@Autowired
	private RuntimeDefinitionService runtimeDefinitionService;
	@Autowired
	private RuleTemplateNodeEntityService ruleTemplateNodeService;
	@Autowired
	private ScriptService scriptService;
	/**
	 * All ProcessExecutor beans; process(RuntimeNode, Map) uses the first one in list order whose
	 * getSourceType equals the node's sourceType.
	 */
	@Autowired
	private List<ProcessExecutor> processExecutors;

	/**
	 * Returns the first node of type 4 in the set's iteration order. It returns null for a null
	 * definition or an empty node set, and if several nodes have type 4, that order decides which
	 * one comes back.
	 */
	@Override
	public RuntimeNode findStartByCodeAndVersion(RuntimeDefinition currentDefinition) {
		if (currentDefinition == null) {
			return null;
		}
		Set<RuntimeNode> nodes = currentDefinition.getNodes();
		if (CollectionUtils.isEmpty(nodes)) {
			return null;
		}
		return nodes.stream().filter(item -> item.getType().intValue() == 4).findFirst()
				.orElse(null);
	}

	/**
	 * Returns null when validate rejects the node and throws when a node that passes has no
	 * outgoing lines. Otherwise it follows regular lines (lineType 1) and throws through Validate
	 * when the chosen target code matches no node of the current definition.
	 */
	@Override
	public RuntimeNode findNextByDefinition(RuntimeNode currentNode, RuleRuntimeContext context) {
		if (!validate(currentNode, context)) {
			return null;
		}
		Set<RuntimeNodeNexts> nexts = currentNode.getNexts();
		Set<RuntimeNode> nodes = context.getCurrentDefinition().getNodes();

		Integer type = currentNode.getType();
		// 非条件类型的节点，只允许有一条常规连线，直接返回该连线指向的节点
		if (type.intValue() != 1) {
			// Fails unless exactly one regular line exists. Lines of other types are ignored here,
			// so a node with one regular line and two exception lines passes.
			Validate.isTrue(
					nexts.stream().filter(item -> item.getLineType().intValue() == 1)
							.count() == 1L,
					"当前运行的规则节点定义，不是条件类型的节点，不能有多个常规连线，请检查!!", new Object[0]);
			RuntimeNodeNexts next = nexts.stream()
					.filter(item -> item.getLineType().intValue() == 1).findFirst()
					.orElse(null);
			String nodeCode = next.getToNodeCode();
			String value = nodeCode;
			LOGGER.info("规则引擎正在查找下一节点：nodeCode = " + value);
			RuntimeNode targetNode = null;
			// A RuntimeException from the lookup is logged with the node set dumped as JSON and
			// then swallowed. targetNode stays null, so the Validate check below still throws.
			try {
				targetNode = nodes.stream().filter(item -> StringUtils.equals(item.getCode(), nodeCode)).findFirst()
						.orElse(null);
			} catch (RuntimeException e) {
				if (nodes != null) {
					LOGGER.info("96行错误，当前nodes的情况为 " + JSONArray.toJSONString(nodes));
				} else {
					LOGGER.info("96行错误，当前nodes的情况为 null ");
				}
			}
			Validate.notNull(targetNode, "没有发现指定的节点信息[%s]，请检查!!", new Object[] { nodeCode });

			return targetNode;
		}

		// 条件节点：按排序依次判定各常规连线上的条件
		Set<RuntimeNodeNexts> sortNexts = nexts.stream()
				.filter(item -> item.getLineType().intValue() == 1)
				.sorted((source, target) -> source.getSort().intValue() - target.getSort().intValue())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		RuntimeNodeNexts currentNext = null;
		// Regular lines are tried in ascending sort order, which the LinkedHashSet keeps, and the
		// first whose condition evaluates to true wins. Blank conditions are skipped here and only
		// serve as the default below. Example: sorts 1 "x > 5", 2 "x > 0", 3 blank with x = 3 pick
		// sort 2; with x = -1 nothing is true and sort 3 is taken.
		for (RuntimeNodeNexts next : sortNexts) {
			String conditions = next.getConditions();
			if (StringUtils.isBlank(conditions)) {
				continue;
			}
			Object evalResult = this.executeGroovyScript(conditions, context.getParams());
			// A null or non-Boolean result, even the string "true", aborts the walk instead of
			// being coerced.
			if (evalResult == null || Boolean.class != evalResult.getClass()) {
				throw new IllegalArgumentException("条件判定分支的返回值，只能是boolean型，请检查!!");
			}
			Boolean convertValue = (Boolean) evalResult;
			if (convertValue) {
				currentNext = next;
				break;
			}
		}
		// Falls back to the first blank-condition line in sort order; when there is none, Validate
		// below throws.
		if (currentNext == null) {
			currentNext = sortNexts.stream().filter(item -> StringUtils.isBlank(item.getConditions())).findFirst()
					.orElse(null);
		}

		// 如果仍然无法获取到匹配的运行条件，则这是不应该出现的问题
		Validate.notNull(currentNext, "未发现任何符合条件的运行分支，也没有发现未设置运行条件的默认分支，请检查!!", new Object[0]);

		// 验证执行目标方向指向的目标节点，是否是一个真是存在的节点信息，如果不存在也是严重错误
		String toNodeCode = currentNext.getToNodeCode();
		RuntimeNode targetNode = nodes.stream().filter(item -> StringUtils.equals(item.getCode(), toNodeCode)).findFirst().orElse(null);
		Validate.notNull(targetNode, "没有发现指定的节点信息[%s]，请检查!!", new Object[] { toNodeCode });

		return targetNode;
	}

	/**
	 * Copies the params into a new map so the two services reach the script without being added to
	 * the context's own map. Both service entries override any param with the same key. The result
	 * is whatever scriptService.invoke returns for this text and map.
	 */
	private Object executeGroovyScript(String scriptContxt, Map<String, Object> contentMap) {
		Map<String, Object> scriptInputsMap = new HashMap<String, Object>(contentMap);
		// 注入核心服务，以便支持动态图中，条件分支里面调用服务
		scriptInputsMap.put("runtimeNodeService", runtimeNodeService);
		scriptInputsMap.put("runtimeDefinitionService", runtimeDefinitionService);
		return scriptService.invoke(scriptContxt, scriptInputsMap);
	}

	/**
	 * Returns false when there is nothing to follow: null arguments, a blank id or type 5. It
	 * throws IllegalArgumentException when a node that passes these checks has no outgoing lines,
	 * so callers get null only in the first group of cases.
	 */
	private boolean validate(RuntimeNode currentNode, RuleRuntimeContext context) {
		if (currentNode == null || context == null) {
			return false;
		}
		String fromId = currentNode.getId();
		Integer type = currentNode.getType();
		if (StringUtils.isBlank(fromId)) {
			return false;
		}
		// 结束节点无需寻找下一个
		if (type.intValue() == 5) {
			return false;
		}

		Set<RuntimeNodeNexts> nexts = currentNode.getNexts();
		if (CollectionUtils.isEmpty(nexts)) {
			throw new IllegalArgumentException("未发现指定节点的后续节点定义，请检查规则模板设定!!");
		}
		return true;
	}

	/**
	 * Chooses an exception line (lineType 2) for context.getCurrentThrowable(). It returns null
	 * rather than throwing when there is no throwable, no exception line, or no match and no blank
	 * default.
	 */
	@Override
	public RuntimeNode findExceptionNextByDefinition(RuntimeNode currentNode, RuleRuntimeContext context) {
		if (!validate(currentNode, context)) {
			return null;
		}
		Set<RuntimeNodeNexts> nexts = currentNode.getNexts();
		Set<RuntimeNode> nodes = context.getCurrentDefinition().getNodes();
		Throwable currentThrowable = context.getCurrentThrowable();
		if (currentThrowable == null) {
			return null;
		}
		// 反射调用产生的异常，取其目标异常进行匹配
		if (currentThrowable instanceof InvocationTargetException) {
			// Unwrapped one level only, so the exception thrown inside a reflective call is
			// matched, not its wrapper.
			currentThrowable = ((InvocationTargetException) currentThrowable).getTargetException();
		}

		Set<RuntimeNodeNexts> sortNexts = nexts.stream()
				.filter(item -> item.getLineType().intValue() == 2)
				.sorted((source, target) -> source.getSort().intValue() - target.getSort().intValue())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		if (CollectionUtils.isEmpty(sortNexts)) {
			return null;
		}

		ClassLoader classLoader = applicationContext.getClassLoader();
		RuntimeNodeNexts currentNext = null;
		matchLoop:
		for (RuntimeNodeNexts next : sortNexts) {
			String exceptions = next.getExceptions();
			if (StringUtils.isBlank(exceptions)) {
				continue;
			}
			// A line may list several fully qualified class names separated by commas. A name the
			// class loader cannot load throws IllegalArgumentException, even if a later line would
			// have matched.
			String[] exceptionValues = StringUtils.split(exceptions, ",");
			for (String exceptionValue : exceptionValues) {
				Class<?> exceptionClass = null;
				try {
					exceptionClass = classLoader.loadClass(exceptionValue);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					throw new IllegalArgumentException(
							String.format("未发现指定的异常定义类[%s]，请检查!!", exceptionValue), e);
				}
				// isAssignableFrom lets a listed class match its subclasses: a line listing
				// java.lang.RuntimeException catches an IllegalStateException. The labeled break
				// ends both loops at the first match, so sort order decides between overlapping
				// lines.
				if (exceptionClass.isAssignableFrom(currentThrowable.getClass())) {
					currentNext = next;
					break matchLoop;
				}
			}
		}

		// A line with blank exceptions acts as the catch-all, used only after every listed class
		// has missed.
		if (currentNext == null) {
			currentNext = sortNexts.stream().filter(item -> StringUtils.isBlank(item.getExceptions())).findFirst()
					.orElse(null);
		}

		if (currentNext == null) {
			return null;
		}

		String toNodeCode = currentNext.getToNodeCode();
		RuntimeNode targetNode = nodes.stream().filter(item -> StringUtils.equals(item.getCode(), toNodeCode)).findFirst().orElse(null);
		Validate.notNull(targetNode, "没有发现指定的节点[%s]信息，请检查!!", new Object[] { toNodeCode });

		return targetNode;
	}

	@Override
	public Object process(String templateNodeCode, String returnParamName) {
		return this.process(templateNodeCode, null, returnParamName);
	}

	/**
	 * Builds a RuntimeNode from the template found by code and runs it through
	 * process(RuntimeNode, Map). It then reads returnParamName from the context params, returning
	 * null when the name is blank.
	 */
	@Override
	public Object process(String templateNodeCode, Map<String, Object> params, String returnParamName) {
		Validate.notBlank(templateNodeCode, "错误的模板节点编号信息!!");
		RuleTemplateNodeEntity ruleTemplateNode = ruleTemplateNodeService.findDetailsByCode(templateNodeCode);
		Validate.notNull(ruleTemplateNode, "未发现指定code[%s]的节点模板信息，请检查!!", templateNodeCode);
		RuntimeNode currentNode = new RuntimeNode();
		int sourceType = ruleTemplateNode.getSourceType();
		int type = ruleTemplateNode.getType();

		// 目前而言，只能处理类型为逻辑组件的类型
		Validate.isTrue(type == 2, "在进行基于节点模板的节点动态执行时，只支持逻辑组件的使用。否则请直接使用ApplicationProcessChain进行规则定义的调用!!");
		currentNode.setSourceType(sourceType);
		currentNode.setTemplateNodeId(ruleTemplateNode.getId());
		currentNode.setType(ruleTemplateNode.getType());
		// A fresh random code on each call, because process requires a non-blank code and this
		// node belongs to no definition.
		currentNode.setCode(UUID.randomUUID().toString());
		Set<RuleTemplateParamsEntity> templateInputsParams = ruleTemplateNode.getInputs();
		Set<RuntimeNodeParams> inputs = new HashSet<RuntimeNodeParams>();
		if (!CollectionUtils.isEmpty(templateInputsParams)) {
			for (RuleTemplateParamsEntity templateInputsParam : templateInputsParams) {
				// Each template param becomes one runtime param whose context and template names
				// are both the template's param name, so its value is looked up under that same
				// name.
				inputs.add(bindingRuntimeNodeParams(templateInputsParam));
			}
		}
		currentNode.setInputs(inputs);

		Set<RuleTemplateParamsEntity> templateOutputsParams = ruleTemplateNode.getOutputs();
		Set<RuntimeNodeParams> outputs = new HashSet<RuntimeNodeParams>();
		if (!CollectionUtils.isEmpty(templateOutputsParams)) {
			for (RuleTemplateParamsEntity templateOutputsParam : templateOutputsParams) {
				outputs.add(bindingRuntimeNodeParams(templateOutputsParam));
			}
		}
		currentNode.setOutputs(outputs);

		// Only source types 1 to 3 get a parsed source from the superclass. Any other value leaves
		// the node without one, and process then fails unless some executor reports that type.
		switch (sourceType) {
		case 1:
			currentNode.setSourceServicable(super.parseByRuntimeSourceServicable(ruleTemplateNode, templateNodeCode));
			break;
		case 2:
			currentNode
					.setSourceAggregateDataView(super.parseByRuntimeSourceAggregateDataView(ruleTemplateNode, templateNodeCode));
			break;
		case 3:
			currentNode.setSourceScript(super.parseByRuntimeSourceScript(ruleTemplateNode, templateNodeCode));
			break;
		}
		this.process(currentNode, params);
		if (StringUtils.isBlank(returnParamName)) {
			return null;
		}
		// The context is fetched again here, so the result is whatever its params map holds under
		// that name after execution.
		RuleRuntimeContext context = ApplicationProcessChain.getRuleRuntimeContext();
		return context.getParams().get(returnParamName);
	}

	/**
	 * No fixed value is set here, and the nullable flag, description, type and param type come
	 * straight from the template param.
	 */
	private RuntimeNodeParams bindingRuntimeNodeParams(RuleTemplateParamsEntity templateParam) {
		boolean nullable = templateParam.getNullable();
		String paramDesc = templateParam.getParamDesc();
		String paramName = templateParam.getParamName();
		String paramType = templateParam.getParamType();
		Integer type = templateParam.getType();
		RuntimeNodeParams param = new RuntimeNodeParams();
		param.setContextParamName(paramName);
		param.setNullable(nullable);
		param.setParamDesc(paramDesc);
		param.setParamType(paramType);
		param.setTemplateParamName(paramName);
		param.setType(type);
		return param;
	}

	@Override
	public void process(RuntimeNode currentNode) {
		this.process(currentNode, null);
	}

	/**
	 * params are put into the map returned by context.getParams() before inputs are resolved, so
	 * they take part in the lookup below and replace existing entries with the same key.
	 */
	@Override
	public void process(RuntimeNode currentNode, Map<String, Object> params) {
		RuleRuntimeContext context = ApplicationProcessChain.getRuleRuntimeContext();
		Validate.notNull(context, "当前运行的节点定义未发现运行上下文信息，请检查!!");
		String code = currentNode.getCode();
		Validate.notBlank(code, "当前运行的节点定义未发现业务编号信息，请检查!!");
		Map<String, Object> contentMap = context.getParams();
		if (!CollectionUtils.isEmpty(params)) {
			contentMap.putAll(params);
		}

		Set<RuntimeNodeParams> inputParams = currentNode.getInputs();
		Map<String, Object> inputParamValues = new HashMap<String, Object>();
		if (!CollectionUtils.isEmpty(inputParams)) {
			inputParams.forEach(item -> {
				String contextParamName = item.getContextParamName();
				String fixValue = item.getFixedValue();
				String paramType = item.getParamType();
				Object paramValue = null;
				// A non-blank fixed value wins over the context value and is converted by
				// paramType; a conversion error is rethrown with the node code. Example: paramType
				// int with fixed value 42 gives Integer 42, while "abc" fails there.
				if (!StringUtils.isBlank(fixValue)) {
					try {
						paramValue = parseValue(fixValue, paramType);
					} catch (RuntimeException e) {
						throw new IllegalArgumentException(String.format(
								"固定值转换出现问题[%s]，请检查规则定义中节点[%s]的固定入参设置。", e.getMessage(), code));
					}
				} else {
					paramValue = contentMap.get(contextParamName);
				}
				// Null is rejected only for params not marked nullable. Values are keyed by
				// template param name for the executor.
				if (paramValue == null && !item.getNullable()) {
					throw new IllegalArgumentException(
							String.format("运行节点[%s]时，未发现必须传入的入参[%s]，请检查!!", code, contextParamName));
				}
				String templateParamName = item.getTemplateParamName();
				inputParamValues.put(templateParamName, paramValue);
			});
		}
		Integer sourceType = currentNode.getSourceType();
		ProcessExecutor currentProcessExecutor = null;
		// Matches on the primitive int value of the node's sourceType. If no executor matches,
		// Validate below throws with the code and type.
		for (ProcessExecutor processExecutor : processExecutors) {
			if (processExecutor.getSourceType() == sourceType.intValue()) {
				currentProcessExecutor = processExecutor;
				break;
			}
		}
		Validate.notNull(currentProcessExecutor, "解析节点定义[%s]的处理源时，发现错误的sourceType类型值[%d]，请检查!!", code, sourceType);

		currentProcessExecutor.execute(currentNode, inputParamValues, context);
	}

	/**
	 * Converts by exact lowercase primitive type name; any other type, such as String, returns the
	 * text unchanged. Boolean.valueOf never fails, so "yes" becomes false.
	 */
	private Object parseValue(String fixValue, String type) {
		if (StringUtils.equals(type, "long")) {
			return Long.valueOf(fixValue);
		} else if (StringUtils.equals(type, "int")) {
			return Integer.valueOf(fixValue);
		} else if (StringUtils.equals(type, "float")) {
			return Float.valueOf(fixValue);
		} else if (StringUtils.equals(type, "boolean")) {
			return Boolean.valueOf(fixValue);
		} else if (StringUtils.equals(type, "double")) {
			return Double.valueOf(fixValue);
		} else if (StringUtils.equals(type, "short")) {
			return Short.valueOf(fixValue);
		} else if (StringUtils.equals(type, "byte")) {
			return Byte.valueOf(fixValue);
		}
		return fixValue;
	}
}
