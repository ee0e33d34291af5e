/*
 * Implements the export service over the remote export client. findAll converts the response data
 * into a list of DictExportVo and passes an empty list as the default. exportDict reads the raw
 * body of the export response into a byte array through FileUtils. save always throws
 * UnsupportedOperationException.
 */
package com.torvevio.platform.dictionary.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.FileUtils;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.dictionary.common.service.DictExportService;
import com.torvevio.platform.dictionary.common.vo.DictExportVo;
import com.torvevio.platform.dictionary.service.feign.DictExportFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import feign.Response;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 字典导出的服务模块
 */
@Service("DictExportServiceImpl")
public class DictExportServiceImpl implements DictExportService {

  @Autowired
  private DictExportFeignClient dictExportFeignClient;

  @Override
  public DictExportVo save(DictExportVo export) {
    throw new UnsupportedOperationException("暂不支持");
  }

  @Override
  public List<DictExportVo> findAll() {
    ResponseModel response = dictExportFeignClient.findAll();
    return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),
        new TypeReference<List<DictExportVo>>() {
        });
  }

  @Override
  public byte[] exportDict(String[] dictIds)
      throws IOException {
    Response response = dictExportFeignClient.exportDict(dictIds);
    // The export client returns a raw Feign Response, not a ResponseModel, so the bytes are read
    // straight from it. An IOException from reading propagates to the caller.
    return FileUtils.readByte(response);
  }
}
