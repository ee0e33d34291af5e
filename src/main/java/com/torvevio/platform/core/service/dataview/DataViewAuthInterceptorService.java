package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.core.entity.DataViewAuthInterceptorEntity;

import java.util.List;
import java.util.Set;

/**
 * 该服务提供针对权限的拦截器注册信息进行管理的持久化方法
 *
 */
public interface DataViewAuthInterceptorService {

    /**
     * 根据给定的（视图）权限ID，参照给定的参数，保存拦截器信息
     *
     * @param authId 权限ID
     * @param interceptors 要保存的拦截器信息
     * @return 返回保存好的拦截器信息
     */
    public Set<DataViewAuthInterceptorEntity> save(String authId, Set<DataViewAuthInterceptorEntity> interceptors);

    /**
     * 根据权限ID加载对应的拦截器信息
     *
     * @param authId 权限ID
     * @return 返回对应的拦截器信息
     */
    public Set<DataViewAuthInterceptorEntity> findByAuthId(String authId);

    /**
     * 根据权限ID删除对应的拦截器信息
     *
     * @param authId 权限ID
     */
    public void deleteByAuthId(String authId);

    /**
     * 系统中已存在的所有拦截器名称集合
     *
     * @return 系统中已存在的所有拦截器名称集合
     */
    public List<String> findAll();

}
