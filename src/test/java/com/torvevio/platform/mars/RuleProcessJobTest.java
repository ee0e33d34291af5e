/*
 * Stores rule definitions with the shared helpers and runs them through
 * RuntimeDefinitionService.process or processAsync, passing a map of context parameters and
 * checking the value named by each definition's returnParam. Scripts change the objects in that
 * map, and the checks read those changes from the returned value. The tests cover condition lines,
 * a required script output, several end nodes, a timer delay, a parallel split over a list with a
 * join, a Redis mutex node over concurrent runs, and a data-view aggregate node over a table made
 * for the test.
 */
package com.torvevio.platform.mars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.mars.entity.RuleSourceAggregateDataViewEntity;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.policy.process.rule.logic.DataviewAggregateProcessRuleable;
import com.torvevio.platform.mars.policy.process.rule.mutex.RedisMutexLockRuleable;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeDefinitionService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** Running rule definitions through the engine: condition and script, timer, parallel branch, Redis mutex, data-view aggregate; process and processAsync. */
class RuleProcessJobTest extends MarsTestSupport {

  @Autowired
  private RuntimeDefinitionService runtimeDefinitionService;

  /**
   * Each call makes new maps, so separate runs share no order unless a test passes the same map
   * itself.
   */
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
    // The condition node gets no normal lines; its two lines are added by hand: sort 1 with a
    // condition leads to h, sort 2 without a condition leads to e.
    JSONObject condition = node("c", "defaultCondition");
    condition.getJSONArray("nexts").add(line("h", 1, "order.total > 50"));
    condition.getJSONArray("nexts").add(line("e", 2, null));
    String code = store(definition("cond", "order",
        node("s", "defaultStart", "d"),
        script("d", "order.put('total', order.price * 2)", "c"),
        condition,
        script("h", "order.put('level', 'high')", "e"),
        node("e", "defaultEnd")));

