/*
 * Request-chain handler that takes the signed-in user's account name from Spring Security's
 * thread-bound context and stores it in the invocation parameters under "principal", then passes
 * control on with CONTINUE.
 */
package com.torvevio.platform.core.service.invoke.handle.request;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;

import org.apache.commons.lang3.Validate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * @className: PrincipalHandle
 * @description: 将当前登录用户加入脚本传参
 */
@Component("PrincipalHandle2")
public class PrincipalHandle implements InvokeRequestHandle {

    @Override
    public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        // Validate.notNull throws NullPointerException with this message when the context or its
        // authentication is null, so an unauthenticated call stops here and later handlers never
        // run.
        Validate.notNull(securityContext, "未获取登录信息");
        Authentication authentication = securityContext.getAuthentication();
        Validate.notNull(authentication, "未获取登录信息");
        String userAccount = authentication.getName();
        InvokeParams params = context.getParams();
        params.putInvokeParam("principal", userAccount);
        // This is reached only after the parameter is set, so later handlers can read "principal".
        chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
    }
}
