/*
 * Tests dynamic tasks through their routes and through the scheduler service. countingTask and
 * create set up a periodic task whose groovy script increments a Redis atomic counter named after
 * the task code. assertCountsTwice then polls that counter until it reaches 2 or a deadline
 * passes. One test waits for the scheduler to pick the task up by itself, another drives loading
 * and unloading directly, and a third lists the tasks stored by the startup scan.
 */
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

  /** A periodic task that counts its runs in Redis under its own code. */
  private static JSONObject countingTask(String taskCode, String cron, String cronDesc) {
    JSONObject task = new JSONObject();
    task.put("taskCode", taskCode);
    task.put("taskDesc", cronDesc + "计数");
    task.put("taskType", 2);
    task.put("executeExpression", cron);
    task.put("expressionDesc", cronDesc);
    return task;
  }

  private JSONObject create(JSONObject task) throws Exception {
    // The script looks up the RedissonClient bean through ctx and increments the counter keyed by
    // the task code. Unique codes keep each run's count separate. The task travels as the form
    // parameter taskstr and the script as scriptContent.
    String script = "ctx.getBean(org.redisson.api.RedissonClient).getAtomicLong('" + task.getString("taskCode") + "').incrementAndGet()";
    return call(post("/v1/nebula/dynamicTasks").param("taskstr", task.toJSONString()).param("scriptContent", script));
  }

  private void assertCountsTwice(String taskCode, long timeoutMillis) throws InterruptedException {
    // Polls every 500 ms. The check after the loop makes a timeout fail rather than pass. A count
    // of at least 2 shows that the cron fired repeatedly, not just once.
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (redissonClient.getAtomicLong(taskCode).get() < 2 && System.currentTimeMillis() < deadline) {
      Thread.sleep(500);
    }
    assertTrue(redissonClient.getAtomicLong(taskCode).get() >= 2);
  }

  @Test
  void periodicTaskRunsOnItsCron() throws Exception {
    String taskCode = "task" + System.nanoTime();
    // A six-field cron with seconds first: it fires at every even second.
    JSONObject task = countingTask(taskCode, "*/2 * * * * ?", "每两秒");
    JSONObject created = create(task);
    assertTrue(created.getBoolean("success"), created.toJSONString());
    assertTrue(call(get("/v1/nebula/dynamicTasks/findByTaskCode").param("taskCode", taskCode)).getJSONObject("data") != null);

    // the master reloads the task list every 30 seconds, then the cron fires every 2 seconds
    assertCountsTwice(taskCode, 75_000);
    // Interrupting stops the task so that it no longer runs and counts after the test.
    assertTrue(call(post("/v1/nebula/dynamicTasks/interrupt").param("taskCode", taskCode)).getBoolean("success"));

    // a periodic task without its cron description is refused
    task.put("taskCode", taskCode + "b");
    // Dropping the cron description is all that differs from a valid task, apart from the new
    // code.
    task.remove("expressionDesc");
    assertFalse(call(post("/v1/nebula/dynamicTasks").param("taskstr", task.toJSONString()).param("scriptContent", "1")).getBoolean("success"));
  }

  @Test
  void taskUnloadedWhenTheMasterLosesItsLockRunsAgainWhenLoadedAgain() throws Exception {
    String taskCode = "reload" + System.nanoTime();
    // A cron that fires every second, so two runs fit well within the 10-second wait below.
    assertTrue(create(countingTask(taskCode, "* * * * * ?", "每秒")).getBoolean("success"));
    // The sequence loading, unloading, loading drops the task from the scheduler and puts it back.
    // The counter must still reach 2, so the reloaded task has to be scheduled again.
    dynamicTaskSchedulerService.loading();
    dynamicTaskSchedulerService.unloading();
    dynamicTaskSchedulerService.loading();
    assertCountsTwice(taskCode, 10_000);
    assertTrue(call(post("/v1/nebula/dynamicTasks/interrupt").param("taskCode", taskCode)).getBoolean("success"));
  }

  @Test
  void scannedTasksAreListed() throws Exception {
    // solar's @DynamicTaskService methods, stored by the scan at start
    JSONObject page = call(get("/v1/nebula/dynamicTasks/findByConditions").param("invokeType", "2"));
    // invokeType 2 narrows the search, and at least one listed task code must contain ".solar.".
    assertTrue(page.getJSONObject("data").getJSONArray("content").stream()
        .anyMatch(item -> ((JSONObject) item).getString("taskCode").contains(".solar.")), page.toJSONString());
  }
}
