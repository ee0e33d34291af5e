/*
 * Exposes REST endpoints under /v1/nebula/dataViewVerticals for vertical data-permission
 * definitions. One saves a set of definitions for a single permission id, and the other reads them
 * back by permission code. Each handler calls DataAuthVerticalService once and follows the same
 * log-then-convert handling of RuntimeException used by the other controllers.
 */
package com.torvevio.platform.core.controller.dauth;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalEntity;
import com.torvevio.platform.core.service.dauth.DataAuthVerticalService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据纵向权限定义控制器
 */
@RestController
@RequestMapping("/v1/nebula/dataViewVerticals")
public class DataAuthVerticalController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataAuthVerticalController.class);

    @Autowired
    private DataAuthVerticalService dataAuthVerticalService;

    @PostMapping("")
    @ApiOperation("保存纵向权限")
    public ResponseModel save(
            @RequestParam @ApiParam("权限ID") String authId,
            @RequestBody @ApiParam("纵向权限") Set<DataAuthVerticalEntity> authVerticals) {
        try {
            Set<DataAuthVerticalEntity> verticals = dataAuthVerticalService.save(authId, authVerticals);
            // The property names passed here include the nested path authRelations.relation.
            return this.buildHttpResultW(verticals, "dataAuth", "authRelations", "authRelations.relation", "preRule", "authType");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据数据权限编码code，获取纵向权限详情")
    @RequestMapping(value = "/findDetailsByAuthCode", method = RequestMethod.GET)
    public ResponseModel findDetailsByAuthCode(@ApiParam(name = "根据数据权限编码code，获取纵向权限详情") @RequestParam("authCode") String authCode) {
        try {
            Set<DataAuthVerticalEntity> verticals = dataAuthVerticalService.findDetailsByAuthCode(authCode);
            // findDetailsByAuthCode passes the same property names as save, in a different order.
            return this.buildHttpResultW(verticals, "dataAuth", "authRelations", "preRule", "authType", "authRelations", "authRelations.relation");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
