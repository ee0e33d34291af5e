package com.torvevio.platform.solar.starter.elasticsearch.repository.internal;

import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;

import java.util.List;

/**
 * 服务接口定制interface
 */
public interface ServiceUrlEsRepositoryCustom {

    /**
     * 根据服务信息查询URL列表
     * 
     * @param serviceId
     *            服务ID
     * @param param
     *            查询条件
     * @return List<ServiceUrlEntity> 符合条件的接口列表
     */
    public List<ServiceUrlEntity> findByService(String serviceId, String param);

}
