/*
 * Tests groovy scripts through two services and one route. Each service stores a script's content
 * under a name and runs stored scripts by id with a map of bindings, returning the variables the
 * script set. Names take a nanoTime suffix because a name may be stored only once. The last part
 * runs a body directly and checks the refused inputs.
 */
package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.script.event.ScriptVo;
import com.torvevio.platform.script.service.ScriptVoService;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** Groovy scripts: stored through the script part's ScriptVoService and core's ScriptService, run with bindings. */
class ScriptJobTest extends PlatformTestBase {

  @Autowired
  private ScriptVoService scriptVoService;

  @Autowired
  private ScriptService scriptService;

  @Test
  void storeAndRunWithBindings() throws Exception {
    ScriptVo vo = new ScriptVo();
    vo.setName("sum" + System.nanoTime());
    vo.setLanguage("groovy");
    vo.setCreateAccount("admin");
    vo.setModifyAccount("admin");
    // The content is passed apart from the vo and read back by id.
    ScriptVo stored = scriptVoService.create(vo, "total = a + b");
    assertEquals("total = a + b", scriptVoService.findContentById(stored.getId()));
    Map<String, Object> params = new HashMap<>();
    params.put("a", 2);
    params.put("b", 40);
    // With the bindings a = 2 and b = 40 the script sets total to 42, which is read from the
    // returned map.
    assertEquals(42, scriptVoService.invoke(new String[] {stored.getId()}, params).get("total"));

    ScriptEntity entity = new ScriptEntity();
    entity.setName("greet" + System.nanoTime());
    entity.setLanguage("groovy");
    entity.setCreateAccount("admin");
    entity.setModifyAccount("admin");
    ScriptEntity core = scriptService.create(entity, "greeting = 'hello ' + who");
    Map<String, Object> who = new HashMap<>();
    who.put("who", "core");
    assertEquals("hello core", scriptService.invoke(new String[] {core.getId()}, who).get("greeting"));
    // through the route: the script's own variables come back
    JSONObject run = call(post("/v1/nebula/scripts/invoke").param("ids", core.getId()).contentType(MediaType.APPLICATION_JSON)
        .content("{\"who\":\"route\"}"));
    // The JSON body becomes the bindings, so who is "route" and greeting is "hello route".
    assertEquals("hello route", run.getJSONObject("data").getString("greeting"), run.toJSONString());
    // run a body directly: its value is returned, the bindings are written back
    Map<String, Object> direct = new HashMap<>();
    direct.put("x", 5);
    // The value of the body's return is the result, and y, assigned in the script, also appears in
    // the map that was passed in.
    assertEquals(25, scriptService.invoke("y = x * x; return y", direct));
    assertEquals(25, direct.get("y"));

    // a script without content, and a second script of the same name, are refused
    assertThrows(IllegalArgumentException.class, () -> scriptService.create(entity, " "));
    // A new entity that reuses core's name with otherwise valid settings.
    ScriptEntity same = new ScriptEntity();
    same.setName(core.getName());
    same.setLanguage("groovy");
    same.setCreateAccount("admin");
    same.setModifyAccount("admin");
    assertThrows(IllegalArgumentException.class, () -> scriptService.create(same, "1"));
  }
}
