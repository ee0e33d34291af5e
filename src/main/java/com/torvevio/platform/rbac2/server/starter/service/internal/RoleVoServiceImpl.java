/*
 * Converts role VOs to RoleEntity objects, hands creation or update to RoleService inside a
 * transaction, and writes the saved id and role code back onto the caller's VO. The VO passed in
 * is the one returned.
 */
package com.torvevio.platform.rbac2.server.starter.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.rbac2.sdk.service.RoleVoService;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.torvevio.platform.rbac2.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac2.server.starter.service.RoleService;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

public class RoleVoServiceImpl implements RoleVoService {

    @Autowired
    private RoleService roleService;

    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Transactional
    public RoleVo create(RoleVo roleVo) {
        // Validate.notNull throws NullPointerException with this message when roleVo is null.
        Validate.notNull(roleVo, "添加操作时，角色描述信息必须填写");

        RoleEntity targetRole = nebulaToolkitService.copyObjectByWhiteList(roleVo, RoleEntity.class, LinkedHashSet.class, ArrayList.class);
        targetRole = this.roleService.create(targetRole);
        //回填id值和其他默认值
        roleVo.setId(targetRole.getId());
        roleVo.setRoleCode(targetRole.getRoleCode());

        return roleVo;
    }

    @Transactional
    public RoleVo update(RoleVo roleVo) {
        // Same flow as create: a null VO throws before any copy, and the saved id and role code
        // replace the VO's values.
        Validate.notNull(roleVo, "修改操作时，角色描述信息必须填写");

        RoleEntity targetRole = nebulaToolkitService.copyObjectByWhiteList(roleVo, RoleEntity.class, LinkedHashSet.class, ArrayList.class);
        targetRole = this.roleService.update(targetRole);
        //回填id值和其他默认值
        roleVo.setId(targetRole.getId());
        roleVo.setRoleCode(targetRole.getRoleCode());

        return roleVo;
    }

}
