/*
 * Picks which pre-authorization rule of a data permission applies to the current user, and tells
 * whether that user holds an admin role. decision loads the rules for a permission code and tries
 * the non-default ones in ascending sortIndex. For each, it asks DataAuthPreRuleDistinguishService
 * whether the user matches, falling back to the rule flagged as default. hasAdminRole compares the
 * user's role codes with a configured list.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.service.dauth.DataAuthPreRuleEntityService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 *
 * 说明：
 *  数据权限前置鉴权的判定service
 */
@Component
public class DataAuthPreAuthDecisionService {

    /**
     * Role codes from rbac.ignoreMethodCheckRoles, defaulting to the single code ADMIN.
     */
    @Value("${rbac.ignoreMethodCheckRoles:ADMIN}")
    private String[] adminRoleCodes;

    @Autowired
    private DataAuthPreRuleEntityService dataAuthPreRuleEntityService;

    @Autowired
    private RoleService roleService;


    @Autowired
    private DataAuthPreRuleDistinguishService dataAuthPreRoleDistinguishService;

    public DataAuthPreRuleEntity decision(String authCode){

        //验证
        Validate.notBlank(authCode,"数据权限code不能为空！");

        //1、根据数据权限code查找前置规则
        Set<DataAuthPreRuleEntity> preRules = dataAuthPreRuleEntityService.findDetailsByDataAuthCode(authCode);

        // No rules for the code gives null, not an error.
        if(CollectionUtils.isEmpty(preRules)){
            return null;
        }

        //2、先筛选非默认前置规则并排序
        Set<DataAuthPreRuleEntity> preRuleNotDefaultSorted = preRules.stream()
                .filter( e -> e.getIsDefault() == 0)
                .sorted(Comparator.comparingInt(DataAuthPreRuleEntity::getSortIndex))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // With only default rules, whichever element the set iterator yields first is returned,
        // without the default-flag check used at the end.
        if(preRuleNotDefaultSorted.size() == 0 ){
            return preRules.iterator().next();
        }

        //3、 具体判断过程，用户满足哪一个非默认前置规则
        for(DataAuthPreRuleEntity preRule : preRuleNotDefaultSorted){

            // The first matching rule in sortIndex order wins. For example, with rules sorted 1,
            // 2, 3 where only 2 and 3 match, rule 2 is returned.
            boolean flag = dataAuthPreRoleDistinguishService.distinguish(preRule);
            if(flag){
                return preRule;
            }
        }

        //4、未能从非默认前置规则中找到数据，则返回默认规则
        DataAuthPreRuleEntity defaultPreRule = preRules.stream().filter( e -> e.getIsDefault() == 1 ).findFirst().orElse(null);

        // Reaching here means no non-default rule matched, and a permission without a default rule
        // then throws.
        Validate.notNull(defaultPreRule,"数据权限【%s】未能找到默认前置规则，请检查！",authCode);

        return defaultPreRule;
    }


    /**
     * 判断当前用户是否是管理员角色，进行是否数据权限拦截
     *
     * @return 是否是管理员
     */
    public boolean hasAdminRole(){
        String account = SecurityUtils.getUserAccount();

        List<RoleVo> roles = roleService.findAllByUserAccount(account);

        // A user with no roles is never treated as admin.
        if(CollectionUtils.isEmpty(roles)){
            return false;
        }

        Set<String> roleCodes = roles.stream().map(RoleVo::getRoleCode).collect(Collectors.toSet());

        Set<String> ignoreMethodCheckRoles = Sets.newHashSet(adminRoleCodes);

        Sets.SetView<String> intersections = Sets.intersection(roleCodes,ignoreMethodCheckRoles);

        // Any overlap suffices: roles {ADMIN, SALES} against the default {ADMIN} intersect in
        // ADMIN and return true.
        return !CollectionUtils.isEmpty(intersections);
    }


}
