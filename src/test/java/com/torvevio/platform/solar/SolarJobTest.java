package com.torvevio.platform.solar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.core.service.scheduler.DynamicTask;
import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.entity.ServiceRelationEntity;
import com.torvevio.platform.solar.starter.handler.ServiceRelationHandler;
import com.torvevio.platform.solar.starter.repository.RegisterRepository;
import com.torvevio.platform.solar.starter.repository.ServiceUrlRepository;
import com.torvevio.platform.solar.starter.service.ServiceUrlTagService;
import com.torvevio.platform.solar.starter.service.init.RegisterInitProcess;
import com.torvevio.platform.solar.starter.service.register.RegisterManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;

/**
 * Solar (service governance): registries, services, instances, relations, URLs and traces, from the
 * program's start, against the stand-ins in stubs/ (Consul and Zipkin started here as JDK
 * single-file servers, the Eureka launcher on 127.0.0.1:8761 started here when it is not up) and an
 * in-test HTTP server that plays the two governed services (solar-order, solar-stock) with their
 * swagger docs. Solar registers the program itself with the port of the web server that
 * PlatformTestBase runs.
 */
class SolarJobTest extends PlatformTestBase {

  /**
   * Served at /v2/api-docs: GET and POST /orders, tagged order, and GET /stock, tagged stock. That
   * makes three URLs, which is why several tests wait for a count of three.
   */
  private static final String SWAGGER = "{\"swagger\":\"2.0\",\"paths\":{"
      + "\"/orders\":{\"get\":{\"summary\":\"list orders\",\"tags\":[\"order\"],\"produces\":[\"application/json\"],"
      + "\"parameters\":[{\"name\":\"state\",\"in\":\"query\",\"required\":false,\"type\":\"string\"}]},"
      + "\"post\":{\"summary\":\"create order\",\"tags\":[\"order\"],\"parameters\":[]}},"
      + "\"/stock\":{\"get\":{\"summary\":\"stock of a product\",\"tags\":[\"stock\"],\"parameters\":[]}}}}";

  /** The docs at a changed swagger path: one more operation (PUT /stock). */
  private static final String SWAGGER_STOCK = "{\"swagger\":\"2.0\",\"paths\":{"
      + "\"/stock\":{\"put\":{\"summary\":\"book stock\",\"tags\":[\"stock\"],\"parameters\":[]}}}}";

  /** The docs at another swagger path: GET /stock with its tags removed. */
  private static final String SWAGGER_UNTAGGED = "{\"swagger\":\"2.0\",\"paths\":{"
      + "\"/stock\":{\"get\":{\"summary\":\"stock, untagged\",\"parameters\":[]}}}}";

  /**
   * Processes started here, all destroyed after the tests; Eureka is added only when it was
   * launched here.
   */
  private static final List<Process> PROCESSES = new ArrayList<>();
  /**
   * Answers for both governed services, since every registered instance points at its port.
   */
  private static HttpServer target;
  private static int consulPort;
  private static int zipkinPort;

  @Autowired
  private ApplicationContext applicationContext;

