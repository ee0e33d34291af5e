/*
 * Maps organization operations onto HTTP. Creation uses POST, every change uses PATCH, and every
 * read uses GET. Most handlers pass their request values straight to the matching
 * OrganizationService method. The exceptions are findTreeByConditions, which first packs its
 * filters into InvokeParams, and the two handlers that add the caller's Principal or account.
 * Handlers that return data build the response with buildHttpResultW, often adding OrganizationVo
 * property names such as parent or child, while void service calls answer with buildHttpResult and
 * no payload. The controller keeps no per-request state: its only fields are the injected service
 * and a static logger.
 */
package com.torvevio.platform.user.web.starter.controller;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.vo.OrganizationVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for organizations under /v1/nebula/orgs. Every handler follows one pattern: it
 * delegates to OrganizationService, wraps the result with a BaseController builder, and catches
 * RuntimeException. A failing service call therefore comes back as a ResponseModel built by
 * buildHttpResultForException, not as an exception left to Spring. Request-binding failures happen
 * before the method body runs, so they never reach these catch blocks.
 */
@RestController
@RequestMapping(value = "/v1/nebula/orgs")
public class OrganizationController extends BaseController {

    /**
     * The single collaborator. Every endpoint is a thin pass-through to this service, so business
     * rules live there and not in this controller.
     */
    @Autowired
    private OrganizationService organizationService;

    /**
     * A single static logger for the class, used by every handler's catch block and by the debug
     * line in updateStatus.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationController.class);

    /**
     * 组织机构对外提供接口
     *
     */


