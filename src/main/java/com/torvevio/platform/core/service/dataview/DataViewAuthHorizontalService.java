package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.core.entity.DataViewAuthHorizontalEntity;

import java.util.Set;

/**
 * Maintains the horizontal rules of a data view permission. In DataViewAuthHorizontalServiceImpl,
 * save treats the given set as the complete desired state, so rows left out are deleted. A blank
 * pre-rule code makes findByPreRuleCode return null rather than an empty set.
 */
public interface DataViewAuthHorizontalService {

    /**
     * 根据（视图）权限ID，参照给定的权限参数，对权限参数进行添加、更新及删除
     * 
     * @param authId
     *            权限ID
     * @param authHorizontals
     *            要保存的权限参数信息
     */
    public Set<DataViewAuthHorizontalEntity> save(String authId, Set<DataViewAuthHorizontalEntity> authHorizontals);

    /**
     * 根据 主键ID 加载并返回 权限参数信息
     * 
     * @param id
     *            权限参数ID
     * @return 权限参数信息
     */
    public DataViewAuthHorizontalEntity findDetailsById(String id);

    /**
     * 根据 主键ID 加载并返回 权限参数信息
     * 
     * @param id
     *            权限参数ID
     * @return 权限参数信息
     */
    public DataViewAuthHorizontalEntity findById(String id);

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
    public Set<DataViewAuthHorizontalEntity> findDetailsByAuthId(String authId);

    /**
     * 根据字段名称删除当前项目中对应的横向权限
     *
     * @param fieldName
     *            字段名
     */
    public void deleteByField(String fieldName);

    /**
     * 根据（视图）权限id删除
     *
     * @param authId -
     *               权限id
     */
    public void deleteByAuthId(String authId);

    /**
     * 根据权限的唯一标识，就地查询对应的横向权限的信息
     * 
     * @param authCode
     *            权限唯一标识
     * @return 权限信息
     */
    public Set<DataViewAuthHorizontalEntity> findDetailsByAuthCode(String authCode);

    /**
     * 根据前置规则的ID，加载对应的横向参数规则
     * 
     * @param preRuleCode 前置规则ID
     * @return 关联的横向权限信息
     */
    public Set<DataViewAuthHorizontalEntity> findByPreRuleCode(String preRuleCode);
}
