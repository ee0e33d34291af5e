/*
 * Stores a four-node definition through /v1/runtimeDefinitions with the same multipart upload the
 * rule definition routes use, reads it back by code and version, and runs it through POST
 * /process. The request parameters besides code and version reach the run as context entries:
 * amount "150" is converted with toInteger in the condition and comes back as the string "150". A
 * process call for an unknown version must answer with success false.
 */
package com.torvevio.platform.mars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/** The runtime definition routes /v1/runtimeDefinitions: create, find by code and version, POST /process. */
class RuntimeDefinitionJobTest extends MarsTestSupport {

  @Test
  void createFindAndProcess() throws Exception {
    JSONObject condition = node("c", "defaultCondition");
    // Trace for amount 150: 150 > 100 takes the line to h, whose script asserts amount is present,
    // then e; other amounts go straight to e.
    condition.getJSONArray("nexts").add(line("h", 1, "amount.toInteger() > 100"));
    condition.getJSONArray("nexts").add(line("e", 2, null));
    JSONObject definition = definition("rt", "amount",
        node("s", "defaultStart", "c"), condition,
        script("h", "assert amount != null", "e"), node("e", "defaultEnd"));
    JSONObject created = call(upload("/v1/runtimeDefinitions", definition));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    // The code comes from the definition object, so it carries the run suffix.
    String code = definition.getString("code");

    JSONObject details = call(get("/v1/runtimeDefinitions/findDetailsByCodeAndVersion").param("code", code).param("version", "1.0"));
    assertEquals(4, details.getJSONObject("data").getJSONArray("nodes").size());

    JSONObject result = call(post("/v1/runtimeDefinitions/process").param("code", code).param("version", "1.0").param("amount", "150"));
    assertTrue(result.getBooleanValue("success"), result.toJSONString());
    // returnParam is "amount", so the answer's data is the posted value itself.
    assertEquals("150", result.getString("data"));

    // an unknown version is reported as a failed call
    assertFalse(call(post("/v1/runtimeDefinitions/process").param("code", code).param("version", "9.9")).getBooleanValue("success"));
  }
}