  @BeforeAll
  static void startStandIns() throws Exception {
    // Port 0 lets the system pick a free port, and backlog 0 means the system default.
    target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    for (String[] docs : new String[][] {{"/v2/api-docs", SWAGGER}, {"/stock-docs", SWAGGER_STOCK}, {"/untagged-docs", SWAGGER_UNTAGGED}}) {
      // Each path answers any method with its own body, because the lambda captures that
      // iteration's docs array.
      target.createContext(docs[0], exchange -> {
        byte[] body = docs[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The length passed is the byte length of the UTF-8 body, not the number of characters.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      });
    }
    target.start();
    int targetPort = target.getAddress().getPort();
    // Both ports are picked before the servers start and passed to them as their only argument.
    consulPort = freePort();
    zipkinPort = freePort();
    start("stubs/consul/ConsulStub.java", consulPort);
    start("stubs/zipkin/ZipkinStub.java", zipkinPort);
    // http returns -1 when nothing listens, so any answer but 200 starts Eureka here.
    if (http("GET", "http://127.0.0.1:8761/eureka/apps", null) != 200) {
      // Maven compiles and runs the Eureka project with its output in target/solar-eureka.log;
      // only a process started here is recorded for destruction.
      PROCESSES.add(new ProcessBuilder("mvn", "-B", "-q", "-f", "stubs/eureka/pom.xml", "compile", "exec:java")
          .redirectErrorStream(true).redirectOutput(new File("target/solar-eureka.log")).start());
      // Allowed up to 240 seconds because the Maven build runs first.
      waitFor(() -> http("GET", "http://127.0.0.1:8761/eureka/apps", null) == 200, 240);
    }
    for (String service : new String[] {"solar-order", "solar-stock"}) {
      http("PUT", "http://127.0.0.1:" + consulPort + "/v1/agent/service/register", "{\"ID\":\"" + service + "-1\",\"Name\":\""
          + service + "\",\"Address\":\"127.0.0.1\",\"Port\":" + targetPort + "}");
      String app = service.toUpperCase();
      // Eureka app names are upper case, so solar-order becomes SOLAR-ORDER. The 3600-second lease
      // keeps the instance registered through the run.
      http("POST", "http://127.0.0.1:8761/eureka/apps/" + app, "{\"instance\":{\"instanceId\":\"" + service + "-1\",\"hostName\":\"127.0.0.1\","
          + "\"app\":\"" + app + "\",\"ipAddr\":\"127.0.0.1\",\"vipAddress\":\"" + service + "\",\"status\":\"UP\",\"leaseInfo\":{\"durationInSecs\":3600},"
          + "\"port\":{\"$\":" + targetPort + ",\"@enabled\":\"true\"},\"dataCenterInfo\":{\"@class\":"
          + "\"com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo\",\"name\":\"MyOwn\"}}}");
    }
    // one call chain: solar-order GET /orders calls solar-stock GET /stock (a shared client/server span)
    long now = System.currentTimeMillis() * 1000;
    // Timestamps are in microseconds, hence milliseconds times 1000. Span a is the server side of
    // GET /orders. Id b is shared by the client span in solar-order and the server span in
    // solar-stock, and only the solar-stock side has an error tag.
    http("POST", "http://127.0.0.1:" + zipkinPort + "/api/v2/spans", "["
        + span("a", null, "SERVER", "get /orders", "solar-order", now, null) + ","
        + span("b", "a", "CLIENT", "get", "solar-order", now + 10, null) + ","
        + span("b", "a", "SERVER", "get /stock", "solar-stock", now + 20, "\"out of stock\"") + "]");
  }

  @AfterAll
  static void stopStandIns() {
    // Destroys only the processes recorded here; an Eureka that was already running is left alone.
    PROCESSES.forEach(Process::destroy);
    target.stop(0);
  }

  /** Registry addresses must be unique (all are 127.0.0.1 here): registries a failed run left behind go first. */
  @BeforeEach
  void deleteRegistries() throws Exception {
    // Deletes every registry listed; ok fails the test if a delete reports no success.
    for (Object register : ok(call(get("/v1/solar/registers/findAll"))).getJSONArray("data")) {
      ok(call(delete("/v1/solar/registers/" + ((JSONObject) register).getString("id"))));
    }
  }

  private static String span(String id, String parentId, String kind, String name, String service, long timestamp, String error) {
    // Builds one Zipkin v2 span with a trace id shared by all spans made here. parentId is left
    // out for a root, and the error tag is added only when error is given, inserted as raw JSON,
    // so the caller passes a quoted string.
    return "{\"traceId\":\"5af7183fb1d4cf5f\",\"id\":\"" + id + "\"," + (parentId == null ? "" : "\"parentId\":\"" + parentId + "\",")
        + "\"kind\":\"" + kind + "\",\"name\":\"" + name + "\",\"timestamp\":" + timestamp + ",\"duration\":1500,"
        + "\"localEndpoint\":{\"serviceName\":\"" + service + "\"},\"tags\":{\"http.method\":\"GET\""
        + (error == null ? "" : ",\"error\":" + error) + "}}";
  }

  private static int freePort() throws IOException {
    // Binding port 0 yields a free port, and the socket is closed on return so the started server
    // can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static void start(String source, int port) throws Exception {
    // The JDK running the tests also runs the one-file source.
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Output is discarded, so logs of these servers are not kept.
    PROCESSES.add(new ProcessBuilder(java, source, String.valueOf(port)).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
    // Any status, even 404 for /, counts as up, because only a failed connection makes http return
    // -1.
    waitFor(() -> http("GET", "http://127.0.0.1:" + port + "/", null) > 0, 60);
  }

  /**
   * Returns the status code, or -1 on any IOException such as a refused connection, so callers can
   * poll without try blocks.
   */
  private static int http(String method, String url, String json) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      if (json != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
      }
      // getResponseCode sends the request and returns error codes as well; it throws only on I/O
      // failure.
      return connection.getResponseCode();
    } catch (IOException e) {
      return -1;
    }
  }

