/*
 * Checks rule template groups over HTTP and node templates through the service. The group test
 * creates groups of type 2 and 4, finds them by code, type and id, renames one with PATCH and
 * expects a repeated code to be refused. The node template tests check that an update without a
 * type keeps the stored type, and that the seven default templates exist with their expected type
 * numbers and the script template's single input and output.
 */
package com.torvevio.platform.mars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.policy.process.rule.mutex.RedisMutexLockRuleable;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/** Rule template groups over /v1/ruleTemplateGroups, and the default node templates seeded at start. */
class RuleTemplateGroupJobTest extends MarsTestSupport {

  /**
   * Every group is built with groupStatus 1; the name is derived from the code.
   */
  private JSONObject group(String code, int type) {
    JSONObject group = new JSONObject();
    group.put("code", code);
    group.put("name", "group " + code);
    group.put("groupStatus", 1);
    group.put("type", type);
    return group;
  }

  @Test
  void createFindUpdateAndRejectDuplicateCode() throws Exception {
    String code = "g" + run;
    JSONObject created = call(post("/v1/ruleTemplateGroups").contentType(MediaType.APPLICATION_JSON).content(group(code, 2).toJSONString()));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    String id = created.getJSONObject("data").getString("id");
    // A second group with code + "b" and type 4 gives findByType "4" a group of this run to find.
    assertTrue(call(post("/v1/ruleTemplateGroups").contentType(MediaType.APPLICATION_JSON).content(group(code + "b", 4).toJSONString())).getBooleanValue("success"));

    assertEquals(id, call(get("/v1/ruleTemplateGroups/findByCode").param("code", code)).getJSONObject("data").getString("id"));
    assertTrue(call(get("/v1/ruleTemplateGroups/findByType").param("type", "4")).getJSONArray("data").toJSONString().contains(code + "b"));

    // The update sends the whole group again with the same code and id; only the name differs.
    JSONObject changed = group(code, 2);
    changed.put("id", id);
    changed.put("name", "renamed");
    assertTrue(call(patch("/v1/ruleTemplateGroups").contentType(MediaType.APPLICATION_JSON).content(changed.toJSONString())).getBooleanValue("success"));
    assertEquals("renamed", call(get("/v1/ruleTemplateGroups/findDetailsById").param("id", id)).getJSONObject("data").getString("name"));

    // a second group with the same code is refused
    JSONObject duplicate = call(post("/v1/ruleTemplateGroups").contentType(MediaType.APPLICATION_JSON).content(group(code, 2).toJSONString()));
    assertFalse(duplicate.getBooleanValue("success"));
  }

  @Test
  void nodeTemplateUpdateWithoutTypeKeepsTheStoredType() {
    RuleTemplateNodeEntity template = new RuleTemplateNodeEntity();
    template.setCode("plain" + run);
    template.setName("plain");
    template.setType(3);
    template.setRuleableClass(RedisMutexLockRuleable.class.getName());
    String id = template(template).getId();
    // the type is not editable on update, so the form leaves it empty
    RuleTemplateNodeEntity changed = new RuleTemplateNodeEntity();
    changed.setId(id);
    changed.setName("renamed");
    changed.setNodeStatus(1);
    changed.setRuleableClass(RedisMutexLockRuleable.class.getName());
    // The update runs as admin like the create in template, and the context is cleared even when
    // update throws.
    SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", "admin"));
    try {
      ruleTemplateNodeService.update(changed);
    } finally {
      SecurityContextHolder.clearContext();
    }
    // Finding the template by its original code shows the code also survived an update that did
    // not carry it.
    assertEquals("renamed", ruleTemplateNodeService.findByCode("plain" + run).getName());
    assertEquals(3, ruleTemplateNodeService.findByCode("plain" + run).getType().intValue());
  }

  @Test
  void defaultNodeTemplatesAreSeeded() {
    String[] codes = {"defaultStart", "defaultEnd", "defaultCondition", "dynamicScript", "defaultTimer",
        "defaultConcurrentAggregation", "defaultParallelBranch"};
    // Types match codes by index: for example dynamicScript must have type 2 and defaultStart type
    // 4.
    int[] types = {4, 5, 1, 2, 8, 7, 6};
    for (int i = 0; i < codes.length; i++) {
      assertNotNull(ruleTemplateNodeService.findByCode(codes[i]), codes[i]);
      assertEquals(types[i], ruleTemplateNodeService.findByCode(codes[i]).getType().intValue(), codes[i]);
    }
    // the dynamic script template carries its script input and its output
    assertEquals(1, ruleTemplateNodeService.findDetailsByCode("dynamicScript").getInputs().size());
    assertEquals(1, ruleTemplateNodeService.findDetailsByCode("dynamicScript").getOutputs().size());
  }
}
