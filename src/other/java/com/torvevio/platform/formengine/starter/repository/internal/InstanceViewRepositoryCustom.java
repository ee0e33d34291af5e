/*
 * Declares the paged, condition-filtered query over InstanceViewEntity that
 * InstanceViewRepositoryImpl implements with a row query and a count query.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.InstanceViewEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("InstanceViewRepositoryCustom")
public interface InstanceViewRepositoryCustom {

    /**
     * 查询
     *
     * @param pagination
     * @param conditions
     * @return
     */
    Page<InstanceViewEntity> queryPage(Pageable pagination, Map<String,Object> conditions);
}
