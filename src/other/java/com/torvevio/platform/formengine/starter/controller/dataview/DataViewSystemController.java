/*
 * Exposes data-view system records over HTTP with create, update and two lookups that pass
 * straight through to the injected DataViewSystemService. Each handler wraps the service result
 * with a BaseController builder. Any exception from the call or the wrapping is logged and turned
 * into a ResponseModel by buildHttpReslutForException rather than thrown. The handlers share only
 * the service and the logger, so they can be called in any order.
 */
package com.torvevio.platform.formengine.starter.controller.dataview;

import com.torvevio.platform.formengine.entity.DataViewSystemEntity;
import com.torvevio.platform.formengine.starter.controller.BaseController;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewSystemService;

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
 * create and update sit on the base path itself and are told apart only by HTTP method, POST
 * versus PATCH. The lookups add their own sub-paths.
 */
@RestController
@RequestMapping(value = "/v1/dataViewSystems")
public class DataViewSystemController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataViewSystemController.class);
    @Autowired
    private DataViewSystemService dataViewSystemEntityService;

    @ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewSystemEntity中的基本信息以外，还可以对dataViewSystemEntity中属于OneToMany关联的明细信息一同进行创建" +
            "注意：创建操作传入的dataViewSystemEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。" +
            "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
    )
    @PostMapping
    public ResponseModel create(
            @RequestBody @ApiParam(
                    name = "dataViewSystemEntity",
                    value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewSystemEntity中的基本信息以外，还可以对dataViewSystemEntity中属于OneToMany关联的明细信息一同进行创建" +
                            "注意：创建操作传入的dataViewSystemEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。" +
                            "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
            )
            DataViewSystemEntity dataViewSystemEntity
    ) {
        try {
            // The body is bound to the entity, and the second argument is always the literal
            // false. The response is built from the entity the service returns rather than from
            // the submitted one.
            DataViewSystemEntity current = this.dataViewSystemEntityService.create(dataViewSystemEntity, false);
            return this.buildHttpReslutW(current);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程" +
            "注意：修改操作传入的dataViewSystemEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。" +
            "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
    )
    @PatchMapping
    public ResponseModel update(
            @RequestBody @ApiParam(
                    name = "dataViewSystemEntity",
                    value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程" +
                            "注意：修改操作传入的dataViewSystemEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。" +
                            "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
            )
            DataViewSystemEntity dataViewSystemEntity
    ) {
        try {
            // update passes only the entity, with no flag as in create, and its returned entity is
            // what gets wrapped.
            DataViewSystemEntity current = this.dataViewSystemEntityService.update(dataViewSystemEntity);
            return this.buildHttpReslutW(current);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "按照对应的视图查询DataViewSystemEntity")
    @RequestMapping(value = "/findByDataView", method = RequestMethod.GET)
    public ResponseModel findByDataView(
            @RequestParam(value = "dataViewId")
            @ApiParam(value = "对应的视图")
            String dataViewId
    ) {
        // dataViewId is required, so Spring rejects a request without it before this method runs,
        // and that failure is not handled by the catch below.
        try {
            List<DataViewSystemEntity> result = this.dataViewSystemEntityService.findByDataView(dataViewId);
            // The result list is wrapped with the property name dataView in an array.
            // findDetailsById passes the same name as a single string.
            return this.buildHttpReslutW(result, new String[]{"dataView"});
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
            // The id is required, and no null check is made on what the service returns, so the
            // result goes straight to buildHttpReslutW with dataView as its extra argument.
            DataViewSystemEntity result = this.dataViewSystemEntityService.findDetailsById(id);
            return this.buildHttpReslutW(result, "dataView");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }



}
