/*
 * Keeps the scheduled futures held in this JVM in line with the task rows stored in the database,
 * one application name and tenant code at a time. loading reads the rows by working status and
 * compares them with the static taskMapping, whose keys have the form
 * "applicationName_appCode_taskCode". It then starts, stops, restarts and fires one-off runs, and
 * writes the resulting statuses back in batch updates. start, stop and startRightNowOnce only
 * change status flags in the database, and the scheduler here acts on those flags when loading
 * runs. Create, update, find and delete calls run as operation beans on a separate executor, and
 * the caller blocks on the future; update and save first consume a Redis marker issued by
 * preModify.
 */
package com.torvevio.nebula.task.local.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.nebula.task.annotations.DynamicTaskService;
import com.torvevio.nebula.task.dto.DynamicTaskRightNowDto;
import com.torvevio.nebula.task.dto.DynamicTaskSchedulerDto;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.nebula.task.local.repository.DynamicTaskParamRepository;
import com.torvevio.nebula.task.local.repository.DynamicTaskSchedulerRepository;
import com.torvevio.nebula.task.local.service.DynamicTaskTemporaryParamService;
import com.torvevio.nebula.task.local.service.internal.task.DynamicTaskOperation;
import com.torvevio.nebula.task.local.service.internal.task.DynamicTaskOperationCreateTask;
import com.torvevio.nebula.task.local.service.internal.task.DynamicTaskOperationFindTask;
import com.torvevio.nebula.task.local.service.internal.task.DynamicTaskOperationUpdateTask;
import com.torvevio.nebula.task.local.service.scheduler.DynamicShardingActivateTask;
import com.torvevio.nebula.task.service.DynamicTaskParamVoService;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerVoService;
import com.torvevio.nebula.task.service.strategy.DynamicTaskOperatorConverter;
import com.torvevio.nebula.task.vo.DynamicTaskParamVo;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Registered under an explicit bean name; it is the implementation behind
 * DynamicTaskSchedulerVoService for the task service layer.
 */
@Service("dynamicTaskSchedulerServiceImpl")
public class DynamicTaskSchedulerServiceImpl implements DynamicTaskSchedulerVoService {

    /**
     * Every run started by this class, one-off or cron, is placed on this scheduler. The
     * ScheduledFuture it returns is what taskMapping stores and what the stop and restart paths
     * cancel.
     */
    @Autowired
    @Qualifier("nebula_dynamicTaskScheduler")
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;

    /**
     * Used to resolve task runnables and operation beans with explicit constructor arguments, and
     * to look up the invoke bean named by a manual task during validation.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    /**
     * Holds the pre-modify markers and the per-prefix locks used by preModify and
     * validationPrefix.
     */
    @Autowired
    private RedisMutexService redisMutexService;

    /**
     * Supplies the application name for the tenant-facing methods and the enableSharding switch
     * that decides which runnable bean schedule uses.
     */
    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;

    @Autowired
    private DynamicTaskParamVoService dynamicTaskParamVoService;

    @Autowired
    private DynamicTaskSchedulerRepository dynamicTaskSchedulerRepository;

    @Autowired
    private DynamicTaskParamRepository dynamicTaskParamRepository;

    @Autowired
    private DynamicTaskTemporaryParamService dynamicTaskTemporaryParamService;

    /**
     * Create, update, find and delete operations are submitted to this pool, and each public
     * caller waits on the result with future.get().
     */
    @Autowired
    @Qualifier("platform_dTaskOperationThreadExecutor")
    private ExecutorService dynamicTaskOperationThreadExecutor;

    @Autowired
    @Lazy
    private List<DynamicTaskOperatorConverter> dynamicTaskOperatorConverters;

    /**
     * 动态定时任务任务进程映射关系对象
     */
    private static Map<String, ScheduledFuture<?>> taskMapping = Maps.newConcurrentMap();

    /**
     * Namespace for the markers written by preModify and checked and expired by validationPrefix.
     */
    private static final String _TASK_GEN_PREFIX = "_NEBULA_TASK_REPEAT";

