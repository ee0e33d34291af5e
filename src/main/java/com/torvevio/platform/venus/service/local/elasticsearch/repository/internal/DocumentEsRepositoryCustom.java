/*
 * Declares a keyword search over DocumentEntity, merged into the Elasticsearch document
 * repository.
 */
package com.torvevio.platform.venus.service.local.elasticsearch.repository.internal;

import com.torvevio.platform.venus.service.local.entity.DocumentEntity;

import java.util.List;

public interface DocumentEsRepositoryCustom {

	List<DocumentEntity> findByKeyword(String keyword);
}
