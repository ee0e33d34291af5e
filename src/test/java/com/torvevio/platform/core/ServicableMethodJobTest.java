/*
 * Checks the registry of service methods found at startup and the proxy that runs invoke handles.
 * The first test looks methods up by "Class.method" name and creates a position level through one
 * invoke. It reads that level back by the returned id through a second invoke, then checks
 * refusals on the service and over the HTTP invoke route, where the business method's own message
 * reaches errorMsg. The second test builds a proxy around one lambda handle and calls it three
 * times: results come back, and a thrown exception surfaces as InvokeProxyException without
 * stopping later calls.
 */
package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxy;
import com.torvevio.platform.core.service.invoke.InvokeProxyBuilder;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** Servicable methods: @NebulaServiceMethod methods are registered at start and invoked through the registry. */
class ServicableMethodJobTest extends PlatformTestBase {

  @Autowired
  private ServicableMethodService servicableMethodService;

  @Test
  void registeredAtStartAndInvokedByName() throws Exception {
    assertNotNull(servicableMethodService.findDetailsByName("PositionLevelService.create"));
    assertNotNull(servicableMethodService.findDetailsByName("PositionLevelService.findById"));
    assertNull(servicableMethodService.findDetailsByName("NoSuch.method"));

    // The nanoTime suffix makes the name and code unique per run, so this create is never refused
    // as a duplicate of a level left by an earlier run.
    String name = "级别" + System.nanoTime();
    JSONObject level = new JSONObject();
    level.put("name", name);
    level.put("code", "lv" + System.nanoTime());
    level.put("createUser", "admin");
    level.put("modifyUser", "admin");
    InvokeParams create = new InvokeParams();
    create.setJsonData(level);
    // jsonData carries the whole entity for create, while findById below takes its argument as a
    // named parameter through putInvokeParam.
    Object created = servicableMethodService.invoke("PositionLevelService.create", create);
    // The result is written to JSON and parsed back so its id can be read whatever type the invoke
    // returns.
    String id = JSON.parseObject(JSON.toJSONString(created)).getString("id");
    assertNotNull(id, JSON.toJSONString(created));

    InvokeParams find = new InvokeParams();
    find.putInvokeParam("id", id);
    assertTrue(JSON.toJSONString(servicableMethodService.invoke("PositionLevelService.findById", find)).contains(name));

    // an array given for a String parameter, and an unknown method name, are refused
    InvokeParams array = new InvokeParams();
    array.putInvokeParam("id", new String[] {id});
    assertThrows(Exception.class, () -> servicableMethodService.invoke("PositionLevelService.findById", array));
    assertThrows(Exception.class, () -> servicableMethodService.invoke("NoSuch.method", new InvokeParams()));

    // a refusal of the method itself answers with its message
    level.put("code", "lv" + System.nanoTime());
    // level still carries the name already stored by the create above, and only its code is fresh,
    // so only the name check can refuse it; serviceName and formData are the fields this route
    // takes.
    JSONObject model = new JSONObject();
    model.put("serviceName", "PositionLevelService.create");
    model.put("formData", level);
    JSONObject refused = call(post("/v1/kuiper/servicableMethods/servicableMethodInvoke").contentType(MediaType.APPLICATION_JSON)
        .content(model.toJSONString()));
    // The expected errorMsg is the create method's duplicate-name message passed through as it is;
    // on failure the whole answer is shown.
    assertEquals("存在重复的名称,请重新输入职位级别名称!!", refused.getString("errorMsg"), refused.toJSONString());
  }

  /**
   * Parameters with a single int under "n", the key the handle in the second test reads.
   */
  private static InvokeParams n(int value) {
    InvokeParams params = new InvokeParams();
    params.putInvokeParam("n", value);
    return params;
  }

  @Test
  void proxyRunsItsChainOnEveryCall() throws Exception {
    // one handle: a negative n is refused, any other is the result
    InvokeRequestHandle handle = (context, chain) -> {
      // The cast is to Integer because n() stores an int, which is boxed on the way in.
      int value = (Integer) context.getParams().getInvokeParam("n");
      if (value < 0) {
        throw new IllegalArgumentException("negative");
      }
      context.setResult(value);
    };
    // The proxy holds just this handle; it never calls chain and leaves its answer in the
    // context's result.
    InvokeProxy proxy = new InvokeProxyBuilder().addInvokeRequestFilter(handle).build();
    assertEquals(1, proxy.invoke(n(1)));
    // The handle's IllegalArgumentException comes out wrapped as InvokeProxyException, and the
    // next call still returns 2, so one failure does not spoil the proxy.
    assertThrows(InvokeProxyException.class, () -> proxy.invoke(n(-1)));
    assertEquals(2, proxy.invoke(n(2)));
  }
}
