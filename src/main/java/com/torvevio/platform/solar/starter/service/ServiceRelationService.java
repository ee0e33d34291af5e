package com.torvevio.platform.solar.starter.service;

import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.entity.ServiceRelationEntity;

import java.util.Set;

/**
 * 微服务间关联关系表 服务接口类
 * 
 */
public interface ServiceRelationService {

	/**
	 * 查询所有父服务实例ID，并附带初始化服务的Url对象
	 * 
	 * @param registerId
	 *            注册中心主键ID
	 * @return 父服务实例
	 */
	Set<ServiceRelationEntity> findByRegister(String registerId);

	/**
	 * 根据服务ID，删除对应所有关联关系
	 * 
	 * @param serviceId
	 *            服务ID
	 */
	void deleteByService(String serviceId);

	/**
	 * 根据注册中心，初始化创建服务间的关系<br>
	 * 注意：在这里，只创建Service对象节点间的链路关系，Service的主信息、实例范围等关系不做初始化
	 * 
	 * @param register
	 *            注册中心
	 */
	void init(RegisterEntity register);

	/**
	 * 根据父服务ID，和子服务ID初始化两个关系<br>
	 * 注意，这里的链路关系就是父服务的concrete属性与子服务的name属性是完全一致的
	 * 
	 * @param serviceId 父服务ID
	 * @param targetServiceId 子服务ID
	 * @param registerEntity 注册中心
	 */
	void init(Long serviceId, Long targetServiceId, RegisterEntity registerEntity);


	/**
	 * 根据注册中心ID查询详细服务间关联关系
	 * @param registerId 注册中心ID
	 * @return 详细服务间关联关系列表
	 */
	Set<ServiceRelationEntity> findDetailsByRegisterId(String registerId);

	/**
	 * 根据注册中心ID删除services关联子表
	 * @param registerId 注册中心ID
	 */
	void deleteByRegister(String registerId);
}
