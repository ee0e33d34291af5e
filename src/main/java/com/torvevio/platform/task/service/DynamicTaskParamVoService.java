package com.torvevio.platform.task.service;

import com.torvevio.platform.task.vo.DynamicTaskParamVo;

import java.util.List;

/**
 * 周期性动态任务可能的传递的参数，支持普通类型或者对象参数转换的VO操作服务接口
 *
 */
public interface DynamicTaskParamVoService {

	/**
	 * 通过动态任务信息的主键信息，获取所有的动态任务运行时传递参数信息
	 *
	 * @param dynamicTaskId
	 *            动态任务信息的主键信息
	 * @return 返回所有传递参数信息
	 */
	public List<DynamicTaskParamVo> findByDynamicTask(String dynamicTaskId);
}
