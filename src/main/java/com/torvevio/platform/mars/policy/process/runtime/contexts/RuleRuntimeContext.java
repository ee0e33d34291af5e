/*
 * Holds the state of one rule run, plus a static registry that maps each instanceId to its
 * context. Code on other threads uses that registry to find a run from a node's instanceId. A
 * context is registered before its nodes may run and removed through removeRuleRuntimeContext; a
 * lookup with a null or unknown id gives null. The fields are volatile or concurrent, so a value
 * written on one thread is seen by the others.
 */
package com.torvevio.platform.mars.policy.process.runtime.contexts;

import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.runtime.RuleRunTimeStatus;
import com.torvevio.platform.mars.policy.process.runtime.service.EndRuleableCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一次规则实例运行的上下文：运行参数、返回值、状态、运行时定义、发起请求的线程、异常信息以及本次运行中建立的所有过程链。
 * 运行中的上下文按规则实例编号（instanceId）登记，各工作线程通过instanceId找到它
 */
public class RuleRuntimeContext {

  /**
   * Shared by all instances. Registering the same instanceId again replaces the earlier context.
   */
  private static final Map<String, RuleRuntimeContext> RUNTIME_CONTEXTS = new ConcurrentHashMap<>();

  /**
   * Starts as an empty map, so getParams gives null only after setParams(null). setParams replaces
   * the whole map rather than merging into it.
   */
  private volatile Map<String, Object> params = new HashMap<>();

  private volatile Object _return;

  private volatile RuleRunTimeStatus status;

  private volatile RuntimeDefinition runtimeDefinition;

  private final Thread requestThread;

  private volatile Throwable currentThrowable;

  private volatile Integer exceptionLevel;

  /**
   * A set view over a ConcurrentHashMap, so chains can be added and removed from several threads.
   * The getter returns this live set, not a copy.
   */
  private final Set<RuntimeProcessorLinked> runtimeProcessorLinkeds = Collections.newSetFromMap(new ConcurrentHashMap<>());

  private volatile EndRuleableCallback endRuleableCallback;

  public RuleRuntimeContext(Thread requestThread) {
    this.requestThread = requestThread;
  }

  /**
   * 登记一个规则实例的运行上下文
   */
  public static void setRuleRuntimeContext(String instanceId, RuleRuntimeContext context) {
    // ConcurrentHashMap rejects null keys and values, so a null instanceId or context throws
    // NullPointerException here.
    RUNTIME_CONTEXTS.put(instanceId, context);
  }

  /**
   * 按规则实例编号查找运行上下文，未找到时返回null
   */
  public static RuleRuntimeContext getRuleRuntimeContext(String instanceId) {
    // Needed because ConcurrentHashMap.get throws NullPointerException on a null key.
    if (instanceId == null) {
      return null;
    }
    return RUNTIME_CONTEXTS.get(instanceId);
  }

  /**
   * 当前登记的所有运行上下文（只读视图），供引用清理使用
   */
  public static Map<String, RuleRuntimeContext> getRuleRuntimeContexts() {
    // The view is read-only but still reflects later registrations and removals; writing through
    // it throws UnsupportedOperationException.
    return Collections.unmodifiableMap(RUNTIME_CONTEXTS);
  }

  /**
   * 移除一个规则实例的运行上下文
   */
  public static void removeRuleRuntimeContext(String instanceId) {
    // Removing an id that is not registered does nothing.
    RUNTIME_CONTEXTS.remove(instanceId);
  }

  public Map<String, Object> getParams() {
    return params;
  }

  public void setParams(Map<String, Object> params) {
    this.params = params;
  }

  public Object get_return() {
    return _return;
  }

  public void set_return(Object _return) {
    this._return = _return;
  }

  public RuleRunTimeStatus getStatus() {
    return status;
  }

  public void setStatus(RuleRunTimeStatus status) {
    this.status = status;
  }

  public RuntimeDefinition getRuntimeDefinition() {
    return runtimeDefinition;
  }

  public void setRuntimeDefinition(RuntimeDefinition runtimeDefinition) {
    this.runtimeDefinition = runtimeDefinition;
  }

  public Thread getRequestThread() {
    return requestThread;
  }

  public Throwable getCurrentThrowable() {
    return currentThrowable;
  }

  public void setCurrentThrowable(Throwable currentThrowable) {
    this.currentThrowable = currentThrowable;
  }

  public Integer getExceptionLevel() {
    return exceptionLevel;
  }

  public void setExceptionLevel(Integer exceptionLevel) {
    this.exceptionLevel = exceptionLevel;
  }

  public Set<RuntimeProcessorLinked> getRuntimeProcessorLinkeds() {
    return runtimeProcessorLinkeds;
  }

  public EndRuleableCallback getEndRuleableCallback() {
    return endRuleableCallback;
  }

  public void setEndRuleableCallback(EndRuleableCallback endRuleableCallback) {
    this.endRuleableCallback = endRuleableCallback;
  }
}
