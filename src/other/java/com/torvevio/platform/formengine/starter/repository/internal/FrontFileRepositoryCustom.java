package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.FrontFileEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 前端文件版本持久层
 *
 */
@Repository("FrontFileRepositoryCustom")
public interface FrontFileRepositoryCustom {
    /**
     * 查询文件版本分页信息
     *
     * @param pageable   分页信息
     * @param conditions 查询条件
     * @return 返回文件版本分页信息
     */
    Page<FrontFileEntity> queryPage(Pageable pageable, Map<String, Object> conditions);
}
