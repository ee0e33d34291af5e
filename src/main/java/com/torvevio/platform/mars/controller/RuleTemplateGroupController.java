/*
 * Spring REST controller that serves rule template groups under /v1/ruleTemplateGroups: a POST
 * creates a group, a PATCH updates one, and four GET lookups find groups by id, by code, by status
 * or by type. Each handler passes its input straight to the injected service, wraps what comes
 * back with buildHttpResultW, and turns a RuntimeException into an error response. The handlers
 * share only the service and the logger, so they can be called in any order.
 */
package com.torvevio.platform.mars.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.mars.entity.RuleTemplateGroupEntity;
import com.torvevio.platform.mars.service.RuleTemplateGroupEntityService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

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
 * 规则模板分组
 * 
 */
@RestController
@RequestMapping(value = "/v1/ruleTemplateGroups")
public class RuleTemplateGroupController extends BaseController {
    
    /**
     * Every handler's catch block logs the exception message together with the stack trace here,
     * so a failure is recorded even though the client only gets the wrapped error response.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleTemplateGroupController.class);

    /**
     * This service does all the work; the controller holds no other state and does no validation
     * of its own.
     */
    @Autowired
    private RuleTemplateGroupEntityService ruleTemplateGroupEntityService;

    /**
     * The group comes from the JSON request body. Per the API text, its primary key must be empty
     * and its OneToMany details may be created in the same call, while the response carries only
     * the basic fields.
     */
    @ApiOperation(value = "相关的创建过程，http接口。"
            + "请注意该创建过程除了可以创建ruleTemplateGroupEntity中的基本信息以外，还可以对ruleTemplateGroupEntity中属于OneToMany关联的明细信息一同进行创建"
            + "注意：基于（RuleTemplateGroupEntity）模型的创建操作传入的ruleTemplateGroupEntityJSON对象，其主键信息不能有值，服务端将"
            + "会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
    @PostMapping(value = "")
    public ResponseModel create(
            @RequestBody @ApiParam(
                    name = "ruleTemplateGroupEntity", value = "相关的创建过程，http接口。"
                            + "请注意该创建过程除了可以创建ruleTemplateGroupEntity中的基本信息以外，还可以对ruleTemplateGroupEntity中属于OneToMany关联的明细信息一同进行创建"
                            + "注意：基于（RuleTemplateGroupEntity）模型的创建操作传入的ruleTemplateGroupEntityJSON对象，其主键信息不能有值，服务端将"
                            + "会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") RuleTemplateGroupEntity ruleTemplateGroupEntity) {
        try {
            RuleTemplateGroupEntity current = this.ruleTemplateGroupEntityService.create(ruleTemplateGroupEntity);
            return this.buildHttpResultW(current); 
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here and in every other handler, so an Error still
            // goes out to Spring's own handling rather than being wrapped by
            // buildHttpResultForException.
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
    
    /**
     * This uses PATCH on the same empty path as create, so the HTTP method alone tells the two
     * apart. Per the API text, only the status and name are changed, and the code and supported
     * component type are kept.
     */
    @ApiOperation(value = "相关的更新过程，http接口。"
            + "请注意该更新过程只会更新在模型层被标记为了updateable的属性，"
            + "只能对状态、名称进行修改。分组的业务编号、支持的组件类型不能修改"
            + "")
    @PatchMapping(value = "")
    public ResponseModel update(
            @RequestBody @ApiParam(
                    name = "ruleTemplateGroupEntity", value = "相关的更新过程，http接口。"
                            + "请注意该更新过程只会更新在模型层被标记为了updateable的属性，"
                            + "只能对状态、名称进行修改。分组的业务编号、支持的组件类型不能修改"
                            + "") RuleTemplateGroupEntity ruleTemplateGroupEntity) {
        try {
            RuleTemplateGroupEntity current = this.ruleTemplateGroupEntityService.update(ruleTemplateGroupEntity);
            return this.buildHttpResultW(current); 
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * The id parameter is required by default, so Spring rejects a request that lacks it before
     * this method runs. Per the API text, the result includes all associated properties.
     */
    @ApiOperation(value = "按照RuleTemplateGroupEntity实体中的（id）主键进行查询"
            + "明细查询，查询的明细包括当前业务表单所有的关联属性。")
    @RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
    public ResponseModel findDetailsById(@RequestParam(value = "id") @ApiParam(value = "主键") String id) {
        try {
            RuleTemplateGroupEntity result = this.ruleTemplateGroupEntityService.findDetailsById(id);
            return this.buildHttpResultW(result); 
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
    
    
    /**
     * The code parameter is required in the same way. Whatever the service returns, including no
     * match, is wrapped without any check here.
     */
    @ApiOperation(value = "按照RuleTemplateGroupEntity实体中的（code）分组编号编号进行查询"
            + "")
    @RequestMapping(value = "/findByCode", method = RequestMethod.GET)
    public ResponseModel findByCode(@RequestParam(value = "code") @ApiParam(value = "分组编号编号") String code) {
        try {
            RuleTemplateGroupEntity result = this.ruleTemplateGroupEntityService.findByCode(code);
            return this.buildHttpResultW(result); 
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
    
    /**
     * The groupStatus parameter is optional. When it is absent, null goes to the service, which
     * per the API text then returns every group.
     */
    @ApiOperation(value = "按照分组的状态情况进行查询，并按照分类+名字的方式进行排序（只包括基本信息）"
            + "")
    @RequestMapping(value = "/findByGroupStatus", method = RequestMethod.GET)
    public ResponseModel findByGroupStatus(@RequestParam(name = "groupStatus", required = false) @ApiParam(value = "如果不传入，表示查询所有信息，并按照一直的排序规则进行排序", required = false) Integer groupStatus) {
        try {
            Set<RuleTemplateGroupEntity> result = this.ruleTemplateGroupEntityService.findByGroupStatus(groupStatus);
            return this.buildHttpResultW(result); 
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
    
    /**
     * The type parameter is also optional and goes to the service unchanged, so a missing type
     * arrives as null. The component numbers 1 to 6 listed in the ApiParam are not range-checked
     * here.
     */
    @ApiOperation(value = "按照分组的类型进行查询，并按照分类+名字的方式进行排序（只包括基本信息）"
            + "")
    @RequestMapping(value = "/findByType", method = RequestMethod.GET)
    public ResponseModel findByType(@RequestParam(name = "type", required = false) @ApiParam(value = "1:判定组件、2、逻辑组件、3、锁组件，4、开始组件、5、结束组件、6、异常组件", required = false) Integer type) {
        try {
            Set<RuleTemplateGroupEntity> result = this.ruleTemplateGroupEntityService.findByType(type);
            return this.buildHttpResultW(result); 
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

}
