/*
 * Exercises per-app data sources over the /v1/appDataSource routes and the routing of JPA sessions
 * by the app code held in TenantContextHolder. source builds one request body pointing at a
 * platform_app database. currentDatabase asks a fresh EntityManager which database it is connected
 * to. The tests create, list, read, change the status of and delete a source, compare the database
 * seen with and without the app set, and wait with sleeps or polling for cache changes that arrive
 * later. One test holds on to the app's cached pool and requires a status change to close it.
 */
package com.torvevio.platform.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.druid.filter.config.ConfigTools;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.datasource.service.internal.AppDataSourceCacheProvider;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** Tenant app data sources: CRUD over /v1/appDataSource and routing by app code. */
class AppDataSourceJobTest extends PlatformTestBase {

  @Autowired
  private EntityManagerFactory entityManagerFactory;
  @Autowired
  private AppDataSourceCacheProvider appDataSourceCacheProvider;

  /**
   * Body for a new source with a small pool (initialSize 1, maxActive 2, minIdle 1) and tstatus 1;
   * passing an empty appCode gives the body that the refusal test sends.
   */
  private String source(String appCode) {
    JSONObject json = new JSONObject();
    json.put("appCode", appCode);
    json.put("jdbcUrl", "jdbc:mariadb://127.0.0.1:3306/platform_app");
    json.put("driverClassName", "org.mariadb.jdbc.Driver");
    json.put("username", "platform");
    json.put("password", "platform");
    json.put("tstatus", 1);
    json.put("initialSize", 1);
    json.put("maxActive", 2);
    json.put("minIdle", 1);
    return json.toJSONString();
  }

  /**
   * A new EntityManager per call, so the app set in TenantContextHolder at that moment decides the
   * answer; closing it in finally releases the connection it drew.
   */
  private String currentDatabase() {
    EntityManager entityManager = entityManagerFactory.createEntityManager();
    try {
      return (String) entityManager.createNativeQuery("select database()").getSingleResult();
    } finally {
      entityManager.close();
    }
  }

  @Test
  void createListChangeStatusRouteAndDelete() throws Exception {
    // nanoTime keeps the app code unique per run, so the create is not refused and findAll's
    // contains check can only match this source.
    String appCode = "app" + System.nanoTime();
    JSONObject created = call(post("/v1/appDataSource").contentType(MediaType.APPLICATION_JSON).content(source(appCode)));
    assertTrue(created.getBoolean("success"), created.toJSONString());
    String id = created.getJSONObject("data").getString("id");
    // the credentials are stored encrypted, with the configured key
    assertNotEquals("platform", created.getJSONObject("data").getString("password"));
    // Decrypting the stored value with DATASOURCE_PUBLIC_KEY from the test base gives back the
    // plain password sent in the body.
    assertEquals("platform", ConfigTools.decrypt(DATASOURCE_PUBLIC_KEY, created.getJSONObject("data").getString("password")));

    JSONObject all = call(get("/v1/appDataSource/findAll"));
    assertTrue(all.getJSONArray("data").toJSONString().contains(appCode));

    // Status goes to 2 and then back to 1, the value the source was created with, so the routing
    // check below runs on the source as first created.
    assertTrue(call(patch("/v1/appDataSource/updateStatus").param("status", "2").param("appCode", appCode)).getBoolean("success"));
    assertEquals(2, call(get("/v1/appDataSource/findByCode").param("appCode", appCode)).getJSONObject("data").getIntValue("tstatus"));
    assertTrue(call(patch("/v1/appDataSource/updateStatus").param("status", "1").param("appCode", appCode)).getBoolean("success"));
    // each change tells every node (this one too, through Redis) to drop the app's cached pool; let those arrive
    Thread.sleep(1000);

    // a session opened for this app code works on the app's own database, the default on the primary one
    assertEquals("platform", currentDatabase());
    // setApp before the query routes this session to the app's pool; clean in finally keeps the
    // app from reaching later work on this thread.
    TenantContextHolder.setApp(appCode);
    try {
      assertEquals("platform_app", currentDatabase());
    } finally {
      TenantContextHolder.clean();
    }

    assertTrue(call(delete("/v1/appDataSource").param("id", id)).getBoolean("success"));
    // After the delete, findByCode answers with a null data field rather than failing.
    assertEquals(null, call(get("/v1/appDataSource/findByCode").param("appCode", appCode)).get("data"));
  }

  @Test
  void changedSettingsCloseTheAppsOldPool() throws Exception {
    String appCode = "app" + System.nanoTime();
    assertTrue(call(post("/v1/appDataSource").contentType(MediaType.APPLICATION_JSON).content(source(appCode))).getBoolean("success"));
    // The wait lets the eviction caused by the create arrive first, so it cannot drop the pool
    // fetched on the next line.
    Thread.sleep(1000);
    // The app's cached pool; opening and closing one connection shows it is live before the
    // change.
    DruidDataSource pool = (DruidDataSource) appDataSourceCacheProvider.findDataSource(appCode);
    pool.getConnection().close();
    // Setting the unchanged status 1 again still counts as a change and must close the pool held
    // above.
    assertTrue(call(patch("/v1/appDataSource/updateStatus").param("status", "1").param("appCode", appCode)).getBoolean("success"));
    // Polls up to 50 times at 100 ms, about five seconds, because the close happens only once the
    // eviction message is handled.
    for (int i = 0; i < 50 && !pool.isClosed(); i++) {
      Thread.sleep(100);
    }
    assertTrue(pool.isClosed());
  }

  @Test
  void refusesSourceWithoutAppCode() throws Exception {
    // source("") sends an empty appCode, which the route answers with success false.
    JSONObject answer = call(post("/v1/appDataSource").contentType(MediaType.APPLICATION_JSON).content(source("")));
    assertFalse(answer.getBoolean("success"));
  }
}
