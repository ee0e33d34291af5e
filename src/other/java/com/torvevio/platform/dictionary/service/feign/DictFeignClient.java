/*
 * Declares the remote client for dictionaries on the same service as the category client, under
 * its own path prefix. It covers several kinds of lookup: all dictionaries, by status, by one code
 * or many codes, by IDs, a count by IDs, and a paged condition search. It also covers creation and
 * update tied to a category ID, plus the code-keyed upgrade, update and delete calls. Two methods
 * share the name update. One PATCHes the root path with a DictVo body and a category ID. The other
 * PATCHes /update with only a dictionary code. Java overload resolution on the argument types
 * decides which endpoint a call reaches.
 */
package com.torvevio.platform.dictionary.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.dictionary.common.vo.DictVo;
import com.torvevio.platform.dictionary.service.feign.fallback.DictFeignClientFallback;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The separate qualifier and contextId let this client coexist with the other clients that use the
 * same service name. In findByConditions, page and size are primitive ints, so a value is always
 * supplied. The Boolean and String filters are object types that a caller may pass as null. Array
 * parameters such as dictIds and dictCodes are sent as query parameters, not as a request body.
 */
@FeignClient(
    qualifier = "DictFeignClient",
    contextId = "DictFeignClient",
    name = "${dictionary.application.name}",
    path = "/v1/nebula/dicts",
    fallback = DictFeignClientFallback.class,
    configuration = FeignRequestInterceptor.class
)
public interface DictFeignClient {

  /**
   * 返回全部的字典
   *
   * @return
   */
  @GetMapping(path = "/findAll")
  ResponseModel findAll();

  /**
   * 根据字典状态查询所有字典的方法
   *
   * @param dictStatus
   * @return
   */
  @GetMapping(path = "/findByStatus")
  ResponseModel findByStatus(@RequestParam(name = "dictStatus") Boolean dictStatus);

  /**
   * 根据字典编码、名称、枚举类型及状态返回字典实体
   *
   * @param dictCode
   * @param dictTitle
   * @param dictType
   * @param dictStatus
   * @param page
   * @param size
   * @return
   */
  @GetMapping(path = "/findByConditions")
  ResponseModel findByConditions(@RequestParam(name = "dictCode") String dictCode,
      @RequestParam(name = "dictTitle") String dictTitle,
      @RequestParam(name = "dictType") String dictType,
      @RequestParam(name = "dictStatus") Boolean dictStatus, @RequestParam(name = "page") int page,
      @RequestParam(name = "size") int size);

  /**
   * 新建一个字典
   *
   * @param dictVo
   * @param categoryId
   * @return
   */
  @PostMapping(path = "")
  ResponseModel create(@RequestBody DictVo dictVo, @RequestParam(name = "categoryId") String categoryId);

  /**
   * 更新某个已经存在的字典实体
   *
   * @param dictVo
   * @param categoryId
   * @return
   */
  @PatchMapping(path = "")
  ResponseModel update(@RequestBody DictVo dictVo, @RequestParam(name = "categoryId") String categoryId);

  /**
   * 字典升级
   * @param newDictCode
   * @param dictCode
   * @return
   */
  @PostMapping(path = "/upgrade")
  ResponseModel upgrade(@RequestParam(name = "newDictCode") String newDictCode,
      @RequestParam(name = "dictCode") String dictCode);

  /**
   * 字典更新
   * @param dictCode
   * @return
   */
  @PatchMapping(path = "/update")
  ResponseModel update(@RequestParam(name = "dictCode") String dictCode);

  /**
   * 删除字典
   * @param dictCode
   * @return
   */
  @DeleteMapping(path = "/delete")
  ResponseModel delete(@RequestParam(name = "dictCode") String dictCode);

  /**
   * 根据字典ID列表(含全部的字典项信息）查询字典列表(含全部的字典项信息）
   *
   * @param dictIds
   * @return
   */
  @GetMapping(path = "/findDetailsByIds")
  ResponseModel findDetailsByIds(@RequestParam(name = "dictIds") String[] dictIds);

  /**
   * 根据字典ID列表查询字典的数量
   *
   * @param ids
   * @return
   */
  @GetMapping(path = "/countByIds")
  ResponseModel countByIds(@RequestParam(name = "ids") String[] ids);

  /**
   * 根据字典编码查询字典
   *
   * @param dictCode
   * @return
   */
  @GetMapping(path = "/findByDictCode")
  ResponseModel findByDictCode(@RequestParam(name = "dictCode") String dictCode);

  /**
   * 根据字典编码查询字典（字典中携带牵连字典）
   *
   * @param dictCode
   * @return
   */
  @GetMapping(path = "/findDetailsByDictCode")
  ResponseModel findDetailsByDictCode(@RequestParam(name = "dictCode") String dictCode);

  /**
   * 根据字典编码和字典状态查询对应的字典项列表
   *
   * @param dictCode
   * @param showStatus
   * @return
   */
  @GetMapping(path = "/findDetailsByCodeAndStatus")
  ResponseModel findDetailsByCodeAndStatus(
      @RequestParam(name = "dictCode") String dictCode,
      @RequestParam(name = "showStatus") Boolean showStatus
  );

  /**
   * 根据字典编码列表(含全部的字典项信息）查询字典列表(含全部的字典项信息）
   *
   * @param dictCodes
   * @return
   */
  @GetMapping(path = "/findDetailsByDictCodes")
  ResponseModel findDetailsByDictCodes(@RequestParam(name = "dictCodes") String[] dictCodes);

}
