package com.torvevio.platform;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The one test configuration: every test class extends it, so Spring builds the program's
 * context once against the MariaDB and Redis that .ci/services starts.
 */
@SpringBootTest(classes = PlatformApplication.class)
@AutoConfigureMockMvc
public abstract class PlatformTestBase {

  @Autowired
  protected MockMvc mockMvc;

  /** Sends the request as a signed-in administrator and reads the JSON answer. */
  protected JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
    String body = mockMvc.perform(request.with(user("admin").roles("ADMIN")).with(csrf()))
        .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    return JSON.parseObject(body);
  }
}
