package com.torvevio.platform.solar.starter.elasticsearch.repository;

import com.torvevio.platform.solar.starter.elasticsearch.repository.internal.ServiceUrlEsRepositoryCustom;
import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

/**
 * 服务接口数据持久化接口
 */
public interface ServiceUrlEsRepository extends ElasticsearchRepository<ServiceUrlEntity, String>, ServiceUrlEsRepositoryCustom {

}
