package com.torvevio.platform.user.common.service.position;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.vo.PositionSimpleVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserVo;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.query.Param;

/**
 * There are two findByConditions overloads, and their parameter order is reversed: (Map, Pageable)
 * and (Pageable, InvokeParams). In findByPrincipal, type 0 includes the parent department and type
 * 1 covers only the user's own department. In findByTypeAndLevel, type 0 covers levels below the
 * user's own and type 1 the user's own department. Its levelType 0 means the three province, city
 * and county levels, and 1 means the counter levels. updateStatus switches the position's state.
 * rebindUsers first unbinds and then binds the given users. changePosition sets the user's main
 * position and returns the updated user.
 */
public interface PositionService {

	/** 根据参数查找岗位
	 * @param conditions
	 * @param pageable
	 * @return
	 */
	Page<PositionVo> findByConditions(Map<String, Object> conditions, Pageable pageable);

	/** 创建岗位
	 * @param positionVo
	 * @return
	 */
	PositionVo create(PositionVo positionVo);
	
	/** 更新岗位
	 * @param positionVo
	 * @return
	 */
	PositionVo update(PositionVo positionVo);

	/**
	 * 切换岗位状态
	 * 
	 * @param id
	 *            岗位主键
	 * @return 岗位VO
	 */
	PositionVo updateStatus(String id);

	/**
	 * 设置当前岗位ID与指定的部门ID的关联关系
	 * @param id 当前岗位ID
	 * @param orgId 部门ID
	 */
	void bindOrg(String id, String orgId);

	/**
	 * 解除当前岗位ID与指定的部门ID的关联关系
	 * @param id 当前岗位ID
	 */
	void unbindOrg(String id);

	/**
	 * 重新指定当前岗位ID与指定的部门ID的关联关系
	 * @param id 当前岗位ID
	 * @param orgId 部门ID
	 */
	void reBindOrg(String id, String orgId);

	/** 为岗位绑定岗位用户
	 * @param userIds
	 * @param positionId
	 */
	void bindUsersAndPosition(List<String> userIds, String positionId);

	/** 解绑岗位和用户
	 * @param userIds
	 * @param positionId
	 */
	void unbindUsersAndPosition(List<String> userIds, String positionId);

	/** 根据ID查询详情
	 * @param id
	 * @return
	 */
	PositionVo findDetailsById(String id);

	/** 根据用户查找所有岗位
	 * @param userId
	 * @return
	 */
	List<PositionVo> findByUserId(String userId);

	/**
	 * 查找一系列岗位
	 * @param ids
	 * @return
	 */
	Set<PositionVo> findByIds(List<String> ids);

	/**
	 * 根据编号查找单个岗位
	 * @param code
	 * @return
	 */
	PositionVo findByCode(String code);

	/**
	 * 改变人员主岗位
	 * @param userId
	 * @param positionId
	 * @return
	 */
	UserVo changePosition(String userId, String positionId);

	/** 查找用户的主岗位
	 * @param userId
	 * @return
	 */
	PositionVo findMainPositionByUserId(String userId);

	/** 给岗位重新绑定人员(先解绑，再绑)
	 * @param userIds
	 * @param positionId
	 */
	void rebindUsers(String[] userIds, String positionId);

	/**
	 * 查找所有的岗位
	 * @return
	 */
	List<PositionVo> findAll();

	/**
	 * 根据状态查找岗位
	 * @param state
	 * @return
	 */
	List<PositionVo> findByStatus(Integer state);

	/**
	 * 根据类型查找当前岗位 和 当前岗位父岗位
	 * @param type 类型，0包含上级部门，1本部门
	 * @param principal
	 * @return
	 */
	Set<PositionVo> findByPrincipal(Integer type, Principal principal);

	/**
	 * 根据类型、当前用户查找对应的岗位 （从上级部门开始往下一个层级递减）
	 * 
	 * @param type
	 *            类型 （0本级以下层级、1本部门层级）
	 * @param principal
	 *            当前登录用户
	 * @param levelType
	 *            岗位层级类型 （0省市县三级、1专柜层级,所有层级）
	 * @return
	 */
	Set<PositionVo> findByTypeAndLevel(Integer type, Principal principal, Integer levelType);

	/**
	 * 通过岗位层级编码创建岗位，岗位编码使用默认规则
	 * 
	 * @param positionLevelCode
	 *            岗位层级编码
	 * @return
	 */
	PositionVo createByPositionLevelCode(String positionLevelCode);

	/**
	 * 根据部门编码查询岗位详情列表<br/>
	 * 包括岗位下绑定的人员
	 * 
	 * @param orgCode
	 *            部门编码
	 * @return
	 */
	List<PositionVo> findDetailsByOrgCode(String orgCode);

	/**
	 * 根据用户编号查询其所有岗位详细信息
	 * 
	 * @param code
	 * @return
	 */
	List<PositionVo> findDetailsByCode(String code);

	/**
	 * 根据代码获取详情
	 * 
	 * @param code
	 * @return
	 */
	PositionVo findPositionDetailByCode(String code);

	/**
	 * 根据职务层级ID批量查询岗位列表
	 * 
	 * @param positionLevelIds
	 * @return
	 */
	Set<PositionVo> findByPositionLevelIds(@Param("positionLevelIds") String[] positionLevelIds);

	/**
	 * 根据岗位id 禁用岗位
	 * @param ids
	 */
	void disableByIds(String[] ids);

	/**
	 * 根据岗位id 启用岗位
	 * @param ids
	 */
	void enableByIds(String[] ids);

	/**
	 * 根据岗位编码组织关联的关系
	 * @param positionCodes 岗位编码
	 * @param orgCode 组织编码
	 */
	void reBindOrgCode(String[] positionCodes, String orgCode);

	/**
	 * 根据参数查找岗位
	 * 
	 * @param pageable
	 * @param conditions
	 * @return
	 */
	Page<PositionSimpleVo> findByPositionLevelAndConditions(Pageable pageable, Map<String, Object> conditions);

	/**
	 * 取消当前岗位与父岗位的关系
	 * @param positionId 当前岗位主键
	 */
	void unbindParent(String positionId);

	/**
	 * 根据指定的用户ID，查找关联岗位，并进行自岗位关系的查询<br/>
	 * 
	 * @param id
	 * @return
	 */
	List<PositionVo> findByUserIdStruDescendant(String id);

	/**
	 * 绑定父级
	 * @param id 兼职岗位身份ID
	 * @param parentId 父级岗位ID
	 * @return
	 */
	PositionVo bindParent(String id, String parentId);

	/**
	 * 根据用户账户查找岗位
	 * @param account
	 * @return
	 */
	List<PositionVo> findByUserAccount(String account);

	/**
	 * 公共查询
	 *
	 * @param pageable
	 * @param invokeParams
	 * @return
	 */
    Page<PositionVo> findByConditions(Pageable pageable, InvokeParams invokeParams);
}
