/*
 * Stores dynamic task scheduler run logs and reads them back as view objects. Writes copy the VO
 * onto the log entity and save it through the repository. Reads go by id through the repository,
 * or by search conditions through an Elasticsearch native query. That query is always limited to
 * the current tenant and application and sorted by newest start time. Both read paths pass
 * entities through buildDynamicTaskSchedulerLogVo, which copies them to VOs and fills in a missing
 * state from the success flag.
 */
package com.torvevio.nebula.task.local.service.internal;

import com.torvevio.platform.common.constant.Constants;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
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

/**
 * 动态任务调度日志的基础服务类
 */
@Service("NebulaDynamicTaskSchedulerLogServiceImpl")
public class DynamicTaskSchedulerLogVoServiceImpl implements DynamicTaskSchedulerLogVoService {

    /**
     * 动态任务调度日志的仓储
     */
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
        DynamicTaskSchedulerLog logEntity = this.nebulaToolkitService.copyObjectByWhiteList(log, DynamicTaskSchedulerLog.class, LinkedHashSet.class, ArrayList.class);
        // Create always gives the log a new random UUID, replacing any id the caller set.
        logEntity.setId(UUID.randomUUID().toString());
        this.dynamicTaskSchedulerLogRepository.save(logEntity);
        // The new id is written back onto the caller's VO, which is the object returned.
        log.setId(logEntity.getId());
        return log;
    }

    @Override
    public DynamicTaskSchedulerLogVo createOrModify(DynamicTaskSchedulerLogVo log) {
        DynamicTaskSchedulerLog logEntity = this.nebulaToolkitService.copyObjectByWhiteList(log, DynamicTaskSchedulerLog.class, LinkedHashSet.class, ArrayList.class);
        // The VO's own id is saved unchanged, so a log already stored under that id is saved over.
        this.dynamicTaskSchedulerLogRepository.save(logEntity);
        // Returns the input VO as given; nothing is read back from the saved entity.
        return log;
    }

    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        Optional<DynamicTaskSchedulerLog> current = this.dynamicTaskSchedulerLogRepository.findById(id);
        // An id with no stored log is silently ignored.
        if (current.isPresent()) {
            this.dynamicTaskSchedulerLogRepository.delete(current.get());
        }
    }

    @Override
    public void deleteByDynamicTaskId(String dynamicTaskId) {
        Validate.notBlank(dynamicTaskId, "进行删除时，必须给定关联的动态任务id信息!!");
        this.dynamicTaskSchedulerLogRepository.deleteByDynamicTaskId(dynamicTaskId);
    }

    @Override
    public DynamicTaskSchedulerLogVo findById(String id) {
        // A blank id returns null without touching the repository.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        DynamicTaskSchedulerLog currentDynamicTask = this.dynamicTaskSchedulerLogRepository.findById(id).orElse(null);
        if (currentDynamicTask == null) {
            return null;
        }
        // The single entity is wrapped in a list so it goes through the same conversion and state
        // defaulting as search results.
        List<DynamicTaskSchedulerLogVo> logVos = buildDynamicTaskSchedulerLogVo(Lists.newArrayList(currentDynamicTask));
        return logVos.get(0);
    }

    @Override
    public Page<DynamicTaskSchedulerLogVo> findByConditions(Pageable pageable, DynamicTaskSchedulerLogDto condition) {
        if (pageable == null) {
            // A null pageable becomes the first page with the default page size.
            pageable = PageRequest.of(0, Constants.DEFAULT_PAGE_SIZE);
        }
        if (condition == null) {
            // A null condition gives null, not an empty page.
            return null;
        }
        /* ==> 获取当前的租户号以及应用系统号 */
        String appCode = TenantUtils.getTenantCode();
        String applicationName = this.dynamicTaskProperties.getApplicationName();
        // Any tenant or application the caller put in the condition is overwritten, so a search
        // never leaves the current tenant; the passed DTO is changed as a side effect.
        condition.setAppCode(appCode);
        condition.setApplicationName(applicationName);

        /* ==> 组装查询条件 */
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        queryBuilder.must(
                QueryBuilders.queryStringQuery(condition.getApplicationName()).field("applicationName")
        );
        queryBuilder.must(
                QueryBuilders.queryStringQuery(condition.getAppCode()).field("appCode")
        );
        if(StringUtils.isNotBlank(condition.getTaskId())){
            // The task filter is applied only when a task id is given.
            queryBuilder.must(QueryBuilders.queryStringQuery(condition.getTaskId()).field("dynamicTaskId"));
        }
        // The logtime bound is inclusive and has no upper limit; it applies to the run's start time.
        if(condition.getLogtime() != null){
            queryBuilder.must(
                    QueryBuilders.rangeQuery("startTime").gte(condition.getLogtime())
            );
        }
        if(StringUtils.isNotBlank(condition.getError())){
            // The error text is matched against the description, error contents and error summary
            // fields together.
            queryBuilder.must(
                    QueryBuilders.multiMatchQuery(condition.getError(), "taskDesc", "errorContents", "errorSummary")
            );
        }

        /* ==> 生成本次查询的原生语句 */
        NativeSearchQuery nativeSearchQuery = new NativeSearchQueryBuilder()
                .withQuery(queryBuilder)
                .withPageable(pageable)
                .withSorts(
                        SortBuilders.fieldSort("startTime").order(SortOrder.DESC)
                ).build();

        /* ==> 执行查询，并进行分页数据返回 */
        SearchHits<DynamicTaskSchedulerLog> searchResult = this.esTemplate.search(nativeSearchQuery, DynamicTaskSchedulerLog.class);
        // No hits gives null rather than an empty page.
        if (searchResult == null || searchResult.isEmpty()) {
            return null;
        }
        List<DynamicTaskSchedulerLog> searchList = searchResult.stream().map(SearchHit::getContent).collect(Collectors.toList());
        Collection<DynamicTaskSchedulerLogVo> copyVos = buildDynamicTaskSchedulerLogVo(searchList);

        /* ==> 组装分页结果 */
        return new PageImpl<>(Lists.newArrayList(copyVos), pageable, searchResult.getTotalHits());
    }

    private List<DynamicTaskSchedulerLogVo> buildDynamicTaskSchedulerLogVo(List<DynamicTaskSchedulerLog> searchList){
        // An empty or null input gives a new empty list.
        if (CollectionUtils.isEmpty(searchList)) {
            return Lists.newArrayList();
        }

        List<DynamicTaskSchedulerLogVo> schedulerLogVos = (List<DynamicTaskSchedulerLogVo>) this.nebulaToolkitService.copyCollectionByWhiteList(
                searchList,
                DynamicTaskSchedulerLog.class,
                DynamicTaskSchedulerLogVo.class,
                LinkedHashSet.class,
                ArrayList.class);

        // 如果state的值为空，则根据success赋值："20"为成功，"30"为失败
        schedulerLogVos.forEach(logVo -> {
            if (StringUtils.isBlank(logVo.getState())) {
                // A null success counts as failure, e.g. blank state with success null becomes
                // "30"; a non-blank state is never changed.
                logVo.setState(Objects.nonNull(logVo.getSuccess()) && logVo.getSuccess() ? "20" : "30");
            }
        });

        return schedulerLogVos;
    }
}
