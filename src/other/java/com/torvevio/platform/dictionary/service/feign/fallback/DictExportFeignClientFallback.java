/*
 * Gives the export client local results that are used in place of remote ones when a call falls
 * back. Callers therefore get an empty result instead of a remote error.
 */
package com.torvevio.platform.dictionary.service.feign.fallback;

import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.dictionary.service.feign.DictExportFeignClient;

import feign.Response;

import org.springframework.stereotype.Component;

/**
 * 字典导出远程调用的降级实现
 */
@Component
public class DictExportFeignClientFallback implements DictExportFeignClient {

  @Override
  public ResponseModel findAll() {
    // Builds a response stamped with the current time and carrying ResponseCode.E0, with the other
    // two arguments null.
    return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E0, null);
  }

  @Override
  public Response exportDict(String[] dictIds) {
    // The body is an empty byte array, so anything that reads the export gets zero bytes.
    return Response.builder().body(new byte[0]).build();
  }
}
