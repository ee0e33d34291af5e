package com.torvevio.platform.core.service.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleItemEntity;

import java.util.Set;

/**
 * 数据权限预规则实体明细Service
 *
 *
 */
public interface DataAuthPreRuleItemEntityService {

    /**
     * 添加数据权限预规则实体明细
     * @param preRuleItem
     * @return
     */
    DataAuthPreRuleItemEntity create(DataAuthPreRuleItemEntity preRuleItem);

    /**
     * 以表单方式添加数据权限预规则实体明细
     * @param preRuleItem
     * @return
     */
    DataAuthPreRuleItemEntity createForm(DataAuthPreRuleItemEntity preRuleItem);

    /**
     * 修改权限预规则明细
     * @param preRuleItem
     * @return
     */
    DataAuthPreRuleItemEntity update(DataAuthPreRuleItemEntity preRuleItem);

    /**
     * 以表单方式修改权限预规则明细
     * @param preRuleItem
     * @return
     */
    DataAuthPreRuleItemEntity updateForm(DataAuthPreRuleItemEntity preRuleItem);

    /**
     * 根据id 查明细
     * @param id
     * @return
     */
    DataAuthPreRuleItemEntity findDetailsById(String id);

    /**
     * 根据id查权限预规则明细
     * @param id
     * @return
     */
    DataAuthPreRuleItemEntity findById(String id);

    /**
     * 根据id删除预规则实体明细
     * @param id
     */
    void deleteById(String id);

    /**
     * 根据自定规则实体明细
     * @param preRuleEntity
     * @param deleteSet
     * @return
     */
    public Set<DataAuthPreRuleItemEntity> update(DataAuthPreRuleEntity preRuleEntity, Set<DataAuthPreRuleItemEntity> deleteSet);
}
