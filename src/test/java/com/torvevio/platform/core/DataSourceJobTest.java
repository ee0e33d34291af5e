/*
 * Checks the data source endpoints against the second database platform_app on the local server. A
 * source is validated, created, switched off and back on, and then wrong input is refused. source
 * builds each request body, with only the code and the password varying. The stored password is
 * decoded with the same AES2_SECRET that PlatformTestBase injects into the context, which shows
 * the program encrypts with the configured key.
 */
package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.security.local.crypto.password.Aes2PasswordEncoder;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** External data sources over /v1/nebula/dataSources, with the second MariaDB database platform_app. */
class DataSourceJobTest extends PlatformTestBase {

  /**
   * Every field but code and password is fixed to the local platform_app database and the user
   * platform, so the password platform connects and any other fails validation.
   */
  static JSONObject source(String code, String password) {
    JSONObject json = new JSONObject();
    json.put("code", code);
    json.put("type", "mysql");
    json.put("address", "127.0.0.1");
    json.put("port", 3306);
    json.put("dbName", "platform_app");
    json.put("userName", "platform");
    json.put("password", password);
    json.put("tstatus", 1);
    return json;
  }

  @Test
  void createCheckEnableDisable() throws Exception {
    // nanoTime keeps the code unique, so the duplicate create at the end fails only because of the
    // create below.
    String code = "ds" + System.nanoTime();
    JSONObject checked = call(post("/v1/nebula/dataSources/validate").contentType(MediaType.APPLICATION_JSON).content(source(code, "platform").toJSONString()));
    assertTrue(checked.getBoolean("success"), checked.toJSONString());

    JSONObject created = call(post("/v1/nebula/dataSources").contentType(MediaType.APPLICATION_JSON).content(source(code, "platform").toJSONString()));
    assertTrue(created.getBoolean("success"), created.toJSONString());
    // the password is stored encrypted, with the configured key
    assertNotEquals("platform", created.getJSONObject("data").getString("password"));
    // An Aes2PasswordEncoder built with the secret from PlatformTestBase turns the stored value
    // back into the plain password.
    assertEquals("platform", new Aes2PasswordEncoder(AES2_SECRET).decode(created.getJSONObject("data").getString("password")));

    // The code goes in the path and the new status in a parameter; each change is read back
    // through findDetailsByCode.
    assertTrue(call(patch("/v1/nebula/dataSources/updateStatus/" + code).param("tstatus", "0")).getBoolean("success"));
    assertEquals(0, call(get("/v1/nebula/dataSources/findDetailsByCode").param("code", code)).getJSONObject("data").getIntValue("tstatus"));
    assertTrue(call(patch("/v1/nebula/dataSources/updateStatus/" + code).param("tstatus", "1")).getBoolean("success"));
    assertEquals(1, call(get("/v1/nebula/dataSources/findDetailsByCode").param("code", code)).getJSONObject("data").getIntValue("tstatus"));

    // a wrong password fails the check, an unsupported type and a second source of the same code are refused
    assertFalse(call(post("/v1/nebula/dataSources/validate").contentType(MediaType.APPLICATION_JSON).content(source(code, "wrong").toJSONString())).getBoolean("success"));
    // A distinct code, so the refusal below can only come from the sqlserver type and not from the
    // duplicate check.
    JSONObject sqlServer = source(code + "x", "platform");
    sqlServer.put("type", "sqlserver");
    assertFalse(call(post("/v1/nebula/dataSources").contentType(MediaType.APPLICATION_JSON).content(sqlServer.toJSONString())).getBoolean("success"));
    // This body has the first source's code, so the duplicate code is the only thing refused here.
    assertFalse(call(post("/v1/nebula/dataSources").contentType(MediaType.APPLICATION_JSON).content(source(code, "platform").toJSONString())).getBoolean("success"));
  }
}
