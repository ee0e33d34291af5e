/*
 * Future view of one rule run that waits by parking the calling thread until the context status
 * leaves NORMAL. Completion is read only from the shared context, so whatever ends the run must
 * change the status and unpark the waiting thread. Cancellation is not supported.
 */
package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.mars.policy.process.runtime.RuleRunTimeStatus;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

/**
 * 一次异步发起的规则实例的运行结果。运行结束（或出错）时，结束节点会唤醒发起请求的线程；
 * get()在发起请求的线程上等待到运行结束，然后执行回调并给出返回值
 */
public class DefinitionProcessFuture implements Future<Object> {

  private final RuleRuntimeContext context;

  private final ProcessCallback processCallback;

  /**
   * Guarded by the synchronized result, so the callback runs at most once, even across repeated or
   * concurrent get calls.
   */
  private boolean invoked = false;

  public DefinitionProcessFuture(RuleRuntimeContext context) {
    this(context, null);
  }

  public DefinitionProcessFuture(RuleRuntimeContext context, ProcessCallback processCallback) {
    this.context = context;
    this.processCallback = processCallback;
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return false;
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public boolean isDone() {
    // Any status other than NORMAL counts as done, including EXCEPTION and a null status.
    return context.getStatus() != RuleRunTimeStatus.NORMAL;
  }

  @Override
  public Object get() throws InterruptedException, ExecutionException {
    while (!isDone()) {
      LockSupport.park(context);
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
    }
    return result();
  }

  @Override
  public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    while (!isDone()) {
      long left = deadline - System.nanoTime();
      if (left <= 0) {
        throw new TimeoutException();
      }
      // Parks for at most the time left, recomputed after each wake-up, so early returns don't
      // extend the deadline. For example, a 5 second timeout woken after 2 seconds parks again for
      // about 3.
      LockSupport.parkNanos(context, left);
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
    }
    return result();
  }

  private synchronized Object result() throws ExecutionException {
    if (context.getStatus() == RuleRunTimeStatus.EXCEPTION) {
      // Turns a failed run into ExecutionException carrying the stored throwable; in that case the
      // callback is not run.
      throw new ExecutionException(context.getCurrentThrowable().getMessage(), context.getCurrentThrowable());
    }
    if (processCallback != null && !invoked) {
      invoked = true;
      processCallback.doInvocation(context);
    }
    return context.get_return();
  }
}
