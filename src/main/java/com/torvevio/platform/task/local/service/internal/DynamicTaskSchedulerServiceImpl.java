/*
 * Keeps scheduled tasks stored in the database in step with in-memory futures on a
 * ThreadPoolTaskScheduler, one applicationName and appCode at a time. The create, update, save and
 * status methods only validate and write rows, and the status methods only move rows between
 * working statuses. loading later reads those rows and starts, stops or restarts futures to match.
 * All futures live in taskMapping under applicationName_appCode_taskCode keys, which loading, its
 * private helpers and unloading share. The create, update and save entry points first spend a
 * one-use Redis token from preModify, while their IgnorePrefix variants skip that check.
 */
package com.torvevio.platform.task.local.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.script.event.ScriptVo;
import com.torvevio.platform.script.service.ScriptVoService;
import com.torvevio.platform.task.dto.DynamicTaskSchedulerDto;
import com.torvevio.platform.task.local.configuration.DynamicTaskProperties;
import com.torvevio.platform.task.local.entity.DynamicTaskParamEntity;
import com.torvevio.platform.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.task.local.repository.DynamicTaskParamRepository;
import com.torvevio.platform.task.local.repository.DynamicTaskSchedulerRepository;
import com.torvevio.platform.task.local.service.scheduler.DynamicTask;
import com.torvevio.platform.task.service.DynamicTaskSchedulerLogVoService;
import com.torvevio.platform.task.service.DynamicTaskSchedulerVoService;
import com.torvevio.platform.task.service.strategy.DynamicTaskParamValueConverter;
import com.torvevio.platform.task.vo.DynamicTaskParamVo;
import com.torvevio.platform.task.vo.DynamicTaskSchedulerVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.executor.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 动态任务服务类
 */
@Service("dynamicTaskSchedulerServiceImpl")
public class DynamicTaskSchedulerServiceImpl implements DynamicTaskSchedulerVoService {

  /**
   * Scheduler that runs every task future created in this service.
   */
  @Autowired
  @Qualifier("platform_dynamicTaskScheduler")
  private ThreadPoolTaskScheduler threadPoolTaskScheduler;
  /**
   * Used to create a DynamicTask per row and to check that a target bean exists.
   */
  @Autowired
  private ApplicationContext applicationContext;
  @Autowired
  private NebulaToolkitService nebulaToolkitService;
  @Autowired
  private ScriptVoService scriptService;
  @Autowired
  private RedisMutexService redisMutexService;

  @Autowired
  private DynamicTaskProperties dynamicTaskProperties;

  @Autowired
  private DynamicTaskSchedulerLogVoService dynamicTaskSchedulerLogService;

  @Autowired
  private DynamicTaskSchedulerRepository dynamicTaskSchedulerRepository;

  @Autowired
  private DynamicTaskParamRepository dynamicTaskParamRepository;

  /**
   * Futures scheduled by this instance, keyed applicationName_appCode_taskCode. The map is held in
   * memory only, so each running instance keeps its own futures and loading rebuilds them from the
   * rows after a restart. Being a concurrent map, its key set can be iterated while keys are
   * removed without ConcurrentModificationException.
   */
  private Map<String, ScheduledFuture<?>> taskMapping = Maps.newConcurrentMap();

  /**
   * Key group in Redis under which preModify stores the one-use tokens.
   */
  private static final String _TASK_GEN_PREFIX = "_NEBULA_TASK_REPEAT";

  /**
   * Left null when no converter bean exists. createTaskParams tries them in list order and falls
   * back to the one whose isDefault is true.
   */
  @Autowired(required = false)
  private List<DynamicTaskParamValueConverter> dynamicTaskParamValueConverters;

