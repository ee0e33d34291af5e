package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.service.local.entity.OrganizationEntity;

import java.util.List;
import java.util.Map;

/**
 * @description 组织机构拓展操作仓库接口
 */
public interface OrganizationRepositoryCustom {
    /**
     * 通过条件查询 所有组织机构信息列表
     *
     * @param conditions 条件
     * @return 组织机构信息集合
     */
    List<OrganizationEntity> findAllByConditions(Map<String, Object> conditions);

}
