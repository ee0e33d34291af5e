/*
 * Declares two paged searches over process templates, each taking a condition entity; the second
 * also takes a user.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.user.common.vo.UserVo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * The bean is registered under an explicit name equal to the interface's simple name.
 */
@Repository("ProcessTemplateRepositoryCustom")
public interface ProcessTemplateRepositoryCustom {
    Page<ProcessTemplateEntity> findByConditions(Pageable pageable, ProcessTemplateEntity entity);

    Page<ProcessTemplateEntity> findStartableByConditions(Pageable pageable, ProcessTemplateEntity entity, UserVo user);
}
