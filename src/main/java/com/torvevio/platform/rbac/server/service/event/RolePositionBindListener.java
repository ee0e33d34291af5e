/*
 * Reacts to position–user relation events by turning the relation's comma-separated authority role
 * codes into role ids and handing them to the role–position mapping service: a rebind when a
 * position is created, an unbind when a user is unbound. Both handlers look up the position by
 * code first, so an unknown code fails before any mapping call, and a blank role code string makes
 * them return without touching mappings.
 */
package com.torvevio.platform.rbac.server.service.event;

import com.torvevio.platform.rbac.server.service.RolePositionMappingService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.position.PositionEventListener;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserRelationVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 角色与职位之间绑定关系变化监听事件
 */
@Component("RolePositionEventListenerImpl")
public class RolePositionBindListener implements PositionEventListener {
    @Autowired
    private RoleService roleService;
    @Autowired
    private PositionService positionService;

    @Autowired
    private RolePositionMappingService rolePositionMappingService;

    /**
     * Runs in a transaction, so an exception thrown by the validation in buildBindRoleIds rolls
     * back any work joined to it.
     */
    @Transactional
    @Override
    public void onPositionCreate(UserRelationVo userRelation) {
        Validate.notNull(userRelation, "参数对象不能为空");
        PositionVo position = positionService.findByCode(userRelation.getPositionCode());
        Validate.notNull(position, "编码[%s]的职位未找到，请检查", userRelation.getPositionCode());

        List<String> roleIds = buildBindRoleIds(position, userRelation);
        if (CollectionUtils.isEmpty(roleIds)) {
            return;
        }
        // Passes the code of the looked-up position, not the raw value from the event.
        rolePositionMappingService.rebindPositionRoles(position.getCode(), roleIds.toArray(new String[roleIds.size()]));
    }

    @Transactional
    @Override
    public void onUnbindUser(UserRelationVo userRelation) {
        Validate.notNull(userRelation, "参数对象不能为空");
        PositionVo position = positionService.findByCode(userRelation.getPositionCode());
        Validate.notNull(position, "编码[%s]的职位未找到，请检查", userRelation.getPositionCode());

        List<String> roleIds = buildBindRoleIds(position, userRelation);
        if (CollectionUtils.isEmpty(roleIds)) {
            return;
        }
        // Same lookups as onPositionCreate, ending in the unbind call instead of the rebind call.
        rolePositionMappingService.unbindPositionRoles(position.getCode(), roleIds.toArray(new String[roleIds.size()]));
    }
    /**
     * Example: "A,B,A" splits to the set {A,B}, so two roles must be found; if only A exists, the
     * size check throws IllegalArgumentException and nothing is bound.
     */
    private List<String> buildBindRoleIds(PositionVo position, UserRelationVo userRelation) {
        Validate.notNull(position, "职位参数对象不能为空");
        Validate.notNull(userRelation, "职位-角色-用户关系对象不能为空");
        // An empty list here is what both callers treat as nothing to do.
        if (StringUtils.isBlank(userRelation.getAuthorityRoleCode())) {
            return Lists.newArrayList();
        }

        List<String> roleIds = Lists.newArrayList();
        Set<String> roleCodes = Sets.newHashSet(Arrays.asList(userRelation.getAuthorityRoleCode().split(",")));
        Set<RoleVo> authorityRoles = roleService.findByRoleCodes(roleCodes);
        Validate.isTrue(!CollectionUtils.isEmpty(authorityRoles) && authorityRoles.size() == roleCodes.size(), "本次绑定的这些角色【%s】中，有些角色不存在，请检查", userRelation.getAuthorityRoleCode());

        authorityRoles.forEach(role -> roleIds.add(role.getId()));

        return roleIds;
    }


}
