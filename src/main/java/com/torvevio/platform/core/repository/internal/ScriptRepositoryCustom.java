/*
 * Declares the paged, map-driven script search that ScriptRepository extends and implements as a
 * default method.
 */
package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.ScriptEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("ScriptRepositoryCustom")
public interface ScriptRepositoryCustom {

    public Page<ScriptEntity> queryPage(Pageable page, Map<String, Object> searchParams);

}
