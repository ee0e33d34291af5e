/*
 * Resolves "preset" values, meaning attributes of the logged-in user and their position,
 * organization, roles and groups, for three kinds of data-view rules. System parameters and
 * horizontal auth rules keep only entries whose source type is 3; vertical auth rules are grouped
 * by auth type 1 to AUTH_TYPE_COUNT. Every lookup turns Principal.getName() into a UserVo through
 * userService.findByAccount and then asks the position, organization, role or group services as
 * needed. Most checks go through commons-lang Validate, so a blank account or an unknown user
 * raises an exception rather than returning null.
 */
package com.torvevio.platform.core.service.dataview.analysis;

import com.torvevio.platform.core.entity.DataViewAuthHorizontalEntity;
import com.torvevio.platform.core.entity.DataViewAuthVerticalEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.rbac.server.service.OrganizationService;
import com.torvevio.platform.rbac.server.service.PositionService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.UserGroupService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.OrganizationVo;
import com.torvevio.platform.rbac.server.vo.PositionVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.rbac.server.vo.UserGroupVo;
import com.torvevio.platform.rbac.server.vo.UserVo;

import java.security.Principal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 动态SQL分析类
 * </p>
 *
 */
@Component("SQLPresetValueAnalysis")
public class SQLPresetValueAnalysis {
    /**
     * Each lookup below uses this to turn the principal's account name into the current UserVo
     * before any other service is asked.
     */
    @Autowired
    private UserService userService;

    @Autowired
    private PositionService positionService;

    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private RoleService roleService;

    /**
     * 
     * <p>
     * description：系統参数预置值赋值
     * </p>
     * 
     */
    public Map<String, Object> systemPresetValues(Set<DataViewSystemEntity> systems, Principal principal) {
        // A null or empty set returns null, not an empty map, so callers must check for null.
        if (CollectionUtils.isEmpty(systems)) {
            return null;
        }
        Map<String, Object> presets = new HashMap<String, Object>();

        // Only source type 3 (preset) is resolved here; a null getParamSourceType() throws a
        // NullPointerException on intValue().
        Set<DataViewSystemEntity> presetSystems = systems.stream().filter((e) -> {
            return e.getParamSourceType().intValue() == 3;
        }).collect(Collectors.toSet());

        // Each entry calls getPresetValueByParamKey, which fetches the user again, so n entries
        // make at least n user lookups.
        for (DataViewSystemEntity element : presetSystems) {
            Object value = this.getPresetValueByParamKey(element.getParamValue(), principal);
            // Example: paramName "deptId" gives the key "deptId|DataViewSystemEntity"; a later
            // entry with the same name replaces the earlier value.
            String key = element.getParamName() + "|" + DataViewSystemEntity.class.getSimpleName();
            presets.put(key, value);
        }

        return presets;
    }

    /**
     * 
     * <p>
     * description：水平权限预置值赋值
     * </p>
     * 
     */
    public Map<String, Object> authHorizontalPresetValues(Set<DataViewAuthHorizontalEntity> authHorizontals,
            Principal principal) {
        if (CollectionUtils.isEmpty(authHorizontals)) {
            return null;
        }
        Map<String, Object> presets = new HashMap<String, Object>();
        Set<DataViewAuthHorizontalEntity> presetAuths = authHorizontals.stream().filter((e) -> {
            return e.getParamSourceType().intValue() == 3;
        }).collect(Collectors.toSet());

        for (DataViewAuthHorizontalEntity auth : presetAuths) {
            if (auth.getParamSourceType().intValue() == 3) {
                Object value = this.getPresetValueByParamKey(auth.getParamKey(), principal);
                // The key is built from the rule's field name, not its param key. Example: field
                // "org_id" gives "org_id|DataViewAuthHorizontalEntity", so two rules on one field
                // leave one entry.
                String key = auth.getField().getFieldName() + "|" + DataViewAuthHorizontalEntity.class.getSimpleName();

                presets.put(key, value);
            }
        }

        return presets;
    }

    /**
     * 
     * <p>
     * description：垂直权限预置值赋值
     * </p>
     * 
     */
    public Map<Integer, Object> authVerticalPresetValues(Set<DataViewAuthVerticalEntity> authVerticals,
            Principal principal) {
        if (CollectionUtils.isEmpty(authVerticals)) {
            return null;
        }
        Map<Integer, Object> presets = new HashMap<Integer, Object>();

        // Walks auth types 1 to AUTH_TYPE_COUNT. Types outside that range get no entry, and each
        // type present is resolved once however many rules share it.
        for (int i = 1; i <= SQLAnalysis.AUTH_TYPE_COUNT.intValue(); i++) {
            final Integer authType = i;
            Set<DataViewAuthVerticalEntity> sameAuths = authVerticals.stream().filter((e) -> {
                // Compares as Integer; a rule with a null auth type makes compareTo throw a
                // NullPointerException.
                return authType.compareTo(e.getAuthType()) == 0;
            }).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(sameAuths)) {
                Integer key = i;
                Object value = null;
                value = this.getPresetValueByAuthType(principal, i);

                presets.put(key, value);
            }
        }

