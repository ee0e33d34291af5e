/*
 * Integration tests that drive the dynamic task scheduler through its HTTP routes and service
 * beans: they create tasks, run the master's loader by hand with load() instead of waiting for its
 * timer, and then check working status, run logs and node state. Run logs are written
 * asynchronously, so finishedLogs is polled through await until a finished entry shows up. Task
 * codes carry a nanoTime suffix, so tests that share the same store and scheduler never clash. A
 * few tests reach into bean internals by reflection to read the scheduled futures or to send
 * sharding requests back into MockMvc.
 */
package com.torvevio.platform.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.local.service.DynamicTaskShardingService;
import com.torvevio.nebula.task.local.service.init.SchedulerTaskInitProcess;
import com.torvevio.nebula.task.local.service.internal.DynamicTaskSchedulerServiceImpl;
import com.torvevio.nebula.task.local.service.scheduler.DynamicShardingActivateTask;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerVoService;
import com.torvevio.nebula.task.service.strategy.DynamicTaskShardingRequestStrategy;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.security.sdk.vo.LoginDetails;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockMvcClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/** Task scheduler (nebula): tasks, run logs, nodes, sharding and annotated tasks, from the program's routes. */
class DynamicTaskJobTest extends PlatformTestBase {

  static final String TASKS = "/v1/task/dynamicTasks";
  static final String APP_CODE = "default";

  @Autowired
  DynamicTaskSchedulerVoService dynamicTaskSchedulerVoService;
  @Autowired
  DynamicTaskProperties dynamicTaskProperties;
  @Autowired
  SchedulerTaskInitProcess schedulerTaskInitProcess;
  @Autowired
  DynamicTaskShardingService dynamicTaskShardingService;
  @Autowired
  ApplicationContext applicationContext;
  @Autowired
  DynamicTaskShardingRequestStrategy shardingRequestStrategy;

  /**
   * The hyphen keeps the generated code acceptable, because create refuses codes containing an
   * underscore, as createRejectsAnnotatedMethodsUnderscoreCodesAndBadCron expects.
   */
  static String code(String prefix) {
    return prefix + "-" + System.nanoTime();
  }

  JSONObject create(JSONObject task, String script) throws Exception {
    // The task goes as JSON text in the taskstr form parameter and the script body goes separately
    // in scriptContent; the update test uses the same two parameters on PATCH.
    return call(post(TASKS).param("taskstr", task.toJSONString()).param("scriptContent", script));
  }

  JSONObject find(String taskCode) throws Exception {
    return call(get(TASKS + "/findByTaskCode").param("taskCode", taskCode)).getJSONObject("data");
  }

  /** What the master node's loader does every 30 seconds. */
  void load() {
    // Runs the loader for this node's application name and the default app code, which moves each
    // task's working status on, e.g. from 0 or a start request to running (2), or from an
    // interrupt request (1) to stopped (3).
    dynamicTaskSchedulerVoService.loading(dynamicTaskProperties.getApplicationName(), APP_CODE);
  }

  /**
   * Polls the supplier up to 60 times, 250 ms apart, so it waits about 15 seconds; a null result
   * means not ready yet, and the method returns null if nothing arrives in time.
   */
  static <T> T await(Supplier<T> supplier) throws InterruptedException {
    for (int i = 0; i < 60; i++) {
      T value = supplier.get();
      if (value != null) {
        return value;
      }
      Thread.sleep(250);
    }
    return null;
  }

