/*
 * Checks the log clean task against the real Elasticsearch index. Two successful run logs are
 * written through the log service, one ending four months ago and one two months ago, and the
 * index is refreshed. The clean task then runs and the index is refreshed again before both ids
 * are looked up. The old log must be gone and the recent one kept, so the cutoff lies somewhere
 * between two and four months back.
 */
package com.torvevio.platform.task;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvevio.nebula.task.local.log.DynamicTaskSchedulerLog;
import com.torvevio.nebula.task.local.log.DynamicTaskSchedulerLogCleanTask;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerLogVoService;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerLogVo;
import com.torvevio.platform.PlatformTestBase;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;

/** The nightly clean task removes run logs older than three months and keeps the others. */
class DynamicTaskLogCleanJobTest extends PlatformTestBase {

  @Autowired
  DynamicTaskSchedulerLogVoService logService;
  @Autowired
  DynamicTaskSchedulerLogCleanTask cleanTask;
  @Autowired
  ElasticsearchRestTemplate esTemplate;

  /**
   * Creates one finished log whose start and end both equal the given time, and returns the id the
   * service assigns. The nanosecond suffix gives each call its own task code.
   */
  String log(Date endTime) {
    DynamicTaskSchedulerLogVo log = new DynamicTaskSchedulerLogVo();
    log.setTaskCode("clean-" + System.nanoTime());
    log.setAppCode("default");
    log.setApplicationName("platform");
    log.setStartTime(endTime);
    log.setEndTime(endTime);
    log.setSuccess(true);
    log.setState("20");
    return logService.create(log).getId();
  }

  @Test
  void cleanRemovesOnlyLogsOlderThanThreeMonths() {
    Date now = new Date();
    String old = log(DateUtils.addMonths(now, -4));
    String recent = log(DateUtils.addMonths(now, -2));
    // The refresh makes the two new documents searchable before the clean task looks for expired
    // ones; without it the old log might not be seen and could survive the clean.
    esTemplate.indexOps(DynamicTaskSchedulerLog.class).refresh();
    cleanTask.cleanEs();
    // Refreshed again so the lookups below read the index as it stands after the deletion.
    esTemplate.indexOps(DynamicTaskSchedulerLog.class).refresh();
    assertNull(logService.findById(old));
    assertNotNull(logService.findById(recent));
  }
}
