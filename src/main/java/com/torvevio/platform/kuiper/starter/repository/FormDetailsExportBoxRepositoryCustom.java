/*
 * Declares a paged lookup of export-box records filtered by a map of conditions.
 * FormDetailsExportBoxRepositoryCustomImpl implements it and applies the given pageable's paging
 * and sort.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.FormDetailsExportBoxEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("FormDetailsExportBoxRepositoryCustom")
public interface FormDetailsExportBoxRepositoryCustom {

  public Page<FormDetailsExportBoxEntity> queryPageByDelete(Map<String, Object> conditions, Pageable pageable);
}
