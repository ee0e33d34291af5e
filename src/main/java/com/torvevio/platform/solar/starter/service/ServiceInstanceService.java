package com.torvevio.platform.solar.starter.service;

import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.entity.ServiceInstanceEntity;

import java.util.Set;

import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * 服务实例数据初始化服务接口类
 * 
 */
public interface ServiceInstanceService {

	/**
	 * 初始化服务实例数据
	 * 
	 * @param client
	 *            服务发现客户端
	 * @param service
	 *            当前服务的实体类
	 * @return 返回对应的实例数据
	 */
	Set<ServiceInstanceEntity> init(DiscoveryClient client, ServiceEntity service);

	/**
	 * 根据服务的ID，查询到所有可用的服务实例列表
	 * 
	 * @param serviceId
	 *            服务ID
	 * @return 服务实例列表
	 */
	Set<ServiceInstanceEntity> findByService(String serviceId);

	/**
	 * 根据Service对象删除所有联系
	 * 
	 * @param serviceId
	 *            Service对象的主键
	 */
	void deleteByService(String serviceId);

	/**
	 * 根据注册中心删除服务实例
	 * @param registerId 注册中心ID
	 */
	void deleteByRegister(String registerId);
}
