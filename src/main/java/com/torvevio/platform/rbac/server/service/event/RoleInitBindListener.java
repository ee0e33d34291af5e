/*
 * Gives each newly created user the base role BASEROLE when that user holds no role yet.
 * onUserCreated runs in a transaction and first requires that BASEROLE exists locally. It then
 * looks up the account's roles and binds BASEROLE only if that set is empty; upgrade events are
 * ignored.
 */
package com.torvevio.platform.rbac.server.service.event;

import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.RoleUserMappingService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.user.UserEventListener;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@SuppressWarnings("SpringJavaAutowiredMembersInspection")
@Component("roleInitBindListener")
public class RoleInitBindListener implements UserEventListener {

    @Autowired
    private RoleService roleService;

    @Autowired
    private RoleUserMappingService roleUserMappingService;

    private static final String BASEROLE = "BASEROLE";

    @Transactional
    @Override
    public void onUserCreated(UserVo user) {
        // Validate.notNull throws NullPointerException for a null user, and notBlank rejects a
        // null or blank account before any lookup.
        Validate.notNull(user, "发生创建的用户信息不能为null");
        String account = user.getAccount();
        Validate.notBlank(account, "发生创建的用户信息不能为null");
        //首先确认本地系统中存在基础角色BASEROLE
        //如果账号没有绑定任何角色，则赋予这个最基本的角色
        Set<RoleVo> baseRoles = this.roleService.findByRoleNames(Sets.newHashSet(BASEROLE));
        // This is checked before the user's own roles, so a missing BASEROLE makes every creation
        // event fail, even for accounts that already hold roles.
        Validate.notEmpty(baseRoles, "未在本地系统发现特定的基础角色BASEROLE的信息，请检查本地系统角色配置情况!!");

        Set<RoleVo> roles = roleService.findByUserAccount(account);
        // Any existing role leaves the account untouched, so a repeated event binds nothing a
        // second time.
        if(!CollectionUtils.isEmpty(roles)){
            return;
        }
        this.roleUserMappingService.bindUserRoles(account, new String[]{BASEROLE});
    }

    @Override
    public void onUserUpgraded(UserVo user) {

    }
}
