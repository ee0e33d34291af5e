/*
 * Combines Spring Data's generated Elasticsearch repository for ServiceEntity, keyed by a String
 * id, with the custom findByRegister search, so callers use one repository type.
 */
package com.torvevio.platform.solar.starter.elasticsearch.repository;

import com.torvevio.platform.solar.starter.elasticsearch.repository.internal.ServiceEsRepositoryCustom;
import com.torvevio.platform.solar.starter.entity.ServiceEntity;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

public interface ServiceEsRepository extends
		ElasticsearchRepository<ServiceEntity, String>,
		ServiceEsRepositoryCustom {

}