  private static String read(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestProperty("Accept", "application/json");
    // getInputStream throws for an error status, and inside waitFor that exception ends the wait
    // at once.
    return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
    // Checks every 500 ms, so 60 seconds means up to 120 checks.
    for (int i = 0; i < seconds * 2; i++) {
      if (Boolean.TRUE.equals(condition.call())) {
        return;
      }
      Thread.sleep(500);
    }
    // An AssertionError fails the test the way an assertion does.
    throw new AssertionError("condition not met in " + seconds + " s");
  }

  private JSONObject ok(JSONObject answer) {
    // The whole answer becomes the failure message.
    assertTrue(answer.getBoolean("success"), answer.toJSONString());
    return answer;
  }

  /**
   * Type 1 is used with the Consul port and 2 with Eureka's 8761 below, and each registry gets the
   * Zipkin server as its trace source. The answer is not passed through ok, so callers can also
   * assert a refusal.
   */
  private JSONObject createRegister(int type, String name, int port) throws Exception {
    JSONObject register = new JSONObject();
    register.put("name", name);
    register.put("registerType", type);
    register.put("registerUrl", "127.0.0.1");
    register.put("registerPort", String.valueOf(port));
    register.put("zipkinUrl", "http://127.0.0.1:" + zipkinPort);
    register.put("remark", "solar test");
    return call(post("/v1/solar/registers").contentType(MediaType.APPLICATION_JSON).content(register.toJSONString()));
  }

  /** The service tree flattened, searched by serviceId. */
  private JSONObject service(String registerId, String serviceId, String param) throws Exception {
    // param narrows the tree by a search word; null is sent as an empty string.
    JSONArray nodes = ok(call(get("/v1/solar/services/findByRegister").param("registerId", registerId)
        .param("param", param == null ? "" : param))).getJSONArray("data");
    List<JSONObject> all = new ArrayList<>();
    for (int i = 0; i < nodes.size(); i++) {
      all.add(nodes.getJSONObject(i));
    }
    // Breadth-first flattening: the list grows while it is walked, so appended children are
    // visited too and every depth is reached. A root order with child stock gives [order, stock].
    for (int i = 0; i < all.size(); i++) {
      JSONArray children = all.get(i).getJSONArray("children");
      for (int j = 0; children != null && j < children.size(); j++) {
        all.add(children.getJSONObject(j));
      }
    }
    // Null when no node has that serviceId.
    return all.stream().filter(node -> serviceId.equals(node.getString("serviceId"))).findFirst().orElse(null);
  }

  private JSONArray urls(String serviceId, String param) throws Exception {
    // param filters the URLs; tests search by a word such as order and by a path such as /stock.
    return ok(call(get("/v1/solar/service/urls/findDetailsByService").param("serviceId", serviceId)
        .param("param", param))).getJSONArray("data");
  }

