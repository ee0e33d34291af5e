/*
 * Implements the dictionary-item and organization mapping service on top of the Feign client. Most
 * methods validate their arguments with commons-lang Validate, forward them to the client and
 * unwrap the returned ResponseModel. The create, update, bind and detail calls turn an
 * unsuccessful response into an IllegalArgumentException that carries the remote error message.
 * The two paged queries skip the success check: they map missing data to an empty page and
 * otherwise rebuild a Spring Data Page from the JSON through PageUtils.
 */
package com.torvevio.platform.dictionary.service.feign.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.PageUtils;
import com.torvevio.platform.dictionary.common.service.DictItemOrgMappingService;
import com.torvevio.platform.dictionary.service.feign.DictItemOrgMappingFeignClient;
import com.torvevio.platform.user.common.vo.OrganizationExtendVo;
import com.torvevio.platform.user.common.vo.OrganizationVo;

import java.util.List;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service("DictItemOrgMappingServiceImpl")
public class DictItemOrgMappingServiceImpl implements DictItemOrgMappingService {
    
    /**
     * This is the only collaborator, and the class keeps no state of its own between calls.
     */
    @Autowired
    private DictItemOrgMappingFeignClient dictItemOrgMappingFeignClient;
    
    @Override
    @SuppressWarnings("unchecked")
    public OrganizationExtendVo createAndBindDictItem(OrganizationExtendVo vo, String id) {
        Validate.notNull(vo, "扩展组织机构为空，请检查!");
        Validate.notNull(id, "数据字典值为空请检查!");
        // The nested organization is required too, so an extend object without one fails here with
        // a NullPointerException before any remote call is made.
        Validate.notNull(vo.getOrganization(), "组织机构为空请检查!");
        
        final ResponseModel response = dictItemOrgMappingFeignClient.createAndBindDictItem(vo, id);
        // When the success flag is false, Validate.isTrue throws an IllegalArgumentException whose
        // message is the remote error text, so no data is converted.
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        
        return JsonUtils.convert(response.getSuccessDataOrElse(null), OrganizationExtendVo.class);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public OrganizationExtendVo updateAndBindDictItem(OrganizationExtendVo vo, String id) {
        Validate.notNull(vo, "扩展组织机构为空，请检查!");
        Validate.notNull(id, "数据字典值为空请检查!");
        // These are the same preconditions as create, checked in the same order.
        Validate.notNull(vo.getOrganization(), "组织机构为空请检查!");
        
        final ResponseModel response = dictItemOrgMappingFeignClient.updateAndBindDictItem(vo, id);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        
        return JsonUtils.convert(response.getSuccessDataOrElse(null), OrganizationExtendVo.class);
    }
    
    @Override
    public void bindOrgDictItem(String code, String dictItemId) {
        // notBlank rejects null with a NullPointerException and empty or whitespace-only text with
        // an IllegalArgumentException.
        Validate.notBlank(code, "进行组织机构-层级绑定时，必须指定当前的组织机构信息!!");
        Validate.notBlank(dictItemId, "进行组织机构-层级绑定时,至少传入数据字典值一个信息!!");
        
        final ResponseModel response = dictItemOrgMappingFeignClient.bindOrgDictItem(code, dictItemId);
        // Nothing is returned, so success is the only signal, and a failure surfaces as an
        // exception.
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Page<OrganizationVo> queryPage(String dictItemId, Pageable pageable) {
        // A blank id short-circuits to an empty page with total 0, and no remote call is made.
        if (StringUtils.isBlank(dictItemId)) {
            return new PageImpl<>(Lists.newArrayList(), pageable, 0);
        }
        
        // Page number and size pass through unchanged, keeping Pageable's zero-based numbering.
        // For example, page 2 of size 20 sends page=2 and size=20.
        final ResponseModel response = dictItemOrgMappingFeignClient.queryPage(dictItemId, pageable.getPageNumber(), pageable.getPageSize());
        final Object data = response.getSuccessDataOrElse(null);
        // Because the success flag is not checked here, a call that returns no data reads as an
        // empty page instead of an exception.
        if (data == null) {
            return new PageImpl<>(Lists.newArrayList(), pageable, 0);
        }
        // convert2Page takes a JSONObject, so the data is converted first and its content is
        // mapped to OrganizationVo.
        return PageUtils.convert2Page(JsonUtils.toJSONObject(data), OrganizationVo.class);
    }
    
    @Override
    public List<OrganizationVo> findOrgByConditions(String dictItemId, String name) {
        return null;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Page<JSONObject> findByConditions(String id, String orgName, String code, String createUser, Integer tstatus, Pageable
            pageable) {
        // No filter is validated, so null filters reach the remote side as they are. The pageable
        // itself must not be null, since its number and size are read.
        final ResponseModel response = dictItemOrgMappingFeignClient.findByConditions(id, orgName, code, createUser, tstatus, pageable.getPageNumber(), pageable.getPageSize());
        final Object data = response.getSuccessDataOrElse(null);
        if (data == null) {
            return new PageImpl<>(Lists.newArrayList(), pageable, 0);
        }
        return PageUtils.convert2Page(JsonUtils.toJSONObject(data), JSONObject.class);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public JSONObject findDetailByCode(String code) {
        // Only null is rejected, so an empty code still reaches the remote call.
        Validate.notNull(code, "根据组织编码查询组织信息");
        
        final ResponseModel response = dictItemOrgMappingFeignClient.findDetailByCode(code);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        
        return JsonUtils.convert(response.getSuccessDataOrElse(null), JSONObject.class);
    }
    
}
