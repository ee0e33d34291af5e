package com.torvevio.platform.user.common.service.region;

import com.torvevio.platform.user.common.vo.AdministrativeRegionVo;

import java.util.List;
import java.util.Set;

	/**
	 * Region lookups by ID, by condition and by level. findByRegionLevel returns a Set rather than
	 * a List, so callers should not rely on result order.
	 */
	public interface AdministrativeRegionEntityService {
		/**
		 * 根据ID查询行政地区详情
		 * @param id 区域ID
		 * @return AdministrativeRegionVo 行政地区VO
		 */
		public AdministrativeRegionVo findDetailsById(String id);
		
		/**
		 * 根据ID查询行政地区
		 * @param id 区域ID
		 * @return AdministrativeRegionVo 行政地区VO
		 */
		public AdministrativeRegionVo findById(String id);

		/**
		 * 根据条件查询行政地区
		 * @param condition 查询条件
		 * @return List 行政地区Vo
		 */
		public List<AdministrativeRegionVo> findByConditions(AdministrativeRegionVo condition);
		
		/**
		 * 根据地区等级查询行政地区
		 * @param regionLevel
		 * @return
		 */
		public Set<AdministrativeRegionVo> findByRegionLevel(Integer regionLevel);
		
		
}
