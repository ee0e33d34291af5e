/*
 * Runs rule definitions identified by code and version. Each call builds a one-off runtime copy of
 * the stored definition with a fresh instance id, wraps it in a RuleRuntimeContext, and puts the
 * start node on a shared delay queue whose consumer drives execution. The process overloads then
 * park the calling thread until the context leaves NORMAL status, while the processAsync overloads
 * wait on a DefinitionProcessFuture. Stored definitions are fetched from RuleDefinitionService,
 * copied, and kept for 24 hours in a static Ehcache heap cache; the listener callbacks evict an
 * entry when its definition is modified or deleted.
 */
package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.mars.entity.RuleDefinitionEntity;
import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;
import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeMapping;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeDelayNode;
import com.torvevio.platform.mars.policy.process.runtime.RuleRunTimeStatus;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.service.RuleDefinitionListener;
import com.torvevio.platform.mars.service.RuleDefinitionService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.ResourcePools;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 流程引擎整个服务体系中的核心服务
 */
@Component("simpleRuntimeDefinitionService")
public class SimpleRuntimeDefinitionService extends AbstractRuntimeService
		implements RuntimeDefinitionService, RuleDefinitionListener {

	/**
	 * Source of persisted definitions, queried only on a cache miss while holding that key's lock.
	 */
	@Autowired
	private RuleDefinitionService ruleDefinitionService;
	/**
	 * Finds the start node and the end nodes of a runtime definition built by this class.
	 */
	@Autowired
	private RuntimeNodeService runtimeNodeService;
	/**
	 * Performs the whitelisted copies, both when caching entities and when turning an entity into
	 * a RuntimeDefinition.
	 */
	@Autowired
	private NebulaToolkitService nebulaToolkitService;
	/**
	 * Adding a start node to this shared queue is what sets a run going.
	 */
	@Autowired
	@Qualifier("_delayTimerQueue")
	private DelayQueue<RuntimeDelayNode> delayQueue;

	/**
	 * Static, so every instance of this bean shares one cache; keys join PRE, code and version
	 * with underscores, e.g. "_MARS_rule1_1.0".
	 */
	private static Cache<String, RuleDefinitionEntity> cached;

	/**
	 * Holds one lock per cache key, created under the class monitor and never removed, so misses
	 * for different keys load in parallel while misses for the same key load one at a time.
	 */
	private static Map<String, ReentrantLock> runtimeDefinitionQueryLocks = new ConcurrentHashMap<String, ReentrantLock>();

	/**
	 * 本地缓存中规则定义KEY值的前缀
	 */
	private static final String PRE = "_MARS";

	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleRuntimeDefinitionService.class);

	/**
	 * Builds the shared cache at most once: under the class monitor a later instance finds cached
	 * already set and skips the loop body. The cache holds up to 500 entries on heap, each
	 * expiring 24 hours after it is written, and build(true) initialises the manager so the cache
	 * is usable at once.
	 */
	public SimpleRuntimeDefinitionService() {
		synchronized (SimpleRuntimeDefinitionService.class) {
			while (cached == null) {
				ResourcePools resourcePools = ResourcePoolsBuilder.heap(500).build();
				ExpiryPolicy<Object, Object> expiryPolicy = ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofHours(24));
				CacheConfigurationBuilder<String, RuleDefinitionEntity> cacheConfigurationBuilder = CacheConfigurationBuilder
						.newCacheConfigurationBuilder(String.class, RuleDefinitionEntity.class, resourcePools);
				CacheConfiguration<String, RuleDefinitionEntity> cacheConfiguration = cacheConfigurationBuilder.withExpiry(expiryPolicy).build();
				CacheManagerBuilder<CacheManager> build = CacheManagerBuilder.newCacheManagerBuilder();
				CacheManager cacheManager = build
						.withCache("pre_RuleDefinition_Configured", cacheConfiguration)
						.withDefaultSizeOfMaxObjectSize(1024, MemoryUnit.MB)
						.build(true);
				cached = cacheManager.getCache("pre_RuleDefinition_Configured", String.class, RuleDefinitionEntity.class);
			}
		}
	}

	/**
	 * Synchronous run with no callbacks; delegates to the full overload.
	 */
	@Override
	public Object process(String code, String version, Map<String, Object> params) throws RuntimeException {
		return this.process(code, version, params, null);
	}

	@Override
	public Object process(String code, String version, Map<String, Object> params, ProcessCallback processCallback) throws RuntimeException {
		return this.process(code, version, params, processCallback, null);
	}

	/**
	 * Blocks the caller until the run ends. On EXCEPTION status only the message of the recorded
	 * throwable is carried into a new IllegalArgumentException.
	 */
	@Override
	public Object process(String code, String version, Map<String, Object> params, ProcessCallback processCallback, EndRuleableCallback endRuleableCallback) throws RuntimeException {
		RuleRuntimeContext runtimeContext = this.start(code, version, params, true, endRuleableCallback);
		// Parks this thread until the runtime context ends and resumes it. The context was created with
		// Thread.currentThread(), so it knows which thread to unpark; a park that returns earlier (a
		// spurious wake-up, or a permit left by an earlier run's unpark) parks again.
		while (runtimeContext.getStatus() == RuleRunTimeStatus.NORMAL) {
			LockSupport.park(runtimeContext);
		}
		if (runtimeContext.getStatus() == RuleRunTimeStatus.EXCEPTION) {
			throw new IllegalArgumentException(runtimeContext.getCurrentThrowable().getMessage());
		}

		// Runs on the caller's thread after completion, and only when no exception was recorded.
		if (processCallback != null) {
			processCallback.doInvocation(runtimeContext);
		}
		return runtimeContext.get_return();
	}

	/**
	 * 根据code 与version，产生一个完整的、一次性的实例
	 * 
	 * @param code
	 *            规则定义编码
	 * @param version
	 *            版本号
	 * @return 产生的实例对象
	 */
	private RuntimeDefinition createByCodeAndVersion(String code, String version) {
		// Null or blank code or version is rejected before any lookup.
		Validate.notBlank(code, "必须传入规则定义编号信息!!");
		Validate.notBlank(version, "必须传入规则定义版本信息!!");

		// A new random id per call ties this definition copy and all of its nodes to a single run.
		String instanceId = UUID.randomUUID().toString();
		RuleDefinitionEntity ruleDefinition = this.findDetailsByCodeAndVersion(code, version);
		Validate.notNull(ruleDefinition, "错误的规则定义信息[code=%s;version=%s]，未找到对应的规则定义，请检查!!", code, version);
		RuntimeDefinition resultRuntimeDefinition = nebulaToolkitService.copyObjectByWhiteList(ruleDefinition,
				RuntimeDefinition.class,LinkedHashSet.class,ArrayList.class);
		resultRuntimeDefinition.setInstanceId(instanceId);
		Set<RuntimeNode> runtimeNodes = new HashSet<RuntimeNode>();
		// For each node entity, a class is picked from RuntimeNodeMapping, instantiated through
		// its no-arg constructor, and used as a Mappable to produce the runtime node that is kept.
		for (RuleNodeEntity ruleNode : ruleDefinition.getNodes()) {
			int type = ruleNode.getType();
			Class<? extends RuntimeNode> runtimeNodeClass = null;
			// 类型为2的节点，还需要结合数据源类型确定具体的运行时节点
			if (type == RuntimeNodeType.LOGICAL.getValue()) {
				// Logical nodes are keyed by type times ten plus source type: with type 2 and
				// source type 3 the key is 23.
				runtimeNodeClass = RuntimeNodeMapping.MAPPING.get(type * 10 + ruleNode.getSourceType());
			} else {
				runtimeNodeClass = RuntimeNodeMapping.MAPPING.get(type);
			}
			// An unmapped key stops the build with IllegalArgumentException naming the node type.
			Validate.notNull(runtimeNodeClass, "找到节点类型为[%d]的节点定义，但是该值所对应的节点类型，目前规则引擎不支持，请检查!!", type);
			RuntimeNode currrentRuntimeNode = null;
			try {
				// Instantiation failures are logged and rethrown as IllegalArgumentException.
				currrentRuntimeNode = runtimeNodeClass.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				LOGGER.error(e.getMessage(), e);
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			// The new instance serves only as a mapper; mappingTransform returns the node that is
			// actually stored.
			Validate.isTrue(currrentRuntimeNode instanceof Mappable, "当前节点类型[%s]下的具体节点定义，没有实现Mappable接口，无法实现节点定义映射，请检查!!", type);
			Mappable<RuleNodeEntity, ? extends RuntimeNode> currentMappable = (Mappable<RuleNodeEntity, ? extends RuntimeNode>) currrentRuntimeNode;

			RuntimeNode currentRuntimeNode = currentMappable.mappingTransform(ruleNode);
			currentRuntimeNode.setInstanceId(instanceId);
			runtimeNodes.add(currentRuntimeNode);
		}
		resultRuntimeDefinition.setNodes(runtimeNodes);
		return resultRuntimeDefinition;
	}

	/**
	 * Builds the run and queues its start node. A synchronous run needs exactly one end node,
	 * while an asynchronous one accepts any number. The start node must be a RuntimeDelayNode, as
	 * it is cast and placed on the delay queue with the context attached.
	 */
	private RuleRuntimeContext start(String code, String version, Map<String, Object> params, boolean sync, EndRuleableCallback endRuleableCallback) {
		RuntimeDefinition currentDefinition = this.createByCodeAndVersion(code, version);

		RuntimeNode startNode = runtimeNodeService.findStartByDefinition(currentDefinition);
		Set<RuntimeNode> endNodes = runtimeNodeService.findEndByDefinition(currentDefinition);
		Validate.notNull(startNode, "未找到规则定义中的开始节点，请检查规则定义!!");
		if (sync) {
			Validate.isTrue(!CollectionUtils.isEmpty(endNodes), "未找到规定定义中有任何结束节点，请检查规则定义!!");
			Validate.isTrue(endNodes.size() == 1, "当前规则定义中找到不止一个结束节点，不能使用同步调用方式进行规则实例的调用!!");
		}

		// 启动一个RuleRuntimeContext流程上下文环境对象
		RuleRuntimeContext runtimeContext = new RuleRuntimeContext(Thread.currentThread());
		runtimeContext.setEndRuleableCallback(endRuleableCallback);
		runtimeContext.setStatus(RuleRunTimeStatus.NORMAL);
		// The HashMap copy keeps the context's later changes out of the caller's map.
		if (params != null) {
			runtimeContext.setParams(new HashMap<String, Object>(params));
		}
		//获得当前操作用户上下文
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// The current Spring Security authentication, null when none is set, travels with the run
		// under the _authentication key.
		runtimeContext.getParams().put("_authentication", authentication);
		runtimeContext.setRuntimeDefinition(currentDefinition);
		// Registers the context under the instance id, the same id stamped on every node of this
		// run.
		RuleRuntimeContext.setRuleRuntimeContext(currentDefinition.getInstanceId(), runtimeContext);

		RuntimeDelayNode runtimeDelayNode = (RuntimeDelayNode) startNode;
		runtimeDelayNode.setRuleRuntimeContext(runtimeContext);
		// Execution starts when a consumer takes this node from the queue; start returns without
		// waiting.
		delayQueue.add(runtimeDelayNode);
		return runtimeContext;
	}

	/**
	 * 根据code以及version找到具体的规则定义信息，并且对定义信息进行缓存，以防止后期再次加载
	 * 
	 * @param code
	 *            规则定义编码
	 * @param version
	 *            规则定义版本号
	 * @return 可以进行引用的规则定义对象
	 */
	private RuleDefinitionEntity findDetailsByCodeAndVersion(String code, String version) {
		// A blank code or version returns null without touching the cache or the store.
		if (!StringUtils.isBlank(code) && !StringUtils.isBlank(version)) {
			String key = StringUtils.join(PRE, "_", code, "_", version);

			// Fast path taken without any lock.
			RuleDefinitionEntity cacheRuleDefinitionEntity = this.findDetailsByCodeAndVersionOnCache(code, version);
			if (cacheRuleDefinitionEntity != null) {
				LOGGER.info("// === 从缓存中加载!!cacheRuleDefinitionEntity = " + code);
				return cacheRuleDefinitionEntity;
			}

			ReentrantLock lock = null;
			RuleDefinitionEntity ruleDefinitionEntity = null;
			// Creating the lock under the class monitor gives every thread asking for one key the
			// same lock object.
			synchronized (SimpleRuntimeDefinitionService.class) {
				while (runtimeDefinitionQueryLocks.get(key) == null) {
					runtimeDefinitionQueryLocks.put(key, new ReentrantLock());
				}
			}
			try {
				lock = runtimeDefinitionQueryLocks.get(key);
				lock.lock();
				// Checked again after locking because another thread may have cached the entry
				// while this one waited: of two threads missing together, the first loads and the
				// second finds it here.
				ruleDefinitionEntity = this.findDetailsByCodeAndVersionOnCache(code, version);
				if (ruleDefinitionEntity != null) {
					return ruleDefinitionEntity;
				} else {
					ruleDefinitionEntity = ruleDefinitionService.findDetailsByCodeAndVersion(code, version);
					// A missing definition is not cached, so every later call for it queries the
					// store again.
					if (ruleDefinitionEntity == null) {
						return null;
					}
					// Only the listed node paths are copied along with the entity, so the cached
					// copy carries node templates and their sources, the extensions, inputs,
					// outputs and transitions that runs are built from.
					RuleDefinitionEntity target = nebulaToolkitService.copyObjectByWhiteList(ruleDefinitionEntity,RuleDefinitionEntity.class,
							LinkedHashSet.class,ArrayList.class,
							new String[] { "nodes", "nodes.templateNode", "nodes.templateNode.sourceDataView",
									"nodes.templateNode.sourceServicable", "nodes.templateNode.sourceAggregateDataView",
									"nodes.templateNode.sourceScript", "nodes.ruleLockExt", "nodes.ruleAggregationExt",
									"nodes.ruleTimerExt", "nodes.inputs", "nodes.outputs", "nodes.nexts", "nodes.nexts.fromNode",
									"nodes.nexts.toNode" });
					cached.put(key, target);
					return target;
				}
			} finally {
				// Released on every path, including the early returns and exceptions; the lock
				// object itself stays in the map.
				lock.unlock();
			}
		}
		return null;
	}

	/**
	 * 从缓存中检索定义信息
	 * 
	 * @param code
	 *            编码
	 * @param version
	 *            版本号
	 * @return 规则定义对象
	 */
	private RuleDefinitionEntity findDetailsByCodeAndVersionOnCache(String code, String version) {
		// Must build the key exactly as findDetailsByCodeAndVersion and onDefinitionDelete do, or
		// lookups and evictions would miss each other.
		String key = StringUtils.join(PRE, "_", code, "_", version);
		return cached.get(key);
	}

	@Override
	public Object processAsync(String code, String version, Map<String, Object> params) {
		return this.processAsync(code, version, params, null);
	}

	@Override
	public Object processAsync(String code, String version, Map<String, Object> params, ProcessCallback processCallback) {
		return this.processAsync(code, version, params, processCallback, null);
	}

	/**
	 * Also blocks, in future.get(), until the run is done; ExecutionException and
	 * InterruptedException are rethrown as IllegalArgumentException. Without a processCallback the
	 * single-argument future constructor is used.
	 */
	@Override
	public Object processAsync(String code, String version, Map<String, Object> params, ProcessCallback processCallback, EndRuleableCallback endRuleableCallback) {
		RuleRuntimeContext runtimeContext = this.start(code, version, params, false, endRuleableCallback);

		DefinitionProcessFuture future = null;
		if (processCallback != null) {
			future = new DefinitionProcessFuture(runtimeContext, processCallback);
		} else {
			future = new DefinitionProcessFuture(runtimeContext);
		}
		try {
			return future.get();
		} catch (ExecutionException | InterruptedException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Nothing to do on create, since entries enter the cache only on first use.
	 */
	@Override
	public void onDefinitionCreate(RuleDefinitionEntity ruleDefinition) {
	}

	/**
	 * A modified definition is evicted so that the next run reloads it from the store.
	 */
	@Override
	public void onDefinitionModify(RuleDefinitionEntity ruleDefinition) {
		this.onDefinitionDelete(ruleDefinition);
	}

	@Override
	public void onDefinitionDelete(RuleDefinitionEntity ruleDefinition) {
		String code = ruleDefinition.getCode();
		String version = ruleDefinition.getCverion();
		// Runs already started keep their own RuntimeDefinition; only later runs see the reloaded
		// definition.
		String key = StringUtils.join(PRE, "_", code, "_", version);

		cached.remove(key); // 从缓存中剔除
	}
}
