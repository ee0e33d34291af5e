package com.torvevio.platform.user2.service.strategy;

import com.torvevio.platform.user2.sdk.vo.PositionVo;

/**
 * 岗位查询过滤接口，处理有岗位相关的查询，是否带关联岗位，哪些岗位可见
 *
 */
public interface PositionQueryStrategy {

	/**
	 * 过滤，给出需要过滤的岗位权限数据
	 * @param positionVo 进入参数
	 * @return 当前用户数据权限下的岗位数据
	 */
	PositionVo filterCompetence(PositionVo positionVo);
}
