package com.torvevio.platform.solar.starter.service;

import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlTraceEntity;

import java.util.List;
import java.util.Set;

import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * 微服务访问远程Url请求类 服务接口类
 * 
 */
public interface ServiceUrlService {

	/**
	 * 从DiscoveryClient中获取所有关联微服务的请求路径，并抽出对应服务、URL、参数、访问TAG
	 * 
	 */
	void init();

	/**
	 * 从DiscoveryClient中获取所有关联微服务的请求路径，并抽出对应服务、URL、参数、访问TAG
	 * @param register 注册中心
	 */
	void init(RegisterEntity register);

	/**
	 * 根据服务实体，初始化其下的URL列表
	 *
	 * @param discoveryClient
	 *            服务发现客户端
	 * @param service
	 *            当前需要被处理的服务实体
	 */
	Set<ServiceUrlEntity> init(DiscoveryClient discoveryClient, ServiceEntity service);

	/**
	 * 根据service的的名称，查询到所有相关的URL集合，并加载关联在当前URL上的参数对象以及TAG标签
	 * 
	 * @param registerId
	 *            注册中心ID
	 * @param name
	 *            服务实例名称，支持模糊查询
	 * @return URL实体类
	 */
	List<ServiceUrlEntity> findDetailsByService(String registerId, String name);

	/**
	 * 自定义remote路由规则，根据所在Register，所在Service，方法名，路径，判断是否存在
	 * 
	 * @param registerId
	 *            注册中心ID
	 * @param serviceId
	 *            服务ID
	 * @param name
	 *            方法名
	 * @param path
	 *            方法路径
	 * @return 是否存在，存在对应URL，不存在返回null
	 */
	ServiceUrlEntity findByRegisterIdAndServiceIdAndServiceAndMethodAndPath(String registerId, String serviceId, String name, String path);

	/**
	 * 根据trace初始化当前对象的URL
	 * @param trace trace数据
	 */
	void initUrlMapping(ServiceUrlTraceEntity trace);

	/**
	 * 查找URL详细信息
	 * @param id URL主键
	 * @return URL详细信息
	 */
	ServiceUrlEntity findDetailsById(String id);

	/**
	 * 根据服务ID删除对应所有信息
	 * @param serviceId 服务ID
	 */
	void deleteByService(String serviceId);

	/**
	 * 根据父子服务，返回对应URL集合
	 * @param parentServiceId 父服务
	 * @param targetServiceId 子服务
	 * @return 对应URL集合
	 */
	Set<ServiceUrlEntity> findByParentServiceAndChildService(String parentServiceId, String targetServiceId);

	/**
	 * 根据注册中心关联删除Url从表
	 * @param registerId 注册中心ID
	 */
	void deleteByRegister(String registerId);

}
