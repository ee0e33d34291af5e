package com.torvevio.platform.solar.starter.service.zipkin;

import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.vo.zipkin.ServiceRelationVo;

import java.util.List;

/**
 * Reads service call relations from one register for a time window given in epoch milliseconds.
 */
public interface ZipkinServiceRelationRemoteService {
    /**
     * 从指定注册中心上获取服务关系图数据
     *
     * @param start    开始时间毫秒
     * @param end      结束时间毫秒
     * @param register 注册中心
     * @return 服务关系vo
     */
    List<ServiceRelationVo> findByStartAndEndAndRegister(Long start, Long end, RegisterEntity register);
}
