package com.torvevio.platform.solar.starter.service;

import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.entity.ServiceEntity;

import java.util.Set;

/**
 * 注册服务Service对象服务类
 * 
 */
public interface ServiceService {

	/**
	 * 初始化所有Service对象
	 */
	void init();

	/**
	 * 根据注册中心主键，获取所有相关注册服务的初始化信息
	 * 
	 * @param registerId
	 *            注册中心主键信息
	 * @param name
	 *            服务名称，支持模糊名称模式
	 * @return 返回最终获取的，并保存在内存中的查找后的服务列表
	 */
	Set<ServiceEntity> findByRegister(String registerId, String name);

	/**
	 * 根据注册中心ID删除对应的服务
	 * 
	 * @param registerId
	 *            注册中心ID
	 */
	void deleteByRegister(String registerId);

	/**
	 * 根据ID删除服务列表数据
	 * 
	 * @param id
	 *            服务Id
	 */
	void deleteById(String id);

	/**
	 * 更新当前所有的服务状态，修复所有服务的健康监测信息
	 * 
	 * @param service
	 *            当前需要处理的服务
	 */
	ServiceEntity update(ServiceEntity service);

	/**
	 * 根据注册中心ID和服务ID，定位到服务
	 * 
	 * @param serviceId
	 *            服务ID
	 * @param registerId
	 *            注册中心ID
	 * @return 查询出来的服务细信息
	 */
	ServiceEntity findByServiceIdAndRegisterId(String serviceId, String registerId);

	/**
	 * 根据注册中心查询详细服务信息列表
	 * @param registerId 注册中心ID
	 * @return 详细服务信息列表
	 */
	Set<ServiceEntity> findDetailsByRegister(String registerId);

	/**
	 * 初始化服务
	 * @param register 注册中心
	 */
	void init(RegisterEntity register);

	/**
	 * 记录当前服务下的URL数量
	 * @param service 服务对象
	 * @param urlCount URL数量
	 */
	void saveUrlCount(ServiceEntity service, int urlCount);
}
