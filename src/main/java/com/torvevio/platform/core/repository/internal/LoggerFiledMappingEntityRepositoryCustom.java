package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.log.LoggerFiledMappingEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 描述: LoggerFiledMappingEntityDao接口.
 */
@Repository("LoggerFiledMappingEntityRepositoryCustom")
public interface LoggerFiledMappingEntityRepositoryCustom {

    /**
     * 查询
     * @param pageable 分页参数
     * @param condition 查询条件
     * @return 分页返回的结果
     */
    Page<LoggerFiledMappingEntity> findByConditions(Pageable pageable,Map<String,Object> condition);
}
