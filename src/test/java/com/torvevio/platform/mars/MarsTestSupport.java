/*
 * Gives the mars tests helpers that build rule definitions as fastjson objects and send them to
 * the rule routes. node, script and line build nodes and their outgoing lines, and node reads the
 * template id, type and source type from the seeded node template with the given code; definition
 * collects those nodes into one object; upload wraps it as a multipart request with a layout file;
 * store posts it and asserts success. Every definition code, node code and line target gets the
 * run suffix appended, so callers pass bare codes everywhere, including as line targets. template
 * and templateParam build node templates and store them through the service under a temporary
 * admin authentication.
 */
package com.torvevio.platform.mars;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.entity.RuleTemplateParamsEntity;
import com.torvevio.platform.mars.service.RuleTemplateNodeService;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/** Builds rule definitions out of the seeded node templates and stores them through the program's routes. */
abstract class MarsTestSupport extends PlatformTestBase {

  @Autowired
  protected RuleTemplateNodeService ruleTemplateNodeService;

  /** A suffix that keeps node and definition codes unique between runs (node codes are unique everywhere). */
  protected final String run = Long.toString(System.nanoTime(), 36);

  /**
   * Appends run to the code and always sets the version "1.0", which every later find and process
   * call asks for; the nodes keep the order given. returnParam names the context entry a run
   * returns and may be null. Example: with run "k3x", definition("def", "order", ...) stores the
   * code "defk3x".
   */
  protected JSONObject definition(String code, String returnParam, JSONObject... nodes) {
    JSONObject definition = new JSONObject();
    definition.put("code", code + run);
    // The key "cverion" carries the version, so the lookups by version "1.0" depend on it.
    definition.put("cverion", "1.0");
    definition.put("desc", "test " + code);
    definition.put("returnParam", returnParam);
    JSONArray array = new JSONArray();
    for (JSONObject node : nodes) {
      array.add(node);
    }
    definition.put("nodes", array);
    return definition;
  }

  /** A node made from the seeded template with this code, with its normal lines to the given node codes. */
  protected JSONObject node(String code, String templateCode, String... toCodes) {
    JSONObject template = new JSONObject();
    // Only the template id goes into the node's template reference; type and source type are
    // copied from the same template, so the node matches it.
    template.put("id", ruleTemplateNodeService.findByCode(templateCode).getId());
    JSONObject node = new JSONObject();
    node.put("code", code + run);
    node.put("type", ruleTemplateNodeService.findByCode(templateCode).getType());
    node.put("sourceType", ruleTemplateNodeService.findByCode(templateCode).getSourceType());
    node.put("templateNode", template);
    JSONArray nexts = new JSONArray();
    // Sort values of the normal lines start at 1 and follow the order of toCodes; callers that add
    // conditional lines afterwards choose their own sort values.
    int sort = 1;
    for (String to : toCodes) {
      nexts.add(line(to, sort++, null));
    }
    node.put("nexts", nexts);
    return node;
  }

  protected JSONObject line(String toCode, int sort, String conditions) {
    JSONObject line = new JSONObject();
    // run is appended here too, so toCode must be the bare code that was given to node or script
    // for the target. Every line built here has lineType 1.
    line.put("toNodeCode", toCode + run);
    line.put("lineType", 1);
    line.put("sort", sort);
    line.put("conditions", conditions);
    return line;
  }

  /** A dynamic groovy script node (template dynamicScript: input _script as a fixed value, output _result, nullable as in the template). */
  protected JSONObject script(String code, String script, String... toCodes) {
    // The script text goes in as the fixed value of the _script input rather than coming from the
    // context, and the _result output is written back to the context under the same name.
    JSONObject node = node(code, "dynamicScript", toCodes);
    JSONObject input = param("_script", "string");
    input.put("fixedValue", script);
    JSONObject output = param("_result", "object");
    output.put("nullable", true);
    output.put("contextParamName", "_result");
    node.put("inputs", new JSONArray(java.util.Collections.singletonList(input)));
    node.put("outputs", new JSONArray(java.util.Collections.singletonList(output)));
    return node;
  }

  /**
   * Parameters start as required (nullable false); callers that need an optional one overwrite the
   * flag.
   */
  protected JSONObject param(String templateParamName, String type) {
    JSONObject param = new JSONObject();
    param.put("templateParamName", templateParamName);
    param.put("paramLabel", templateParamName);
    param.put("paramDesc", templateParamName);
    param.put("paramType", type);
    param.put("nullable", false);
    return param;
  }

  /** Stores a node template of the test's own through the service, signed in as admin (its creator). */
  protected RuleTemplateNodeEntity template(RuleTemplateNodeEntity template) {
    // The admin authentication lasts only for the create call; the finally block clears the whole
    // security context, so any authentication set before this call is gone afterwards too.
    SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", "admin"));
    try {
      return ruleTemplateNodeService.create(template);
    } finally {
      SecurityContextHolder.clearContext();
    }
  }

  protected RuleTemplateParamsEntity templateParam(String name, String type) {
    RuleTemplateParamsEntity param = new RuleTemplateParamsEntity();
    param.setParamName(name);
    param.setParamLabel(name);
    param.setParamDesc(name);
    param.setParamType(type);
    param.setNullable(false);
    return param;
  }

  protected MockMultipartHttpServletRequestBuilder upload(String url, JSONObject definition) {
    // The layout is an empty cells document sent as the part "file"; findContentByCodeAndVersion
    // later returns exactly this text.
    MockMultipartFile layout = new MockMultipartFile("file", "layout.json", "application/json",
        "{\"cells\":[]}".getBytes(StandardCharsets.UTF_8));
    MockMultipartHttpServletRequestBuilder request = multipart(url).file(layout);
    // The definition itself travels as JSON text in the form parameter runtimeDefinition, next to
    // the file part.
    request.param("runtimeDefinition", definition.toJSONString());
    return request;
  }

  /** Stores a definition through /v1/mars/ruleDefinitions and returns its code. */
  protected String store(JSONObject definition) throws Exception {
    JSONObject created = call(upload("/v1/mars/ruleDefinitions", definition));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    // The code comes from the definition object, so it already carries the run suffix that
    // definition added.
    return definition.getString("code");
  }
}
