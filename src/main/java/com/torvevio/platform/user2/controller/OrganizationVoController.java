/*
 * Serves organization lookups and the change of a user's main organization as REST endpoints under
 * /v1/user/orgs, each delegating to the injected OrganizationVoService. Tenant-scoped endpoints
 * read the tenant code from TenantUtils on each request instead of taking it from the client. The
 * endpoints that depend on the logged-in user resolve the account name through findAccount from
 * Spring Security's thread-bound context. Every handler follows the same try/catch shape: a
 * RuntimeException is logged with its stack trace and turned into a ResponseModel by the base
 * controller, so callers get an error response rather than an exception.
 */
package com.torvevio.platform.user2.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.user2.sdk.dto.OrganizationConditionDto;
import com.torvevio.platform.user2.sdk.service.organization.OrganizationVoService;
import com.torvevio.platform.user2.sdk.vo.OrganizationVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/v1/user/orgs")
public class OrganizationVoController extends BaseController {

    /**
     * The only shared state besides the logger; the controller keeps no per-request fields, so one
     * instance can serve concurrent requests.
     */
    @Autowired
    private OrganizationVoService organizationVoService;

    private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationVoController.class);

    @ApiOperation(value = "更新用户的主组织机构")
    @PatchMapping(value = "updateUserMainOrg")
    public ResponseModel updateUserMainOrg(
        @RequestParam @ApiParam("用户ID") String userId,
        @RequestParam @ApiParam("组织机构ID") String orgId) {
        try {
            // Nothing is returned by the update, so buildHttpResult is called with no payload; if
            // the service throws, the catch below yields the error response instead.
            this.organizationVoService.updateUserMainOrg(userId, orgId);
            return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询用户的主组织机构")
    @GetMapping(value = "findMainOrgByUserId")
    public ResponseModel findMainOrgByUserId(@RequestParam @ApiParam("用户ID") String userId) {
        try {
            // The service result is a single String, named orgCode here, and is passed straight
            // through as the response payload.
            String orgCode = this.organizationVoService.findMainOrgByUserId(userId);
            return super.buildHttpResult(orgCode);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询目前没有指定父级组织机构的所有组织机构信息（查询所有根节点组织机构）" +
            "，无论其状态是否正常（status无论什么值）",
            notes = "注意：(查询的信息不包括任何关联信息)")
    @GetMapping("/findByNullParent")
    public ResponseModel findByNullParent() {
        try {
            // The tenant comes from the request context rather than a parameter, so a client
            // cannot ask for another tenant's root organizations; a RuntimeException thrown by
            // TenantUtils lands in the same catch as service errors.
            String tenantCode = TenantUtils.getTenantCode();
            List<OrganizationVo> results = this.organizationVoService.findByNullParent(tenantCode);
            return super.buildHttpResultW(results);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询指定父级组织机构下的所有子级组织机构信息" +
            "，无论其状态是否正常（status无论什么值）",
            notes = "注意：(查询的信息不包括任何关联信息)")
    @GetMapping("/findByParent")
    public ResponseModel findByParent(@RequestParam(name = "parentId")
                                        @ApiParam(name = "parentId", value = "父级组织机构id")String parentId) {
        try {
            // parentId is a required request parameter, so Spring rejects a request that omits it
            // before this method runs, and that rejection never reaches this catch block.
            Set<OrganizationVo> results = this.organizationVoService.findByParent(parentId);
            return super.buildHttpResultW(results);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }


    @ApiOperation(value = "查询指定父级组织机构下的所有子级组织机构信息" +
            "，无论其状态是否正常（status无论什么值）")
    @GetMapping("/findByParentAndConditions")
    public ResponseModel findByParentAndConditions(@RequestParam(name = "parentId")
                                        @ApiParam(name = "parentId", value = "父级组织机构id")String parentId,
                                                   @RequestParam(required = false) @ApiParam("id")String id,
                                                   @RequestParam(required = false) @ApiParam("编码")String code,
                                                   @RequestParam(required = false) @ApiParam("名称")String orgName) {
        try {
            // The optional id, code and orgName arrive as null when omitted and are copied onto
            // the DTO unchanged, so the service sees which filters were left unset; parentId is
            // always non-null because it is required.
            OrganizationConditionDto conditions = new OrganizationConditionDto();
            conditions.setParentId(parentId);
            conditions.setId(id);
            conditions.setOrgCode(code);
            conditions.setOrgName(orgName);
            Set<OrganizationVo> results = this.organizationVoService.findByConditionsForTree(conditions);
            return super.buildHttpResultW(results);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }


    @ApiOperation(value = "查询目前没有指定父级组织机构的所有组织机构信息，" +
            "并且依据其状态进行查询")
    @GetMapping("/findByNullParentAndStatus")
    public ResponseModel findByNullParentAndStatus(@RequestParam(name = "status")
                                                       @ApiParam(name = "status", value =
                                                               "状态信息（1:正常；0禁用/异常）") Integer status) {
        try {
            String tenantCode = TenantUtils.getTenantCode();
            // status is bound as an Integer before the method runs, so a value such as "abc" fails
            // conversion in Spring and never reaches the service.
            List<OrganizationVo> results = this.organizationVoService.findByNullParentAndStatus(tenantCode, status);
            return super.buildHttpResultW(results);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询指定父级组织机构下的所有子级组织机构信息，并且依据其状态进行查询",
            notes = "注意：(查询的信息不包括任何关联信息)")
    @GetMapping("/findByParentAndStatus")
    public ResponseModel findByParentAndStatus(@RequestParam(name = "parentId")
                                                   @ApiParam(name = "parentId", value = "父级组织机构id")String parentId,
                                               @RequestParam(name = "status")
                                                    @ApiParam(name = "status", value =
                                                            "状态信息（1:正常；0禁用/异常）") Integer status) {
        try {
            // Unlike findByNullParentAndStatus, no tenant code is read here; the service receives
            // only the parent id and the status.
            Set<OrganizationVo> results = this.organizationVoService.findByParentAndStatus(parentId, status);
            return super.buildHttpResult(results);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }
    @ApiOperation(value = "根据组织机构名称，查询这个组织机构的基本信息")
    @GetMapping("/findByOrgName")
    public ResponseModel findByOrgName(
            @RequestParam(name = "orgName") @ApiParam(name = "orgName", value = "组织机构名称信息")String orgName) {
        try {
            String tenantCode = TenantUtils.getTenantCode();
            // The name is matched together with the current tenant code, so equal names in other
            // tenants are not returned; a Set is returned because more than one organization may
            // carry the name.
            Set<OrganizationVo> results = this.organizationVoService.findByTenantCodeAndOrgName(tenantCode, orgName);
            return super.buildHttpResult(results);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "组织机构-根据组织机构名称实现模糊查询")
    @GetMapping(value = "/findByOrgNameLike")
    public ResponseModel findByOrgNameLike(
            @RequestParam(name = "orgName") @ApiParam(name = "orgName", value = "组织机构名称")String orgName){
        try {
            String tenantCode = TenantUtils.getTenantCode();
            // Same tenant scoping as findByOrgName, but this service call is the partial-match
            // variant, so the orgName text is passed to it as a fragment rather than a full name.
            Set<OrganizationVo> organization = organizationVoService.findByTenantCodeAndOrgNameLike(tenantCode, orgName);
            return super.buildHttpResultW(organization);
        } catch(RuntimeException e){
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据组织编码查询")
    @GetMapping(value = "/findByCode")
    public ResponseModel findByCode(@RequestParam @ApiParam("组织编码") String code){
        try {
            String tenantCode = TenantUtils.getTenantCode();
            // Tenant code plus organization code resolve to a single OrganizationVo rather than a
            // set.
            OrganizationVo org = organizationVoService.findByTenantCodeAndOrgCode(tenantCode, code);
            return super.buildHttpResultW(org);
        }catch(RuntimeException e){
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }


    @ApiOperation(value = "查询指定组织下的详细信息，无论其状态是否正常（status无论什么值）",
            notes = "注意：包括关联的用户信息但是不包括子级信息")
    @GetMapping("/findById")
    public ResponseModel findById(@RequestParam(name = "id")
                                    @ApiParam(name = "id", value = "组织机构id")String id) {
        try {
            OrganizationVo organization = this.organizationVoService.findById(id);
            // The extra argument "users" is handed to the base controller along with the
            // organization; findByIds and findByLevel call the same method without it.
            return super.buildHttpResultW(organization, "users");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询用户组织机构相关信息")
    @GetMapping("/findByIds")
    public ResponseModel findByIds(@RequestParam(value = "ids") @ApiParam("id列表") List<String> ids){
        try {
            // Spring binds ids from either a comma-separated value such as ids=a,b or repeated ids
            // parameters; the list is forwarded to the service as is.
            Set<OrganizationVo> organizationVos = this.organizationVoService.findByIds(ids);
            return super.buildHttpResultW(organizationVos);
        }catch(RuntimeException e){
            LOGGER.error(e.getMessage(),e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询用户组织机构相关信息")
    @GetMapping("/findByUserId")
    public ResponseModel findByUserId(
            @ApiParam(name="userId", value ="用户id信息")
            @RequestParam(value = "userId") String userId) {
        try {
            String tenantCode = TenantUtils.getTenantCode();
            // The user id comes from the client, while the tenant is taken from the context, so
            // lookups stay within the caller's tenant.
            Set<OrganizationVo> orgs = this.organizationVoService.findByTenantCodeAndUserId(tenantCode, userId);
            return super.buildHttpResult(orgs);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据登陆人关联的组织查询控件")
    @GetMapping(value = "findByPrincipal")
    public ResponseModel findByPrincipal(@RequestParam @ApiParam("类型, " +
            "1:关联组织上级, " +
            "2：关联组织下级, " +
            "3：关联组织上下级, " +
            "4：关联组织") Integer type) {
        try {
            String tenantCode = TenantUtils.getTenantCode();
            // tenantCode is read first, and findAccount runs while the call arguments are
            // evaluated; if no logged-in name is found, its IllegalArgumentException, a
            // RuntimeException, is caught below and the service is never called.
            Set<OrganizationVo> orgs = this.organizationVoService.findByTenantCodeAndAccount(tenantCode, this.findAccount());
            return super.buildHttpResult(orgs);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }


    @ApiOperation(value = "根据登陆人关联的组织和输入层级查询控件")
    @GetMapping(value = "findByTypeAndLevel")
    public ResponseModel findByTypeAndLevel(@RequestParam(required = true) @ApiParam("类型, 1:组织上级, 2：组织下级") Integer type,
                                       @RequestParam(required = true) @ApiParam("层级") Integer level) {
        try {
            String tenantCode = TenantUtils.getTenantCode();
            // The service takes level before type, the reverse of the request parameter order, so
            // the two Integer arguments must not be swapped when this call is edited.
            Set<OrganizationVo> orgs = this.organizationVoService.findByTenantCodeAndLevelAndType(tenantCode, level, type, this.findAccount());
            return super.buildHttpResult(orgs);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }


    @GetMapping(value="findByLevel")
    @ApiOperation(value="根据层级查询组织机构")
    public ResponseModel findByLevel(@RequestParam @ApiParam(value = "组织层级") Integer level){
        try {
            String tenantCode = TenantUtils.getTenantCode();
            // Organizations at the given level are looked up within the current tenant only.
            Set<OrganizationVo> orgs = this.organizationVoService.findByTenantCodeAndLevel(tenantCode, level);
            return super.buildHttpResultW(orgs);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @GetMapping(value="findByIdForTree")
    @ApiOperation(value="根据组织ID查询当前组织及当前组织的所有下级")
    public ResponseModel findByIdForTree(@RequestParam(required = false) @ApiParam("组织机构ID，不传则返回所有组织机构") String id){
        try {
            // id is optional, so a request without it forwards null to findByIdForTree unchanged.
            Set<OrganizationVo> orgs = this.organizationVoService.findByIdForTree(id);
            return super.buildHttpResult(orgs);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询所有的组织机构信息，无论其状态是否正常（status无论什么值）",
            notes = "注意：(查询的信息不包括任何关联信息)")
    @GetMapping("/findAll")
    public ResponseModel findAll() {
        try {
            String tenantCode = TenantUtils.getTenantCode();
            // The tenant code bounds the query to the caller's tenant, even though the endpoint is
            // named findAll.
            Set<OrganizationVo> results = this.organizationVoService.findAll(tenantCode);
            return super.buildHttpResult(results);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @GetMapping("/findByConditionsForReverseTree")
    @ApiOperation("根据查询条件，反向构建根节点到条件匹配节点的树结构（不包括不满足条件的子节点）")
    public ResponseModel findByConditionsForReverseTree(@ApiParam("组织机构ID，不传则返回所有组织机构") OrganizationConditionDto condition) {
        try {
            // condition is bound from query parameters, and the tenant code is then overwritten
            // from the context, so any tenantCode a client sends in the query is replaced before
            // the service sees it.
            condition.setTenantCode(TenantUtils.getTenantCode());
            Set<OrganizationVo> orgs = this.organizationVoService.findByConditionsForReverseTree(condition);
            return super.buildHttpResult(orgs);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }


    /**
     * Returns the current user's name from Spring Security's thread-local context and fails fast
     * when there is none, so the calling endpoints need no null checks of their own.
     */
    private String findAccount() {
        String account = null;
        SecurityContext securityContext = SecurityContextHolder.getContext();
        // Both the context and its Authentication are checked for null; either missing leaves
        // account null, which the check below converts into an exception.
        if (securityContext != null) {
            Authentication authentication = securityContext.getAuthentication();
            if (authentication != null) {
                account = authentication.getName();
            }
        }
        // Only a null or empty name is rejected; isAuthenticated() is not tested, so any
        // Authentication with a non-empty name passes, e.g. a name "" throws while "u1" is
        // returned.
        if (account == null || account.isEmpty()) {
            throw new IllegalArgumentException("未获取到当前登录用户信息");
        }
        return account;
    }

}
