/*
 * Exposes REST endpoints under /v1/formengine/activities that create form-instance activities and
 * read them back, with all real work done by InstanceActivityService. Both create endpoints take a
 * Redis mutex keyed by the instance id before calling the service and release it in a finally
 * block, so creates for one instance run one at a time. Both create endpoints also clear every
 * entry of the instance and activity caches. The two read endpoints cache successful responses in
 * the activity cache under method-specific keys, so a later create is what makes them query again.
 * Service failures are logged and returned as an error ResponseModel instead of being thrown.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.InstanceActivityEntity;
import com.torvevio.platform.formengine.entity.InstanceEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.InstanceActivityService;
import com.torvevio.platform.formengine.starter.service.redis.RedisMutexService;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单实例活动Controller
 *
 */

@RestController
@RequestMapping("/v1/formengine/activities")
public class InstanceActivityController extends BaseController {
    /**
     * 日志
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(InstanceActivityController.class);
    /**
     * 表单实例活动Service
     */
    @Autowired
    private InstanceActivityService instanceActivityService;
    /**
     * Supplies the per-instance lock that stops concurrent creates for the same instance id from
     * running the service at the same time.
     */
    @Autowired
    private RedisMutexService redisMutexService;

    /**
     * 在指定的表单实例下创建一个新的活动信息
     *
     * @param activity  新创建的表单实例活动对象
     * @param principal 当前用户信息
     * @return 创建完成后的表单实例活动对象
     */
    @ApiOperation(value = "在指定的表单实例下创建一个新的活动信息")
    @RequestMapping(value = "", method = RequestMethod.POST)
    @CacheEvict(cacheNames = {"instance", "activity"}, allEntries = true)
    public ResponseModel create(@ApiParam(name = "activity", value = "新创建的表单实例活动对象") @RequestBody InstanceActivityEntity activity, Principal principal) {
        // These checks run before the try block, so a failure here throws out of the method
        // instead of becoming an error response, and no lock has yet been taken that would need
        // releasing.
        Validate.notNull(activity, "错误的活动参数信息");

        InstanceEntity currentInstance = activity.getInstance();
        Validate.notNull(currentInstance, "创建活动时，必须有相关的实例信息，请检查!!");

        String instanceId = currentInstance.getId();
        Validate.notBlank(instanceId, "创建活动时，未发现相关实例的数据编号，请检查!!");
        try {
            // The lock key is the bare instance id, so creates for different instances run in
            // parallel, while creates for one instance queue behind each other through either
            // create endpoint.
            redisMutexService.lock(instanceId);
            InstanceActivityEntity currentActivity = instanceActivityService.create(activity, principal);
            return buildHttpReslutW(currentActivity);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Because the exception is caught here, the method returns normally, so the cache
            // eviction declared on this method still runs after a failed create.
            return buildHttpReslutForException(e);
        } finally {
            // Runs on success and on failure, so the mutex for this instance is released before
            // the response is sent.
            redisMutexService.unlock(instanceId);
        }
    }

