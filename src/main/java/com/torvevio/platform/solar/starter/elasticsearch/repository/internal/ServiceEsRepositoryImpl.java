/*
 * Builds the register-scoped service search for ServiceEsRepository as a native Elasticsearch bool
 * query and runs it through ElasticsearchOperations. A required exact match on the register id is
 * always applied. An optional free-text filter over service and nested URL fields is added only
 * when param has non-blank text. Results are capped at one page of Constants.ES_SEARCH_MAX_ROW
 * hits.
 */
package com.torvevio.platform.solar.starter.elasticsearch.repository.internal;

import com.torvevio.platform.solar.starter.common.Constants;
import com.torvevio.platform.solar.starter.entity.ServiceEntity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;
import org.springframework.stereotype.Repository;

@Repository("ServiceEsRepositoryImpl")
public class ServiceEsRepositoryImpl implements ServiceEsRepositoryCustom {

	@Autowired
	private ElasticsearchOperations elasticsearchTemplate;

	@Override
	public List<ServiceEntity> findByRegister(String registerId, String param) {
		BoolQueryBuilder builder = QueryBuilders.boolQuery();
		// The term query on the .keyword subfield matches the whole stored id exactly, with no
		// text analysis.
		builder.must(QueryBuilders.termQuery("register.id.keyword", registerId));
		if (StringUtils.isNotBlank(param)) {
			// StringUtils.join with no separator concatenates the parts, so "order" becomes
			// "*order*", a contains-match. Any * or ? already in param stays a wildcard.
			String parseredParam = StringUtils.join("*", param, "*");
			// This group holds only should clauses, so at least one of the six fields must match.
			// Nesting it under must makes that an extra AND on top of the register filter.
			BoolQueryBuilder paramBuilder = QueryBuilders.boolQuery();
			paramBuilder.should(QueryBuilders.wildcardQuery("serviceId.keyword",
					parseredParam));
			paramBuilder.should(QueryBuilders.wildcardQuery("serviceName.keyword",
					parseredParam));
			paramBuilder
					.should(QueryBuilders.wildcardQuery("serviceUrls.path.keyword", parseredParam));
			paramBuilder.should(QueryBuilders.wildcardQuery("serviceUrls.summary.keyword",
					parseredParam));
			paramBuilder.should(QueryBuilders.wildcardQuery(
					"serviceUrls.description.keyword", parseredParam));
			paramBuilder.should(QueryBuilders.wildcardQuery("serviceUrls.tags.name.keyword",
					parseredParam));
			builder.must(paramBuilder);
		}
		NativeSearchQueryBuilder queryBuilder = new NativeSearchQueryBuilder();
		queryBuilder.withQuery(builder);
		// Only page 0 is requested, so hits beyond ES_SEARCH_MAX_ROW are dropped silently and no
		// total is returned.
		Pageable pageable = PageRequest.of(0, Constants.ES_SEARCH_MAX_ROW);
		queryBuilder.withPageable(pageable);
		NativeSearchQuery query = queryBuilder.build();
		// Each SearchHit is unwrapped to its entity, keeping the hit order from Elasticsearch.
		return elasticsearchTemplate.search(query, ServiceEntity.class).map(SearchHit::getContent).toList();
	}

}
