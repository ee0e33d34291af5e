package com.torvevio.platform.rbac2.server.starter.repository.internal;

import com.torvevio.platform.rbac2.server.starter.dto.CompetenceConditionDto;
import com.torvevio.platform.rbac2.server.starter.entity.CompetenceEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 菜单功能的接口
 */
@Repository
public interface CompetenceRepositoryCustom {

	/**
	 * 根据上传过来的ConditionDto对象来进行分页查询动作
	 * 
	 * @param model
	 *            要进行查询的分页信息
	 * @param conditionDto
	 *            要进行查询的条件对象
	 * @return 查询出来的分页对象
	 */
	Page<CompetenceEntity> findByConditions(Pageable model, CompetenceConditionDto conditionDto);

	/**
	 * 根据上传过来的ConditionDto对象来进行查询
	 * 
	 * @param conditionDto
	 *            要进行查询的条件对象
	 * @return 查询结果
	 */
	List<CompetenceEntity> findAllByConditions(CompetenceConditionDto conditionDto);

}
