/*
 * Tracks in Redis which scheduled tasks each running instance is executing, and starts such a task
 * on the local scheduler pool. Each instance owns one hash whose key joins the application name, a
 * fixed marker and a random code made once per class load. refreshSharding writes a placeholder
 * field and resets the hash's TTL, and each running task adds an appCode-taskCode field holding a
 * timestamp. existShardingTask scans every instance's hash for the application and drops expired
 * ones, so a task counts as running only while its owner keeps refreshing. executeShardingTask
 * registers the task first, then loads and submits it, and removes the registration if any step
 * fails.
 */
package com.torvevio.nebula.task.local.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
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
import java.util.Objects;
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

	/**
	 * The named scheduler pool that runs sharded tasks. execute returns at once, so tasks run
	 * asynchronously.
	 */
	@Autowired
	@Qualifier("nebula_dynamicTaskScheduler")
	private ThreadPoolTaskScheduler threadPoolTaskScheduler;

	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskShardingServiceImpl.class);

	/**
	 * Generated once when the class loads, with dashes removed, giving 32 hex characters. Being
	 * static, it is shared within the class loader, and a restart yields a new code while the old
	 * hash is left to expire.
	 */
	private static final String sharding_code = UUID.randomUUID().toString().replace("-", "");

	@Override
	public String getShardingCode() {
		return sharding_code;
	}

	@Override
	public void refreshSharding(String applicationName, Integer expireTime) {
		String mapName = String.join(":", applicationName, "REDIS_KEY_DYNAMICTASK_SHARDING",
				sharding_code);
		// The placeholder field makes the hash exist even when no task is registered, so the
		// expire call below has a key to act on.
		redisTemplate.opsForHash().put(mapName, "placeholder", new Date().getTime());
		// The TTL is in milliseconds. If refreshing stops for longer than this, Redis drops the
		// whole hash and every task registered in it.
		redisTemplate.expire(mapName, expireTime, TimeUnit.MILLISECONDS);
	}

	@Override
	public void deleteSharding(String applicationName) {
		String mapName = String.join(":", applicationName, "REDIS_KEY_DYNAMICTASK_SHARDING",
				sharding_code);
		redisTemplate.delete(mapName);
	}

	@Override
	public void addShardingTask(String applicationName, String appCode, String taskCode) {
		String mapName = String.join(":", applicationName, "REDIS_KEY_DYNAMICTASK_SHARDING",
				sharding_code);
		// Field name, e.g. appCode "a1" and taskCode "t9" give "a1-t9". The value is the
		// registration time in epoch milliseconds.
		String mapKey = String.join("-", appCode, taskCode);
		redisTemplate.opsForHash().put(mapName, mapKey, new Date().getTime());
	}

	@Override
	public void deleteShardingTask(String applicationName, String appCode, String taskCode) {
		String mapName = String.join(":", applicationName, "REDIS_KEY_DYNAMICTASK_SHARDING",
				sharding_code);
		String mapKey = String.join("-", appCode, taskCode);
		// Only this instance's hash is changed; the same field in another instance's hash stays.
		redisTemplate.opsForHash().delete(mapName, mapKey);
	}

	@Override
	public Boolean existShardingTask(String applicationName, String appCode, String taskCode) {
		String mapLikeName = String.join(":", applicationName, "REDIS_KEY_DYNAMICTASK_SHARDING", "*");
		// The glob matches every instance's hash for this application, this one's included.
		Set<String> mapNames = redisTemplate.keys(mapLikeName);
		if (CollectionUtils.isEmpty(mapNames)) {
			return Boolean.FALSE;
		}

		boolean result = Boolean.FALSE;
		String mapKey = String.join("-", appCode, taskCode);
		for (String mapName : mapNames) {
			Long expireTime = redisTemplate.getExpire(mapName, TimeUnit.MILLISECONDS);
			// A null, zero or negative TTL counts as a dead instance, and its hash is deleted.
			// Redis reports -1 for no expiry and -2 for a missing key, so a hash that lost its TTL
			// is removed too.
			if (Objects.isNull(expireTime) || expireTime <= 0) {
				LOGGER.info("应用程序[{}]租户[{}]定时任务分片节点[{}]已过期,执行清理操作...", applicationName, appCode, mapKey);
				redisTemplate.delete(mapName);
				continue;
			}

			Boolean hasKey = redisTemplate.opsForHash().hasKey(mapName, mapKey);
			// The loop stops at the first live hash that holds the field.
			if (hasKey) {
				result = Boolean.TRUE;
				break;
			}
		}
		return result;
	}

	@Override
	public DynamicTaskShardingVo executeShardingTask(DynamicTaskShardingDto dto) {
		// These checks run before the try, so a missing field throws before anything is written to
		// Redis.
		Validate.notBlank(dto.getAppCode(), "多应用编码缺失");
		Validate.notBlank(dto.getApplicationName(), "应用程序名缺失");
		Validate.notBlank(dto.getTaskCode(), "任务唯一编号缺失");
		try {
			// Registered before the lookup, so existShardingTask on any instance reports the task
			// from here on. The catch removes the entry if a later step fails.
			addShardingTask(dto.getApplicationName(), dto.getAppCode(), dto.getTaskCode());
			DynamicTaskSchedulerEntity schedulerEntity = dynamicTaskSchedulerRepository
					.findByTaskCodeAndApplicationNameAndAppCode(dto.getTaskCode(), dto.getApplicationName(),
							dto.getAppCode());
			Validate.notNull(schedulerEntity, "未找到定时任务信息");
			DynamicTaskSchedulerVo taskVo = nebulaToolkitService.copyObjectByWhiteList(schedulerEntity,
					DynamicTaskSchedulerVo.class, LinkedHashSet.class, ArrayList.class);
			List<DynamicTaskParamVo> dynamicTaskParams = dynamicTaskParamVoService
					.findByDynamicTask(schedulerEntity.getId());
			// Params are set only when the list has entries, so a null or empty result leaves
			// whatever params the copy produced.
			if (!CollectionUtils.isEmpty(dynamicTaskParams)) {
				taskVo.setParams(dynamicTaskParams);
			}
			// The constructor argument is used only when Spring creates a new instance, which is
			// how taskVo reaches the task.
			DynamicShardingTask dynamicShardingTask = applicationContext.getBean(DynamicShardingTask.class, taskVo);
			// Only queues the task and returns. Failures inside the task's own run are not caught
			// here, so only lookup and submission errors trigger the cleanup.
			threadPoolTaskScheduler.execute(dynamicShardingTask);
		} catch (Exception e) {
			LOGGER.error("应用程序[{}]租户[{}]分片定时任务[{}]执行出错", dto.getApplicationName(), dto.getAppCode(), dto.getTaskCode(),
					e);
			deleteShardingTask(dto.getApplicationName(), dto.getAppCode(), dto.getTaskCode());
			// The rethrown exception carries only the message; the full cause is logged above.
			throw new RuntimeException(e.getMessage());
		}
		DynamicTaskShardingVo shardingVo = new DynamicTaskShardingVo();
		// The caller gets this instance's code, which names the Redis hash where the task is
		// registered.
		shardingVo.setShardingCode(sharding_code);
		return shardingVo;
	}
}
