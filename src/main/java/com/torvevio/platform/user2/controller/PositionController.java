/*
 * Exposes REST endpoints under /v1/user/positions that create, edit, enable, disable and query
 * positions. They also link positions to parent positions, organizations and users. Each handler
 * binds request data, makes one PositionService call and wraps the outcome with a BaseController
 * builder. Calls that return nothing answer with buildHttpResult(), while reads, create and update
 * pass their entity, set or page to buildHttpResultW. Every handler catches RuntimeException from
 * the service, logs it with its stack trace and returns an error ResponseModel instead of letting
 * it reach Spring. Besides the injected service there is no shared state, so the endpoints can be
 * called in any order.
 */
package com.torvevio.platform.user2.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user2.entity.PositionEntity;
import com.torvevio.platform.user2.sdk.dto.PositionConditionDto;
import com.torvevio.platform.user2.service.position.PositionService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The explicit bean name replaces the name Spring would derive from the class, positionController.
 */
@RestController("User2PositionController")
@RequestMapping(value = "/v1/user/positions")
public class PositionController extends BaseController {
    /**
     * Shared by all handlers, each of which logs the exception message and stack trace at error
     * level before building the error response.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PositionController.class);

    @Autowired
    private PositionService positionService;

    /**
     * Binds the JSON body to a PositionEntity and returns the entity the service hands back, so
     * values the service fills in appear in the response.
     */
    @ApiOperation("添加岗位")
    @PostMapping
    public ResponseModel create(@ApiParam("岗位相关信息") @RequestBody PositionEntity position) {
        // Only RuntimeException thrown inside the block is caught; a body Spring cannot read fails
        // during argument binding, before this method runs.
        try {
            PositionEntity cPosition = positionService.create(position);
            return super.buildHttpResultW(cPosition);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * The path carries no id, so the request body is the service's only input for choosing which
     * position to change.
     */
    @ApiOperation("修改岗位")
    @PatchMapping
    public ResponseModel update(@ApiParam("岗位相关信息") @RequestBody PositionEntity position) {
        try {
            PositionEntity cPosition = positionService.update(position);
            return super.buildHttpResultW(cPosition);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * ids binds from repeated ids parameters or one comma-separated value, e.g. ids=a,b gives
     * {"a","b"}. The raw array goes to the service and a successful call returns no data.
     */
    @ApiOperation("根据职位Id批量禁用职位")
    @PostMapping(value = "/disableByIds")
    public ResponseModel disableByIds(@RequestParam @ApiParam("id数组") String[] ids) {
        try {
            positionService.disableByIds(ids);
            return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * Binds ids the same way as disableByIds; the two handlers differ only in the service method
     * they call.
     */
    @ApiOperation("根据职位Id批量启用职位")
    @PostMapping(value = "/enableByIds")
    public ResponseModel enableByIds(@RequestParam @ApiParam("id数组") String[] ids) {
        try {
            positionService.enableByIds(ids);
            return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * Both ids are required request parameters, so Spring rejects a request missing either one
     * before this method runs.
     */
    @ApiOperation("绑定父级职位")
    @PostMapping("/bindParent")
    public ResponseModel bindParent(
            @ApiParam("当前职位id") @RequestParam String id,
            @ApiParam("父级职位id") @RequestParam String parentId) {
        try {
            positionService.bindParent(id, parentId);
            return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }

    }

    /**
     * Both parameters are required, and the service receives them in positionId, orgId order.
     */
    @ApiOperation("绑定指定的岗位和指定的组织机构")
    @PostMapping(value = "/bindOrg")
    public ResponseModel bindOrg(
            @RequestParam(name = "positionId")
            @ApiParam(name = "positionId", value = "指定的岗位ID") String positionId,
            @RequestParam(name = "orgId")
            @ApiParam(name = "orgId", value = "指定的组织机构（orgId）") String orgId) {
        try {
            positionService.bindOrg(positionId, orgId);
            return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * Only the position id is taken; no organization id is needed to undo the link.
     */
    @ApiOperation("解绑指定的岗位和任何组织机构的绑定关系")
    @PostMapping(value = "/unbindOrg")
    public ResponseModel unbindOrg(
            @RequestParam(name = "positionId")
            @ApiParam(name = "positionId", value = "指定的岗位ID") String positionId) {
        try {
            positionService.unBindOrg(positionId);
            return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation("在忽略指定岗位是否已经绑定组织机构的前提下，重新为这个指定的岗位绑定新的组织机构")
    @PostMapping(value = "/reBindOrg")
    public ResponseModel reBindOrg(
            @RequestParam(name = "positionId")
            @ApiParam(name = "positionId", value = "指定的岗位ID") String positionId,
            @RequestParam(name = "orgId")
            @ApiParam(name = "orgId", value = "指定的组织机构（orgId）") String orgId) {
        try {
            // The service receives orgId first and positionId second, the reverse of the order
            // bindOrg uses.
            positionService.reBindOrg(orgId, positionId);
            return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据职位Id批量启用职位")
    @PostMapping(value = "/reBindOrgCode")
    public ResponseModel reBindOrgCode(@RequestParam("codes") @ApiParam("职位编码") String[] codes,@RequestParam("orgCode") @ApiParam("组织编码") String orgCode) {
        try {
            positionService.reBindOrgCode(codes,orgCode);
            return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation("将指定一个岗位和指定的多个用户形成绑定关系")
    @PostMapping(value = "/bindUsers")
    public ResponseModel bindUsers(
            @RequestParam(name = "positionId")
            @ApiParam(name = "positionId", value = "当前的岗位ID") String positionId,
            @RequestParam(name = "userIds")
            @ApiParam(name = "userIds", value = "指定的一个/多个用户数据编号（userId）") String[] userIds) {
        try {
            // Arrays.asList wraps userIds as a fixed-size list backed by the array, so the service
            // can read it but cannot add or remove entries.
            positionService.bindUsers(positionId, Arrays.asList(userIds));
            return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation("将指定一个岗位和指定的多个用户重新绑定关系")
    @PostMapping(value = "/rebindUsers")
    public ResponseModel rebindUsers(
            @RequestParam(name = "positionId")
            @ApiParam(name = "positionId", value = "当前的岗位ID") String positionId,
            @RequestParam(name = "userIds", required = false)
            @ApiParam(name = "userIds", value = "指定的一个/多个用户数据编号（userId）") String[] userIds) {
        try {
            // The array is passed raw rather than through Arrays.asList, because Arrays.asList on
            // a null array throws NullPointerException.
            positionService.reBindUsers(positionId, userIds);
            return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation("解绑多个用户与某一指定的岗位")
    @PostMapping(value = "/unbindUsers")
    public ResponseModel unbindUsersAndPosition(
            @RequestParam(name = "positionId")
            @ApiParam(name = "positionId", value = "指定的岗位ID") String positionId,
            @RequestParam(name = "userIds")
            @ApiParam(name = "userIds", value = "指定的用户ID") String[] userIds) {
        try {
            // Like bindUsers, userIds is required and arrives as a fixed-size list.
            positionService.unbindUsers(positionId, Arrays.asList(userIds));
            return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * Calls findById and passes the entity with no extra property names, although its description
     * matches findDetailsById below.
     */
    @ApiOperation("根据ID查询岗位的详细信息，包括相关组织、用户等信息")
    @GetMapping(value = "/find/{positionId}")
    public ResponseModel findById(
            @PathVariable("positionId") String positionId) {
        try {
            PositionEntity position = positionService.findById(positionId);
            return super.buildHttpResultW(position);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据ID查询岗位的详细信息，包括相关组织、用户等信息")
    @GetMapping(value = "/findDetailsById/{positionId}")
    public ResponseModel findDetailsById(
            @PathVariable("positionId") String positionId) {
        try {
            PositionEntity position = positionService.findDetailsById(positionId);
            // Passes the names parent, children, organization and positionLevel along with the
            // entity, unlike findById, which passes none.
            return super.buildHttpResultW(position,"parent","children", "organization", "positionLevel");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation("查询多个用户岗位相关信息")
    @GetMapping("/findByIds")
    public ResponseModel findByIds(
            @RequestParam(value = "ids", defaultValue = "[]") @ApiParam("id数组") String[] ids) {
        try {
            Set<PositionEntity> position = positionService.findByIds(Arrays.asList(ids));
            return super.buildHttpResultW(position);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "按照条件搜索用户，不支持模糊查询", notes
            = "<strong>字段描述</strong><br>" +
            "code:职位编码，用于等于匹配<br>" +
            "name:职位名称，用户精确匹配<br>" +
            "nameLike:职位名称，用于模糊匹配<br>" +
            "tstatus:职位状态，用于等于匹配<br>" +
            "flag:编码、id是否查询集合范围内的标记，为1查询集合范围内，为0查询集合范围外<br>" +
            "ids:id集合<br>" +
            "codes:编码集合<br>" +
            "positionLevel:职级id<br>" +
            "orgName:组织名称，用于模糊匹配"
    )
    @GetMapping("/findByConditions")
    public ResponseModel findByConditions(
            @ApiParam("查询条件,注：如果要用‘==‘匹配职位名称，传name")
            PositionConditionDto conditions
            , @PageableDefault(50) Pageable pageable) {
        try {
            // The service takes pageable first here, the reverse of the argument order
            // UserService.findByConditions uses.
            Page<PositionEntity> page = positionService.findByConditions(pageable, conditions);
            // The page is built with organization, parent and positionLevel named; children is not
            // among them, unlike findDetailsById.
            return super.buildHttpResultW(page,"organization","parent","positionLevel");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }

    }
}
