/*
 * Decrypts base64 AES text with a mode and padding taken from the two enums, which supply parts of
 * the JCE transformation string; e.g. CBC with PKCS_7_PADDING gives "AES/CBC/PKCS5Padding". Only
 * decryption is offered, and the class cannot be instantiated.
 */
package com.torvevio.platform.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128加解密工具；CBC模式下以密钥作为向量，密文为base64编码
 */
public class Aes128Utils {

    /**
     * 加密模式
     */
    public enum EncodeType {
        CBC("CBC");

        private String mode;

        EncodeType(String mode) {
            this.mode = mode;
        }

        public String getMode() {
            return mode;
        }
    }

    /**
     * 填充方式（JCE中AES的PKCS5Padding即为PKCS#7填充）
     */
    public enum Padding {
        PKCS_7_PADDING("PKCS5Padding");

        private String name;

        Padding(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private Aes128Utils() {
        throw new IllegalStateException("静态工具类不支持实例化");
    }

    /**
     * 解密
     *
     * @param content base64编码的密文
     * @param key 16位密钥
     * @param encodeType 加密模式
     * @param padding 填充方式
     * @return 明文
     */
    public static String decrypt(String content, String key, EncodeType encodeType, Padding padding) {
        if (content == null) {
            return null;
        }
        // The key's UTF-8 bytes must total 16 to serve as both key and CBC vector, so a
        // 16-character ASCII key fits while a key with Chinese characters, three bytes each, does
        // not.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/" + encodeType.getMode() + "/" + padding.getName());
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
            byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(content));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("解密失败，请检查！", e);
        }
    }
}
