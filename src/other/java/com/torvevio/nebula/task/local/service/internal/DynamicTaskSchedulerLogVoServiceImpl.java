/*
 * Stores and reads scheduler log records. The two write methods copy a log VO into the entity type
 * and save it through the repository, while the two delete methods validate their key before
 * removing records. findById reads one record through the repository, and findByConditions
 * searches Elasticsearch directly. Both read paths pass entities through
 * buildDynamicTaskSchedulerLogVo, which copies them back to VOs and fills in a state where none is
 * stored.
 */
package com.torvevio.nebula.task.local.service.internal;

import com.torvevio.nebula.common.service.NebulaToolkitService;
import com.torvevio.nebula.common.util.tenant.TenantUtils;
import com.torvevio.nebula.task.dto.DynamicTaskSchedulerLogDto;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.local.log.DynamicTaskSchedulerLog;
import com.torvevio.nebula.task.local.log.DynamicTaskSchedulerLogRepository;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerLogVoService;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerLogVo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.SearchHits;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;
import org.springframework.stereotype.Service;

@Service("DynamicTaskSchedulerLogServiceImpl")
public class DynamicTaskSchedulerLogVoServiceImpl implements DynamicTaskSchedulerLogVoService {

    @Autowired
    private DynamicTaskSchedulerLogRepository dynamicTaskSchedulerLogRepository;

    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;

    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Autowired
    private ElasticsearchRestTemplate esTemplate;



    @Override
    public DynamicTaskSchedulerLogVo create(DynamicTaskSchedulerLogVo log) {
        // The empty String array means no extra properties are whitelisted, so the copy is limited
        // to what copyObjectByWhiteList copies by default.
        DynamicTaskSchedulerLog logEntity = this.nebulaToolkitService.copyObjectByWhiteList(log, DynamicTaskSchedulerLog.class,
                LinkedHashSet.class, ArrayList.class, new String[] {});
        // A fresh random UUID is set before saving, so any id already carried by the incoming VO
        // is replaced.
        logEntity.setId(UUID.randomUUID().toString());
        this.dynamicTaskSchedulerLogRepository.save(logEntity);
        // The new id is written back onto the caller's own VO, and that same instance is returned,
        // so callers can use it to find the record later.
        log.setId(logEntity.getId());
        return log;
    }

    @Override
    public DynamicTaskSchedulerLogVo createOrModify(DynamicTaskSchedulerLogVo log) {
        // Unlike create, no id is generated here; the id already on log decides which record is
        // written, and log is returned unchanged.
        DynamicTaskSchedulerLog logEntity = this.nebulaToolkitService.copyObjectByWhiteList(log, DynamicTaskSchedulerLog.class, LinkedHashSet.class, ArrayList.class, new String[]{});
        dynamicTaskSchedulerLogRepository.save(logEntity);
        return log;
    }

