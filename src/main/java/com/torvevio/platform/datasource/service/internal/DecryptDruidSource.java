/*
 * A Druid connection pool whose username and password setters decrypt their input before passing
 * it on. They use ConfigTools and the public key given at construction. Encrypted credentials can
 * therefore be set directly, and the pool only ever holds the plain text.
 */
package com.torvevio.platform.datasource.service.internal;

import com.alibaba.druid.filter.config.ConfigTools;
import com.alibaba.druid.pool.DruidDataSource;

/**
 * 应用数据源连接池：app_data_source表中的用户名与密码均以druid ConfigTools加密保存，
 * 设置时在这里用配置的公钥（未配置时为druid的默认密钥）解密
 */
public class DecryptDruidSource extends DruidDataSource {

    private static final long serialVersionUID = -4329865173201847765L;

    /**
     * Fixed at construction, so every later credential set uses the same key.
     */
    private final String publicKey;

    public DecryptDruidSource(String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public void setUsername(String username) {
        super.setUsername(decrypt(username));
    }

    @Override
    public void setPassword(String password) {
        super.setPassword(decrypt(password));
    }

    private String decrypt(String cipherText) {
        // Null passes through unchanged, so clearing a credential still works.
        if (cipherText == null) {
            return null;
        }
        try {
            return ConfigTools.decrypt(publicKey, cipherText);
        } catch (Exception e) {
            // Any decryption failure becomes IllegalArgumentException, with the cause kept.
            throw new IllegalArgumentException("应用数据源账号信息解密失败，请检查！", e);
        }
    }
}
