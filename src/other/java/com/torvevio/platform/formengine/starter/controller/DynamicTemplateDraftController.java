/*
 * Exposes REST endpoints under /v1/formengine/dynamicTemplateDrafts for dynamic template drafts,
 * each of which pairs a DynamicTemplateDraftEntity with a raw JSON string. Create and update bind
 * the entity's fields from request parameters and read the JSON as the request body, then pass
 * both to DynamicTemplateDraftService. The other endpoints page through drafts by table name, load
 * one draft or only its JSON by id, or delete by id. Every handler calls the service once and
 * converts any exception into a logged error response built by the inherited BaseController
 * helpers.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.DynamicTemplateDraftEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.DynamicTemplateDraftService;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/formengine/dynamicTemplateDrafts")
public class DynamicTemplateDraftController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTemplateDraftController.class);

    @Autowired
    private DynamicTemplateDraftService dynamicTemplateDraftService;

    @ApiOperation("创建一条动态模板的草稿")
    @PostMapping("")
    public ResponseModel create(DynamicTemplateDraftEntity dynamicTemplateDraftEntity, @RequestBody @ApiParam(name = "json" , value = "动态模板的草稿json数据", required = true) String json) {
        try {
            DynamicTemplateDraftEntity current = dynamicTemplateDraftService.create(dynamicTemplateDraftEntity, json);
            return this.buildHttpReslutW(current);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * Uses the same binding split as create, with the parameters in reverse order: the draft's
     * fields come from request parameters and the new JSON from the body.
     */
    @ApiOperation("更新一条动态模板的草稿")
    @RequestMapping(value = "", method = RequestMethod.PATCH)
    public ResponseModel update(@RequestBody @ApiParam(name = "json", value = "动态模板的草稿json数据", required = true) String json, DynamicTemplateDraftEntity dynamicTemplateDraft) {
        try {
            DynamicTemplateDraftEntity current = dynamicTemplateDraftService.update(dynamicTemplateDraft, json);
            return this.buildHttpReslutW(current);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * tableName is optional, so omitting it passes null to the service. With the size default of
     * 50, a request with page=1 and no size asks for drafts 50 through 99.
     */
    @GetMapping("/findByConditions")
    @ApiOperation(value = "分页查询动态模板的草稿", notes = "页数参数为page，第一页从0开始，分页大小参数为size（默认size为50）")
    public ResponseModel findByConditions(
            @ApiParam(name = "tableName", value = "动态模板设定的数据表名") @RequestParam(value = "tableName", required = false) String tableName,
                                          @PageableDefault(value = 50) Pageable pageable
    ) {
        try {
            Page<DynamicTemplateDraftEntity> page = dynamicTemplateDraftService.findByConditions(pageable, tableName);
            // The explicitly empty String array names no relation paths for the page's content.
            return this.buildHttpReslutW(page, new String[]{});
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "按照主键进行查询明细查询", notes = "查询的明细包括当前业务表单所有的关联属性。")
    @RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
    public ResponseModel findDetailsById(@RequestParam("id") @ApiParam("主键") String id) {
        try {
            DynamicTemplateDraftEntity result = dynamicTemplateDraftService.findDetailsById(id);
            return this.buildHttpReslutW(result);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation("根据主键ID查询草稿JSON数据")
    @RequestMapping(value = "/findJsonById", method = RequestMethod.GET)
    public ResponseModel findJsonById(@RequestParam("id") @ApiParam(value = "主键" , required = true) String id){
        try {
            // Only the stored JSON string becomes the payload, not the draft entity around it.
            String json = dynamicTemplateDraftService.findJsonById(id);
            return this.buildHttpReslutW(json);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @DeleteMapping("/{id}")
    @ApiOperation("根据主键删除模版草稿")
    public ResponseModel deleteById(@PathVariable("id") @ApiParam(value = "主键" , required = true) String id){
        try {
            dynamicTemplateDraftService.deleteById(id);
            // Deletion yields no result, so the no-argument builder is used and no data is passed
            // into the response.
            return this.buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }
}
