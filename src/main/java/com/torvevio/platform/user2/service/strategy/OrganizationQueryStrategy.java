package com.torvevio.platform.user2.service.strategy;

import com.torvevio.platform.user2.sdk.vo.OrganizationVo;

/**
 * 组织机构查询过滤接口，处理有组织机构相关的查询，是否带关联组织机构，哪些组织机构可见
 *
 *
 */
public interface OrganizationQueryStrategy {

    /**
     * 过滤，给出需要过滤的组织机构权限数据
     * @param orgVo 进入参数
     * @return 当前用户数据权限下的组织机构数据
     */
    OrganizationVo filterCompetence(OrganizationVo orgVo);
}
