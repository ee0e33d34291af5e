/*
 * Encrypts passwords reversibly with AES in CBC mode under one configured secret, and renders the
 * ciphertext as hex or, when the flag is set, as Base64. encode and decode build the cipher from
 * the same secret bytes, so decode recovers what encode produced. matches runs encode again and
 * compares the text; this works because a fixed secret gives the same output for the same input.
 * The output format flag must stay the same between storing a value and checking or decoding it.
 */
package com.torvevio.platform.security.local.crypto.password;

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
 * AES加密（CBC模式）
 */
public class Aes2PasswordEncoder implements PasswordEncoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(Aes2PasswordEncoder.class);

    /**
     * 密钥
     */
    private String secret = "abcdefgh12345678";

    /**
     * PKCS5 padding rounds the plaintext up to whole 16-byte blocks and always adds at least one
     * byte. A 5-byte password gives 16 bytes of ciphertext (32 hex or 24 Base64 characters), and a
     * 16-byte password gives 32 bytes.
     */
    private final String encodeType = "AES/CBC/PKCS5Padding";

    /**
     * 密文是否base64编码，否则为hex编码，默认为false
     */
    private boolean encodeHashAsBase64;

    public Aes2PasswordEncoder() {

    }

    /**
     * The secret should encode to exactly 16 UTF-8 bytes, because its bytes serve both as the AES
     * key and as the CBC parameter, which must be one 16-byte block. Any other length fails in
     * cipher.init and surfaces as IllegalArgumentException.
     */
    public Aes2PasswordEncoder(String secret) {
        this.secret = secret;
    }

    @Override
    public String encode(CharSequence rawPassword) {
        // A null password throws NullPointerException and an empty or whitespace-only one throws
        // IllegalArgumentException, both before any cipher work.
        Validate.notBlank(rawPassword, "密码不能为空");
        byte[] bytes = rawPassword.toString().getBytes(StandardCharsets.UTF_8);
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        // 创建密钥
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // 使用CBC模式，需要一个向量iv，可增加加密算法的强度
        IvParameterSpec iv = new IvParameterSpec(key);
        byte[] enBytes;
        try {
            Cipher cipher = Cipher.getInstance(encodeType);
            // AES加密
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            enBytes = cipher.doFinal(bytes);
            return encode(enBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            LOGGER.error(e.getMessage(), e);
            // Each checked crypto failure, such as a bad key length, is logged and rethrown
            // unchecked, so callers through the PasswordEncoder interface need no throws clause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Chooses the text form by the current flag. Spring's Hex yields lowercase characters, so hex
     * values compared by matches must be lowercase too.
     */
    private String encode(byte[] bytes) {
        if (encodeHashAsBase64) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        return String.valueOf(Hex.encode(bytes));
    }

    /**
     * Reverses the byte-to-text step and must run under the flag that was in effect when the value
     * was encoded. Both decoders throw IllegalArgumentException on malformed text.
     */
    private byte[] decodeHB(String encodedPassword) {
        if (encodeHashAsBase64) {
            return Base64.getDecoder().decode(encodedPassword);
        } else {
            return Hex.decode(encodedPassword);
        }
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        // Blank arguments return false here instead of reaching encode, whose Validate check would
        // throw.
        if (StringUtils.isBlank(rawPassword) || StringUtils.isBlank(encodedPassword)) {
            return false;
        }
        String encode = encode(rawPassword);
        // The comparison is on exact text, so a value stored as hex never matches while the Base64
        // flag is on, and the reverse also holds.
        return encode.equals(encodedPassword);
    }

    /**
     * 密码解密
     * 
     * @param encodedPassword
     *            待解密的密码
     * @return 解密后的密码
     */
    public String decode(String encodedPassword) {
        Validate.notBlank(encodedPassword, "密码不能为空");
        byte[] encodedBytes = decodeHB(encodedPassword);
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        // 创建密钥
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        try {
            Cipher cipher = Cipher.getInstance(encodeType);
            // AES解密
            // 需要构建一个IvParameterSpec出来
            // 因为需要与加密时候的IvParameterSpec一致
            IvParameterSpec iv = new IvParameterSpec(key);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            // A wrong secret or altered ciphertext usually fails the padding check here, which
            // becomes IllegalArgumentException.
            byte[] bytes = cipher.doFinal(encodedBytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * 是否Base64编码密文
     * 
     * @param encodeHashAsBase64
     *            是否Base64编码密文
     */
    public void setEncodeHashAsBase64(boolean encodeHashAsBase64) {
        // Changing this after values are stored makes matches return false for those values, and
        // makes decode misread them or throw.
        this.encodeHashAsBase64 = encodeHashAsBase64;
    }
}
