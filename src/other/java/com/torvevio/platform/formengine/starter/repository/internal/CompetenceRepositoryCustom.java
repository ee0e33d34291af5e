package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.CompetenceEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 权限持久层
 *
 */
@Repository("CompetenceRepositoryCustom")
public interface CompetenceRepositoryCustom {
    /**
     * 查询权限分页信息
     *
     * @param pageable   分页信息
     * @param conditions 查询条件
     * @return 返回权限分页信息
     */
    Page<CompetenceEntity> queryPage(Pageable pageable, Map<String, Object> conditions);
}
