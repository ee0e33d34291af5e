package com.torvevio.platform.user2.sdk.service.position;

import com.torvevio.platform.user2.sdk.vo.PositionVo;

import java.util.Set;

/**
 * <p>
 * Title: PositionVoService.java
 * </p>
 * <p>
 * Description: 岗位视图服务
 * </p>
 */
public interface PositionVoService {
  /**
   * 定义针对租户进行岗位树缓存数据刷新功能的常量缓存标识
   */
  public static final String TENANT_POSITION_ROOT_NOTIFY = "_TENANT_POSITION_ROOT_NOTIFY";

  /**
   * Code-level companion of TENANT_POSITION_ROOT_NOTIFY; it must keep a text different from that
   * constant so the two identifiers never collide. Like every interface String constant it is
   * inlined into callers at compile time, so a changed value only reaches code that is rebuilt.
   */
  public static final String TENANT_POSITIONCODE_ROOT_NOTIFY = "_TENANT_POSITIONCODE_ROOT_NOTIFY";

  /**
   * 刷新指定租户对应的岗位信息缓存信息
   *
   * @param tenantCode 指定的租户业务编号
   */
  public void notifyCacheRefresh(String tenantCode);

  /**
   * 刷新指定租户以及岗位下的缓存
   *
   * @param tenantCode      指定的租户业务编号
   * @param positionCode    岗位业务编号
   */
  public void notifyCacheRefresh(String tenantCode, String positionCode);

  /**
   * 清除指定租户对应的岗表缓存信息
   *
   * @param tenantCode 指定的租户业务编号
   */
  public void clearCache(String tenantCode);

  /**
   * 清除指定租户以及岗位下的缓存
   * 
   * @param tenantCode      指定的租户业务编号
   * @param positionCode    岗位业务编号
   */
  public void clearCache(String tenantCode, String positionCode);

  /**
   * 变换用户名下的主要岗位
   * 
   * @param userId         指定的用户数据主键
   * @param position
   *          岗位数据主键
   */
  public void changeMainPosition(String userId, String position);

  /**
   * 根据租户查询获取岗位树结构根节点信息
   *
   * @param tenantCode 租户业务编号
   * @return 岗位树结构根节点信息
   */
  public Set<PositionVo> findByTenantCodeAndParentNull(String tenantCode);

  /**
   * 根据租户查询获取岗位树结构根节点信息
   *
   * @param tenantCode 租户业务编号
   * @param status     岗位有效状态
   * @return 岗位树结构根节点信息
   */
  public Set<PositionVo> findByTenantCodeAndStatus(String tenantCode, Integer status);

  /**
   * 根据租户查询获取岗位树结构根节点信息
   *
   * @param tenantCode 租户业务编号
   * @param userId     用户数据主键
   * @return 岗位树结构节点信息
   */
  public Set<PositionVo> findByTenantCodeAndUserId(String tenantCode, String userId);

  /**
   * 根据租户查询获取岗位树结构根节点信息
   *
   * @param tenantCode  租户业务编号
   * @param userAccount 用户账号
   * @return 岗位树结构节点信息
   */
  public Set<PositionVo> findByTenantCodeAndUserAccount(String tenantCode, String userAccount);

  /**
   * 根据租户以及岗位编号查询获取岗位树结构信息
   *
   * @param tenantCode   租户业务编号
   * @param positionCode 岗位业务编号
   * @return 岗位树结构节点信息
   */
  public PositionVo findByTenantCodeAndPositionCode(String tenantCode, String positionCode);

  /**
   * 根据租户以及岗位编号查询获取岗位树结构信息
   *
   * @param tenantCode    租户业务编号
   * @param positionCodes 岗位业务编号
   * @return 岗位树结构节点信息
   */
  public Set<PositionVo> findByTenantCodeAndPositionCodes(String tenantCode, String[] positionCodes);

  /**
   * 根据租户以及组织机构业务编号查询获取岗位树结构信息
   *
   * @param tenantCode 租户业务编号
   * @param orgCode    组织机构业务编号
   * @return 岗位树结构节点信息
   */
  public Set<PositionVo> findByTenantCodeAndOrgCodes(String tenantCode, String[] orgCode);

  /**
   * 根据用户编号查询主要岗位编号
   * 
   * @param userId 用户编号
   * @return 主要岗位编号
   */
  public String findMainPositionByUserId(String userId);

  /**
   * 根据租户查询获取岗位树结构根节点信息
   *
   * @param tenantCode 租户业务编号
   * @return 岗位分类树结构根节点
   */
  Set<PositionVo> findByTenantCodeAndParentNullForTree(String tenantCode);
}
