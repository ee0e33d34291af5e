/*
 * Tests environment variables, remote service addresses, remote services and the system theme by
 * calling their services directly rather than through HTTP. For the remote service, a local JDK
 * HttpServer plays the endpoint that creation calls. Keys and codes take a nanoTime suffix so that
 * rows stored by earlier runs never clash. Each test checks what a save or create returns, a
 * lookup, and the inputs that are refused.
 */
package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.core.entity.EnvironmentVariableEntity;
import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;
import com.torvevio.platform.core.service.EnvironmentVariableService;
import com.torvevio.platform.core.service.RemoteServiceAddressService;
import com.torvevio.platform.core.service.RemoteServiceService;
import com.torvevio.platform.core.service.SystemThemeService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Principal;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

/** Environment variables, remote service addresses and services, and the system theme through their services. */
class EnvironmentRemoteThemeJobTest extends PlatformTestBase {

  @Autowired
  private EnvironmentVariableService environmentVariableService;

  @Autowired
  private RemoteServiceAddressService remoteServiceAddressService;

  @Autowired
  private RemoteServiceService remoteServiceService;

  @Autowired
  private SystemThemeService systemThemeService;

  @Test
  void environmentVariables() {
    String key = "env" + System.nanoTime();
    EnvironmentVariableEntity env = new EnvironmentVariableEntity();
    env.setParamCode(key);
    env.setParamKey(key);
    env.setParamValue("1");
    env.setParamType("01");
    // paramStatus is not set here, yet the saved variable comes back with status 1.
    EnvironmentVariableEntity saved = environmentVariableService.save(env);
    assertEquals(1, saved.getParamStatus());
    saved.setParamValue("2");
    // Saving the entity that now has an id changes the value in place, and findByKey reads the new
    // one.
    environmentVariableService.save(saved);
    assertEquals("2", environmentVariableService.findByKey(key).getParamValue());
    // disable returns the variable with status 0.
    assertEquals(0, environmentVariableService.disable(saved.getId()).getParamStatus());
    // A search by this run's key finds exactly the one variable.
    assertEquals(1, environmentVariableService.findByConditions(key, null, null, null, 0, PageRequest.of(0, 10)).getTotalElements());

    // a second variable with the same key is refused, and so is changing the key
    EnvironmentVariableEntity twin = new EnvironmentVariableEntity();
    twin.setParamKey(key);
    twin.setParamValue("3");
    // twin has no id but reuses the key, so saving it throws.
    assertThrows(IllegalArgumentException.class, () -> environmentVariableService.save(twin));
    saved.setParamKey(key + "x");
    // Saving the stored variable with a different key throws as well.
    assertThrows(IllegalArgumentException.class, () -> environmentVariableService.save(saved));
    environmentVariableService.delete(saved.getId());
    // After delete, findByKey returns null.
    assertEquals(null, environmentVariableService.findByKey(key));
  }

  @Test
  void remoteServiceAddresses() {
    String code = "remote" + System.nanoTime();
    RemoteServiceAddressEntity address = new RemoteServiceAddressEntity();
    address.setCode(code);
    address.setAlias(code);
    address.setProtocolType("http");
    address.setConnectionType("1");
    address.setAddress("http://127.0.0.1:1");
    // The address starts with status 2, and enable below turns it to 1.
    address.setAddressStatus(2);
    remoteServiceAddressService.create(address);
    assertEquals(code, remoteServiceAddressService.findByCode(code).getAlias());
    assertEquals(1, remoteServiceAddressService.findByConditions(code, null, PageRequest.of(0, 10)).getTotalElements());
    assertEquals(1, remoteServiceAddressService.enable(remoteServiceAddressService.findByCode(code).getId()).getAddressStatus());

    // an address ending in "/" is refused
    RemoteServiceAddressEntity slash = new RemoteServiceAddressEntity();
    slash.setCode(code + "s");
    slash.setAlias(code + "s");
    slash.setProtocolType("http");
    slash.setConnectionType("1");
    // It differs from the first address only by the trailing slash, apart from its code and alias.
    slash.setAddress("http://127.0.0.1:1/");
    slash.setAddressStatus(2);
    assertThrows(IllegalArgumentException.class, () -> remoteServiceAddressService.create(slash));
  }

  @Test
  void getServiceOnGetOnlyEndpoint() throws Exception {
    // creating the address and the service each calls the endpoint
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/get", exchange -> {
      byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
      // Answers 200 only to GET and 405 to any other method, with the same body either way, so a
      // check sent with another method would fail.
      exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 200 : 405, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    try {
      String code = "get" + System.nanoTime();
      JSONObject address = new JSONObject();
      address.put("code", code);
      address.put("alias", code);
      address.put("protocolType", "http");
      address.put("connectionType", "1");
      // Port 0 let the server pick a free port, and getAddress reports which one it got.
      address.put("address", "http://127.0.0.1:" + server.getAddress().getPort());
      address.put("addressStatus", 2);
      // The second argument holds the method and path that creation calls. The returned id is put
      // back into the address object, so the service below refers to the stored address.
      address.put("id", remoteServiceAddressService.create(address.toJSONString(), "{\"RequestMethod\":\"GET\",\"Interface\":\"/get\"}").getId());
      JSONObject service = new JSONObject();
      service.put("code", code);
      service.put("requestURL", "/get");
      service.put("requestMethod", "GET");
      service.put("requestAccept", "application/json");
      service.put("acceptContentType", "application/json");
      service.put("remoteServiceAddress", address);
      // The new service comes back with status 1.
      assertEquals(1, remoteServiceService.create(service.toJSONString(), "{}").getRemoteServiceStatus());
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  void systemTheme() {
    // A Principal whose getName returns "admin".
    Principal admin = () -> "admin";
    JSONObject theme = new JSONObject();
    // The colour comes from nanoTime modulo 1,000,000, so nanoTime 123456789 gives "#456789". The
    // saved theme can then be found by this run's colour.
    String color = "#" + (System.nanoTime() % 1000000);
    theme.put("theme", new JSONObject());
    theme.put("themeColor", color);
    systemThemeService.save(theme, admin);
    JSONObject found = systemThemeService.findTheme();
    assertTrue(found.toJSONString().contains(color), found.toJSONString());
    // theme data without its nested theme object is saved too
    theme.remove("theme");
    // The same data without the nested theme object is saved again and must not throw.
    systemThemeService.save(theme, admin);
    // saving needs a signed-in user
    assertThrows(RuntimeException.class, () -> systemThemeService.save(theme, null));
  }
}
