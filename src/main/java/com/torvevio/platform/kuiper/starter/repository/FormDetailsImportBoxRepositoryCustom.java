/*
 * Declares the paged lookups of import-box records that take a condition map and a pageable.
 * FormDetailsImportBoxRepositoryCustomImpl implements both methods with identical query-building
 * code.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("FormDetailsImportBoxRepositoryCustom")
public interface FormDetailsImportBoxRepositoryCustom {

  public Page<FormDetailsImportBoxEntity> queryPageByDelete(Map<String, Object> conditions, Pageable pageable);

  public Page<FormDetailsImportBoxEntity> queryPageByDeleteAndExecuteResult(Map<String, Object> conditions, Pageable pageable);
}
