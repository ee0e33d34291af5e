package com.torvevio.platform.user.common.service.position;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.vo.PositionLevelVo;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Per its doc, deleteByIds is a logical delete, kept separate from disableByIds. findByConditions
 * is the paged query.
 */
public interface PositionLevelService {

	/** 创建岗位层级
	 * @param positionLevelVo
	 * @return
	 */
	PositionLevelVo create(PositionLevelVo positionLevelVo);

	/** 更新岗位层级
	 * @param positionLevelVo
	 * @return
	 */
	PositionLevelVo update(PositionLevelVo positionLevelVo);

	/**
	 * 根据层级id 禁用层级
	 * @param ids
	 */
	void disableByIds(String[] ids);

	/**
	 * 根据层级id 启用层级
	 * @param ids
	 */
	void enableByIds(String[] ids);

	/** 根据参数查找岗位层级
	 * @param invokeParams
	 * @param pageable
	 * @return
	 */
	Page<PositionLevelVo> findByConditions(InvokeParams invokeParams, Pageable pageable);

	/** 根据CODE查找岗位层级
	 * @param code
	 * @return
	 */
	PositionLevelVo findByCode(String code);

	/**
	 * 通过id查找单个岗位层级
	 * @param id
	 * @return
	 */
	PositionLevelVo findById(String id);

	/**
	 * 逻辑删除岗位层级
	 * @param ids
	 */
	void deleteByIds(String[] ids);

	/**
	 * Returns a plain list with no paging, unlike findByConditions.
	 */
	List<PositionLevelVo> findAll();
}
