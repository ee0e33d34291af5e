/*
 * Stands in for DocumentFeignClient when a remote call fails and fallback handling is active.
 * Every ResponseModel result is stamped with the current time in milliseconds and passes null for
 * both object arguments. Lookups report ResponseCode.E0, while create, update, delete and import
 * report E703, so the code alone tells a failed read from a failed write. Export builds a Response
 * with a zero-length body.
 */
package com.torvevio.platform.venus.service.feign.fallback;

import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.venus.common.vo.DocumentVo;
import com.torvevio.platform.venus.service.feign.DocumentFeignClient;

import feign.Response;

import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class DocumentFeignClientFallback implements DocumentFeignClient {

    @Override
    public ResponseModel findByKeyword(String keyword) {
        // Reads answer with E0 and no payload, so callers must null-check the result instead of
        // assuming data arrived.
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E0, null);
    }

    @Override
    public ResponseModel create(DocumentVo documentVo) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel update(DocumentVo documentVo) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel findTree() {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E0, null);
    }

    @Override
    public ResponseModel deleteById(String id) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel findDetailsById(String id) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E0, null);
    }

    @Override
    public Response export() {
        // An empty array gives a body of length zero rather than null, so a reader sees end of
        // input at once.
        byte[] body = new byte[0];
        return Response.builder().body(body).build();
    }

    @Override
    public ResponseModel importDoc(MultipartFile file) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

}
