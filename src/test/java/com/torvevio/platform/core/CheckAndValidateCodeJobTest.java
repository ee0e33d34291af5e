package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.security.sdk.service.ccode.CheckCodeService;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeService;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

/**
 * Captcha images /v1/nebula/checkCodes and validate codes /v1/nebula/validateCodes (the built copy
 * is security local's). The SMS goes to the SMS stand-in, which writes it to the log.
 */
class CheckAndValidateCodeJobTest extends PlatformTestBase {

  @Autowired
  private CheckCodeService checkCodeService;

  @Autowired
  private ValidateCodeService validateCodeService;

  @Test
  void captchaImageMatchesItsStoredCode() throws Exception {
    MockHttpSession session = new MockHttpSession();
    byte[] image = mockMvc.perform(asAdmin(post("/v1/nebula/checkCodes").param("width", "120").param("height", "40")).session(session))
        .andReturn().getResponse().getContentAsByteArray();
    assertEquals(120, ImageIO.read(new ByteArrayInputStream(image)).getWidth());
    String code = validateCodeService.findByUserAndSubSystem(session.getId(), "loginCheck");
    assertEquals(4, code.length());
    assertTrue(checkCodeService.match(session.getId(), code));
    assertFalse(checkCodeService.match(session.getId(), code + "x"));
    // a width or height past the bound gives the default size
    BufferedImage large = ImageIO.read(new ByteArrayInputStream(mockMvc.perform(asAdmin(post("/v1/nebula/checkCodes")
        .param("width", "3000").param("height", "1500")).session(session)).andReturn().getResponse().getContentAsByteArray()));
    assertEquals(150, large.getWidth());
    assertEquals(50, large.getHeight());
  }

  @Test
  void validateCodeIsMadeOncePerMinute() throws Exception {
    String phone = "139" + (System.nanoTime() % 100000000L);
    JSONObject sent = call(post("/v1/nebula/validateCodes").param("phoneNumber", phone));
    // the code is made, kept five minutes and sent
    assertTrue(sent.getBooleanValue("success"), sent.toJSONString());
    String code = validateCodeService.findByUserAndSubSystem(phone, "login");
    assertNotNull(code);
    assertEquals(6, code.length());
    assertTrue(validateCodeService.match(phone, "login", code));
    // a second request for the same phone within 60 seconds is refused
    JSONObject again = call(post("/v1/nebula/validateCodes").param("phoneNumber", phone));
    assertTrue(again.getString("errorMsg").contains("60"), again.toJSONString());
  }
}
