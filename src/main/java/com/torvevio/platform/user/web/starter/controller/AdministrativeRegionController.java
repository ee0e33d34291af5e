/*
 * Serves administrative regions over HTTP under a versioned base path by handing each request to
 * the injected region service and wrapping the reply with the ResponseModel builders inherited
 * from BaseController. Every handler has the same shape: one service call, one builder call on the
 * result, and a catch of any RuntimeException that turns it into an error ResponseModel so the
 * exception does not propagate. Read endpoints look regions up by id, code, level, parent,
 * organisation or a set of optional conditions. Write endpoints create a region or change the
 * organisation mapping level. The controller keeps no request state of its own; it holds only the
 * logger and the service reference.
 */
package com.torvevio.platform.user.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user.common.service.region.AdministrativeRegionService;
import com.torvevio.platform.user.common.vo.AdministrativeRegionVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/v1/nebula/regions")
public class AdministrativeRegionController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdministrativeRegionController.class);

    /**
     * Spring injects this field, and every handler calls through it.
     */
    @Autowired
    private AdministrativeRegionService administrativeRegionService;

    @PostMapping
    @ApiOperation("新增行政区域")
    public ResponseModel create(@RequestBody AdministrativeRegionVo region) {
        // The response carries the region returned by the service, not the request body, so the
        // client sees whatever values the service sets when it saves. The extra "parent" argument
        // is passed to the inherited builder unchanged.
        try {
            AdministrativeRegionVo dbRegion = this.administrativeRegionService.create(region);
            return super.buildHttpResultW(dbRegion, "parent");
        } catch (RuntimeException e) {
            // Logging with the throwable keeps the stack trace on the server, while the client
            // gets the converted error model.
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @PatchMapping("updateOrgMappingLevel")
    @ApiOperation(value = "更新组织机构关联层级", notes = "关联层级:1、省 2、市 3、区县")
    public ResponseModel updateOrgMappingLevel(
            @RequestParam @ApiParam("关联层级") Integer level) {
        // The level parameter is required, so Spring rejects a request that omits it before this
        // block runs, and the catch never sees that case.
        try {
            this.administrativeRegionService.updateOrgMappingLevel(level);
            // The reply echoes the level the client sent. It does not re-read the stored value,
            // which is what findOrgMappingLevel does.
            return super.buildHttpResultW(level);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @GetMapping("findOrgMappingLevel")
    @ApiOperation("获取组织机构关联层级")
    public ResponseModel findOrgMappingLevel() {
        try {
            Integer level = this.administrativeRegionService.findOrgMappingLevel();
            return super.buildHttpResultW(level);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(
        "按照AdministrativeRegionEntity实体中的（id）主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。"
    )
    @GetMapping("/findDetailsById")
    public ResponseModel findDetailsById(@RequestParam("id") @ApiParam("主键") String id) {
        try {
            // The details variant and findById below differ only in the service method they call;
            // both wrap the result with buildHttpResult rather than the W variant.
            AdministrativeRegionVo result = this.administrativeRegionService.findDetailsById(id);
            return super.buildHttpResult(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation("按照AdministrativeRegionEntity实体中的（id）主键进行查询，不带出明细记录。")
    @GetMapping("/findById")
    public ResponseModel findById(@RequestParam("id") @ApiParam("主键") String id) {
        try {
            AdministrativeRegionVo result = this.administrativeRegionService.findById(id);
            return super.buildHttpResult(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation("组合查询")
    @GetMapping("/findByConditions")
    public ResponseModel findByConditions(
        @RequestParam(required = false) @ApiParam("区域名称") String regionName,
        @RequestParam(required = false) @ApiParam("区域编码") String regionCode,
        @RequestParam(required = false) @ApiParam("经度") String longitude,
        @RequestParam(required = false) @ApiParam("纬度") String latitude
    ) {
        try {
            // The map always holds all four keys, even for omitted parameters. For example, a
            // request with only regionName=A gives {regionName=A, regionCode=null, longitude=null,
            // latitude=null}, and the service decides how to treat the null entries.
            Map<String, Object> conditions = new HashMap<>();
            conditions.put("regionName", regionName);
            conditions.put("regionCode", regionCode);
            conditions.put("longitude", longitude);
            conditions.put("latitude", latitude);
            List<AdministrativeRegionVo> regionVos = this.administrativeRegionService.findByConditions(conditions);
            return super.buildHttpResult(regionVos);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据层级查询,结果不包含任何父子关系")
    @GetMapping("/findByRegionLevel")
    public ResponseModel findByRegionLevel(@RequestParam("regionLevel") @ApiParam("查询条件") Integer regionLevel) {
        try {
            // The service returns a Set here rather than a List, and it is wrapped as returned.
            Set<AdministrativeRegionVo> regionVos = this.administrativeRegionService.findByRegionLevel(regionLevel);
            return super.buildHttpResult(regionVos);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @GetMapping("findByOrgId")
    @ApiOperation("根据组织ID查询关联的行政区域")
    public ResponseModel findByOrgId(@RequestParam @ApiParam("组织机构ID") String orgId) {
        try {
            // orgId is a required parameter, so a missing value is rejected by Spring before the
            // service is called.
            List<AdministrativeRegionVo> regions = this.administrativeRegionService.findByOrgId(orgId);
            return super.buildHttpResultW(regions);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @GetMapping("findByParent")
    @ApiOperation(value = "根据父ID查询子区域", notes = "如果不传父ID，则返回最顶层的区域")
    public ResponseModel findByParent(@RequestParam(required = false) @ApiParam("父级ID，可以为空") String parentId) {
        try {
            // When the parameter is absent, parentId is null and goes straight to the service,
            // which the operation notes tie to returning the top-level regions.
            List<AdministrativeRegionVo> regions = this.administrativeRegionService.findByParent(parentId);
            return super.buildHttpResultW(regions);
        } catch (RuntimeException e) {
            // Unlike the earlier handlers, this one converts the exception without logging it.
            return super.buildHttpResultForException(e);
        }
    }

    @GetMapping("findByCode")
    @ApiOperation("根据编码获取行政区域")
    public ResponseModel findByCode(@RequestParam @ApiParam("区域编码") String code) {
        try {
            AdministrativeRegionVo region = this.administrativeRegionService.findByCode(code);
            return super.buildHttpResultW(region);
        } catch (RuntimeException e) {
            // This catch also skips logging. The code parameter is required, so a missing code is
            // rejected by Spring and never reaches this block.
            return super.buildHttpResultForException(e);
        }
    }


}
