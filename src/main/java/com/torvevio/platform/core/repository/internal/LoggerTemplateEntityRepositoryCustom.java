package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.log.LoggerTemplateEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 类LoggerTemplateEntityRepositoryCustom的功能描述:.
 */
@Repository("LoggerTemplateEntityRepositoryCustom")
public interface LoggerTemplateEntityRepositoryCustom {

    /**
     * 分页查询
     * @param pageable 分页参数
     * @param conditions 查询条件
     */
    public Page<LoggerTemplateEntity> findByConditions(Pageable pageable, Map<String, Object> conditions);
}
