/*
 * Declares an HTTP client for the dictionary-category endpoints of a remote service. The service
 * name comes from the dictionary.application.name property. Spring Cloud OpenFeign builds the
 * implementation at startup. Each method becomes one request under the shared path prefix. Every
 * call returns an untyped ResponseModel, which callers such as DictCategoryServiceImpl check and
 * convert themselves.
 */
package com.torvevio.platform.dictionary.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.dictionary.common.vo.DictCategoryVo;
import com.torvevio.platform.dictionary.service.feign.fallback.DictCategoryFeignClientFallback;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * contextId and qualifier give this client its own bean and Feign context, so it can sit beside
 * the other clients that resolve to the same service name. DictCategoryFeignClientFallback is the
 * declared fallback, and FeignRequestInterceptor is the configuration applied to every outgoing
 * request. The create call always sends parentId as a query parameter next to the JSON body.
 */
@FeignClient(
    qualifier = "DictCategoryFeignClient",
    contextId = "DictCategoryFeignClient",
    name = "${dictionary.application.name}",
    path = "/v1/nebula/dictCategories",
    fallback = DictCategoryFeignClientFallback.class,
    configuration = FeignRequestInterceptor.class
)
public interface DictCategoryFeignClient {

  /**
   * 新增一个字典分类
   *
   * @param dictCategoryVo
   * @param parentId
   * @return
   */
  @PostMapping(path = "")
  ResponseModel create(@RequestBody DictCategoryVo dictCategoryVo,
      @RequestParam(name = "parentId") String parentId);

  /**
   * 更新一个字典分类
   *
   * @param dictCategoryVo
   * @return
   */
  @PatchMapping(path = "")
  ResponseModel update(@RequestBody DictCategoryVo dictCategoryVo);

  /**
   * 字典分类的绑定
   *
   * @param childId
   * @param parentId
   * @return
   */
  @PostMapping(path = "/bind")
  ResponseModel bind(@RequestParam(name = "childId") String childId,
      @RequestParam(name = "parentId") String parentId);

  /**
   * 根据字典编码查找对应字典分类
   *
   * @param code
   * @return
   */
  @GetMapping(path = "/findByCode")
  ResponseModel findByCode(@RequestParam(name = "code") String code);

  /**
   * 返回所有的字典分类
   *
   * @return
   */
  @GetMapping(path = "/findAll")
  ResponseModel findAll();

  /**
   * 根据ID查找对应字典分类
   *
   * @param id
   * @return
   */
  @GetMapping(path = "/findById")
  ResponseModel findById(@RequestParam(name = "id") String id);

  /**
   * 根据字典分类ID查找包含子孙分类以及分类对应所有字典
   * 包含其显示顺序和隶属字典顺序数据的字典分类对象实体
   *
   * @param id
   * @return
   */
  @GetMapping(path = "/findDetailsById")
  ResponseModel findDetailsById(@RequestParam(name = "id") String id);

  /**
   * 根据字典分类ID删除相关的字典分类，包含其下面的子孙分类以及分类
   * 所包含的全部字典实体等
   *
   * @param id
   * @return
   */
  @DeleteMapping(path = "/deleteById")
  ResponseModel deleteById(@RequestParam(name = "id") String id);

}
