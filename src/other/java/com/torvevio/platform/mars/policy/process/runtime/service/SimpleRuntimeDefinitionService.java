/*
 * Runs a rule definition synchronously and returns the value stored on its runtime context. The
 * definition is loaded by code and version through a shared cache, and each node is mapped to a
 * runtime node tagged with a fresh instance id. The runtime context records the calling thread and
 * a copy of the params, the start node is queued on a delay queue, and the caller parks until the
 * context leaves NORMAL. Cache misses for the same code and version are serialized by a per-key
 * lock, and the modify and delete callbacks evict the cached entry.
 */
package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.mars.entity.RuleDefinitionEntity;
import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;
import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeMapping;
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
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Registered under the bean name simpleRuntimeDefinitionService; as a RuleDefinitionListener it
 * receives the definition changes that evict cache entries.
 */
@Component("simpleRuntimeDefinitionService")
public class SimpleRuntimeDefinitionService extends AbstractRuntimeService implements RuntimeDefinitionService, RuleDefinitionListener {

  @Autowired
  private RuleDefinitionService ruleDefinitionService;

  @Autowired
  private RuntimeNodeService runtimeNodeService;

  @Autowired
  private NebulaToolkitService nebulaToolkitService;

  /**
   * Start nodes are handed to this queue, injected by the name _delayTimerQueue; this class only
   * adds to it.
   */
  @SuppressWarnings("SpringJavaAutowiringInspection")
  @Autowired
  @Qualifier("_delayTimerQueue")
  private DelayQueue<RuntimeDelayNode> delayQueue;

  /**
   * 缓存
   *
   */
  private static Cache<String, RuleDefinitionEntity> cached;

  /**
   * One ReentrantLock per cache key, so two threads missing the same key share the same lock.
   */
  private static Map<String, ReentrantLock> runtimeDefinitionQueryLocks = new ConcurrentHashMap<>();

