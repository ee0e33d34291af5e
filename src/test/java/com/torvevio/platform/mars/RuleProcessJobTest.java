package com.torvevio.platform.mars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.policy.process.rule.mutex.RedisMutexLockRuleable;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeDefinitionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/** Running rule definitions through the engine: condition and script, timer, parallel branch, Redis mutex; process and processAsync. */
class RuleProcessJobTest extends MarsTestSupport {

  @Autowired
  private RuntimeDefinitionService runtimeDefinitionService;

  private Map<String, Object> order(int price) {
    Map<String, Object> order = new HashMap<>();
    order.put("price", price);
    Map<String, Object> params = new HashMap<>();
    params.put("order", order);
    return params;
  }

  @Test
  @SuppressWarnings("unchecked")
  void startConditionScriptEnd() throws Exception {
    JSONObject condition = node("c", "defaultCondition");
    condition.getJSONArray("nexts").add(line("h", 1, "order.total > 50"));
    condition.getJSONArray("nexts").add(line("e", 2, null));
    String code = store(definition("cond", "order",
        node("s", "defaultStart", "d"),
        script("d", "order.put('total', order.price * 2)", "c"),
        condition,
        script("h", "order.put('level', 'high')", "e"),
        node("e", "defaultEnd")));

    Map<String, Object> high = (Map<String, Object>) runtimeDefinitionService.process(code, "1.0", order(30));
    assertEquals(60, high.get("total"));
    assertEquals("high", high.get("level"));
    Map<String, Object> low = (Map<String, Object>) runtimeDefinitionService.process(code, "1.0", order(10));
    assertEquals(20, low.get("total"));
    assertNull(low.get("level"));
  }

  @Test
  void processAsyncRunsDefinitionsWithSeveralEnds() throws Exception {
    JSONObject condition = node("c", "defaultCondition");
    condition.getJSONArray("nexts").add(line("e1", 1, "order.price > 50"));
    condition.getJSONArray("nexts").add(line("e2", 2, null));
    String code = store(definition("ends", "order",
        node("s", "defaultStart", "c"), condition, node("e1", "defaultEnd"), node("e2", "defaultEnd")));

    // a synchronous call needs exactly one end node
    assertThrows(IllegalArgumentException.class, () -> runtimeDefinitionService.process(code, "1.0", order(70)));
    List<Object> called = new ArrayList<>();
    Object result = runtimeDefinitionService.processAsync(code, "1.0", order(70), context -> called.add(context.get_return()));
    assertEquals(70, ((Map<?, ?>) result).get("price"));
    assertEquals(1, called.size());
  }

  @Test
  void timerNodeDelaysTheRun() throws Exception {
    JSONObject timer = node("t", "defaultTimer", "d");
    JSONObject ext = new JSONObject();
    ext.put("timerCount", 1);
    ext.put("timeUnit", 1);
    timer.put("ruleTimerExt", ext);
    String code = store(definition("timer", "order",
        node("s", "defaultStart", "t"), timer, script("d", "order.put('done', true)", "e"), node("e", "defaultEnd")));

    long begin = System.currentTimeMillis();
    Map<?, ?> result = (Map<?, ?>) runtimeDefinitionService.process(code, "1.0", order(1));
    assertTrue(System.currentTimeMillis() - begin >= 900);
    assertEquals(true, result.get("done"));
  }

  @Test
  void parallelBranchSplitsAndJoins() throws Exception {
    JSONObject branch = node("p", "defaultParallelBranch");
    JSONObject lineA = line("a", 1, null);
    lineA.put("bindParam", "partA");
    JSONObject lineB = line("b", 2, null);
    lineB.put("bindParam", "partB");
    branch.getJSONArray("nexts").add(lineA);
    branch.getJSONArray("nexts").add(lineB);
    JSONObject ext = new JSONObject();
    ext.put("paramName", "items");
    branch.put("ruleAggregationExt", ext);
    String code = store(definition("para", "seen",
        node("s", "defaultStart", "p"), branch,
        script("a", "seen.addAll(partA)", "m"),
        script("b", "seen.addAll(partB)", "m"),
        node("m", "defaultConcurrentAggregation", "e"),
        node("e", "defaultEnd")));

    Map<String, Object> params = new HashMap<>();
    params.put("items", Arrays.asList(1, 2, 3, 4, 5));
    params.put("seen", new CopyOnWriteArrayList<>());
    List<?> seen = (List<?>) runtimeDefinitionService.process(code, "1.0", params);
    assertEquals(5, seen.size());
    assertTrue(seen.containsAll(Arrays.asList(1, 2, 3, 4, 5)));
  }

  @Test
  void mutexNodeRunsItsChainUnderTheRedisLock() throws Exception {
    SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", "admin"));
    try {
      RuleTemplateNodeEntity lockTemplate = new RuleTemplateNodeEntity();
      lockTemplate.setCode("redisLock" + run);
      lockTemplate.setName("redis lock");
      lockTemplate.setType(3);
      lockTemplate.setRuleableClass(RedisMutexLockRuleable.class.getName());
      ruleTemplateNodeService.create(lockTemplate);
    } finally {
      SecurityContextHolder.clearContext();
    }
    JSONObject lock = node("l", "redisLock" + run, "d");
    JSONObject ext = new JSONObject();
    ext.put("expression", "order");
    lock.put("ruleLockExt", ext);
    String code = store(definition("lock", "order",
        node("s", "defaultStart", "l"), lock, script("d", "order.put('count', (order.count ?: 0) + 1)", "e"), node("e", "defaultEnd")));

    Map<String, Object> shared = new ConcurrentHashMap<>();
    List<Thread> threads = new ArrayList<>();
    List<Object> results = new CopyOnWriteArrayList<>();
    for (int i = 0; i < 3; i++) {
      Thread thread = new Thread(() -> {
        Map<String, Object> params = new HashMap<>();
        params.put("order", shared);
        results.add(runtimeDefinitionService.process(code, "1.0", params));
      });
      threads.add(thread);
      thread.start();
    }
    for (Thread thread : threads) {
      thread.join(20000);
    }
    assertEquals(3, results.size());
    assertEquals(3, shared.get("count"));
  }
}
