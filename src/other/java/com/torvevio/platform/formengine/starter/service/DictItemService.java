package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.DictItemEntity;

import java.util.List;

/**
 * 字典条目服务
 */
public interface DictItemService {

  /**
   * 根据字典编码查询所有的子集
   * 
   * @param dictCode
   *          字典的编码
   * @return 所有的字典子集
   */
  List<DictItemEntity> findItemsByCode(String dictCode);

  /**
   * 删除所有的子集，并在末尾更新所有的子集
   * 
   * @param dictCode
   *          字典的编码
   * @param dictItems
   *          字典的条目列表
   * @return 更新后的所有字典子集
   */
  List<DictItemEntity> updateItems(String dictCode, List<DictItemEntity> dictItems);

}
