/*
 * Provides create, update, lookup, paged search and delete endpoints for page flows, each a thin
 * wrapper around PageFlowService. Create and update pass the caller's Principal, taken from
 * BaseController's getPrincipal, so the service can attribute the change. Detail reads and writes
 * wrap results with PAGE_FLOW_PROPERTIES_W, plain lookups by id or code pass no property names,
 * and the paged search passes only "pages". Every endpoint catches RuntimeException, logs it with
 * its stack trace and returns the response built by buildHttpResultForException.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.PageFlowEntity;
import com.torvevio.platform.kuiper.starter.service.PageFlowService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;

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

@Api(value = "PageFlowController", tags = "页面流功能业务模型的MVC Controller层实现")
@RestController
@RequestMapping("/v1/kuiper/pageFlows")
public class PageFlowController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PageFlowController.class);

    @Autowired
    private PageFlowService pageFlowService;

    /**
     * Besides the direct associations, the nested path "pages.events" names each page's events.
     * create, update, findDetailsById and findDetailsByCode all pass this array.
     */
    private static final String[] PAGE_FLOW_PROPERTIES_W = new String[]{"pages", "createUser", "modifyUser", "pages.events"};

    /**
     * POST on the base path itself. The JSON body is bound to a PageFlowEntity and passed with the
     * principal to the service, and the service's result, not the input, is returned.
     */
    @PostMapping("")
    @ApiOperation(value = "创建页面流", notes = "创建页面流")
    public ResponseModel create(@RequestBody PageFlowEntity pageFlow) {
        try {
            // The principal is fetched inside the try block, so a RuntimeException from
            // getPrincipal is also logged and returned as an error response.
            Principal principal = this.getPrincipal();
            PageFlowEntity result = pageFlowService.create(pageFlow, principal);
            return buildHttpResultW(result, PAGE_FLOW_PROPERTIES_W);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * No id is taken from the URL, so whatever identifies the flow to update has to come from the
     * request body.
     */
    @PatchMapping("")
    @ApiOperation(value = "更新页面流", notes = "更新页面流")
    public ResponseModel update(@RequestBody PageFlowEntity pageFlow) {
        try {
            Principal principal = this.getPrincipal();
            PageFlowEntity result = pageFlowService.update(pageFlow, principal);
            return buildHttpResultW(result, PAGE_FLOW_PROPERTIES_W);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @GetMapping("findById")
    @ApiOperation(value = "根据ID查询页面流信息（注意只有基本信息，不包括任何的关联信息）", notes = "根据ID查询页面流信息（注意只有基本信息，不包括任何的关联信息）")
    public ResponseModel findById(@ApiParam(name = "id", value = "页面流ID", required = true) @RequestParam(value = "id") String id) {
        try {
            PageFlowEntity result = pageFlowService.findById(id);
            return buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @GetMapping("findDetailsById")
    @ApiOperation(value = "按照数页面流ID进行查询明细查询，查询的明细包含页面流下的所有关联信息")
    public ResponseModel findDetailsById(@ApiParam(value = "页面流ID", required = true) @RequestParam(value = "id") String id) {
        try {
            PageFlowEntity result = pageFlowService.findDetailsById(id);
            return buildHttpResultW(result, PAGE_FLOW_PROPERTIES_W);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Counterpart of findDetailsByCode for callers that need only the base fields. The result is
     * wrapped without property names.
     */
    @GetMapping("findByCode")
    @ApiOperation(value = "根据编码查询页面流信息, 不包含关联信息", notes = "根据编码查询页面流信息, 不包含关联信息")
    public ResponseModel findByCode(@RequestParam(value = "code") @ApiParam(value = "指定的页面流编码", required = true) String code) {
        try {
            PageFlowEntity result = pageFlowService.findByCode(code);
            return buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @GetMapping("findDetailsByCode")
    @ApiOperation(value = "按照数页面流编码进行查询明细查询，查询的明细包含页面流下的所有关联信息")
    public ResponseModel findDetailsByCode(
            @ApiParam(name = "code", value = "指定的页面流编码", required = true) @RequestParam(value = "code") String code) {
        try {
            PageFlowEntity result = pageFlowService.findDetailsByCode(code);
            return buildHttpResultW(result, PAGE_FLOW_PROPERTIES_W);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @GetMapping("findByConditions")
    @ApiOperation(value = "分页查询,支持模糊查询", notes = "页数参数为page，第一页从0开始，分页大小参数为size（size默认为50）")
    public ResponseModel findByConditions(@PageableDefault(50) Pageable pageable,
                                          @ApiParam(name = "name", value = "页面流名称") @RequestParam(value = "name", required = false) String name,
                                          @ApiParam(name = "code", value = "页面流编码") @RequestParam(value = "code", required = false) String code) {
        try {
            // This entity only carries the name and code filters into findByConditions; it is
            // built fresh for every request.
            PageFlowEntity pageFlow = new PageFlowEntity();
            pageFlow.setName(name);
            pageFlow.setCode(code);
            Page<PageFlowEntity> result = pageFlowService.findByConditions(pageFlow, pageable);
            // Only "pages" is passed, a shorter list than PAGE_FLOW_PROPERTIES_W, so the paged
            // rows do not name the user properties or page events.
            return buildHttpResultW(result, "pages");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The id comes from the path; for example, DELETE /v1/kuiper/pageFlows/abc passes "abc". The
     * operation description says the flow's associated data is removed with it.
     */
    @DeleteMapping("/{id}")
    @ApiOperation("根据主键删除页面流以及关联信息")
    public ResponseModel deleteById(@ApiParam(value = "主键", required = true) @PathVariable("id") String id) {
        try {
            pageFlowService.deleteById(id);
            // Success is reported with buildHttpResult() and no data argument; any value
            // deleteById might return is not used.
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
