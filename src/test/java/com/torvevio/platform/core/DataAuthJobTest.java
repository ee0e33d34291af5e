/*
 * Exercises data permissions on a fresh view per test. viewWithRule builds a three-row view
 * through DataViewJobTest, creates a permission carrying the view's code with a row rule on name,
 * and stores the permission id in authId. The tests then query the view in-process through
 * DataViewService inside a transaction, or over HTTP as a named account. They check that row
 * rules, column rules, interceptors and service-sourced values take effect, even after an earlier
 * query has already cached the permission. The save helper reads authId, so it needs viewWithRule
 * to have run first in the same test.
 */
package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.dataview.model.ExecuteParamModel;
import com.torvevio.platform.core.service.dauth.DataAuthTypeEntityService;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Data permissions /v1/nebula/dataAuths and /v1/nebula/dataViewAuthHorizontals: a rule narrows a view's rows. */
class DataAuthJobTest extends PlatformTestBase {

  @Autowired
  private DataViewService dataViewService;

  /**
   * Supplies the built-in auth types; the tests take the first one as the user type and pick the
   * user-group type by inner value 4.
   */
  @Autowired
  private DataAuthTypeEntityService dataAuthTypeEntityService;

  @Autowired
  private PlatformTransactionManager transactionManager;

  /** The id of the permission {@link #viewWithRule} made last. */
  private String authId;

  /** A view of three rows and a permission that keeps the row whose name is "b"; gives the view code. */
  private String viewWithRule() throws Exception {
    // A DataViewJobTest made with new is not built by Spring, so this test's MockMvc is handed to
    // it through using before its helpers send requests.
    DataViewJobTest views = new DataViewJobTest().using(this.mockMvc);
    String code = views.view(DataViewJobTest.table("da" + System.nanoTime()));
    // The permission refers to its view by id, so the view's details are fetched by code to get
    // that id.
    String viewId = call(get("/v1/nebula/dataViews/findDetailsByCode").param("code", code)).getJSONObject("data").getString("id");

    JSONObject auth = new JSONObject();
    auth.put("code", code);
    auth.put("name", "只看b" + code);
    JSONObject viewRef = new JSONObject();
    viewRef.put("id", viewId);
    auth.put("dataView", viewRef);
    JSONObject createdAuth = call(post("/v1/nebula/dataAuths").contentType(MediaType.APPLICATION_JSON).content(auth.toJSONString()));
    assertTrue(createdAuth.getBoolean("success"), createdAuth.toJSONString());
    // the same permission code twice is refused
    assertFalse(call(post("/v1/nebula/dataAuths").contentType(MediaType.APPLICATION_JSON).content(auth.toJSONString())).getBoolean("success"));
    // Kept for save, which attaches further rules to this same permission.
    authId = createdAuth.getJSONObject("data").getString("id");

    JSONObject horizontal = new JSONObject();
    horizontal.put("fieldName", "name");
    horizontal.put("sortIndex", 1);
    // Together with EQ on the field name and the relation value b below, this is the rule that
    // keeps only row b, as the first test asserts.
    horizontal.put("paramSourceType", 2);
    horizontal.put("oprtType", "EQ");
    JSONObject type = new JSONObject();
    type.put("id", dataAuthTypeEntityService.findAllInnerAuthType().get(0).getId());
    horizontal.put("authType", type);
    JSONObject relation = new JSONObject();
    relation.put("authRelationIds", "b");
    relation.put("sortIndex", 1);
    JSONArray relations = new JSONArray();
    relations.add(relation);
    horizontal.put("authRelations", relations);
    JSONArray horizontals = new JSONArray();
    horizontals.add(horizontal);
    // Row rules are posted as an array and tied to the permission through the authId request
    // parameter.
    JSONObject saved = call(post("/v1/nebula/dataViewAuthHorizontals").param("authId", createdAuth.getJSONObject("data").getString("id"))
        .contentType(MediaType.APPLICATION_JSON).content(horizontals.toJSONString()));
    assertTrue(saved.getBoolean("success"), saved.toJSONString());
    return code;
  }

