package com.torvevio.platform.user2.service.region;

import com.torvevio.platform.user2.entity.AdministrativeRegionEntity;

/**
 * <p>
 * 行政区划Service
 * </p>
 *
 */
public interface AdministrativeRegionService {

    /**
     * 创建一个新的行政区划
     *
     * @param administrativeRegion 行政区划
     * @return 返回创建好的行政区划
     */
    AdministrativeRegionEntity create(AdministrativeRegionEntity administrativeRegion);

    /**
     * 初始化行政区划数据
     */
    void init();

    /**
     * 根据行政区划主键查询指定的行政区划
     *
     * @param id 行政区划的主键
     * @return 查询到的行政区划
     */
    AdministrativeRegionEntity findById(String id);
}
