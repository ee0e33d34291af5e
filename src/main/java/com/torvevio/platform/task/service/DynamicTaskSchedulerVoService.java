package com.torvevio.platform.task.service;

import com.torvevio.platform.task.dto.DynamicTaskSchedulerDto;
import com.torvevio.platform.task.vo.DynamicTaskSchedulerVo;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 周期性动态任务VO信息的操作服务接口
 *
 */
public interface DynamicTaskSchedulerVoService {
	/**
	 * Takes both the application name and the app code; unloading takes the same pair.
	 */
	public void loading(String applicationName, String appCode);

	public void unloading(String applicationName, String appCode);

	/**
	 * 获取前置任务代码
	 *
	 * @return 前置任务代码
	 */
	public String preModify();

	/**
	 * 通过周期性动态任务VO的信息来插入一条新的周期性动态任务VO的实体信息
	 *
	 * @param vo
	 *            待插入的VO实体信息
	 * @param applicationName
	 *            应用名
	 * @return 插入成功后的VO实体信息
	 */
	public DynamicTaskSchedulerVo create(DynamicTaskSchedulerVo vo, String applicationName);

	/**
	 * Field-by-field form of the overload below; with no trailing args, args is an empty array,
	 * not null.
	 */
	public DynamicTaskSchedulerVo createIgnorePrefix(String taskCode, String applicationName, String appCode,
			String taskDesc, Date startRunTask, String cornExpre, Object... args);

	public DynamicTaskSchedulerVo createIgnorePrefix(DynamicTaskSchedulerVo vo, String applicationName);


	/**
	 * 通过周期性动态任务VO的信息来更新一条新的周期性动态任务VO的实体信息
	 *
	 * @param vo
	 *            待更新的VO实体信息
	 * @param prefixCode 前缀
	 * @return 更新成功后的VO实体信息
	 */
	public DynamicTaskSchedulerVo update(DynamicTaskSchedulerVo vo, String prefixCode);

	/**
	 * Finds the task by taskCode alone, with no application name or app code, unlike the lookup
	 * method further down.
	 */
	public DynamicTaskSchedulerVo updateIgnorePrefix(String taskCode, String taskDesc, Date startRunTask,
			String cornExpre, Object... args);

	/**
	 * This overload takes an application name where update takes a prefix code.
	 */
	public DynamicTaskSchedulerVo updateIgnorePrefix(DynamicTaskSchedulerVo vo, String applicationName);

	/**
	 * 通过VO实体信息中的保存的内容优化保存或者插入逻辑
	 *
	 * @param vos
	 * @param prefixCode
	 * @param intValue
	 * @param applicationName
	 * @param taskDesc
	 */
	public void save(List<DynamicTaskSchedulerVo> vos, String prefixCode, Integer intValue, String applicationName,
			String taskDesc);

	/**
	 * Same arguments as save, minus prefixCode.
	 */
	public void saveIgnorePrefix(List<DynamicTaskSchedulerVo> vos, Integer intValue, String applicationName,
			String taskDesc);

	/**
	 * 根据周期性动态任务任务代码，将对应的周期性动态任务信息状态修改为失效状态
	 *
	 * @param taskCodes
	 *            周期性动态任务任务代码信息信息
	 */
	public void invalid(String[] taskCodes);

	/**
	 * 根据周期性动态任务任务代码，将对应的周期性动态任务信息状态修改为生效状态
	 *
	 * @param taskCodes
	 *            周期性动态任务任务代码
	 */
	public void effective(String[] taskCodes);

	/**
	 * 根据周期性动态任务任务代码，将对应的周期性动态任务信息状态修改为开启状态
	 *
	 * @param taskCodes
	 *            周期性动态任务任务代码
	 */
	public void start(String[] taskCodes);

	/**
	 * 根据周期性动态任务任务代码，将对应的周期性动态任务信息状态修改为停止状态
	 *
	 * @param taskCodes
	 *            周期性动态任务任务代码
	 */
	public void stop(String[] taskCodes);

	/**
	 * 根据周期性动态任务任务代码，删除相应的周期性动态任务信息, 支持批量删除
	 *
	 * @param taskCodes
	 *            周期性动态任务任务代码信息
	 */
	public void deleteByTaskcodes(String[] taskCodes);

	/**
	 * 查询所有的周期性动态任务信息
	 *
	 * @return 所有周期性动态任务信息
	 */
	public List<DynamicTaskSchedulerVo> findAll();

	/**
	 * 根据指定的任务代码查询周期性动态任务信息
	 *
	 * @param taskCode
	 *            周期性动态任务任务代码
	 * @return 周期性动态任务信息
	 */
	public DynamicTaskSchedulerVo findByTaskCodeAndApplicationNameAndAppCode(String taskCode, String applicationName,
			String appCode);

	/**
	 * 查询出所有满足条件的动态任务调度VO信息
	 *
	 * @param pageable
	 *            分页请求对象
	 * @param dto
	 *            周期性动态任务动态查询对象
	 * @return 分页对象，包含满足条件的VO对象信息
	 */
	Page<DynamicTaskSchedulerVo> findByConditions(Pageable pageable, DynamicTaskSchedulerDto dto);
}
