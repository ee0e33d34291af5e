/*
 * Builds a short-lived signed token for outgoing shard requests, taken from whoever is logged in
 * on the calling thread. rebuildJwt first reads the Spring Security context and the tenant code.
 * It then writes a JSON header and claim set and joins their unpadded URL-safe Base64 forms with a
 * dot. Last, it appends an HMAC-SHA256 signature of that text, keyed by the configured secret.
 * Each call builds a new token; nothing is cached.
 */
package com.torvevio.nebula.task.local.service.strategy;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.security.sdk.AuthenticationJwtTokenService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * 分片请求（请求头"jwt"）使用的令牌：以当前安全上下文中的登录者（账号、角色）与租户编码，
 * 生成一个有效期5分钟、以HS256签名的jwt；签名密钥由nebula.task.jwt-secret设定
 */
@Component("_DynamicTaskAuthenticationJwtTokenService")
public class DynamicTaskAuthenticationJwtTokenService implements AuthenticationJwtTokenService {

    /**
     * Token lifetime in seconds: 5 * 60 = 300, added to iat to give exp.
     */
    private static final long EXPIRE_SECONDS = 5 * 60;

    /**
     * Blank when the property is unset, and rebuildJwt then stops at its first check.
     */
    @Value("${nebula.task.jwt-secret:}")
    private String secret;

    @Override
    public String rebuildJwt() {
        // The setting is checked before the login, so a missing setting fails even when someone is
        // logged in.
        Validate.notBlank(secret, "分片请求需要签名jwt，请设定nebula.task.jwt-secret!!");
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Fails when the calling thread carries no authentication in its security context.
        Validate.notNull(authentication, "当前安全上下文中没有登录者信息，无法生成jwt!!");
        // Epoch seconds, the unit iat and exp use; for example, now = 1000 gives exp = 1300.
        long now = System.currentTimeMillis() / 1000;
        JSONObject header = new JSONObject();
        header.put("alg", "HS256");
        header.put("typ", "JWT");
        JSONObject claims = new JSONObject();
        claims.put("sub", authentication.getName());
        claims.put("tenantCode", TenantUtils.getTenantCode());
        claims.put("roles", authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList()));
        claims.put("iat", now);
        claims.put("exp", now + EXPIRE_SECONDS);
        // The same encoder encodes both segments and the signature.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String content = encoder.encodeToString(header.toJSONString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toJSONString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The signature covers the exact UTF-8 bytes of the header.claims text.
            return content + "." + encoder.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Checked crypto exceptions, such as an unknown algorithm or a bad key, become an
            // unchecked exception that keeps the cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
