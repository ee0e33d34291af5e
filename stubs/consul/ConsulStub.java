/*
 * Keeps registered services in one insertion-ordered map keyed by service ID, with a single global
 * index raised on each register and deregister. One synchronized handler dispatches by method and
 * path, and Json parses request bodies and writes the answers.
 */
package stubs.consul;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a Consul agent (solar's registry type 1; Consul is not in Debian and the embedded
 * Consul libraries download a binary at run time). A small working HTTP replacement, JDK only, that
 * keeps an in-memory service catalog and answers just the endpoints solar's Consul client calls:
 * <ul>
 * <li>PUT /v1/agent/service/register (NewService JSON), PUT /v1/agent/service/deregister/{id},
 * PUT /v1/agent/check/pass/{checkId}</li>
 * <li>GET /v1/catalog/services (name to tags), GET /v1/health/service/{name} (instances with a
 * passing check), GET /v1/agent/services (the registered services, by id)</li>
 * </ul>
 * Every answer carries the X-Consul-Index / X-Consul-Knownleader / X-Consul-Lastcontact headers.
 *
 * <p>Start: {@code java stubs/consul/ConsulStub.java [port]} (default 8500, on 127.0.0.1; runs
 * until killed). Solar's tests start it themselves on a free port.
 */
public final class ConsulStub {

  private static final Map<String, Map<String, Object>> SERVICES = new LinkedHashMap<>();

  private static final AtomicLong INDEX = new AtomicLong(1);

