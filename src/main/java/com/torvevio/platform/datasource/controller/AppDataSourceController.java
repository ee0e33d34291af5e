/*
 * Exposes REST endpoints under /v1/appDataSource for creating, updating and deleting app data
 * source records, for reading them by id, by app code or all at once, and for changing a record's
 * status. Every handler follows the same pattern: it delegates to the service, wraps the result in
 * the response listener's success format, and on any RuntimeException logs it and returns the
 * listener's failure format instead. Service errors therefore reach the client as a normal
 * response body rather than as an error status raised by Spring.
 */
package com.torvevio.platform.datasource.controller;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.datasource.entity.AppDataSource;
import com.torvevio.platform.datasource.event.HttpResponseEventListener;
import com.torvevio.platform.datasource.service.AppDataSourceService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用于对AppDataSource实体模型提供的扩展封装Controller接口<br/>
 * 该类提供了如下几类基本的接口： 1、用于对AppDataSource以主键为基础的--增、删、改、查 2、用于对AppDataSource以应用编号为基础的--条件查询
 *
 */
@RestController
@RequestMapping(value = "/v1/appDataSource")
public class AppDataSourceController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppDataSourceController.class);

    /**
     * AppDataSource应用模型的service操作用于和数据库进行交互
     */
    @Autowired
    private AppDataSourceService appDataSourceService;

    /**
     * Http调用的返回值处理接口
     */
    @Autowired
    private HttpResponseEventListener httpResponseListener;

    @ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建AppDataSource中的基本信息以外，还可以对AppDataSource中属于OneToMany关联的明细信息一同进行创建"
            + "注意：基于（AppDataSource）模型的创建操作传入的AppDataSourceJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。"
            + "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
    @PostMapping(value = "")
    public JSON create(@ApiParam(value = "应用数据源") @RequestBody AppDataSource appDataSource) {
        try {
            // The entity returned by the service, with its assigned key, is what gets wrapped, not
            // the request body.
            AppDataSource current = appDataSourceService.create(appDataSource);
            return httpResponseListener.onHttpSuccessResponse(current);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return httpResponseListener.onHttpFailResponse(e);
        }
    }

    @ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建AppDataSource中的基本信息以外，还可以对AppDataSource中属于OneToMany关联的明细信息一同进行创建"
            + "注意：基于（AppDataSource）模型的创建操作传入的AppDataSourceJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。"
            + "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
    @PutMapping("")
    public JSON update(@ApiParam(value = "应用数据源") @RequestBody AppDataSource appDataSource) {
        try {
            AppDataSource current = this.appDataSourceService.update(appDataSource);
            // The client receives the entity as the service returns it, not the body it sent.
            return this.httpResponseListener.onHttpSuccessResponse(current);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return httpResponseListener.onHttpFailResponse(e);
        }
    }

    @ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建AppDataSource中的基本信息以外，还可以对AppDataSource中属于OneToMany关联的明细信息一同进行创建"
            + "注意：基于（AppDataSource）模型的创建操作传入的AppDataSourceJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。"
            + "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
    @DeleteMapping(value = "")
    public JSON delete(@ApiParam(value = "删除数据的主键") String id) {
        try {
            this.appDataSourceService.delete(id);
            // Delete has no data to return, so the success payload is built from null.
            return this.httpResponseListener.onHttpSuccessResponse(null);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return httpResponseListener.onHttpFailResponse(e);
        }
    }

    @ApiOperation(value = "相关的查询过程，http接口。通过主键进行数据的查询")
    @GetMapping("/{id}")
    public JSON findById(@PathVariable("id") @ApiParam(name = "id", value = "主键") String id) {
        try {
            // id comes from the URL path segment, e.g. GET /v1/appDataSource/abc passes abc.
            AppDataSource current = this.appDataSourceService.findById(id);
            return this.httpResponseListener.onHttpSuccessResponse(current);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.httpResponseListener.onHttpFailResponse(e);
        }
    }

    @ApiOperation(value = "按照AppDataSource实体中的（appCode）编号进行查询")
    @RequestMapping(value = "/findByCode", method = RequestMethod.GET)
    public JSON findByCode(
            @RequestParam(value = "appCode") @ApiParam(value = "厂商编号") String appCode) {
        try {
            // appCode is a required query parameter, so Spring rejects a request without it before
            // this method runs and that case never reaches the catch below.
            AppDataSource result = appDataSourceService.findByAppCode(appCode);
            return httpResponseListener.onHttpSuccessResponse(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return httpResponseListener.onHttpFailResponse(e);
        }
    }

    @ApiOperation(value = "状态修改 1:激活,2:禁用")
    @PatchMapping(value = "/updateStatus")
    public JSON updateStatus(@RequestParam(value = "status") @ApiParam(value = "状态") Integer status,
                             @RequestParam(value = "appCode") @ApiParam(value = "应用编号") String appCode) {
        try {
            // The service takes appCode first and status second, the reverse of the request
            // parameters' order; status is passed on here without any range check.
            appDataSourceService.updateStatus(appCode, status);
            return httpResponseListener.onHttpSuccessResponse(null);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return httpResponseListener.onHttpFailResponse(e);
        }
    }

    @ApiOperation(value = "相关的查询过程，http接口。")
    @GetMapping("/findAll")
    public JSON findAll() {
        try {
            List<AppDataSource> result = appDataSourceService.findAll();
            // Whatever list the service returns, an empty one included, is wrapped as a success.
            return httpResponseListener.onHttpSuccessResponse(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return httpResponseListener.onHttpFailResponse(e);
        }
    }


}
