/*
 * Rule for A/B parallel nodes that fans one collection out over several branches.
 * createProcessorLinkeds reads the list named by the node's paramName from the context and cuts it
 * into as many contiguous chunks of random size as there are outgoing lines of line type 1. It
 * stores each chunk back into the context under that line's bind parameter and returns one linked
 * per line; doProcess then passes each linked to the chain.
 */
package com.torvevio.platform.mars.policy.process.rule.waiter;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeParallelBranchNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.rule.starter.StarterRuleable;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

@Component("_ParallelBranchRuleable")
public class ParallelBranchRuleable<T extends RuntimeParallelBranchNode> implements StarterRuleable<RuntimeParallelBranchNode> {

	/**
	 * 获取拓展规则类型
	 */
	@Override
	public int getType() {
		return RuntimeNodeType.CONCURRENCY.getValue();
	}

	/**
	 * 处理节点
	 *
	 * @param currentNode
	 *            当前需要处理的节点
	 * @param context
	 *            上下文
	 * @param runtimeProcessorLinked
	 *            运行时节点的连线定义
	 * @param processChain
	 *            流程执行链对象
	 */
	@Override
	public void doProcess(RuntimeParallelBranchNode currentNode, RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked,
			ProcessorChain processChain) {
		processChain.doProcessNode(context, runtimeProcessorLinked);
	}

	/**
	 * 创建节点连线策略
	 *
	 * @param currentNode
	 *            需要创建连线的节点
	 * @param context
	 *            上下文
	 */
	@Override
	public Set<RuntimeProcessorLinked> createProcessorLinkeds(RuntimeParallelBranchNode currentNode, RuleRuntimeContext context) {
		Set<RuntimeNodeNexts> nexts = currentNode.getNexts();
		Validate.isTrue(CollectionUtils.isNotEmpty(nexts), "当前节点后续运行时连线数据为空，请检查！");
		RuntimeNodeType type = currentNode.getType();
		Validate.isTrue(type == RuntimeNodeType.CONCURRENCY, "当前节点不是A/B并发类型的运行时节点，请检查!!");
		Validate.notBlank(currentNode.getParamName(), "A/B并行节点参数名为空，请检查！");

		// Only lines of type 1 take part, ordered by ascending sort value; the LinkedHashSet keeps
		// that order, so the index current below pairs the n-th line with the n-th chunk.
		Set<RuntimeNodeNexts> sortNexts = nexts.stream().filter(item -> item.getLineType().intValue() == 1).sorted((source, target) -> {
			return source.getSort() - target.getSort();
		}).collect(Collectors.toCollection(Sets::newLinkedHashSet));
		Set<RuntimeProcessorLinked> runtimeProcessorLinkeds = Sets.newHashSet();
		List<?> params = getParams(context, currentNode.getParamName());
		Validate.isTrue(CollectionUtils.isNotEmpty(params), "A/B并行节点集合数据为空，请检查");
		int groupSize = sortNexts.size();
		List<List<?>> subLists = splitList(params, groupSize);
		int current = 0;
		for (RuntimeNodeNexts next : sortNexts) {
			String bindParam = next.getBindParam();
			if (StringUtils.isBlank(bindParam)) {
				// Without an explicit bind name the chunk is stored as paramName plus index, e.g.
				// "users_0", "users_1" for a parameter named users.
				bindParam = currentNode.getParamName() + "_" + current;
			}
			context.getParams().put(bindParam, subLists.get(current));
			RuntimeProcessorLinked runtimeProcessorLinked = new RuntimeProcessorLinked(currentNode, next);
			runtimeProcessorLinkeds.add(runtimeProcessorLinked);
			current++;
		}
		return runtimeProcessorLinkeds;
	}

	private List<List<?>> splitList(List<?> params, Integer groupSize) {
		int dataSize = params.size();
		// Every group needs at least one element, so for example 2 items cannot be split over 3
		// lines.
		Validate.isTrue(dataSize >= groupSize, "输入数据集合小于需要分组数，无法随机分组，请检查！");
		List<List<?>> result = Lists.newArrayListWithCapacity(groupSize);
		List<?> subList = null;
		int[] splitSize = getRandomSplitSize(groupSize, dataSize);
		int start = 0;
		for (int s : splitSize) {
			// Chunks are subList views of the list from getParams. For an object array input that list is
			// Arrays.asList, which writes through to the array.
			subList = params.subList(start, start + s);
			start += s;
			result.add(subList);
		}
		return result;
	}

	/**
	 * Picks each group size in turn: groups before the last get a random count from 1 to the
	 * remaining items divided by the groups still open, and the last group takes the remainder.
	 * Capping at remaining/open groups leaves at least one item for each later group. Example with
	 * 10 items and 3 groups: the first bound is 10/3=3, say 2 is drawn; the second bound is 8/2=4,
	 * say 4; the last takes 10-6=4, giving [2,4,4].
	 */
	private int[] getRandomSplitSize(Integer groupSize, Integer dataSize) {
		Random random = ThreadLocalRandom.current();
		int[] result = new int[groupSize];
		int randomNum = 0;
		int tmp = 0;
		for (int i = 0; i < dataSize; i++) {
			// Recomputes the running total from the whole array on each pass; slots not yet filled
			// are still zero.
			tmp = sum(result);
			if (i == groupSize - 1 || tmp == dataSize) {
				result[i] = dataSize - tmp;
				break;
			} else {
				randomNum = random.nextInt((dataSize - tmp) / (groupSize - i)) + 1;
				if (tmp + randomNum <= dataSize) {
					result[i] = randomNum;
				}
			}
		}
		return result;
	}

	private int sum(int[] datas) {
		int sum = 0;
		for (int d : datas) {
			sum = sum + d;
		}
		return sum;
	}

	private List<?> getParams(RuleRuntimeContext context, String paramName) {
		Object params = context.getParams().get(paramName);
		Validate.notNull(params, "A/B并行节点上下文参数为空,请检查!");
		Validate.isTrue(params.getClass().isArray() || Collection.class.isAssignableFrom(params.getClass()),
				"制定参数不是集合或者数组，请检查！");
		List<?> paramList = null;
		// Object arrays are wrapped by Arrays.asList without copying; primitive arrays such as
		// int[] are boxed element by element through reflection, and collections are copied into a
		// LinkedList in their iteration order.
		if (params instanceof Object[]) {
			Object[] arr = (Object[]) params;
			paramList = Arrays.asList(arr);
		} else if (params.getClass().isArray()) {
			List<Object> arrList = Lists.newArrayListWithCapacity(Array.getLength(params));
			for (int i = 0; i < Array.getLength(params); i++) {
				arrList.add(Array.get(params, i));
			}
			paramList = arrList;
		} else if (Collection.class.isAssignableFrom(params.getClass())) {
			Collection<?> collection = (Collection<?>) params;
			paramList = Lists.newLinkedList(collection);
		}
		return paramList;
	}

	@Override
	public Class<RuntimeParallelBranchNode> mapping() {
		return RuntimeParallelBranchNode.class;
	}
}