    /**
     * 检查并视情况创建一个指定表单实例下的活动，如果returnCreate=true，则直接返回默认的create可见性的活动，如果taskCode指定的信息已经存在，则直接返回活动基本信息；如果不存在则根据instanceId和visibilityName进行创建
     * <p/>
     * 入参为json接口，需要传递的参数包括taskCode：指定的外部业务编号（可能在本系统存在也可能不在本系统存在）；instanceId：当前活动对应的实例编号；visibilityName：指定的可见性名称（在instanceId对应的模板中visibilityName是唯一的）,例如：update、view等
     * <p/>
     * 返回可能存在也可能是依据instanceId、visibilityName新建的活动编号。
     *
     * @param paramJson 参数
     * @param principal 当前用户信息
     * @return 创建完成后的表单实例活动对象
     */
    @ApiOperation(value = "检查并视情况创建一个指定表单实例下的活动，如果returnCreate=true，则直接返回默认的create可见性的活动，如果taskCode指定的信息已经存在，则直接返回活动基本信息；如果不存在则根据instanceId和visibilityName进行创建 " +
                    "入参为json接口，需要传递的参数包括taskCode：指定的外部业务编号（可能在本系统存在也可能不在本系统存在）；instanceId：当前活动对应的实例编号；visibilityName：指定的可见性名称（在instanceId对应的模板中visibilityName是唯一的）,例如：update、view等",
            notes = "返回可能存在也可能是依据instanceId、visibilityName新建的活动编号。"
    )
    @RequestMapping(value = "/checkCreate", method = RequestMethod.POST)
    @CacheEvict(cacheNames = {"instance", "activity"}, allEntries = true)
    public ResponseModel create(@RequestBody JSONObject paramJson, Principal principal) {
        // As in the other create endpoint, these Validate calls sit outside the try block, so a
        // missing body or blank instanceId is thrown to the caller rather than wrapped in a
        // ResponseModel.
        Validate.notNull(paramJson, "必须进行参数传递，请查看api文档");

        String taskCode = paramJson.getString("taskCode");
        String instanceId = paramJson.getString("instanceId");
        String visibilityName = paramJson.getString("visibilityName");
        // A missing returnCreate key reads as null and becomes false; for example
        // {"instanceId":"a1"} passes returnCreate=false, and taskCode and visibilityName reach the
        // service as null.
        Boolean returnCreate = paramJson.getBoolean("returnCreate") == null ? false : paramJson.getBoolean("returnCreate");
        // Only the instance id is required here; the service alone uses taskCode, visibilityName
        // and returnCreate to decide whether to return an existing activity or create one.
        Validate.notBlank(instanceId, "在创建活动时，实例编号名必须传入!!");
        try {
            redisMutexService.lock(instanceId);
            InstanceActivityEntity currentActivity = instanceActivityService.create(taskCode, instanceId, visibilityName, returnCreate, principal);
            return buildHttpReslutW(currentActivity);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        } finally {
            redisMutexService.unlock(instanceId);
        }
    }


    /**
     * 按照活动编号，查询指定的活动信息详情——包括关联信息
     *
     * @param id 指定的活动编号信息
     * @return 指定的活动信息，及相关的关联信息
     */
    @ApiOperation(value = "按照活动编号，查询指定的活动信息详情——包括关联信息")
    @RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
    @Cacheable(cacheNames = "activity", key = "'findDetailsById_' + #id", condition = "#id != ''", unless = "!#result.success")
    public ResponseModel findDetailsById(@ApiParam(name = "id", value = "指定的活动编号信息") String id) {
        // Errors are returned, not thrown; an error response is not cached, so the next call for
        // this id queries again. An empty id is never cached.
        try {
            InstanceActivityEntity currentActivity = instanceActivityService.findDetailsById(id);
            // The relation names are passed to the base-class builder together with the entity;
            // findDetailsByInstanceId passes the same names.
            return buildHttpReslutW(currentActivity, "template", "creator", "modifyer", "previousActivity", "instance", "templateVisibility");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 按照指定的表单实例编号，查询其下已经发生的活动，并按照活动创建实例反序排列
     *
     * @param instanceId 指定的表单实例编号
     * @return 返回的表单实例活动的列表信息
     */
    @ApiOperation(value = "按照指定的表单实例编号，查询其下已经发生的活动，并按照活动创建实例反序排列")
    @RequestMapping(value = "/findDetailsByInstanceId", method = RequestMethod.GET)
    @Cacheable(cacheNames = "activity", key = "'findDetailsByInstanceId' + #instanceId", condition = "#instanceId != ''", unless = "!#result.success")
    public ResponseModel findDetailsByInstanceId(@ApiParam(name = "instanceId", value = "指定的表单实例编号") String instanceId) {
        // This cache key has no underscore, but its prefix still differs from findDetailsById_, so
        // the two lookups never share an entry in the activity cache. An error response is not
        // cached here either.
        try {
            // A successful result stays cached per instance id until any create clears the whole
            // activity cache, so a newly created activity shows up on the next query.
            Set<InstanceActivityEntity> instanceActivities = instanceActivityService.findDetailsByInstanceId(instanceId);
            return buildHttpReslutW(instanceActivities, new String[]{"template", "creator", "modifyer", "previousActivity", "instance", "templateVisibility", "previousActivity"});
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

}
