/*
 * Background loop that removes rule runtime contexts once they have stayed stopped for a while, a
 * context counting as stopped when its status is neither null nor NORMAL. It scans the shared
 * registry every 30 seconds and notes in a local map when each stopped context was first seen. It
 * removes a context once that note is 5 minutes old, and it runs until its thread is interrupted.
 */
package com.torvevio.platform.mars.policy.process.executor;

import com.torvevio.platform.mars.policy.process.runtime.RuleRunTimeStatus;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 运行上下文的引用清理任务：已结束（完成或出错）的规则实例，在结束后保留一段时间
 * （以便仍在收尾的过程链还能找到它），之后从登记表中移除，避免登记表无限增长
 */
@Component("ReferenceClearRunnable")
@Scope("prototype")
public class ReferenceClearRunnable implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceClearRunnable.class);

  /**
   * 每轮检查的间隔（毫秒）
   */
  private static final long INTERVAL = 30000L;

  /**
   * 已结束的上下文在移除前保留的时间（毫秒）
   */
  private static final long KEEP = 300000L;

  @Override
  public void run() {
    Map<String, Long> finishedAt = new HashMap<>();
    while (!Thread.currentThread().isInterrupted()) {
      long now = System.currentTimeMillis();
      for (Map.Entry<String, RuleRuntimeContext> entry : RuleRuntimeContext.getRuleRuntimeContexts().entrySet()) {
        RuleRunTimeStatus status = entry.getValue().getStatus();
        if (status == null || status == RuleRunTimeStatus.NORMAL) {
          continue;
        }
        // Time counts from the first scan that sees the context stopped; for example, a context
        // first seen at t is removed at the first scan at or after t + 300000 ms.
        Long time = finishedAt.computeIfAbsent(entry.getKey(), key -> now);
        if (now - time >= KEEP) {
          RuleRuntimeContext.removeRuleRuntimeContext(entry.getKey());
        }
      }
      // Forgets the times of contexts no longer registered, so the local map does not keep
      // growing.
      finishedAt.keySet().removeIf(key -> RuleRuntimeContext.getRuleRuntimeContext(key) == null);
      try {
        Thread.sleep(INTERVAL);
      } catch (InterruptedException e) {
        LOGGER.info("mars reference clear stopped");
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
