package com.torvevio.platform.task.service;

import com.torvevio.platform.task.dto.DynamicTaskSchedulerLogDto;
import com.torvevio.platform.task.vo.DynamicTaskSchedulerLogVo;

import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 周期性动态任务运行记录信息的操作服务接口
 *
 */
public interface DynamicTaskSchedulerLogVoService {

	/**
	 * 创建周期性动态任务运行记录信息实体
	 *
	 * @param vo
	 *            周期性动态任务记录VO信息
	 * @return 创建成功的周期性动态任务运行记录VO信息
	 */
	public DynamicTaskSchedulerLogVo create(DynamicTaskSchedulerLogVo vo);

	/**
	 * 通过ID来删除一个周期性动态任务运行记录信息实体，及其下属的周期性动态任务运行记录信息中的参数信息实体
	 *
	 * @param id
	 *            待删除的ID信息
	 */
	public void deleteById(String id);

	/**
	 * 通过动态任务信息的ID信息，进而删除周期性动态任务运行记录信息实体、周期性动态任务详细运行记录信息
	 * 以及周期性动态任务详细信息所拥有的参数信息实体
	 *
	 * @param id
	 *            待动态任务信息的ID信息
	 *
	 */
	public void deleteByDynamicTaskId(String id);

	/**
	 * 通过动态任务信息的ID信息，找到其下属的所有的周期性动态任务详细运行记录VO以及
	 * 周期性动态任务详细运行VO信息下所属的所有传递参数信息的VO实体
	 *
	 * @param dynamicTaskId
	 *            待查询的动态任务信息的ID信息
	 * @return 对应动态任务其下属的所有的周期性动态任务详细运行记录VO集合
	 */
	public Set<DynamicTaskSchedulerLogVo> findDetailsByDynamicTask(
			String dynamicTaskId);

	/**
	 * 通过分页信息以及DynamicTaskSchedulerLogDto查询条件，进行周期性动态任务运行记录VO的查询
	 *
	 * @param pageable
	 *            分页对象
	 * @param dto
	 *            查询条件对象
	 * @return 只包含周期性动态/措施任务运行记录VO信息的分页对象
	 */
	public Page<DynamicTaskSchedulerLogVo> findByConditions(Pageable pageable,
			DynamicTaskSchedulerLogDto dto);

	/**
	 * 通过主键信息，获取到对应的周期性动态/措施任务运行记录VO信息其下属的周期性动态任务详细运行记录信息
	 *
	 * @param id
	 *            待查询的主键信息
	 * @return 返回对应周期性动态任务详细信息主键对应的周期性动态/措施任务运行记录VO信息
	 */
	public DynamicTaskSchedulerLogVo findById(String id);
}
