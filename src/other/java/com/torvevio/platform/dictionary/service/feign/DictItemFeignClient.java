/*
 * Declares the remote client for dictionary items. Items are addressed either by their own ID or
 * through the code of the dictionary that owns them. It can read items by dictionary code, by item
 * ID, or by code plus key. It can create one item under a code, post a set of items for update
 * under a code, switch one item on or off with PUT enable and disable, and delete a list of items
 * by ID. Every call returns a ResponseModel that this interface does not inspect.
 */
package com.torvevio.platform.dictionary.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.dictionary.common.vo.DictItemVo;
import com.torvevio.platform.dictionary.service.feign.fallback.DictItemFeignClientFallback;

import java.util.Set;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The qualifier and contextId keep this bean distinct from the other clients bound to the same
 * service name. The update call carries its items as a JSON request body built from the Set, with
 * the dictionary code as a query parameter.
 */
@FeignClient(
    qualifier = "DictItemFeignClient",
    contextId = "DictItemFeignClient",
    name = "${dictionary.application.name}",
    path = "/v1/nebula/dictItems",
    fallback = DictItemFeignClientFallback.class,
    configuration = FeignRequestInterceptor.class
)
public interface DictItemFeignClient {

  /**
   * 根据枚举类型查询对应的枚举项数据
   *
   * @param dictCode
   * @return
   */
  @GetMapping("/findByCode")
  ResponseModel findByCode(@RequestParam(name = "dictCode") String dictCode);

  /**
   * 修改某个字典下的字典项
   *
   * @param dictCode
   * @param dictItems
   * @return
   */
  @PostMapping(path = "/update")
  ResponseModel update(@RequestParam(name = "dictCode") String dictCode,
      @RequestBody Set<DictItemVo> dictItems);

  /**
   * 启用字典项
   *
   * @param id
   */
  @PutMapping(value = "/enable")
  ResponseModel enable(@RequestParam(value = "id") String id);

  /**
   * 禁用字典项
   *
   * @param id
   */
  @PutMapping(value = "/disable")
  ResponseModel disable(@RequestParam(value = "id") String id);

  /**
   * 新增字典项
   * @param dictItemVo
   * @param dictCode
   * @return
   */
  @PostMapping(path = "")
  ResponseModel create(@RequestBody DictItemVo dictItemVo, @RequestParam(name = "dictCode") String dictCode);

  /**
   * 根据字典项目ID查询字典实体
   * @param id
   * @return
   */
  @GetMapping(path = "/findDetailsById")
  ResponseModel findDetailsById(@RequestParam(name = "id") String id);

  /**
   * 根据字典的code和key精确的查找字典项
   *
   * @param dictCode
   * @param key
   * @return
   */
  @GetMapping(path = "/findByKeyAndDictCode")
  ResponseModel findByKeyAndDictCode(
      @RequestParam(name = "dictCode") String dictCode,
      @RequestParam(name = "key") String key);

  /**
   * 根据字典项的ID列表删除字典项
   *
   * @param ids
   * @return
   */
  @DeleteMapping(path = "/deleteByIds")
  ResponseModel deleteByIds(@RequestParam(name = "ids") String[] ids);

}
