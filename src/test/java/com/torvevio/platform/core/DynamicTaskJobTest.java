package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.core.service.DynamicTaskSchedulerService;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;

/** Core dynamic tasks /v1/nebula/dynamicTasks: a groovy task runs on its cron. */
class DynamicTaskJobTest extends PlatformTestBase {

  @Autowired
  private RedissonClient redissonClient;
  @Autowired
  private DynamicTaskSchedulerService dynamicTaskSchedulerService;

  @Test
  void periodicTaskRunsOnItsCron() throws Exception {
    String taskCode = "task" + System.nanoTime();
    JSONObject task = new JSONObject();
    task.put("taskCode", taskCode);
    task.put("taskDesc", "每两秒计数");
    task.put("taskType", 2);
    task.put("executeExpression", "*/2 * * * * ?");
    task.put("expressionDesc", "每两秒");
    String script = "ctx.getBean(org.redisson.api.RedissonClient).getAtomicLong('" + taskCode + "').incrementAndGet()";
    JSONObject created = call(post("/v1/nebula/dynamicTasks").param("taskstr", task.toJSONString()).param("scriptContent", script));
    assertTrue(created.getBoolean("success"), created.toJSONString());
    assertTrue(call(get("/v1/nebula/dynamicTasks/findByTaskCode").param("taskCode", taskCode)).getJSONObject("data") != null);

    // the master reloads the task list every 30 seconds, then the cron fires every 2 seconds
    long deadline = System.currentTimeMillis() + 75_000;
    while (redissonClient.getAtomicLong(taskCode).get() < 2 && System.currentTimeMillis() < deadline) {
      Thread.sleep(1000);
    }
    assertTrue(redissonClient.getAtomicLong(taskCode).get() >= 2);
    assertTrue(call(post("/v1/nebula/dynamicTasks/interrupt").param("taskCode", taskCode)).getBoolean("success"));

    // a periodic task without its cron description is refused
    task.put("taskCode", taskCode + "b");
    task.remove("expressionDesc");
    assertFalse(call(post("/v1/nebula/dynamicTasks").param("taskstr", task.toJSONString()).param("scriptContent", "1")).getBoolean("success"));
  }

  @Test
  void taskUnloadedWhenTheMasterLosesItsLockRunsAgainWhenLoadedAgain() throws Exception {
    String taskCode = "reload" + System.nanoTime();
    JSONObject task = new JSONObject();
    task.put("taskCode", taskCode);
    task.put("taskDesc", "每秒计数");
    task.put("taskType", 2);
    task.put("executeExpression", "* * * * * ?");
    task.put("expressionDesc", "每秒");
    String script = "ctx.getBean(org.redisson.api.RedissonClient).getAtomicLong('" + taskCode + "').incrementAndGet()";
    assertTrue(call(post("/v1/nebula/dynamicTasks").param("taskstr", task.toJSONString()).param("scriptContent", script)).getBoolean("success"));
    dynamicTaskSchedulerService.loading();
    dynamicTaskSchedulerService.unloading();
    dynamicTaskSchedulerService.loading();
    long deadline = System.currentTimeMillis() + 10_000;
    while (redissonClient.getAtomicLong(taskCode).get() < 2 && System.currentTimeMillis() < deadline) {
      Thread.sleep(500);
    }
    assertTrue(redissonClient.getAtomicLong(taskCode).get() >= 2);
    assertTrue(call(post("/v1/nebula/dynamicTasks/interrupt").param("taskCode", taskCode)).getBoolean("success"));
  }

  @Test
  void scannedTasksAreListed() throws Exception {
    // solar's @DynamicTaskService methods, stored by the scan at start
    JSONObject page = call(get("/v1/nebula/dynamicTasks/findByConditions").param("invokeType", "2"));
    assertTrue(page.getJSONObject("data").getJSONArray("content").stream()
        .anyMatch(item -> ((JSONObject) item).getString("taskCode").contains(".solar.")), page.toJSONString());
  }
}