    /** 组件日志对象 */
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskSchedulerServiceImpl.class);

    /**
     * Runs in a fixed order. First, rows marked running (2) that are still valid but absent from
     * taskMapping are started. Next, mapping entries with no valid running row are stopped. Then
     * rows in state 0 are started, rows in state 1, rows with tstatus 0 and rows past validity are
     * stopped, and rows in state 4 are restarted. Last, rows flagged for an immediate run are
     * fired once. The whole pass shares one transaction, so a thrown exception, such as an unknown
     * task type in startupTasks, ends the remaining steps.
     */
    @Override
    @Transactional
    public void loading(final String applicationName, final String appCode) {
        // 将当前节点中运行的定时任务与数据库中记录的任务状态进行对齐
        final Set<DynamicTaskSchedulerEntity> dbWorkingStatusesDynamicTasks = dynamicTaskSchedulerRepository
                .findByTstatusAndWorkingStatusAndApplicationNameAndAppCode(1, new int[]{0, 1, 2, 4}, applicationName, appCode);
        // The query returns effective rows (tstatus 1) in states 0, 1, 2 or 4; each later step
        // filters this one set by a single state instead of querying again.
        LOGGER.debug("本次获取到需要进行运行状态同步的数据一共 {} 条", dbWorkingStatusesDynamicTasks.size());

        // State 2 is the "已运行" (running) state, per the log messages below.
        final int workingStatus = 2;
        final Date now = new Date();
        Set<DynamicTaskSchedulerEntity> dbDynamicTasks = Sets.newHashSet();
        if (!CollectionUtils.isEmpty(dbWorkingStatusesDynamicTasks)) {
            dbDynamicTasks = dbWorkingStatusesDynamicTasks
                    .stream()
                    .filter(item -> item.getWorkingStatus() == workingStatus).collect(Collectors.toSet());
        }
        // A running row whose execute point or validity end is already past drops out here. Its
        // code is therefore missing from dbDynamicTaskCodes, so if it is live in taskMapping it
        // lands in the must-stop difference below instead of being kept.
        if (!CollectionUtils.isEmpty(dbDynamicTasks)) {
            dbDynamicTasks = dbDynamicTasks
                    .stream()
                    .filter(item -> validateValidity(item, now))
                    .collect(Collectors.toSet());
        }

        // Builds the same key format that taskMapping uses. For example, applicationName "app",
        // appCode "t1" and taskCode "job" give "app_t1_job", so the two sets can be compared with
        // plain set difference.
        Set<String> dbDynamicTaskCodes = dbDynamicTasks.stream()
                .map(item -> StringUtils.join(applicationName, "_", appCode, "_", item.getTaskCode()))
                .collect(Collectors.toSet());
        LOGGER.debug("正式筛选出数据库中状态正确的“已运行”任务一共 {} 条", dbDynamicTasks.size());

        //根据当前加载方标识，取出加载方正在运行的定时任务
        Set<String> currentDynamicTaskCodes = Sets.newHashSet();
        if (!CollectionUtils.isEmpty(taskMapping)) {
            // indexOf == 0 is a prefix test. With matchKey "app_t1_", only keys that begin with
            // that text count as this loader's tasks.
            String matchKey = StringUtils.join(applicationName, "_", appCode, "_");
            currentDynamicTaskCodes = taskMapping.keySet().stream().filter(item ->
                    StringUtils.indexOf(item, matchKey) == 0).collect(Collectors.toSet());
        }

        Set<String> mustStartTaskCodes;
        // Sets.difference returns a view of the rows meant to run that are not running here. For
        // example, db {app_t1_A, app_t1_B} and current {app_t1_B, app_t1_C} give {app_t1_A}.
        if (!CollectionUtils.isEmpty(mustStartTaskCodes = Sets.difference(dbDynamicTaskCodes, currentDynamicTaskCodes))) {
            LOGGER.debug("试图启动数据库中标识为“已运行”，但实际并没有在该节点运行的任务一共 {} 条", mustStartTaskCodes.size());

            // startupTasks needs entities rather than key strings, so the entities are picked back
            // out of dbDynamicTasks by rebuilding each one's key from its own application name and
            // app code.
            Set<DynamicTaskSchedulerEntity> mustStartTasks = dbDynamicTasks.stream().filter(item ->
                    mustStartTaskCodes.contains(StringUtils.join(item.getApplicationName(), "_", item.getAppCode(), "_", item.getTaskCode()))
            ).collect(Collectors.toSet());
            this.startupTasks(applicationName, appCode, mustStartTasks);
        }

        //当前节点中正在运行、但数据库中并不是“已运行”的任务，对其进行关闭
        Set<String> mustStopTaskCodes;
        // The reverse difference lists keys live on this node without a valid running row. With
        // the sets above it is {app_t1_C}.
        if (!CollectionUtils.isEmpty(mustStopTaskCodes = Sets.difference(currentDynamicTaskCodes, dbDynamicTaskCodes))) {
            Set<DynamicTaskSchedulerEntity> mustStopTasks = dbDynamicTasks.stream().filter(item ->
                    mustStopTaskCodes.contains(StringUtils.join(item.getApplicationName(), "_", item.getAppCode(), "_", item.getTaskCode()))
            ).collect(Collectors.toSet());
            // stopTasks cancels only the entities it is given that have a mapping entry, and it
            // marks all of them stopped in the database.
            this.stopTasks(applicationName, appCode, mustStopTasks);
            // Tasks still listed with a working status are left to the steps below
            Set<String> dbWorkingTaskCodes = dbWorkingStatusesDynamicTasks.stream()
                    .map(item -> StringUtils.join(applicationName, "_", appCode, "_", item.getTaskCode()))
                    .collect(Collectors.toSet());
            // A key left over that has no row in states 0, 1, 2 or 4 is cancelled and dropped from
            // the map right here. That covers rows now in state 3, rows with tstatus 0, or rows
            // that no longer exist. If app_t1_C still has a state 1 row, for example, it is
            // skipped here and stopped by the request-stop step.
            for (String mustStopTaskCode : Sets.difference(mustStopTaskCodes, dbWorkingTaskCodes)) {
                ScheduledFuture<?> scheduledFuture = taskMapping.remove(mustStopTaskCode);
                if (scheduledFuture != null) {
                    // cancel(true) also interrupts a run that is in progress.
                    scheduledFuture.cancel(true);
                }
            }
        }

        //处理状态为：待启动的任务，将定时任务启动并改变状态为已启动
        final int workingStartupStatus = 0;
        // State 0 means waiting to start; startupTasks schedules these rows and sets them to
        // running.
        Set<DynamicTaskSchedulerEntity> requestStartupDynamicTasks = Sets.newHashSet();
        if (!CollectionUtils.isEmpty(dbWorkingStatusesDynamicTasks)) {
            requestStartupDynamicTasks = dbWorkingStatusesDynamicTasks.stream().filter(current ->
                    current.getWorkingStatus() == workingStartupStatus
            ).collect(Collectors.toSet());
        }
        if (!CollectionUtils.isEmpty(requestStartupDynamicTasks)) {
            //禁止启动已经超过执行时间点或者有效结束时间的动态任务
            requestStartupDynamicTasks = requestStartupDynamicTasks.stream()
                    .filter(item -> validateValidity(item, now))
                    .collect(Collectors.toSet());

            LOGGER.debug("试图启动数据库中标识为“要求运行”，的任务一共 {} 条", requestStartupDynamicTasks.size());
            // startupTasks first cancels any entry already held under the same key, so starting a
            // task that is already live replaces its future instead of adding a second one.
            this.startupTasks(applicationName, appCode, requestStartupDynamicTasks);
        }

        /**
         * 处理状态为：要求停止的任务、已失效的任务以及已过期的任务，将定时任务关闭并改变状态为已停止
         */
        final int workingStopStatus = 1;
        // The stop set is the union of three sources: rows in state 1, every row with tstatus 0
        // whatever its working state, and the rows the validity query returns for now.
        Set<DynamicTaskSchedulerEntity> requestStopDynamicTasks = Sets.newHashSet();
        Set<DynamicTaskSchedulerEntity> requestStopEffectiveDynamicTasks = Sets.newHashSet();
        if (!CollectionUtils.isEmpty(dbWorkingStatusesDynamicTasks)) {
            requestStopEffectiveDynamicTasks = dbWorkingStatusesDynamicTasks.stream().filter(current ->
                    current.getWorkingStatus() == workingStopStatus
            ).collect(Collectors.toSet());
        }

        if (!CollectionUtils.isEmpty(requestStopEffectiveDynamicTasks)) {
            requestStopDynamicTasks.addAll(requestStopEffectiveDynamicTasks);
        }
        // Rows with tstatus 0 are read in a separate query, because the first query only covers
        // tstatus 1.
        Set<DynamicTaskSchedulerEntity> requestStopInvalidDynamicTasks = dynamicTaskSchedulerRepository.findByTstatusAndApplicationNameAndAppCode(
                0, applicationName, appCode);
        if (!CollectionUtils.isEmpty(requestStopInvalidDynamicTasks)) {
            requestStopDynamicTasks.addAll(requestStopInvalidDynamicTasks);
        }

        //获取出所有的超过有效期的动态任务，将他们停止
        Set<DynamicTaskSchedulerEntity> validityTimeDynamicTasks = dynamicTaskSchedulerRepository.findByValidityTimeAndApplicationNameAndAppCode(now, applicationName, appCode);
        if (!CollectionUtils.isEmpty(validityTimeDynamicTasks)) {
            requestStopDynamicTasks.addAll(validityTimeDynamicTasks);
        }

        if (!CollectionUtils.isEmpty(requestStopDynamicTasks)) {
            LOGGER.debug("试图停止“已过期”、“已失效”、“要求停止”，的任务一共 {} 条", requestStopDynamicTasks.size());
            // Rows that were never scheduled on this node are still written as stopped, because
            // stopTasks updates the database with every code it receives.
            this.stopTasks(applicationName, appCode, requestStopDynamicTasks);
        }

        /**
         * 处理状态为：要求重启的任务，将定时任务关闭；再将状态更改为待启动；然后执行状态为“待启动”的任务管理
         */
        final int workingRestartStatus = 4;
        // Starts as null rather than an empty set; CollectionUtils.isEmpty treats null as empty,
        // so the restart step is skipped when the first query found nothing.
        Set<DynamicTaskSchedulerEntity> requestRestartupDynamicTasks = null;
        if (!CollectionUtils.isEmpty(dbWorkingStatusesDynamicTasks)) {
            requestRestartupDynamicTasks = dbWorkingStatusesDynamicTasks.stream().filter(current ->
                    current.getWorkingStatus() == workingRestartStatus
            ).collect(Collectors.toSet());
        }
        if (!CollectionUtils.isEmpty(requestRestartupDynamicTasks)) {
            // State 4 means a restart was requested; restartupTasks cancels the live future, puts
            // the row back to state 0, and starts every state-0 row again.
            this.restartupTasks(applicationName, appCode, requestRestartupDynamicTasks);
        }

        // These are the rows flagged by startRightNowOnce. They run once now, whatever their
        // regular schedule is.
        Set<DynamicTaskSchedulerEntity> rightNowOnceTasks = dynamicTaskSchedulerRepository.findRightNowByApplicationNameAndAppCode(applicationName, appCode);
        if (!CollectionUtils.isEmpty(rightNowOnceTasks)) {
            this.startupTasksRightNowOnce(applicationName, appCode, rightNowOnceTasks);
        }
    }

    //校验任务的执行时间点和有效结束时间是否已经过期
    private static boolean validateValidity(DynamicTaskSchedulerEntity task, Date now) {
        // A task is valid unless its execute point or its validity end lies strictly before now; a
        // null field never fails the check. With now at 10:00, an execute point of 09:59 gives
        // false, and 10:00 exactly gives true. Periodic tasks have their execute point cleared
        // when created, so for them only the validity end matters.
        boolean matched = true;

        if (task.getExecutePoint() != null && task.getExecutePoint().getTime() < now.getTime()) {
            matched = false;
        }

        if (task.getValidityTime() != null && task.getValidityTime().getTime() < now.getTime()) {
            matched = false;
        }

        if (!matched) {
            LOGGER.warn("动态任务：{} | {} ，已经过期，不允许进行“重启/恢复/启动”过程，请检查任务状态。", task.getTaskCode(), task.getTaskDesc());
        }
        return matched;
    }

    /**
     * 停止指定定时任务
     *
     * @param applicationName 本地应用标识
     * @param appCode         租户标识
     * @param mustStopTasks   需要停止的定时任务
     */
    private void stopTasks(final String applicationName, final String appCode, Set<DynamicTaskSchedulerEntity> mustStopTasks) {
        // Works in three steps: build the full keys, keep only the keys that really exist in
        // taskMapping, then cancel just the entities behind those keys.
        Set<String> mustStopFullTaskCodes = mustStopTasks.stream()
                .map(item -> StringUtils.join(applicationName, "_", appCode, "_", item.getTaskCode()))
                .collect(Collectors.toSet());
        Set<String> mustStopScheduledFutureKeys = taskMapping.keySet().stream().filter(item ->
                mustStopFullTaskCodes.contains(item)).collect(Collectors.toSet());
        Set<DynamicTaskSchedulerEntity> realStopTasks = mustStopTasks.stream().filter(item ->
                        mustStopScheduledFutureKeys.contains(StringUtils.join(applicationName, "_", appCode, "_", item.getTaskCode())))
                .collect(Collectors.toSet());

        Set<String> realStopTaskCodes = Sets.newHashSet();
        if (!CollectionUtils.isEmpty(realStopTasks)) {
            ScheduledFuture<?> scheduledFuture;
            for (DynamicTaskSchedulerEntity realStopTask : realStopTasks) {
                String fullTaskCode = StringUtils.join(applicationName, "_", appCode, "_", realStopTask.getTaskCode());
                // The entry is removed before cancel is called, so even if cancel throws, the map
                // no longer holds a future for this key.
                scheduledFuture = taskMapping.remove(fullTaskCode);
                try {
                    // A failure to cancel one task is logged and the loop continues with the rest,
                    // so one bad future does not keep the other tasks running.
                    scheduledFuture.cancel(true);
                } catch (RuntimeException e) {
                    LOGGER.warn("===== 动态任务：{}:{}:{} 停止  ===== 出现问题 {} , 这可能是一个正常现象（由于应用节点M/S切换导致）",
                            applicationName, appCode, realStopTask.getTaskCode(), e.getMessage());
                }
                LOGGER.info("===== 动态任务：{}:{}:{}[{}] 停止  ===== ", applicationName, appCode, realStopTask.getTaskCode(), realStopTask.getTaskDesc());
                realStopTaskCodes.add(realStopTask.getTaskCode());
            }
        }

        // The database update uses every requested code, not just realStopTaskCodes. A task with
        // no future on this node is still recorded as stopped.
        Set<String> requireStopCodes = mustStopTasks.stream().map(DynamicTaskSchedulerEntity::getTaskCode).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(requireStopCodes)) {
            dynamicTaskSchedulerRepository.updateStopedByTaskCodesAndApplicationNameAndAppCode(requireStopCodes.toArray(new String[0]), applicationName, appCode);
        }
    }

    /**
     * Fires each flagged row once at the current time. The returned future is not put into
     * taskMapping, so the key-based stop, restart and unloading paths never see these runs.
     */
    private void startupTasksRightNowOnce(String applicationName, String appCode, Set<DynamicTaskSchedulerEntity> rightNowOnceTasks) {
        if (CollectionUtils.isEmpty(rightNowOnceTasks)) {
            return;
        }

        for (DynamicTaskSchedulerEntity rightNowOnceTask : rightNowOnceTasks) {
            // The row is turned into the value object handed to the runnable bean; the two
            // collection classes are passed through to the copy utility.
            DynamicTaskSchedulerVo taskVo = nebulaToolkitService.copyObjectByWhiteList(rightNowOnceTask, DynamicTaskSchedulerVo.class, LinkedHashSet.class, ArrayList.class);

            //处理参数 与 定时任务 的关联关系
            String taskId = rightNowOnceTask.getId();
            List<DynamicTaskParamVo> dynamicTaskParams = dynamicTaskParamVoService.findByDynamicTask(taskId);
            if (!CollectionUtils.isEmpty(dynamicTaskParams)) {
                taskVo.setParams(dynamicTaskParams);
            }
            // Temporary params given by startByRightNowDto replace the task's own params for this
            // one run and are then removed.
            List<DynamicTaskParamVo> temporaryParams = dynamicTaskParamVoService.findTemporaryByDynamicTask(taskId);
            // The temporary params replace any stored params set just above. They are cleared in
            // the database right after, but taskVo already holds them, so this run still receives
            // them while a later immediate run falls back to the stored params.
            if (!CollectionUtils.isEmpty(temporaryParams)) {
                taskVo.setParams(temporaryParams);
                dynamicTaskTemporaryParamService.update(rightNowOnceTask, null);
            }

            // Forcing task type 1 and an execute point of now makes schedule take the fixed-time
            // branch, even for a periodic task, so it fires a single time instead of following its
            // cron.
            taskVo.setTaskType(1);
            final Date executePoint = new Date();
            taskVo.setExecutePoint(executePoint);

            this.schedule(taskVo.getTaskType(), null, executePoint, taskVo, applicationName, appCode);
        }

        // The immediate-run flag is cleared for every code in the set, including any whose
        // schedule call returned null, so the next loading pass does not fire them again.
        String[] taskCodes = rightNowOnceTasks.stream().map(DynamicTaskSchedulerEntity::getTaskCode).toArray(String[]::new);
        dynamicTaskSchedulerRepository.updateNonRightNowByTaskCodesAndApplicationNameAndAppCode(taskCodes, applicationName, appCode);
    }

    /**
     * 启动指定定时任务
     *
     * @param applicationName 任务加载方标识
     * @param appCode         租户标识
     * @param mustStartTasks  将要启动的定时任务信息
     */
    private void startupTasks(final String applicationName, final String appCode, Set<DynamicTaskSchedulerEntity> mustStartTasks) {
        // Codes are gathered into two lists while looping and written in two batch updates at the
        // end: invalid for expired one-off tasks and running for everything that was scheduled.
        List<String> invalidTaskCodes = new ArrayList<>(100);
        List<String> runningTaskCodes = new ArrayList<>(100);

        for (DynamicTaskSchedulerEntity mustStartTask : mustStartTasks) {
            DynamicTaskSchedulerVo taskVo = nebulaToolkitService.copyObjectByWhiteList(mustStartTask, DynamicTaskSchedulerVo.class, LinkedHashSet.class, ArrayList.class);

            //处理参数 与 定时任务 的关联关系
            String taskId = mustStartTask.getId();
            List<DynamicTaskParamVo> dynamicTaskParams = dynamicTaskParamVoService.findByDynamicTask(taskId);
            if (!CollectionUtils.isEmpty(dynamicTaskParams)) {
                taskVo.setParams(dynamicTaskParams);
            }

            //判断该任务是否已经存在，如果存在需要刷新
            String key = StringUtils.join(applicationName, "_", appCode, "_", mustStartTask.getTaskCode());

            // Keys that contain "$$" are normalized to the text before "$$", plus ".", plus the
            // text after the last ".". For example, "app_t1_com.x.Foo$$Enh.run" becomes
            // "app_t1_com.x.Foo.run". Two keys that differ only in the part between "$$" and the
            // last "." therefore count as the same task.
            String targetKey = "";
            if (StringUtils.indexOf(key, "$$") != -1) {
                targetKey = StringUtils.substringBefore(key, "$$");
                targetKey = StringUtils.join(targetKey, ".", StringUtils.substringAfterLast(key, "."));
            } else {
                targetKey = key;
            }

            Set<String> alreadyKeys = taskMapping.keySet();

            boolean repeatKey = false;
            String currentAlreadyKey = "";
            String fullKey = "";
            // Every stored key is normalized the same way and compared. fullKey keeps the stored
            // key as it was, because that is what must be removed from the map.
            for (String alreadyKey : alreadyKeys) {
                fullKey = alreadyKey;
                if (StringUtils.indexOf(alreadyKey, "$$") != -1) {
                    currentAlreadyKey = StringUtils.substringBefore(alreadyKey, "$$");
                    currentAlreadyKey = StringUtils.join(currentAlreadyKey, ".", StringUtils.substringAfterLast(alreadyKey, "."));
                } else {
                    currentAlreadyKey = alreadyKey;
                }

                if (StringUtils.equals(targetKey, currentAlreadyKey)) {
                    repeatKey = true;
                    break;
                }
            }

            // The repeatKey check is needed because fullKey still holds the last key visited when
            // no match was found. Only a real match is cancelled before the new future is
            // scheduled.
            if (repeatKey && taskMapping.get(fullKey) != null) {
                LOGGER.debug("===== 动态任务：{}:{}:{} 已经存在于当前进程的任务管理中 ，将对当前任务进行刷新处理 =====", applicationName, appCode, mustStartTask.getTaskCode());
                try {
                    taskMapping.remove(fullKey).cancel(true);
                } catch (RuntimeException e) {
                    LOGGER.warn("===== 动态任务：{}:{}:{} 刷新 ===== 出现问题 {} , 这可能是一个正常现象（由于应用节点M/S切换导致）",
                            applicationName, appCode, mustStartTask.getTaskCode(), e.getMessage());
                }
            }

            if (mustStartTask.getTaskType() == 1) {
                //一次性任务
                //首先验证该一次性任务是否是有效的
                boolean hasRunning = this.validateValidity(mustStartTask, new Date());
                if (!hasRunning) {
                    invalidTaskCodes.add(mustStartTask.getTaskCode());
                    continue;
                }

                final Date executePoint = mustStartTask.getExecutePoint();
                String cornExpression = mustStartTask.getExecuteExpression();
                // A one-off task needs either an execute point or a cron expression. If both are
                // missing, an IllegalArgumentException stops the whole start pass.
                Validate.isTrue(executePoint != null || !StringUtils.isBlank(cornExpression),
                        "指定任务[%s]是一个一次性任务，但是却没有指定任务执行时间，请检查", mustStartTask.getTaskCode());

                // schedule returns null when it fails. The code is still added to the running
                // list, so the row ends up marked running with no mapping entry, and the next
                // loading pass sees it as running-but-absent and tries to start it again.
                ScheduledFuture<?> scheduledFuture = this.schedule(mustStartTask.getTaskType(), cornExpression, executePoint, taskVo, applicationName, appCode);
                //将scheduledFuture同步到Map中
                if (scheduledFuture != null) {
                    taskMapping.put(key, scheduledFuture);
                }
                runningTaskCodes.add(mustStartTask.getTaskCode());
            } else if (mustStartTask.getTaskType() == 2) {
                //循环往复类型
                String cornExpression = mustStartTask.getExecuteExpression();
                // A periodic task can only be driven by a cron expression, so a blank one is
                // rejected before anything is scheduled.
                Validate.isTrue(StringUtils.isNotBlank(cornExpression),
                        "指定动态任务[%s]是一个周期性任务，但是却没有指定有效的corn表达式，请检查", mustStartTask.getTaskCode());

                ScheduledFuture<?> scheduledFuture = this.schedule(mustStartTask.getTaskType(), cornExpression, null, taskVo, applicationName, appCode);
                //将scheduledFuture同步到Map中
                if (scheduledFuture != null) {
                    taskMapping.put(key, scheduledFuture);
                }
                runningTaskCodes.add(mustStartTask.getTaskCode());
            } else {
                // Any type other than 1 or 2 throws. The batch updates below are then never
                // reached for this call, and the exception propagates out of loading.
                throw new IllegalArgumentException("错误的动态任务类型[" + mustStartTask.getTaskCode() + "]，请检查");
            }
        }

        if (!invalidTaskCodes.isEmpty()) {
            dynamicTaskSchedulerRepository.updateInvalidByTaskCodesAndApplicationNameAndAppCode(invalidTaskCodes.toArray(new String[0]), applicationName, appCode);
        }
        if (!runningTaskCodes.isEmpty()) {
            dynamicTaskSchedulerRepository.updateRunningByTaskCodesAndApplicationNameAndAppCode(runningTaskCodes.toArray(new String[0]), applicationName, appCode);
        }
    }

    /**
     * Creates a new runnable for the task and places it on the scheduler. A one-off task with an
     * execute point runs at that instant, and a one-off task without one uses the cron trigger. A
     * periodic task always uses the cron trigger. Any runtime failure is logged and turned into a
     * null return.
     */
    private ScheduledFuture<?> schedule(Integer taskType, String cornExpression, Date executePoint, DynamicTaskSchedulerVo taskVo, String applicationName, String appCode) {
        ScheduledFuture<?> scheduledFuture = null;

        try {
            Runnable runnable;

            // The flag is a Boolean, so Boolean.TRUE.equals treats null as off and the plain task
            // bean is used.
            Boolean enableSharding = dynamicTaskProperties.getEnableSharding();
            if (Boolean.TRUE.equals(enableSharding)) {
                // taskVo is passed as the explicit constructor argument, so each scheduled run
                // gets its own runnable bound to this task's data.
                runnable = applicationContext.getBean(DynamicShardingActivateTask.class, new Object[]{taskVo});
            } else {
                runnable = (Runnable) applicationContext.getBean("_DynamicTask", new Object[]{taskVo});
            }

            if (taskType == 1) {
                //表示为一次性任务
                if (executePoint != null) {
                    //指定了执行时间点，按照执行时间点启动
                    scheduledFuture = threadPoolTaskScheduler.schedule(runnable, executePoint);
                } else {
                    // A malformed cron expression makes CronTrigger throw
                    // IllegalArgumentException. That is caught below, and the method returns null
                    // instead of a future.
                    CronTrigger cronTrigger = new CronTrigger(cornExpression);
                    scheduledFuture = threadPoolTaskScheduler.schedule(runnable, cronTrigger);
                }
                LOGGER.debug("===== 一次性任务：{}:{}:{}[{}] 启动 ===== ", applicationName, appCode, taskVo.getTaskCode(), taskVo.getTaskDesc());
            } else {
                //表示为周期性任务，只能够通过cornExpression进行启动
                CronTrigger cronTrigger = new CronTrigger(cornExpression);
                scheduledFuture = threadPoolTaskScheduler.schedule(runnable, cronTrigger);
                LOGGER.debug("===== 周期性任务：{}:{}:{}[{}] 启动 ===== ", applicationName, appCode, taskVo.getTaskCode(), taskVo.getTaskDesc());
            }
        } catch (RuntimeException e) {
            LOGGER.warn(" ===== 系统试图启动动态定时任务： {}:{}:{}[{}] ===== ， 但启动失败，很可能是因为定时任务的cron表达式出现问题，请检查这条任务的设定。",
                    applicationName, appCode, taskVo.getTaskCode(), taskVo.getTaskDesc());
            LOGGER.error(e.getMessage(), e);
        }
        return scheduledFuture;
    }

    /**
     * 重启定时任务的动作
     *
     * @param applicationName 本地应用标识
     * @param appCode         租户标识
     * @param mustRestartTasks 需要重启的定时任务
     */
    private void restartupTasks(String applicationName, String appCode, Set<DynamicTaskSchedulerEntity> mustRestartTasks) {
        // Returns early on an empty set. Otherwise it checks every row, cancels the live futures,
        // sets the rows back to state 0, and runs startupTasks on all state-0 rows.
        if (CollectionUtils.isEmpty(mustRestartTasks)) {
            return;
        }

        for (DynamicTaskSchedulerEntity mustRestartTask : mustRestartTasks) {
            // Every row must be effective (tstatus 1). A single mismatch throws before any future
            // is cancelled or any row is changed.
            Validate.isTrue(mustRestartTask.getTstatus() == 1,
                    "在进行任务重启时，发现任务%s:%s:%s状态错误，请检查!!", applicationName, appCode, mustRestartTask.getTaskCode());
        }

        // The keys here are built from each entity's own application name and app code, not from
        // the method arguments.
        Set<String> mustRestartFullTaskCodes = mustRestartTasks.stream()
                .map(item -> StringUtils.join(item.getApplicationName(), "_", item.getAppCode(), "_", item.getTaskCode()))
                .collect(Collectors.toSet());
        Set<String> mustRestartTaskCodes = mustRestartTasks.stream().map(DynamicTaskSchedulerEntity::getTaskCode).collect(Collectors.toSet());

        // The intersection is a view over the live key set. Removing entries while iterating it
        // works because the backing concurrent map's iterators are weakly consistent.
        Set<String> mustRealStopTaskCodes = Sets.intersection(taskMapping.keySet(), mustRestartFullTaskCodes);
        if (!CollectionUtils.isEmpty(mustRealStopTaskCodes)) {
            for (String mustRealStopTaskCode : mustRealStopTaskCodes) {
                LOGGER.debug("===== 周期性任务：{} 准备重启 ===== ", mustRealStopTaskCode);
                // cancel(false) lets a run in progress finish, unlike stopTasks and unloading,
                // which interrupt.
                taskMapping.remove(mustRealStopTaskCode).cancel(false);
            }
        }

        // The update puts the rows back to state 0, and the flush pushes pending
        // persistence-context changes to the database, so the query below sees the new state.
        dynamicTaskSchedulerRepository.updateReadyRunningByTaskCodesAndApplicationNameAndAppCode(mustRestartTaskCodes.toArray(new String[0]), applicationName, appCode);
        dynamicTaskParamRepository.flush();

        //将状态为“待启动”的任务全部启动
        int[] workingStatuses = {0};
        // The re-read returns every state-0 row for this loader, not only the restarted ones, so
        // pending tasks that loading has not yet started are started here too.
        Set<DynamicTaskSchedulerEntity> requestStartupDynamicTasks = dynamicTaskSchedulerRepository.findByTstatusAndWorkingStatusAndApplicationNameAndAppCode(
                1, workingStatuses, applicationName, appCode);
        if (!CollectionUtils.isEmpty(requestStartupDynamicTasks)) {
            this.startupTasks(applicationName, appCode, requestStartupDynamicTasks);
        }
    }

    /**
     * Sets only the immediate-run flag for the given codes in the current tenant and this
     * application; loading performs the run itself. affectedRows can be lower than
     * taskCodes.length when some codes match no row.
     */
    @Override
    @Transactional
    public void startRightNowOnce(String[] taskCodes) {
        Validate.notNull(taskCodes, "要求任务立即运行一次时，至少传入一个动态定时任务的编号code!!");
        Validate.isTrue(taskCodes.length > 0, "要求任务立即运行一次时，至少传入一个动态定时任务的编号code!!");

        String appCode = TenantUtils.getTenantCode();
        String applicationName = dynamicTaskProperties.getApplicationName();
        LOGGER.debug("以下动态任务正要进行“立即执行”：tenantCode:[{}]; applicationName:[{}]; taskCodes:[{}];", appCode, applicationName, StringUtils.join(taskCodes, ","));

        int affectedRows = dynamicTaskSchedulerRepository.updateRightNowByTaskCodesAndApplicationNameAndAppCode(taskCodes, applicationName, appCode);
        LOGGER.debug("最终受影响的执行任务数量为: [{}]", affectedRows);
    }

    /**
     * The task must exist for the current tenant. Its temporary params are stored and the run flag
     * is set in the same transaction, so both changes take effect together.
     */
    @Override
    @Transactional
    public void startByRightNowDto(DynamicTaskRightNowDto dto) {
        Validate.notNull(dto, "要求任务立即运行一次时，立即执行信息必须传入!!");
        Validate.notBlank(dto.getTaskCode(), "要求任务立即运行一次时，必须传入动态定时任务的编号code!!");
        String appCode = TenantUtils.getTenantCode();
        String applicationName = dynamicTaskProperties.getApplicationName();
        DynamicTaskSchedulerEntity task = dynamicTaskSchedulerRepository.findByTaskCodeAndApplicationNameAndAppCode(dto.getTaskCode(), applicationName, appCode);
        Validate.notNull(task, "未找到指定的动态定时任务[%s]，请检查!!", dto.getTaskCode());
        // The temporary params are kept until loading runs the task once with them.
        dynamicTaskTemporaryParamService.update(task, dto.getParams());
        this.startRightNowOnce(new String[]{dto.getTaskCode()});
    }

    /**
     * Every given code must belong to a row that is effective (tstatus 1) and stopped (state 3),
     * and none may be past its validity end; the rows then move to state 0. For example, codes {A,
     * B} with A stopped and B running leave {B} in the difference, so the call throws. Unknown
     * codes fail the same check, and duplicate codes collapse into one.
     */
    @Override
    @Transactional
    public void start(String[] taskCodes) {
        Validate.notNull(taskCodes, "要求任务启动时，至少传入一个动态定时任务的编号code!!");
        Validate.isTrue(taskCodes.length > 0, "要求任务启动时，至少传入一个动态定时任务的编号code!!");
        String appCode = TenantUtils.getTenantCode();
        String applicationName = dynamicTaskProperties.getApplicationName();

        Set<DynamicTaskSchedulerEntity> dynamicTasks = dynamicTaskSchedulerRepository.findByTaskCodesAndApplicationNameAndAppCode(Lists.newArrayList(taskCodes), applicationName, appCode);
        Set<String> dbDynamicStopedTaskCodes = Sets.newHashSet();
        if (!CollectionUtils.isEmpty(dynamicTasks)) {
            dbDynamicStopedTaskCodes = dynamicTasks.stream().filter(item -> item.getTstatus() == 1 && item.getWorkingStatus() == 3)
                    .map(DynamicTaskSchedulerEntity::getTaskCode)
                    .collect(Collectors.toSet());
        }

        Validate.isTrue(Sets.difference(Sets.newHashSet(taskCodes), dbDynamicStopedTaskCodes).isEmpty(),
                "要求任务启动时，至少有一个任务的状态不为“有效”状态或者不为“已停止”状态!!");

        // A validity end equal to the current millisecond still passes, because the comparison is
        // >=.
        dynamicTasks.forEach(entity -> Validate.isTrue(
                Objects.isNull(entity.getValidityTime()) || entity.getValidityTime().getTime() >= System.currentTimeMillis(),
                "要求任务启动时，至少有一个任务已经过期!!"
        ));

        dynamicTaskSchedulerRepository.updateReadyRunningByTaskCodesAndApplicationNameAndAppCode(taskCodes, applicationName, appCode);
    }

    /**
     * Every given code must be in state 2 (running); tstatus is not checked here. The rows are
     * moved to the stop-requested state, and loading cancels their futures on its next pass.
     */
    @Override
    @Transactional
    public void stop(String[] taskCodes) {
        Validate.notNull(taskCodes, "要求任务停止时，至少传入一个动态定时任务的编号code!!");
        Validate.isTrue(taskCodes.length > 0, "要求任务停止时，至少传入一个动态定时任务的编号code!!");

        String appCode = TenantUtils.getTenantCode();
        String applicationName = dynamicTaskProperties.getApplicationName();

        Set<DynamicTaskSchedulerEntity> dynamicTasks = dynamicTaskSchedulerRepository.findByTaskCodesAndApplicationNameAndAppCode(Lists.newArrayList(taskCodes), applicationName, appCode);
        Set<String> dbDynamicRequestStopedTaskCodes = Sets.newHashSet();
        if (!CollectionUtils.isEmpty(dynamicTasks)) {
            dbDynamicRequestStopedTaskCodes = dynamicTasks.stream().filter(item -> item.getWorkingStatus() == 2)
                    .map(DynamicTaskSchedulerEntity::getTaskCode)
                    .collect(Collectors.toSet());
        }

        Validate.isTrue(Sets.difference(Sets.newHashSet(taskCodes), dbDynamicRequestStopedTaskCodes).isEmpty(),
                "要求任务停止时，至少有一个任务的状态不为“已运行”状态!!");

        dynamicTaskSchedulerRepository.updateReadyStopByTaskCodesAndApplicationNameAndAppCode(taskCodes, applicationName, appCode);
    }

    /**
     * Cancels, with interruption, every future whose key starts with "applicationName_appCode_",
     * then removes those keys. No database row is changed, so a later loading pass with the same
     * identifiers treats those rows as running-but-absent and schedules them again.
     */
    public void unloading(final String applicationName, final String appCode) {
        Validate.isTrue(!StringUtils.isAnyBlank(applicationName, appCode), "错误的参数性，请检查!!");

        String matchKey = StringUtils.join(applicationName, "_", appCode, "_");
        Set<ScheduledFuture<?>> mustStopTasks = taskMapping.entrySet().stream().filter(item ->
            StringUtils.indexOf(item.getKey(), matchKey) == 0
        ).map(Map.Entry::getValue).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(mustStopTasks)) {
            for (ScheduledFuture<?> scheduledFuture : mustStopTasks) {
                scheduledFuture.cancel(true);
            }
            taskMapping.keySet().removeIf(key -> StringUtils.indexOf(key, matchKey) == 0);
        }
    }

    /**
     * Issues a random UUID as a one-time marker for a later update or save. It is stored with an
     * expiry of 7 days, converted to 604,800,000 milliseconds, and the caller must send it back as
     * the prefix.
     */
    @Override
    public String preModify() {
        String prefix = UUID.randomUUID().toString();
        redisMutexService.setMCode(_TASK_GEN_PREFIX, prefix, prefix, TimeUnit.MILLISECONDS.convert(7l, TimeUnit.DAYS));
        return prefix;
    }

    /**
     * The prefix must be non-blank and its lock must be free; a taken lock means another write
     * with the same prefix is in progress. The marker must still exist, and it is then rewritten
     * with an expiry of 1 millisecond, so a prefix can be used for only one write.
     */
    private void validationPrefix(String prefix) {
        Validate.notBlank(prefix, "错误的订单预添加标记，请检查!!");

        boolean isLock = false;
        try {
            isLock = redisMutexService.tryLock(prefix, TimeUnit.MILLISECONDS, 1);
            if (!isLock) {
                throw new IllegalArgumentException("请不要重复进行动态任务的写操作!!");
            } else {
                Validate.isTrue(StringUtils.isNotBlank(redisMutexService.getMCode(_TASK_GEN_PREFIX, prefix)), "没有发现动态任务的预操作标记，可能是因为重复操作的原因!!");
                redisMutexService.setMCode(_TASK_GEN_PREFIX, prefix, prefix, 1l);
            }
        } finally {
            // Unlocks only when the lock was acquired, so a failed tryLock never releases a lock
            // held by another caller.
            if (isLock) {
                redisMutexService.unlock(prefix);
            }
        }
    }

    /**
     * Accepts only invoke type 3 (full dynamic) or 1 (groovy) and task type 1 or 2. It clears the
     * field the type does not use, requires any validity end to be in the future, checks the
     * target bean and method for type 3, marks the task as manually generated, and stamps the
     * current tenant. No prefix is needed here, unlike update.
     */
    @Override
    public DynamicTaskSchedulerVo create(DynamicTaskSchedulerVo task, final String scriptContent) {
        Validate.isTrue(task.getInvokeType() != null && (task.getInvokeType() == 3 || task.getInvokeType() == 1),
                "只能创建groovy脚本性质或者全动态性质的任务");
        Validate.inclusiveBetween(1, 2, task.getTaskType(), "必须传入正确的taskType信息（1：一次性任务；2：周期性任务），请检查!!");
        // A one-off task keeps only its execute point; the expression is cleared and the task
        // description is reused as the expression description.
        if (task.getTaskType() == 1) {
            task.setExecuteExpression(null);
            task.setExpressionDesc(task.getTaskDesc());
            Validate.notNull(task.getExecutePoint(), "当建立一次性任务时，一次性任务的执行时间点必须传入");
        } else {
            task.setExecutePoint(null);
            Validate.notBlank(task.getExecuteExpression(), "当建立周期性时，周期性值设定内容必须传入");
        }

        if (task.getValidityTime() != null) {
            Validate.isTrue(new Date().getTime() < task.getValidityTime().getTime(), "任务有效结束时间必须大于当前时间");
        }
        if (task.getInvokeType() == 3) {
            this.validationManualDynamicTask(task, task.getParams());
            //用户手动创建全动态类型定时任务时，将脚本名称设置为空字符串
            task.setScriptName("");
        }
        //表示为手动生成的任务（groovy脚本与全动态任务都是；修改时只认手动生成的任务）
        task.setGenerateType(2);

        task.setAppCode(TenantUtils.getTenantCode());
        return this.createIgnorePrefix(task, scriptContent);
    }

    /**
     * 当手动进行动态任务创建和修改时，对传入的异步任务信息进行有效性检查
     * 主要检查项包括：spring bean标识；method名称；参数内容
     *
     * @param task 动态任务信息
     * @param params param参数组
     */
    private void validationManualDynamicTask(DynamicTaskSchedulerVo task, List<DynamicTaskParamVo> params) {
        // The bean must exist in the context. With no params, the named method must be a public
        // no-argument method. With params, there must be exactly one, and both its declared type
        // and its value must be String, matching a public method(String). A method that already
        // carries @DynamicTaskService is rejected.
        Validate.notBlank(task.getInvokeBeanName(), "spring bean信息不能为空");
        Validate.notBlank(task.getInvokeMethod(), "method方法名不能为空");

        Object bean;
        try {
            bean = applicationContext.getBean(task.getInvokeBeanName());
        } catch (Exception e) {
            // A missing bean is rethrown as a plain RuntimeException carrying only the bean name;
            // the original exception is not attached as its cause.
            throw new RuntimeException(String.format("Spring Ioc容器中无法找到名称为%s的bean", task.getInvokeBeanName()));
        }
        Validate.notNull(bean, "Spring Ioc容器中无法找到名称为%s的bean", task.getInvokeBeanName());

        Class<?> beanClass = bean.getClass();

        Method method;

        if (CollectionUtils.isEmpty(params)) {
            try {
                method = beanClass.getMethod(task.getInvokeMethod());
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(String.format("无法在bean[%s]中找到名为[%s]的无参method方法", task.getInvokeBeanName(), task.getInvokeMethod()));
            }
            Validate.notNull(method, "无法在bean[%s]中找到名为[%s]的无参method方法", task.getInvokeBeanName(), task.getInvokeMethod());
        } else {
            Validate.isTrue(params.size() == 1, "配置有入参的方法,只支持1个String入参");
            DynamicTaskParamVo paramVo = params.get(0);

            Validate.notNull(paramVo.getParamValue(), "配置有入参的方法,参数不能为空");
            Validate.notNull(paramVo.getParamType(), "配置有入参的方法,参数类型不能为空");

            // The declared type must be String.class, and the value's runtime class must equal it,
            // so a numeric value declared as String fails the second check.
            Validate.isTrue(String.class.equals(paramVo.getParamType()), "配置有入参的方法,入参类型只能是String");
            Validate.isTrue(paramVo.getParamType().equals(paramVo.getParamValue().getClass()), "配置有入参的方法,入参类型和入参值类型不匹配");

            // The single parameter is always placed at index 0, to match the one-String-argument
            // method found below.
            paramVo.setParamIndex(0);

            try {
                method = beanClass.getMethod(task.getInvokeMethod(), String.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(String.format("无法在bean[%s]中找到名为[%s]且只有一个String类型入参的method方法",
                        task.getInvokeBeanName(), task.getInvokeMethod()));
            }
            Validate.notNull(method, "无法在bean[%s]中找到名为[%s]且只有一个String类型入参的method方法",
                    task.getInvokeBeanName(), task.getInvokeMethod());
        }

        // AnnotationUtils.findAnnotation also searches the method declarations in the class's
        // interfaces and superclasses, so an annotation inherited from there is rejected too.
        DynamicTaskService dynamicTaskService = AnnotationUtils.findAnnotation(method, DynamicTaskService.class);

        Validate.isTrue(Objects.isNull(dynamicTaskService), "配置的方法不能是已经存在DynamicTaskService定时任务注解的方法");
    }

    /**
     * A blank appCode is filled from the current tenant on the calling thread before the operation
     * moves to the executor. The caller blocks until the operation finishes, and any failure,
     * including an ExecutionException from the operation, is rethrown wrapped in
     * IllegalArgumentException.
     */
    public DynamicTaskSchedulerVo createIgnorePrefix(DynamicTaskSchedulerVo task, String scriptContent) {
        String tenantCode = task.getAppCode();
        if(StringUtils.isBlank(tenantCode)){
            tenantCode = TenantUtils.getTenantCode();
            task.setAppCode(tenantCode);
        }

        DynamicTaskOperationCreateTask dynamicTaskOperationCreateTask =
                this.applicationContext.getBean(DynamicTaskOperationCreateTask.class, task, scriptContent);
        Future<?> future = dynamicTaskOperationThreadExecutor.submit(dynamicTaskOperationCreateTask);
        try {
            return (DynamicTaskSchedulerVo) future.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates a task from bean, method, cron and validity data. The tenant code is read on the
     * calling thread and passed to the operation bean with the other arguments.
     */
    public DynamicTaskSchedulerVo createIgnorePrefix(String taskCode, String invokeBeanName,
                                                     String method, String executeExpression, Date validityTime,
                                                     String taskDesc, Object... args) {
        String tenantCode = TenantUtils.getTenantCode();

        DynamicTaskOperationCreateTask dynamicTaskOperationCreateTask =
                this.applicationContext.getBean(DynamicTaskOperationCreateTask.class, tenantCode, taskCode, invokeBeanName,
                        method, executeExpression, validityTime, taskDesc, args);
        Future<?> future = dynamicTaskOperationThreadExecutor.submit(dynamicTaskOperationCreateTask);
        try {
            return (DynamicTaskSchedulerVo) future.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Same as the overload above, but with an explicit task type and execute point, so a one-off
     * task can be created this way as well.
     */
    public DynamicTaskSchedulerVo createIgnorePrefix(String taskCode, String invokeBeanName,
                                                     String method, Integer taskType, String executeExpression,
                                                     Date executePoint, Date validityTime, String taskDesc,
                                                     Object... args) {
        String tenantCode = TenantUtils.getTenantCode();

        DynamicTaskOperationCreateTask dynamicTaskOperationCreateTask =
                this.applicationContext.getBean(DynamicTaskOperationCreateTask.class, tenantCode, taskCode, invokeBeanName,
                        method, taskType, executeExpression, executePoint, validityTime, taskDesc, args);

        Future<?> future = dynamicTaskOperationThreadExecutor.submit(dynamicTaskOperationCreateTask);
        try {
            return (DynamicTaskSchedulerVo) future.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The prefix is consumed first, so a later validation failure still uses it up, and the caller
     * needs a new one from preModify. The stored entity's task type decides which field is
     * cleared, while the incoming task's invoke type decides whether the bean and method checks
     * run.
     */
    @Override
    public DynamicTaskSchedulerVo update(DynamicTaskSchedulerVo task, final String scriptContent) {
        this.validationPrefix(task.getPrefix());

        DynamicTaskSchedulerEntity schedulerEntity = dynamicTaskSchedulerRepository.findById(task.getId()).orElse(null);
        Validate.notNull(schedulerEntity, "定时任务不存在!");

        Validate.isTrue(schedulerEntity.getGenerateType() == 2, "只能修改手动创建的定时任务");
        Validate.isTrue(schedulerEntity.getInvokeType() != null && (schedulerEntity.getInvokeType() == 3 || schedulerEntity.getInvokeType() == 1), "只能修改groovy脚本性质或者全动态性质的任务");

        if (schedulerEntity.getTaskType() == 1) {
            task.setExecuteExpression(null);
            task.setExpressionDesc(task.getTaskDesc());
            Validate.notNull(task.getExecutePoint(), "在进行动态任务修改时，一次性任务的执行时间点必须传入");
        } else if (schedulerEntity.getTaskType() == 2) {
            task.setExecutePoint(null);
            Validate.notBlank(task.getExecuteExpression(), "在进行动态任务修改时，任务执行周期表达式必须传入");
        }

        if (task.getValidityTime() != null) {
            Validate.isTrue(new Date().getTime() < task.getValidityTime().getTime(), "任务有效结束时间必须大于当前时间");
        }

        if (task.getInvokeType() == 3) {
            List<DynamicTaskParamVo> params = task.getParams();
            this.validationManualDynamicTask(task, params);
        }

        task.setAppCode(TenantUtils.getTenantCode());
        return this.updateIgnorePrefix(task, scriptContent);
    }

    /**
     * Updates a task by code with a new cron, validity end, description and arguments for the
     * current tenant, without a prefix check; it blocks on the executor like the create methods.
     */
    public DynamicTaskSchedulerVo updateIgnorePrefix(String taskCode, String executeExpression, Date validityTime, String taskDesc, Object... args) {
        String tenantCode = TenantUtils.getTenantCode();

        DynamicTaskOperationUpdateTask dynamicTaskOperationUpdateTask =
                this.applicationContext.getBean(DynamicTaskOperationUpdateTask.class, tenantCode, taskCode, executeExpression, validityTime, taskDesc, args);
        Future<?> future = dynamicTaskOperationThreadExecutor.submit(dynamicTaskOperationUpdateTask);
        try {
            return (DynamicTaskSchedulerVo) future.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Works like createIgnorePrefix: it fills a blank appCode from the current tenant, runs the
     * update operation on the executor, and wraps any failure.
     */
    public DynamicTaskSchedulerVo updateIgnorePrefix(DynamicTaskSchedulerVo task, final String scriptContent) {
        String tenantCode = task.getAppCode();
        if(StringUtils.isBlank(tenantCode)){
            tenantCode = TenantUtils.getTenantCode();
            task.setAppCode(tenantCode);
        }

        DynamicTaskOperationUpdateTask dynamicTaskOperationUpdateTask =
                this.applicationContext.getBean(DynamicTaskOperationUpdateTask.class, task, scriptContent);
        Future<?> future = dynamicTaskOperationThreadExecutor.submit(dynamicTaskOperationUpdateTask);
        try {
            return (DynamicTaskSchedulerVo) future.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The prefix is validated and consumed before the batch is saved, so a repeat call with the
     * same prefix fails.
     */
    public void save(List<DynamicTaskSchedulerVo> tasks, final String prefix, Integer invokeType,
                     String applicationName, String appCode) {
        this.validationPrefix(prefix);
        this.saveIgnorePrefix(tasks, invokeType, applicationName, appCode);
    }

    /**
     * Creates or saves a whole batch for the given application name and app code. The operation's
     * result is discarded, and only failures reach the caller, wrapped in
     * IllegalArgumentException.
     */
    @Override
    public void saveIgnorePrefix(List<DynamicTaskSchedulerVo> tasks, Integer invokeType,
                                 String applicationName, String appCode) {
        DynamicTaskOperationCreateTask dynamicTaskOperationCreateTask =
                this.applicationContext.getBean(DynamicTaskOperationCreateTask.class, tasks, invokeType, applicationName, appCode);
        Future<?> future = dynamicTaskOperationThreadExecutor.submit(dynamicTaskOperationCreateTask);
        try {
            future.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Passes the codes, the current tenant and the invalid operation to the update operation bean,
     * then waits for it to complete.
     */
    public void invalid(final String[] taskCodes) {
        String tenantCode = TenantUtils.getTenantCode();
        DynamicTaskOperationUpdateTask dynamicTaskOperationUpdateTask =
                this.applicationContext.getBean(DynamicTaskOperationUpdateTask.class, tenantCode, taskCodes,
                        DynamicTaskOperation.invalid);
        Future<?> future = dynamicTaskOperationThreadExecutor.submit(dynamicTaskOperationUpdateTask);
        try {
            future.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Same pattern as invalid, but with the effective operation, run inside a transaction on the
     * calling side.
     */
    @Transactional
    public void effective(final String[] taskCodes) {
        String tenantCode = TenantUtils.getTenantCode();
        DynamicTaskOperationUpdateTask dynamicTaskOperationUpdateTask =
                this.applicationContext.getBean(DynamicTaskOperationUpdateTask.class, tenantCode, taskCodes,
                        DynamicTaskOperation.effective);
        Future<?> future = dynamicTaskOperationThreadExecutor.submit(dynamicTaskOperationUpdateTask);
        try {
            future.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Same pattern again, with the delete operation applied to the given codes for the current
     * tenant.
     */
    @Override
    @Transactional
    public void deleteByTaskcodes(final String[] taskCodes) {
        String tenantCode = TenantUtils.getTenantCode();
        DynamicTaskOperationUpdateTask dynamicTaskOperationUpdateTask =
                this.applicationContext.getBean(DynamicTaskOperationUpdateTask.class, tenantCode, taskCodes,
                        DynamicTaskOperation.deleteByTaskcodes);
        Future<?> future = dynamicTaskOperationThreadExecutor.submit(dynamicTaskOperationUpdateTask);
        try {
            future.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A blank appCode falls back to the current tenant; the lookup itself runs on the executor,
     * and the caller waits for it.
     */
    @Override
    public DynamicTaskSchedulerVo findByTaskCodeAndApplicationNameAndAppCode(final String taskCode,
                                                                             final String applicationName, String appCode) {
        if(StringUtils.isBlank(appCode)){
            appCode = TenantUtils.getTenantCode();
        }

        DynamicTaskOperationFindTask dynamicTaskOperationFindTask =
                this.applicationContext.getBean(DynamicTaskOperationFindTask.class, taskCode, applicationName, appCode);
        Future<?> future = dynamicTaskOperationThreadExecutor.submit(dynamicTaskOperationFindTask);
        try {
            return (DynamicTaskSchedulerVo) future.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Any appCode already set in conditions is replaced with the current tenant before the query
     * runs.
     */
    @Override
    public Page<DynamicTaskSchedulerVo> findByConditions(Pageable pageable, DynamicTaskSchedulerDto conditions) {
        String appCode = TenantUtils.getTenantCode();
        conditions.setAppCode(appCode);

        DynamicTaskOperationFindTask dynamicTaskOperationFindTask =
                this.applicationContext.getBean(DynamicTaskOperationFindTask.class, pageable, conditions);
        Future<?> future = dynamicTaskOperationThreadExecutor.submit(dynamicTaskOperationFindTask);
        try {
            // The future carries no type, so its result is cast to a page of value objects.
            return (Page<DynamicTaskSchedulerVo>) future.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }
}