  /** The finished run logs (state 20/30) of a task, from Elasticsearch through the log route. */
  JSONArray finishedLogs(String taskId) {
    // The try block turns checked exceptions from call into IllegalStateException, because
    // finishedLogs is used inside Supplier lambdas, which cannot throw checked exceptions.
    try {
      JSONObject page = call(get("/v1/task/dynamicTaskLogs/findDetailsByDynamicTaskScheduler").param("dynamicTaskScheduler", taskId))
          .getJSONObject("data");
      if (page == null) {
        return null;
      }
      JSONArray finished = new JSONArray();
      // Only entries with an endTime count, so a run that has started but not finished keeps await
      // polling.
      page.getJSONArray("content").stream().map(JSONObject.class::cast)
          .filter(log -> log.getDate("endTime") != null).forEach(finished::add);
      // An empty list becomes null so that await goes on waiting instead of returning an empty
      // result.
      return finished.isEmpty() ? null : finished;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  JSONObject groovyCronTask(String taskCode) {
    JSONObject task = new JSONObject();
    task.put("taskCode", taskCode);
    task.put("taskDesc", "groovy cron task");
    task.put("taskType", 2);
    task.put("invokeType", 1);
    // The cron fires once a day at 03:00, so the logs the tests wait for come from
    // startRightNowOnce or a sharding run, not from the schedule.
    task.put("executeExpression", "0 0 3 * * ?");
    task.put("expressionDesc", "every day at 3");
    return task;
  }

  @Test
  void groovyCronTaskLivesThroughStartStopRunNowUpdateAndDelete() throws Exception {
    String taskCode = code("groovy");
    JSONObject created = create(groovyCronTask(taskCode), "return task.taskCode");
    assertTrue(created.getBoolean("success"), created.toJSONString());
    JSONObject task = find(taskCode);
    assertEquals(0, task.getIntValue("workingStatus"));
    // The script name joins the fixed dynamicTask prefix, the app code and the task code with
    // underscores.
    assertEquals("dynamicTask_" + APP_CODE + "_" + taskCode, task.getString("scriptName"));

    // the loader schedules it: running
    load();
    assertEquals(2, find(taskCode).getIntValue("workingStatus"));
    JSONObject listed = call(get(TASKS + "/findByConditions").param("taskCode", taskCode)).getJSONObject("data");
    assertEquals(1, listed.getIntValue("totalElements"));

    // interrupt asks to stop, the loader stops it; start asks to run again
    assertTrue(call(post(TASKS + "/interrupt").param("taskCode", taskCode)).getBoolean("success"));
    assertEquals(1, find(taskCode).getIntValue("workingStatus"));
    load();
    assertEquals(3, find(taskCode).getIntValue("workingStatus"));
    assertTrue(call(post(TASKS + "/start").param("taskCode", taskCode)).getBoolean("success"));
    load();
    assertEquals(2, find(taskCode).getIntValue("workingStatus"));

    // run once now: the script runs and its run is logged as a success
    assertTrue(call(post(TASKS + "/startRightNowOnce").param("taskCode", taskCode)).getBoolean("success"));
    load();
    // Capturing task in the lambda works because the variable is never reassigned.
    JSONArray logs = await(() -> finishedLogs(task.getString("id")));
    assertNotNull(logs);
    assertEquals("20", logs.getJSONObject(0).getString("state"));
    assertTrue(logs.getJSONObject(0).getBoolean("success"));

    // update needs a fresh prefix from preSave, which works once only
    String prefix = call(post(TASKS + "/preSave")).getString("data");
    JSONObject update = groovyCronTask(taskCode);
    update.put("id", task.getString("id"));
    update.put("prefix", prefix);
    update.put("taskDesc", "groovy cron task, changed");
    update.put("executeExpression", "0 0 4 * * ?");
    JSONObject updated = call(patch(TASKS).param("taskstr", update.toJSONString()).param("scriptContent", "return 2"));
    assertTrue(updated.getBoolean("success"), updated.toJSONString());
    assertEquals("0 0 4 * * ?", find(taskCode).getString("executeExpression"));
    assertFalse(call(patch(TASKS).param("taskstr", update.toJSONString()).param("scriptContent", "return 3")).getBoolean("success"));
    // updating a running task asks for a restart, which the loader does
    assertEquals(4, find(taskCode).getIntValue("workingStatus"));
    load();
    assertEquals(2, find(taskCode).getIntValue("workingStatus"));

    // only a stopped task can be deleted
    assertFalse(call(delete(TASKS + "/deleteByTaskcode").param("taskcode", taskCode)).getBoolean("success"));
    call(post(TASKS + "/interrupt").param("taskCode", taskCode));
    load();
    assertTrue(call(delete(TASKS + "/deleteByTaskcode").param("taskcode", taskCode)).getBoolean("success"));
    assertNull(find(taskCode));
  }

  @Test
  void taskUnloadedWhenTheNodeLosesItsAppCodeIsScheduledAgainWhenLoadedAgain() throws Exception {
    String taskCode = code("reload");
    assertTrue(create(groovyCronTask(taskCode), "return 1").getBoolean("success"));
    load();
    dynamicTaskSchedulerVoService.unloading(dynamicTaskProperties.getApplicationName(), APP_CODE);
    load();
    // taskMapping is read as a static field of the implementation class and maps
    // applicationName_appCode_taskCode to the scheduled future. The unchecked cast depends on that
    // map type.
    Map<String, ScheduledFuture<?>> futures = (Map<String, ScheduledFuture<?>>) ReflectionTestUtils.getField(DynamicTaskSchedulerServiceImpl.class, "taskMapping");
    // After unloading and loading again, the entry must hold a live future, so the reload has to
    // schedule the task again rather than leave the cancelled one in place.
    assertFalse(futures.get(dynamicTaskProperties.getApplicationName() + "_" + APP_CODE + "_" + taskCode).isCancelled());
  }

  @Test
  void oneOffBeanMethodTaskRunsAtItsPointWithItsParamAndStops() throws Exception {
    String taskCode = code("bean");
    JSONObject task = new JSONObject();
    task.put("taskCode", taskCode);
    task.put("taskDesc", "one-off bean method");
    task.put("taskType", 1);
    task.put("invokeType", 3);
    // The bean method is called with the property's current serviceId, so the run succeeds without
    // changing the value other tests read.
    task.put("invokeBeanName", "_DynamicTaskProperties");
    task.put("invokeMethod", "setServiceId");
    // The execute point lies two seconds ahead, well inside await's roughly 15-second window.
    task.put("executePoint", new Date(System.currentTimeMillis() + 2000));
    JSONObject param = new JSONObject();
    param.put("paramType", "java.lang.String");
    param.put("paramIndex", 0);
    param.put("paramValue", dynamicTaskProperties.getServiceId());
    // Each param names its Java type and argument position; index 0 is the only argument to
    // setServiceId.
    task.put("params", new JSONArray(java.util.Collections.singletonList(param)));
    JSONObject created = create(task, "");
    assertTrue(created.getBoolean("success"), created.toJSONString());
    // kept as the JSON converter writes it
    assertEquals(JSON.toJSONString(dynamicTaskProperties.getServiceId()), find(taskCode).getJSONArray("params").getJSONObject(0).getString("paramValue"));

    load();
    String id = find(taskCode).getString("id");
    JSONArray logs = await(() -> finishedLogs(id));
    assertNotNull(logs);
    assertTrue(logs.getJSONObject(0).getBoolean("success"), logs.toJSONString());
    // a one-off task stops itself after its run
    assertEquals(1, find(taskCode).getIntValue("workingStatus"));
  }

  @Test
  void createRejectsAnnotatedMethodsUnderscoreCodesAndBadCron() throws Exception {
    JSONObject annotated = new JSONObject();
    annotated.put("taskCode", code("annotated"));
    annotated.put("taskDesc", "annotated method");
    annotated.put("taskType", 2);
    annotated.put("invokeType", 3);
    annotated.put("invokeBeanName", "dynamicTaskSchedulerLogCleanTask");
    annotated.put("invokeMethod", "cleanEs");
    annotated.put("executeExpression", "0 0 3 * * ?");
    JSONObject rejected = create(annotated, "");
    assertFalse(rejected.getBoolean("success"));
    // The error message has to name DynamicTaskService, which is how the test tells this refusal
    // apart from other validation failures.
    assertTrue(rejected.getString("errorMsg").contains("DynamicTaskService"), rejected.toJSONString());

    assertFalse(create(groovyCronTask("bad_code" + System.nanoTime()), "return 1").getBoolean("success"));
    JSONObject badCron = groovyCronTask(code("cron"));
    badCron.put("executeExpression", "not a cron");
    assertFalse(create(badCron, "return 1").getBoolean("success"));
  }

  @Test
  void failedRunIsLoggedWithItsErrorAndFoundByErrorText() throws Exception {
    String taskCode = code("failing");
    // The Groovy script throws on purpose, so the run must be logged with state 30 and the
    // exception text.
    assertTrue(create(groovyCronTask(taskCode), "throw new IllegalStateException('task broke on purpose')").getBoolean("success"));
    call(post(TASKS + "/startRightNowOnce").param("taskCode", taskCode));
    load();
    String id = find(taskCode).getString("id");
    JSONArray logs = await(() -> finishedLogs(id));
    assertNotNull(logs);
    JSONObject log = logs.getJSONObject(0);
    assertEquals("30", log.getString("state"));
    assertFalse(log.getBoolean("success"));
    JSONObject byId = call(get("/v1/task/dynamicTaskLogs/findDetailsById").param("id", log.getString("id"))).getJSONObject("data");
    assertTrue(byId.getString("errorContents").contains("task broke on purpose"));
    // The error filter matches part of the text ("purpose"), and taskId narrows the search to this
    // task, so failures logged by other tests do not change the count of 1.
    JSONObject byError = call(get("/v1/task/dynamicTaskLogs/findByConditions").param("error", "purpose").param("taskId", id))
        .getJSONObject("data");
    assertEquals(1, byError.getIntValue("totalElements"));
  }

  /** A task made by a signed-in user (as the program's login leaves it: LoginDetails) keeps that user as its operator and runs as it. */
  @Test
  void taskRunsAsTheSignedInUserWhoMadeIt() throws Exception {
    String taskCode = code("operator");
    String account = "operator" + System.nanoTime();
    MockHttpServletRequest login = new MockHttpServletRequest();
    login.setParameter("account", account);
    login.setParameter("tenantCode", APP_CODE);
    UsernamePasswordAuthenticationToken signedIn = new UsernamePasswordAuthenticationToken(account, null, List.of(new SimpleGrantedAuthority("ADMIN")));
    signedIn.setDetails(new LoginDetails(login));
    // The exception message is the only way the script's result reaches the log, so putting the
    // authentication name in it shows whose security context the run used.
    String script = "throw new IllegalStateException('ran as ' + org.springframework.security.core.context.SecurityContextHolder.context.authentication.name)";
    // The request goes straight to mockMvc rather than through call so that it carries this
    // signedIn authentication, the base class's tenant and domain headers, and a CSRF token.
    mockMvc.perform(post(TASKS).param("taskstr", groovyCronTask(taskCode).toJSONString()).param("scriptContent", script)
        .header("tenant", TENANT_HEADER).header("domain_source", DOMAIN_HEADER).with(authentication(signedIn)).with(csrf()));
    call(post(TASKS + "/startRightNowOnce").param("taskCode", taskCode));
    load();
    String id = find(taskCode).getString("id");
    JSONArray logs = await(() -> finishedLogs(id));
    assertNotNull(logs);
    assertTrue(logs.getJSONObject(0).getString("errorSummary").contains("ran as " + account), logs.toJSONString());
  }

  @Test
  void annotatedMethodsAreWrittenAsTasksPerAppCodeAndTheNodeBecomesMaster() throws Exception {
    String appCode = code("app");
    // A fresh app code shows that the init process writes the annotated log-clean method as a task
    // under that code, with the class name and method as its task code.
    schedulerTaskInitProcess.initForAppCode(appCode);
    DynamicTaskSchedulerVo cleanTask = dynamicTaskSchedulerVoService.findByTaskCodeAndApplicationNameAndAppCode(
        "com.torvevio.nebula.task.local.log.DynamicTaskSchedulerLogCleanTask.cleanEs", dynamicTaskProperties.getApplicationName(), appCode);
    assertNotNull(cleanTask);
    assertEquals(2, cleanTask.getInvokeType().intValue());
    // The expected expression keeps its trailing space, so the comparison is exact.
    assertEquals("0 0 1 ? * * ", cleanTask.getExecuteExpression());

    // this node is a live node and, once the keeper holds the lock, the master of the default app code
    schedulerTaskInitProcess.initForAppCode(APP_CODE);
    // Becoming master can lag behind init, so the nodes route is polled until it reports a master;
    // the lambda wraps checked exceptions for Supplier.
    JSONObject nodes = await(() -> {
      try {
        JSONObject data = call(get("/v1/task/dynamicTasksNodes/findByCurrentTenantCode")).getJSONObject("data");
        return data.getJSONObject("master") == null ? null : data;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    assertNotNull(nodes);
    assertFalse(nodes.getJSONArray("nodes").isEmpty());
    assertEquals(dynamicTaskProperties.getApplicationName(), nodes.getJSONObject("master").getString("applicationName"));
  }

  @Test
  void shardingSendsTheTaskToAPeerAndSkipsATaskRunningOnAnotherShard() throws Exception {
    // the peer the discovery client names is this program, reached through MockMvc: the request goes
    // out as the sharding strategy sends it (no login, no gateway headers, only its "jwt" header)
    Object strategy = AopTestUtils.getTargetObject(shardingRequestStrategy);
    RestTemplate toPeer = (RestTemplate) ReflectionTestUtils.getField(strategy, "restTemplate");
    // From here on, every request the strategy sends goes into this program's MockMvc; the bean
    // keeps this factory for later tests in the same context.
    toPeer.setRequestFactory(new MockMvcClientHttpRequestFactory(mockMvc));
    String taskCode = code("shard");
    assertTrue(create(groovyCronTask(taskCode), "return 1").getBoolean("success"));
    DynamicTaskSchedulerVo task = dynamicTaskSchedulerVoService.findByTaskCodeAndApplicationNameAndAppCode(taskCode,
        dynamicTaskProperties.getApplicationName(), APP_CODE);
    // The activate task is built by the context with the task as its argument and run on this
    // thread; the peer request it sends leads to a run whose log is awaited.
    applicationContext.getBean(DynamicShardingActivateTask.class, task).run();
    assertNotNull(await(() -> finishedLogs(task.getId())));

    JSONObject dto = new JSONObject();
    dto.put("taskCode", taskCode);
    dto.put("applicationName", dynamicTaskProperties.getApplicationName());
    // The test expects a repeated sharding request for the same task and application, sent
    // straight to the route, to be refused.
    assertFalse(call(post("/v1/task/dynamicTaskSharding/executeShardingTask")
        .contentType(MediaType.APPLICATION_JSON).content(dto.toJSONString())).getBoolean("success"));

    // a task another shard is running is skipped: no request, no run
    String busyCode = code("busy");
    assertTrue(create(groovyCronTask(busyCode), "return 1").getBoolean("success"));
    // The sharding state is refreshed before the busy task is registered as running on a shard,
    // and the activation below is expected to skip it.
    dynamicTaskShardingService.refreshSharding(dynamicTaskProperties.getApplicationName(), 10000);
    dynamicTaskShardingService.addShardingTask(dynamicTaskProperties.getApplicationName(), APP_CODE, busyCode);
    DynamicTaskSchedulerVo busy = dynamicTaskSchedulerVoService.findByTaskCodeAndApplicationNameAndAppCode(busyCode,
        dynamicTaskProperties.getApplicationName(), APP_CODE);
    applicationContext.getBean(DynamicShardingActivateTask.class, busy).run();
    // A fixed one-second wait is used here instead of await, because success means that no log
    // ever appears.
    Thread.sleep(1000);
    assertNull(finishedLogs(busy.getId()));
    // The sharding entry is removed again so that later runs of busyCode are not skipped.
    dynamicTaskShardingService.deleteShardingTask(dynamicTaskProperties.getApplicationName(), APP_CODE, busyCode);
  }
}
