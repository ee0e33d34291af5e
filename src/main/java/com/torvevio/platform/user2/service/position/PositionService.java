package com.torvevio.platform.user2.service.position;

import com.torvevio.platform.user2.entity.PositionEntity;
import com.torvevio.platform.user2.sdk.dto.PositionConditionDto;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
* <p>
* 岗位Service
* </p>
*
*/
public interface PositionService {

    /**
     * 创建一个岗位
     * @param position 岗位信息
     * @return 创建完成之后的岗位信息
     */
     PositionEntity create(PositionEntity position);

    /**
     * 更新一个岗位
     * @param position 岗位信息
     * @return 更新完成之后的岗位信息
     */
     PositionEntity update(PositionEntity position);

    /**
     * 将指定岗位绑定到指定岗位之下
     * @param positionId 岗位Id
     * @param parentId 上级岗位ID
     */
    void bindParent(String positionId, String parentId);

    /**
     * 将指定的岗位从其上级岗位上删除
     * @param positionId 岗位Id
     */
    void unbindParent(String positionId);

    /**
     * 停用多个岗位
     * @param positionId  岗位ID，数组
     */
    public void disableByIds(String[] positionId);

    /**
     * 启用多个岗位
     * @param positionId  岗位ID，数组
     */
    public void enableByIds(String[] positionId);

    /**
     * 为指定的岗位绑定上一级审批部门或审批人
     * @param positionId 岗位Id
     * @param cond 上级审批部门或审批人
     */
    public void bindOrg(String positionId, String cond);

    /**
     * 重新为指定岗位绑定上级审批部门或审批人（覆盖之前的）
     * @param positionId 岗位Id
     * @param cond 上级审批部门或审批人
     */
    public void reBindOrg(String positionId, String cond);

    /**
     * 重新为一批岗位绑定上级部门或审批人
     * @param positionId 岗位Id，数组
     * @param cond 上级审批部门或审批人
     */
    public void reBindOrgCode(String[] positionId, String cond);

    /**
     * 解除指定岗位之下的上级审批部门或审批人
     * @param positionId 岗位Id
     */
    public void unBindOrg(String positionId);

    /**
     * 将指定用户绑定到指定的岗位之下
     * @param positionId 岗位Id
     * @param userIds 指定用户
     */
     void bindUsers(String positionId, List<String> userIds);

    /**
     * 覆盖指定用户绑定到指定的岗位之下
     * @param positionId 岗位Id
     * @param userIds 指定用户
     */
     void reBindUsers(String positionId, String[] userIds);

    /**
     * 将指定岗位之下的用户列表删除（解绑）
     * @param positionId 岗位Id
     * @param userIds 用户列表
     */
     void unbindUsers(String positionId, List<String> userIds);

    /**
     * 根据主键查询指定岗位
     * @param id 岗位ID
     * @return 返回符合条件的岗位
     */
    PositionEntity findById(String id);

    /**
     * 根据主键查询指定岗位的详细信息
     * @param id 岗位ID
     * @return 返回符合条件的岗位
     */
    PositionEntity findDetailsById(String id);

    /**
     * 根据岗位Id列表批量查询当前岗位
     * @param id 岗位Id列表
     * @return 返回符合条件的岗位
     */
    Set<PositionEntity> findByIds(List<String> id);

    /**
     * 获取符合条件的所有岗位，并分页返回
     * @param pageable 分页参数
     * @param conditions 前端提供的筛选条件以及范围
     * @return 分页后的岗位的集合
     */
    Page<PositionEntity> findByConditions(Pageable pageable, PositionConditionDto conditions);
}
