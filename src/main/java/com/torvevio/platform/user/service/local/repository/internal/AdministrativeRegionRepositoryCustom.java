package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.service.local.entity.AdministrativeRegionEntity;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * @description 行政区域仓库接口
 */
@Repository("AdministrativeRegionEntityRepositoryCustom")
public interface AdministrativeRegionRepositoryCustom {

    /**
     * 根据条件查询行政区域信息
     *
     * @param conditions 条件
     * @return 行政区域信息集合
     */
    List<AdministrativeRegionEntity> findByConditions(final Map<String, Object> conditions);
}
