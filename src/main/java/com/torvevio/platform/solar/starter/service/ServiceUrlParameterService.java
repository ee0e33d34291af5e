package com.torvevio.platform.solar.starter.service;

import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlParameterEntity;
import com.torvevio.platform.solar.starter.vo.swagger.ParameterVo;

import java.util.List;
import java.util.Set;

/**
 * 微服务访问远程Url请求参数类 服务接口类
 * 
 */
public interface ServiceUrlParameterService {

	/**
	 * 保存参数列表
	 * 
	 * @param serviceUrl
	 *            所属URL对象
	 * @param parameterList
	 *            参数列表
	 * @return 参数列表
	 */
	Set<ServiceUrlParameterEntity> save(ServiceUrlEntity serviceUrl, List<ParameterVo> parameterList);

	/**
	 * 根据URL删除对应数据
	 * 
	 * @param id
	 *            URL的主键
	 */
	void deleteByUrl(String id);

	/**
	 * 根据注册中心ID删除关联参数
	 * @param registerId 注册中心ID
	 */
	void deleteByRegister(String registerId);
}
