package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.core.entity.DataViewAuthVerticalEntity;

import java.util.Set;

/**
 * Maintains the vertical rules of a data view permission. This mirrors
 * DataViewAuthHorizontalService, except that it has no delete-by-field-name operation. Each
 * vertical rule is looked up and deleted by permission id, permission code or pre-rule code.
 */
public interface DataViewAuthVerticalService {

    /**
     * 根据（视图）权限ID，参照给定的权限参数，对权限参数进行添加、更新及删除
     * 
     * @param authId
     *            权限ID
     * @param authVeritcals
     *            要保存的权限参数信息
     */
    public Set<DataViewAuthVerticalEntity> save(String authId, Set<DataViewAuthVerticalEntity> authVeritcals);

    /**
     * 根据 主键ID 加载并返回 权限参数信息
     * 
     * @param id
     *            权限参数ID
     * @return 权限参数信息
     */
    public DataViewAuthVerticalEntity findDetailsById(String id);

    /**
     * 根据 主键ID 加载并返回 权限参数信息
     * 
     * @param id
     *            权限参数ID
     * @return 权限参数信息
     */
    public DataViewAuthVerticalEntity findById(String id);

    /**
     * 根据 主键ID 进行删除
     * 
     * @param id
     *            要进行删除的权限参数 ID
     */
    public void deleteById(String id);

    /**
     * 根据 （视图）权限ID 加载对应的 参数信息
     * 
     * @param authId
     *            （视图）权限ID
     * @return 对应的 参数信息
     */
    public Set<DataViewAuthVerticalEntity> findDetailsByAuthId(String authId);

    /**
     * 根据（视图）权限id删除
     *
     * @param authId
     *            权限id
     */
    public void deleteByAuthId(String authId);

    /**
     * 根据权限的唯一标识，就地查询对应的纵向权限的信息
     * 
     * @param authCode
     *            权限唯一标识
     * @return 权限信息
     */
    public Set<DataViewAuthVerticalEntity> findDetailsByAuthCode(String authCode);

    /**
     * 根据前置规则的ID，加载对应的纵向参数规则
     * 
     * @param preRuleCode 前置规则ID
     * @return 关联的纵向权限信息
     */
    public Set<DataViewAuthVerticalEntity> findByPreRuleCode(String preRuleCode);
}
