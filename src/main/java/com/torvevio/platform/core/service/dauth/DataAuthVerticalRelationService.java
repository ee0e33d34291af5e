/*
 * Declares the operations on the relation records that belong to one vertical data-permission
 * rule. Lookups and bulk deletes are keyed by the rule id, while single records are read or
 * deleted by their own id. Saving takes the owning vertical rule with the set of relations to
 * attach.
 */
package com.torvevio.platform.core.service.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthVerticalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalRelationEntity;

import java.util.Set;

/**
 * 柱状权限业务规则实体关联
 * 
 *
 */
public interface DataAuthVerticalRelationService {
	/**
	 * 根据数据权限纵向规则id查询该数据权限纵向规则下全部明细
	 * @param authVerticalId
	 * @return
	 */
	public Set<DataAuthVerticalRelationEntity> findDetailsByAuthVertical(String authVerticalId);
	
	/**
	 * 根据id查询数据权限纵向规则关联
	 * @param id
	 * @return
	 */
	public DataAuthVerticalRelationEntity findDetailsById(String id);
	
	/**
	 * Plain lookup by id, beside the detail variant findDetailsById.
	 */
	public DataAuthVerticalRelationEntity findById(String id);
	
	public void deleteById(String id);
	
	/**
	 * 根据数据权限纵向规则id删除数据权限纵向规则关联
	 * @param authVerticalId
	 */
	public void deleteByAuthVertical(String authVerticalId);
	
	/**
	 * 根据数据权限纵向规则，关联数据权限纵向规则关联
	 * @param authVertical
	 * @param relationEntities
	 * @return
	 */
	public Set<DataAuthVerticalRelationEntity> save(DataAuthVerticalEntity authVertical, Set<DataAuthVerticalRelationEntity> relationEntities);
}
