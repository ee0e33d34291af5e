/*
 * Exposes REST endpoints under /v1/nebula/dataAuthType for the association kinds used by data
 * permissions. They save a batch of kinds from a JSON body, look one up by id, name or code,
 * change status by code and sort index, and list kinds with, without or only the built-in ones.
 * Each handler makes one DataAuthTypeEntityService call. It returns the result through
 * BaseController's builders and turns any RuntimeException into a logged exception response.
 */
package com.torvevio.platform.core.controller.dauth;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;
import com.torvevio.platform.core.service.dauth.DataAuthTypeEntityService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * 数据权限关联种类信息
 */
@RestController
@RequestMapping("/v1/nebula/dataAuthType")
public class DataAuthTypeEntityController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataAuthTypeEntityController.class);

    @Autowired
    private DataAuthTypeEntityService dataAuthTypeEntityService;

    @ApiOperation("保存关联种类")
    @RequestMapping(value = "", method = RequestMethod.POST)
    public ResponseModel save(@ApiParam(name = "关联种类信息") @RequestBody Set<DataAuthTypeEntity> entities) {
        try {
            Set<DataAuthTypeEntity> results = this.dataAuthTypeEntityService.save(entities);
            // Every entity response in this controller passes this same single extra argument to
            // buildHttpResultW.
            return this.buildHttpResultW(results, "");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据ID查询数据权限关联的关联种类")
    @GetMapping("/findById")
    public ResponseModel findById(@RequestParam("id") String id) {
        try {
            DataAuthTypeEntity dataAuthTypeEntity = dataAuthTypeEntityService.findById(id);
            return this.buildHttpResultW(dataAuthTypeEntity, "");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据名称查询数据权限关联的关联种类")
    @GetMapping("/findByName")
    public ResponseModel findByName(@RequestParam("name") String name) {
        try {
            DataAuthTypeEntity dataAuthTypeEntity = dataAuthTypeEntityService.findByName(name);
            return this.buildHttpResultW(dataAuthTypeEntity, "");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据编码查询数据权限关联的关联种类")
    @GetMapping("/findByCode")
    public ResponseModel findByCode(@RequestParam("code") String code) {
        try {
            DataAuthTypeEntity dataAuthTypeEntity = dataAuthTypeEntityService.findByCode(code);
            return this.buildHttpResultW(dataAuthTypeEntity, "");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据code信息，删除数据权限关联的关联种类（内置关联种类不能被删除）")
    @GetMapping("/updateStatusByCodeAndSortIndex")
    public ResponseModel updateStatusByCodeAndSortIndex(@RequestParam("code") String code,
                                          @RequestParam("sortIndex") Integer sortIndex) {
        try {
            dataAuthTypeEntityService.updateStatusByCodeAndSortIndex(code,sortIndex);
            // Nothing returned by the service is used here, so success is the bare
            // buildHttpResult() response.
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * The three listing endpoints differ only in which service query they call: all kinds
     * including built-in ones, all kinds except built-in ones, or built-in kinds only.
     */
    @ApiOperation("查询本项目区域中的全部数据权限关联的关联种类")
    @GetMapping("/findAllWithInnerAuthType")
    public ResponseModel findAllWithInnerAuthType() {
        try {
            List<DataAuthTypeEntity> results = dataAuthTypeEntityService.findAllWithInnerAuthType();
            return this.buildHttpResultW(results, "");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("查询本项目区域中的全部数据权限关联的关联种类（排除内置关联种类）")
    @GetMapping("/findAllWithoutInnerAuthType")
    public ResponseModel findAllWithoutInnerAuthType() {
        try {
            List<DataAuthTypeEntity> results = dataAuthTypeEntityService.findAllWithoutInnerAuthType();
            return this.buildHttpResultW(results, "");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("查询所有内置关联种类")
    @GetMapping("/findAllInnerAuthType")
    public ResponseModel findAllInnerAuthType() {
        try {
            List<DataAuthTypeEntity> results = dataAuthTypeEntityService.findAllInnerAuthType();
            return this.buildHttpResultW(results, "");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
