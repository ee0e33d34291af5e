package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.core.entity.DataViewAuthVerticalEntity;
import com.torvevio.platform.core.entity.DataViewAuthVerticalRelationEntity;

import java.util.Set;

/**
 * Stores the parameter values attached to one vertical permission. This is the vertical
 * counterpart of DataViewAuthHorizontalRelationService: values are looked up and deleted by the
 * vertical permission's id, and save takes the owning vertical permission together with its
 * values.
 */
public interface DataViewAuthVerticalRelationService {

    /**
     * 根据权限ID查询对应的权限参数信息
     * 
     * @param authVerticalId
     *            权限ID
     * @return 权限参数信息
     */
    public Set<DataViewAuthVerticalRelationEntity> findDetailsByAuthVertical(
            String authVerticalId);

    /**
     * 查询权限参数信息
     * 
     * @param id
     *            权限参数ID
     * @return 权限参数信息
     */
    public DataViewAuthVerticalRelationEntity findDetailsById(String id);

    /**
     * 查询权限参数信息
     * 
     * @param id
     *            权限参数ID
     * @return 权限参数信息
     */
    public DataViewAuthVerticalRelationEntity findById(String id);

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
     * @param authVerticalId
     *            权限ID
     */
    public void deleteByAuthVertical(String authVerticalId);

    /**
     * 根据给定的纵向权限信息，参照给定的权限参数，保存权限参数信息
     * 
     * @param authVertical
     *            纵向权限信息
     * @param authVeritcalRelations
     *            要保存的权限参数信息
     * @return 保存或者修改好的权限参数信息
     */
    public Set<DataViewAuthVerticalRelationEntity> save(DataViewAuthVerticalEntity authVertical, Set<DataViewAuthVerticalRelationEntity> authVeritcalRelations);
}
