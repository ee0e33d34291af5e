/*
 * Adapts the user module's position service to this package's PositionVo and implements only
 * findByCode. That method looks up the position and copies it through NebulaToolkitService. Every
 * other override throws IllegalArgumentException naming the method, including the paging query and
 * changePosition.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.rbac.server.vo.PositionVo;
import com.torvevio.platform.rbac.server.vo.UserVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * 程序中rbac的岗位服务：建立在user v1 的岗位服务之上，只实现数据权限（关联值的查询）用到的方法，
 * 其余方法如适配器一样抛出未实现异常
 */
@Service
public class PositionServiceDefaultImpl extends AbstractPositionServiceAdapter {

  @Autowired
  private com.torvevio.platform.user.common.service.position.PositionService positionService;
  @Autowired
  private NebulaToolkitService nebulaToolkitService;

  /**
   * 按编码查询岗位（数据权限中岗位种类的关联值）
   */
  @Override
  public PositionVo findByCode(String positionCode) {
    // Uses the same copy call as the other adapters: PositionVo as target, with HashSet and
    // ArrayList as the extra class arguments.
    return this.nebulaToolkitService.copyObjectByWhiteList(this.positionService.findByCode(positionCode), PositionVo.class, HashSet.class, ArrayList.class);
  }

  @Override
  public Page<PositionVo> findByConditions(String code, String name, Integer status, Pageable pageable) {
    // None of the filter or paging arguments is read before the exception.
    throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.findByConditions接口");
  }

  @Override
  public PositionVo findDetailsById(String positionId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.findDetailsById接口");
  }

  @Override
  public List<PositionVo> findByUserId(String userId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.findByUserId接口");
  }

  @Override
  public Set<PositionVo> findByIds(List<String> positionIds) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.findByIds接口");
  }

  @Override
  public UserVo changePosition(String userId, String positionId) {
    // No position is changed and no UserVo is returned, because the call fails immediately.
    throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.changePosition接口");
  }

  @Override
  public PositionVo findMainPositionByUserId(String userId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.findMainPositionByUserId接口");
  }

  @Override
  public List<PositionVo> findAllByConditions(PositionVo position) {
    // The example PositionVo is not read before the exception.
    throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.findAllByConditions接口");
  }
}
