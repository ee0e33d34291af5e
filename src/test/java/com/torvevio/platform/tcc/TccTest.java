package com.torvevio.platform.tcc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.TccClientExample;
import com.torvevio.platform.TccServerApplication;
import com.torvevio.platform.tcc.client.network.NetworkContent;
import com.torvevio.platform.tcc.client.service.TransactionContextService;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.SelfKey;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The tcc jobs from their own starts: two coordinators (TccServerApplication, each in a JVM of its
 * own, since its state is JVM-wide) and the client example in this JVM, pointed at both. Needs the
 * MariaDB and Redis of .ci/services, and no other tcc server holding the election lock.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TccTest {

  private static final Duration WAIT = Duration.ofSeconds(90);

  /** The context key of the commit's and cancel's answers: the method with its parameters. */
  private static final String PAY = "pay(java.lang.String,int)";

  private static final HttpClient HTTP = HttpClient.newHttpClient();

  /** tcc (tcp) and REST ports of the two servers, by index. */
  private static final int[] TCC_PORTS = new int[2];

  private static final int[] HTTP_PORTS = new int[2];

  private static final Process[] SERVERS = new Process[2];

  private static ConfigurableApplicationContext client;

  @BeforeAll
  static void startServersAndClient() throws Exception {
    File dir = new File("target/tcc-test/" + System.currentTimeMillis());
    dir.mkdirs();
    for (int i = 0; i < 2; i++) {
      TCC_PORTS[i] = freePort();
      HTTP_PORTS[i] = freePort();
      SERVERS[i] = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-cp", System.getProperty("java.class.path"), TccServerApplication.class.getName(),
          "--server.port=" + HTTP_PORTS[i], "--tcc.server.port=" + TCC_PORTS[i],
          "--tcc.repository.path=" + new File(dir, "leveldb-" + i).getAbsolutePath())
          .redirectErrorStream(true).redirectOutput(new File(dir, "server-" + i + ".log")).start();
    }
    // the servers outlive every test here; they go with this JVM
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      for (Process server : SERVERS) {
        server.destroyForcibly();
      }
    }));
    // both listen once their election is decided (master or standby)
    for (int port : TCC_PORTS) {
      waitFor(() -> listens(port), ok -> ok, Duration.ofSeconds(180));
    }
    client = new SpringApplicationBuilder(TccClientExample.class)
        .properties("spring.config.name=tcc-client")
        .run("--server.port=0", "--tcc.client.serverIps=127.0.0.1,127.0.0.1",
            "--tcc.client.serverPorts=" + TCC_PORTS[0] + "," + TCC_PORTS[1]);
  }

  @AfterAll
  static void closeClient() {
    if (client != null) {
      client.close();
    }
  }

  @Test
  @Order(1)
  @Timeout(120)
  void serverElectsListensAndGivesTheClientItsLease() throws Exception {
    // the master answers the client's heartbeat: the client takes that channel as its master
    int master = masterIndex(-1);
    assertEquals(NetworkContent.ConfirmState.CONFIRMED, NetworkContent.getConfirmState());
    // both servers listen and serve their read routes
    assertTrue(listens(TCC_PORTS[1 - master]));
    JSONObject none = get(master, "/v1/transactionInstances/findById?uuid=no-such-instance");
    assertTrue(none.getBooleanValue("success"));
    assertNull(none.get("data"));
    // a blank id finds nothing
    assertNull(get(master, "/v1/transactionContexts/findByInstanceId?uuid=%20").get("data"));
    assertNull(get(master, "/v1/tasks/findByInstanceId?instanceId=%20").get("data"));
  }

  @Test
  @Order(2)
  @Timeout(120)
  void successfulTryCommits() throws Exception {
    int master = masterIndex(-1);
    String uuid = payService().pay("order-1", 10);
    JSONObject instance = waitForInstance(master, uuid, "SUCCESS_DONE");
    assertNotNull(instance.get("commitTime"));
    // the commit service ran with the try's arguments; its answer is kept under the method
    JSONObject context = waitFor(() -> get(master, "/v1/transactionContexts/findByInstanceId?uuid=" + uuid)
        .getJSONObject("data"), data -> data != null && data.containsKey(PAY), WAIT);
    assertEquals("paid order-1 10", context.getString(PAY));
  }

  @Test
  @Order(3)
  @Timeout(120)
  void failingTryCancels() throws Exception {
    int master = masterIndex(-1);
    IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
        () -> payService().pay("order-2 & co=1%", 0));
    String uuid = error.getMessage().replaceAll(".*tcc instance (\\S+)\\)$", "$1");
    JSONObject instance = waitForInstance(master, uuid, "FAIL_DONE");
    // the reason reaches the server once decoded, '&', '=' and '%' included
    assertEquals(error.getMessage(), instance.getString("errorMsg"));
    assertNotNull(instance.get("cancelTime"));
    JSONObject context = waitFor(() -> get(master, "/v1/transactionContexts/findByInstanceId?uuid=" + uuid)
        .getJSONObject("data"), data -> data != null && data.containsKey(PAY), WAIT);
    assertEquals("refunded order-2 & co=1% 0", context.getString(PAY));
  }

  @Test
  @Order(4)
  @Timeout(120)
  void contextSetInTheTryIsReadBack() throws Exception {
    String uuid = payService().pay("order-3", 5);
    TransactionContextService contexts = client.getBean(TransactionContextService.class);
    // set() only pushes; the read asks the server and waits for its answer
    JSONObject context = waitFor(() -> contexts.findByInstanceId(uuid),
        data -> data != null && data.containsKey(PAY), WAIT);
    assertEquals("order-3", context.getString("order"));
    assertEquals("paid order-3 5", context.getString(PAY));
    // no instance id: nothing is asked
    assertNull(contexts.findByInstanceId(" "));
  }

  @Test
  @Order(5)
  @Timeout(120)
  void readRoutesShowATransaction() throws Exception {
    int master = masterIndex(-1);
    String uuid = payService().pay("order-4", 7);
    waitForInstance(master, uuid, "SUCCESS_DONE");
    JSONArray tasks = get(master, "/v1/tasks/findByInstanceId?instanceId=" + uuid).getJSONArray("data");
    assertEquals(1, tasks.size());
    JSONObject task = tasks.getJSONObject(0);
    assertEquals(uuid, task.getString("transactionId"));
    assertTrue(task.getString("method").endsWith("PayService#pay(java.lang.String,int)"));
    assertEquals("tcc-client-example", task.getString("serviceGroup"));
    // only the master keeps transactions: the standby knows nothing of it
    assertNull(get(1 - master, "/v1/transactionInstances/findById?uuid=" + uuid).get("data"));
  }

  @Test
  @Order(6)
  @Timeout(240)
  void standbyTakesOverWhenTheMasterStops() throws Exception {
    int master = masterIndex(-1);
    SERVERS[master].destroy();
    SERVERS[master].waitFor();
    // the standby wins the election once the lock lapses; the client re-elects when its lease on
    // the old master ends
    int newMaster = masterIndex(master);
    assertEquals(1 - master, newMaster);
    String uuid = payService().pay("order-5", 3);
    waitForInstance(newMaster, uuid, "SUCCESS_DONE");
  }

  /** A receipt that arrives before the requesting thread has parked still reaches the request. */
  @Test
  @Timeout(120)
  void receiptBeforeTheParkReachesTheRequest() {
    NetworkContent.ParkingTarget target = new NetworkContent.ParkingTarget(null);
    NetworkResponse response = new NetworkResponse();
    NetworkContent.parking("early-receipt", target, ready -> NetworkContent.unpark("early-receipt", response));
    assertSame(response, target.getResponse());
  }

  @Test
  @Order(7)
  @Timeout(30)
  void answeredRequestsAreTakenBeforeWaitingOnes() {
    PriorityNotifyBlockingMapQueue<String, SelfKey, NetworkResponse> queue = new PriorityNotifyBlockingMapQueue<>(
        Comparator.comparing(SelfKey::getKey));
    for (String key : new String[] {"b", "c", "d"}) {
      queue.offer(request(key));
    }
    queue.mapping("b", new NetworkResponse());
    queue.mapping("d", new NetworkResponse());
    // a later request that sorts first still waits below the answered ones
    queue.offer(request("a"));
    Set<String> taken = new HashSet<>();
    for (int i = 0; i < 2; i++) {
      taken.add(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> queue.takeNode()).getKey());
    }
    assertEquals(Set.of("b", "d"), taken);
  }

  private static SelfKey request(String key) {
    return new SelfKey() {
      @Override
      public String getKey() {
        return key;
      }

      @Override
      public boolean mapping(CharSequence mappingKey, NetworkResponse mapping) {
        return true;
      }
    };
  }

  private static TccClientExample.PayService payService() {
    return client.getBean(TccClientExample.PayService.class);
  }

  /** Index of the server the client holds as its master (other than the given one). */
  private static int masterIndex(int not) throws Exception {
    Channel channel = waitFor(NetworkContent::getMasterChannel,
        c -> c != null && c.isActive() && port(c) != (not < 0 ? -1 : TCC_PORTS[not]),
        Duration.ofSeconds(not < 0 ? 90 : 180));
    return port(channel) == TCC_PORTS[0] ? 0 : 1;
  }

  private static int port(Channel channel) {
    return ((InetSocketAddress) channel.remoteAddress()).getPort();
  }

  private static JSONObject waitForInstance(int server, String uuid, String status) throws Exception {
    return waitFor(() -> get(server, "/v1/transactionInstances/findById?uuid=" + uuid).getJSONObject("data"),
        data -> data != null && status.equals(data.getString("status")), WAIT);
  }

  /** A read route's answer, which must be a success. */
  private static JSONObject get(int server, String path) {
    JSONObject answer;
    try {
      HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HTTP_PORTS[server] + path))
          .timeout(Duration.ofSeconds(20)).build();
      answer = JSON.parseObject(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body());
    } catch (IOException | InterruptedException e) {
      throw new IllegalStateException(e);
    }
    assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
    return answer;
  }

  private static <T> T waitFor(Supplier<T> probe, Predicate<T> done, Duration limit) throws InterruptedException {
    long end = System.nanoTime() + limit.toNanos();
    T value = probe.get();
    while (!done.test(value)) {
      assertTrue(System.nanoTime() < end, "gave up waiting, last value: " + value);
      Thread.sleep(500);
      value = probe.get();
    }
    return value;
  }

  private static boolean listens(int port) {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
