/*
 * Declares the service for pre-rules attached to a data permission. Saving is keyed by the
 * permission's id, while set lookups and bulk deletes are keyed by its code. Single pre-rules are
 * found by id, by code, or by a name within one permission, with Details variants beside plain
 * lookups.
 */
package com.torvevio.platform.core.service.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;

import java.util.Set;

/**
 * 前置规则service
 *
 *
 */
public interface DataAuthPreRuleEntityService {

    /**
     * 保存前置字段信息
     * @param dataAuthId
     * @param preRules
     * @return
     */
    Set<DataAuthPreRuleEntity> save(String dataAuthId, Set<DataAuthPreRuleEntity> preRules);

    /**
     * Detail lookup by id, paired with findById, which returns the plain entity.
     */
    DataAuthPreRuleEntity findDetailsById(String id);

    DataAuthPreRuleEntity findDetailsByCode(String preRuleCode);

    DataAuthPreRuleEntity findById(String id);

    /**
     * 根据id删除预规则实体
     * @param preRuleId
     */
    void deleteById(String preRuleId);

    /**
     * 根据dataviewauthcode删除预规则实体
     * @param dataAuthCode
     */
    void deleteByAuthCode(String dataAuthCode);

    /**
     * Takes a permission code as well as the name, so the name is matched within that one
     * permission.
     */
    DataAuthPreRuleEntity findByNameAndAuthCode(String name, String dataAuthCode);

    DataAuthPreRuleEntity findByCode(String code);

    /**
     * 根据dataauthcode查数据权限预制规则实体
     * @param dataAuthCode
     * @return
     */
    Set<DataAuthPreRuleEntity> findByDataAuthCode(String dataAuthCode);

    /**
     * 根据dataauthcode查所有明细数据权限预制规则
     * @param dataAuthCode
     * @return
     */
    Set<DataAuthPreRuleEntity> findDetailsByDataAuthCode(String dataAuthCode);

    /**
     * 删除预规则实体
     * @param deleteSet
     */
    void deleteAll(Set<DataAuthPreRuleEntity> deleteSet);
}
