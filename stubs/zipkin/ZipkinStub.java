/*
 * Keeps reported spans in one in-memory list that lasts only while the process runs and answers
 * the Zipkin v2 reads from it, handling every request in turn under one lock.
 */
package stubs.zipkin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Zipkin server (solar reads service relations and call chains from it). A small
 * working HTTP replacement, JDK only, keeping spans in memory:
 * <ul>
 * <li>POST {prefix}/spans: takes a JSON array of v2 spans (as tracers report them)</li>
 * <li>GET {prefix}/traces?limit&amp;lookback&amp;endTs: the traces with a span in the window, newest
 * first, each as its list of spans</li>
 * <li>GET {prefix}/trace/{traceId}: the spans of one trace (404 when unknown)</li>
 * <li>GET {prefix}/dependencies?endTs&amp;lookback: one link parent service to child service for each
 * SERVER span whose parent span belongs to another service, with callCount and errorCount (error
 * tag)</li>
 * </ul>
 * {prefix} is /zipkin/api/v2 (the path solar calls under the registry's zipkin address) or /api/v2.
 * Times are as in Zipkin: span timestamps in microseconds, endTs and lookback in milliseconds.
 *
 * <p>Start: {@code java stubs/zipkin/ZipkinStub.java [port]} (default 9411, on 127.0.0.1; runs until
 * killed). Solar's tests start it themselves on a free port.
 */
public final class ZipkinStub {

  private static final List<Map<String, Object>> SPANS = new ArrayList<>();

  private ZipkinStub() {
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9411;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ZipkinStub::handle);
    server.start();
    System.out.println("zipkin stub on 127.0.0.1:" + port);
  }

  @SuppressWarnings("unchecked")
  private static synchronized void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.startsWith("/zipkin")) {
      path = path.substring("/zipkin".length());
    }
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    // The body is read only as uncompressed JSON; Zipkin also accepts gzip-encoded bodies and
    // protobuf spans, which here fail to parse.
    if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/v2/spans")) {
      for (Object span : (List<Object>) Json.parse(body)) {
        SPANS.add((Map<String, Object>) span);
      }
      reply(exchange, 202, "");
    } else if (path.equals("/api/v2/traces")) {
      // Only limit, endTs and lookback shape the result; Zipkin's other filters such as
      // serviceName, spanName and minDuration are ignored here, so every trace with a span in the
      // window can be returned.
      int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
      Map<String, List<Map<String, Object>>> traces = new LinkedHashMap<>();
      for (Map<String, Object> span : inWindow(query)) {
        traces.computeIfAbsent((String) span.get("traceId"), k -> new ArrayList<>());
      }
      for (Map<String, Object> span : SPANS) {
        if (traces.containsKey(span.get("traceId"))) {
          traces.get(span.get("traceId")).add(span);
        }
      }
      List<List<Map<String, Object>>> result = new ArrayList<>(traces.values());
      result.sort(Comparator.comparingLong((List<Map<String, Object>> trace) -> trace.stream()
          .mapToLong(ZipkinStub::timestamp).max().orElse(0)).reversed());
      reply(exchange, 200, Json.write(result.subList(0, Math.min(limit, result.size()))));
    } else if (path.startsWith("/api/v2/trace/")) {
      // The trace ID is compared as an exact string, while Zipkin lower-cases and checks it first,
      // so an upper-case ID gives 404 here.
      String traceId = path.substring("/api/v2/trace/".length());
      List<Map<String, Object>> trace = new ArrayList<>();
      for (Map<String, Object> span : SPANS) {
        if (traceId.equals(span.get("traceId"))) {
          trace.add(span);
        }
      }
      reply(exchange, trace.isEmpty() ? 404 : 200, trace.isEmpty() ? "" : Json.write(trace));
    } else if (path.equals("/api/v2/dependencies")) {
      // endTs may be left out here and defaults to now, whereas Zipkin requires it. Links come
      // only from SERVER spans whose parent span is found by ID, not also from CLIENT spans that
      // call an uninstrumented service, as Zipkin's linker makes them.
      reply(exchange, 200, Json.write(dependencies(inWindow(query))));
    } else {
      reply(exchange, 404, "");
    }
  }

  /**
   * Spans whose timestamp (microseconds) lies in [endTs - lookback, endTs] (milliseconds).
   */
  private static List<Map<String, Object>> inWindow(Map<String, String> query) {
    long endTs = Long.parseLong(query.getOrDefault("endTs", String.valueOf(System.currentTimeMillis())));
    long lookback = Long.parseLong(query.getOrDefault("lookback", String.valueOf(86400000L)));
    List<Map<String, Object>> spans = new ArrayList<>();
    for (Map<String, Object> span : SPANS) {
      long millis = timestamp(span) / 1000;
      if (millis >= endTs - lookback && millis <= endTs) {
        spans.add(span);
      }
    }
    return spans;
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> dependencies(List<Map<String, Object>> spans) {
    Map<String, Map<String, Object>> byId = new HashMap<>();
    for (Map<String, Object> span : SPANS) {
      byId.put(span.get("traceId") + "/" + span.get("id") + "/" + span.get("kind"), span);
    }
    Map<String, Map<String, Object>> links = new LinkedHashMap<>();
    for (Map<String, Object> span : spans) {
      if (!"SERVER".equals(span.get("kind")) || span.get("parentId") == null) {
        continue;
      }
      Map<String, Object> parent = null;
      for (String kind : new String[] {"CLIENT", "SERVER"}) {
        if (parent == null) {
          parent = byId.get(span.get("traceId") + "/" + span.get("parentId") + "/" + kind);
        }
      }
      String child = service(span);
      String caller = parent == null ? null : service(parent);
      if (caller == null || child == null || caller.equals(child)) {
        continue;
      }
      Map<String, Object> link = links.computeIfAbsent(caller + "->" + child, k -> {
        Map<String, Object> created = new LinkedHashMap<>();
        created.put("parent", caller);
        created.put("child", child);
        created.put("callCount", 0L);
        created.put("errorCount", 0L);
        return created;
      });
      link.put("callCount", (Long) link.get("callCount") + 1);
      Map<String, Object> tags = (Map<String, Object>) span.get("tags");
      if (tags != null && tags.get("error") != null) {
        link.put("errorCount", (Long) link.get("errorCount") + 1);
      }
    }
    return new ArrayList<>(links.values());
  }

  @SuppressWarnings("unchecked")
  private static String service(Map<String, Object> span) {
    Map<String, Object> endpoint = (Map<String, Object>) span.get("localEndpoint");
    return endpoint == null ? null : (String) endpoint.get("serviceName");
  }

  private static long timestamp(Map<String, Object> span) {
    Object timestamp = span.get("timestamp");
    return timestamp == null ? 0 : ((Number) timestamp).longValue();
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> query = new HashMap<>();
    if (raw == null) {
      return query;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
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
