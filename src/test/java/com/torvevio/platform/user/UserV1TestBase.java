/*
 * Shared helpers for the v1 tests: a run-unique suffix, JSON posting, unwrapping or rejecting the
 * success/data answer, and builders for users and organizations. Every helper goes through the
 * inherited call.
 */
package com.torvevio.platform.user;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** User v1 test data through /v1/nebula/*. */
public abstract class UserV1TestBase extends PlatformTestBase {

  /** A suffix no earlier run has used. */
  protected static String unique() {
    // Microseconds of nanoTime, modulo 10^9: a nanoTime of 1234567890123456 gives 567890123 (at
    // most nine digits).
    return String.valueOf((System.nanoTime() / 1000) % 1000000000L);
  }

  protected JSONObject json(MockHttpServletRequestBuilder request, String body) throws Exception {
    // Marks the body as JSON before handing the request to call.
    return call(request.contentType(MediaType.APPLICATION_JSON).content(body));
  }

  /** The data of a call that must succeed. */
  protected JSONObject ok(JSONObject answer) {
    // A missing "success" reads as false and fails too; the answer text becomes the failure
    // message.
    if (!answer.getBooleanValue("success")) {
      throw new AssertionError(answer.toJSONString());
    }
    return answer.getJSONObject("data");
  }

  /** A call the service refused. */
  protected void refused(JSONObject answer) {
    if (answer.getBooleanValue("success")) {
      throw new AssertionError("accepted: " + answer.toJSONString());
    }
  }

  protected JSONObject newUser(String account) throws Exception {
    // The phone is "13" plus the account's last nine characters: "v1u567890123" gives
    // "13567890123". The account therefore needs at least nine characters.
    return ok(json(post("/v1/nebula/users"), "{\"account\":\"" + account + "\",\"userName\":\"v1 " + account
        + "\",\"password\":\"secret1\",\"phone\":\"13" + account.substring(account.length() - 9) + "\"}"));
  }

  protected JSONObject newOrg(String code, String parentId) throws Exception {
    // With no parent the fragment is empty, so the body stays valid JSON.
    String parent = parentId == null ? "" : ",\"parent\":{\"id\":\"" + parentId + "\"}";
    return ok(json(post("/v1/nebula/orgs"), "{\"code\":\"" + code + "\",\"orgName\":\"org " + code
        + "\",\"description\":\"d\",\"type\":1,\"level\":1" + parent + "}"));
  }

  protected static boolean holds(JSONArray items, String field, String value) {
    // A null array matches nothing; value.equals is used, so items lacking the field count as
    // misses.
    return items != null && items.stream().anyMatch(item -> value.equals(((JSONObject) item).getString(field)));
  }
}
