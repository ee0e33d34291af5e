package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.core.entity.DataViewAuthHorizontalEntity;
import com.torvevio.platform.core.entity.DataViewAuthHorizontalRelationEntity;

import java.util.Set;

/**
 * Stores the parameter values attached to one horizontal permission, looked up and deleted by that
 * permission's id.
 */
public interface DataViewAuthHorizontalRelationService {

    /**
     * 根据权限ID查询对应的权限参数信息
     * 
     * @param authHorizontalId
     *            权限ID
     * @return 权限参数信息
     */
    public Set<DataViewAuthHorizontalRelationEntity> findDetailsByAuthHorizontal(
            String authHorizontalId);

    /**
     * 查询权限参数信息
     * 
     * @param id
     *            权限参数ID
     * @return 权限参数信息
     */
    public DataViewAuthHorizontalRelationEntity findDetailsById(String id);

    /**
     * 查询权限参数信息
     * 
     * @param id
     *            权限参数ID
     * @return 权限参数信息
     */
    public DataViewAuthHorizontalRelationEntity findById(String id);

    /**
     * 删除权限参数信息
     * 
     * @param id
     *            权限参数ID
     */
    public void deleteById(String id);
    
    /**
     * 根据 权限ID 删除权限参数信息
     *
     * @param authHorizontalId 权限ID
     */
    public void deleteByAuthHorizontal(String authHorizontalId);

    /**
     * Saves the parameter values for the given horizontal permission.
     * DataViewAuthHorizontalServiceImpl calls this only when the permission's parameter source
     * type is 2, passing the permission's own relations.
     */
    public Set<DataViewAuthHorizontalRelationEntity> save(DataViewAuthHorizontalEntity authHorizontal, Set<DataViewAuthHorizontalRelationEntity> authRelations);
}