  /**
   * Parses the query DataViewJobTest builds into the model the service takes, then sets the
   * permission code; without setAuthCode the rule does not apply and all three rows come back, as
   * the first test shows.
   */
  private ExecuteParamModel params(String code) {
    ExecuteParamModel params = JSON.parseObject(DataViewJobTest.params(code, null, 0, 10), ExecuteParamModel.class);
    params.setAuthCode(code);
    return params;
  }

  /**
   * WithMockUser makes the in-process security context a user named viewer with the default USER
   * role only, so the service sees a caller without ADMIN.
   */
  @Test
  @WithMockUser("viewer")
  void ruleNarrowsTheViewForAUserWithoutTheAdminRole() throws Exception {
    String code = viewWithRule();
    // the permission's rule sets are read lazily, so the query runs in a session as a request would
    TransactionTemplate session = new TransactionTemplate(transactionManager);
    // execute returns whatever the callback returns, so rows is the filtered list produced inside
    // the transaction.
    List<JSONObject> rows = session.execute(status -> dataViewService.executeQuery(params(code)));
    assertEquals(1, rows.size(), rows.toString());
    assertEquals("b", rows.get(0).getString("name"));
    // without the permission code all three rows come back
    assertEquals(3, session.execute(status -> dataViewService.executeQuery(
        JSON.parseObject(DataViewJobTest.params(code, null, 0, 10), ExecuteParamModel.class))).size());
  }

  /** The view's query under the permission, as the given (non-admin) account sends it. */
  private JSONObject query(String account, String code) throws Exception {
    // Same parameters as params, but kept as JSON and sent over HTTP, so the query runs signed in
    // as the given account.
    JSONObject params = JSON.parseObject(DataViewJobTest.params(code, null, 0, 10));
    params.put("authCode", code);
    return callAs(account, post("/v1/nebula/dataViews/executeQuery").contentType(MediaType.APPLICATION_JSON).content(params.toJSONString()));
  }

  /**
   * Posts one item as a one-element array to a rule endpoint under the permission in authId.
   */
  private JSONObject save(String path, JSONObject item) throws Exception {
    JSONArray items = new JSONArray();
    items.add(item);
    return call(post(path).param("authId", authId).contentType(MediaType.APPLICATION_JSON).content(items.toJSONString()));
  }

  /** A row rule showing only "name" to the holders of the one relation value of the given auth type. */
  private static JSONObject vertical(Object authType, String authRelationIds) {
    // displayFields names the only column left to matching users; authRelationIds below says who
    // matches.
    JSONObject vertical = new JSONObject();
    vertical.put("displayFields", "name");
    vertical.put("oprtType", "EQ");
    vertical.put("sortIndex", 1);
    // JSON.toJSON turns the auth type entity into a JSON tree, so the rule carries the type's
    // fields as the type list returns them.
    vertical.put("authType", JSON.toJSON(authType));
    JSONObject relation = new JSONObject();
    relation.put("authRelationIds", authRelationIds);
    relation.put("sortIndex", 1);
    JSONArray relations = new JSONArray();
    relations.add(relation);
    vertical.put("authRelations", relations);
    return vertical;
  }

  @Test
  void cachedPermissionStillNarrowsTheViewersQuery() throws Exception {
    String code = viewWithRule();
    // the view's fields under the permission put the permission into the dataAuth cache
    JSONObject fields = callAs("viewer", get("/v1/nebula/dataViews/findFieldsByCodeAndAuthCode").param("code", code).param("authCode", code));
    // So far the permission has only a row rule, so the field list under it still shows all three
    // columns.
    assertEquals(3, fields.getJSONArray("data").size(), fields.toJSONString());
    JSONObject answer = query("viewer", code);
    assertTrue(answer.getBoolean("success"), answer.toJSONString());
    // The row rule of the cached permission still applies, so the viewer gets one row.
    assertEquals(1, answer.getJSONArray("data").size(), answer.toJSONString());
  }

