package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.DictEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 字典持久层
 *
 */
@Repository("DictRepositoryCustom")
public interface DictRepositoryCustom {
    /**
     * 分页查询
     *
     * @param pageable   分页信息
     * @param conditions 查询条件
     * @return 返回分页查询结果
     */
    Page<DictEntity> queryPage(Pageable pageable, Map<String, Object> conditions);
}
