/*
 * Supplies the fallback bean named on the Feign client. Every method ignores its arguments and at
 * once returns an envelope stamped with the current time, error code E703 and null in the other
 * two slots, so the caller gets an answer instead of an exception when the remote call does not
 * complete.
 */
package com.torvevio.platform.dictionary.service.feign.fallback;

import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.dictionary.service.feign.DictItemOrgMappingFeignClient;
import com.torvevio.platform.user.common.vo.OrganizationExtendVo;

import org.springframework.stereotype.Component;

/**
 * It must exist as a Spring bean so that the client's fallback attribute can resolve to an
 * instance.
 */
@Component
public class DictItemOrgMappingFeignClientFallback implements DictItemOrgMappingFeignClient {

    @Override
    public ResponseModel createAndBindDictItem(OrganizationExtendVo vo, String id) {
        // The same envelope shape is returned by all six methods, so a caller cannot tell from the
        // response which operation fell back.
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel updateAndBindDictItem(OrganizationExtendVo vo, String id) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel bindOrgDictItem(String code, String dictItemId) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel queryPage(String dictItemId, Integer page, Integer size) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel findByConditions(String id, String orgName, String code, String createUser, Integer tstatus, Integer page, Integer size) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel findDetailByCode(String code) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

}
