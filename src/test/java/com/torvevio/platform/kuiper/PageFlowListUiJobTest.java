/*
 * Covers page flow create, lookup, duplicate refusal and delete over REST. It also checks that two
 * front scripts exist once startup is done, and that the UI index page is served to the admin.
 * Page flow codes come from System.nanoTime, so each run works on its own records.
 */
package com.torvevio.platform.kuiper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.kuiper.starter.service.FrontFileSevice;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * Page flows /v1/kuiper/pageFlows (content kept as a venus file), the init processes' front scripts
 * and the UI page the Nebula UI route serves.
 */
class PageFlowListUiJobTest extends PlatformTestBase {

  /**
   * Queried directly to look up front scripts by name, without going through an endpoint.
   */
  @Autowired
  private FrontFileSevice frontFileSevice;

  /**
   * Returns the raw response, so callers can check both a success and a refusal. pageCount and
   * lineCount are strings matching the two pages and one line in the content.
   */
  private JSONObject createPageFlow(String code, String name) throws Exception {
    JSONObject pageFlow = new JSONObject();
    pageFlow.put("code", code);
    pageFlow.put("name", name);
    pageFlow.put("pageCount", "2");
    pageFlow.put("lineCount", "1");
    pageFlow.put("pageFlowContent", "{\"pages\":[\"a\",\"b\"],\"lines\":[[\"a\",\"b\"]]}");
    return call(post("/v1/kuiper/pageFlows").contentType(MediaType.APPLICATION_JSON).content(pageFlow.toJSONString()));
  }

  @Test
  void pageFlowCreateFindAndDelete() throws Exception {
    String code = "pf" + System.nanoTime();
    JSONObject created = createPageFlow(code, "flow " + code);
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    String id = created.getJSONObject("data").getString("id");
    // The create answer is expected to carry the requesting user, admin, as creator.
    assertEquals("admin", created.getJSONObject("data").getString("creator"));

    JSONObject byCode = call(get("/v1/kuiper/pageFlows/findDetailsByCode").param("code", code));
    assertEquals(id, byCode.getJSONObject("data").getString("id"), byCode.toJSONString());
    // The lookup by code returns the stored content, so a word from the submitted JSON is searched
    // for in it.
    assertTrue(byCode.getJSONObject("data").getString("pageFlowContent").contains("lines"), byCode.toJSONString());
    JSONObject page = call(get("/v1/kuiper/pageFlows/findByConditions").param("code", code));
    assertEquals(1, page.getJSONObject("data").getIntValue("totalElements"), page.toJSONString());

    // a second flow with the same code is refused
    JSONObject again = createPageFlow(code, "other " + code);
    assertFalse(again.getBooleanValue("success"));
    assertTrue(again.getString("errorMsg").contains("编码已存在"), again.toJSONString());

    // After deletion the same condition query is expected to count zero.
    assertTrue(call(delete("/v1/kuiper/pageFlows/" + id)).getBooleanValue("success"));
    assertEquals(0, call(get("/v1/kuiper/pageFlows/findByConditions").param("code", code)).getJSONObject("data").getIntValue("totalElements"));
  }

  @Test
  void initProcessesMadeTheFrontScripts() {
    // The names are looked up with their parentheses, exactly as stored.
    assertTrue(frontFileSevice.findByName("submitValidateBefore()") != null);
    assertTrue(frontFileSevice.findByName("submitBefore()") != null);
  }

  @Test
  void uiPageIsServed() throws Exception {
    // Only the presence of an html tag is checked, not what the page contains.
    String page = mockMvc.perform(asAdmin(get("/index.html"))).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    assertTrue(page.contains("<html"), page);
  }
}
