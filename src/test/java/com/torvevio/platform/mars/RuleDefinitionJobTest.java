/*
 * Checks the rule definition routes end to end. A start, script and end definition is stored, read
 * back by code and version, listed, and its nodes are found by code and by definition id. A PATCH
 * with the same id and code then replaces the nodes and sets extParams. A second test shows that a
 * definition with two start nodes is refused and nothing is stored under its code.
 */
package com.torvevio.platform.mars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Rule definitions over /v1/mars/ruleDefinitions (create and update with a layout file, find) and rule nodes over /v1/mars/ruleNodes. */
class RuleDefinitionJobTest extends MarsTestSupport {

  /**
   * Start s leads to script d, which doubles the order price into total, then to end e; the run
   * returns the "order" entry.
   */
  private JSONObject simple(String code) {
    return definition(code, "order",
        node("s", "defaultStart", "d"),
        script("d", "order.put('total', order.price * 2)", "e"),
        node("e", "defaultEnd"));
  }

  @Test
  void createFindUpdateAndFindNodes() throws Exception {
    String code = store(simple("def"));

    // The id from these details is the key for findDetailsByDefinition and for the update below.
    JSONObject details = call(get("/v1/mars/ruleDefinitions/findDetailsByCodeAndVersion").param("code", code).param("version", "1.0"));
    assertTrue(details.getBooleanValue("success"), details.toJSONString());
    String id = details.getJSONObject("data").getString("id");
    assertEquals(3, details.getJSONObject("data").getJSONArray("nodes").size());
    // The content stored for the definition is the layout file text that upload sent.
    assertEquals("{\"cells\":[]}", call(get("/v1/mars/ruleDefinitions/findContentByCodeAndVersion").param("code", code).param("version", "1.0")).getString("data"));
    assertTrue(call(get("/v1/mars/ruleDefinitions/findAll")).getJSONArray("data").toJSONString().contains(code));

    // rule nodes: by code, and all the nodes of the definition
    JSONObject node = call(get("/v1/mars/ruleNodes/findByCode").param("code", "d" + run));
    // The node built from dynamicScript has type 2, the type the seeded template carries.
    assertEquals(2, node.getJSONObject("data").getIntValue("type"));
    assertEquals(3, call(get("/v1/mars/ruleNodes/findDetailsByDefinition").param("definition", id)).getJSONArray("data").size());

    // a full update replaces the nodes: the script node goes away
    JSONObject changed = definition("def", "order", node("s2", "defaultStart", "e2"), node("e2", "defaultEnd"));
    changed.put("id", id);
    changed.put("code", code);
    changed.put("extParams", "{\"k\":1}");
    // upload builds a multipart POST; the post-processor switches the method to PATCH so the same
    // route treats the request as an update of the given id.
    JSONObject updated = call(upload("/v1/mars/ruleDefinitions", changed).with(request -> {
      request.setMethod(HttpMethod.PATCH.name());
      return request;
    }));
    assertTrue(updated.getBooleanValue("success"), updated.toJSONString());
    assertEquals(2, call(get("/v1/mars/ruleNodes/findDetailsByDefinition").param("definition", id)).getJSONArray("data").size());
    // No data for "d" after the update shows that the old script node was removed, not kept beside
    // the new nodes.
    assertEquals(null, call(get("/v1/mars/ruleNodes/findByCode").param("code", "d" + run)).get("data"));
    assertEquals("{\"k\":1}", call(get("/v1/mars/ruleDefinitions/findDetailsByCodeAndVersion").param("code", code).param("version", "1.0")).getJSONObject("data").getString("extParams"));
  }

  @Test
  void definitionWithoutSingleStartIsRefused() throws Exception {
    // Two defaultStart nodes both lead to e, so the definition has no single start; returnParam is
    // null here.
    JSONObject twoStarts = definition("bad", null, node("a", "defaultStart", "e"), node("b", "defaultStart", "e"), node("e", "defaultEnd"));
    JSONObject answer = call(upload("/v1/mars/ruleDefinitions", twoStarts));
    assertFalse(answer.getBooleanValue("success"));
    // The refused definition leaves nothing behind under its code and version.
    assertEquals(null, call(get("/v1/mars/ruleDefinitions/findDetailsByCodeAndVersion").param("code", twoStarts.getString("code")).param("version", "1.0")).get("data"));
  }
}
