/*
 * Supplies Spring Security with user details for any username, granting each the ADMIN authority
 * without consulting any store.
 */
package com.torvevio.platform.rbac.cas.starter.service.security;

import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class CustomUserSecurityDetailsService implements UserDetailsService {

    /**
     * No lookup happens, so every non-empty name, known or not, resolves to an enabled, unexpired,
     * unlocked account.
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // 这里自定义一个用户的权限，在这里统一把这个用户的权限设定为ADMIN
        List<SimpleGrantedAuthority> authorities = Lists.newArrayList(new SimpleGrantedAuthority("ADMIN"));
        // A null or empty username makes the User constructor throw IllegalArgumentException, not
        // UsernameNotFoundException.
        return new User(username, "111111", authorities);
    }

}