  private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskSchedulerServiceImpl.class);

  /**
   * Reconciles futures with rows for one scope in five ordered steps: start running rows that have
   * no future, drop futures whose row is no longer validly running, start rows waiting to start,
   * stop rows asked to stop, invalid or expired, then restart rows marked for restart. Each step
   * reads the database again, so changes made by an earlier step are visible to later ones.
   */
  @Override
  @Transactional
  public void loading(String applicationName, String appCode) {
    // 获取当前有效且未过期（或者未设定过期时间）的所有动态任务
    int[] workingStatuses = new int[]{2};
    // Captured once so the expiry filter here and the validity query in step four use the same
    // instant.
    Date now = new Date();
    // These rows should be running in this scope. The filter below drops rows whose validityTime
    // has passed and keeps rows with none. Example: at 10:00 a row valid until 09:59 is dropped,
    // so its future becomes a candidate for step two.
    Set<DynamicTaskSchedulerEntity> dbDynamicTasks = dynamicTaskSchedulerRepository
        .findByTstatusAndWorkingStatusAndApplicationNameAndAppCode(1, workingStatuses, applicationName, appCode);
    if (!CollectionUtils.isEmpty(dbDynamicTasks)) {
      dbDynamicTasks = dbDynamicTasks.stream().filter((item) -> {
        return (item.getValidityTime() == null)
            || (item.getValidityTime().getTime() >= now.getTime());
      }).collect(Collectors.toSet());
    }
    // Built in the same form as the taskMapping keys, so the two sets can be compared directly.
    Set<String> dbDynamicTaskCodes = dbDynamicTasks.stream().map((item) -> {
      return StringUtils.join(applicationName, "_", appCode, "_", item.getTaskCode());
    }).collect(Collectors.toSet());
    // 获取当前已经加载的任务编号
    Set<String> currentDynamicTaskCodes = Sets.newHashSet();
    // Takes only this scope's keys by prefix match at position 0. The set is copied before step
    // one runs, so futures started in step one are never candidates for stopping in step two.
    if (!CollectionUtils.isEmpty(this.taskMapping)) {
      String matchKey = StringUtils.join(applicationName, "_", appCode, "_");
      currentDynamicTaskCodes = this.taskMapping.keySet().stream().filter((item) -> {
        return StringUtils.indexOf(item, matchKey) == 0;
      }).collect(Collectors.toSet());
    }

    // 第一步：查找出必须要启动的动态任务
    Set<String> mustStartTaskCodes;
    // Rows that should run but have no future, as when this instance restarts with an empty
    // taskMapping. Their workingStatus is still 2, so startupTasks marks one-time tasks among them
    // invalid instead of scheduling them again, and it reschedules the periodic ones.
    if (!CollectionUtils.isEmpty(
        mustStartTaskCodes = Sets.difference(dbDynamicTaskCodes, currentDynamicTaskCodes))) {
      // The key is rebuilt from the entity's own scope fields. These equal the method arguments
      // because the query filtered on them.
      Set<DynamicTaskSchedulerEntity> mustStartTasks = dbDynamicTasks.stream().filter(
          (item) -> mustStartTaskCodes.contains(
              StringUtils.join(item.getApplicationName(), "_", item.getAppCode(), "_",
                  item.getTaskCode()))).collect(Collectors.toSet());
      this.startupTasks(applicationName, appCode, mustStartTasks);
    }

    // 第二步：查找出必须要停止的动态任务
    Set<String> mustStopTaskCodes;
    // Futures for this scope whose row is no longer a valid running row: it became invalid,
    // expired, moved to another working status or was deleted.
    if (!CollectionUtils.isEmpty(
        mustStopTaskCodes = Sets.difference(currentDynamicTaskCodes, dbDynamicTaskCodes))) {
      String keyPrefix = StringUtils.join(applicationName, "_", appCode, "_");
      // Strips the prefix to get plain task codes for the lookup. For example, key app_A01_job-1
      // with prefix app_A01_ gives job-1.
      Set<DynamicTaskSchedulerEntity> storedTasks = dynamicTaskSchedulerRepository
          .findByTaskCodesAndApplicationNameAndAppCode(Lists.newArrayList(mustStopTaskCodes.stream()
              .map((item) -> StringUtils.substringAfter(item, keyPrefix))
              .collect(Collectors.toList())), applicationName, appCode);
      // Keys of rows that still exist. The loop below uses them to tell stored rows apart from
      // deleted ones.
      Set<String> storedTaskKeys = storedTasks.stream()
          .map((item) -> keyPrefix + item.getTaskCode()).collect(Collectors.toSet());
      // Stored tasks still marked running (invalid or expired) are stopped and marked stopped
      Set<DynamicTaskSchedulerEntity> mustStopTasks = storedTasks.stream()
          .filter((item) -> item.getWorkingStatus().intValue() == 2).collect(Collectors.toSet());
      // stopTasks cancels these futures with interruption and writes the stopped status for the
      // rows it cancels.
      this.stopTasks(applicationName, appCode, mustStopTasks);
      // Tasks no longer stored only have their futures cancelled
      for (String mustStopTaskCode : mustStopTaskCodes) {
        // A stored row whose workingStatus is not 2 keeps its future here. This loop cancels only
        // keys that have no stored row at all.
        if (!storedTaskKeys.contains(mustStopTaskCode)) {
          ScheduledFuture<?> scheduledFuture = this.taskMapping.remove(mustStopTaskCode);
          if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
          }
        }
      }
    }
    // 第三步：查找所有标记为“待启动”状态的动态任务，并予以启动
    workingStatuses = new int[]{0};
    // Status 0 rows come from creation, from new rows in saveIgnorePrefix and from start.
    // startupTasks schedules them and writes workingStatus 2.
    Set<DynamicTaskSchedulerEntity> requestStartupDynamicTasks = dynamicTaskSchedulerRepository
        .findByTstatusAndWorkingStatusAndApplicationNameAndAppCode(1, workingStatuses, applicationName, appCode);
    if (!CollectionUtils.isEmpty(requestStartupDynamicTasks)) {
      this.startupTasks(applicationName, appCode, requestStartupDynamicTasks);
    }
    // 第四步：查找所有标记为“待停止”状态的动态任务，并予以停止
    workingStatuses = new int[]{1};
    // Rows from the three queries below are merged so stopTasks runs once for all of them.
    Set<DynamicTaskSchedulerEntity> requestStopDynamicTasks = Sets.newHashSet();
    // 生效状态且标记为“待停止”的任务，需要停止
    Set<DynamicTaskSchedulerEntity> requestStopEffectiveDynamicTasks = dynamicTaskSchedulerRepository
        .findByTstatusAndWorkingStatusAndApplicationNameAndAppCode(1, workingStatuses, applicationName, appCode);
    if (!CollectionUtils.isEmpty(requestStopEffectiveDynamicTasks)) {
      requestStopDynamicTasks.addAll(requestStopEffectiveDynamicTasks);
    }
    // 无效状态的任务，需要停止
    Set<DynamicTaskSchedulerEntity> requestStopInvalidDynamicTasks = dynamicTaskSchedulerRepository
        .findByTstatusAndApplicationNameAndAppCode(0, applicationName, appCode);
    // Rows with tstatus 0 are collected whatever their workingStatus. stopTasks acts only on those
    // that still have a future.
    if (!CollectionUtils.isEmpty(requestStopInvalidDynamicTasks)) {
      requestStopDynamicTasks.addAll(requestStopInvalidDynamicTasks);
    }
    // 设定了过期时间，已经超过了时间，需要设定为停止状态
    Set<DynamicTaskSchedulerEntity> validityTimeDynamicTasks = dynamicTaskSchedulerRepository
        .findByValidityTimeAndApplicationNameAndAppCode(now, applicationName, appCode);
    // Passes the now captured at the start of this call.
    if (!CollectionUtils.isEmpty(validityTimeDynamicTasks)) {
      requestStopDynamicTasks.addAll(validityTimeDynamicTasks);
    }
    if (!CollectionUtils.isEmpty(requestStopDynamicTasks)) {
      this.stopTasks(applicationName, appCode, requestStopDynamicTasks);
    }
    // 第五步，查询所有当前处于“待重启”状态的任务，进行任务重启
    workingStatuses = new int[]{4};
    // Runs last. restartupTasks cancels existing futures for these rows, resets them to
    // workingStatus 0 and schedules them again.
    Set<DynamicTaskSchedulerEntity> requestRestartupDynamicTasks = dynamicTaskSchedulerRepository
        .findByTstatusAndWorkingStatusAndApplicationNameAndAppCode(1, workingStatuses, applicationName, appCode);
    if (!CollectionUtils.isEmpty(requestRestartupDynamicTasks)) {
      this.restartupTasks(applicationName, appCode, requestRestartupDynamicTasks);
    }
  }

  /**
   * Cancels futures of the given rows with interruption and marks those rows stopped in one batch
   * update. A row whose key is absent from taskMapping is neither cancelled nor updated, so its
   * stored status is kept. Keys are built from the applicationName and appCode arguments, not from
   * the entities.
   */
  private void stopTasks(String applicationName, String appCode,
      Set<DynamicTaskSchedulerEntity> mustStopTasks) {
    Set<String> mustStopFullTaskCodes = mustStopTasks.stream().map((item) -> {
      return StringUtils.join(applicationName, "_", appCode, "_", item.getTaskCode());
    }).collect(Collectors.toSet());
    Set<String> mustStopScheduledFutureKeys = this.taskMapping.keySet().stream()
        .filter((item) -> mustStopFullTaskCodes.contains(item)).collect(Collectors.toSet());
    Set<DynamicTaskSchedulerEntity> realStopTasks = mustStopTasks.stream()
        .filter((item) -> mustStopScheduledFutureKeys.contains(
            StringUtils.join(applicationName, "_", appCode, "_", item.getTaskCode())))
        .collect(Collectors.toSet());
    // Collects the codes actually cancelled, so the status update below covers just those.
    Set<String> realStopTaskCodes = Sets.newHashSet();
    if (!CollectionUtils.isEmpty(realStopTasks)) {
      for (DynamicTaskSchedulerEntity realStopTask : realStopTasks) {
        String fullTaskCode = StringUtils.join(applicationName, "_", appCode, "_",
            realStopTask.getTaskCode());
        ScheduledFuture<?> scheduledFuture = this.taskMapping.get(fullTaskCode);
        // 停止时采用强制停止(forceStop)的方式
        scheduledFuture.cancel(true);
        // Removing the key lets a later loading start the task again under the same key.
        this.taskMapping.remove(fullTaskCode);
        LOGGER.info("===== 动态任务：{}:{}:{}[{}] 停止  ===== ", applicationName, appCode,
            realStopTask.getTaskCode(), realStopTask.getTaskDesc());
        realStopTaskCodes.add(realStopTask.getTaskCode());
      }
    }
    if (!CollectionUtils.isEmpty(realStopTaskCodes)) {
      // One batch write for all cancelled codes in this scope.
      this.dynamicTaskSchedulerRepository.updateStopedByTaskCodesAndApplicationNameAndAppCode(
          realStopTaskCodes.toArray(new String[0]), applicationName, appCode);
    }
  }

  /**
   * Schedules each given row, stores its future in taskMapping, then writes two batch updates
   * after the loop: running for scheduled codes and invalid for skipped one-time tasks. taskType 1
   * is handled as one-time and 2 as periodic. Any other value throws IllegalArgumentException,
   * which also skips the batch updates for rows handled earlier in the loop.
   */
  private void startupTasks(String applicationName, String appCode,
      Set<DynamicTaskSchedulerEntity> mustStartTasks) {
    // 启动/加载指定的动态任务
    List<String> invalidTaskCodes = new ArrayList<>(100);
    // Codes are written in batches after the loop rather than one update per row. The 100 is only
    // an initial capacity.
    List<String> runningTaskCodes = new ArrayList<>(100);
    for (DynamicTaskSchedulerEntity mustStartTask : mustStartTasks) {
      // Asks the Spring context for a new DynamicTask, passing the row as the explicit creation
      // argument. The scheduler runs that object as the task body.
      DynamicTask dynamicTask = this.applicationContext.getBean(DynamicTask.class,
          new Object[]{mustStartTask});
      String key = StringUtils
          .join(mustStartTask.getApplicationName(), "_", mustStartTask.getAppCode(), "_",
              mustStartTask.getTaskCode());
      ScheduledFuture<?> scheduledFuture;
      if (mustStartTask.getTaskType().intValue() == 1) {
        // 一次性任务如果已经处于运行状态，再次启动没有意义，将其标记为无效
        boolean hasRunning = this.checkDynamicOneTimeTask(mustStartTask);
        // A one-time row already at workingStatus 2 is treated as already running, as in step one
        // of loading after a restart. It is marked invalid instead of being scheduled a second
        // time.
        if (hasRunning) {
          invalidTaskCodes.add(mustStartTask.getTaskCode());
          continue;
        }
        Date executePoint = mustStartTask.getExecutePoint();
        String cornExpression = mustStartTask.getExecuteExpression();
        // Either an execution point or a cron expression is accepted here. Rows written by
        // saveIgnorePrefix can carry only a cron expression, since createValidation is not applied
        // to them.
        Validate.isTrue((executePoint != null) || !StringUtils.isBlank(cornExpression),
            "指定任务[%s]是一个一次性任务，但是却没有指定任务执行时间，请检查", mustStartTask.getTaskCode());
        // The execution point wins when both are set. Scheduling with a Date runs the task once at
        // that instant, or as soon as possible if the instant is already past.
        if (executePoint != null) {
          scheduledFuture = this.threadPoolTaskScheduler.schedule(dynamicTask, executePoint);
        } else {
          // 如果任务的执行时间点为空，则使用cron表达式作为执行周期标记
          CronTrigger cronTrigger = new CronTrigger(cornExpression);
          // With only a cron expression, the one-time task runs on a CronTrigger, which fires at
          // every match until the future is cancelled.
          scheduledFuture = this.threadPoolTaskScheduler.schedule(dynamicTask, cronTrigger);
        }
        LOGGER.info("===== 一次性任务：{}:{}:{}[{}] 启动 ===== ", applicationName, appCode,
            mustStartTask.getTaskCode(), mustStartTask.getTaskDesc());
        // Stored under the full key so stopTasks, restartupTasks and unloading can cancel it
        // later.
        this.taskMapping.put(key, scheduledFuture);
        runningTaskCodes.add(mustStartTask.getTaskCode());
        continue;
      }
      if (mustStartTask.getTaskType().intValue() == 2) {
        // 周期性任务
        String cornExpression = mustStartTask.getExecuteExpression();
        // A blank expression throws IllegalArgumentException and leaves the remaining rows of the
        // set unscheduled.
        Validate.isTrue(StringUtils.isNotBlank(cornExpression),
            "指定动态任务[%s]是一个周期性任务，但是却没有指定有效的corn表达式，请检查", mustStartTask.getTaskCode());
        // Spring's CronTrigger parses the expression here, while createValidation and
        // updateValidation checked it with Redisson's CronExpression.
        CronTrigger cronTrigger = new CronTrigger(cornExpression);
        scheduledFuture = this.threadPoolTaskScheduler.schedule(dynamicTask, cronTrigger);
        LOGGER.info("===== 周期性任务：{}:{}:{}[{}] 启动 ===== ", applicationName, appCode,
            mustStartTask.getTaskCode(), mustStartTask.getTaskDesc());
        this.taskMapping.put(key, scheduledFuture);
        runningTaskCodes.add(mustStartTask.getTaskCode());
        continue;
      }
      throw new IllegalArgumentException(
          "错误的动态任务类型[" + mustStartTask.getTaskCode() + "]，请检查");
    }
    // Invalid codes are the one-time tasks skipped above.
    if (!invalidTaskCodes.isEmpty()) {
      this.dynamicTaskSchedulerRepository.updateInvalidByTaskCodesAndApplicationNameAndAppCode(
          invalidTaskCodes.toArray(new String[0]), applicationName, appCode);
    }
    if (!runningTaskCodes.isEmpty()) {
      this.dynamicTaskSchedulerRepository.updateRunningByTaskCodesAndApplicationNameAndAppCode(
          runningTaskCodes.toArray(new String[0]), applicationName, appCode);
    }
  }

  /**
   * Restarts rows marked workingStatus 4. Every row must have tstatus 1; otherwise Validate throws
   * before any future is cancelled. Existing futures are cancelled without interruption, the rows
   * are reset to workingStatus 0, and startupTasks schedules them again.
   */
  private void restartupTasks(String applicationName, String appCode,
      Set<DynamicTaskSchedulerEntity> mustRestartTasks) {
    // 重启所有标记为重启的动态任务
    if (CollectionUtils.isEmpty(mustRestartTasks)) {
      return;
    }
    // 校验所有的重启任务都处于有效状态
    for (DynamicTaskSchedulerEntity mustRestartTask : mustRestartTasks) {
      Validate.isTrue(
          mustRestartTask.getTstatus().intValue() == 1,
          "在进行任务重启时，发现任务%s:%s:%s状态错误，请检查!!", applicationName, appCode,
          mustRestartTask.getTaskCode());
    }
    Set<String> mustRestartFullTaskCodes = mustRestartTasks.stream().map((item) -> {
      return StringUtils.join(item.getApplicationName(), "_", item.getAppCode(), "_",
          item.getTaskCode());
    }).collect(Collectors.toSet());
    // Plain codes feed the repository update. The full keys above are for taskMapping lookups.
    Set<String> mustRestartTaskCodes = mustRestartTasks.stream().map(
        DynamicTaskSchedulerEntity::getTaskCode).collect(Collectors.toSet());

    // 判定哪些是必须要重启的动态任务，而不是第一次启动
    Set<String> mustRealStopTaskCodes = Sets
        .intersection(this.taskMapping.keySet(), mustRestartFullTaskCodes);
    // A row with no current future, as after a restart of this instance, skips cancellation and is
    // simply started below.
    if (!CollectionUtils.isEmpty(mustRealStopTaskCodes)) {
      for (String mustRealStopTaskCode : mustRealStopTaskCodes) {
        LOGGER.info("===== 周期性任务：{} 准备重启 ===== ", mustRealStopTaskCode);
        // cancel(false) lets a run already in progress finish, unlike stopTasks and unloading,
        // which interrupt it. remove returns the future because the key came from taskMapping's
        // own key set.
        this.taskMapping.remove(mustRealStopTaskCode).cancel(false);
      }
    }
    // 根据任务代码，批量将这些任务的状态修改为“未启动”状态，以便下面方法对其进行启动
    this.dynamicTaskSchedulerRepository
        .updateReadyRunningByTaskCodesAndApplicationNameAndAppCode(
            mustRestartTaskCodes.toArray(new String[0]), applicationName, appCode);
    // 强制刷新
    this.dynamicTaskParamRepository.flush();
    // 将这些任务，重新启动起来
    int[] workingStatuses = new int[]{0};
    // Reads every status 0 row in the scope after the reset. Rows that were already waiting at
    // status 0 are therefore started here together with the restarted ones.
    Set<DynamicTaskSchedulerEntity> requestStartupDynamicTasks = dynamicTaskSchedulerRepository
        .findByTstatusAndWorkingStatusAndApplicationNameAndAppCode(1, workingStatuses, applicationName, appCode);
    if (!CollectionUtils.isEmpty(requestStartupDynamicTasks)) {
      this.startupTasks(applicationName, appCode, requestStartupDynamicTasks);
    }
  }

  /**
   * True only when workingStatus is exactly 2. A null status counts as not running.
   */
  private boolean checkDynamicOneTimeTask(DynamicTaskSchedulerEntity task) {
    Integer workStatus = task.getWorkingStatus();
    return (workStatus != null)
        && (workStatus.intValue() == 2);
  }

  /**
   * Cancels with interruption every future whose key starts with applicationName_appCode_ and
   * removes it from taskMapping. No status is written to the database, so the rows keep their
   * stored status. A later loading for the same scope then reschedules periodic running rows in
   * step one.
   */
  public void unloading(String applicationName, String appCode) {
    Validate.isTrue(!StringUtils.isAnyBlank(applicationName, appCode), "错误的参数性，请检查!!");
    // 根据applicationName与appCode确定所有可能加载的任务
    String matchKey = StringUtils.join(applicationName, "_", appCode, "_");
    Set<String> mustStopTasks = this.taskMapping.keySet().stream()
        .filter((item) -> StringUtils.indexOf(item, matchKey) == 0)
        .collect(Collectors.toSet());
    if (!CollectionUtils.isEmpty(mustStopTasks)) {
      for (String mustStopKey : mustStopTasks) {
        ScheduledFuture<?> scheduledFuture = this.taskMapping.remove(mustStopKey);
        if (scheduledFuture != null) {
          scheduledFuture.cancel(true);
        }
      }
    }
  }

  /**
   * Issues a one-use token for create, update and save. A random UUID is stored through
   * redisMutexService under the _TASK_GEN_PREFIX group, with itself as the value, and returned.
   * The caller passes it back as the prefix, and validationPrefix accepts it once.
   */
  public String preModify() {
    // 创建前缀
    String prefix = UUID.randomUUID().toString();
    // Seven days converted to milliseconds is 7 × 24 × 3600 × 1000 = 604,800,000.
    this.redisMutexService.setMCode(DynamicTaskSchedulerServiceImpl._TASK_GEN_PREFIX, prefix,
        prefix, TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS));
    return prefix;
  }

  /**
   * Spends the prefix token, then creates the task as createIgnorePrefix does. A reused or unknown
   * token throws before anything is written.
   */
  @Transactional
  public DynamicTaskSchedulerVo create(DynamicTaskSchedulerVo task, String scriptContent) {
    // 判断前缀标记是否存在
    this.validationPrefix(task.getPrefix());
    // 然后直接调用createIgnorePrefix
    return this.createIgnorePrefix(task, scriptContent);
  }

  /**
   * Accepts a prefix token only once. A lock named after the prefix serialises calls that share
   * the token. The token must still be stored, and it is then rewritten so that it expires at
   * once.
   */
  private void validationPrefix(String prefix) {
    Validate.notBlank(prefix, "错误的订单预添加标记，请检查!!");
    // Tracked so the finally block unlocks only a lock this call actually took.
    boolean isLock = false;
    try {
      // Waits at most 1 millisecond, so a concurrent call holding the lock makes this one fail
      // fast instead of queueing.
      isLock = this.redisMutexService.tryLock(prefix, TimeUnit.MILLISECONDS, 1);
      if (!isLock) {
        throw new IllegalArgumentException("请不要重复进行动态任务的写操作!!");
      }
      // 通过判断是否有缓存标记来判定是否为重复提交
      Validate.isTrue(
          StringUtils.isNotBlank(this.redisMutexService
              .getMCode(DynamicTaskSchedulerServiceImpl._TASK_GEN_PREFIX, prefix)),
          "没有发现动态任务的预操作标记，可能是因为重复操作的原因!!");
      // Replaces the 7-day lifetime with 1 in the same millisecond unit preModify uses. A second
      // call with this prefix then finds no token and fails the check above.
      this.redisMutexService
          .setMCode(DynamicTaskSchedulerServiceImpl._TASK_GEN_PREFIX, prefix, prefix, 1L);
    } finally {
      if (isLock) {
        this.redisMutexService.unlock(prefix);
      }
    }
  }

  /**
   * Creates a task for the current tenant without the token check. Audit fields, tstatus 1,
   * workingStatus 0, appCode and applicationName are set on the given object first, replacing any
   * caller values, so createValidation finds them filled. The row is saved, its id is copied back
   * and the parameters are stored. The same object is returned, and the task runs only once a
   * later loading picks up status 0.
   */
  @Transactional
  public DynamicTaskSchedulerVo createIgnorePrefix(DynamicTaskSchedulerVo task,
      String scriptContent) {
    SecurityContext securityContext = SecurityContextHolder.getContext();
    // Falls back to the account name admin when no authentication is present.
    String userAccount = "admin";
    if (securityContext.getAuthentication() != null) {
      userAccount = securityContext.getAuthentication().getName();
    }
    String appCode = TenantUtils.getAppCode();
    String applicationName = this.dynamicTaskProperties.getApplicationName();
    Date currentTime = new Date();

    Validate.notNull(task, "进行当前操作时，动态任务对象必须传入!!");
    task.setCreateTime(currentTime);
    task.setCreateAccount(userAccount);
    task.setModifyTime(currentTime);
    task.setModifyAccount(userAccount);
    task.setTstatus(1);
    task.setWorkingStatus(0);
    task.setAppCode(appCode);
    task.setApplicationName(applicationName);

    this.createValidation(task);
    // invokeType 1 is a groovy script task. The script is created through ScriptVoService, and
    // only its name is kept on the task. Example: appCode A01 and task code job-1 give
    // dynamicTask_A01_job-1.
    if (task.getInvokeType().intValue() == 1) {
      Validate.notBlank(scriptContent, "当任务类型为groovy脚本时，脚本内容必须传入!!");
      ScriptVo script = new ScriptVo();
      String scriptName = "dynamicTask_" + appCode + "_" + task.getTaskCode();
      script.setLanguage("groovy");
      script.setName(scriptName);
      script = this.scriptService.create(script, scriptContent);
      task.setScriptName(scriptName);
    }

    // Copies the value object into a new entity with the toolkit's white-list copy. The generated
    // id is read back from that entity after saving.
    DynamicTaskSchedulerEntity taskEntity = this.nebulaToolkitService
        .copyObjectByWhiteList(task, DynamicTaskSchedulerEntity.class,
            LinkedHashSet.class, ArrayList.class);
    this.dynamicTaskSchedulerRepository.save(taskEntity);
    task.setId(taskEntity.getId());

    List<DynamicTaskParamVo> taskParams = task.getParams();
    // Parameters are stored after the task is saved, so each one can reference the persisted
    // entity.
    this.createTaskParams(taskEntity, taskParams);
    return task;
  }

  /**
   * Stores the parameters of a task. Each needs a type, a non-null value and no index below
   * 0. They are sorted by index (none last) and renumbered 0, 1, 2 and so on; for example, indexes 3, 1, 7
   * become 1→0, 3→1, 7→2. A null or empty list stores nothing.
   */
  private void createTaskParams(DynamicTaskSchedulerEntity taskEntity,
      List<DynamicTaskParamVo> taskParams) {
    if (!CollectionUtils.isEmpty(taskParams)) {
      // The converter marked default handles any parameter no other converter claims. It is null
      // if none is marked default.
      DynamicTaskParamValueConverter defaultDynamicTaskParamValueConverter = this.dynamicTaskParamValueConverters
          .stream().filter((item) -> item.isDefault()).findFirst().orElse(null);
      // 先进行参数的合法性校验
      for (DynamicTaskParamVo taskParam : taskParams) {
        // Every parameter is checked before any parameter is saved, so one bad entry rejects the
        // whole list.
        Class<?> paramType = taskParam.getParamType();
        Object value = taskParam.getParamValue();
        Integer index = taskParam.getParamIndex();
        Validate.notNull(paramType, "动态任务执行参数的类型必须传入!!");
        Validate.notNull(value, "动态任务执行参数的值必须传入!!");
        Validate.isTrue(index == null || index >= 0, "动态任务执行参数的索引位如果传入，则必须不为负数!!");
      }

      // Stream sorting is stable here, so parameters with equal indexes keep their order from the
      // caller's list.
      List<DynamicTaskParamVo> currentTaskParams = taskParams.stream().sorted(Comparator.comparing(
          DynamicTaskParamVo::getParamIndex, Comparator.nullsLast(Comparator.naturalOrder())))
          .collect(Collectors.toList());
      // The loop position becomes the new index. It is passed to the converters and stored in
      // place of the caller's index.
      for (int index = 0; index < currentTaskParams.size(); index++) {
        DynamicTaskParamVo currentTaskParam = currentTaskParams.get(index);
        Class<?> paramType = currentTaskParam.getParamType();
        Object value = currentTaskParam.getParamValue();
        boolean canConverter = false;
        DynamicTaskParamValueConverter currntDynamicTaskParamValueConverter = null;
        // The first converter in list order whose canConverter accepts this index and type wins.
        // The assignment inside the if records whether any converter matched.
        for (DynamicTaskParamValueConverter dynamicTaskParamValueConverter : this.dynamicTaskParamValueConverters) {
          if (canConverter = dynamicTaskParamValueConverter.canConverter(index, paramType)) {
            currntDynamicTaskParamValueConverter = dynamicTaskParamValueConverter;
            break;
          }
        }
        if (!canConverter) {
          currntDynamicTaskParamValueConverter = defaultDynamicTaskParamValueConverter;
        }
        String serialize = currntDynamicTaskParamValueConverter
            .serialize(index, paramType, value);
        DynamicTaskParamEntity dynamicTaskParam = new DynamicTaskParamEntity();
        dynamicTaskParam.setDynamicTask(taskEntity);
        dynamicTaskParam.setParamIndex(index);
        // Only the class name is stored. The value is stored as the converter's serialized string.
        dynamicTaskParam.setParamType(paramType.getName());
        dynamicTaskParam.setParamValue(serialize);
        this.dynamicTaskParamRepository.save(dynamicTaskParam);
        // The caller's value objects receive the new id and the renumbered index, so the params
        // returned match what was saved.
        currentTaskParam.setId(dynamicTaskParam.getId());
        currentTaskParam.setParamIndex(index);
      }
    }
  }

  /**
   * Builds a fully dynamic (invokeType 3) periodic task that calls a method on a named Spring
   * bean, with args as positional parameters. It then creates the task through createIgnorePrefix
   * with no script. A given validityTime must lie after the current time. The tstatus and
   * workingStatus set below are replaced with 1 and 0 by createIgnorePrefix.
   */
  @Transactional
  public DynamicTaskSchedulerVo createIgnorePrefix(String taskCode, String invokeBeanName,
      String method, String executeExpression, Date validityTime, String taskDesc, Object... args) {
    Validate.notBlank(invokeBeanName, "错误的Spring ioc中的bean名称，请检查!!");
    Validate.notBlank(method, "错误的方法信息，请检查!!");
    Validate.notBlank(executeExpression, "错误的周期性值设定内容，请检查!!");
    Validate.notBlank(taskDesc, "必须设定任务的说明信息，请检查!!");
    Date now = new Date();
    if (validityTime != null) {
      Validate.isTrue(now.getTime() < validityTime.getTime(), "如果设定了过期时间，则过期时间必须大于当前时间");
    }
    String appCode = TenantUtils.getAppCode();
    String applicationName = this.dynamicTaskProperties.getApplicationName();

    try {
      // Only the bean lookup is checked here. Whether the bean has the named method is not
      // checked.
      this.applicationContext.getBean(invokeBeanName);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("指定的方法并不存在于Spring Ioc容器中，请检查!!");
    }

    DynamicTaskSchedulerVo dynamicTaskScheduler = new DynamicTaskSchedulerVo();
    dynamicTaskScheduler.setTaskCode(taskCode);
    dynamicTaskScheduler.setAppCode(appCode);
    dynamicTaskScheduler.setApplicationName(applicationName);
    dynamicTaskScheduler.setExecuteExpression(executeExpression);
    dynamicTaskScheduler.setInvokeBeanName(invokeBeanName);
    dynamicTaskScheduler.setInvokeMethod(method);
    dynamicTaskScheduler.setInvokeType(3);
    dynamicTaskScheduler.setTaskType(2);
    dynamicTaskScheduler.setScriptName("");
    dynamicTaskScheduler.setTaskDesc(taskDesc);
    // The task description doubles as the expression description, which createValidation requires
    // for periodic tasks.
    dynamicTaskScheduler.setExpressionDesc(taskDesc);
    dynamicTaskScheduler.setTstatus(1);
    dynamicTaskScheduler.setValidityTime(validityTime);
    dynamicTaskScheduler.setWorkingStatus(1);
    // 如果设置了任务执行参数，则需要进行持久化
    if ((args != null) && (args.length > 0)) {
      List<DynamicTaskParamVo> taskParams = Lists.newArrayList();
      // Each argument's position becomes its index and its runtime class becomes its type, so 5 is
      // recorded as Integer. A null argument is recorded as Object with no value.
      for (int index = 0; index < args.length; index++) {
        Object arg = args[index];
        DynamicTaskParamVo param = new DynamicTaskParamVo();
        if (arg != null) {
          param.setParamType(arg.getClass());
          param.setParamValue(arg);
        } else {
          param.setParamType(Object.class);
        }
        param.setParamIndex(index);
        taskParams.add(param);
      }
      dynamicTaskScheduler.setParams(taskParams);
    }
    return this.createIgnorePrefix(dynamicTaskScheduler, null);
  }

  /**
   * Checks a new task before storing it and throws IllegalArgumentException, through Validate, at
   * the first broken rule.
   */
  private void createValidation(DynamicTaskSchedulerVo task) {
    // The id must be blank. Afterwards it is set to null, so an empty-string id is not stored.
    Validate.isTrue(StringUtils.isBlank(task.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
    task.setId(null);
    // Only invokeType 1 (groovy script) and 3 (fully dynamic) can be created here.
    Integer invokeType = task.getInvokeType();
    Validate
        .isTrue((invokeType != null) && ((invokeType.intValue() == 3)
                || (invokeType.intValue() == 1)),
            "只能创建groovy脚本性质或者全动态性质的任务!!");

    Validate.notBlank(task.getTaskCode(), "任务唯一编号（只能由大小写字母、数字、“-”）不能为空！");
    // Keeping underscores out of task codes keeps the applicationName_appCode_taskCode keys of
    // taskMapping unambiguous. loading relies on this when it strips the scope prefix to recover
    // plain codes.
    Validate.isTrue(StringUtils.indexOfAny(task.getTaskCode(), "_") == -1,
        "任务唯一编号（只能由大小写字母、数字、“-”）不能为空！");
    Validate.notBlank(task.getTaskDesc(), "任务中文说明不能为空！");
    Validate.notNull(task.getTaskType(), "任务类型不能为空！");
    Validate.notNull(task.getCreateTime(), "创建时间不能为空！");
    Validate.notNull(task.getModifyTime(), "最后修改时间不能为空！");
    Validate.notBlank(task.getApplicationName(), "必须为动态任务设定应用程序名!!");
    Validate.notBlank(task.getAppCode(), "必须为动态任务设定顶级租户信息（appCode）!!");
    // Length limits are strict, so a task code may have at most 127 characters, descriptions 255
    // and cron expressions 31.
    Validate.isTrue((task.getTaskCode() == null) || (task.getTaskCode().length() < 128),
        "任务唯一编号（只能由英文、数字、下杠构成）,填入值超过了限定长度(128)，请检查!");
    Validate.isTrue((task.getTaskDesc() == null) || (task.getTaskDesc().length() < 256),
        "任务中文说明,填入值超过了限定长度(256)，请检查!");
    Date currentTime = new Date();

    // A one-time task needs an execution point strictly after now. A periodic task needs a cron
    // expression and its description.
    if (task.getTaskType().intValue() == 1) {
      Validate.notNull(task.getExecutePoint(), "一次性任务的开始时间必须填写");
      Validate.isTrue(task.getExecutePoint().getTime() > currentTime.getTime(),
          "一次性任务的开始时间，必须设定在当前时间点以后");
    } else if (task.getTaskType().intValue() == 2) {
      Validate.notBlank(task.getExecuteExpression(), "周期性任务必须给定有效的corn表达式!!");
      Validate.notBlank(task.getExpressionDesc(), "周期性任务必须传入corn表达式的中文描述!!");
      Validate.isTrue(
          (task.getExecuteExpression() == null) || (task.getExecuteExpression().length() < 32),
          "周期性任务执行表单式,填入值超过了限定长度(32)，请检查!");
      Validate.isTrue(
          (task.getExpressionDesc() == null) || (task.getExpressionDesc().length() < 256),
          "周期性表单时的中文,填入值超过了限定长度(256)，请检查!");
    } else {
      throw new IllegalArgumentException("动态任务只能是一次性任务或者周期性任务，请检查!!");
    }
    // cron表达式校验
    if (StringUtils.isNotBlank(task.getExecuteExpression())) {
      try {
        // Redisson's CronExpression is used only to parse the expression. A parse failure is
        // rethrown with its message attached.
        new CronExpression(task.getExecuteExpression());
      } catch (IllegalArgumentException e) {
        throw new IllegalArgumentException(String.format("cron表达式有误，请检查!【%s】", e.getMessage()));
      }
    }

    // Uniqueness is checked per applicationName and appCode, so the same code may exist in another
    // scope.
    DynamicTaskSchedulerEntity currentDynamicTaskSchedulerEntity = this.dynamicTaskSchedulerRepository
        .findByTaskCodeAndApplicationNameAndAppCode(task.getTaskCode(),
            task.getApplicationName(), task.getAppCode());
    Validate.isTrue(currentDynamicTaskSchedulerEntity == null,
        "任务唯一编号（只能由英文、数字、下杠构成）已存在,请检查");
  }

  /**
   * Spends the prefix token, then applies updateIgnorePrefix with the given script content.
   */
  @Transactional
  public DynamicTaskSchedulerVo update(DynamicTaskSchedulerVo task, String scriptContent) {
    // 判断前缀标记是否存在
    this.validationPrefix(task.getPrefix());
    return this.updateIgnorePrefix(task, scriptContent);
  }

  /**
   * Edits a fully dynamic (invokeType 3) task found by code in the current tenant. It replaces the
   * cron expression, description and validity time, and, when args are given, the whole parameter
   * list, then saves through updateIgnorePrefix with no script. With no args, the parameter list
   * is whatever the loaded value object carries.
   */
  @Transactional
  public DynamicTaskSchedulerVo updateIgnorePrefix(String taskCode, String executeExpression,
      Date validityTime, String taskDesc, Object... args) {
    Validate.notBlank(taskCode, "在进行动态任务修改时，任务业务编号必须传入（且必须存在）!");
    Validate.notBlank(executeExpression, "在进行动态任务修改时，任务执行周期表达式必须传入");
    Validate.notBlank(taskDesc, "在进行动态任务修改时，任务描述信息必须传入");
    String appCode = TenantUtils.getAppCode();
    String applicationName = this.dynamicTaskProperties.getApplicationName();
    DynamicTaskSchedulerVo currentTask = this
        .findByTaskCodeAndApplicationNameAndAppCode(taskCode, applicationName, appCode);
    Validate.notNull(currentTask, "未找到指定的动态任务，请检查!!");
    Validate.isTrue(
        currentTask.getInvokeType().intValue() == 3, "该方法只能修改invokeType == 3的全动态任务，请确认任务类型");
    currentTask.setExecuteExpression(executeExpression);
    currentTask.setTaskDesc(taskDesc);
    // A null validityTime removes any expiry.
    currentTask.setValidityTime(validityTime);
    // 如果设置了任务执行参数，则需要进行持久化
    if ((args != null) && (args.length > 0)) {
      List<DynamicTaskParamVo> taskParams = Lists.newArrayList();
      for (int index = 0; index < args.length; index++) {
        Object arg = args[index];
        DynamicTaskParamVo param = new DynamicTaskParamVo();
        if (arg != null) {
          param.setParamType(arg.getClass());
          param.setParamValue(arg);
        } else {
          param.setParamType(Object.class);
        }
        param.setParamIndex(index);
        taskParams.add(param);
      }
      currentTask.setParams(taskParams);
    }
    return this.updateIgnorePrefix(currentTask, null);
  }

  /**
   * Loads the stored row by id and copies only the description, execution point, cron expression,
   * expression description, validity time and audit fields onto it. Task code, task type and
   * statuses on the entity stay unchanged. Groovy tasks get their script content replaced, and
   * fully dynamic tasks have all parameters deleted and stored again. Returns a fresh copy of the
   * entity, not the argument.
   */
  @Transactional
  public DynamicTaskSchedulerVo updateIgnorePrefix(DynamicTaskSchedulerVo task,
      String scriptContent) {
    Validate.notNull(task, "进行当前操作时，动态任务对象必须传入!!");
    SecurityContext securityContext = SecurityContextHolder.getContext();
    String userAccount = "admin";
    if (securityContext.getAuthentication() != null) {
      userAccount = securityContext.getAuthentication().getName();
    }
    Date currentTime = new Date();
    String currentId = task.getId();
    Optional<DynamicTaskSchedulerEntity> op = this.dynamicTaskSchedulerRepository.findById(currentId);
    DynamicTaskSchedulerEntity currentTask = op.orElse(null);
    Validate.notNull(currentTask, "未发现指定的原始模型对象信");
    Validate.isTrue(
        currentTask.getInvokeType().intValue() != 2, "使用注解方式创建的动态任务，不允许进行修改!!");

    // The restart update below uses the scope stored on the row, so both scope fields must be
    // present there.
    Validate.notBlank(currentTask.getApplicationName(), "错误数据，动态任务的applicationName不允许为空（这可能是脏数据造成的）!!");
    Validate.notBlank(currentTask.getAppCode(), "错误数据，动态任务的appCode不允许为空（这可能是脏数据造成的）!!");
    this.updateValidation(task);

    currentTask.setTaskDesc(task.getTaskDesc());
    currentTask.setExecutePoint(task.getExecutePoint());
    currentTask.setExecuteExpression(task.getExecuteExpression());
    currentTask.setExpressionDesc(task.getExpressionDesc());
    currentTask.setValidityTime(task.getValidityTime());
    currentTask.setModifyTime(currentTime);
    currentTask.setModifyAccount(userAccount);
    this.dynamicTaskSchedulerRepository.save(currentTask);
    // Flushed so the edited row is written before the script or parameter changes below.
    this.dynamicTaskSchedulerRepository.flush();

    // 更新任务相关的执行脚本
    if (currentTask.getInvokeType().intValue() == 1) {
      String scriptName = currentTask.getScriptName();
      Validate.notBlank(scriptName, "进行更新时，脚本内容必须传入!!");
      ScriptVo script = this.scriptService.findByName(scriptName);
      Validate.notNull(script, "未找到指定的groovy脚本信息，请检查!!");
      // The script is found by the name stored on the row. A script name on the incoming object is
      // not used.
      script = this.scriptService.update(script, scriptContent);
    } else if (currentTask.getInvokeType().intValue() == 3) {
      // 全动态任务的参数也可以修改，此处为全动态任务参数修改的处理。
      // 首先，将动态任务的原始参数全部删除，然后再将新的动态参数列表进行存储
      this.dynamicTaskParamRepository.deleteByDynamicTask(currentId);
      this.dynamicTaskSchedulerRepository.flush();
      // createTaskParams renumbers the new list from 0. A null or empty list leaves the task with
      // no parameters.
      this.createTaskParams(currentTask, task.getParams());
    } else {
      throw new IllegalArgumentException("错误的动态任务执行类型，请检查!!");
    }
    // 有效且不处于“待停止”或“已停止”状态的动态任务，都需要被重启
    String applicationName = currentTask.getApplicationName();
    String appCode = currentTask.getAppCode();
    // Rows at status 0, 2 or 4 are marked 4. Step five of loading then resets them to 0 and starts
    // them with the new settings.
    if ((currentTask.getTstatus().intValue() == 1)
        && (currentTask.getWorkingStatus().intValue() != 1)
        && (currentTask.getWorkingStatus().intValue() != 3)) {
      this.dynamicTaskSchedulerRepository
          .updateRestartByTaskCodesAndApplicationNameAndAppCode(
              new String[]{currentTask.getTaskCode()}, applicationName, appCode);
    }

    DynamicTaskSchedulerVo taskVo = this.nebulaToolkitService
        .copyObjectByWhiteList(currentTask, DynamicTaskSchedulerVo.class,
            LinkedHashSet.class, ArrayList.class);
    return taskVo;
  }

  /**
   * Checks an edited task like createValidation, except that the id must be present and the task
   * code may belong only to the row with that same id.
   */
  private void updateValidation(DynamicTaskSchedulerVo task) {
    Validate.isTrue(!StringUtils.isBlank(task.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
    Validate.notBlank(task.getTaskCode(), "任务唯一编号（只能由英文、数字、下杠构成）不能为空！");
    Validate.notBlank(task.getTaskDesc(), "任务中文说明不能为空！");
    Validate.notNull(task.getTaskType(), "任务类型不能为空！");
    Date currentTime = new Date();

    if (task.getTaskType().intValue() == 1) {
      Validate.notNull(task.getExecutePoint(), "一次性任务的开始时间必须填写");
      Validate.isTrue(task.getExecutePoint().getTime() > currentTime.getTime(),
          "一次性任务的开始时间，必须设定在当前时间点以后");
    } else if (task.getTaskType().intValue() == 2) {
      Validate.notBlank(task.getExecuteExpression(), "周期性任务必须给定有效的corn表达式!!");
      Validate.notBlank(task.getExpressionDesc(), "周期性任务必须传入corn表达式的中文描述!!");
      Validate.isTrue(
          (task.getExecuteExpression() == null) || (task.getExecuteExpression().length() < 32),
          "周期性任务执行表单式,填入值超过了限定长度(32)，请检查!");
      Validate.isTrue(
          (task.getExpressionDesc() == null) || (task.getExpressionDesc().length() < 256),
          "周期性表单时的中文,填入值超过了限定长度(256)，请检查!");
    } else {
      throw new IllegalArgumentException("动态任务只能是一次性任务或者周期性任务，请检查!!");
    }
    // cron表达式校验
    if (StringUtils.isNotBlank(task.getExecuteExpression())) {
      try {
        new CronExpression(task.getExecuteExpression());
      } catch (IllegalArgumentException e) {
        throw new IllegalArgumentException(String.format("cron表达式有误，请检查!【%s】", e.getMessage()));
      }
    }

    // The uniqueness lookup uses the current tenant's scope, not the scope stored on the row.
    String appCode = TenantUtils.getAppCode();
    String applicationName = this.dynamicTaskProperties.getApplicationName();
    DynamicTaskSchedulerEntity currentForTaskCode = this.dynamicTaskSchedulerRepository
        .findByTaskCodeAndApplicationNameAndAppCode(task.getTaskCode(), applicationName, appCode);
    // Example: editing row r1 with code job-1 passes when job-1 belongs to r1 or to no row, and
    // fails when it belongs to r2.
    Validate
        .isTrue(
            (currentForTaskCode == null) || StringUtils.equals(currentForTaskCode.getId(), task
                .getId()), "任务唯一编号（只能由英文、数字、下杠构成）已存在,请检查");
    Validate.isTrue((task.getTaskCode() == null) || (task.getTaskCode().length() < 128),
        "任务唯一编号（只能由英文、数字、下杠构成）,填入值超过了限定长度(128)，请检查!");
    Validate.isTrue((task.getTaskDesc() == null) || (task.getTaskDesc().length() < 256),
        "任务中文说明,填入值超过了限定长度(256)，请检查!");
    Validate.isTrue(
        (task.getExecuteExpression() == null) || (task.getExecuteExpression().length() < 32),
        "周期性任务执行表单式,填入值超过了限定长度(32)，请检查!");
    Validate.isTrue((task.getExpressionDesc() == null) || (task.getExpressionDesc().length() < 256),
        "周期性表单时的中文,填入值超过了限定长度(256)，请检查!");
  }

  /**
   * Spends the prefix token, then synchronises the list through saveIgnorePrefix.
   */
  @Transactional
  public void save(List<DynamicTaskSchedulerVo> tasks, String prefix, Integer invokeType,
      String applicationName, String appCode) {
    // 超过规定时间，订单预保存信息消失，不能进行保存。
    // 没有预保存信息，也不能进行保存
    validationPrefix(prefix);

    saveIgnorePrefix(tasks, invokeType, applicationName, appCode);
  }

  /**
   * Makes the stored rows of one invokeType in one scope match the given list, compared by task
   * code. Rows in the create set are saved as new with tstatus 1 and workingStatus 0. Rows in the
   * delete set are deleted after their logs. Rows in the update set get schedule, target,
   * description and validity fields from the matching input. Statuses of updated rows are not
   * touched, so no restart is requested here.
   */
  @Transactional
  @Override
  public void saveIgnorePrefix(List<DynamicTaskSchedulerVo> tasks, Integer invokeType,
                               String applicationName, String appCode) {
    Validate.isTrue(!CollectionUtils.isEmpty(tasks), "需要同步的任务信息必须传入");
    Validate.notBlank(applicationName, "applicationName信息必须传入，请检查!!");
    Validate.notBlank(appCode, "appCode信息必须传入，请检查!!");
    Validate.notNull(invokeType, "invokeType信息必须传入，请检查!!");
    // Every input must carry exactly the applicationName, appCode and invokeType given as
    // arguments.
    for (DynamicTaskSchedulerVo taskItem : tasks) {
      Validate.isTrue(StringUtils.equals(taskItem.getApplicationName(), applicationName),
          "每一个需要同步任务，都需要保证applicationName(%s)信息一致", applicationName);
      Validate
          .isTrue(StringUtils.equals(taskItem.getAppCode(), appCode), "每一个需要同步任务，都需要保证appCode(%s)信息一致",
              appCode);
      Validate.isTrue(invokeType.intValue() == taskItem.getInvokeType().intValue(),
          "每一个需要同步任务，都需要保证invokeType(%d)信息一致", invokeType.intValue());
    }

    // Each value object is copied into a new entity, so collectionDiscrepancy can compare them
    // with the stored rows by task code.
    Collection<DynamicTaskSchedulerEntity> currentTasks = this.nebulaToolkitService
        .copyCollectionByWhiteList(tasks, DynamicTaskSchedulerVo.class,
            DynamicTaskSchedulerEntity.class, LinkedHashSet.class, ArrayList.class);
    Date currentTime = new Date();

    Set<DynamicTaskSchedulerEntity> exsitDynamicTasks = this.dynamicTaskSchedulerRepository
        .findByInvokeTypeAndApplicationNameAndAppCode(invokeType, applicationName, appCode);
    // A null query result is treated as no stored rows.
    if (exsitDynamicTasks == null) {
      exsitDynamicTasks = Sets.newHashSet();
    }

    Set<DynamicTaskSchedulerEntity> deleteCollections = Sets.newHashSet();
    Set<DynamicTaskSchedulerEntity> updateCollections = Sets.newHashSet();
    Set<DynamicTaskSchedulerEntity> createCollections = Sets.newHashSet();
    this.nebulaToolkitService
        .collectionDiscrepancy(currentTasks, exsitDynamicTasks,
            DynamicTaskSchedulerEntity::getTaskCode, deleteCollections,
            updateCollections, createCollections);

    // New rows get the fixed audit account admin and the one timestamp used for every change in
    // this call.
    if (!createCollections.isEmpty()) {
      for (DynamicTaskSchedulerEntity createItem : createCollections) {
        createItem.setCreateAccount("admin");
        createItem.setCreateTime(currentTime);
        createItem.setModifyAccount("admin");
        createItem.setModifyTime(currentTime);
        createItem.setTstatus(1);
        createItem.setWorkingStatus(0);
        this.dynamicTaskSchedulerRepository.save(createItem);
      }
    }
    if (!deleteCollections.isEmpty()) {
      for (DynamicTaskSchedulerEntity deleteItem : deleteCollections) {
        String dynamicTaskSchedulerId = deleteItem.getId();
        // Logs of the task are deleted and flushed before the task row itself is deleted.
        this.dynamicTaskSchedulerLogService.deleteByDynamicTaskId(dynamicTaskSchedulerId);
        this.dynamicTaskSchedulerRepository.flush();
        this.dynamicTaskSchedulerRepository.delete(deleteItem);
      }
    }
    if (!updateCollections.isEmpty()) {
      // toMap throws IllegalStateException if two inputs share a task code.
      Map<String, DynamicTaskSchedulerEntity> targetTasksMapping = currentTasks.stream().collect(
          Collectors.toMap(DynamicTaskSchedulerEntity::getTaskCode, (item) -> item));
      for (DynamicTaskSchedulerEntity updateItem : updateCollections) {
        String taskCode = updateItem.getTaskCode();
        // The stored entity is updated in place, so it keeps its id, statuses and creation fields.
        DynamicTaskSchedulerEntity targetItem = targetTasksMapping.get(taskCode);
        updateItem.setExecuteExpression(targetItem.getExecuteExpression());
        updateItem.setExecutePoint(targetItem.getExecutePoint());
        updateItem.setExpressionDesc(targetItem.getExpressionDesc());
        updateItem.setInvokeBeanName(targetItem.getInvokeBeanName());
        updateItem.setInvokeMethod(targetItem.getInvokeMethod());
        updateItem.setTaskDesc(targetItem.getTaskDesc());
        updateItem.setModifyAccount("admin");
        updateItem.setModifyTime(currentTime);
        updateItem.setAppCode(targetItem.getAppCode());
        updateItem.setApplicationName(targetItem.getApplicationName());
        updateItem.setValidityTime(targetItem.getValidityTime());
        this.dynamicTaskSchedulerRepository.save(updateItem);
      }
    }
  }

  /**
   * Marks tasks invalid (tstatus 0) in the current tenant. Every code must name a row that is
   * effective and stopped (workingStatus 3). A code with no row also fails because it stays in the
   * difference. Example: codes A and B, with A stopped and B running, leave {B}, so Validate
   * throws and nothing is updated.
   */
  @Transactional
  public void invalid(String[] taskCodes) {
    Validate.isTrue((taskCodes != null) && (taskCodes.length > 0),
        "变更任务为无效时，至少传入一个动态定时任务的编号code!!");
    Validate.isTrue(taskCodes.length > 0, "变更任务为无效时，至少传入一个动态定时任务的编号code!!");
    String appCode = TenantUtils.getAppCode();
    String applicationName = this.dynamicTaskProperties.getApplicationName();
    Set<DynamicTaskSchedulerEntity> dynamicTasks = this.dynamicTaskSchedulerRepository
        .findByTaskCodesAndApplicationNameAndAppCode(Lists.newArrayList(taskCodes),
            applicationName, appCode);
    Set<String> dbDynamicEffectiveTaskCodes = Sets.newHashSet();
    if (!CollectionUtils.isEmpty(dynamicTasks)) {
      dbDynamicEffectiveTaskCodes = dynamicTasks.stream()
          .filter((item) -> item.getTstatus().intValue() == 1
              && item.getWorkingStatus().intValue() == 3).map(
              DynamicTaskSchedulerEntity::getTaskCode).collect(Collectors.toSet());
    }
    Validate.isTrue(Sets.difference(Sets.newHashSet(taskCodes), dbDynamicEffectiveTaskCodes)
        .isEmpty(), "变更任务为无效时，至少有一个任务的状态不为“有效”或不为“已停止”!!");
    // All given codes are updated in one batch. Step four of loading collects tstatus 0 rows for
    // stopping.
    this.dynamicTaskSchedulerRepository.updateInvalidByTaskCodesAndApplicationNameAndAppCode(
        taskCodes, applicationName, appCode);
  }

  /**
   * Turns invalid tasks back to effective. Every code must name a row with tstatus 0, whatever its
   * workingStatus; otherwise Validate throws and nothing is updated.
   */
  @Transactional
  public void effective(String[] taskCodes) {
    Validate.notNull(taskCodes, "变更任务为有效时，至少传入一个动态定时任务的编号code!!");
    Validate.isTrue(taskCodes.length > 0, "变更任务为有效时，至少传入一个动态定时任务的编号code!!");
    String appCode = TenantUtils.getAppCode();
    String applicationName = this.dynamicTaskProperties.getApplicationName();
    Set<DynamicTaskSchedulerEntity> dynamicTasks = this.dynamicTaskSchedulerRepository
        .findByTaskCodesAndApplicationNameAndAppCode(Lists.newArrayList(taskCodes),
            applicationName, appCode);
    Set<String> dbDynamicInvalidTaskCodes = Sets.newHashSet();
    if (!CollectionUtils.isEmpty(dynamicTasks)) {
      dbDynamicInvalidTaskCodes = dynamicTasks.stream()
          .filter((item) -> item.getTstatus().intValue() == 0)
          .map(DynamicTaskSchedulerEntity::getTaskCode).collect(Collectors.toSet());
    }
    Validate.isTrue(Sets.difference(Sets.newHashSet(taskCodes), dbDynamicInvalidTaskCodes)
        .isEmpty(), "变更任务为有效时，至少有一个任务的状态不为“无效”!!");
    this.dynamicTaskSchedulerRepository.updateEffectiveByTaskCodesAndApplicationNameAndAppCode(
        taskCodes, applicationName, appCode);
  }

  /**
   * Requests a start. Every code must name an effective, stopped row, and those rows are set to
   * workingStatus 0. Scheduling happens in step three of the next loading.
   */
  @Transactional
  public void start(String[] taskCodes) {
    Validate.notNull(taskCodes, "要求任务启动时，至少传入一个动态定时任务的编号code!!");
    Validate.isTrue(taskCodes.length > 0, "要求任务启动时，至少传入一个动态定时任务的编号code!!");
    String appCode = TenantUtils.getAppCode();
    String applicationName = this.dynamicTaskProperties.getApplicationName();
    Set<DynamicTaskSchedulerEntity> dynamicTasks = this.dynamicTaskSchedulerRepository
        .findByTaskCodesAndApplicationNameAndAppCode(Lists.newArrayList(taskCodes),
            applicationName, appCode);
    Set<String> dbDynamicStopedTaskCodes = Sets.newHashSet();
    if (!CollectionUtils.isEmpty(dynamicTasks)) {
      dbDynamicStopedTaskCodes = dynamicTasks.stream().filter(
          (item) -> item.getTstatus().intValue() == 1
              && item.getWorkingStatus().intValue() == 3).map(
          DynamicTaskSchedulerEntity::getTaskCode).collect(Collectors.toSet());
    }
    Validate.isTrue(Sets.difference(Sets.newHashSet(taskCodes), dbDynamicStopedTaskCodes)
        .isEmpty(), "要求任务启动时，至少有一个任务的状态不为“有效”状态或者不为“已停止”状态!!");
    this.dynamicTaskSchedulerRepository
        .updateReadyRunningByTaskCodesAndApplicationNameAndAppCode(taskCodes,
            applicationName, appCode);
  }

  /**
   * Requests a stop. Every code must name a row with workingStatus 2, whatever its tstatus, and
   * those rows are set to workingStatus 1. Step four of the next loading cancels the futures.
   */
  @Transactional
  @Override
  public void stop(String[] taskCodes) {
    Validate.notNull(taskCodes, "要求任务停止时，至少传入一个动态定时任务的编号code!!");
    Validate.isTrue(taskCodes.length > 0, "要求任务停止时，至少传入一个动态定时任务的编号code!!");
    String appCode = TenantUtils.getAppCode();
    String applicationName = this.dynamicTaskProperties.getApplicationName();
    Set<DynamicTaskSchedulerEntity> dynamicTasks = this.dynamicTaskSchedulerRepository
        .findByTaskCodesAndApplicationNameAndAppCode(Lists.newArrayList(taskCodes),
            applicationName, appCode);
    Set<String> dbDynamicRequestStopedTaskCodes = Sets.newHashSet();
    if (!CollectionUtils.isEmpty(dynamicTasks)) {
      dbDynamicRequestStopedTaskCodes = dynamicTasks.stream()
          .filter((item) -> item.getWorkingStatus().intValue() == 2)
          .map(DynamicTaskSchedulerEntity::getTaskCode).collect(Collectors.toSet());
    }
    Validate.isTrue(Sets.difference(Sets.newHashSet(taskCodes), dbDynamicRequestStopedTaskCodes)
        .isEmpty(), "要求任务停止时，至少有一个任务的状态不为“已运行”状态!!");
    this.dynamicTaskSchedulerRepository
        .updateReadyStopByTaskCodesAndApplicationNameAndAppCode(taskCodes,
            applicationName, appCode);
  }

  /**
   * Deletes the rows for the given codes in the current tenant after checking that each one is
   * stopped (workingStatus 3). Only rows actually found are checked, so codes with no row are
   * ignored instead of failing. No future in taskMapping is touched here.
   */
  @Transactional
  public void deleteByTaskcodes(String[] taskCodes) {
    Validate.notNull(taskCodes, "删除任务时，至少传入一个动态定时任务的编号code!!");
    Validate.isTrue(taskCodes.length > 0, "删除任务时，至少传入一个动态定时任务的编号code!!");
    String appCode = TenantUtils.getAppCode();
    String applicationName = this.dynamicTaskProperties.getApplicationName();
    Set<DynamicTaskSchedulerEntity> dynamicTasks = this.dynamicTaskSchedulerRepository
        .findByTaskCodesAndApplicationNameAndAppCode(Lists.newArrayList(taskCodes),
            applicationName, appCode);
    Set<String> dbDynamicStopedTaskCodes = Sets.newHashSet();
    if (!CollectionUtils.isEmpty(dynamicTasks)) {
      dbDynamicStopedTaskCodes = dynamicTasks.stream()
          .filter((item) -> item.getWorkingStatus().intValue() == 3)
          .map(DynamicTaskSchedulerEntity::getTaskCode).collect(Collectors.toSet());
    }
    Validate.isTrue(Sets.difference(dynamicTasks.stream().map(DynamicTaskSchedulerEntity::getTaskCode)
        .collect(Collectors.toSet()), dbDynamicStopedTaskCodes)
        .isEmpty(), "删除任务时，至少有一个任务的状态不为“已停止”状态!!");
    for (DynamicTaskSchedulerEntity task : dynamicTasks) {
      this.dynamicTaskSchedulerRepository.delete(task);
    }
  }

  /**
   * Returns every stored task regardless of scope, copied to value objects, or null rather than an
   * empty list when there are none.
   */
  public List<DynamicTaskSchedulerVo> findAll() {
    List<DynamicTaskSchedulerEntity> dynamicTaskSchedulers = this.dynamicTaskSchedulerRepository
        .findAll();
    if (CollectionUtils.isEmpty(dynamicTaskSchedulers)) {
      return null;
    }
    return Lists.newArrayList(this.nebulaToolkitService
        .copyCollectionByWhiteList(dynamicTaskSchedulers, DynamicTaskSchedulerEntity.class,
            DynamicTaskSchedulerVo.class, LinkedHashSet.class, ArrayList.class));
  }

  /**
   * Returns null when any argument is blank or no row matches; otherwise returns a value-object
   * copy of the row.
   */
  public DynamicTaskSchedulerVo findByTaskCodeAndApplicationNameAndAppCode(String taskCode,
                                                                           String applicationName, String appCode) {
    if (StringUtils.isAnyBlank(taskCode, applicationName, appCode)) {
      return null;
    }
    DynamicTaskSchedulerEntity dynamicTask = this.dynamicTaskSchedulerRepository
        .findByTaskCodeAndApplicationNameAndAppCode(taskCode, applicationName, appCode);
    if (dynamicTask == null) {
      return null;
    }
    return this.nebulaToolkitService
        .copyObjectByWhiteList(dynamicTask, DynamicTaskSchedulerVo.class,
            LinkedHashSet.class, ArrayList.class);
  }

  /**
   * Pages through tasks matching the conditions. The scope is always set to the current tenant's
   * appCode and applicationName, overwriting any caller values. A null pageable becomes page 0 of
   * size 50, and null conditions become an empty object. A null or empty result yields null, not
   * an empty page.
   */
  public Page<DynamicTaskSchedulerVo> findByConditions(Pageable pageable,
      DynamicTaskSchedulerDto conditions) {
    Pageable actualPageable = pageable;
    if (actualPageable == null) {
      actualPageable = PageRequest.of(0, 50);
    }
    if (conditions == null) {
      conditions = new DynamicTaskSchedulerDto();
    }
    String appCode = TenantUtils.getAppCode();
    String applicationName = this.dynamicTaskProperties.getApplicationName();
    conditions.setAppCode(appCode);
    conditions.setApplicationName(applicationName);
    Page<DynamicTaskSchedulerEntity> results = this.dynamicTaskSchedulerRepository
        .findByConditions(actualPageable, conditions);
    if ((results != null) && !results.isEmpty()) {
      Collection<DynamicTaskSchedulerVo> dynamicTaskSchedulerVos = this.nebulaToolkitService
          .copyCollectionByWhiteList(results, DynamicTaskSchedulerEntity.class,
              DynamicTaskSchedulerVo.class, LinkedHashSet.class, ArrayList.class);
      // The new page keeps the requested pageable and the repository's total count, so paging data
      // still matches the copied content.
      return new PageImpl<>(Lists.newArrayList(dynamicTaskSchedulerVos), actualPageable,
          results.getTotalElements());
    }
    return null;
  }

}
