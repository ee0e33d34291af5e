package com.torvevio.platform.solar.starter.elasticsearch.repository.internal;

import com.torvevio.platform.solar.starter.entity.ServiceEntity;

import java.util.List;

/**
 * Custom fragment of ServiceEsRepository, implemented by ServiceEsRepositoryImpl and merged into
 * it by Spring Data.
 */
public interface ServiceEsRepositoryCustom {

	/**
	 * 综合查询注册中心下的服务
	 * 
	 * @param registerId
	 *            注册中心ID
	 * @param param
	 *            搜索的通配符，可为空
	 * @return List<ServiceEntity> 符合条件的服务列表
	 */
	List<ServiceEntity> findByRegister(String registerId, String param);

}
