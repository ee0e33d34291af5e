/*
 * Exposes rule node records over HTTP under /v1/mars/ruleNodes by handing each request straight to
 * the injected RuleNodeService, which holds all of the create, update and lookup logic. Each
 * handler uses the same pattern: it calls one service method, wraps the result with the
 * buildHttpResultW helper inherited from BaseController, and on a RuntimeException logs it and
 * returns the base class's exception response instead of letting it propagate. No state is shared
 * between requests apart from the logger and the service reference.
 */
package com.torvevio.platform.mars.local.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.service.RuleNodeService;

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

@RestController
@RequestMapping("/v1/mars/ruleNodes")
public class RuleNodeController extends BaseController {

    /**
     * A single static logger shared by every handler; it records each caught exception with its
     * stack trace before the error response is built.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleNodeController.class);

    /**
     * Injected by Spring through field injection, so it stays null if the class is instantiated by
     * hand outside the container.
     */
    @Autowired
    private RuleNodeService ruleNodeService;

    @ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建ruleNodeEntity中的基本信息以外，还可以对ruleNodeEntity中属于OneToMany关联的明细信息一同进行创建" +
            "注意：基于（RuleNodeEntity）模型的创建操作传入的ruleNodeEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。" +
            "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
    @PostMapping("")
    public ResponseModel create(
            @RequestBody
            @ApiParam(name = "ruleNodeEntity", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建ruleNodeEntity中的基本信息以外，还可以对ruleNodeEntity中属于OneToMany关联的明细信息一同进行创建" +
                    "注意：基于（RuleNodeEntity）模型的创建操作传入的ruleNodeEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。" +
                    "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
                    RuleNodeEntity ruleNodeEntity) {
        // Only RuntimeException is caught, so an Error thrown by the service escapes to Spring's
        // default handling instead of becoming a ResponseModel.
        try {
            // The service returns the persisted entity, and that result, not the request body, is
            // what goes back to the client.
            RuleNodeEntity current = ruleNodeService.create(ruleNodeEntity);
            return buildHttpResultW(current);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程" +
            "注意：基于模型（RuleNodeEntity）的修改操作传入的ruleNodeEntityJSON对象，其主键信息必须有值，服务端将会验证这个主键值是否已经存在。" +
            "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
    @PatchMapping("")
    public ResponseModel update(
            @RequestBody
            @ApiParam(name = "ruleNodeEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程" +
                    "注意：基于模型（RuleNodeEntity）的修改操作传入的ruleNodeEntityJSON对象，其主键信息必须有值，服务端将会验证这个主键值是否已经存在。" +
                    "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
                    RuleNodeEntity ruleNodeEntity) {
        // Uses the same catch-and-wrap pattern as create, so a failed existence check in the
        // service arrives as an exception response rather than an HTTP error status.
        try {
            RuleNodeEntity current = ruleNodeService.update(ruleNodeEntity);
            return buildHttpResultW(current);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "按照RuleNodeEntity实体中的（templateNode）关联的 该节点定义使用的节点模板进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
    @RequestMapping(value = "/findDetailsByTemplateNode", method = RequestMethod.GET)
    public ResponseModel findDetailsByTemplateNode(
            @RequestParam("templateNode") @ApiParam(value = "关联的 该节点定义使用的节点模板") String templateNode) {
        try {
            Set<RuleNodeEntity> result = ruleNodeService.findDetailsByTemplateNode(templateNode);
            // Unlike findByCode, this passes the association names templateNode and definition to
            // the base builder along with the result set, so the detail queries and the plain code
            // lookup can shape their responses differently.
            return buildHttpResultW(result, new String[]{"templateNode", "definition"});
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "按照RuleNodeEntity实体中的（definition）关联的 规则工作节点所属的规则模板进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
    @RequestMapping(value = "/findDetailsByDefinition", method = RequestMethod.GET)
    public ResponseModel findDetailsByDefinition(
            @RequestParam("definition") @ApiParam(value = "关联的 规则工作节点所属的规则模板") String definition) {
        try {
            Set<RuleNodeEntity> result = ruleNodeService.findDetailsByDefinition(definition);
            // Reuses the same two association names as the template-node lookup, so both set
            // queries return results in the same form.
            return buildHttpResultW(result, new String[]{"templateNode", "definition"});
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "按照RuleNodeEntity实体中的（id）主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
    @RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
    public ResponseModel findDetailsById(
            @RequestParam("id") @ApiParam(value = "主键") String id) {
        try {
            RuleNodeEntity result = ruleNodeService.findDetailsById(id);
            // Returns a single entity rather than a Set; what is sent when no record matches
            // depends on how the service and buildHttpResultW treat a null result.
            return buildHttpResultW(result, new String[]{"templateNode", "definition"});
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "按照RuleNodeEntity实体中的（code）节点定义业务编号进行查询")
    @RequestMapping(value = "/findByCode", method = RequestMethod.GET)
    public ResponseModel findByCode(
            @RequestParam("code") @ApiParam(value = "节点定义业务编号") String code) {
        try {
            // This is the only lookup that calls buildHttpResultW without an association list, the
            // same form that create and update use for their responses.
            RuleNodeEntity result = ruleNodeService.findByCode(code);
            return buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
