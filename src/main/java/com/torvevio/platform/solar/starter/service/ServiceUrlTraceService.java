package com.torvevio.platform.solar.starter.service;

import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlTraceEntity;
import com.torvevio.platform.solar.starter.vo.service.ServiceUrlTraceVo;

import java.util.List;
import java.util.Set;

/**
 * 微服务访问Url对应关联信息表 服务接口类
 * 
 */
public interface ServiceUrlTraceService {

	/**
	 * 根据URL主键获取当前节点下精确的关系列表
	 * 
	 * @param id
	 *            URL主键ID
	 * @return 返回到前台的具体关系节点数据
	 */
	List<ServiceUrlTraceVo> findDetailsByUrl(String id);

	/**
	 * 查找没有父节点的根Trace列表
	 */
	Set<ServiceUrlTraceEntity> findByParentIsNull();

	/**
	 * 初始化所有的trace数据
	 */
	void init();

	/**
	 * 根据父trace信息，查询出所有的子trace数据；做层级的递归查询，挂接application的traceId，避免同一对象多次递归查询
	 * 
	 * @param level
	 *            当前Trace路径
	 * @param parent
	 *            父节点ID
	 * @param register
	 *            注册中心
	 */
	void init(Integer level, Long parent, RegisterEntity register);

	/**
	 * 根据服务ID删除对应的所有Trace数据
	 * @param serviceId 服务ID
	 */
	void deleteByService(String serviceId);

	/**
	 * 根据注册中心ID删除对应的所有Trace数据
	 * @param registerId 注册中心ID
	 */
	void deleteByRegister(String registerId);
}
