package com.torvevio.platform.user2.sdk.config;

import com.torvevio.platform.user2.sdk.constant.Constants;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 用户模块的自定义配置
 */
@Component
@ConfigurationProperties( prefix = "user" )
public class UserCustomProperties {

    // aes 加密的key，也可以放在配置文件中
    private String aes128key;

    // 二维码的大小
    private Integer dimensionalityCodeSize;

    // 新建用户的初始密码
    private String defaultPassword = Constants.DEFAULT_PASSWORD;

    /**
     * When user.aes128key is not configured, the getter throws IllegalStateException; property
     * binding calls the setter to supply it. dimensionalityCodeSize has no default and stays
     * null unless configured.
     */
    public UserCustomProperties() {
        this.aes128key = null;
    }

    public String getAes128key() {
        if (aes128key == null || aes128key.isEmpty()) {
            throw new IllegalStateException("user.aes128key must be configured");
        }
        return aes128key;
    }

    public void setAes128key(String aes128key) {
        this.aes128key = aes128key;
    }

    public Integer getDimensionalityCodeSize() {
        return dimensionalityCodeSize;
    }

    public void setDimensionalityCodeSize(Integer dimensionalityCodeSize) {
        this.dimensionalityCodeSize = dimensionalityCodeSize;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }

    public void setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }
}
