package com.torvevio.platform;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The one test configuration: every test class extends it, so Spring builds the program's
 * context once against the MariaDB and Redis that .ci/services starts.
 */
// scheduler.lockKey: each test run takes the dynamic-task master lock of its own, apart from other
// programs that share this Redis (the master runs the dynamic tasks).
// RANDOM_PORT: the program also runs its web server (on a free port), as parts that tell others
// where it listens need (solar registers the program in Consul/Eureka); requests still go through MockMvc.
// The keys and the users' first password are set to values of the tests' own, in place of the built-in ones.
@SpringBootTest(classes = PlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"scheduler.lockKey=_REDIS_LOCK_KEY_DYNAMICTASK_${random.uuid}",
        "nebula.security.aes2-secret=" + PlatformTestBase.AES2_SECRET,
        "nebula.datasource.private-key=" + PlatformTestBase.DATASOURCE_PRIVATE_KEY,
        "nebula.datasource.public-key=" + PlatformTestBase.DATASOURCE_PUBLIC_KEY,
        "user.default-password=" + PlatformTestBase.FIRST_PASSWORD})
@AutoConfigureMockMvc
public abstract class PlatformTestBase {

  protected static final String AES2_SECRET = "test-secret-0001";
  protected static final String DATASOURCE_PRIVATE_KEY = "MIIBVQIBADANBgkqhkiG9w0BAQEFAASCAT8wggE7AgEAAkEAuPyKcQ2g9JMi3xpzN3oW8hhWdy78cgUjJbF0nl/GwkIhDO5ExlPo8yJ9aac6FcgPE0UK1lg2qMYTCn+TpBgsxwIDAQABAkAErpMMJuSU/mPIROz3mqFQnU3vggLJ9SFULC8yJK4j3MVOPUcIVmZNr/5Y3z1Y1qw34EOUBJTKc6F4XtN9xLgRAiEA05GzmYMAmyH0xGPkTfd+IGkLpTw+Ps70MA+i/9fXd1kCIQDf1bZtR3hKNbdMGpKJgeB3uBsv5LtHe73sVAAS8ghhHwIhAL0wERY5GxWeK65iVQmTQunghVVgpZisn5dKpEt7y2UhAiB0wjw44NEklMSalDngNLlsecLkxsHSVgAKKP8o4svwLQIhALaaJIPioKL4Sa2kPumM7x5/Dv9M0s1CYz+AJvTsZvDb";
  protected static final String DATASOURCE_PUBLIC_KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBALj8inENoPSTIt8aczd6FvIYVncu/HIFIyWxdJ5fxsJCIQzuRMZT6PMifWmnOhXIDxNFCtZYNqjGEwp/k6QYLMcCAwEAAQ==";
  /** The first password of every new user2 user. */
  protected static final String FIRST_PASSWORD = "first-Pass-8";

  @Autowired
  protected MockMvc mockMvc;

  /**
   * The gateway headers AppFilter reads: the app (tenant) "default", which routes to the
   * primary database, reached from the domain "localhost".
   */
  protected static final String TENANT_HEADER = Base64.getEncoder().encodeToString(
      "{\"tenantCode\":\"default\",\"tenantDomains\":[{\"domain\":\"localhost\",\"appType\":1}]}"
          .getBytes(StandardCharsets.UTF_8));
  protected static final String DOMAIN_HEADER = Base64.getEncoder().encodeToString("localhost".getBytes(StandardCharsets.UTF_8));

  /**
   * Sends the request as a signed-in administrator through the gateway and reads the JSON answer.
   * The authority is the role code "ADMIN" as security local's SimpleAuthenticationProvider grants it (no
   * ROLE_ prefix), which rbac.ignoreMethodCheckRoles lets past the method checks.
   */
  protected JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
    return callAs("admin", request);
  }

  /** As {@link #call}, signed in as the given account (with the same authority). */
  protected JSONObject callAs(String account, MockHttpServletRequestBuilder request) throws Exception {
    String body = mockMvc.perform(as(account, request)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    return JSON.parseObject(body);
  }

  /** The request as {@link #call} sends it, for answers that are not JSON. */
  protected MockHttpServletRequestBuilder asAdmin(MockHttpServletRequestBuilder request) {
    return as("admin", request);
  }

  private static MockHttpServletRequestBuilder as(String account, MockHttpServletRequestBuilder request) {
    return request.header("tenant", TENANT_HEADER).header("domain_source", DOMAIN_HEADER)
        .with(user(account).authorities(new SimpleGrantedAuthority("ADMIN"))).with(csrf());
  }
}