    /**
     * An id with no stored record is silently ignored rather than reported.
     */
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        Optional<DynamicTaskSchedulerLog> current = this.dynamicTaskSchedulerLogRepository.findById(id);
        if (current.isPresent()) {
            this.dynamicTaskSchedulerLogRepository.delete(current.get());
        }

    }

    @Override
    public void deleteByDynamicTaskId(String dynamicTaskId) {
        // Validate.notBlank throws before the repository is touched, so a null or blank task id
        // never deletes anything.
        Validate.notBlank(dynamicTaskId, "进行删除时，必须给定关联的动态任务id信息!!");
        dynamicTaskSchedulerLogRepository.deleteByDynamicTaskId(dynamicTaskId);
    }

    @Override
    public DynamicTaskSchedulerLogVo findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        DynamicTaskSchedulerLog currentDynamicTask = this.dynamicTaskSchedulerLogRepository.findById(id).orElse(null);
        if (currentDynamicTask == null) {
            return null;
        }
        // The helper is given a one-element list so the single entity gets the same copy and state
        // defaulting as search results.
        List<DynamicTaskSchedulerLogVo> logVos = buildDynamicTaskSchedulerLogVo(Lists.newArrayList(currentDynamicTask));
        return logVos.get(0);
    }

    @Override
    public Page<DynamicTaskSchedulerLogVo> findByConditions(Pageable pageable, DynamicTaskSchedulerLogDto condition) {
        // With no pageable, the first page of 50 entries is used.
        Pageable effectivePageable = pageable;
        if (effectivePageable == null) {
            effectivePageable = PageRequest.of(0, 50);
        }
        // A null condition yields null, not an empty page, even though the pageable default was
        // already applied.
        if (condition == null) {
            return null;
        }
        String appCode = TenantUtils.getTenantCode();
        String applicationName = dynamicTaskProperties.getApplicationName();
        // The caller's condition object is overwritten with the current tenant code and configured
        // application name, so any values it carried for these fields are ignored.
        condition.setAppCode(appCode);
        condition.setApplicationName(applicationName);
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Both scope clauses are mandatory, so results are restricted to the current tenant and
        // application regardless of the other filters.
        queryBuilder.must(QueryBuilders.queryStringQuery(condition.getApplicationName()).field("applicationName"));
        queryBuilder.must(QueryBuilders.queryStringQuery(condition.getAppCode()).field("appCode"));
        if (StringUtils.isNotBlank(condition.getDynamicTaskId())) {
            queryBuilder.must(QueryBuilders.queryStringQuery(condition.getDynamicTaskId()).field("dynamicTaskId"));
        }
        if (condition.getLogtime() != null) {
            // Only logs whose logtime is at or after the given time match.
            queryBuilder.must(QueryBuilders.rangeQuery("logtime").gte(condition.getLogtime()));
        }
        if (StringUtils.isNotBlank(condition.getError())) {
            // The error text is matched against taskDesc, errorContents and errorSummary together,
            // so a hit in any one of them satisfies this clause.
            queryBuilder.must(QueryBuilders.multiMatchQuery(condition.getError(), "taskDesc", "errorContents", "errorSummary"));
        }
        // Results come newest first by startTime, with the pageable supplying offset and size.
        NativeSearchQuery nativeSearchQuery = new NativeSearchQueryBuilder()
                .withQuery(queryBuilder)
                .withPageable(effectivePageable)
                .withSorts(SortBuilders.fieldSort("startTime").order(SortOrder.DESC))
                .build();
        SearchHits<DynamicTaskSchedulerLog> searchResult = esTemplate.search(nativeSearchQuery, DynamicTaskSchedulerLog.class);
        // No hits also yields null rather than an empty page.
        if (searchResult == null || searchResult.isEmpty()) {
            return null;
        }
        List<DynamicTaskSchedulerLog> searchList = searchResult.stream().map(SearchHit::getContent).collect(Collectors.toList());
        Collection<DynamicTaskSchedulerLogVo> copyVos = buildDynamicTaskSchedulerLogVo(searchList);
        // The total comes from totalHits, so the page count reflects every match, not just the
        // entries on this page.
        return new PageImpl<>(Lists.newArrayList(copyVos), effectivePageable, searchResult.getTotalHits());
    }

    private List<DynamicTaskSchedulerLogVo> buildDynamicTaskSchedulerLogVo(List<DynamicTaskSchedulerLog> searchList) {
        if (CollectionUtils.isEmpty(searchList)) {
            return Lists.newArrayList();
        }
        List<DynamicTaskSchedulerLogVo> schedulerLogVos = this.nebulaToolkitService.copyCollectionByWhiteList(searchList,
                DynamicTaskSchedulerLog.class, DynamicTaskSchedulerLogVo.class, LinkedHashSet.class, ArrayList.class, new String[] {});
        schedulerLogVos.forEach(logVo -> {
            // 状态优先取自es数据，如es中没有设值，则根据success状态赋值
            if (StringUtils.isBlank(logVo.getState())) {
                // For example, a log with blank state and success null or false gets "30"; only
                // success true gives "20".
                logVo.setState(Objects.nonNull(logVo.getSuccess()) && logVo.getSuccess() ? "20" : "30");
            }
        });
        return schedulerLogVos;
    }
}
