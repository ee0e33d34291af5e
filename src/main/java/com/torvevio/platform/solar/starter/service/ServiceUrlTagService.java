package com.torvevio.platform.solar.starter.service;

import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlTagEntity;

import java.util.List;
import java.util.Set;

/**
 * 微服务访问远程Url请求TAG类 服务接口类
 * 
 */
public interface ServiceUrlTagService {

	/**
	 * 保存标签列表
	 * 
	 * @param serviceUrl
	 *            所属URL对象
	 * @param tagList
	 *            标签列表
	 * @return 标签列表
	 */
	Set<ServiceUrlTagEntity> save(ServiceUrlEntity serviceUrl, List<String> tagList);

	/**
	 * 根据URL删除关联TAG
	 * 
	 * @param id
	 *            URL的主键
	 */
	void deleteByUrl(String id);

	/**
	 * 根据注册中心删除关联tag
	 * @param registerId 注册中心ID
	 */
	void deleteByRegister(String registerId);
}