        return presets;
    }

    /**
     * Maps auth type 1 to user id, 2 to a set of RoleVo, 3 to position id, 4 to the set of
     * UserGroupVo and 5 to organization id; any other number gives null. Unlike
     * getPresetValueByParamKey, a missing role, position, group or organization fails the Validate
     * check instead of yielding null.
     */
    private Object getPresetValueByAuthType(Principal principal, int authType) {
        // The principal must not be null; a blank name fails Validate.notBlank.
        String account = principal.getName();
        Validate.notBlank(account, "未能获取到用户的账户信息，请检查!!");
        UserVo currentUser = userService.findByAccount(account);
        Validate.notNull(currentUser, "非法的用户信息，请检查!!");

        switch (authType) {
        case 1:
            return currentUser.getId();
        case 2:
            List<RoleVo> roles = roleService.findAllByUserId(currentUser.getId());
            Validate.isTrue(!CollectionUtils.isEmpty(roles), "当前用户没有角色信息！！");
            // Copying into a HashSet drops roles that are equal to each other and loses the list
            // order.
            return new HashSet<RoleVo>(roles);
        case 3:
            PositionVo position = positionService.findByUserId(currentUser.getId());
            Validate.isTrue(position != null, "当前用户没有岗位信息！！");
            return position.getId();
        case 4:
            Set<UserGroupVo> groups = userGroupService.findByUserId(currentUser.getId());
            Validate.isTrue(!CollectionUtils.isEmpty(groups), "当前用户没有用户组信息！！");
            return groups;
        case 5:
            OrganizationVo org = organizationService.findOrgByUserId(currentUser.getId());
            Validate.isTrue(org != null, "当前用户没有组织机构信息！！");
            return org.getId();
        }
        return null;
    }

    /** 根据 预置键值 找预置值 */
    public Object getPresetValueByParamKey(String paramKey, Principal principal) {
        // A blank key fails before any service call.
        Validate.notBlank(paramKey, "预置控件中，未能发现预置值标识信息，请检查!!");

        String account = principal.getName();
        Validate.notBlank(account, "未能获取到用户的账户信息，请检查!!");
        UserVo currentUser = userService.findByAccount(account);
        Validate.notNull(currentUser, "非法的用户信息，请检查!!");

        // Missing position, organization, groups or roles give null here instead of an exception,
        // and an unknown key falls to default and also gives null.
        Object result = null;
        switch (paramKey) {
        case "userId": // XXX 用户id
            result = currentUser.getId();
            break;
        case "userName": // XXX 姓名
            result = currentUser.getUserName();
            break;
        case "userAccount": // XXX 登录账号
            result = currentUser.getAccount();
            break;
        case "userCode": // XXX 用户编号
            result = currentUser.getId();
            break;
        case "userPhone": // XXX 电话
            result = currentUser.getPhone();
            break;
        case "userStatus": // XXX 状态
            result = currentUser.getUseStatus();
            break;
        case "userIdcard": // XXX 身份证号
            result = currentUser.getIdcard();
            break;
        case "userPositionId":// XXX 岗位id
            // Each position and organization case makes its own service call, so one key costs one
            // extra lookup.
            PositionVo position = positionService.findByUserId(currentUser.getId());
            result = position == null ? null : position.getId();
            break;
        case "userPosition":// XXX 岗位名
            position = positionService.findByUserId(currentUser.getId());
            result = position == null ? null : position.getName();
            break;
        case "userPositionCode":// XXX 岗位code
            position = positionService.findByUserId(currentUser.getId());
            result = position == null ? null : position.getCode();
            break;
        case "userPositionStatus":// XXX 岗位状态
            position = positionService.findByUserId(currentUser.getId());
            result = position == null ? null : position.getTstatus();
            break;
        case "userOrgId":// XXX 组织机构id
            OrganizationVo org = organizationService.findOrgByUserId(currentUser.getId());
            result = org == null ? null : org.getId();
            break;
        case "userOrg":// XXX 组织机构名称
            org = organizationService.findOrgByUserId(currentUser.getId());
            result = org == null ? null : org.getOrgName();
            break;
        case "userOrgType":// XXX 组织机构类型
            org = organizationService.findOrgByUserId(currentUser.getId());
            result = org == null ? null : org.getType();
            break;
        case "userOrgDesc": // XXX 组织机构描述
            org = organizationService.findOrgByUserId(currentUser.getId());
            result = org == null ? null : org.getDescription();
            break;
        case "userOrgStatus": // XXX 组织机构状态
            org = organizationService.findOrgByUserId(currentUser.getId());
            result = org == null ? null : org.getTstatus();
            break;
        case "userGroup": // XXX 用户组名称，多个逗号隔开
            Set<UserGroupVo> groups = userGroupService.findByUserId(currentUser.getId());
            // Example: groups "Sales" and "Ops" give "Sales,Ops" in the set's iteration order; no
            // groups give null.
            result = CollectionUtils.isEmpty(groups) ? null
                    : StringUtils.join(groups.stream().map(UserGroupVo::getGroupName).collect(Collectors.toList()), ",");
            break;
        case "userRole": // XXX 角色名称，多个逗号隔开
            List<RoleVo> roles = roleService.findAllByUserId(currentUser.getId());
            result = CollectionUtils.isEmpty(roles) ? null
                    : StringUtils.join(roles.stream().map(RoleVo::getRoleName).collect(Collectors.toList()), ",");
            break;
        case "currentUserLogOutTime": // XXX 上次登出时间
            result = currentUser.getLastloginTime();
            break;
        case "currentUserLoginTime": // XXX 本次登录时间
            result = currentUser.getEntryTime();
            break;
        // All four date keys return the same current Date with no truncation, so any rounding to
        // month, day, minute or second is not done here.
        case "nowDateMonth":
        case "nowDateDay":
        case "nowDateMinute":
        case "nowDateSecond":
            result = new Date();
            break;
        default:
            break;

        }

        return result;

    }
}
