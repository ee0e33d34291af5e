package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.ServicableMethodPropertyEntity;

/**
 * Service层代码生成的方法参数值相关属性数据的服务接口
 * @className: ServicableMethodPropertyService
 * @description: Service层代码生成的方法参数值相关属性数据的服务接口
 */
public interface ServicableMethodPropertyService {
    /**
     * 根据指定参数创建相关属性数据
     * @param servicableMethodPropertyEntity 相关属性数据信息的实体类
     */
    void create(ServicableMethodPropertyEntity servicableMethodPropertyEntity);
}
