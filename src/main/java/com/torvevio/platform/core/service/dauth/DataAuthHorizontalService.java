package com.torvevio.platform.core.service.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalEntity;

import java.util.Set;

/**
 * 横向权限业务规则实体
 * 
 *
 */
public interface DataAuthHorizontalService {

	/**
	 * 新增数据权限规则横向基础业务规则
	 * @param authId
	 * @param authHorizontalEntities
	 * @return
	 */
	public Set<DataAuthHorizontalEntity> save(String authId, Set<DataAuthHorizontalEntity> authHorizontalEntities);
	
	/**
	 * 查询数据权限规则横向基础业务规则明细
	 * @param id
	 * @return
	 */
	public DataAuthHorizontalEntity findDetailsById(String id);
	
	/**
	 * 查询数据权限规则横向基础业务规则
	 * @param id
	 * @return
	 */
	public DataAuthHorizontalEntity findById(String id);
	
	/**
	 * 删除数据权限规则横向基础业务规则
	 * @param id
	 */
	public void deleteById(String id);
	
	/**
	 * 根据dataAuth的id获取所有的明细
	 * @param authId
	 * @return
	 */
	public Set<DataAuthHorizontalEntity> findDetailsByAuthId(String authId);
	
	/**
	 * 根据field和dataViewCode删除明细
	 * @param field
	 * @param dataViewCode
	 */
	public void deleteByFieldAndDataViewCode(String field, String dataViewCode);
	
	/**
	 * 根据数据权限规则id删除所有横向规则
	 * @param authId
	 */
	public void deleteByAuthId(String authId);
	
	/*** 根据数据权限规则code查询 横向规则字段集合*/
	public Set<DataAuthHorizontalEntity> findDetailsByAuthCode(String authCode);
	
	/**
	 * 根据前置规则的code查找
	 * @param preRuleCode
	 * @return
	 */
	public Set<DataAuthHorizontalEntity> findByPreRuleCode(String preRuleCode);
}
