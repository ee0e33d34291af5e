/*
 * Reversible password encoder for Spring Security that encrypts the UTF-8 password with
 * AES/CBC/PKCS5Padding and writes the ciphertext as lowercase hex or, when the flag is set, as
 * Base64. The same secret bytes serve as both key and IV, so equal passwords always give equal
 * text. That is why matches can simply re-encrypt and compare, and decode reverses the steps.
 */
package com.torvevio.platform.rbac.server.crypto.password;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * AES 密码工具（可通过 decode 反解）
 *
 */
public class Aes2PasswordEncoder implements PasswordEncoder {

  private static final Logger LOGGER = LoggerFactory.getLogger(Aes2PasswordEncoder.class);

  /**
   * 密钥，同时用作初始向量
   */
  private String secret = "abcdefgh12345678";
  /**
   * 编码方式
   */
  private final String encodeType = "AES/CBC/PKCS5Padding";
  
  /**
   * 编码之后的字符串是否采用base64格式
   */
  private boolean encodeHashAsBase64;

  public Aes2PasswordEncoder() {

  }

  /**
   * @param secret 密钥不为空
   */
  public Aes2PasswordEncoder(String secret) {
    // No length check is made. The secret's UTF-8 bytes become both key and IV, and an AES IV must
    // be 16 bytes, so any other length makes every encode and decode fail with
    // IllegalArgumentException.
    this.secret = secret;
  }

  @Override
  public String encode(CharSequence rawPassword) {
    Validate.notBlank(rawPassword, "密码不能为空");
    byte[] bytes = rawPassword.toString().getBytes(StandardCharsets.UTF_8);
    byte[] key = secret.getBytes(StandardCharsets.UTF_8);
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    IvParameterSpec iv = new IvParameterSpec(key);
    try {
      Cipher cipher = Cipher.getInstance(encodeType);
      cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
      byte[] enBytes = cipher.doFinal(bytes);
      // PKCS5 pads to whole 16-byte blocks. A 5-byte password gives 16 ciphertext bytes, which is
      // 32 hex or 24 Base64 characters. A 16-byte password gains a full extra block, giving 32
      // bytes, or 64 hex characters.
      return encode(enBytes);
    } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  private String encode(byte[] bytes) {
    if (encodeHashAsBase64) {
      return Base64.getEncoder().encodeToString(bytes);
    } else {
      return String.valueOf(Hex.encode(bytes));
    }
  }

  private byte[] decodeHB(String encodedPassword) {
    if (encodeHashAsBase64) {
      return Base64.getDecoder().decode(encodedPassword);
    } else {
      return Hex.decode(encodedPassword);
    }
  }

  @Override
  public boolean matches(CharSequence rawPassword, String encodedPassword) {
    // Blank input returns false here instead of reaching encode, which would throw on a blank
    // password.
    if (StringUtils.isBlank(rawPassword) || StringUtils.isBlank(encodedPassword)) {
      return false;
    }
    String encode = encode(rawPassword);
    // The comparison is exact, so hex stored in upper case, or text in the other format, does not
    // match.
    return encode.equals(encodedPassword);

  }


  /**
   * AES 也可以反解出原来的密码
   *
   * @param encodedPassword 密文
   * @return 明文
   */
  public String decode(String encodedPassword) {
    Validate.notBlank(encodedPassword, "密码不能为空");
    // Reads the text in the format the flag selects now, so the flag must match the one in force
    // when the text was encoded.
    byte[] encodedBytes = decodeHB(encodedPassword);
    byte[] key = secret.getBytes(StandardCharsets.UTF_8);
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    try {
      Cipher cipher = Cipher.getInstance(encodeType);
      IvParameterSpec iv = new IvParameterSpec(key);
      cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
      byte[] bytes = cipher.doFinal(encodedBytes);
      return new String(bytes, StandardCharsets.UTF_8);
    } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * 编码之后的字符串是否采用base64格式
   * @param encodeHashAsBase64
   */
  public void setEncodeHashAsBase64(boolean encodeHashAsBase64){
    this.encodeHashAsBase64 = encodeHashAsBase64;
  }

}
