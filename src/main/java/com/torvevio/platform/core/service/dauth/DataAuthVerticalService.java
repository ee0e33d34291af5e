package com.torvevio.platform.core.service.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthVerticalEntity;

import java.util.Set;

/**
 * 柱状权限业务规则实体Service
 * 
 *
 */
public interface DataAuthVerticalService {
	/**
	 * 新增数据权限规则纵向基础业务规则
	 * @param authId
	 * @param authVerticalEntities
	 * @return
	 */
	public Set<DataAuthVerticalEntity> save(String authId, Set<DataAuthVerticalEntity> authVerticalEntities);
	
	/**
	 * 查询数据权限规则纵向基础业务规则明细
	 * @param id
	 * @return
	 */
	public DataAuthVerticalEntity findDetailsById(String id);
	
	/**
	 * Takes the vertical rule's own id, as findDetailsById does. findDetailsByAuthId takes the
	 * data auth id instead.
	 */
	public DataAuthVerticalEntity findById(String id);
	
	/**
	 * 删除数据权限规则纵向基础业务规则
	 * @param id
	 */
	public void deleteById(String id);
	
	/**
	 * 根据dataAuth的id获取所有明细
	 * @param authId
	 * @return
	 */
	public Set<DataAuthVerticalEntity> findDetailsByAuthId(String authId);
	
	/*** 根据数据权限规则id删除所有纵向规则*/
	public void deleteByAuthId(String authId);
	
	/*** 根据数据权限规则code查询 柱状规则字段集合*/
	public Set<DataAuthVerticalEntity> findDetailsByAuthCode(String authCode);
	
	/**
	 * 根据前置规则的code查找
	 * @param preRuleCode
	 * @return
	 */
	public Set<DataAuthVerticalEntity> findByPreRuleCode(String preRuleCode);
}
