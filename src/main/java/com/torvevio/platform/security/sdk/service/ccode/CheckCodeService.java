/*
 * Session-keyed check codes, generated at a given size and length as bytes or Base64, then
 * verified by match.
 */
package com.torvevio.platform.security.sdk.service.ccode;

public interface CheckCodeService {
  
  byte[] generate(String sessionId, int width, int height, int length);

  String generateByBase64(String sessionId, int width, int height, int length);
  
  boolean match(String sessionId, String code);
}
