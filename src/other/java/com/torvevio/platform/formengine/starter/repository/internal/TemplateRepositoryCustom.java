/*
 * Declares a paged query for TemplateEntity that takes a Pageable and a condition map and returns
 * one Page of templates.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.TemplateEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("TemplateRepositoryCustom")
public interface TemplateRepositoryCustom {

    /**
     * 查询
     *
     * @param pagination
     * @param conditions
     * @return
     */
    Page<TemplateEntity> queryPage(Pageable pagination, Map<String,Object> conditions);
}
