/*
 * Declares the remote client for dictionary import records. upload sends an Excel file as
 * multipart form data and returns a record. execute imports a stored record, chosen by ID, using a
 * numeric mode. findDetailsById and findAll read records back. The results come back as raw
 * ResponseModel objects.
 */
package com.torvevio.platform.dictionary.service.feign;

import com.torvevio.platform.common.configuration.FeignSupportConfig;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.dictionary.service.feign.fallback.DictImportFeignClientFallback;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * This client lists two configuration classes instead of one. Both FeignRequestInterceptor and
 * FeignSupportConfig apply to this client's context only, and the other dictionary clients carry
 * just the interceptor.
 */
@FeignClient(
    qualifier = "DictImportFeignClient",
    contextId = "DictImportFeignClient",
    name = "${dictionary.application.name}",
    path = "/v1/nebula/dictImport",
    fallback = DictImportFeignClientFallback.class,
    configuration = {
        FeignRequestInterceptor.class, //增强拦截器
        FeignSupportConfig.class //反序列化对象
    }
)
public interface DictImportFeignClient {

  /**
   * 上传Excel文件
   * @param file
   * @return
   */
  @PostMapping(
      value = "/upload",
      consumes = {"multipart/form-data"}
  )
  ResponseModel upload(@RequestPart("file") MultipartFile file);

  /**
   * 执行将指定的上传记录导入数据库
   * @param id
   * @param mode
   * @return
   */
  @PostMapping(path = "/execute")
  ResponseModel execute(@RequestParam(name = "id") String id, @RequestParam(name = "mode") Integer mode);

  /**
   * 根据ID查找对应上传字典的实体对象
   *
   * @param id
   * @return
   */
  @GetMapping(path = "findDetailsById")
  ResponseModel findDetailsById(@RequestParam(name = "id") String id);

  /**
   * 返回所有的上传字典的信息
   * @return
   */
  @GetMapping("findAll")
  ResponseModel findAll();

}
