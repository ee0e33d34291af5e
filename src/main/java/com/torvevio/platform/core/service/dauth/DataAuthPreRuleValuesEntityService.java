/*
 * Declares batch create and update for the list values of pre-rule items, each taking and
 * returning a set, plus a delete of values by the id of their owning item.
 */
package com.torvevio.platform.core.service.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleValuesEntity;

import java.util.Set;

public interface DataAuthPreRuleValuesEntityService {
	
	/**
	 * 添加预规则明细列表值
	 * @param authItems
	 * @return
	 */
	Set<DataAuthPreRuleValuesEntity> create(Set<DataAuthPreRuleValuesEntity> authItems);
	
	/**
	 * 修改预规则明细列表值
	 * @param authItems
	 * @return
	 */
	Set<DataAuthPreRuleValuesEntity> update(Set<DataAuthPreRuleValuesEntity> authItems);
	
	/**
	 * 根据数据权限预规则明细删除规则值
	 * @param dataAuthPreRuleItem
	 */
	void deleteByPreAuthItemId(String dataAuthPreRuleItem);
}
