package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.log.LoggerInfoEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 类LoggerInfoEntityRepositoryCustom的功能描述:.
 */
@Repository("LoggerInfoEntityRepositoryCustom")
public interface LoggerInfoEntityRepositoryCustom {

    /**
     * 查询
     *
     * @param pageable  分页参数
     * @param condition 参数
     * @return 分页结果
     */
    public Page<LoggerInfoEntity> findByConditions(Pageable pageable, Map<String, Object> condition);
}
