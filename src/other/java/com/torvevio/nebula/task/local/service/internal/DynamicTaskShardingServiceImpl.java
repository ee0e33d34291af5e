/*
 * Keeps track, in Redis, of which dynamic tasks this instance runs in sharded mode and starts such
 * tasks. Each instance owns one hash named
 * applicationName:REDIS_KEY_DYNAMICTASK_SHARDING:<sharding_code>, which holds a placeholder field
 * and one "appCode-taskCode" field per running task. refreshSharding keeps that hash alive with a
 * TTL. existShardingTask searches the hashes of all instances. executeShardingTask records the
 * task first, then loads it with its parameters and hands it to the scheduler pool, and removes
 * the record again if any step fails.
 */
package com.torvevio.nebula.task.local.service.internal;

import com.torvevio.nebula.common.service.NebulaToolkitService;
import com.torvevio.nebula.task.dto.DynamicTaskShardingDto;
import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.nebula.task.local.repository.DynamicTaskSchedulerRepository;
import com.torvevio.nebula.task.local.service.DynamicTaskShardingService;
import com.torvevio.nebula.task.local.service.scheduler.DynamicShardingTask;
import com.torvevio.nebula.task.service.DynamicTaskParamVoService;
import com.torvevio.nebula.task.vo.DynamicTaskParamVo;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;
import com.torvevio.nebula.task.vo.DynamicTaskShardingVo;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DynamicTaskShardingServiceImpl implements DynamicTaskShardingService {
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private DynamicTaskSchedulerRepository dynamicTaskSchedulerRepository;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;
    @Autowired
    private DynamicTaskParamVoService dynamicTaskParamVoService;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    @Qualifier("platform_dynamicTaskScheduler")
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskShardingServiceImpl.class);
    /**
     * Made once when the class loads: a UUID with dashes removed, 32 hex characters. Every method
     * uses it, so all of this instance's records share one hash, and a restart starts a new one.
     */
    private static final String sharding_code = UUID.randomUUID().toString().replace("-", "");

    @Override
    public String getShardingCode() {
        return sharding_code;
    }

    @Override
    public void refreshSharding(String applicationName, Integer expireTime) {
        String mapName = String.join(":", applicationName, "REDIS_KEY_DYNAMICTASK_SHARDING", sharding_code);
        // The placeholder field keeps the hash in existence even when it holds no tasks, and
        // records the time of the latest refresh.
        this.redisTemplate.opsForHash().put(mapName, "placeholder", new Date().getTime());
        // The TTL is in milliseconds and covers the whole hash. If refreshing stops, this
        // instance's task entries expire with it and existShardingTask stops seeing them.
        this.redisTemplate.expire(mapName, expireTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public void deleteSharding(String applicationName) {
        String mapName = String.join(":", applicationName, "REDIS_KEY_DYNAMICTASK_SHARDING", sharding_code);
        // Deletes the whole hash, including every task entry of this instance.
        this.redisTemplate.delete(mapName);
    }

    @Override
    public void addShardingTask(String applicationName, String appCode, String taskCode) {
        String mapName = String.join(":", applicationName, "REDIS_KEY_DYNAMICTASK_SHARDING", sharding_code);
        // Field name per task, e.g. appCode "T01" and taskCode "job1" give "T01-job1".
        String mapKey = String.join("-", appCode, taskCode);
        this.redisTemplate.opsForHash().put(mapName, mapKey, new Date().getTime());
    }

    @Override
    public void deleteShardingTask(String applicationName, String appCode, String taskCode) {
        String mapName = String.join(":", applicationName, "REDIS_KEY_DYNAMICTASK_SHARDING", sharding_code);
        String mapKey = String.join("-", appCode, taskCode);
        this.redisTemplate.opsForHash().delete(mapName, mapKey);
    }

    @Override
    public Boolean existShardingTask(String applicationName, String appCode, String taskCode) {
        // The wildcard matches the sharding hash of every instance of the application, this one
        // included.
        String mapLikeName = String.join(":", applicationName, "REDIS_KEY_DYNAMICTASK_SHARDING", "*");
        Set<String> mapNames = this.redisTemplate.keys(mapLikeName);
        if (CollectionUtils.isEmpty(mapNames)) {
            return Boolean.FALSE;
        }
        boolean result = Boolean.FALSE;
        String mapKey = String.join("-", appCode, taskCode);
        for (String mapName : mapNames) {
            Boolean hasKey = this.redisTemplate.opsForHash().hasKey(mapName, mapKey);
            // Stops at the first instance whose hash holds the task.
            if (hasKey) {
                result = Boolean.TRUE;
                break;
            }
        }
        return result;
    }


    @Override
    public DynamicTaskShardingVo executeShardingTask(DynamicTaskShardingDto dto){
        // These checks run before the try block, so a bad request throws without writing to Redis.
        Validate.notBlank(dto.getAppCode(), "多应用编码缺失");
        Validate.notBlank(dto.getApplicationName(), "应用程序名缺失");
        Validate.notBlank(dto.getTaskCode(), "任务唯一编号缺失");
        try {
            // The task is recorded before it is loaded, so every failure after this point must
            // undo it, which the catch block does.
            addShardingTask(dto.getApplicationName(), dto.getAppCode(), dto.getTaskCode());
            DynamicTaskSchedulerEntity schedulerEntity = dynamicTaskSchedulerRepository.findByTaskCodeAndApplicationNameAndAppCode(dto.getTaskCode(), dto.getApplicationName(), dto.getAppCode());
            // Throwing inside the try means a missing scheduler record also removes the entry just
            // added.
            Validate.notNull(schedulerEntity, "未找到定时任务信息");
            DynamicTaskSchedulerVo taskVo = nebulaToolkitService.copyObjectByWhiteList(schedulerEntity, DynamicTaskSchedulerVo.class, LinkedHashSet.class, ArrayList.class);
            List<DynamicTaskParamVo> dynamicTaskParams = dynamicTaskParamVoService.findByDynamicTask(schedulerEntity.getId());
            // Parameters replace the copied value only when at least one exists.
            if(!CollectionUtils.isEmpty(dynamicTaskParams)){
                taskVo.setParams(dynamicTaskParams);
            }
            // The VO is passed as a bean constructor argument, so each call builds its own task
            // bean.
            DynamicShardingTask dynamicShardingTask = applicationContext.getBean(DynamicShardingTask.class, taskVo);
            // execute only hands the task to the pool thread; errors thrown while it runs are not
            // caught here, and its Redis entry stays.
            threadPoolTaskScheduler.execute(dynamicShardingTask);
        } catch (Exception e) {
            LOGGER.error("应用程序[{}]租户[{}]分片定时任务[{}]执行出错", dto.getApplicationName(), dto.getAppCode(), dto.getTaskCode(), e);
            deleteShardingTask(dto.getApplicationName(), dto.getAppCode(), dto.getTaskCode());
            // The exception is logged in full above, and only its message goes into the
            // RuntimeException that is rethrown.
            throw new RuntimeException(e.getMessage());
        }
        DynamicTaskShardingVo shardingVo = new DynamicTaskShardingVo();
        // The caller gets this instance's sharding code, which names the hash that now holds the
        // task.
        shardingVo.setShardingCode(sharding_code);
        return shardingVo;
    }
}
