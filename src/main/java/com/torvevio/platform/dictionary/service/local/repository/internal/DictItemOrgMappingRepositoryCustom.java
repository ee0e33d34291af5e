/*
 * Declares queries driven by a parameter map, implemented separately and mixed into
 * DictItemOrgMappingRepository.
 */
package com.torvevio.platform.dictionary.service.local.repository.internal;

import com.torvevio.platform.dictionary.common.vo.DictItemOrgMappingQueryVo;
import com.torvevio.platform.dictionary.service.local.entity.DictItemOrgMappingEntity;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface DictItemOrgMappingRepositoryCustom {
	/**
	 * The service puts id, code, tstatus, orgName and createUser here, null values included.
	 */
	Page<DictItemOrgMappingQueryVo> findByConditions(Map<String, Object> parameters, Pageable pageable);
	List<DictItemOrgMappingEntity> findOrgByConditions(Map<String, Object> parameters);
}