    @ApiOperation("添加组织机构")
    @PostMapping
    public ResponseModel create(@ApiParam(name = "组织机构相关信息") @RequestBody OrganizationVo organization) {
        // No checks are made here. The body goes to the service as bound, and the created VO is
        // returned with no extra property names.
        try {
            OrganizationVo organizationVo = organizationService.create(organization);
            return buildHttpResultW(organizationVo);
        } catch (RuntimeException e) {
            // The full exception is logged at error level before conversion, because the response
            // built from it may carry only part of the detail. The same logging appears in every
            // handler.
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The only input is the JSON body, so the service must find which organization to change from
     * the body's own fields.
     */
    @ApiOperation("修改组织机构")
    @PatchMapping(value = "/update")
    public ResponseModel update(@ApiParam(name = "组织机构相关信息") @RequestBody OrganizationVo organizationEntity) {
        try {
            OrganizationVo organizationVo = organizationService.update(organizationEntity);
            return buildHttpResultW(organizationVo);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Only the id is sent and no target status is given, so the new status is chosen inside
     * updateStatus.
     */
    @ApiOperation("修改组织机构状态---(启用、禁用)")
    @PatchMapping(value = "/updateStatus/{orgId}")
    public ResponseModel updateStatus(@PathVariable("orgId") String orgId) {
        LOGGER.debug("组织机构id:{}", orgId);
        try {
            OrganizationVo organization = organizationService.updateStatus(orgId);
            return buildHttpResultW(organization);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * ids binds from repeated ids parameters or from one comma-separated value, since Spring
     * converts either form to String[].
     */
    @ApiOperation("批量修改组织机构状态---(启用)")
    @PatchMapping(value = "/enables")
    public ResponseModel enables(@RequestParam(name = "ids") String[] ids) {
        try {
            Set<OrganizationVo> organizations = organizationService.enables(ids);
            // The "parent" argument names the OrganizationVo property passed to buildHttpResultW
            // alongside the result set. Batch enable and disable both use it.
            return buildHttpResultW(organizations, "parent");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
    /**
     * This mirrors enables: same parameter binding, and the result is rendered with the parent
     * property named.
     */
    @ApiOperation("批量修改组织机构状态---(禁用)")
    @PatchMapping(value = "/disables")
    public ResponseModel disables(@RequestParam(name = "ids") String[] ids) {
        try {
            Set<OrganizationVo> organizations = organizationService.disables(ids);
            return buildHttpResultW(organizations, "parent");

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Both ids are required query parameters, so a request missing either fails at binding. On
     * success the response has no payload.
     */
    @ApiOperation("对一个指定的currentOrgId进行其父级组织机构parentOrgId的绑定操作（原有currentOrgId的父级信息将会被取消）")
    @PatchMapping(value = "/bindParent")
    public ResponseModel bindParent(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId
            , @RequestParam(name = "parentOrgId") @ApiParam(name = "parentOrgId", value = "当前需要绑定的父级组织机构编号") String parentOrgId) {
        try {
            organizationService.bindParent(currentOrgId, parentOrgId);
            return buildHttpResult();

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Only the child id is needed, and the response carries no data.
     */
    @ApiOperation("对一个指定的currentOrgId取消其当前父级关系的绑定信息")
    @PatchMapping(value = "/unbindParent")
    public ResponseModel unbindParent(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId) {
        try {
            organizationService.unbindParent(currentOrgId);
            return buildHttpResult();

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * parentOrgId is optional here, unlike in bindParent, so a request without it passes null to
     * rebindParent. How null is handled is decided in the service.
     */
    @ApiOperation("该服务方法可以在忽略当前组织机构（currentOrgId）已绑定父级机构的情况下，重新为当前组织机构绑定一个新的父级机构")
    @PatchMapping(value = "/reBindParent")
    public ResponseModel reBindParent(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId
            , @RequestParam(name = "parentOrgId", required = false) @ApiParam(name = "parentOrgId", value = "当前需要新绑定的父级组织机构编号") String parentOrgId) {
        try {
            organizationService.rebindParent(currentOrgId, parentOrgId);
            return buildHttpResult();

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * userIds is required here, unlike rebindUsers, so an empty request is rejected during
     * binding.
     */
    @ApiOperation(value = "将指定组织机构（currentOrgId）和指定的一个/多个用户数据编号（userId）形成绑定关系——一个用户只能属于一个组织机构"
            , notes = "注意，目前一个人员可以和多个组织机构进行绑定，但是呢一个人员最多只能和一个组织机构绑定一次")
    @PatchMapping(value = "/bindUsers")
    public ResponseModel bindUsers(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId
            , @RequestParam(name = "userIds") @ApiParam(name = "userIds", value = "指定的一个/多个用户数据编号（userId）") String[] userIds) {
        // The service call returns nothing, so success is reported through buildHttpResult with no
        // data.
        try {
            organizationService.bindUsers(currentOrgId, userIds);
            return buildHttpResult();

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The query key here is userId, singular, while bindUsers and rebindUsers use userIds. Clients
     * must send this exact name, or binding fails.
     */
    @ApiOperation("解除指定用户和指定组织机构的绑定关系")
    @PatchMapping(value = "/unbindUsers")
    public ResponseModel unbindUsers(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "指定的组织机构数据库编号") String currentOrgId
            , @RequestParam(name = "userId") @ApiParam(name = "userId", value = "当前需要操作的人员id信息（多个）") String[] userId) {
        try {
            organizationService.unbindUsers(currentOrgId, userId);
            return buildHttpResult();

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The mapping has no leading slash, and Spring resolves it under the class path as
     * /v1/nebula/orgs/rebindUsers. userIds is optional, so null can reach rebindUsers.
     */
    @ApiOperation("重新绑定组织机构的用户")
    @PatchMapping(value = "rebindUsers")
    public ResponseModel rebindUsers(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "当前的组织结构编号") String currentOrgId
            , @RequestParam(name = "userIds", required = false) @ApiParam(name = "userIds", value = "指定的一个/多个用户数据编号（userId）") String[] userIds) {
        try {
            organizationService.rebindUsers(currentOrgId, userIds);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Both parameters take their query keys from the Java parameter names orgId and regionIds, so
     * renaming either parameter changes the public API.
     */
    @PatchMapping(value = "bindRegions")
    @ApiOperation(value = "绑定指定组织机构的行政区域")
    public ResponseModel bindRegions(@RequestParam @ApiParam("组织机构ID") String orgId, @RequestParam @ApiParam("行政区域ID集合") String[] regionIds) {
        try {
            organizationService.bindRegions(orgId, regionIds);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Unlike rebindUsers, the id array is required here, so a request with no regionIds fails at
     * binding.
     */
    @PatchMapping(value = "rebindRegions")
    @ApiOperation(value = "重新绑定指定组织机构的行政区域")
    public ResponseModel rebindRegions(@RequestParam @ApiParam("组织机构ID") String orgId, @RequestParam @ApiParam("行政区域ID集合") String[] regionIds) {
        try {
            organizationService.rebindRegions(orgId, regionIds);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The Java method is named unbindRegion, but the public path is unbindRegions. Clients only
     * see the path.
     */
    @PatchMapping(value = "unbindRegions")
    @ApiOperation(value = "解绑指定组织机构的行政区域")
    public ResponseModel unbindRegion(@RequestParam @ApiParam("组织机构ID") String orgId, @RequestParam @ApiParam("行政区域ID集合") String[] regionIds) {
        try {
            organizationService.unbindRegions(orgId, regionIds);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Takes no parameters, and the list is rendered with no extra property names.
     */
    @ApiOperation(value = "查询目前没有指定父级组织机构的所有组织机构信息（查询所有根节点组织机构），无论其状态是否正常（status无论什么值）"
            , notes = "注意：(查询的信息不包括任何关联信息)")
    @GetMapping(value = "/findByNullParent")
    public ResponseModel findByNullParent() {
        try {
            List<OrganizationVo> results = organizationService.findByNullParent();
            return buildHttpResultW(results);

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * parentId is required. The children are rendered without the parent property, unlike findAll
     * and findTreeByConditions.
     */
    @ApiOperation(value = "查询指定父级组织机构下的所有子级组织机构信息，无论其状态是否正常（status无论什么值）"
            , notes = "注意：(查询的信息不包括任何关联信息)")
    @GetMapping(value = "/findByParent")
    public ResponseModel findByParent(@RequestParam(name = "parentId") @ApiParam(name = "parentId", value = "父级组织机构id") String parentId) {
        try {
            List<OrganizationVo> results = organizationService.findByParent(parentId);
            return buildHttpResultW(results);

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Each filter is optional. The result names parent so that, for each match, its parent
     * relation appears in the response.
     */
    @ApiOperation(value = "根据条件查询树结构",
            notes = "返回的数据，除了返回匹配的数据外，还包含匹配数据的所有上级")
    @GetMapping(value = "findTreeByConditions")
    public ResponseModel findTreeByConditions(
            @RequestParam(required = false) @ApiParam("id") String id,
            @RequestParam(required = false) @ApiParam("编码") String code,
            @RequestParam(required = false) @ApiParam("名称") String orgName,
            @RequestParam(required = false) @ApiParam("状态") Integer tstatus) {
        try {
            // Every key is always put, with a null value when its request parameter is absent.
            // HashMap accepts null values, so the service sees the key present and must treat null
            // as "no filter". The key strings here are the contract with findTreeByConditions, so
            // renaming one silently drops that filter.
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("id", id);
            parameters.put("code", code);
            parameters.put("orgName", orgName);
            parameters.put("tstatus", tstatus);
            // The raw map is wrapped in InvokeParams because the service method takes that type,
            // not a Map.
            InvokeParams invokeParams = new InvokeParams(parameters);
            List<OrganizationVo> results = organizationService.findTreeByConditions(invokeParams);
            return buildHttpResultW(results, "parent");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * status binds as an Integer, so a non-numeric value fails at binding before the service is
     * called.
     */
    @ApiOperation(value = "查询目前没有指定父级组织机构的所有组织机构信息，并且依据其状态进行查询"
            , notes = "注意：(查询的信息不包括任何关联信息)")
    @GetMapping(value = "/findByNullParentAndStatus")
    public ResponseModel findByNullParentAndStatus(@RequestParam(name = "status") @ApiParam(name = "status", value = "状态信息（1:正常；0禁用/异常）") Integer status) {
        try {
            List<OrganizationVo> results = organizationService.findByNullParentAndStatus(status);
            return buildHttpResultW(results);

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Both parentId and status are required and go to the service unchanged.
     */
    @ApiOperation(value = "查询指定父级组织机构下的所有子级组织机构信息，并且依据其状态进行查询"
            , notes = "注意：(查询的信息不包括任何关联信息)")
    @GetMapping(value = "/findByParentAndStatus")
    public ResponseModel findByParentAndStatus(@RequestParam(name = "parentId") @ApiParam(name = "parentId", value = "父级组织机构id") String parentId
            , @RequestParam(name = "status") @ApiParam(name = "status", value = "状态信息（1:正常；0禁用/异常）") Integer status) {
        try {
            List<OrganizationVo> results = organizationService.findByParentAndStatus(parentId, status);
            return buildHttpResultW(results);

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * orgName is required. The result is whatever JSONArray the service builds.
     */
    @ApiOperation("根据组织机构名称，查询这个组织机构以及这个组织（这些组织机构）对应的所有父级、子级结构信息")
    @GetMapping(value = "/findByOrgName")
    public ResponseModel findByOrgName(@RequestParam(name = "orgName") @ApiParam(name = "orgName", value = "组织机构名称信息") String orgName) {
        try {
            // The service already returns a JSONArray, which is handed to buildHttpResultW without
            // conversion. Its shape is produced by the service, not by OrganizationVo.
            JSONArray results = organizationService.findByOrgName(orgName);
            return buildHttpResultW(results);

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询指定组织下的详细信息，无论其状态是否正常（status无论什么值）"
            , notes = "注意：包括关联的用户信息")
    @GetMapping(value = "/findDetailsById")
    public ResponseModel findDetailsById(@RequestParam(name = "id") @ApiParam(name = "id", value = "组织机构id") String id) {
        try {
            OrganizationVo organization = organizationService.findDetailsById(id);
            // The extra strings are property names of OrganizationVo handed to buildHttpResultW.
            // This endpoint names the most of any: parent, child, users and positions. Other
            // endpoints pass fewer or none, so the same VO type may be rendered differently per
            // endpoint.
            return buildHttpResultW(organization, "parent", "child", "users", "positions");

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据指定组织机构，查询这个组织机构以及这个组织（这些组织机构）对应的所有子级结构信息")
    @GetMapping(value = "/findUnbindOrgById")
    public ResponseModel findUnbindOrgById(@RequestParam(name = "currentOrgId") @ApiParam(name = "currentOrgId", value = "当前组织机构") String currentOrgId) {
        try {
            // The service returns an untyped Object[], so the element types in the response are
            // defined only by findUnbindOrgById.
            Object[] results = organizationService.findUnbindOrgById(currentOrgId);
            return buildHttpResultW(results);

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The full list is rendered with the parent property named, as are the batch status and tree
     * endpoints.
     */
    @ApiOperation(value = "查询所有的组织机构信息，无论其状态是否正常（status无论什么值）"
            , notes = "注意：(查询的信息不包括任何关联信息)")
    @GetMapping(value = "/findAll")
    public ResponseModel findAll() {
        try {
            List<OrganizationVo> results = organizationService.findAll();
            return buildHttpResultW(results, "parent");

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The service result goes to buildHttpResultW as it is, including when no main organization
     * exists.
     */
    @ApiOperation(value = "查询用户的主组织机构")
    @GetMapping(value = "findMainOrgByUserId")
    public ResponseModel findMainOrgByUserId(@RequestParam @ApiParam("用户ID") String userId) {
        try {
            OrganizationVo org = organizationService.findMainOrgByUserId(userId);
            return buildHttpResultW(org);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
    /**
     * The set is rendered with no extra property names.
     */
    @ApiOperation(value = "预制控件查询，查询用户组织机构相关信息")
    @GetMapping(value = "/findOrgByUserId")
    public ResponseModel findOrgByUserId(@ApiParam(name = "userId",value = "用户id信息") @RequestParam("userId") String userId) {
        try {
            Set<OrganizationVo> org = organizationService.findOrgByUserId(userId);
            return buildHttpResultW(org);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * ids binds to a List<String> here rather than the String[] used elsewhere. Repeated or
     * comma-separated values both bind.
     */
    @ApiOperation(value = "查询用户组织机构相关信息")
    @GetMapping(value = "/findByIds")
    public ResponseModel findByIds(@RequestParam("ids") @ApiParam(name = "ids", value = "id列表") List<String> ids) {
        try {
            Set<OrganizationVo> organizationVos = organizationService.findByIds(ids);
            return buildHttpResultW(organizationVos);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The single result is rendered with no extra property names, unlike findChildrenByIdsOrCodes,
     * which names child.
     */
    @ApiOperation(value = "组织机构-树结构查询-根据指定组织机构ID，查询这个组织机构以及这个组织机构对应的所有子级结构信息")
    @GetMapping(value = "/findById")
    public ResponseModel findById(@RequestParam("id") @ApiParam(name = "id", value = "当前组织机构Id") String id) {
        try {
            OrganizationVo result = organizationService.findById(id);
            return buildHttpResultW(result);

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
    /**
     * Both arrays are optional at binding, so a request with neither reaches the service with two
     * nulls.
     */
    @ApiOperation(value = "组织机构-树结构查询-根据指定组织机构ids或者编码集合(必传任一)，查询这个组织机构以及这个组织机构对应的所有子级结构信息")
    @GetMapping(value = "/findChildrenByIdsOrCodes")
    public ResponseModel findChildrenByIdsOrCodes(@RequestParam(value = "ids",required = false) @ApiParam(name = "ids", value = "当前组织机构Ids") String[] ids
    ,@RequestParam(value = "codes",required = false) @ApiParam(name = "codes", value = "当前组织机构编码集合") String[] codes) {
        try {
            List<OrganizationVo> result = organizationService.findChildrenByIdsOrCodes(ids,codes);
            return buildHttpResultW(result,"child");

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
    /**
     * orgName is required and goes to the service unchanged.
     */
    @ApiOperation(value = "组织机构-根据组织机构名称实现模糊查询")
    @GetMapping(value = "/findByOrgNameLike")
    public ResponseModel findByOrgNameLike(@RequestParam(name = "orgName") @ApiParam(name = "orgName", value = "组织机构名称") String orgName) {
        try {
            Set<OrganizationVo> organization = organizationService.findByOrgNameLike(orgName);
            return buildHttpResultW(organization);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The query key is code, taken from the Java parameter name.
     */
    @ApiOperation(value = "根据组织编码查询")
    @GetMapping("findByCode")
    public ResponseModel findByCode(@RequestParam @ApiParam("组织编码") String code) {
        try {
            OrganizationVo org = organizationService.findByCode(code);
            return buildHttpResultW(org);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * This returns a service-built JSONArray, as findByOrgName does, rather than OrganizationVo
     * objects.
     */
    @ApiOperation("根据指定的用户信息，查询这个用户所绑定的组织机构信息(一个或者多个)，以及这个组织机构的所有父级组织机构信息")
    @GetMapping(value = "/findByUserId")
    public ResponseModel findByUserId(@RequestParam(name = "userId") @ApiParam("用户id") String userId) {
        try {
            JSONArray org = organizationService.findByUserId(userId);
            return buildHttpResultW(org);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * childId is required, and the organization returned by findByChild is rendered with no extra
     * property names.
     */
    @ApiOperation(value = "根据组织编码查询")
    @GetMapping("findByChild")
    public ResponseModel findByChild(@RequestParam(name = "childId") String childId) {
        try {
            OrganizationVo org = organizationService.findByChild(childId);
            return buildHttpResultW(org);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Both ids are required query parameters, and success has no payload.
     */
    @ApiOperation("更新用户的主组织机构")
    @PatchMapping(value = "updateUserMainOrg")
    public ResponseModel updateUserMainOrg(@RequestParam @ApiParam("用户ID") String userId, @RequestParam @ApiParam("组织机构ID") String orgId) {
        try {
            organizationService.updateUserMainOrg(userId, orgId);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The response uses buildHttpResult with the set, not buildHttpResultW, so no property names
     * are passed.
     */
    @ApiOperation(value = "根据登陆人关联的组织查询控件")
    @GetMapping("findByPrincipal")
    public ResponseModel findByPrincipal(@RequestParam @ApiParam("类型, 1:关联组织上级, 2：关联组织下级, 3：关联组织上下级, 4：关联组织") Integer type) {
        try {
            // getPrincipal comes from BaseController. The whole Principal is handed to the
            // service, which resolves the organizations from it together with type.
            Principal principal = getPrincipal();
            Set<OrganizationVo> orgs = organizationService.findByPrincipal(type, principal);
            return buildHttpResult(orgs);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Both values are required and go to the service unchanged, together with the account taken
     * from the caller's Principal.
     */
    @ApiOperation(value = "根据登陆人关联的组织和输入层级查询控件")
    @GetMapping("findByTypeAndLevel")
    public ResponseModel findByTypeAndLevel(@RequestParam(required = true) @ApiParam("类型, 1:组织上级, 2：组织下级") Integer type, @RequestParam(required = true) @ApiParam("层级") Integer level) {
        try {
            Principal principal = getPrincipal();
            // A null principal makes this line throw NullPointerException. That is a
            // RuntimeException, so it is caught below and returned as an error response. Only the
            // account name goes to the service, whereas findByPrincipal passes the whole
            // Principal.
            String account = principal.getName();
            Set<OrganizationVo> orgs = organizationService.findByTypeAndLevel(type, account, level);
            return buildHttpResult(orgs);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * currentOrgId is optional, so null can reach mergeOrgById.
     */
    @ApiOperation(value = "组织树中选择另一个组织节点，把列表中选中组织合并到组织树中选择的组织")
    @PatchMapping(value = "/mergeOrgById")
    public ResponseModel mergeOrgById(@RequestParam(name = "id") @ApiParam(name = "id", value = "当前的被合并组织结构编号") String id
            , @RequestParam(name = "currentOrgId", required = false) @ApiParam(name = "currentOrgId", value = "指定去替换被合并组织结构编号") String currentOrgId) {
        try {
            organizationService.mergeOrgById(id,currentOrgId);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * id is optional, so a request without it passes null to the service. The result names parent,
     * like findAll.
     */
    @GetMapping(value = "findByIdStruSelfAndDescendant")
    @ApiOperation(value = "根据组织ID查询当前组织及当前组织的所有下级")
    public ResponseModel findByIdStruSelfAndDescendant(@RequestParam(required = false) @ApiParam("组织机构ID，不传则返回所有组织机构") String id){
        try {
            List<OrganizationVo> orgs = organizationService.findByIdStruSelfAndDescendant(id);
            return buildHttpResultW(orgs,"parent");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * level is a required Integer, and the list is rendered with no extra property names.
     */
    @GetMapping(value = "findByLevel")
    @ApiOperation(value = "根据层级查询组织机构")
    public ResponseModel findByLevel(@RequestParam @ApiParam("组织层级") Integer level) {
        try {
            List<OrganizationVo> orgs = organizationService.findByLevel(level);
            return buildHttpResultW(orgs);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * This takes the same single required level as findByLevel but calls findParentsByLevel.
     */
    @GetMapping(value = "findParentsByLevel")
    @ApiOperation(value = "根据层级查询上级组织机构")
    public ResponseModel findParentsByLevel(@RequestParam @ApiParam("组织层级") Integer level) {
        try {
            List<OrganizationVo> orgs = organizationService.findParentsByLevel(level);
            return buildHttpResultW(orgs);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
