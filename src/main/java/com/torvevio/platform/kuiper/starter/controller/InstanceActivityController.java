/*
 * Serves REST endpoints for the activities of form instances. Both create endpoints take a Redis
 * mutex keyed by the instance id around the service call, so that creates for the same instance
 * run one at a time. Each releases the mutex in a finally block and clears every entry of the
 * "instance" and "activity" caches. The two lookups are cached in the "activity" cache. The
 * logged-in principal's name is passed to the service as the acting account.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单实例活动 InstanceActivity的Controller
 */
@RestController
@RequestMapping(value = { "/v1/kuiper/activities" })
public class InstanceActivityController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstanceActivityController.class);

	@Autowired
	private InstanceActivityService instanceActivityService;
	
	@Autowired
	private RedisMutexService redisMutexService;

	// Relation name reused in the property-name arrays passed to buildHttpResultW.
	private static final String PREVIOUS_ACTIVITY = "previousActivity";

	/**
	 * 在指定的表单实例下创建一个新的活动信息
	 * 
	 * @param activity
	 *            新创建的表单实例活动对象
	 * @return 新创建的表单实例活动对象
	 */
	@ApiOperation("在指定的表单实例下创建一个新的活动信息")
	@PostMapping("")
	@CacheEvict(cacheNames = { "instance", "activity" }, allEntries = true)
	public ResponseModel create(
			@ApiParam(name = "activity", value = "新创建的表单实例活动对象") @RequestBody InstanceActivityEntity activity) {
		// These checks run before the try, so a failure is thrown to the caller as an exception
		// rather than returned as a result, and no lock is touched.
		Validate.notNull(activity, "错误的活动参数信息");
		InstanceEntity currentInstance = activity.getInstance();
		Validate.notNull(currentInstance, "创建活动时，必须有相关的实例信息，请检查!!");
		String instanceId = currentInstance.getId();
		Validate.notBlank(instanceId, "创建活动时，未发现相关实例的数据编号，请检查!!");
		try {
			Principal principal = super.getPrincipal();
			String account = principal.getName();
			// The lock is taken inside the try, so the finally block releases it on every path,
			// including a failed create.
			redisMutexService.lock(instanceId);
			InstanceActivityEntity currentActivity = instanceActivityService.create(activity, account);
			return buildHttpResultW(currentActivity, new String[0]);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		} finally {
			redisMutexService.unlock(instanceId);
		}
	}

	/**
	 * 检查并视情况创建一个指定表单实例下的活动 如果taskCode指定的信息已经存在，则直接返回活动基本信息；如果不存在则根据instanceId和visibilityName进行创建
	 * 
	 * @param paramJson json对象，包含三个参数 taskCode：指定的外部业务编号
	 *                  instanceId：当前活动对应的实例编号 visibilityName：指定的可见性名称，即实例对应的模板中唯一的visibilityName
	 */
	@ApiOperation(value = "检查并视情况创建一个指定表单实例下的活动，如果taskCode指定的信息已经存在，则直接返回活动基本信息；如果不存在则根据instanceId和visibilityName进行创建 入参为json接口，需要传递的参数包括taskCode：指定的外部业务编号（可能在本系统存在也可能不在本系统存在）；instanceId：当前活动对应的实例编号；visibilityName：指定的可见性名称（在instanceId对应的模板中visibilityName是唯一的）,例如：update、view等", notes = "返回可能存在也可能是依据instanceId、visibilityName新建的活动编号。")
	@PostMapping("/checkCreate")
	@CacheEvict(cacheNames = { "instance", "activity" }, allEntries = true)
	public ResponseModel create(@RequestBody JSONObject paramJson) {
		Validate.notNull(paramJson, "必须进行参数传递，请查看api文档");
		// Only instanceId is required here; taskCode and visibilityName may be missing and are
		// passed to the service as null.
		String taskCode = paramJson.getString("taskCode");
		String instanceId = paramJson.getString("instanceId");
		String visibilityName = paramJson.getString("visibilityName");
		Validate.notBlank(instanceId, "在创建活动时，实例编号名必须传入!!");
		try {
			Principal principal = super.getPrincipal();
			String account = principal.getName();
			// Locks on the same key as the other create endpoint, so both variants are serialized
			// against each other for one instance.
			redisMutexService.lock(instanceId);
			InstanceActivityEntity currentActivity = instanceActivityService.create(taskCode, instanceId,
					visibilityName, account);
			return buildHttpResultW(currentActivity, new String[0]);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		} finally {
			redisMutexService.unlock(instanceId);
		}
	}

	/**
	 * 按照活动编号，查询指定的活动信息——包括关联信息
	 * 
	 * @param id
	 *            指定的活动编号信息
	 * @return 满足条件的活动信息
	 */
	@ApiOperation("按照活动编号，查询指定的活动信息——包括关联信息")
	@GetMapping("/findDetailsById")
	@Cacheable(cacheNames = "activity", key = "'findDetailsById_' + #id", condition = "#id != ''", unless = "!#result.success")
	public ResponseModel findDetailsById(@ApiParam(name = "id", value = "指定的活动编号信息") String id) {
		// An empty id skips the cache and always queries. Any other id has its returned model
		// cached under findDetailsById_ plus the id, unless the lookup failed: errors come back as
		// a result rather than an exception, and such a result is not cached.
		try {
			InstanceActivityEntity currentActivity = instanceActivityService.findDetailsById(id);
			// Besides the activity, the result names its related objects, such as its template,
			// creator, instance and previous activity.
			return buildHttpResultW(currentActivity, new String[] { "template", "creator", "modifyer",
					PREVIOUS_ACTIVITY, "instance", "templateVisibility" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 按照指定的表单实例编号，查询其下已经发生的活动，并按照活动创建实例反序排列
	 * 
	 * @param instanceId
	 *            指定的表单实例编号
	 * @return 反序排列的活动集合
	 */
	@ApiOperation("按照指定的表单实例编号，查询其下已经发生的活动，并按照活动创建实例反序排列")
	@GetMapping("/findDetailsByInstanceId")
	@Cacheable(cacheNames = "activity", key = "'findDetailsByInstanceId' + #instanceId", condition = "#instanceId != ''", unless = "!#result.success")
	public ResponseModel findDetailsByInstanceId(
			@ApiParam(name = "instanceId", value = "指定的表单实例编号") String instanceId) {
		// Caching follows the same rules as findDetailsById, but the key has no separator:
		// instance id 42 is cached under findDetailsByInstanceId42.
		try {
			Set<InstanceActivityEntity> instanceActivities = instanceActivityService
					.findDetailsByInstanceId(instanceId);
			// The service returns the instance's activities ordered from newest to oldest by
			// creation.
			return buildHttpResultW(instanceActivities, new String[] { "template", "creator", "modifyer",
					PREVIOUS_ACTIVITY, "instance", "templateVisibility", PREVIOUS_ACTIVITY });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

}
