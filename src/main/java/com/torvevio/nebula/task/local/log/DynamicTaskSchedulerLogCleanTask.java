/*
 * On each scheduled run, deletes from Elasticsearch every dynamic task execution log document
 * whose endTime is at or before three months ago, then logs how many were removed. The schedule
 * comes from the DynamicTaskService annotation on cleanEs.
 */
package com.torvevio.nebula.task.local.log;

import com.torvevio.nebula.task.annotations.DynamicTaskService;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;
import org.springframework.data.elasticsearch.core.query.ByQueryResponse;
import org.springframework.data.elasticsearch.core.query.NativeSearchQuery;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;
import org.springframework.stereotype.Component;

/**
 * 动态任务执行日志定时清理<br/>
 *
 */
@Component
public class DynamicTaskSchedulerLogCleanTask {

    @Autowired
    private ElasticsearchRestTemplate esTemplate;

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskSchedulerLogCleanTask.class);

    /**
     * This cron string has a leading seconds field, so it fires at 01:00:00 every day.
     */
    @DynamicTaskService(
            cornExpression = "0 0 1 ? * * ",
            taskDesc = "负责进行动态任务执行日志的清理工作（每天凌晨1点运行，每个租户默认都运行），超过三个月的日志都将被清理")
    public void cleanEs() {
        Date now = new Date();
        //删除3个月以前的日志记录
        Date targetDate = DateUtils.addMonths(now, -3);
        LOGGER.info("试图删除三个月前的任务执行日志");
        NativeSearchQuery nativeSearchQuery = new NativeSearchQueryBuilder()
                .withQuery(QueryBuilders.rangeQuery("endTime").lte(targetDate)).build();
        ByQueryResponse queryResponse = esTemplate.delete(nativeSearchQuery, DynamicTaskSchedulerLog.class);
        long deletedCount = queryResponse.getDeleted();
        LOGGER.info("本次删除的日志数量：" + deletedCount);
    }
}
