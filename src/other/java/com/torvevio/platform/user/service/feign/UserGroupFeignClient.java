/*
 * Declares a Spring Cloud OpenFeign client that maps each method onto an HTTP endpoint of the
 * user-group API. The API lives under /v1/nebula/userGroups on the service named by the
 * user.application.name property. Every method returns the remote ResponseModel as is, so callers
 * must check success and convert the data themselves.
 */
package com.torvevio.platform.user.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.user.common.vo.UserGroupVo;
import com.torvevio.platform.user.service.feign.fallback.UserGroupFeignClientFallback;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The target service name is resolved from configuration at runtime. The fallback class and the
 * request interceptor configuration apply to every method declared below.
 */
@FeignClient(
        qualifier = "UserGroupFeignClient",
        name = "${user.application.name}",
        path = "/v1/nebula/userGroups",
        fallback = UserGroupFeignClientFallback.class,
        configuration = FeignRequestInterceptor.class)
public interface UserGroupFeignClient {
    /**
     * The groupName, groupCode and status filters are optional query parameters, while page and
     * size must always be supplied.
     */
    @GetMapping(value = "/findByCondition")
    public ResponseModel findByCondition(
            @RequestParam(value = "groupName", required = false) String groupName,
            @RequestParam(value = "groupCode", required = false) String groupCode,
            @RequestParam(value = "status", required = false) Integer status,
            @RequestParam("page") Integer page,
            @RequestParam("size") Integer size);

    /**
     * Posts the whole group object as a JSON body to the base path itself, with no sub-path.
     */
    @PostMapping("")
    public ResponseModel create(@RequestBody UserGroupVo userGroupVo);
    
    /**
     * Sends the complete group object as the PATCH body rather than single fields.
     */
    @PatchMapping("/update")
    public ResponseModel update(@RequestBody UserGroupVo userGroupVo);
    
    /**
     * Only the group id is sent, inside the path and with no body, so the resulting status is
     * decided by the remote endpoint.
     */
    @PatchMapping("/updateStatus/{groupId}")
    public ResponseModel updateStatus(@PathVariable("groupId") String groupId);
    
    /**
     * The group id and the array of user ids both travel as query parameters, not in a body; the
     * unbind call below uses the same shape.
     */
    @PatchMapping("/bindUser")
    public ResponseModel bindUser(
            @RequestParam("groupId") String groupId,
            @RequestParam("userIds") String[] userIds);
    
    @PatchMapping("/unBindUser")
    public ResponseModel unBindUser(
            @RequestParam("groupId") String groupId,
            @RequestParam("userIds") String[] userIds);
    
    /**
     * Role binding mirrors user binding, with roleIds in place of userIds.
     */
    @PatchMapping("/bindRole")
    public ResponseModel bindRole(
            @RequestParam("groupId") String groupId,
            @RequestParam("roleIds") String[] roleIds);
    
    @PatchMapping("/unBindRole")
    public ResponseModel unBindRole(
            @RequestParam("groupId") String groupId,
            @RequestParam("roleIds") String[] roleIds);

    
    /**
     * Detail lookup takes the id as a query parameter named id.
     */
    @GetMapping("/findDetailsById")
    public ResponseModel findDetailsById(@RequestParam("id") String id);

    @GetMapping("/findByIds")
    public ResponseModel findByIds(@RequestBody List<String> ids);

    @GetMapping("findByGroupName")
    public ResponseModel findByGroupName(@RequestParam(name = "groupName")String groupName);

    @GetMapping("findAll")
    public ResponseModel findAll();

    /**
     * Looks up groups by a member's user id.
     */
    @GetMapping("findByUserId")
    public ResponseModel findByUserId(@RequestParam(name = "userId") String userId);

    @GetMapping("findByCode")
    public ResponseModel findByCode(@RequestParam(name =  "groupCode") String groupCode);

    /**
     * Same parameters as bindUser, but sent to a separate reBindUser endpoint.
     */
    @PatchMapping("/reBindUser")
    public ResponseModel reBindUser(@RequestParam(name = "groupId") String groupId,
                                                               @RequestParam(name = "userIds") String[] userIds);

    /**
     * The whole list of group codes is sent as one query parameter named groupCodes.
     */
    @GetMapping("/findByGroupCodes")
    public ResponseModel findByGroupCodes(@RequestParam(name = "groupCodes") List<String> groupCodes);

}
