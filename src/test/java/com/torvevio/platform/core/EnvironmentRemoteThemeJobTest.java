package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.core.entity.EnvironmentVariableEntity;
import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;
import com.torvevio.platform.core.service.EnvironmentVariableService;
import com.torvevio.platform.core.service.RemoteServiceAddressService;
import com.torvevio.platform.core.service.SystemThemeService;

import java.security.Principal;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

/** Environment variables, remote service addresses and the system theme through their services. */
class EnvironmentRemoteThemeJobTest extends PlatformTestBase {

  @Autowired
  private EnvironmentVariableService environmentVariableService;

  @Autowired
  private RemoteServiceAddressService remoteServiceAddressService;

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
    EnvironmentVariableEntity saved = environmentVariableService.save(env);
    assertEquals(1, saved.getParamStatus());
    saved.setParamValue("2");
    environmentVariableService.save(saved);
    assertEquals("2", environmentVariableService.findByKey(key).getParamValue());
    assertEquals(0, environmentVariableService.disable(saved.getId()).getParamStatus());
    assertEquals(1, environmentVariableService.findByConditions(key, null, null, null, 0, PageRequest.of(0, 10)).getTotalElements());

    // a second variable with the same key is refused, and so is changing the key
    EnvironmentVariableEntity twin = new EnvironmentVariableEntity();
    twin.setParamKey(key);
    twin.setParamValue("3");
    assertThrows(IllegalArgumentException.class, () -> environmentVariableService.save(twin));
    saved.setParamKey(key + "x");
    assertThrows(IllegalArgumentException.class, () -> environmentVariableService.save(saved));
    environmentVariableService.delete(saved.getId());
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
    slash.setAddress("http://127.0.0.1:1/");
    slash.setAddressStatus(2);
    assertThrows(IllegalArgumentException.class, () -> remoteServiceAddressService.create(slash));
  }

  @Test
  void systemTheme() {
    Principal admin = () -> "admin";
    JSONObject theme = new JSONObject();
    String color = "#" + (System.nanoTime() % 1000000);
    theme.put("theme", new JSONObject());
    theme.put("themeColor", color);
    systemThemeService.save(theme, admin);
    JSONObject found = systemThemeService.findTheme();
    assertTrue(found.toJSONString().contains(color), found.toJSONString());
    // saving needs a signed-in user
    assertThrows(RuntimeException.class, () -> systemThemeService.save(theme, null));
  }
}
