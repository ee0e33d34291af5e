/*
 * Exposes data-view groups over HTTP. Each handler passes its request arguments to the injected
 * DataViewGroupService and wraps the result with a response builder inherited from BaseController.
 * Every handler puts the service call and the response building in a try block. Any exception is
 * logged with its stack trace and turned into a ResponseModel by buildHttpReslutForException, so
 * the handler returns it instead of throwing. Handlers share only the service reference and the
 * logger, so they need no call order.
 */
package com.torvevio.platform.formengine.starter.controller.dataview;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataViewGroupEntity;
import com.torvevio.platform.formengine.starter.controller.BaseController;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewGroupService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handler paths below are relative to this base path; create and update both bind to the base path
 * itself and differ only by HTTP method, POST versus PATCH.
 */
@RestController
@RequestMapping(value = "/v1/dataViewGroups")
public class DataViewGroupController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataViewGroupController.class);
    /**
     * Spring fills this field by injection, and no handler reassigns it.
     */
    @Autowired
    private DataViewGroupService dataViewGroupEntityService;

    @ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewGroupEntity中的基本信息以外，还可以对dataViewGroupEntity中属于OneToMany关联的明细信息一同进行创建" +
            "注意：创建操作传入的dataViewGroupEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。" +
            "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
    )
    @PostMapping
    public ResponseModel create(
            @RequestBody @ApiParam(
                    name = "dataViewGroupEntity",
                    value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewGroupEntity中的基本信息以外，还可以对dataViewGroupEntity中属于OneToMany关联的明细信息一同进行创建" +
                            "注意：创建操作传入的dataViewGroupEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。" +
                            "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
            )
            DataViewGroupEntity dataViewGroupEntity
    ) {
        try {
            // The entity is bound from the JSON request body, and the second argument is always
            // the literal false. The response wraps the entity the service returns, not the object
            // that was submitted.
            DataViewGroupEntity current = this.dataViewGroupEntityService.create(dataViewGroupEntity, false);
            return this.buildHttpReslutW(current);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程" +
            "注意：修改操作传入的dataViewGroupEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。" +
            "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
    )
    @PatchMapping
    public ResponseModel update(
            @RequestBody @ApiParam(
                    name = "dataViewGroupEntity",
                    value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程" +
                            "注意：修改操作传入的dataViewGroupEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。" +
                            "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
            )
            DataViewGroupEntity dataViewGroupEntity
    ) {
        try {
            // Unlike create, update passes only the entity, with no flag, and the service's
            // returned entity is what goes into the response.
            DataViewGroupEntity current = this.dataViewGroupEntityService.update(dataViewGroupEntity);
            return this.buildHttpReslutW(current);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "按照数据源id查询DataViewGroupEntity")
    @RequestMapping(value = "/findByDataSource", method = RequestMethod.GET)
    public ResponseModel findByDataSource(
            @RequestParam(value = "dataSourceId")
            @ApiParam(value = "数据源id")
            String dataSourceId
    ) {
        // dataSourceId is a required parameter, so Spring rejects a request without it before this
        // method runs, and that failure never reaches the catch below.
        try {
            List<DataViewGroupEntity> result = this.dataViewGroupEntityService.findByDataSource(dataSourceId);
            // The list is wrapped together with the property name dataSource inside an array;
            // findDetailsById passes the same name as a single string.
            return this.buildHttpReslutW(result, new String[]{"dataSource"});
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "按照数据源id查询DataViewGroupEntity详情")
    @RequestMapping(value = "/findDetailsByDataSource", method = RequestMethod.GET)
    public ResponseModel findDetailsByDataSource(
            @RequestParam(required = false)
            @ApiParam(value = "数据源id")
            String dataSourceId
    ) {
        // This parameter is optional, so dataSourceId is null when the query string omits it, and
        // that null goes to the service unchanged.
        try {
            List<JSONObject> result = this.dataViewGroupEntityService.findDetailsByDataSource(dataSourceId);
            // An empty property-name array is passed here, whereas findByDataSource passes
            // dataSource with its results.
            return this.buildHttpReslutW(result, new String[]{});
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。"
    )
    @RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
    public ResponseModel findDetailsById(
            @RequestParam(value = "id")
            @ApiParam(value = "主键")
            String id
    ) {
        try {
            // No null check happens here, so whatever the service returns for an unknown id is
            // handed straight to buildHttpReslutW.
            DataViewGroupEntity result = this.dataViewGroupEntityService.findDetailsById(id);
            return this.buildHttpReslutW(result, "dataSource");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "将某视图移动至新的分组下")
    @RequestMapping(value = "/moveGroup", method = RequestMethod.PATCH)
    public ResponseModel moveGroup(
            @RequestParam(value = "dataViewId")
            @ApiParam(value = "数据视图ID")
                    String dataViewId,
            @RequestParam(value = "dataViewGroupId")
            @ApiParam(value = "移至分组ID")
                    String dataViewGroupId
    ) {
        try {
            // Both ids are required and are forwarded in order, view id first and then target
            // group id. buildHttpReslut is called with no data, so a successful move returns no
            // payload.
            this.dataViewGroupEntityService.moveGroup(dataViewId, dataViewGroupId);
            return buildHttpReslut();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }



}
