/*
 * Runs a rule definition node by node. Each doProcessNode call picks the node to run, loads that
 * node's handler class and fetches it as a bean. It then runs the handler, passing this chain so
 * the handler can continue it. One instance holds the definition, the current node and a call
 * counter, so it is stateful per run. setCurrentDefinition and setApplicationContext must be
 * called before the first doProcessNode. The rule context lives in a thread-local that nested
 * chains on the same thread reuse. A failure is recorded in the context at the level where it
 * happens, routed to an exception node at that level, and rethrown up the stack.
 */
package com.torvevio.platform.mars.service.process;

import com.torvevio.platform.mars.service.cache.RuntimeDefinition;
import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.rule.Ruleable;
import com.torvevio.platform.mars.service.rule.conditions.ConditionRuleable;
import com.torvevio.platform.mars.service.rule.end.EndRuleable;
import com.torvevio.platform.mars.service.rule.mutex.MutexLockRuleable;
import com.torvevio.platform.mars.service.rule.processes.ProcessRuleable;
import com.torvevio.platform.mars.service.rule.start.StarterRuleable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 应用上下文中的运行时处理链器。
 */
@Primary
@Component("ApplicationProcessChain")
@Scope("prototype")
public final class ApplicationProcessChain implements ProcessChain {
  private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationProcessChain.class);

  /**
   * Shared by every chain on the same thread, so a chain started inside a running rule reuses the
   * outer context instead of creating its own. Only the level-0 call that created it clears it.
   */
  private static ThreadLocal<RuleRuntimeContext> ruleRuntimeContext = new ThreadLocal<RuleRuntimeContext>();

  /**
   * currentNode advances as the run progresses; count numbers the calls made on this instance, so
   * level 0 is the first, outermost call.
   */
  private RuntimeDefinition currentDefinition;
  private RuntimeNode currentNode;
  private int count;
  private ApplicationContext applicationContext;

  public ApplicationProcessChain() {
    this.count = 0;
  }

  @Override
  public void doProcessNode(Map<String, Object> invokeOutputs, ProcessChainInvocation invocation) {
    Validate.notNull(currentDefinition, "规则定义信息不能为空!!");
    Validate.notNull(applicationContext, "上下文信息不能为空!!");
    Validate.notNull(currentDefinition, "未发现要运行的规则定义，不允许执行!!");

    // The node service is looked up from the context passed in through the setter on every call,
    // because this instance gets its collaborators through setters.
    RuntimeNodeService runtimeNodeService = applicationContext.getBean(RuntimeNodeService.class);

    RuleRuntimeContext currentContext;
    boolean ownsContext = false;
    // Post-increment: the first call on this chain sees level 0, and each call back into it sees
    // 1, 2 and so on. Only level 0 skips findNextByDefinition and runs the finishing work in the
    // finally block.
    Integer currentLevel = count++;
    currentContext = ruleRuntimeContext.get();
    // No context on this thread means this is the outermost chain. It copies the inputs into a new
    // map, so later putAll calls never touch the caller's map, and it records ownership so that
    // only it clears the thread-local.
    if (currentContext == null) {
      currentContext = new RuleRuntimeContext();
      currentContext.setStatus(RuleProcessStatus.NORMAL);
      currentContext.setCurrentDefinition(currentDefinition);
      currentContext.setCurrentThread(Thread.currentThread());

      if (invokeOutputs != null) {
        currentContext.setParams(new HashMap<>(invokeOutputs));
      } else {
        currentContext.setParams(new HashMap<>());
      }

      ruleRuntimeContext.set(currentContext);
      ownsContext = true;
    }

    // On the first call, the run starts at the definition's start node. If an outer context
    // already exists, the invokeOutputs given to this first call are not merged into it.
    if (currentNode == null) {
      currentNode = runtimeNodeService.findStartByCodeAndVersion(currentDefinition);
      Validate.notNull(currentNode, "没有找到规则定义的开始节点，请检查!!");
    } else {
      // 5：结束节点
      if (currentNode.getType().intValue() == 5) {
        // Reaching the end node after a failure was recorded rethrows the stored throwable instead
        // of finishing.
        if (currentContext.getStatus() == RuleProcessStatus.EXCEPTION) {
          throw new IllegalArgumentException(currentContext.getCurrentThrowable());
        }

        // Returning here skips both the handler and this call's finally block, so the end node is
        // marked DONE and its return value comes only from params.
        currentContext.setStatus(RuleProcessStatus.DONE);
        String returnParam = currentDefinition.getReturnParam();
        if (!StringUtils.isBlank(returnParam)) {
          currentContext.set_return(currentContext.getParams().get(returnParam));
        }
        return;
      }

      Map<String, Object> contextParams = currentContext.getParams();
      // 每次执行完，都将其返回值覆盖掉上下文中对应参数的值
      if (!CollectionUtils.isEmpty(invokeOutputs)) {
        // Handler outputs overwrite same-named context params: params {a=1} plus outputs {a=2,
        // b=3} give {a=2, b=3}.
        contextParams.putAll(invokeOutputs);
      }
    }

    // Later calls move on from the node just run; the next node is chosen with the whole context
    // available, including params.
    if (currentLevel != 0) {
      currentNode = runtimeNodeService.findNextByDefinition(currentNode, currentContext);
      Validate.notNull(currentNode, "根据当前规则运行时上下文，没有找到符合条件的下一运行时节点，请检查!!");
    }

    // 解析当前节点的处理器并执行
    Class<?> nodeRuleableClass = parseRuleable(this.applicationContext.getClassLoader());
    // The handler is fetched as a bean by class, so each node's ruleableClass must be a bean type
    // registered in the context.
    Ruleable ruleable = (Ruleable) applicationContext.getBean(nodeRuleableClass);

    try {
      // If the handler calls back into doProcessNode on this chain, all deeper levels run and
      // return before the code below executes.
      ruleable.doProcessNode(currentNode, currentContext, this);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      // Only the first failure is recorded. A deeper level sets EXCEPTION first, so outer levels
      // that catch its rethrow only log it and keep the original throwable and exceptionLevel.
      if (currentContext.getStatus() == RuleProcessStatus.NORMAL) {
        Throwable currente = e;
        // Reflective invocation wraps the handler's real error, and unwrapping it stores the
        // actual cause.
        if (currente instanceof InvocationTargetException) {
          currente = ((InvocationTargetException) e).getTargetException();
        }
        currentContext.setCurrentThrowable(currente);
        currentContext.setStatus(RuleProcessStatus.EXCEPTION);
        currentContext.setExceptionLevel(currentLevel);
      }
    } finally {
      // The outermost call of the chain that created the thread-local always clears it, even on
      // failure, so a reused thread starts without a stale context. The invocation is notified only
      // when a return parameter is defined and the run has not failed.
      if (currentLevel == 0) {
        String returnParam = currentDefinition.getReturnParam();
        if (!StringUtils.isBlank(returnParam)) {
          Object returnValue = currentContext.getParams().get(returnParam);
          // A null value keeps any _return already set by the end node. This block also runs when
          // the run has failed.
          if (returnValue != null) {
            currentContext.set_return(returnValue);
          }

          // 如果启动流程时，给予了一个成功调用，则调用其流程执行成功的通知方法
          if (invocation != null && currentContext.getStatus() != RuleProcessStatus.EXCEPTION) {
            invocation.success(currentContext);
          }
        }
        // A level-0 call that reused an outer chain's context leaves the thread-local for that
        // outer chain to clear.
        if (ownsContext) {
          ruleRuntimeContext.set(null);
        }
      }
    }

    // Only the level where the failure was recorded tries the exception route, so each failure is
    // handled once as the stack unwinds. At level 0 this runs after the thread-local has already
    // been cleared.
    if (currentContext.getStatus() == RuleProcessStatus.EXCEPTION && currentLevel == currentContext.getExceptionLevel()) {
      RuntimeNode errorNode = runtimeNodeService.findExceptionNextByDefinition(currentNode, currentContext);
      if (errorNode != null) {
        currentNode = errorNode;

        nodeRuleableClass = parseRuleable(applicationContext.getClassLoader());
        ruleable = (Ruleable) applicationContext.getBean(nodeRuleableClass);

        try {
          // Errors from the exception-route handler are only logged. Unless that handler changes
          // the context status, the check below still throws.
          ruleable.doProcessNode(currentNode, currentContext, this);
        } catch (RuntimeException e) {
          LOGGER.error(e.getMessage(), e);
        }
      }
    }

    if (currentContext.getStatus() == RuleProcessStatus.EXCEPTION) {
      // Every level still marked EXCEPTION rethrows with the stored original throwable as the
      // cause, up to the first caller.
      throw new IllegalArgumentException(currentContext.getCurrentThrowable());
    }
  }

  /**
   * Loads the current node's handler class by name and requires it to implement Ruleable. It also
   * requires the interface for the node type: 1 condition, 2 process, 3 mutex lock, 4 start, 5
   * end. Other types need only Ruleable, and a class that cannot be found becomes
   * IllegalArgumentException.
   */
  private Class<?> parseRuleable(ClassLoader appClassLoader) {
    // A null loader falls back to the context's loader; both callers already pass that loader.
    if (appClassLoader == null) {
      appClassLoader = applicationContext.getClassLoader();
    }

    Integer nodeType = currentNode.getType();
    String nodeRuleableClassName = currentNode.getRuleableClass();

    Class<?> nodeRuleableClass = null;
    try {
      nodeRuleableClass = appClassLoader.loadClass(nodeRuleableClassName);
    } catch (ClassNotFoundException e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalArgumentException(e.getMessage(), e);
    }

    if (!Ruleable.class.isAssignableFrom(nodeRuleableClass)) {
      throw new IllegalArgumentException(String.format("当前规则处理器[%s]并没有实现Ruleable接口，请检查!!", nodeRuleableClass.getName()));
    }

    // 按节点类型校验处理器实现的接口
    switch (nodeType) {
      case 1:
        if (!ConditionRuleable.class.isAssignableFrom(nodeRuleableClass)) {
          throw new IllegalArgumentException("判定组件的处理器必须实现ConditionRuleable接口，请检查!!");
        }
        break;
      case 2:
        if (!ProcessRuleable.class.isAssignableFrom(nodeRuleableClass)) {
          throw new IllegalArgumentException("逻辑处理组件的处理器必须实现ProcessRuleable接口，请检查!!");
        }
        break;
      case 3:
        if (!MutexLockRuleable.class.isAssignableFrom(nodeRuleableClass)) {
          throw new IllegalArgumentException("锁组件的处理器必须实现ProcessRuleable接口，请检查!!");
        }
        break;
      case 4:
        if (!StarterRuleable.class.isAssignableFrom(nodeRuleableClass)) {
          throw new IllegalArgumentException("开始组件的处理器必须实现ProcessRuleable接口，请检查!!");
        }
        break;
      case 5:
        if (!EndRuleable.class.isAssignableFrom(nodeRuleableClass)) {
          throw new IllegalArgumentException("结束组件的处理器必须实现ProcessRuleable接口，请检查!!");
        }
        break;
      default:
        break;
    }

    return nodeRuleableClass;
  }

  /**
   * Gives handlers the context of the chain running on the calling thread; it returns null before
   * a run and after the owning level-0 call clears it.
   */
  public static RuleRuntimeContext getRuleRuntimeContext() {
    return ruleRuntimeContext.get();
  }

  public void setCurrentDefinition(RuntimeDefinition currentDefinition) {
    this.currentDefinition = currentDefinition;
  }

  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }
}
