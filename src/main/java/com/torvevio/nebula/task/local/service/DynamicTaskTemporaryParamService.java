package com.torvevio.nebula.task.local.service;

import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.nebula.task.local.entity.DynamicTaskTemporaryParamEntity;
import com.torvevio.nebula.task.vo.DynamicTaskParamVo;

import java.util.List;

/**
 * 临时参数的创建逻辑业务标准接口
 */
public interface DynamicTaskTemporaryParamService {
	
	/**
	 * 按调度任务查询所有的临时参数的集合
	 * 
	 * @param dynamicTaskId 动态任务主键
	 * @return 动态调度任务的临时参数的集合
	 */
	public List<DynamicTaskTemporaryParamEntity> findByDynamicTask(String dynamicTaskId);

	/**
	 * 调度任务的临时参数更新和新增操作<br/>
	 * 		先删除该调度任务已有的临时参数，再按paramIndex升序重新保存;
	 * 		每一个参数的类型和值都必须传入，索引位不能为负数.
	 * 
	 * @param taskSchedulerEntity 调度任务实体
	 * @param taskParams     调度任务的临时参数的集合
	 */
	public void update(DynamicTaskSchedulerEntity taskSchedulerEntity, List<DynamicTaskParamVo> taskParams);
}
