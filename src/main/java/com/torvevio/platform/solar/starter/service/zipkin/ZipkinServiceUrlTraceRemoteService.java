package com.torvevio.platform.solar.starter.service.zipkin;

import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.vo.zipkin.TraceVo;

import java.util.List;

/**
 * The outer list has one group per service url, and each inner list holds that group's trace
 * entries.
 */
public interface ZipkinServiceUrlTraceRemoteService {
    /**
     * 根据服务url分组， 从指定注册中心上获取最近的一条追踪数据
     *
     * @param count    追踪条数
     * @param lookBack 往前多少毫秒内查找
     * @param register 注册中心
     * @return 一条追踪
     */
    List<List<TraceVo>> findByCountAndLookBackAndRegister(Integer count, Long lookBack, RegisterEntity register);

    /**
     * Returns the entries of a single trace, found by its id, from the given register.
     */
    List<TraceVo> findDetailsByTraceIdAndRegister(String traceId, RegisterEntity register);
}
