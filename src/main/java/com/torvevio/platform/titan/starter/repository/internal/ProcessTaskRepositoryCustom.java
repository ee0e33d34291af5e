package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity;
import com.torvevio.platform.titan.starter.vo.TaskVo;
import com.torvevio.platform.user.common.vo.UserVo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 待办任务Repository接口拓展类
 */
@Repository("ProcessTaskRepositoryCustom")
public interface ProcessTaskRepositoryCustom {

	/**
	 * 查询我的待办任务
	 *
	 * @param user
	 *            当前用户
	 * @param taskVo
	 *            条件
	 * @param pageable
	 *            分页对象
	 * @param appName
	 *
	 * @return 返回符合条件的数据列表
	 */
	Page<TaskVo> findMyTasksByConditions(UserVo user, TaskVo taskVo, Pageable pageable, String appName);

	/**
	 * 查询已办列表
	 * @param pageable
	 *            分页对象
	 * @param record
	 *            条件
	 * @param user
	 *            当前用户
	 * @param appName
	 *
	 * @return 返回符合条件的数据列表
	 **/
	Page<ProcessInstanceOperateRecordEntity> findDoneByConditions(Pageable pageable, ProcessInstanceOperateRecordEntity record, UserVo user, String appName);
}
