/*
 * Decides whether the current user satisfies one pre-authorization rule. It compares the codes
 * named in each rule item against the user's own codes of the matching kind: account, roles,
 * positions, user groups or organizations. distinguish walks the items and stops at the first
 * overlap. getCurrentUserInfo resolves the user's codes per kind, reading role, position, group
 * and organization codes from a per-account Redis map before falling back to the user services.
 * getCacheValue and setCacheValue build the same map name so reads and writes reach one map, and
 * each cached entry expires after MAX_CACHE_MIN minutes.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.core.common.enums.AuthTypeEnum;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleItemEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleValuesEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.service.userGroup.UserGroupService;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserGroupVo;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 过程说明：
 * 在评估元素的前置规则时执行如下过程
 *  1、获取需要评估的规则
 *  2、根据规则，类型为体系获取用户信息
 *      缓存
 *      直接获取
 *      条件判断
 *        . 当前登录人无组织机构，则抛出异常
 *  3、元素值与当前用户中的体系列值进行交集运算
 *     字段值放置redis中
 *  4、根据交集结果返回当前用户是否满足规则
 */

@Component
public class DataAuthPreRuleDistinguishService {

    /**
     * Map name prefix. The map for account u01 is DATA_AUTH_PRE_RULE:u01, since StringUtils.join
     * concatenates the parts with no separator.
     */
    private static final String MAP_NAME_PREFIX = "DATA_AUTH_PRE_RULE";

    /**
     * Lifetime of each cached entry in minutes, so role, position, group or organization changes
     * may take up to this long to be seen here.
     */
    private static final Integer MAX_CACHE_MIN = 10;

    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private RoleService roleService;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private PositionService positionService;

    @Autowired
    private UserGroupService userGroupService;

    public boolean distinguish(DataAuthPreRuleEntity preRule){
        //获取关联的字段
        Set<DataAuthPreRuleItemEntity> items = preRule.getPreAuthItems();

        // Items are alternatives: one matching item is enough, and a rule with no items never
        // matches.
        for(DataAuthPreRuleItemEntity item : items){
            DataAuthTypeEntity authType = item.getAuthType();

            Validate.notNull(authType,"数据异常，未能获取到关联的种类信息！");

            //根据权限项类型，获取当前用户中的相关数据

            Iterable<String> userInfoValues = this.getCurrentUserInfo(authType);

            // Items whose kind yields null user codes are skipped rather than failing the rule,
            // and so are items without values. Null comes back for an unknown kind, or for a user
            // with no positions or no groups.
            if(userInfoValues == null || CollectionUtils.isEmpty(item.getValues())){
                continue;
            }

            //获取规则项中的values数据
            Set<String> itemValues = item.getValues().stream().map(DataAuthPreRuleValuesEntity::getValue).collect(Collectors.toSet());

            //交集
            Sets.SetView<String> intersections = Sets.intersection(Sets.newHashSet(userInfoValues), itemValues);

            // For example, user roles {ADMIN, SALES} against item values {SALES} intersect in
            // SALES, so the rule holds.
            if(!CollectionUtils.isEmpty(intersections)){
                //当前用户满足规则
                return true;
            }
        }

        return false;
    }

    /**
     * 获取当前用户信息
     * @param authType 当前类别
     * @return 结果
     */
    private Iterable<String> getCurrentUserInfo(DataAuthTypeEntity authType){
        UserVo user = SecurityUtils.getCurrentUser();
        Validate.notNull(user,"未能获取到当前用户信息，请重新登录！");

        String account = user.getAccount();

        // Built here for setCacheValue; getCacheValue builds the same name from the account on its
        // own.
        String mapName = StringUtils.join(new String[]{MAP_NAME_PREFIX, ":", account});

        switch (authType.getInnerValue()){
            // The account itself is the only code, and it is not cached.
            case 1: //用户（当前用户）
                return Sets.newHashSet(account);
            case 2: //角色
                String key = AuthTypeEnum.ROLE.name();
                Iterable<String> value = this.getCacheValue(key,account);

                if(value == null){
                    //查询当前数据
                    List<RoleVo> roles = roleService.findAllByUserAccount(account);
                    // A user with no roles throws, unlike positions and groups below, where an
                    // empty result returns null.
                    Validate.notEmpty(roles,"当前用户没有任何权限，请检查!");

                    value = this.setCacheValue(mapName,key,roles.stream().map(RoleVo::getRoleCode).collect(Collectors.toSet()));
                }
                return value;
            case 3: //岗位
                key = AuthTypeEnum.POSITION.name();
                value = this.getCacheValue(key,account);

                if(value == null){
                    //查询当前数据
                    List<PositionVo> positions = positionService.findByUserId(user.getId());
                    // Nothing is cached when there are no positions, so the service is queried
                    // again on the next call.
                    if(CollectionUtils.isEmpty(positions)){
                        return value;
                    }

                    value = this.setCacheValue(mapName,key,positions.stream().map(PositionVo::getCode).collect(Collectors.toSet()));
                }
                return value;
            case 4: //用户组
                key = AuthTypeEnum.GROUP.name();
                value = this.getCacheValue(key,account);

                if(value == null){
                    //查询当前数据
                    Set<UserGroupVo> groups = userGroupService.findByUserId(user.getId());
                    if(CollectionUtils.isEmpty(groups)){
                        return value;
                    }

                    value = this.setCacheValue(mapName,key,groups.stream().map(UserGroupVo::getGroupCode).collect(Collectors.toSet()));
                }
                return value;
            case 5: //组织机构
                key = AuthTypeEnum.ORG.name();
                value = this.getCacheValue(key,account);

                if(value == null){
                    //查询当前数据
                    Set<OrganizationVo> orgs = organizationService.findOrgByUserId(user.getId());
                    // A user with no organization throws, as the class note requires.
                    Validate.notEmpty(orgs,"当前用户没有任何组织机构信息，请检查!");

                    value = this.setCacheValue(mapName,key,orgs.stream().map(OrganizationVo::getCode).collect(Collectors.toSet()));
                }
                return value;
            default:
                return null;
        }
    }

    /**
     *  获取redis中值
     * @param key 键名
     * @param account 账号
     * @return 结果
     */
    private Iterable<String> getCacheValue(String key,String account){
        String mapName = StringUtils.join(new String[]{MAP_NAME_PREFIX, ":", account});
        RMapCache<String, Iterable<String>> currentMap = redissonClient.getMapCache(mapName);

        // A null map, a missing key and an expired entry all come back as null, which makes the
        // caller load fresh data.
        if(currentMap == null){
            return null;
        }

        return currentMap.get(key);
    }


    /**
     * 存redis中值
     * @param mapName map名称
     * @param key 键名
     * @param content 值
     * @return 结果
     */
    private Iterable<String> setCacheValue(String mapName,String key,Iterable<String> content){
        RMapCache<String, Iterable<String>> currentMap = this.redissonClient.getMapCache(mapName);
        Validate.notNull(currentMap,"数据权限：未获取到redis相关信息！");
        // The expiry applies to this entry, not to the whole map.
        currentMap.put(key,content,MAX_CACHE_MIN,TimeUnit.MINUTES);

        return content;
    }
}
