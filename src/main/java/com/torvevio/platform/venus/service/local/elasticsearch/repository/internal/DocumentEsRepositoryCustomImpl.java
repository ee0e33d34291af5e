/*
 * Runs the document keyword search directly against Elasticsearch: a bool query with two should
 * clauses, one on title and one on content, so a match in either field is enough, returning the
 * matching entities.
 */
package com.torvevio.platform.venus.service.local.elasticsearch.repository.internal;

import com.torvevio.platform.venus.service.local.entity.DocumentEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.SearchHits;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;

/**
 * {@link DocumentEsRepositoryCustom}的实现：在标题和内容中按短语搜索关键字，按相关度排序
 */
public class DocumentEsRepositoryCustomImpl implements DocumentEsRepositoryCustom {

  /** 返回的最大条数 */
  private static final int MAX_HITS = 500;

  @Autowired
  private ElasticsearchOperations elasticsearchOperations;

  /**
   * The keyword arrives trimmed and non-blank from DocumentServiceImpl.findByKeyword.
   */
  @Override
  public List<DocumentEntity> findByKeyword(String keyword) {
    // A phrase match, so a Chinese keyword (one token per character) must appear as written.
    BoolQueryBuilder query = QueryBuilders.boolQuery()
        .should(QueryBuilders.matchPhraseQuery("title", keyword).boost(2.0f))
        .should(QueryBuilders.matchPhraseQuery("content", keyword))
        .minimumShouldMatch(1);
    // Only the first page of MAX_HITS is fetched, so matches past 500 are dropped; no sort is set,
    // so hits come back by score, where a title match counts double.
    NativeSearchQuery searchQuery = new NativeSearchQueryBuilder().withQuery(query)
        .withPageable(PageRequest.of(0, MAX_HITS)).build();
    SearchHits<DocumentEntity> hits = elasticsearchOperations.search(searchQuery, DocumentEntity.class);
    // Unwraps each hit to its entity, keeping the score order and discarding the scores.
    return hits.getSearchHits().stream().map(SearchHit::getContent).collect(Collectors.toList());
  }
}
