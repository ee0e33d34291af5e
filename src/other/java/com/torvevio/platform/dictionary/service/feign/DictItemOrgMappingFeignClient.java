/*
 * Declares the HTTP contract for mapping dictionary item values to organizations, resolved through
 * Spring Cloud OpenFeign against the service named by the dictionary.application.name property
 * under the /v1/nebula/dctItemOrgMapping base path. Each method returns the raw ResponseModel
 * envelope and leaves unwrapping to the service layer. Organization objects travel in the request
 * body and every other argument goes as a query parameter. When a call does not complete, the
 * declared fallback answers in its place, and FeignRequestInterceptor is applied as the client
 * configuration.
 */
package com.torvevio.platform.dictionary.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.dictionary.service.feign.fallback.DictItemOrgMappingFeignClientFallback;
import com.torvevio.platform.user.common.vo.OrganizationExtendVo;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * contextId keeps this client's configuration apart from other Feign clients that target the same
 * service name, and qualifier is the bean name used when injecting it.
 */
@FeignClient(qualifier = "DictItemFeignClient", contextId = "DictItemOrgMappingFeignClient", name = "${dictionary.application.name}", path = "/v1/nebula/dctItemOrgMapping", fallback = DictItemOrgMappingFeignClientFallback.class, configuration = FeignRequestInterceptor.class)
public interface DictItemOrgMappingFeignClient {

    /**
     * 根据扩展组织机构信息和数据字典值Id创建并且绑定
     *
     * @param vo            扩展组织机构信息
     * @param id            数据字典值Id
     * @return
     */
    public ResponseModel createAndBindDictItem(@RequestBody OrganizationExtendVo vo, @RequestParam("id") String id);
    
    /**
     * 根据扩展组织机构信息和数据字典值Id更新并且绑定
     *
     * @param vo            扩展组织机构信息
     * @param id            数据字典值Id
     * @return
     */
    public ResponseModel updateAndBindDictItem(@RequestBody OrganizationExtendVo vo, @RequestParam("id") String id);
    
    /**
     * 批量根据参数组织机构编码和数据字典值Id
     *
     * @param code          组织机构编码
     * @param dictItemId    数据字典值ID
     * @return
     */
    public ResponseModel bindOrgDictItem(@RequestParam("code") String code, @RequestParam("dictItemId") String dictItemId);
    
    /**
     * 通过数据字典值Id查询绑定的所有机构
     *
     * @param dictItemId    字典值id
     * @param page
     * @param size
     * @return
     */
    public ResponseModel queryPage(@RequestParam("dictItemId") String dictItemId, @RequestParam("page") Integer page, @RequestParam("size") Integer size);
    
    /**
     * 根据组织机构所属字典
     */
    public ResponseModel findByConditions(@RequestParam("id") String id,
                                          @RequestParam("orgName") String orgName,
                                          @RequestParam("code") String code,
                                          @RequestParam("createUser") String createUser,
                                          @RequestParam("tstatus") Integer tstatus,
                                          @RequestParam("page") Integer page,
                                          @RequestParam("size") Integer size);
    
    
    /**
     * 根据组织机构码查询出详情
     */
    public ResponseModel findDetailByCode(@RequestParam("code") String code);
}
