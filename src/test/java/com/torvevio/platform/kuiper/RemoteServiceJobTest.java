/*
 * Starts a small JDK HttpServer on a free loopback port before each test and stops it afterwards,
 * so remote service addresses point at a real endpoint. An address is created with a test call to
 * "/echo"; services on it are then created, executed and paged by address code or alias. The echo
 * handler sends back the query it received, so tests can see exactly which parameters reached it.
 * Two further tests check the item keys of an imported template and that an address ending in a
 * slash is refused.
 */
package com.torvevio.platform.kuiper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Remote service addresses and remote services /v1/kuiper/remoteServiceAddress, /remoteService:
 * an address on this machine (an HTTP server of the test) and a service on it that is executed.
 */
class RemoteServiceJobTest extends KuiperTestBase {

  /**
   * Created anew before each test and stopped after it.
   */
  private HttpServer server;

  /**
   * Base URL with no trailing slash. Since startServer sets it before each test, a change made
   * inside one test does not carry over.
   */
  private String address;

  @BeforeEach
  void startServer() throws Exception {
    // Port 0 lets the system choose a free port; backlog 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // answers GET only (as a plain file server does), with the query string it was called with
    server.createContext("/echo", exchange -> {
      // Any method other than GET gets 405 with no body, length -1.
      if (!"GET".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(405, -1);
        exchange.close();
        return;
      }
      String query = exchange.getRequestURI().getQuery();
      // A missing query becomes the empty string. For "who=b" the answer is
      // {"query":"who=b","size":2}. The query is placed into the JSON unescaped.
      byte[] answer = ("{\"query\":\"" + (query == null ? "" : query) + "\",\"size\":2}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // The length must be the UTF-8 byte count, which differs from the character count once
      // non-ASCII text is echoed.
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
    // The port is read after binding, as the system chose it.
    address = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  /**
   * testJson names a GET on "/echo", the only path the local server answers.
   */
  private JSONObject createAddress(String code) throws Exception {
    JSONObject entity = new JSONObject();
    entity.put("code", code);
    entity.put("alias", code + "-alias");
    entity.put("protocolType", "http");
    entity.put("connectionType", "1");
    entity.put("address", address);
    entity.put("addressStatus", 2);
    JSONObject test = new JSONObject();
    test.put("RequestMethod", "GET");
    test.put("Interface", "/echo");
    return call(post("/v1/kuiper/remoteServiceAddress").param("entity", entity.toJSONString()).param("testJson", test.toJSONString()));
  }

  /**
   * Builds the entity without sending it. The nested address carries both the id and the URL.
   */
  private JSONObject remoteService(String code, String addressId) {
    JSONObject entity = new JSONObject();
    entity.put("code", code);
    entity.put("requestURL", "/echo");
    entity.put("requestMethod", "GET");
    entity.put("requestAccept", "application/json");
    entity.put("acceptContentType", "application/json");
    JSONObject remoteAddress = new JSONObject();
    remoteAddress.put("id", addressId);
    remoteAddress.put("address", address);
    entity.put("remoteServiceAddress", remoteAddress);
    return entity;
  }

  @Test
  void addressAndServiceCalledOnThisMachine() throws Exception {
    String code = "rs" + System.nanoTime();
    JSONObject created = createAddress(code);
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    String addressId = created.getJSONObject("data").getString("id");

    // RequestParam declares the nullable field "who", and RequestParamValue holds the value given
    // at creation.
    String paramJson = "{\"RequestParam\":[{\"fieldName\":\"who\",\"nullable\":true}],\"RequestParamValue\":{\"who\":\"a\"}}";
    JSONObject service = call(post("/v1/kuiper/remoteService").param("entity", remoteService(code, addressId).toJSONString())
        .param("paramJson", paramJson));
    assertTrue(service.getBooleanValue("success"), service.toJSONString());
    JSONObject other = call(post("/v1/kuiper/remoteService").param("entity", remoteService(code + "b", addressId).toJSONString())
        .param("paramJson", paramJson));
    assertTrue(other.getBooleanValue("success"), other.toJSONString());

    // Executing with "who" set to "b" is expected to reach the server as the query "who=b".
    JSONObject executed = call(post("/v1/kuiper/remoteService/execute").param("remoteServiceId", service.getJSONObject("data").getString("id"))
        .param("paramJson", "{\"RequestParamValue\":{\"who\":\"b\"}}"));
    assertEquals("who=b", executed.getJSONObject("data").getString("query"), executed.toJSONString());
    // a value in Chinese reaches the service as it was given
    executed = call(post("/v1/kuiper/remoteService/execute").param("remoteServiceId", service.getJSONObject("data").getString("id"))
        .param("paramJson", "{\"RequestParamValue\":{\"who\":\"张三\"}}"));
    // getQuery returns the decoded query, so the comparison uses the plain characters whatever
    // percent-encoding was sent.
    assertEquals("who=张三", executed.getJSONObject("data").getString("query"), executed.toJSONString());
  }

  @Test
  void servicesPagedByAddressCodeOrAlias() throws Exception {
    String code = "rs" + System.nanoTime();
    String addressId = createAddress(code).getJSONObject("data").getString("id");
    JSONObject service = call(post("/v1/kuiper/remoteService").param("entity", remoteService(code, addressId).toJSONString())
        .param("paramJson", "{\"RequestParam\":[{\"fieldName\":\"who\",\"nullable\":true}],\"RequestParamValue\":{\"who\":\"a\"}}"));
    assertTrue(service.getBooleanValue("success"), service.toJSONString());

    // the address's alias is the code with a suffix; each filter finds the service, an unknown alias none
    for (String[] filter : new String[][] {{code, ""}, {"", code + "-alias"}, {"", "no-" + code}}) {
      // Filters not in use are sent as empty strings.
      JSONObject page = call(get("/v1/kuiper/remoteService/queryPage").param("remoteServiceType", "0")
          .param("addressCode", filter[0]).param("addressAlias", filter[1]).param("requestMethod", ""));
      assertTrue(page.getBooleanValue("success"), page.toJSONString());
      JSONArray content = page.getJSONObject("data").getJSONArray("content");
      // Only the "no-" alias is expected to find nothing; the code and the real alias each find
      // the one service.
      assertEquals(filter[1].startsWith("no-") ? 0 : 1, content.size(), page.toJSONString());
    }
  }

  @Test
  void importedTemplateItemsHaveTheirOwnKeys() throws Exception {
    // the visibility model has two sub-tables (attributes, buttons): each gets its own key
    String id = staticTemplateWithLayout("com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity", "k" + System.nanoTime(), "{}")
        .getString("id");
    JSONArray fields = call(get("/v1/kuiper/remoteService/importTemplate").param("templateEntityId", id)).getJSONArray("data");
    // Comparing the list size with the number of distinct keys fails as soon as any key repeats.
    assertEquals(fields.size(), fields.stream().map(f -> ((JSONObject) f).getString("key")).distinct().count(), fields.toJSONString());
  }

  @Test
  void addressEndingWithSlashIsRefused() throws Exception {
    // Appending "/" to the shared field affects only this test, as the next startServer resets it.
    address = address + "/";
    JSONObject answer = createAddress("rs" + System.nanoTime());
    assertFalse(answer.getBooleanValue("success"));
    assertTrue(answer.getString("errorMsg").contains("不能以 / 号结尾"), answer.toJSONString());
  }
}
