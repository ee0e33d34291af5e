/*
 * Decides whether one organization is visible under a fixed set of query conditions for a tenant.
 * The caller builds the strategy once with the conditions, then passes each candidate to
 * filterCompetence, which returns null to reject it or the toolkit's result for it to keep it. A
 * candidate is kept only when the tenant code from TenantUtils and the candidate's tenant code
 * both equal the condition's and it passes every condition that is set. Unset conditions are
 * ignored, and the set ones are combined with AND.
 */
package com.torvevio.platform.user2.service.strategy;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.service.internal.NebulaToolkitServiceImpl;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.user2.sdk.dto.OrganizationConditionDto;
import com.torvevio.platform.user2.sdk.vo.OrganizationVo;
import com.torvevio.platform.user2.sdk.vo.UserVo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

/**
 * 单一的组织机构检索策略，单筛选
 *
 */
public class OrganizationQueryStrategySimpleImpl implements OrganizationQueryStrategy{

    /**
     * 多条件查询实体类
     */
    private OrganizationConditionDto conditions;

    /**
     * Created with new rather than injected, so each strategy instance holds its own toolkit and
     * can be built outside the Spring container.
     */
    private NebulaToolkitService nebulaToolkitService = new NebulaToolkitServiceImpl();

    public OrganizationQueryStrategySimpleImpl(OrganizationConditionDto conditions) {
        this.conditions = conditions;
        // Validate.notBlank throws NullPointerException for a null code and
        // IllegalArgumentException for a blank one, so a strategy never holds a blank tenant code;
        // a null conditions argument also throws NullPointerException here.
        Validate.notBlank(conditions.getTenantCode(), "检索策略QueryByTenantCodeAndConditions中，tenantCode信息必须填写");
    }

    @Override
    public OrganizationVo filterCompetence(OrganizationVo orgVo) {
        //先获取一些常用参数
        String tenantCode = conditions.getTenantCode();
        String account = conditions.getAccount();
        Integer level = conditions.getLevel();
        Integer type = conditions.getType();
        Integer status = conditions.getStatus();
        String parentId = conditions.getParentId();
        List<String> parentIds = conditions.getParentIds();
        String id = conditions.getId();
        List<String> ids = conditions.getIds();
        String orgCode = conditions.getOrgCode();
        List<String> orgCodes = conditions.getOrgCodes();
        String orgName = conditions.getOrgName();
        String orgLikeName = conditions.getOrgLikeName();
        String userId = conditions.getUserId();

        // StringUtils.equals is null-safe, so a null tenant from TenantUtils or on the candidate
        // simply fails the match against the non-blank condition code.
        String currentTenantCode = TenantUtils.getTenantCode();
        //先形式上验证一下参数
        if (
                !(
                        StringUtils.equals(currentTenantCode, tenantCode) &&
                                StringUtils.equals(orgVo.getTenantCode(), tenantCode)
                )
        ) {
            //租户编码对不上，直接返回null
            return null;
        }

        if(StringUtils.isNotBlank(account)){
            Set<UserVo> users = orgVo.getUsers();
            // Keeps the organization only if at least one of its users has exactly this account; a
            // null or empty user set rejects it. For example, account "a1" against users with
            // accounts "a1" and "b2" keeps it.
            if(CollectionUtils.isEmpty(users) || users.stream().filter(item -> StringUtils.equals(item.getAccount(), account)).count() == 0){
                return null;
            }
        }
        if (StringUtils.isNotBlank(userId)) {
            Set<UserVo> users = orgVo.getUsers();
            // Same rule as the account check, matched on user id. When both are set, the
            // organization needs a user with that account and a user with that id, not necessarily
            // the same user.
            if (CollectionUtils.isEmpty(users) || users.stream().filter(item -> StringUtils.equals(item.getId(), userId)).count() == 0) {
                return null;
            }
        }
        //其他的一些检索条件，为null的无视，
        //否则要做判断,或者操作后为真的，一律跳过，不要
        if(level != null && orgVo.getLevel().intValue() != level.intValue()){
            return null;
        }
        // Level, type and status are compared with intValue(), so when one is set the candidate's
        // value must be non-null, or a NullPointerException is thrown instead of a rejection.
        if(type != null && type.intValue() != orgVo.getType().intValue()){
            return null;
        }
        if (status != null && status.intValue() != orgVo.getTstatus().intValue()) {
            return null;
        }
        //父组织机构id
        if (StringUtils.isNotBlank(parentId) && !StringUtils.equals(parentId, orgVo.getParentOrgId())) {
            return null;
        }
        // The single parentId and the parentIds list both apply when both are set, and an empty
        // list counts as unset. For example, parentId "p1" with parentIds ["p2"] rejects every
        // organization.
        if (!CollectionUtils.isEmpty(parentIds) && !parentIds.contains(orgVo.getParentOrgId())) {
            return null;
        }
        if (StringUtils.isNotBlank(id) && !StringUtils.equals(id, orgVo.getId())) {
            return null;
        }
        if (!CollectionUtils.isEmpty(ids) && !ids.contains(orgVo.getId())) {
            return null;
        }
        if (StringUtils.isNotBlank(orgCode) && !StringUtils.equals(orgCode, orgVo.getCode())) {
            return null;
        }
        if (!CollectionUtils.isEmpty(orgCodes) && !orgCodes.contains(orgVo.getCode())) {
            return null;
        }
        if (StringUtils.isNotBlank(orgName) && !StringUtils.equals(orgName, orgVo.getOrgName())) {
            return null;
        }
        // indexOf is null-safe and returns -1 for a null name, so a set orgLikeName rejects an
        // organization without a name. orgLikeName "sale" against "east sales" finds index 5 and
        // keeps it.
        if (StringUtils.isNotBlank(orgLikeName) && StringUtils.indexOf(orgVo.getOrgName(), orgLikeName) == -1) {
            return null;
        }
        //正确则将原本的对象复制后返回，不检查重复性
        return nebulaToolkitService.copyObjectByWhiteList(orgVo, OrganizationVo.class, LinkedHashSet.class, ArrayList.class, new String[]{"users","positionCodes", "regionIds"});
    }

}