  /**
   * Prefix of every cache key: code A with version 1 gives _MARS_A_1.
   */
  private static final String PRE = "_MARS";

  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleRuntimeDefinitionService.class);

  /**
   * The cache is static and built under the class monitor, so later instances find it set and skip
   * the loop. It holds up to 500 heap entries, each living 24 hours after it is put.
   */
  public SimpleRuntimeDefinitionService() {
    synchronized (SimpleRuntimeDefinitionService.class) {
      while (cached == null) {
        ResourcePools resourcePools = ResourcePoolsBuilder.heap(500).build();
        ExpiryPolicy<Object, Object> expiryPolicy = ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofHours(24));

        CacheConfigurationBuilder<String, RuleDefinitionEntity> cacheConfigurationBuilder = CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, RuleDefinitionEntity.class, resourcePools);
        CacheConfiguration<String, RuleDefinitionEntity> cacheConfiguration = cacheConfigurationBuilder.withExpiry(expiryPolicy).build();
        CacheManagerBuilder<CacheManager> build = CacheManagerBuilder.newCacheManagerBuilder();

        CacheManager cacheManager = build.withCache("pre_RuleDefinition_Configured", cacheConfiguration).withDefaultSizeOfMaxObjectSize(1024, MemoryUnit.MB).build(true);
        cached = cacheManager.getCache("pre_RuleDefinition_Configured", String.class, RuleDefinitionEntity.class);
      }
    }
  }

  /**
   * 同步执行规则定义的方法，执行时需要根据当前规则的定义编号和版本号以及字典数据信息来执行当前引用定义 。原则上可以不限制当前规则定义的结束节点数，但是由于在该方法中需要返回执行中定义的返回值信息，因此部分内容
   * 则需要进行调整和处理
   * <p>
   * 执行当前方法返回的内容为在当前定义结束节点中的值，每个结束节点能且只能返回一个值，如果当前结束节点中无返回值，那么会默认当前 服务放回一个null值
   * </p>
   *
   * @param code
   *          当前执行的规则定义编号
   * @param version
   *          当前执行的规则定义版本号
   * @param params
   *          当前规则执行实例中引入的字典数据信息
   */
  @Override
  public Object process(String code, String version, Map<String, Object> params) {
    // start() stores the calling thread on the context before the start node is queued; this
    // thread parks with the context as blocker until the run leaves NORMAL, so a spurious wake-up
    // parks again, and the return value is read once the run has ended.
    RuleRuntimeContext runtimeContext = start(code, version, params);
    while (runtimeContext.getStatus() == RuleRunTimeStatus.NORMAL) {
      LockSupport.park(runtimeContext);
    }
    return runtimeContext.get_return();
  }

  /**
   * 创建一个新的运行时的定义实体类对象，该对象会存入到运行时上下文当中
   * <p>
   * 运行时定义中存放的是规则定义的一个副本，其中的每个节点定义都会被映射为对应类型的运行时节点
   * </p>
   *
   * @param code
   *          运行时定义的规则编号
   * @param version
   *          运行时定义的规则定版本号
   * @return 包含了业务定义中所有信息的运行时实体类
   */
  private RuntimeDefinition createByCodeAndVersion(String code, String version) {
    Validate.notBlank(code, "必须传入规则定义编号信息!!");
    Validate.notBlank(version, "必须传入规则定义版本信息!!");

    // A new id per call, so each run of the same definition gets its own instance id, shared by
    // the definition and all its nodes.
    String instanceId = UUID.randomUUID().toString();
    RuleDefinitionEntity ruleDefinition = findDetailsByCodeAndVersion(code, version);

    // Raised when the definition service finds nothing for this code and version.
    Validate.notNull(ruleDefinition, "错误的规则定义信息[code=%s;version=%s]，未找到对应的规则定义，请检查!!", code, version);

    // The runtime definition's top-level fields come from the toolkit copy of the entity; its node
    // set is replaced below by runtime nodes.
    RuntimeDefinition resultRuntimeDefinition = (RuntimeDefinition) nebulaToolkitService.copyObjectByWhiteList(ruleDefinition, RuntimeDefinition.class, LinkedHashSet.class, ArrayList.class);
    resultRuntimeDefinition.setInstanceId(instanceId);

    Set<RuntimeNode> runtimeNodes = new HashSet<>();
    for (RuleNodeEntity ruleNode : ruleDefinition.getNodes()) {
      int type = ruleNode.getType();
      Class<? extends RuntimeNode> runtimeNodeClass = null;
      // 类型为2的节点还需要按处理源类型区分具体的运行时节点
      if (type == 2) {
        // The mapping key folds in the source type: a type-2 node with source type 3 looks up 23,
        // while any other type looks up its type number alone.
        runtimeNodeClass = RuntimeNodeMapping.MAPPING.get(type * 10 + ruleNode.getSourceType());
      } else {
        runtimeNodeClass = RuntimeNodeMapping.MAPPING.get(type);
      }
      Validate.notNull(runtimeNodeClass, "找到节点类型为[%d]的节点定义，但是该值所对应的节点类型，目前规则引擎不支持，请检查!!", type);

      RuntimeNode currrentRuntimeNode = null;
      try {
        // newInstance needs an accessible no-arg constructor; reflection failures are logged and
        // rethrown as IllegalArgumentException.
        currrentRuntimeNode = runtimeNodeClass.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
        LOGGER.error(e.getMessage(), e);
        throw new IllegalArgumentException(e.getMessage(), e);
      }
      // The fresh instance serves only as a mapper: the node kept is the one mappingTransform
      // returns for the rule node, which then gets this run's instance id.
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
   * 开始执行某个规则定义，创建执行上下文并将开始节点放入延迟队列当中
   * 
   * @param code
   *          当前执行的规则定义编号
   * @param version
   *          当前执行的规则定义版本号
   * @param params
   *          当前规则执行传入的参数集合
   */
  private RuleRuntimeContext start(String code, String version, Map<String, Object> params) {
    RuntimeDefinition currentDefinition = createByCodeAndVersion(code, version);

    RuntimeNode startNode = runtimeNodeService.findStartByDefinition(currentDefinition);
    Set<RuntimeNode> endNodes = runtimeNodeService.findEndByDefinition(currentDefinition);
    // The synchronous path needs exactly one end node: none fails the first check and two or more
    // fail the second, before any context is created or queued.
    Validate.notNull(startNode, "未找到规则定义中的开始节点，请检查规则定义!!");
    Validate.isTrue(!CollectionUtils.isEmpty(endNodes), "未找到规定定义中有任何结束节点，请检查规则定义!!");
    Validate.isTrue(endNodes.size() == 1, "当前规则定义中找到不止一个结束节点，不能使用同步调用方式进行规则实例的调用!!");

    RuleRuntimeContext runtimeContext = new RuleRuntimeContext();
    runtimeContext.setRequestThread(Thread.currentThread());

    runtimeContext.setStatus(RuleRunTimeStatus.NORMAL);
    // With null params the context's params stay unset; otherwise they are a new HashMap, so later
    // changes to the caller's map do not reach the run.
    if (params != null) {
      runtimeContext.setParams(new HashMap<>(params));
    }
    runtimeContext.setRuntimeDefinition(currentDefinition);
    // Registered under the instance id that the nodes carry, before the start node is queued.
    RuleRuntimeContext.setRuleRuntimeContext(currentDefinition.getInstanceId(), runtimeContext);
    // The start node must be a RuntimeDelayNode, or the cast throws ClassCastException after the
    // context is already registered.
    delayQueue.add((RuntimeDelayNode) startNode);
    return runtimeContext;
  }

  /**
   * 异步执行规则定义，当前实现中不做任何处理
   *
   * @param code
   *          当前执行的规则定义编号
   * @param version
   *          当前执行的规则定义版本号
   * @param params
   *          当前规则执行实例中引入的字典数据信息
   */
  @Override
  public void processAsync(String code, String version, Map<String, Object> params) {

  }

  public void onDefinitionCreate(RuleDefinitionEntity ruleDefinition) {

  }

  public void onDefinitionModify(RuleDefinitionEntity ruleDefinition) {
    // A modified definition is simply evicted; the next run reloads it through the definition
    // service.
    onDefinitionDelete(ruleDefinition);
  }

  public void onDefinitionDelete(RuleDefinitionEntity ruleDefinition) {
    String code = ruleDefinition.getCode();
    // getCverion supplies the version part of the key, which must match the key used on lookup for
    // the eviction to hit.
    String version = ruleDefinition.getCverion();

    String key = StringUtils.join(PRE, "_", code, "_", version);
    // Removes only this code and version's cache entry; its entry in the lock map stays.
    cached.remove(key);
  }

  private RuleDefinitionEntity findDetailsByCodeAndVersion(String code, String version) {
    // Blank code or version gives null without touching the cache or the locks.
    if (StringUtils.isBlank(code) || StringUtils.isBlank(version)) {
      return null;
    }

    String key = StringUtils.join(PRE, "_", code, "_", version);
    RuleDefinitionEntity cacheRuleDefinitionEntity = findDetailsByCodeAndVersionOnCache(code, version);

    if (cacheRuleDefinitionEntity != null) {
      LOGGER.info("// === 从缓存中加载!!cacheRuleDefinitionEntity = " + code);
      return cacheRuleDefinitionEntity;
    }

    // The check-and-put runs under the class monitor so only one lock is ever stored per key; the
    // loop body runs at most once.
    synchronized (SimpleRuntimeDefinitionService.class) {
      while (runtimeDefinitionQueryLocks.get(key) == null) {
        runtimeDefinitionQueryLocks.put(key, new ReentrantLock());
      }
    }

    ReentrantLock lock = null;
    RuleDefinitionEntity ruleDefinitionEntity = null;
    try {
      lock = runtimeDefinitionQueryLocks.get(key);
      lock.lock();

      // 一个线程在等待锁的过程中，另一个线程已经将数据查询出来
      ruleDefinitionEntity = findDetailsByCodeAndVersionOnCache(code, version);
      if (ruleDefinitionEntity != null) {
        return ruleDefinitionEntity;
      }
      ruleDefinitionEntity = ruleDefinitionService.findDetailsByCodeAndVersion(code, version);
      // A definition the service cannot find is not cached, so each later call for it queries the
      // service again.
      if (ruleDefinitionEntity == null) {
        return null;
      }

      // The cached value is the toolkit copy limited to the listed node paths, and later runs read
      // that copy.
      RuleDefinitionEntity target = (RuleDefinitionEntity) nebulaToolkitService.copyObjectByWhiteList(ruleDefinitionEntity, RuleDefinitionEntity.class, LinkedHashSet.class, ArrayList.class, "nodes", "nodes.templateNode", "nodes.ruleLockExt", "nodes.ruleAggregationExt", "nodes.ruleTimerExt", "nodes.inputs", "nodes.outputs", "nodes.nexts", "nodes.nexts.fromNode", "nodes.nexts.toNode");

      cached.put(key, target);
      return target;
    } finally {
      // Released on every exit, including the early returns for a cache hit or a missing
      // definition.
      lock.unlock();
    }
  }

  private RuleDefinitionEntity findDetailsByCodeAndVersionOnCache(String code, String version) {
    String key = StringUtils.join(PRE, "_", code, "_", version);
    RuleDefinitionEntity ruleDefinitionEntity = cached.get(key);
    return ruleDefinitionEntity;
  }
}
