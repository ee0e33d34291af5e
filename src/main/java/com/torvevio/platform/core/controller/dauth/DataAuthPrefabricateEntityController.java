/*
 * Exposes REST endpoints under /v1/nebula/dataAuthPrefabricate for managing data-permission
 * prefabricated values: creating and updating them from a JSON string plus an optional Groovy
 * script, deleting them, toggling their status, and several lookups. Each handler forwards its
 * request parameters straight to DataAuthPrefabricateEntityService and wraps the return value with
 * a BaseController result builder. On a RuntimeException it logs the error and returns the
 * builder's exception response instead. The shared state is the injected service and the constant
 * property list passed with some entity results, and no handler depends on another being called
 * first.
 */
package com.torvevio.platform.core.controller.dauth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.dauth.DataAuthPrefabricateEntity;
import com.torvevio.platform.core.service.dauth.DataAuthPrefabricateEntityService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * 数据权限预制值
 */
@RestController
@RequestMapping("/v1/nebula/dataAuthPrefabricate")
public class DataAuthPrefabricateEntityController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataAuthPrefabricateEntityController.class);

    /**
     * Property names passed to buildHttpResultW with entity results. create,
     * findByNameLikeOnlyExpand, findByAuthTypeCodeOnlyEnable and findByConditions pass this list,
     * while update and updateStatusById pass none.
     */
    private static final String[] COMMON_PORPS = {"authType"};

    @Autowired
    private DataAuthPrefabricateEntityService dataAuthPrefabricateEntityService;

    /**
     * Both type and value are required. A missing parameter, or a type that is not an integer, is
     * rejected by Spring's parameter binding before this method runs, so the catch below never
     * sees it.
     */
    @ApiOperation("获取数据返回类型")
    @GetMapping("/findDataType")
    public ResponseModel findDataType(
            @ApiParam(name = "预制值类型") @RequestParam("type") Integer type,
            @ApiParam(name = "预制值值") @RequestParam("value") String value) {
        try {
            // The service's plain string answer goes through buildHttpResult, which takes no
            // property list.
            String returnType = dataAuthPrefabricateEntityService.findDataType(type, value);
            return this.buildHttpResult(returnType);
        } catch (RuntimeException e) {
            // Every handler in this controller follows the same pattern: log with the stack trace,
            // then convert. Only RuntimeException is caught, so an Error propagates to Spring
            // unhandled.
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("新建预制值信息")
    @PostMapping("")
    public ResponseModel create(@ApiParam(name = "新建预制值信息") @RequestParam String entityStr,
                                @ApiParam(name = "groovy脚本")  @RequestParam(required = false) String scriptContent) {
        try {
            // entityStr is a JSON text request parameter, not a request body. If the JSON is
            // malformed, fastjson throws JSONException, which is a RuntimeException and so ends up
            // in the catch below.
            DataAuthPrefabricateEntity entity = JSON.parseObject(entityStr, DataAuthPrefabricateEntity.class);
            // scriptContent is optional, so it may be null here and is forwarded unchanged.
            DataAuthPrefabricateEntity result = this.dataAuthPrefabricateEntityService.create(entity, scriptContent);
            return this.buildHttpResultW(result, COMMON_PORPS);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("更新预制值信息")
    @PutMapping("")
    public ResponseModel update(
            @ApiParam(name = "更新预制值信息") @RequestParam String entityStr,
            @ApiParam(name = "groovy脚本") @RequestParam(required = false) String scriptContent) {
        try {
            // The JSON is parsed the same way as in create, so malformed input takes the same
            // error path.
            DataAuthPrefabricateEntity entity = JSON.parseObject(entityStr, DataAuthPrefabricateEntity.class);
            DataAuthPrefabricateEntity result = this.dataAuthPrefabricateEntityService.update(entity, scriptContent);
            // Unlike create, no property list is passed with the updated entity.
            return this.buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("删除预制值信息")
    @DeleteMapping("")
    public ResponseModel delete(@ApiParam(name = "删除预制值信息") @RequestParam("id") String id) {
        try {
            // Nothing returned by deleteById is used, so success is reported with the empty
            // buildHttpResult() response.
            this.dataAuthPrefabricateEntityService.deleteById(id);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("更新状态启用与禁用")
    @PutMapping("/updateStatusById")
    public ResponseModel updateStatusById(
            @ApiParam(name = "更新状态启用与禁用") @RequestParam("id") String id,
            @ApiParam(name = "tstatus", value = "状态符1：正常；0：禁用/废除") @RequestParam(name = "tstatus") Integer tstatus) {
        try {
            // tstatus is documented as 1 for normal and 0 for disabled, but the controller
            // forwards any integer without checking it.
            DataAuthPrefabricateEntity result = this.dataAuthPrefabricateEntityService.updateStatusById(id, tstatus);
            return this.buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
    
    @ApiOperation("按预制值名称查询信息（模糊查询），只显示扩展信息")
    @GetMapping("/findByNameLikeOnlyExpand")
    public ResponseModel findByNameLikeOnlyExpand(@ApiParam(name = "按预制值名称查询信息（模糊查询），只显示扩展信息") @RequestParam(value = "name", required = false) String name) {
        try {
            // name is optional, so null reaches the service when the parameter is omitted.
            List<DataAuthPrefabricateEntity> results = this.dataAuthPrefabricateEntityService.findByNameLikeOnlyExpand(name);
            return this.buildHttpResultW(results, COMMON_PORPS);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("按照关联种类code信息查询信息，只显示启用状态的信息")
    @GetMapping("/findByAuthTypeCodeOnlyEnable")
    public ResponseModel findByAuthTypeCodeOnlyEnable(@ApiParam(name = "按照关联种类code信息查询信息，只显示启用状态的信息") @RequestParam("code") String code) {
        try {
            // code is required, so a request without it is rejected by Spring before this method
            // runs.
            List<DataAuthPrefabricateEntity> results = this.dataAuthPrefabricateEntityService.findByAuthTypeCodeOnlyEnable(code);
            return this.buildHttpResultW(results, COMMON_PORPS);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("获取扩展的预制值信息")
    @GetMapping("/findPrefabricate")
    public ResponseModel findByConditions(@ApiParam(name = "name", value = "扩展预制值名称", required = false) @RequestParam(required = false, name = "name") String name,
                                          @ApiParam(name = "code", value = "扩展预制值编号", required = false) @RequestParam(required = false, name = "code") String code,
                                          @ApiParam(name = "type", value = "类型", required = false) @RequestParam(required = false, name = "type") Integer type,
                                          @ApiParam(name = "tstatus", value = "状态", required = false) @RequestParam(required = false, name = "tstatus") Integer tstatus,
                                         @PageableDefault(50) Pageable pageable) {
        try {
            // Every filter is optional and may reach the service as null. The pageable defaults to
            // 50 rows per page, so a request like ?name=x with no page or size asks for page 0
            // holding up to 50 rows. Note that the service takes pageable first, ahead of the
            // filters.
            Page<DataAuthPrefabricateEntity> results = this.dataAuthPrefabricateEntityService.findByConditions(pageable, name, code, type, tstatus);
            return this.buildHttpResultW(results, COMMON_PORPS);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("获取所有内置和扩展的预制值信息")
    @GetMapping("/findAll")
    public ResponseModel findAll() {
        try {
            // This method and the two below it get fastjson JSONArray or JSONObject values from
            // the service and wrap them with buildHttpResult, which takes no property list.
            JSONArray result = this.dataAuthPrefabricateEntityService.findAll();
            return this.buildHttpResult(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据关联种类innerValue，获取内置预制值信息")
    @GetMapping("/findByAuthTypeInnerValue")
    public ResponseModel findByAuthTypeInnerValue(@ApiParam(name = "根据关联种类innerValue，获取内置预制值信息" ) @RequestParam("innerValue") Integer innerValue) {
        try {
            // innerValue is a required Integer, so a non-numeric value fails in Spring's binding
            // before the service is called.
            JSONArray result = this.dataAuthPrefabricateEntityService.findByAuthTypeInnerValue(innerValue);
            return this.buildHttpResult(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据预制值paramKey标识，获取扩展预制值信息")
    @GetMapping("/findByParamKey")
    public ResponseModel findByParamKey(@ApiParam(name = "根据预制值paramKey标识，获取扩展预制值信息") @RequestParam("paramKey") String paramKey) {
        try {
            JSONObject result = this.dataAuthPrefabricateEntityService.findByParamKey(paramKey);
            return this.buildHttpResult(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