  @Test
  void userRuleSavesAndLeavesItsUserTheNamedColumns() throws Exception {
    String code = viewWithRule();
    // the permission's row rule has the auth type user; its details show it
    JSONObject details = call(get("/v1/nebula/dataAuths/findDetailsByCode").param("code", code));
    assertTrue(details.getBoolean("success"), details.toJSONString());

    // The remainder keeps the account short and feeds the phone: a remainder of 123456789 gives
    // account da123456789 and phone 13123456789, the last nine characters after 13.
    String account = "da" + System.nanoTime() % 1000000000L;
    JSONObject user = call(post("/v1/nebula/users").contentType(MediaType.APPLICATION_JSON).content("{\"account\":\"" + account
        + "\",\"userName\":\"viewer " + account + "\",\"password\":\"secret1\",\"phone\":\"13" + account.substring(account.length() - 9) + "\"}"));
    assertTrue(user.getBoolean("success"), user.toJSONString());
    // the auth type as the type list gives it: user
    JSONObject vertical = vertical(dataAuthTypeEntityService.findAllInnerAuthType().get(0), account);
    // This object sits inside vertical, so changing it later changes what the next save sends.
    JSONObject relation = vertical.getJSONArray("authRelations").getJSONObject(0);
    // the permission is cached by this query; the rule saved after it still counts
    assertEquals(3, query(account, code).getJSONArray("data").getJSONObject(0).size());
    JSONObject saved = save("/v1/nebula/dataViewVerticals", vertical);
    assertTrue(saved.getBoolean("success"), saved.toJSONString());

    JSONObject answer = query(account, code);
    assertEquals(1, answer.getJSONArray("data").size(), answer.toJSONString());
    // The saved column rule leaves this account only the name column, in the one row the row rule
    // keeps.
    assertEquals(Set.of("name"), answer.getJSONArray("data").getJSONObject(0).keySet(), answer.toJSONString());

    // the rule now names admin in place of the user, who sees every column again
    vertical.put("id", saved.getJSONArray("data").getJSONObject(0).getString("id"));
    // With the saved id set above, this second save updates the same rule rather than adding
    // another.
    relation.put("authRelationIds", "admin");
    saved = save("/v1/nebula/dataViewVerticals", vertical);
    assertTrue(saved.getBoolean("success"), saved.toJSONString());
    // The account no longer matches the rule, so every column returns.
    assertEquals(3, query(account, code).getJSONArray("data").getJSONObject(0).size());
  }

  @Test
  void userGroupRuleNamesAStoredGroupByItsCode() throws Exception {
    // Only the authId it sets is needed here; the view code is not used.
    viewWithRule();
    String groupCode = "dag" + System.nanoTime();
    JSONObject group = new JSONObject();
    group.put("groupCode", groupCode);
    group.put("groupName", "group " + groupCode);
    group.put("groupDescription", "data auth group");
    JSONObject create = new JSONObject();
    create.put("serviceName", "UserGroupService.create");
    create.put("formData", group);
    JSONObject created = call(post("/v1/kuiper/servicableMethods/servicableMethodInvoke").contentType(MediaType.APPLICATION_JSON)
        .content(create.toJSONString()));
    assertTrue(created.getBoolean("success"), created.toJSONString());

    // the auth type as the type list gives it: user group
    JSONObject vertical = vertical(dataAuthTypeEntityService.findAllInnerAuthType().stream()
        .filter(type -> type.getInnerValue() == 4).findFirst().get(), groupCode);
    // The group is named by its code, and the saved relation must point at the group's stored id,
    // as the next assertion checks.
    JSONObject relation = vertical.getJSONArray("authRelations").getJSONObject(0);
    JSONObject saved = save("/v1/nebula/dataViewVerticals", vertical);
    assertTrue(saved.getBoolean("success"), saved.toJSONString());
    assertEquals(created.getJSONObject("data").getString("id"),
        saved.getJSONArray("data").getJSONObject(0).getJSONArray("authRelations").getJSONObject(0).getJSONObject("relation").getString("id"));

    // a code no group has is refused
    relation.put("authRelationIds", "no" + groupCode);
    JSONObject refused = save("/v1/nebula/dataViewVerticals", vertical);
    // A code that no group has fails the save, and the message repeats the code given.
    assertEquals("未找到权限值：no" + groupCode, refused.getString("errorMsg"), refused.toJSONString());
  }

