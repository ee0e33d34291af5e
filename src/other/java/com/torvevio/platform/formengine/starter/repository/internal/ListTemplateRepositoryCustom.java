/*
 * Declares a custom paged lookup of list templates, taking paging settings and a map of filter
 * conditions and returning one page of entities.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.ListTemplateEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository(value = "ListTemplateRepositoryCustom")
public interface ListTemplateRepositoryCustom {

    Page<ListTemplateEntity> queryPage(Pageable pageable, Map<String, Object> conditions);

}
