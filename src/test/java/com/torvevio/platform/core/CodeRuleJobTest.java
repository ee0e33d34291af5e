/*
 * Drives the code-rule endpoints end to end with the administrator helpers of PlatformTestBase.
 * One test creates a rule, gives it a groovy body, reads the body back, runs it and searches for
 * it, then checks that a duplicate code and an unknown code both fail. The other test checks that
 * a position and a position level created without a code get codes from the rules the program
 * ships with. Rule codes and names carry System.nanoTime(), so repeated runs against the same
 * database do not collide with rows from earlier runs.
 */
package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Code rules over /v1/nebula/codeRules: a rule with a groovy body generates codes. */
class CodeRuleJobTest extends PlatformTestBase {

  @Test
  void createRuleAndGenerateCodes() throws Exception {
    // The nanoTime suffix keeps the code unique across runs, so the duplicate create near the end
    // fails only because of the create just below.
    String ruleCode = "rule" + System.nanoTime();
    JSONObject rule = new JSONObject();
    rule.put("ruleCode", ruleCode);
    rule.put("ruleName", "订单编号" + ruleCode);
    rule.put("ruleType", "order");
    rule.put("language", "groovy");
    JSONObject created = call(post("/v1/nebula/codeRules").contentType(MediaType.APPLICATION_JSON).content(rule.toJSONString()));
    assertTrue(created.getBoolean("success"), created.toJSONString());
    String id = created.getJSONObject("data").getString("id");

    // The script reads the rule's own code through ruleCode; for a code such as rule123 (7
    // characters) invoking it yields ORD-7-3, since 1 + 2 is 3.
    String body = "return 'ORD-' + ruleCode.length() + '-' + (1 + 2)";
    assertTrue(call(patch("/v1/nebula/codeRules/updateContent").param("ruleId", id).param("content", body)).getBoolean("success"));
    // The stored body must come back unchanged when it is looked up by rule code rather than by
    // id.
    assertEquals(body, call(get("/v1/nebula/codeRules/findContentByCode").param("code", ruleCode)).getString("data"));

    JSONObject code = call(post("/v1/nebula/codeRules/invoke").param("ruleCode", ruleCode));
    // The expected value is built the same way the script builds it, so it holds whatever length
    // the nanoTime suffix gives.
    assertEquals("ORD-" + ruleCode.length() + "-3", code.getString("data"), code.toJSONString());

    JSONObject found = call(get("/v1/nebula/codeRules/findAllByConditions").param("ruleCode", ruleCode));
    // findAllByConditions answers with a plain list, while findByConditions answers with a page
    // whose rows sit under data.content; each must hold exactly this one rule.
    assertEquals(1, found.getJSONArray("data").size());
    JSONObject page = call(get("/v1/nebula/codeRules/findByConditions").param("ruleCode", ruleCode).param("ruleName", "订单编号" + ruleCode));
    assertEquals(1, page.getJSONObject("data").getJSONArray("content").size(), page.toJSONString());

    // the same rule code twice is refused
    JSONObject again = call(post("/v1/nebula/codeRules").contentType(MediaType.APPLICATION_JSON).content(rule.toJSONString()));
    assertFalse(again.getBoolean("success"));
    // an unknown rule generates nothing
    assertFalse(call(post("/v1/nebula/codeRules/invoke").param("ruleCode", "no" + ruleCode)).getBoolean("success"));
  }

  @Test
  void shippedRulesGiveCodesToPositionsAndLevels() throws Exception {
    // a position (organization_code_rule) and a position level (position_level_code_rule) made without a code
    JSONObject position = call(post("/v1/nebula/position").contentType(MediaType.APPLICATION_JSON)
        .content("{\"name\":\"p" + System.nanoTime() + "\",\"tstatus\":1}"));
    // No code was sent, so the ORG prefix can only come from the shipped organization rule.
    assertTrue(position.getJSONObject("data").getString("code").startsWith("ORG"), position.toJSONString());
    // Position levels are created through the generic invoke endpoint, which takes the service
    // method name and the form data.
    JSONObject level = call(post("/v1/kuiper/servicableMethods/servicableMethodInvoke").contentType(MediaType.APPLICATION_JSON)
        .content("{\"serviceName\":\"PositionLevelService.create\",\"formData\":{\"name\":\"l" + System.nanoTime() + "\"}}"));
    assertTrue(level.getJSONObject("data").getString("code").startsWith("PL"), level.toJSONString());
  }
}