    // Trace: price 30 makes total 60, 60 > 50 takes the line to h, which sets level "high". With
    // price 10 total is 20, the condition fails, the sort-2 line leads straight to e, and level is
    // never set.
    Map<String, Object> high = (Map<String, Object>) runtimeDefinitionService.process(code, "1.0", order(30));
    assertEquals(60, high.get("total"));
    assertEquals("high", high.get("level"));
    Map<String, Object> low = (Map<String, Object>) runtimeDefinitionService.process(code, "1.0", order(10));
    assertEquals(20, low.get("total"));
    assertNull(low.get("level"));
  }

  @Test
  void requiredScriptOutputLeftUnsetFailsTheRun() throws Exception {
    JSONObject script = script("d", "order.put('total', 1)", "e");
    // Makes the script's _result output required; the script only writes into order, and the run
    // is expected to fail with IllegalArgumentException.
    script.getJSONArray("outputs").getJSONObject(0).put("nullable", false);
    String code = store(definition("req", "order", node("s", "defaultStart", "d"), script, node("e", "defaultEnd")));
    assertThrows(IllegalArgumentException.class, () -> runtimeDefinitionService.process(code, "1.0", order(1)));
  }

  @Test
  void processAsyncRunsDefinitionsWithSeveralEnds() throws Exception {
    JSONObject condition = node("c", "defaultCondition");
    // Price above 50 ends at e1, otherwise at e2, so the definition has two end nodes.
    condition.getJSONArray("nexts").add(line("e1", 1, "order.price > 50"));
    condition.getJSONArray("nexts").add(line("e2", 2, null));
    String code = store(definition("ends", "order",
        node("s", "defaultStart", "c"), condition, node("e1", "defaultEnd"), node("e2", "defaultEnd")));

    // a synchronous call needs exactly one end node
    assertThrows(IllegalArgumentException.class, () -> runtimeDefinitionService.process(code, "1.0", order(70)));
    List<Object> called = new ArrayList<>();
    // The size check right after the call expects the callback to have run exactly once by the
    // time processAsync returns; with price 70 the run ends at e1 and the result is the order map.
    Object result = runtimeDefinitionService.processAsync(code, "1.0", order(70), context -> called.add(context.get_return()));
    assertEquals(70, ((Map<?, ?>) result).get("price"));
    assertEquals(1, called.size());
  }

  @Test
  void timerNodeDelaysTheRun() throws Exception {
    JSONObject timer = node("t", "defaultTimer", "d");
    JSONObject ext = new JSONObject();
    // timerCount 1 with timeUnit 1; the check below only requires the run to take at least 900 ms.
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
    // The branch node gets no normal lines; each of its two lines binds its share of the split
    // list to a parameter name, partA for a and partB for b.
    JSONObject branch = node("p", "defaultParallelBranch");
    JSONObject lineA = line("a", 1, null);
    lineA.put("bindParam", "partA");
    JSONObject lineB = line("b", 2, null);
    lineB.put("bindParam", "partB");
    branch.getJSONArray("nexts").add(lineA);
    branch.getJSONArray("nexts").add(lineB);
    JSONObject ext = new JSONObject();
    // paramName names the context list that the branch splits across its lines.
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
    // A copy-on-write list, since both branch scripts add to it and may run at the same time.
    params.put("seen", new CopyOnWriteArrayList<>());
    List<?> seen = (List<?>) runtimeDefinitionService.process(code, "1.0", params);
    // Size 5 together with containsAll of the five items means every item reached exactly one
    // branch, with none lost and none repeated.
    assertEquals(5, seen.size());
    assertTrue(seen.containsAll(Arrays.asList(1, 2, 3, 4, 5)));
  }

  @Test
  void mutexNodeRunsItsChainUnderTheRedisLock() throws Exception {
    // The lock template is built by the test with type 3 and the Redis mutex ruleable class, then
    // stored as admin through template.
    RuleTemplateNodeEntity lockTemplate = new RuleTemplateNodeEntity();
    lockTemplate.setCode("redisLock" + run);
    lockTemplate.setName("redis lock");
    lockTemplate.setType(3);
    lockTemplate.setRuleableClass(RedisMutexLockRuleable.class.getName());
    template(lockTemplate);
    JSONObject lock = node("l", "redisLock" + run, "d");
    JSONObject ext = new JSONObject();
    // The lock takes the expression "order"; all three runs below pass the same shared map under
    // that name.
    ext.put("expression", "order");
    lock.put("ruleLockExt", ext);
    String code = store(definition("lock", "order",
        node("s", "defaultStart", "l"), lock, script("d", "order.put('count', (order.count ?: 0) + 1)", "e"), node("e", "defaultEnd")));

    // All three runs share one concurrent map. The script reads count (0 when absent) and writes
    // count + 1, so the final value 3 holds only if the runs go through the locked chain one at a
    // time; two runs reading the same count would leave it below 3.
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
      // Each join waits up to 20 seconds; a run that has not finished by then leaves results short
      // and the size check fails.
      thread.join(20000);
    }
    assertEquals(3, results.size());
    assertEquals(3, shared.get("count"));
  }

  /**
   * Every field is described as a physical Integer column with tstatus 1.
   */
  private static JSONObject field(String name, int index) {
    JSONObject field = new JSONObject();
    field.put("fieldName", name);
    field.put("fieldType", "java.lang.Integer");
    field.put("displayName", name);
    field.put("sortIndex", index);
    field.put("physical", true);
    field.put("tstatus", 1);
    return field;
  }

  /** A data view (core) over a new table of the program's own database, filtered by a minimum amount. */
  private String amountView() throws Exception {
    // The table name carries run, so repeated runs create separate tables; it holds three rows
    // with amounts 10, 20 and 30.
    String table = "mars_amount_" + run;
    try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/platform", "platform", "platform");
         Statement statement = conn.createStatement()) {
      statement.execute("create table " + table + " (id int primary key, amount int)");
      statement.execute("insert into " + table + " values (1, 10), (2, 20), (3, 30)");
    }
    JSONObject group = new JSONObject();
    group.put("code", table);
    group.put("groupName", table);
    group.put("targetTable", table);
    // The view group is created first, and the view then points to it by the id from the creation
    // answer.
    JSONObject createdGroup = call(post("/v1/nebula/dataViewGroups").contentType(MediaType.APPLICATION_JSON).content(group.toJSONString()));
    assertTrue(createdGroup.getBooleanValue("success"), createdGroup.toJSONString());
    JSONObject view = new JSONObject();
    view.put("code", table);
    view.put("name", table);
    view.put("sourceSql", "select id, amount from " + table);
    view.put("tstatus", 1);
    view.put("dataViewGroup", Collections.singletonMap("id", createdGroup.getJSONObject("data").getString("id")));
    view.put("fields", new JSONArray(Arrays.asList(field("id", 1), field("amount", 2))));
    // The filter keeps rows whose amount is at least the minAmount parameter; since it is
    // nullable, a run may leave minAmount out.
    JSONObject filter = new JSONObject();
    filter.put("field", field("amount", 2));
    filter.put("opType", "GE");
    filter.put("paramName", "minAmount");
    filter.put("displayName", "minAmount");
    filter.put("nullable", true);
    filter.put("sortIndex", 1);
    view.put("filters", new JSONArray(Collections.singletonList(filter)));
    JSONObject created = call(post("/v1/nebula/dataViews").contentType(MediaType.APPLICATION_JSON).content(view.toJSONString()));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    return table;
  }

  private RuleTemplateNodeEntity aggregateTemplate(String code, String viewCode, String field) {
    RuleSourceAggregateDataViewEntity source = new RuleSourceAggregateDataViewEntity();
    source.setViewCode(viewCode);
    source.setAggregateField(field);
    // With aggregate type 2 on the amount field, the test below expects the sum of amount over the
    // filtered rows.
    source.setAggregateType(2);
    RuleTemplateNodeEntity template = new RuleTemplateNodeEntity();
    template.setCode(code + run);
    template.setName("sum of a view");
    template.setType(2);
    template.setSourceType(2);
    template.setRuleableClass(DataviewAggregateProcessRuleable.class.getName());
    template.setSourceAggregateDataView(source);
    // The template input is named minAmount to match the view filter's paramName; the output _sum
    // is a double.
    template.setInputs(new HashSet<>(Collections.singletonList(templateParam("minAmount", "int"))));
    template.setOutputs(new HashSet<>(Collections.singletonList(templateParam("_sum", "double"))));
    return template;
  }

  @Test
  void dataViewAggregateNodeSumsTheViewRows() throws Exception {
    String view = amountView();
    template(aggregateTemplate("sumView", view, "amount"));
    // a data-view template without the field to aggregate is refused
    assertThrows(IllegalArgumentException.class, () -> template(aggregateTemplate("noField", view, "")));

    JSONObject sum = node("a", "sumView" + run, "e");
    JSONObject input = param("minAmount", "int");
    // contextParamName maps the minAmount context entry onto the node input, and the output _sum
    // is stored in the context as total, the definition's returnParam.
    input.put("contextParamName", "minAmount");
    JSONObject output = param("_sum", "double");
    output.put("contextParamName", "total");
    sum.put("inputs", new JSONArray(Collections.singletonList(input)));
    sum.put("outputs", new JSONArray(Collections.singletonList(output)));
    String code = store(definition("agg", "total", node("s", "defaultStart", "a"), sum, node("e", "defaultEnd")));

    Map<String, Object> params = new HashMap<>();
    params.put("minAmount", 20);
    // Trace: minAmount 20 keeps the rows 20 and 30, giving 50.0; minAmount 0 keeps all three,
    // giving 60.0.
    assertEquals(50.0, runtimeDefinitionService.process(code, "1.0", params));
    params.put("minAmount", 0);
    assertEquals(60.0, runtimeDefinitionService.process(code, "1.0", params));
  }
}