  /** Consul registry: add (the program registers itself), services/instances/relations/URLs/traces, change, find, delete (deregisters). */
  @Test
  void consulRegistryPullsServicesUrlsAndTraces() throws Exception {
    // The name is unique per run, since names must not repeat.
    String name = "consul" + System.nanoTime() % 100000;
    JSONObject register = ok(createRegister(1, name, consulPort)).getJSONObject("data");
    String registerId = register.getString("id");
    // Adding the registry registers the program itself with Consul under the service name
    // platform.
    assertTrue(read("http://127.0.0.1:" + consulPort + "/v1/agent/services").contains("\"Service\":\"platform\""));

    JSONObject order = service(registerId, "solar-order", null);
    JSONObject stock = service(registerId, "solar-stock", null);
    assertNotNull(order);
    assertNotNull(stock);
    // relation from Zipkin: solar-order calls solar-stock (the tree hangs stock under order)
    JSONArray relations = ok(call(get("/v1/solar/service/relations/findDetailsByRegisterId").param("registerId", registerId))).getJSONArray("data");
    // One relation, from the two spans sharing id b that link solar-order to solar-stock.
    assertEquals(1, relations.size());
    assertEquals("solar-order", relations.getJSONObject(0).getJSONObject("parent").getString("serviceId"));
    // The error count of 1 comes from the error tag on the solar-stock server span.
    assertEquals(1, relations.getJSONObject(0).getInteger("errorCount"));
    JSONArray instances = ok(call(get("/v1/solar/service/instances/findByService").param("serviceId", order.getString("id")))).getJSONArray("data");
    assertEquals(1, instances.size());
    assertEquals("127.0.0.1", instances.getJSONObject(0).getString("host"));

    // URLs from each instance's /v2/api-docs (pulled on the solar executor), searched in Elasticsearch
    waitFor(() -> urls(order.getString("id"), null).size() == 3, 60);
    // Both /orders operations match the word order; GET /stock does not.
    assertEquals(2, urls(order.getString("id"), "order").size());
    // The same word also finds solar-order in the service tree.
    assertNotNull(service(registerId, "solar-order", "order"));
    // A word that matches nothing removes the node from the tree.
    assertEquals(null, service(registerId, "solar-order", "nothing-like-this"));

    // traces from Zipkin: the chain /orders -> /stock, and the URL mapping it implies
    ok(call(get("/v1/solar/traces/init")));
    // /orders matches both GET and POST; the GET one is the URL the trace names.
    String ordersUrl = urls(order.getString("id"), "/orders").stream().map(JSONObject.class::cast)
        .filter(url -> "GET".equals(url.getString("method"))).findFirst().get().getString("id");
    JSONArray traces = ok(call(get("/v1/solar/traces/findDetailsByUrl").param("urlId", ordersUrl))).getJSONArray("data");
    assertEquals(1, traces.size());
    assertEquals(2, traces.getJSONObject(0).getJSONArray("spans").size());
    JSONArray mapped = ok(call(get("/v1/solar/service/urls/findByParentServiceAndChildService")
        .param("parentServiceId", order.getString("id")).param("childServiceId", stock.getString("id")))).getJSONArray("data");
    assertEquals(1, mapped.size());
    assertEquals("/stock", mapped.getJSONObject(0).getString("path"));
    JSONObject url = ok(call(get("/v1/solar/service/urls/findDetailsById").param("id", ordersUrl))).getJSONObject("data");
    // The optional query parameter state from the swagger docs is stored with the URL.
    assertEquals("state", url.getJSONArray("parameters").getJSONObject(0).getString("name"));

    // change: name and remark; address stays
    register.put("name", name + "x");
    register.put("remark", "changed");
    ok(call(patch("/v1/solar/registers").contentType(MediaType.APPLICATION_JSON).content(register.toJSONString())));
    JSONObject found = ok(call(get("/v1/solar/registers/findById").param("id", registerId))).getJSONObject("data");
    assertEquals("changed", found.getString("remark"));
    assertEquals("admin", found.getString("createAccount"));
    assertTrue(ok(call(get("/v1/solar/registers/findAll"))).getJSONArray("data").stream()
        .anyMatch(item -> registerId.equals(((JSONObject) item).getString("id"))));

    // delete: rows and documents go, the program deregisters from Consul. The clients are beans named after the
    // registry as it was added (a change of name does not rebuild them), so the name goes back first.
    register.put("name", name);
    ok(call(patch("/v1/solar/registers").contentType(MediaType.APPLICATION_JSON).content(register.toJSONString())));
    ok(call(delete("/v1/solar/registers/" + registerId)));
    // After deletion the program is no longer registered with Consul.
    assertFalse(read("http://127.0.0.1:" + consulPort + "/v1/agent/services").contains("\"Service\":\"platform\""));
    // The service's URL documents are removed along with the registry.
    assertEquals(0, urls(order.getString("id"), null).size());
    // findById still reports success, with no data.
    assertEquals(null, ok(call(get("/v1/solar/registers/findById").param("id", registerId))).get("data"));
  }

