package com.torvevio.platform.user2.sdk.service.region;

import com.torvevio.platform.user2.sdk.dto.AdministrativeRegionConditionDto;
import com.torvevio.platform.user2.sdk.vo.AdministrativeRegionVo;

import java.util.List;

/**
 * <p>
 * Title: AdministrativeRegionVoService.java
 * </p>
 * <p>
 * Description: 行政区域服务接口
 * </p>
 * 
 */
public interface AdministrativeRegionVoService {
  /**
   * 根据条件查询行政区域列表
   * 
   * @param dto
   *          行政区域查询条件
   * @return 行政区域信息列表
   */
  public List<AdministrativeRegionVo> findByConditions(AdministrativeRegionConditionDto dto);

  /**
   * 查询行政区域树形结构
   *
   * @return 行政区域树形结构信息
   */
  public List<AdministrativeRegionVo> findTree();
}
