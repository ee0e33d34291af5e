/*
 * Declares one custom lookup that returns organization entities filtered by a loosely typed map of
 * request parameters, as an unpaged list.
 */
package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.user2.entity.OrganizationEntity;

import java.util.List;
import java.util.Map;

public interface OrganizationRepositoryCustom {

    /**
     * 条件查询组织列表
     * 
     * @param requestParams
     * @return
     */
    List<OrganizationEntity> findAllByConditions(Map<String, Object> requestParams);
}