  private ConsulStub() {
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8500;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ConsulStub::handle);
    server.start();
    System.out.println("consul stub on 127.0.0.1:" + port);
  }

  @SuppressWarnings("unchecked")
  private static synchronized void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    // Only the path is read, so the index and wait parameters are ignored and every GET answers at
    // once, unlike Consul, which holds a blocking query open until the index moves.
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if ("PUT".equals(method) && path.equals("/v1/agent/service/register")) {
      Map<String, Object> service = (Map<String, Object>) Json.parse(body);
      String id = service.get("ID") != null ? (String) service.get("ID") : (String) service.get("Name");
      SERVICES.put(id, service);
      INDEX.incrementAndGet();
      reply(exchange, 200, "");
    } else if ("PUT".equals(method) && path.startsWith("/v1/agent/service/deregister/")) {
      // An unknown ID still gets 200 and raises the index, whereas Consul answers with an error.
      SERVICES.remove(path.substring("/v1/agent/service/deregister/".length()));
      INDEX.incrementAndGet();
      reply(exchange, 200, "");
    } else if ("PUT".equals(method) && path.startsWith("/v1/agent/check/pass/")) {
      // The check ID is ignored and nothing is recorded, unlike Consul, which marks that TTL check
      // passing and rejects an unknown one.
      reply(exchange, 200, "");
    } else if ("GET".equals(method) && path.equals("/v1/catalog/services")) {
      Map<String, Object> catalog = new LinkedHashMap<>();
      catalog.put("consul", new ArrayList<>());
      for (Map<String, Object> service : SERVICES.values()) {
        catalog.put((String) service.get("Name"), service.get("Tags") == null ? new ArrayList<>() : service.get("Tags"));
      }
      reply(exchange, 200, Json.write(catalog));
    } else if ("GET".equals(method) && path.startsWith("/v1/health/service/")) {
      String name = path.substring("/v1/health/service/".length());
      List<Object> entries = new ArrayList<>();
      for (Map.Entry<String, Map<String, Object>> item : SERVICES.entrySet()) {
        Map<String, Object> service = item.getValue();
        if (name.equals(service.get("Name"))) {
          // Every instance gets one passing check; the passing filter and any real check state are
          // ignored. Consul also lists the node's serfHealth check.
          entries.add(healthEntry(item.getKey(), service));
        }
      }
      reply(exchange, 200, Json.write(entries));
    } else if ("GET".equals(method) && path.equals("/v1/agent/services")) {
      Map<String, Object> services = new LinkedHashMap<>();
      for (Map.Entry<String, Map<String, Object>> item : SERVICES.entrySet()) {
        services.put(item.getKey(), agentService(item.getKey(), item.getValue()));
      }
      reply(exchange, 200, Json.write(services));
    } else {
      reply(exchange, 404, "");
    }
  }

  private static Map<String, Object> agentService(String id, Map<String, Object> service) {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("ID", id);
    out.put("Service", service.get("Name"));
    out.put("Tags", service.get("Tags") == null ? new ArrayList<>() : service.get("Tags"));
    out.put("Address", service.get("Address") == null ? "127.0.0.1" : service.get("Address"));
    out.put("Meta", service.get("Meta") == null ? new LinkedHashMap<>() : service.get("Meta"));
    out.put("Port", service.get("Port"));
    out.put("EnableTagOverride", Boolean.FALSE);
    // Both indexes are the current global index, not the per-service values Consul keeps.
    out.put("CreateIndex", INDEX.get());
    out.put("ModifyIndex", INDEX.get());
    return out;
  }

  private static Map<String, Object> healthEntry(String id, Map<String, Object> service) {
    Map<String, Object> node = new LinkedHashMap<>();
    node.put("ID", "stub-node");
    node.put("Node", "stub");
    node.put("Address", "127.0.0.1");
    node.put("Datacenter", "dc1");
    node.put("TaggedAddresses", new LinkedHashMap<>());
    node.put("Meta", new LinkedHashMap<>());
    Map<String, Object> check = new LinkedHashMap<>();
    check.put("Node", "stub");
    check.put("CheckID", "service:" + id);
    check.put("Name", "Service check");
    check.put("Status", "passing");
    check.put("Output", "");
    check.put("ServiceID", id);
    check.put("ServiceName", service.get("Name"));
    List<Object> checks = new ArrayList<>();
    checks.add(check);
    Map<String, Object> entry = new LinkedHashMap<>();
    entry.put("Node", node);
    entry.put("Service", agentService(id, service));
    entry.put("Checks", checks);
    return entry;
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.getResponseHeaders().add("X-Consul-Index", String.valueOf(INDEX.get()));
    exchange.getResponseHeaders().add("X-Consul-Knownleader", "true");
    exchange.getResponseHeaders().add("X-Consul-Lastcontact", "0");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
    exchange.close();
  }

  /** Minimal JSON reader/writer (objects become LinkedHashMap, arrays ArrayList, numbers Long or Double). */
  static final class Json {
    private final String s;
    private int i;

    private Json(String s) {
      this.s = s;
    }

    static Object parse(String text) {
      Json json = new Json(text);
      json.ws();
      return json.value();
    }

    private void ws() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
    }

    private Object value() {
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> map = new LinkedHashMap<>();
        i++;
        ws();
        if (s.charAt(i) == '}') {
          i++;
          return map;
        }
        while (true) {
          ws();
          String key = string();
          ws();
          i++; // ':'
          ws();
          map.put(key, value());
          ws();
          if (s.charAt(i++) == '}') {
            return map;
          }
        }
      }
      if (c == '[') {
        List<Object> list = new ArrayList<>();
        i++;
        ws();
        if (s.charAt(i) == ']') {
          i++;
          return list;
        }
        while (true) {
          ws();
          list.add(value());
          ws();
          if (s.charAt(i++) == ']') {
            return list;
          }
        }
      }
      if (c == '"') {
        return string();
      }
      if (s.startsWith("true", i)) {
        i += 4;
        return Boolean.TRUE;
      }
      if (s.startsWith("false", i)) {
        i += 5;
        return Boolean.FALSE;
      }
      if (s.startsWith("null", i)) {
        i += 4;
        return null;
      }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
        i++;
      }
      String number = s.substring(start, i);
      return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private String string() {
      StringBuilder out = new StringBuilder();
      i++;
      while (s.charAt(i) != '"') {
        char c = s.charAt(i++);
        if (c == '\\') {
          char e = s.charAt(i++);
          switch (e) {
            case 'n': out.append('\n'); break;
            case 't': out.append('\t'); break;
            case 'r': out.append('\r'); break;
            case 'b': out.append('\b'); break;
            case 'f': out.append('\f'); break;
            case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
            default: out.append(e);
          }
        } else {
          out.append(c);
        }
      }
      i++;
      return out.toString();
    }

    static String write(Object value) {
      StringBuilder out = new StringBuilder();
      write(value, out);
      return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(Object value, StringBuilder out) {
      if (value == null) {
        out.append("null");
      } else if (value instanceof Map) {
        out.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
          if (!first) {
            out.append(',');
          }
          first = false;
          write(entry.getKey(), out);
          out.append(':');
          write(entry.getValue(), out);
        }
        out.append('}');
      } else if (value instanceof Collection) {
        out.append('[');
        boolean first = true;
        for (Object item : (Collection<Object>) value) {
          if (!first) {
            out.append(',');
          }
          first = false;
          write(item, out);
        }
        out.append(']');
      } else if (value instanceof String) {
        out.append('"');
        for (char c : ((String) value).toCharArray()) {
          if (c == '"' || c == '\\') {
            out.append('\\').append(c);
          } else if (c < 0x20) {
            out.append(String.format("\\u%04x", (int) c));
          } else {
            out.append(c);
          }
        }
        out.append('"');
      } else {
        out.append(value);
      }
    }
  }
}
