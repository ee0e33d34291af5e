package com.torvevio.platform.rbac2.server.starter.service;

import com.torvevio.platform.rbac2.server.starter.dto.RoleConditionDto;
import com.torvevio.platform.rbac2.server.starter.entity.RoleEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Roles are found either by id or by code. Code lookups also take a tenant code, so a code is only
 * looked up within that tenant. The plural lookups return a Set, so repeated ids or codes in the
 * list do not produce repeated results. enable and disable change the effective state of every
 * role in the given id array.
 */
public interface RoleService {

	/**
	 * 创建角色
	 * 
	 * @param role
	 *            角色实体对象保持的数据信息
	 * @return 创建结束后返回的角色信息
	 */
	RoleEntity create(RoleEntity role);

	/**
	 * 更新角色
	 * 
	 * @param role
	 *            要更新的角色
	 * @return 更新后的角色信息
	 */
	RoleEntity update(RoleEntity role);

	/**
	 * 根据角色ID进行删除
	 * 
	 * @param ids
	 *            要删除的角色技术主键
	 */
	void deleteByIds(String[] ids);

	/**
	 * 根据角色的ID数组，将其中的角色进行有效处理
	 * 
	 * @param ids
	 *            要进行有效操作的ID
	 */
	void enable(String[] ids);

	/**
	 * 根据角色的ID数组，将其中的角色进行无效处理
	 * 
	 * @param ids
	 *            要进行无效操作的ID
	 */
	void disable(String[] ids);

	/**
	 * 根据角色的ID获得某个角色的详细信息
	 * 
	 * @param id
	 *            要进行查询的角色的技术主键
	 * @return 角色的详细信息
	 */
	RoleEntity findDetailsById(String id);

	/**
	 * 根据角色的ID集合获得角色的详细信息
	 * 
	 * @param ids
	 *            要进行查询的角色的技术主键
	 * @return 查询结果
	 */
	Set<RoleEntity> findDetailsByIds(List<String> ids);

	/**
	 * 根据角色的代码获得某个角色的详细信息
	 * 
	 * @param tenantCode
	 *            租户代码
	 * @param code
	 *            要进行查询的角色代码
	 * @return 角色的详细信息
	 */
	RoleEntity findDetailsByCode(String tenantCode, String code);

	/**
	 * 根据角色的代码集合获得角色的详细信息
	 * 
	 * @param tenantCode
	 *            租户代码
	 * @param codes
	 *            要进行查询的角色的代码集合
	 * @return 查询结果
	 */
	Set<RoleEntity> findDetailsByCodes(String tenantCode, List<String> codes);

	/**
	 * 根据条件对象，分页信息，排序，来进行分页查询
	 * 
	 * @param conditionDto
	 *            条件对象
	 * @param pageable
	 *            分页信息
	 * @return 查询出来的分页对象
	 */
	Page<RoleEntity> findByConditions(RoleConditionDto conditionDto, Pageable pageable);
}
