/*
 * Exposes REST endpoints for dynamic template drafts: create, update, paged search by table name,
 * detail lookup and raw JSON lookup by id, and delete. Each endpoint passes its input directly to
 * DynamicTemplateDraftService and wraps the result with BaseController helpers. Any
 * RuntimeException is logged with its stack trace and turned into an error response instead of
 * propagating.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.DynamicTemplateDraftEntity;
import com.torvevio.platform.kuiper.starter.service.DynamicTemplateDraftService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 动态模版草稿信息
 */
@RestController
@RequestMapping("/v1/kuiper/dynamicTemplateDrafts")
public class DynamicTemplateDraftController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTemplateDraftController.class);

    @Autowired
    private DynamicTemplateDraftService dynamicTemplateDraftService;

    /**
     * The entity's fields bind from request parameters while the request body is read as one raw
     * JSON string. Both go to the service, and the draft it returns is wrapped in the response.
     */
    @ApiOperation("创建一条动态模板的草稿")
    @PostMapping("")
    public ResponseModel create(DynamicTemplateDraftEntity dynamicTemplateDraftEntity, @RequestBody @ApiParam(name = "json", value = "动态模板的草稿json数据", required = true) String json) {
        try {
            final DynamicTemplateDraftEntity current = this.dynamicTemplateDraftService.create(dynamicTemplateDraftEntity, json);
            return this.buildHttpResultW(current);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * This uses the same binding split as create, with the parameters in reverse order, so the
     * entity comes from request parameters and not from the JSON body.
     */
    @ApiOperation("更新一条动态模板的草稿")
    @PatchMapping("")
    public ResponseModel update(@RequestBody @ApiParam(name = "json", value = "动态模板的草稿json数据", required = true) String json, DynamicTemplateDraftEntity dynamicTemplateDraft) {
        try {
            final DynamicTemplateDraftEntity current = this.dynamicTemplateDraftService.update(dynamicTemplateDraft, json);
            return this.buildHttpResultW(current);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * tableName is optional and reaches the service as null when absent. Without page or size
     * parameters, the request gets page 0 with 50 rows, per PageableDefault.
     */
    @GetMapping("/findByConditions")
    @ApiOperation(value = "分页查询动态模板的草稿", notes = "页数参数为page，第一页从0开始，分页大小参数为size（默认size为50）")
    public ResponseModel findByConditions(
            @ApiParam(name = "tableName", value = "动态模板设定的数据表名") @RequestParam(value = "tableName", required = false) String tableName,
            @PageableDefault(50) Pageable pageable) {
        try {
            final Page<DynamicTemplateDraftEntity> page = this.dynamicTemplateDraftService.findByConditions(pageable, tableName);
            return this.buildHttpResultW(page);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Returns the draft together with its associated properties as loaded by the service. A
     * request missing the id parameter is rejected by Spring before this method runs.
     */
    @ApiOperation(value = "按照主键进行查询明细查询", notes = "查询的明细包括当前业务表单所有的关联属性。")
    @GetMapping("/findDetailsById")
    public ResponseModel findDetailsById(@RequestParam("id") @ApiParam("主键") String id) {
        try {
            final DynamicTemplateDraftEntity result = this.dynamicTemplateDraftService.findDetailsById(id);
            return this.buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Returns only the stored draft JSON text for the id, not the entity, as the response payload.
     */
    @ApiOperation("根据主键ID查询草稿JSON数据")
    @GetMapping("/findJsonById")
    public ResponseModel findJsonById(@RequestParam("id") @ApiParam(value = "主键", required = true) String id) {
        try {
            String json = this.dynamicTemplateDraftService.findJsonById(id);
            return this.buildHttpResultW(json);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Unlike the other endpoints, this one takes the id from the URL path, and on success it
     * returns a result with no payload.
     */
    @DeleteMapping("/{id}")
    @ApiOperation("根据主键删除模版草稿")
    public ResponseModel deleteById(@PathVariable("id") @ApiParam(value = "主键", required = true) String id) {
        try {
            this.dynamicTemplateDraftService.deleteById(id);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
