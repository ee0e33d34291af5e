/*
 * Serves read-only lookups of the pages belonging to a page flow: all pages of a flow, or one page
 * by id or by its code within a flow. Each endpoint delegates to PageService and wraps the result
 * with buildHttpResultW. The three detail lookups pass the shared PAGE_PROPERTIES_W names, while
 * findByPageFlowCode passes none, matching its description of returning pages without associated
 * data. RuntimeExceptions are logged and turned into the response by buildHttpResultForException.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.PageEntity;
import com.torvevio.platform.kuiper.starter.service.PageService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "PageController", tags = "页面流页面数据功能业务模型的MVC Controller层实现")
@RestController
@RequestMapping("/v1/kuiper/pages")
public class PageController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PageController.class);

    @Autowired
    private PageService pageService;

    /**
     * Property names "pageFlow" and "events" handed to buildHttpResultW by every detail endpoint
     * in this class, so editing this array affects all three of them together.
     */
    private static final String[] PAGE_PROPERTIES_W = new String[] { "pageFlow", "events" };

    /**
     * Returns the pages of one flow as a Set. Entries that are equal under PageEntity equality
     * collapse, and the Set type promises no order.
     */
    @GetMapping("findDetailsByPageFlowCode")
    @ApiOperation("按照页面流编码进查询页面列表详情")
    public ResponseModel findDetailsByPageFlowCode(@ApiParam(name = "pageFlowCode", value = "指定的页面编码", required = true) @RequestParam(value = "pageFlowCode") String pageFlowCode) {
        try {
            Set<PageEntity> result = pageService.findDetailsByPageFlowCode(pageFlowCode);
            return buildHttpResultW(result, PAGE_PROPERTIES_W);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The lookup key is the page's own id, so no page flow code is needed, unlike
     * findDetailsByCodeAndPageFlowCode.
     */
    @GetMapping("findDetailsById")
    @ApiOperation(value = "按照数页面ID进行查询明细查询，查询的明细包含页面下的所有关联信息")
    public ResponseModel findDetailsById(
            @ApiParam(value = "页面ID", required = true) @RequestParam(value = "id") String id) {
        try {
            PageEntity result = pageService.findDetailsById(id);
            return buildHttpResultW(result, PAGE_PROPERTIES_W);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * A page code is resolved only together with its page flow code. Both parameters are required,
     * so a request missing either is rejected by Spring before the service is called.
     */
    @GetMapping("findDetailsByCodeAndPageFlowCode")
    @ApiOperation(value = "根据页面流code和页面code查询详情，查询的明细包含页面下的所有关联信息")
    public ResponseModel findDetailsByCodeAndPageFlowCode(
            @ApiParam(name = "code", value = "指定的页面编码", required = true) @RequestParam(value = "code") String code,
            @ApiParam(name = "pageFlowCode", value = "指定的页面流编码", required = true) @RequestParam(value = "pageFlowCode") String pageFlowCode) {
        try {
            PageEntity result = pageService.findDetailsByCodeAndPageFlowCode(code, pageFlowCode);
            return buildHttpResultW(result, PAGE_PROPERTIES_W);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Lighter counterpart of findDetailsByPageFlowCode. The result is wrapped with no property
     * names, which the operation description pairs with leaving out associations and file content.
     */
    @GetMapping("findByPageFlowCode")
    @ApiOperation(value = "按照数页面流编码进行查询，查询的明细不包含关联信息以及文件内容")
    public ResponseModel findByPageFlowCode(@ApiParam(value = "页面流编码", required = true) @RequestParam(value = "pageFlowCode") String pageFlowCode) {
        try {
            Set<PageEntity> result = pageService.findByPageFlowCode(pageFlowCode);
            return buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
