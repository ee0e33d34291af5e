package com.torvevio.platform.user2;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.http.MediaType;

/**
 * User2 test data through the program's routes: rbac2's base role of the tenant "default" (every new
 * user2 user is bound to it) and user2 users, whose account is their phone and whose first password is
 * FIRST_PASSWORD.
 */
public abstract class User2TestBase extends PlatformTestBase {

  /** A phone (and account) no earlier run has used. */
  protected static String newPhone() {
    return "17" + String.format("%09d", (System.nanoTime() / 1000) % 1000000000L);
  }

  /** Creates the base role BASEROLE in the tenant unless it is there, then a user (status null: not activated). */
  protected JSONObject newUser(String phone, Integer useStatus) throws Exception {
    JSONObject baseRole = call(get("/v1/rbac/roles/findByCodes").param("roleCodes", "BASEROLE"));
    if (baseRole.getJSONArray("data") == null || baseRole.getJSONArray("data").isEmpty()) {
      call(post("/v1/rbac/roles").contentType(MediaType.APPLICATION_JSON).content("{\"roleCode\":\"BASEROLE\",\"roleName\":\"BASEROLE\"}"));
    }
    JSONObject user = new JSONObject();
    user.put("userName", "u2 " + phone);
    user.put("phone", phone);
    user.put("useStatus", useStatus);
    JSONObject created = call(post("/v1/user/users").contentType(MediaType.APPLICATION_JSON).content(user.toJSONString()));
    if (created.getJSONObject("data") == null) {
      throw new IllegalStateException(created.toJSONString());
    }
    return created.getJSONObject("data");
  }

  /** AES-128 CBC (key as IV, PKCS5) and Base64, as clients send login and password fields. */
  protected static String encrypt(String value, String key) throws Exception {
    byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
    return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
  }
}
