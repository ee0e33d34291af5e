/*
 * Serves read-only lookups of administrative regions over HTTP under /v1/nebula/regions. Each of
 * the three endpoints passes its request input straight to the injected region service and wraps
 * the returned value with the inherited buildHttpResult. All three share one error path: any
 * RuntimeException from the service is logged with its stack trace and turned into a response by
 * buildHttpResultForException, so it does not propagate out of the controller.
 */
package com.torvevio.platform.user.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user.common.service.region.AdministrativeRegionEntityService;
import com.torvevio.platform.user.common.vo.AdministrativeRegionVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/v1/nebula/regions")
public class AdministrativeRegionEntityController extends BaseController{
    /**
     * One logger for the whole class, used only in the catch blocks of the endpoints.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AdministrativeRegionEntityController.class);

    /**
     * Spring injects this service by field, and every endpoint calls it, so it must be set before
     * any request is handled.
     */
    @Autowired
    private AdministrativeRegionEntityService administrativeRegionEntityService;

    /**
     * 按照AdministrativeRegionEntity实体中的（id）主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。
     *
     * @param id 当前实体的主键
     * @return 当前实体的主键权构成的实体表单的明细数据
     */
    @ApiOperation(value = "按照AdministrativeRegionEntity实体中的（id）主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
    @GetMapping(value = "/entity/findDetailsById")
    public ResponseModel findDetailsById(@RequestParam(value = "id")
                                         @ApiParam(value = "主键") String id) {
        // Spring binds the required id parameter before this body runs, so a request without it
        // never reaches the service call.
        try {
            AdministrativeRegionVo result = this.administrativeRegionEntityService.findDetailsById(id);
            return this.buildHttpResult(result);
        } catch (RuntimeException re) {
            // Passing the exception object as well as its message keeps the stack trace in the
            // log, which the error response built next may not carry.
            LOGGER.error(re.getMessage(), re);
            return this.buildHttpResultForException(re);
        }
    }

    /**
     * 组合查询
     *
     * @param vo 组合查询的条件数据
     * @return 满足条件的集合
     */
    @ApiOperation(value = "组合查询")
    @PostMapping(value = "/findByConditions")
    public ResponseModel findByConditions(@RequestBody
                                          @ApiParam(value = "查询条件") AdministrativeRegionVo vo) {
        try {
            // The whole JSON body becomes the condition object, and the service decides which of
            // its fields act as filters.
            List<AdministrativeRegionVo> regionVos = this.administrativeRegionEntityService.findByConditions(vo);
            return this.buildHttpResult(regionVos);
        } catch (RuntimeException re) {
            LOGGER.error(re.getMessage(), re);
            return this.buildHttpResultForException(re);
        }
    }

    /**
     * 根据层级查询集合对象，结果不包含任何父子关系
     *
     * @param regionLevel 层级
     * @return 满足条件的集合
     */
    @ApiOperation(value = "根据层级查询,结果不包含任何父子关系")
    @RequestMapping(value = "/entity/findByRegionLevel", method = {RequestMethod.GET})
    public ResponseModel findByRegionLevel(@RequestParam(value = "regionLevel")
                                           @ApiParam(value = "查询条件") Integer regionLevel) {
        // regionLevel is bound as an Integer, so a non-numeric value fails in Spring's type
        // conversion before this try block runs.
        try {
            // The result is a Set, so regions that are equal under the Vo's equals appear only
            // once in the response.
            Set<AdministrativeRegionVo> regionVos = this.administrativeRegionEntityService.findByRegionLevel(regionLevel);
            return this.buildHttpResult(regionVos);
        } catch (RuntimeException re) {
            LOGGER.error(re.getMessage(), re);
            return this.buildHttpResultForException(re);
        }
    }

}
