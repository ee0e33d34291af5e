/*
 * Spring Data Elasticsearch repository for DocumentEntity, keyed by String id. It combines the
 * standard CRUD methods with the keyword search declared in DocumentEsRepositoryCustom.
 */
package com.torvevio.platform.venus.service.local.elasticsearch.repository;

import com.torvevio.platform.venus.service.local.elasticsearch.repository.internal.DocumentEsRepositoryCustom;
import com.torvevio.platform.venus.service.local.entity.DocumentEntity;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

public interface DocumentEsRepository extends ElasticsearchRepository<DocumentEntity, String>,
    DocumentEsRepositoryCustom {
}
