/*
 * Declares the operations on the relation records that belong to one horizontal data-permission
 * rule. Lookups and bulk deletes are keyed by the rule id, while single records are read or
 * deleted by their own id. Saving takes the owning horizontal rule together with the whole set of
 * relations to attach to it.
 */
package com.torvevio.platform.core.service.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalRelationEntity;

import java.util.Set;

/**
 * 横向权限规则关联实体Service接口
 * 
 *
 */
public interface DataAuthHorizontalRelationService {
	
	/**
	 * 根据数据权限横向规则id查询该数据权限横向规则下全部明细
	 * @param authHorizontalId
	 * @return
	 */
	public Set<DataAuthHorizontalRelationEntity> findDetailsByAuthHorizontal(String authHorizontalId);
	
	/**
	 * 根据id查询数据权限横向规则关联
	 * @param id
	 * @return
	 */
	public DataAuthHorizontalRelationEntity findDetailsById(String id);
	
	/**
	 * Plain lookup by id, declared beside findDetailsById, which is the detail variant.
	 */
	public DataAuthHorizontalRelationEntity findById(String id);
	
	public void deleteById(String id);
	
	/**
	 * 根据数据权限横向规则id删除数据权限横向规则关联
	 * @param authHorizontalId
	 */
	public void deleteByAuthHorizontal(String authHorizontalId);
	
	/**
	 * 根据数据权限横向规则，关联数据权限横向规则关联
	 * @param authHorizontal
	 * @param relationEntities
	 * @return
	 */
	public Set<DataAuthHorizontalRelationEntity> save(DataAuthHorizontalEntity authHorizontal, Set<DataAuthHorizontalRelationEntity> relationEntities);
}
