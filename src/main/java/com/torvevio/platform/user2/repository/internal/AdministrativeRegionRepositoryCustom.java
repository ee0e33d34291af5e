/*
 * Declares a single custom lookup that returns administrative region entities filtered by a
 * condition DTO, as a plain list with no paging.
 */
package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.user2.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user2.sdk.dto.AdministrativeRegionConditionDto;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface AdministrativeRegionRepositoryCustom {

	List<AdministrativeRegionEntity> findByConditions(AdministrativeRegionConditionDto conditions);

}