  /** Eureka registry: add (self-registration), services, an enabled service is not deleted, service change and the manual URL pull, delete. */
  @Test
  void eurekaRegistryAndServiceLifecycle() throws Exception {
    String name = "eureka" + System.nanoTime() % 100000;
    String registerId = ok(createRegister(2, name, 8761)).getJSONObject("data").getString("id");
    // Self-registration is polled for up to 60 seconds; the app is listed upper case as PLATFORM.
    waitFor(() -> read("http://127.0.0.1:8761/eureka/apps").contains("\"PLATFORM\""), 60);
    JSONObject stock = service(registerId, "solar-stock", null);
    assertNotNull(stock);
    // State 1 marks an enabled service, which the next call may not delete.
    assertEquals(1, stock.getInteger("state"));
    // a harmless mistake the code checks: an enabled service cannot be deleted
    assertFalse(call(delete("/v1/solar/services/deleteById").param("id", stock.getString("id"))).getBoolean("success"));
    // update the service's swagger path and name; the manual URL pull reads the new docs and keeps the known URLs
    waitFor(() -> urls(stock.getString("id"), null).size() == 3, 60);
    // Changes the name and the docs path. The instance address stays, so the new docs come from
    // the same HttpServer at /stock-docs.
    stock.put("serviceName", "stock service");
    stock.put("swaggerApi", "/stock-docs");
    JSONObject changed = ok(call(patch("/v1/solar/services").contentType(MediaType.APPLICATION_JSON)
        .content(JSON.toJSONString(stock)))).getJSONObject("data");
    assertEquals("stock service", changed.getString("serviceName"));
    ok(call(get("/v1/solar/service/urls/init")));
    // Four URLs: the three known ones are kept and PUT /stock from the new docs is added.
    waitFor(() -> urls(stock.getString("id"), null).size() == 4, 60);

    ok(call(delete("/v1/solar/registers/" + registerId)));
    // Deregistration from Eureka is polled as well.
    waitFor(() -> !read("http://127.0.0.1:8761/eureka/apps").contains("\"PLATFORM\""), 60);
  }

  /** The three scheduled pulls run through core's @DynamicTaskService scheduler; the manual service pull disables a departed service, which may then be deleted. */
  @Test
  void scheduledPullsRunThroughCoreScheduler() throws Exception {
    // Task codes are this package, the class's simple name and .init().
    String prefix = "com.torvevio.platform.solar.starter.service.internal.";
    // Cron expressions with a seconds field: every 5 minutes for services, hourly for URLs and
    // every 10 minutes for traces.
    String[][] tasks = {{"ServiceServiceImpl", "0 */5 * * * ?"}, {"ServiceUrlServiceImpl", "0 0 0/1 * * ?"},
        {"ServiceUrlTraceServiceImpl", "0 */10 * * * ?"}};
    for (String[] task : tasks) {
      JSONObject entity = ok(call(get("/v1/nebula/dynamicTasks/findByTaskCode").param("taskCode", prefix + task[0] + ".init()")))
          .getJSONObject("data");
      assertEquals(task[1], entity.getString("executeExpression"));
      // The bean invoked is named by the simple class name.
      assertEquals(task[0], entity.getString("invokeBeanName"));
    }
    String name = "sched" + System.nanoTime() % 100000;
    String registerId = ok(createRegister(1, name, consulPort)).getJSONObject("data").getString("id");
    // a service that appears in Consul after the registry was added is found by the 5-minute pull
    http("PUT", "http://127.0.0.1:" + consulPort + "/v1/agent/service/register",
        "{\"ID\":\"solar-bill-1\",\"Name\":\"solar-bill\",\"Address\":\"127.0.0.1\",\"Port\":" + target.getAddress().getPort() + "}");
    // Missing because the registry pulled its services before solar-bill was registered.
    assertEquals(null, service(registerId, "solar-bill", null));
    // Runs the stored task as the scheduler would, instead of waiting for its cron time.
    run(prefix + "ServiceServiceImpl.init()");
    JSONObject bill = service(registerId, "solar-bill", null);
    assertNotNull(bill);
    run(prefix + "ServiceUrlServiceImpl.init()");
    // solar-bill also points at the HttpServer, so it gets the same three URLs.
    waitFor(() -> urls(bill.getString("id"), null).size() == 3, 60);
    run(prefix + "ServiceUrlTraceServiceImpl.init()");
    // the manual pull: the service left Consul, so it is disabled, and a disabled service may be deleted
    http("PUT", "http://127.0.0.1:" + consulPort + "/v1/agent/service/deregister/solar-bill-1", null);
    ok(call(get("/v1/solar/services/init")));
    // State 0 after the manual pull marks the departed service as disabled.
    assertEquals(0, service(registerId, "solar-bill", null).getInteger("state"));
    ok(call(delete("/v1/solar/services/deleteById").param("id", bill.getString("id"))));
    assertEquals(null, service(registerId, "solar-bill", null));
    ok(call(delete("/v1/solar/registers/" + registerId)));
  }