  @Test
  void interceptorsRunBeforeTheViewersQuery() throws Exception {
    String code = viewWithRule();
    // the permission is cached by this query; the interceptors saved after it still run
    assertEquals(1, query("viewer", code).getJSONArray("data").size());
    JSONObject interceptor = new JSONObject();
    interceptor.put("interceptor", "no.such.Interceptor");
    // 0: a class path, as the column's comment says
    interceptor.put("classType", 0);
    interceptor.put("sort", 1);
    // The class name does not exist, so the next query fails with the class message instead of
    // returning rows, which shows the interceptor runs even though the permission was already
    // cached.
    JSONObject saved = save("/v1/nebula/dataViewAuthInterceptors", interceptor);
    assertTrue(saved.getBoolean("success"), saved.toJSONString());

    JSONObject answer = query("viewer", code);
    assertEquals("未找到java类：no.such.Interceptor", answer.getString("errorMsg"), answer.toJSONString());
    // 1: a bean name
    interceptor.put("interceptor", "noSuchInterceptor");
    interceptor.put("classType", 1);
    // After this save the query fails with the bean message instead of the class one.
    assertTrue(save("/v1/nebula/dataViewAuthInterceptors", interceptor).getBoolean("success"));
    answer = query("viewer", code);
    assertEquals("ioc容器中未发现bean：noSuchInterceptor", answer.getString("errorMsg"), answer.toJSONString());
  }

  @Test
  void serviceSourcePrefabricatedValueIsUsed() throws Exception {
    String code = viewWithRule();
    // a position level, so that the service answers with at least one
    JSONObject level = new JSONObject();
    level.put("name", "级别" + code);
    level.put("code", "lv" + code);
    level.put("createUser", "admin");
    level.put("modifyUser", "admin");
    JSONObject create = new JSONObject();
    create.put("serviceName", "PositionLevelService.create");
    create.put("formData", level);
    assertTrue(call(post("/v1/kuiper/servicableMethods/servicableMethodInvoke").contentType(MediaType.APPLICATION_JSON)
        .content(create.toJSONString())).getBoolean("success"));

    JSONObject custom = new JSONObject();
    // The built-in auth type with code 1000 is reused by its stored id, and the rule below refers
    // to it.
    custom.put("id", dataAuthTypeEntityService.findByCode("1000").getId());
    custom.put("code", "1000");
    custom.put("tstatus", 1);
    custom.put("expand", 1);
    JSONObject prefabricate = new JSONObject();
    prefabricate.put("name", "岗位级别" + code);
    prefabricate.put("code", "pf" + code);
    // With type 3 and a serviceName, the value is the answer of PositionLevelService.findAll,
    // which the level created above keeps from being empty.
    prefabricate.put("type", 3);
    prefabricate.put("tstatus", 1);
    prefabricate.put("serviceName", "PositionLevelService.findAll");
    prefabricate.put("authType", custom);
    // This endpoint takes the entity as a JSON string in the entityStr parameter, not as a request
    // body.
    JSONObject created = call(post("/v1/nebula/dataAuthPrefabricate").param("entityStr", prefabricate.toJSONString()));
    assertTrue(created.getBoolean("success"), created.toJSONString());

    // the row rule now keeps the names among the service's answer: none of the view's
    JSONObject horizontal = new JSONObject();
    horizontal.put("fieldName", "name");
    horizontal.put("sortIndex", 1);
    horizontal.put("paramSourceType", 3);
    // paramKey names the prefabricated value by its code, so IN compares the view's names with the
    // names the service returns.
    horizontal.put("paramKey", "pf" + code);
    horizontal.put("oprtType", "IN");
    JSONObject type = new JSONObject();
    type.put("id", custom.getString("id"));
    horizontal.put("authType", type);
    JSONObject saved = save("/v1/nebula/dataViewAuthHorizontals", horizontal);
    assertTrue(saved.getBoolean("success"), saved.toJSONString());

    JSONObject answer = query("viewer", code);
    assertTrue(answer.getBoolean("success"), answer.toJSONString());
    // No position level name matches a row of the view, so the IN rule leaves zero rows; without
    // the rule all three would come back.
    assertEquals(0, answer.getJSONArray("data").size(), answer.toJSONString());
  }
}
