package com.torvevio.platform.solar.starter.service;

import com.torvevio.platform.solar.starter.entity.RegisterEntity;

import java.security.Principal;
import java.util.List;

/**
 * 注册中心信息添加修改服务
 *
 */
public interface RegisterService {

    /**
     * 创建注册中心信息
     *
     * @param entity 注册中心信息实体类
     * @param principal 用户信息实体类
     * @return 注册中心信息实体类
     */
    RegisterEntity create(RegisterEntity entity, Principal principal);

    /**
     * 更新注册中心信息
     *
     * @param entity 注册中心信息实体类
     * @param principal 用户信息实体类
     * @return 注册中心信息实体类
     */
    RegisterEntity update(RegisterEntity entity, Principal principal);

    /**
     * 根据主键删除注册中心
     *
     * @param id 标识主键ID
     */
    void deleteById(String id);

    /**
     * 根据主键查询注册中心信息
     *
     * @param registerId 标识主键ID
     * @return 注册中心详细信息
     */
    RegisterEntity findById(String registerId);

    /**
     *  查找所有注册中心详细信息列表
     * @return 注册中心详细信息列表
     */
    List<RegisterEntity> findAll();
}
