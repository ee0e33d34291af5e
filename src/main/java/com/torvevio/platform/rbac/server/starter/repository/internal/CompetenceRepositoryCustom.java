package com.torvevio.platform.rbac.server.starter.repository.internal;

import com.torvevio.platform.rbac.server.starter.entity.CompetenceEntity;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 授权信息的复杂查询处理接口
 */
@Repository(value="CompetenceRepositoryCustom")

public interface CompetenceRepositoryCustom {
    /**
     * 分页查询授权信息
     */
    Page<CompetenceEntity> findByConditions(Pageable pageable, CompetenceVo competenceVo);

    /**
     * 查询授权资源列表
     */
    List<CompetenceEntity> findAllByConditions(CompetenceVo competenceVo);
}
