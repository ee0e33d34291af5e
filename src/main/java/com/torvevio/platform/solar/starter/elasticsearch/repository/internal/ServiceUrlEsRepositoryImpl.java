/*
 * Implements the service-scoped URL search for ServiceUrlEsRepository with
 * ElasticsearchOperations. Every query is limited to URL documents whose service.id keyword equals
 * serviceId. When param has non-blank text, it also requires a contains-style wildcard hit in
 * path, method, summary, description or tag name. Hits are capped at Constants.ES_SEARCH_MAX_ROW
 * and returned as a plain entity list.
 */
package com.torvevio.platform.solar.starter.elasticsearch.repository.internal;

import com.torvevio.platform.solar.starter.common.Constants;
import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;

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

/**
 * 服务信息持久化实现类
 */
@Repository("ServiceUrlEsRepositoryImpl")
public class ServiceUrlEsRepositoryImpl implements ServiceUrlEsRepositoryCustom {

    @Autowired
    private ElasticsearchOperations elasticsearchTemplate;

    @Override
    public List<ServiceUrlEntity> findByService(String serviceId, String param) {
        BoolQueryBuilder builder = QueryBuilders.boolQuery();
        // This is an exact keyword match on the owning service id; there is no partial matching on
        // this field.
        builder.must(QueryBuilders.termQuery("service.id.keyword", serviceId));
        if (StringUtils.isNotBlank(param)) {
            // With no separator, "get" becomes "*get*". Keyword wildcards compare the raw stored
            // value, so letter case must match.
            String parseredParam = StringUtils.join("*", param, "*");
            // A bool with only should clauses needs at least one of them to match. Adding it with
            // must ANDs it onto the service filter.
            BoolQueryBuilder paramBuilder = QueryBuilders.boolQuery();
            // Unlike the service search, these fields sit on the URL document itself. Method is
            // searchable here as well.
            paramBuilder.should(QueryBuilders.wildcardQuery("path.keyword", parseredParam));
            paramBuilder.should(QueryBuilders.wildcardQuery("method.keyword", parseredParam));
            paramBuilder.should(QueryBuilders.wildcardQuery("summary.keyword", parseredParam));
            paramBuilder.should(QueryBuilders.wildcardQuery("description.keyword", parseredParam));
            paramBuilder.should(QueryBuilders.wildcardQuery("tags.name.keyword", parseredParam));
            builder.must(paramBuilder);
        }

        // A single first page of ES_SEARCH_MAX_ROW rows is fetched. Further matches are never
        // returned and no count of them is given.
        Pageable pageable = PageRequest.of(0, Constants.ES_SEARCH_MAX_ROW);
        NativeSearchQueryBuilder queryBuilder = new NativeSearchQueryBuilder();
        queryBuilder.withQuery(builder);
        queryBuilder.withPageable(pageable);
        NativeSearchQuery query = queryBuilder.build();
        // Converts the SearchHits to their entities in the order Elasticsearch ranked them.
        return elasticsearchTemplate.search(query, ServiceUrlEntity.class).map(SearchHit::getContent).toList();
    }

}
