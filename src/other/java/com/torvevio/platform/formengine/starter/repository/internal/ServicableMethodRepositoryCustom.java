/*
 * Declares the paged, condition-filtered query over ServicableMethodEntity that
 * ServicableMethodRepositoryImpl implements.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.ServicableMethodEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("ServicableMethodRepositoryCustom")
public interface ServicableMethodRepositoryCustom {

    /**
     * Conditions may be null, which the implementation shown treats as no filters.
     */
    Page<ServicableMethodEntity> queryPage(Pageable pagination, Map<String,Object> conditions);

}