  private void run(String taskCode) throws Exception {
    JSONObject data = ok(call(get("/v1/nebula/dynamicTasks/findByTaskCode").param("taskCode", taskCode))).getJSONObject("data");
    // Rebuilds the scheduler entity from the JSON answer and runs the DynamicTask on this thread
    // with the application context.
    new DynamicTask(data.toJavaObject(DynamicTaskSchedulerEntity.class), applicationContext).run();
  }

  /** Solar's init processes: solar enabled, its menu competences stored, stored registries get their clients again (as on a restart). */
  @Test
  void initProcessesAtStart() throws Exception {
    // The PlatformContext bean reports solar as enabled.
    assertTrue(applicationContext.getBean(PlatformContext.class).isEnableSolar());
    String competences = ok(call(get("/v1/nebula/competences/findByViewItem").param("viewItem", "true"))).getJSONArray("data").toJSONString();
    assertTrue(competences.contains("/solar/register") && competences.contains("/solar/service"), competences);
    String name = "init" + System.nanoTime() % 100000;
    String registerId = ok(createRegister(1, name, consulPort)).getJSONObject("data").getString("id");
    // Tears down the registry's clients while its row stays stored, leaving the state a restart
    // starts from.
    applicationContext.getBean(RegisterManager.class).destory(applicationContext.getBean(RegisterRepository.class).findById(registerId).get());
    // The discovery client bean is named after the registry: name-discover-client.
    assertFalse(applicationContext.containsBean(name + "-discover-client"));
    assertFalse(read("http://127.0.0.1:" + consulPort + "/v1/agent/services").contains("\"Service\":\"platform\""));
    // Rebuilds clients for the stored registries, which also registers the program with Consul
    // again.
    applicationContext.getBean(RegisterInitProcess.class).init();
    assertTrue(applicationContext.containsBean(name + "-discover-client"));
    assertTrue(read("http://127.0.0.1:" + consulPort + "/v1/agent/services").contains("\"Service\":\"platform\""));
    ok(call(delete("/v1/solar/registers/" + registerId)));
  }

  /** Mistakes the registry checks: an unsupported registry type and a duplicate name. */
  @Test
  void registryMistakesAreRefused() throws Exception {
    assertFalse(createRegister(3, "zk" + System.nanoTime() % 100000, 2181).getBoolean("success"));
    String name = "dup" + System.nanoTime() % 100000;
    String registerId = ok(createRegister(1, name, consulPort)).getJSONObject("data").getString("id");
    // A second registry with the same name is refused; the first one is then deleted.
    JSONObject duplicate = createRegister(1, name, consulPort);
    assertFalse(duplicate.getBoolean("success"));
    ok(call(delete("/v1/solar/registers/" + registerId)));
  }

  /** A root called from inside another root's tree (A->B, C->D, then B->C) stops being a root: one tree A-B-C-D. */
  @Test
  void relationTreeHasOneRootForAChain() {
    // Insertion-ordered maps and sets keep the relations in the order A->B, C->D, B->C.
    Map<String, ServiceEntity> services = new LinkedHashMap<>();
    for (String id : new String[] {"A", "B", "C", "D"}) {
      services.put(id, new ServiceEntity());
      services.get(id).setServiceId(id);
    }
    Set<ServiceRelationEntity> relations = new LinkedHashSet<>();
    for (String[] pair : new String[][] {{"A", "B"}, {"C", "D"}, {"B", "C"}}) {
      ServiceRelationEntity relation = new ServiceRelationEntity();
      relation.setParent(services.get(pair[0]));
      relation.setChild(services.get(pair[1]));
      relations.add(relation);
    }
    // Once B->C is seen, C's tree hangs under B, so C stops being a root and A is the only one
    // left.
    Set<ServiceEntity> roots = new ServiceRelationHandler(relations, new LinkedHashSet<>(services.values())).handle();
    assertEquals(1, roots.size());
    assertEquals("A", roots.iterator().next().getServiceId());
  }

