package com.torvevio.platform.solar.starter.service.swagger;

import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.vo.swagger.SwaggerVo;

/**
 * <p>Title: SwaggerRemoteService.java </p>
 * <p>swagger远程接口</p>
 */
public interface SwaggerRemoteService {
    /**
     * 从远程服务实例中获取其swagger文档内容
     * @param service 服务
     * @param nodeAddress 远程服务实例地址
     * @param nodePort 远程服务端口
     * @return swagger
     */
    public SwaggerVo findApiDocs(ServiceEntity service, String nodeAddress, int nodePort);
}
