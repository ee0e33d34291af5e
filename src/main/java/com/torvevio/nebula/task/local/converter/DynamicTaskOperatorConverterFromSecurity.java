/*
 * Builds the operator of a dynamic task from the Spring Security context read through
 * SecurityContextHolder on each call. The login details must be a UserIdentity with a non-blank
 * account and tenant code, and the authorities must be non-empty and must not include the
 * ANONYMOUS role. When all of these hold, a new operator value receives the task's application
 * name, app code and task code, plus the account, tenant and role names. In every other case the
 * method returns null, and the class keeps no state between calls.
 */
package com.torvevio.nebula.task.local.converter;

import com.torvevio.platform.security.sdk.login.UserIdentity;
import com.torvevio.nebula.task.service.strategy.DynamicTaskOperatorConverter;
import com.torvevio.nebula.task.vo.DynamicTaskOperatorVo;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 从Spring Security安全上下文中，解析动态任务的操作者（当前登录者）
 *
 */
@Component
public class DynamicTaskOperatorConverterFromSecurity implements DynamicTaskOperatorConverter {

    @Override
    public int sort() {
        return 1;
    }

    @Override
    public DynamicTaskOperatorVo buildDynamicTaskOperator(DynamicTaskSchedulerVo task) {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Authentication authentication = securityContext.getAuthentication();
        String userAccount = null;
        String[] roles = null;
        // Returns null when there is no authentication or when its details are some other type,
        // since only a UserIdentity supplies the account and tenant.
        if (authentication == null || !(authentication.getDetails() instanceof UserIdentity)) {
            return null;
        }
        UserIdentity loginDetails = (UserIdentity) authentication.getDetails();
        userAccount = loginDetails.getAccount();
        String tenantCode = loginDetails.getTenantCode();
        // Both values must be non-blank: a tenant code of only spaces, or a null account, gives
        // null.
        if (StringUtils.isAnyBlank(userAccount, tenantCode)) {
            return null;
        }
        Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
        if (!CollectionUtils.isEmpty(authorities)) {
            // Each GrantedAuthority is reduced to its authority string in the collection's
            // iteration order, and that array becomes the operator's roles.
            roles = authorities.stream().map(authority -> authority.getAuthority()).toArray(String[]::new);
            // A role equal to exactly "ANONYMOUS" anywhere in the array rejects the login, so
            // roles ["ADMIN", "ANONYMOUS"] still give null.
            if (!StringUtils.equalsAny("ANONYMOUS", roles)) {
                DynamicTaskOperatorVo dynamicTaskOperatorVo = new DynamicTaskOperatorVo();
                String taskCode = task.getTaskCode();
                String appCode = task.getAppCode();
                String applicationName = task.getApplicationName();
                dynamicTaskOperatorVo.setApplicationName(applicationName);
                dynamicTaskOperatorVo.setTaskCode(taskCode);
                dynamicTaskOperatorVo.setAppCode(appCode);
                dynamicTaskOperatorVo.setAccount(userAccount);
                dynamicTaskOperatorVo.setTenantCode(tenantCode);
                dynamicTaskOperatorVo.setRoles(roles);
                return dynamicTaskOperatorVo;
            }
        }
        // Reached when the authorities are null or empty, or when the anonymous role was found.
        return null;
    }
}