  /** A URL's tag list naming a tag twice keeps it once, and the URL's tags save again. */
  @Test
  void repeatedTagIsKeptOnce() throws Exception {
    String registerId = ok(createRegister(1, "tags" + System.nanoTime() % 100000, consulPort)).getJSONObject("data").getString("id");
    JSONObject order = service(registerId, "solar-order", null);
    waitFor(() -> urls(order.getString("id"), null).size() == 3, 60);
    ServiceUrlTagService tagService = applicationContext.getBean(ServiceUrlTagService.class);
    ServiceUrlRepository urlRepository = applicationContext.getBean(ServiceUrlRepository.class);
    // The first of the service's three URLs.
    String urlId = urls(order.getString("id"), null).getJSONObject(0).getString("id");
    // The tag named twice is saved once.
    assertEquals(1, tagService.save(urlRepository.findById(urlId).get(), Arrays.asList("twice", "twice")).size());
    // Saving again for the same URL returns two tags for the two distinct names.
    assertEquals(2, tagService.save(urlRepository.findById(urlId).get(), Arrays.asList("twice", "once")).size());
    ok(call(delete("/v1/solar/registers/" + registerId)));
  }

  /** The docs drop an operation's tags: the manual URL pull clears the URL's stored tags. */
  @Test
  void droppedTagsAreCleared() throws Exception {
    String registerId = ok(createRegister(1, "untag" + System.nanoTime() % 100000, consulPort)).getJSONObject("data").getString("id");
    JSONObject stock = service(registerId, "solar-stock", null);
    waitFor(() -> urls(stock.getString("id"), null).size() == 3, 60);
    // Picks GET /stock, the operation the new docs leave without tags.
    String stockUrl = urls(stock.getString("id"), "/stock").stream().map(JSONObject.class::cast)
        .filter(url -> "GET".equals(url.getString("method"))).findFirst().get().getString("id");
    // Before the change the URL has its one tag, stock.
    assertEquals(1, ok(call(get("/v1/solar/service/urls/findDetailsById").param("id", stockUrl))).getJSONObject("data").getJSONArray("tags").size());
    // The new docs path serves GET /stock with no tags.
    stock.put("swaggerApi", "/untagged-docs");
    ok(call(patch("/v1/solar/services").contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(stock))));
    ok(call(get("/v1/solar/service/urls/init")));
    // The pull runs in the background, so the test waits until the summary from the new docs is
    // stored before checking the tags.
    waitFor(() -> "stock, untagged".equals(ok(call(get("/v1/solar/service/urls/findDetailsById").param("id", stockUrl)))
        .getJSONObject("data").getString("summary")), 60);
    JSONArray tags = ok(call(get("/v1/solar/service/urls/findDetailsById").param("id", stockUrl))).getJSONObject("data").getJSONArray("tags");
    // Either no tags array or an empty one passes.
    assertTrue(tags == null || tags.isEmpty(), String.valueOf(tags));
    ok(call(delete("/v1/solar/registers/" + registerId)));
  }

  /** A trace holding a local span (one without a kind) does not stop the trace pull. */
  @Test
  void traceWithALocalSpanIsPulled() throws Exception {
    // A span with no kind and no parentId, under a second trace id, stored before the registry is
    // added.
    http("POST", "http://127.0.0.1:" + zipkinPort + "/api/v2/spans", "[{\"traceId\":\"6b08294fc2e5d060\",\"id\":\"l\",\"name\":\"local\","
        + "\"timestamp\":" + System.currentTimeMillis() * 1000 + ",\"duration\":10,\"localEndpoint\":{\"serviceName\":\"solar-order\"},"
        + "\"tags\":{\"http.method\":\"GET\"}}]");
    String registerId = ok(createRegister(1, "trace" + System.nanoTime() % 100000, consulPort)).getJSONObject("data").getString("id");
    // The trace pull must still report success with the kindless span present.
    ok(call(get("/v1/solar/traces/init")));
    ok(call(delete("/v1/solar/registers/" + registerId)));
  }
}
