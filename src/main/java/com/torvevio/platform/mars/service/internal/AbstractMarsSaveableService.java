/*
 * Reads the account name of the user behind the current call from Spring Security's context, so
 * Mars services can record who creates or modifies data. Both methods run the same checks and
 * throw rather than return null or a blank name.
 */
package com.torvevio.platform.mars.service.internal;

import org.apache.commons.lang3.Validate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

class AbstractMarsSaveableService {
    /**
     * 根据Spring Security框架本身的安全机制，获取到当前需要进行创建操作的正在登录的用户
     *
     * @return 返回当前正在登录的用户账号
     */
    protected String findCreator() {
        // The context comes from SecurityContextHolder; with no logged-in user its Authentication
        // is null, and the next check throws.
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Validate.notNull(securityContext, "未发现任何创建者权限信息!!");
        Authentication authentication = securityContext.getAuthentication();
        Validate.notNull(
                authentication,
                "未发现任何创建者登录信息!!"
        );
        // getName() is the account taken from the Authentication; a null or whitespace-only name
        // makes notBlank throw, so callers never get an empty account.
        String account = authentication.getName();
        Validate.notBlank(account, "未获取到创建者登录账号！");
        return account;
    }

    /**
     * 根据Spring Security框架本身的安全机制，获取到当前需要进行修改操作的正在登录的用户
     *
     * @return 返回当前修改者的用户账号
     */
    protected String findModifyor() {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Validate.notNull(securityContext, "未发现任何修改则权限信息!!");
        Authentication authentication = securityContext.getAuthentication();
        Validate.notNull(
                authentication,
                "未发现任何修改者登录信息!!"
        );
        // The same checks as findCreator, with modifier wording in the error messages.
        String account = authentication.getName();
        Validate.notBlank(account, "未获取到修改者登录账号！");
        return account;
    }
}
