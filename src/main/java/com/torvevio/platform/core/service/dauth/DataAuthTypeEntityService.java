/*
 * Declares persistence and lookup for data-permission types only, not the items bound to them. It
 * offers batch save, lookups by id, name or code, and a status change by code. Three list queries
 * differ in whether built-in and disabled types are included.
 */
package com.torvevio.platform.core.service.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;

import java.util.List;
import java.util.Set;

/**
 * 数据权限类型清单服务接口，权限类型清单服务接口涉及到的只包括权限类型本身的数据
 * ，并不包括权限类型本身所绑定的授权项及其更多的业务数据
 *
 */
public interface DataAuthTypeEntityService {

    /**
     * Batch save, returning the saved set.
     */
    public Set<DataAuthTypeEntity> save(Set<DataAuthTypeEntity> dataAuthTypes);

    public DataAuthTypeEntity findById(String id);

    public DataAuthTypeEntity findByName(String name);

    public DataAuthTypeEntity findByCode(String code);

    /**
     * Changes a type's status, addressing the type by its code.
     */
    public void updateStatusByCodeAndSortIndex(String code, Integer status);

    /**
     * 查询所有绑定的权限类型，不包括删除的权限类型和内置权限类型
     *
     * @return
     */
    public List<DataAuthTypeEntity> findAllWithInnerAuthType();

    /**
     * 查询所有绑定的权限类型，不包括删除的内置权限类型和所有禁用的权限类型
     *
     * @return
     */
    public List<DataAuthTypeEntity> findAllWithoutInnerAuthType();
    
    /**
     * 查询所有内置权限类型，不包括用户绑定的权限类型
     * @return
     */
    public List<DataAuthTypeEntity> findAllInnerAuthType();

}
