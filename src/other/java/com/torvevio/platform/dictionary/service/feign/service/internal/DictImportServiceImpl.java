/*
 * Implements the import service over the remote import client, converting each ResponseModel
 * payload into DictImportVo objects with JsonUtils. Only upload checks the success flag; on
 * failure it throws IllegalArgumentException with the remote error message. execute and the two
 * finders convert whatever data comes back, using null or an empty list as the default. Arguments
 * are passed through without local checks.
 */
package com.torvevio.platform.dictionary.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.dictionary.common.service.DictImportService;
import com.torvevio.platform.dictionary.common.vo.DictImportVo;
import com.torvevio.platform.dictionary.service.feign.DictImportFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service("DictImportServiceImpl")
public class DictImportServiceImpl implements DictImportService {

  @Autowired
  private DictImportFeignClient dictImportFeignClient;

  @Override
  public DictImportVo upload(MultipartFile file) {
    ResponseModel response = dictImportFeignClient.upload(file);
    // A failed upload stops here, so no conversion runs on a failure response.
    Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    return JsonUtils.convert(response.getSuccessDataOrElse(null), DictImportVo.class);
  }

  @Override
  public DictImportVo execute(String id, Integer mode) {
    ResponseModel response = dictImportFeignClient.execute(id, mode);
    // id and mode go out unchanged. Neither is checked for null or blank, and the response success
    // flag is not checked either.
    return JsonUtils.convert(response.getSuccessDataOrElse(null), DictImportVo.class);
  }

  @Override
  public DictImportVo findDetailsById(String id) {
    ResponseModel response = dictImportFeignClient.findDetailsById(id);
    return JsonUtils.convert(response.getSuccessDataOrElse(null), DictImportVo.class);
  }

  @Override
  public List<DictImportVo> findAll() {
    ResponseModel response = dictImportFeignClient.findAll();
    // An empty ArrayList is the default. The anonymous TypeReference keeps the element type so the
    // data converts to a List of DictImportVo.
    return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<DictImportVo>>(){});
  }
}
