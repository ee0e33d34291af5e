/*
 * Declares the paged position lookup filtered by a PositionConditionDto. PositionRepositoryImpl in
 * this package implements it with hand-built HQL, and both are registered under explicit bean
 * names.
 */
package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.user2.entity.PositionEntity;
import com.torvevio.platform.user2.sdk.dto.PositionConditionDto;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository(value = "PositionRepositoryCustom")
public interface PositionRepositoryCustom {
    
    /**
     * 根据查询条件查询
     * @param condition
     * @return
     */
    Page<PositionEntity> findByConditions(Pageable pageable, PositionConditionDto condition);
}
