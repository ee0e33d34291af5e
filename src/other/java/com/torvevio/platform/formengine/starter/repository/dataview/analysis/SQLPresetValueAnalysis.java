/*
 * Resolves preset keys into values about the logged-in user, or into the current time. The user
 * values cover the user's own fields, position, organisation, groups and roles. systemPresetValues
 * keeps only parameters whose source type is 3. For each one it calls getPresetValueByParamKey,
 * using the parameter's stored value as the key, and gathers the results into one map. Each lookup
 * first loads the user by the principal's name through the user service. Depending on the key, it
 * then makes one further call to the position, organisation, group or role service.
 */
package com.torvevio.platform.formengine.starter.repository.dataview.analysis;

import com.torvevio.platform.formengine.entity.DataViewSystemEntity;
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
 * 预置控件值处理
 *
 */
@Component("SQLPresetValueAnalysis")
public class SQLPresetValueAnalysis {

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
     * SQL系统参数处理
     */
    public Map<String, Object> systemPresetValues(Set<DataViewSystemEntity> systems, Principal principal) {
        // Returns null, not an empty map, when there are no parameters. The principal is checked
        // only after this, so a null principal with no parameters passes without error.
        if (CollectionUtils.isEmpty(systems)) {
            return null;
        }
        Validate.isTrue(principal != null && StringUtils.isNotBlank(principal.getName()), "系统参数筛选时，Principal信息不能为空，请检查!!");
        Map<String, Object> presets = new HashMap<>();
        // Entries with any other source type are dropped and get no key in the result.
        Set<DataViewSystemEntity> presetSystems = systems.stream().filter(e -> e.getParamSourceType() == 3).collect(Collectors.toSet());
        for (DataViewSystemEntity element : presetSystems) {
            // The entry's paramValue is the preset key, such as "userId" or "userRole", not the
            // value itself.
            Object o = getPresetValueByParamKey(element.getParamValue(), principal);
            // For example, paramName "creator" gives the key "creator|DataViewSystemEntity". Two
            // entries with the same name land on one key, and the later one in set iteration order
            // wins.
            String key = element.getParamName() + "|DataViewSystemEntity";
            presets.put(key, o);
        }
        return presets;
    }

    /**
     * 获取预制值
     */
    public Object getPresetValueByParamKey(String paramKey, Principal principal) {
        //判断数据
        Validate.notBlank(paramKey, "预置控件中，未能发现预置值标识信息，请检查!!");
        // The principal is not null-checked here. systemPresetValues checks it first, but direct
        // callers must pass one with a name.
        String account = principal.getName();
        Validate.notBlank(account, "未能获取到用户的账户信息，请检查!!");
        //通过账户信息获取到用户对象
        UserVo currentUser = userService.findByAccount(account);
        // The user is loaded again on every call, so systemPresetValues loads the user once per
        // type-3 entry.
        Validate.notNull(currentUser, "非法的用户信息，请检查!!");
        // A key that matches no case leaves this null and raises no error.
        Object result = null;
        switch (paramKey) {
            case "userId":
                result = currentUser.getId();
                break;
            case "userName":
                result = currentUser.getUserName();
                break;
            case "userAccount":
                result = currentUser.getAccount();
                break;
            case "userCode":
                result = currentUser.getId();
                break;
            case "userPhone":
                result = currentUser.getPhone();
                break;
            case "userStatus":
                result = currentUser.getUseStatus();
                break;
            case "userIdcard":
                result = currentUser.getIdcard();
                break;
            // Each position or organisation key makes its own service call and yields null when
            // the user has none.
            case "userPositionId": {
                PositionVo p1 = positionService.findByUserId(currentUser.getId());
                result = p1 == null ? null : p1.getId();
            }
            break;
            case "userPosition": {
                PositionVo p2 = positionService.findByUserId(currentUser.getId());
                result = p2 == null ? null : p2.getName();
            }
            break;
            case "userPositionCode": {
                PositionVo p3 = positionService.findByUserId(currentUser.getId());
                result = p3 == null ? null : p3.getCode();
            }
            break;
            case "userPositionStatus": {
                PositionVo p4 = positionService.findByUserId(currentUser.getId());
                result = p4 == null ? null : p4.getTstatus();
            }
            break;
            case "userOrgId": {
                OrganizationVo o1 = organizationService.findOrgByUserId(currentUser.getId());
                result = o1 == null ? null : o1.getId();
            }
            break;
            case "userOrg": {
                OrganizationVo o2 = organizationService.findOrgByUserId(currentUser.getId());
                result = o2 == null ? null : o2.getOrgName();
            }
            break;
            case "userOrgType": {
                OrganizationVo o3 = organizationService.findOrgByUserId(currentUser.getId());
                result = o3 == null ? null : o3.getType();
            }
            break;
            case "userOrgDesc": {
                OrganizationVo o4 = organizationService.findOrgByUserId(currentUser.getId());
                result = o4 == null ? null : o4.getDescription();
            }
            break;
            case "userOrgStatus": {
                OrganizationVo o5 = organizationService.findOrgByUserId(currentUser.getId());
                result = o5 == null ? null : o5.getTstatus();
            }
            break;
            case "userGroup": {
                Set<UserGroupVo> groups = userGroupService.findByUserId(currentUser.getId());
                // Group and role names are joined with commas; the result is null, never an empty
                // string, when there are none.
                result = CollectionUtils.isEmpty(groups) ? null : StringUtils.join(groups.stream().map(UserGroupVo::getGroupName).collect(Collectors.toList()), ",");
            }
            break;
            case "userRole": {
                List<RoleVo> roles = roleService.findAllByUserId(currentUser.getId());
                result = CollectionUtils.isEmpty(roles) ? null : StringUtils.join(roles.stream().map(RoleVo::getRoleName).collect(Collectors.toList()), ",");
            }
            break;
            case "currentUserLogOutTime":
                result = currentUser.getLastloginTime();
                break;
            case "currentUserLoginTime":
                result = currentUser.getEntryTime();
                break;
            // All four keys yield the same value, the current time as a Date.
            case "nowDateMonth":
            case "nowDateDay":
            case "nowDateMinute":
            case "nowDateSecond":
                // Falls through into default, which only breaks, so the Date is kept.
                result = new Date();
            default:
                break;
        }
        // May be null for an unknown key, a missing position or organisation, or empty groups or
        // roles.
        return result;
    }
}
